/*
 * A static facade that lets the rest of the program reach the shared host (AppCore.AppHost), its
 * engine and the session state (Application) without holding references to them. Most methods
 * forward to one of these, either returning a screen, setting or status, or passing on a
 * navigation, repaint or message request. Messages are wrapped as UiEvent objects and queued on
 * the engine, while sendMessage hands an event to the host directly. Other helpers decide device
 * capabilities from platform flag bits and system properties, read phone numbers and names from
 * PIM contacts, and check file names and file system roots. The only state held here is the cached
 * canvas width.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.Contact;

public final class AppGlobals implements UiCommands {

    /**
     * Stays -1 until updateCanvasWidth is first called, so callers of getCanvasWidth must allow
     * for that sentinel.
     */
    private static int canvasWidth = -1;

    private AppGlobals() {
    }

    public static String getAppProperty2(final String name) {
        return getMidlet().getAppProperty(name);
    }

    private static MIDlet getMidlet() {
        return AppCore.AppHost.getMidlet();
    }

    public static AppSettings getSettings() {
        return AppCore.AppHost.getSettings();
    }

    public static BuddyStore getStore() {
        return AppCore.AppHost.getInstance().buddyStore;
    }

    public static void showMessage(final String text) {
        AppCore.AppHost.getInstance().navigate(text);
    }

    public static void showNotice(final String text) {
        // Makes the same navigate call as showMessage, so the two differ only in name.
        AppCore.AppHost.getInstance().navigate(text);
    }

    public static void replaceScreen(final String name, final Displayable displayable) {
        AppCore.AppHost.getInstance().replace(name, displayable);
    }

    public static void showScreen(final String name, final Displayable screen) {
        AppCore.AppHost.getInstance().show(name, screen);
    }

    public static void pushScreen(final String name, final Displayable displayable) {
        AppCore.AppHost.getInstance().push(name, displayable);
    }

    /**
     * Payload kind 3 carries a follow-up UiEvent in the fourth slot; the event is queued on the
     * engine rather than handled here.
     */
    public static void postMessageWithBody(final String title, final String text, final UiEvent event) {
        enqueueMessage(new UiEvent(48, new Object[]{new Integer(3), title, text, event}, 1));
    }

    /**
     * Payload kind 1 carries the screen source and item index after the title and text.
     */
    public static void postMessageWithItem(final String title, final String text, final ScreenSource screenSource, final Integer index) {
        enqueueMessage(new UiEvent(48, new Object[]{new Integer(1), title, text, screenSource, index}, 1));
    }

    public static void postMessage(final String title, final String text) {
        // Payload kind 2 has no extra data, so the last two slots are null to keep the same
        // five-element layout as kind 1.
        enqueueMessage(new UiEvent(48, new Object[]{new Integer(2), title, text, null, null}, 1));
    }

    public static void enqueueMessage(final UiEvent uiEvent) {
        AppCore.AppHost.getEngine().enqueue(uiEvent);
    }

    public static void sendMessage(final UiEvent event) {
        // Goes to the host's dispatch rather than the engine queue used by enqueueMessage.
        AppCore.AppHost.getInstance().dispatch(event);
    }

    public static void markItemSelected(final int id) {
        final MessageRecord message;
        // An id with no matching record is silently ignored.
        if ((message = getInbox().findBuddy(id)) != null) {
            message.flagged = true;
        }
    }

    public static void clearInbox() {
        getInbox().reset();
    }

    public static boolean hasMessage(final int id) {
        return getInbox().containsBuddy(id);
    }

    public static void removeFromInbox(final MessageRecord record) {
        ((ListCanvas) getInbox()).removeItem(record);
    }

    public static void clearInboxSelection() {
        getInbox().clearSelection();
    }

    public static boolean isNetworkBusy() {
        return Application.isBusy();
    }

    public static void resetSessionState() {
        getSessionState().resetSession();
    }

    public static String getSessionToken() {
        return getSessionState().sessionToken;
    }

    public static void setSessionToken(final String sessionToken) {
        getSessionState().sessionToken = sessionToken;
    }

    public static String getServerAddress() {
        // The port is appended only in connection mode 1 and only when one is set; for host
        // "example" and port "8080" the result is "example:8080", otherwise the bare host.
        String address = AppCore.AppHost.getInstance().serverHost;
        if (getConnectionMode() == 1) {
            final String port;
            if ((port = AppCore.AppHost.getInstance().serverPort) != null) {
                address = address + ":" + port;
            }
        }
        return address;
    }

    public static String getSmsPort() {
        return getMidlet().getAppProperty("SmsPort");
    }

    public static String getConnectionStateName() {
        return AppCore.AppHost.getInstance().getConnectionStatus().getStateName();
    }

    public static ConnectionStatus getConnectionStatus() {
        return AppCore.AppHost.getInstance().getConnectionStatus();
    }

    public static ImageProgressForm getProgressForm() {
        return AppCore.AppHost.getInstance().searchForm;
    }

    public static String getUsername() {
        return AppSettings.getUsername();
    }

    public static ScreenSource getScreenSource() {
        return AppCore.AppHost.getInstance().screenSource;
    }

    public static ClipListScreen2 getCollectionScreen() {
        return AppCore.AppHost.getInstance().collectionScreen;
    }

    public static ClipListScreen2 getSecondaryScreen() {
        return AppCore.AppHost.getInstance().secondaryScreen;
    }

    public static BuddyListCanvas getBuddyListCanvas() {
        return AppCore.AppHost.getInstance().activeCanvas;
    }

    public static HomeScreen getHomeScreen() {
        return AppCore.AppHost.getInstance().homeScreen;
    }

    public static ScreenPanel getScreenPanel() {
        return AppCore.AppHost.getInstance().panel;
    }

    public static BuddyListScreen getInbox() {
        return AppCore.AppHost.getInstance().buddyList;
    }

    public static CheckboxListScreen getCheckboxList() {
        return AppCore.AppHost.getInstance().checkboxList;
    }

    public static Profile getProfile() {
        return AppCore.AppHost.getEngine().profile;
    }

    public static ContactSync getContactSync() {
        return AppCore.AppHost.getInstance().contactSync;
    }

    public static int getClipFormatMode() {
        return MessageEncoder.clipFormatMode;
    }

    public static int getMediaMode() {
        return MessageEncoder.mediaMode;
    }

    public static String[] listFileRoots(final String path) {
        // Enumerates the roots twice: the first pass only counts them so the array can be sized
        // exactly, the second fills it.
        final Enumeration roots = FileSystemRegistry.listRoots();
        int n = 0;
        while (roots.hasMoreElements()) {
            roots.nextElement();
            ++n;
        }
        final String[] array = new String[n];
        int n2 = 0;
        final Enumeration roots2 = FileSystemRegistry.listRoots();
        while (roots2.hasMoreElements()) {
            array[n2++] = "file:///" + (String) roots2.nextElement() + path;
        }
        return array;
    }

    public static boolean isStorageEnabled() {
        // Needs both platform flag bit 0x4 and a Sony Ericsson platform property.
        return (getPlatformFlags() & 0x4) != 0x0 && isSonyEricssonPlatform();
    }

    public static boolean isFileAvailable(final FileConnection fileConnection) {
        // When flag bit 0x8 is set only existence is checked; otherwise the file must also be
        // readable.
        if ((getPlatformFlags() & 0x8) != 0x0) {
            return fileConnection.exists();
        }
        return fileConnection.exists() && fileConnection.canRead();
    }

    public static boolean isMediaSupported() {
        // The mask 0x9 tests two bits, so either bit 0x1 or bit 0x8 being set is enough.
        return (getPlatformFlags() & 0x9) != 0x0;
    }

    public static String getDeviceName() {
        return AppCore.AppHost.getEngine().getDeviceName();
    }

    public static String getPlayModeLabel() {
        String[] array = null;
        // Only connection modes 1 and 2 have label tables; the play mode is 1-based, so in mode 1
        // play mode 1 gives "Hourly" and in mode 2 it gives "Always on".
        if (getConnectionMode() == 1) {
            array = new String[]{"Hourly", "Daily", "Manual"};
        }
        else if (getConnectionMode() == 2) {
            // The trailing empty label lets play mode 5 index this table and yield "".
            array = new String[]{"Always on", "Hourly", "Daily", "Manual", ""};
        }
        return array[getPlayMode() - 1];
    }

    public static String[] getPlayModeLabels() {
        String[] array = null;
        if (getConnectionMode() == 1) {
            array = new String[]{"Hourly", "Daily", "Manual"};
        }
        else if (getConnectionMode() == 2) {
            // Same tables as getPlayModeLabel minus the trailing empty entry, so a list built from
            // them shows only real choices.
            array = new String[]{"Always on", "Hourly", "Daily", "Manual"};
        }
        return array;
    }

    public static int getPlayMode() {
        final int storedPlayMode;
        // A stored value of -1 means no choice was saved, so the application default is used.
        if ((storedPlayMode = getStoredPlayMode()) == -1) {
            return Application.defaultPlayMode;
        }
        return storedPlayMode;
    }

    public static int getStoredPlayMode() {
        return AppSettings.getStoredPlayMode();
    }

    public static void setPlayModeLabel(final String label) {
        getSessionState().setLabel(label);
    }

    public static long getRefreshInterval() {
        // A value of zero or less falls back to 3600000 ms, which is one hour.
        if (AppCore.AppHost.getInstance().refreshInterval > 0L) {
            return AppCore.AppHost.getInstance().refreshInterval;
        }
        return 3600000L;
    }

    public static long getDailyInterval() {
        // A value of zero or less falls back to 86400000 ms, which is 24 hours.
        if (AppCore.AppHost.getInstance().dailyInterval > 0L) {
            return AppCore.AppHost.getInstance().dailyInterval;
        }
        return 86400000L;
    }

    public static void setPlayMode(final int n) {
        getSettings().setPlayMode(n);
    }

    /** Returns null when one of the contact's numbers already belongs to a known buddy. */
    public static String getContactPhoneNumber(final Contact contact) {
        final int countValues;
        // Field 115 is the PIM Contact.TEL field; only the last seven characters of each number
        // are looked up, so "+15551234567" is matched as "1234567" and numbers shorter than seven
        // characters are skipped.
        if ((countValues = contact.countValues(115)) != 0) {
            for (int i = 0; i < countValues; ++i) {
                final String number;
                final int start;
                if ((start = (number = contact.getString(115, i)).length() - 7) >= 0) {
                    if (BuddyStore.findByPhone(number.substring(start, number.length())) != null) {
                        return null;
                    }
                }
            }
        }
        // Passing true restricts the fallback choice to mobile numbers.
        return getBestContactValue(contact, true);
    }

    /** Picks a number by attribute priority; the first four slots hold mobile numbers. */
    private static String getBestContactValue(final Contact contact, final boolean mobileOnly) {
        try {
            // Each slot holds the index of the last number seen with that attribute mix, so a
            // later number of the same kind replaces an earlier one.
            final int countValues = contact.countValues(115);
            final int[] slots = { -1, -1, -1, -1, -1, -1 };
            for (int i = 0; i < countValues; ++i) {
                final int attributes;
                // Bits follow the PIM Contact attributes: 0x80 preferred, 0x10 mobile, 0x8 home,
                // 0x200 work, 0x4 fax; a preferred mobile number ranks first.
                if (((attributes = contact.getAttributes(115, i)) & 0x80) != 0x0 && (attributes & 0x10) != 0x0) {
                    slots[0] = i;
                }
                else if ((attributes & 0x10) != 0x0) {
                    if ((attributes & 0x8) != 0x0) {
                        slots[1] = i;
                    }
                    else if ((attributes & 0x200) != 0x0) {
                        slots[2] = i;
                    }
                    else {
                        slots[3] = i;
                    }
                }
                else if ((attributes & 0x4) == 0x0) {
                    slots[4] = i;
                }
                else {
                    slots[5] = i;
                }
            }
            // Slots are scanned in priority order and the first filled one wins; with mobileOnly
            // only slots 0 to 3 are eligible, so a contact with just a home landline yields null.
            for (int j = 0; j < slots.length; ++j) {
                if (slots[j] != -1 && (!mobileOnly || j <= 3)) {
                    return contact.getString(115, slots[j]);
                }
            }
            return null;
        }
        catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

    public static String[] getContactNameParts(final Contact contact) {
        String givenName = null;
        String familyName = null;
        // Field 106 is Contact.NAME, whose string array keeps the family name at index 0 and the
        // given name at index 1.
        if (contact.countValues(106) != 0) {
            final String[] nameParts;
            if ((nameParts = contact.getStringArray(106, 0)) != null) {
                if (nameParts[1] != null) {
                    givenName = nameParts[1];
                }
                if (nameParts[0] != null) {
                    familyName = nameParts[0];
                }
            }
        }
        // The result is reordered to given name first, family name second, and missing parts
        // become "" so callers never see null.
        return new String[] { (givenName == null) ? "" : givenName, (familyName == null) ? "" : familyName };
    }

    public static boolean isVideoToneSupported() {
        // When flag bit 0x8 is set support depends on the system property being "YES" in any case;
        // without that bit support is assumed.
        if ((getPlatformFlags() & 0x8) != 0x0) {
            return "YES".equalsIgnoreCase(System.getProperty("device.MivilorSupported"));
        }
        return true;
    }

    public static void setScreenImage(final String name, final Image image) {
        getRootState().imageHolder.setImage(name, image);
        repaintCanvas();
    }

    public static void setCurrentIndex(final int index) {
        AppCore.AppHost.getInstance().getConnectionStatus().setIndex(index);
        AppCore.AppHost.getInstance().homeScreen.repaint();
    }

    public static int getCurrentIndex() {
        return AppCore.AppHost.getInstance().getConnectionStatus().index;
    }

    public static int getScreenState() {
        return AppCore.AppHost.getInstance().screenState;
    }

    public static boolean isNotJackknifeDevice() {
        return System.getProperty("com.sonyericsson.jackknifeopen") == null;
    }

    public static boolean isJp80Platform() {
        try {
            final String property;
            // Matches only the "JP-8.0" substring; the catch covers getProperty throwing, such as
            // a SecurityException, by reporting false.
            return (property = System.getProperty("com.sonyericsson.java.platform")) != null && property.indexOf("JP-8.0") != -1;
        }
        catch (Exception ex) {
            return false;
        }
    }

    private static boolean isJp8Platform() {
        try {
            final String property;
            // Broader than isJp80Platform: any "JP-8" version counts, but platform flag bit 0x4
            // must also be set.
            return (getPlatformFlags() & 0x4) != 0x0 && (property = System.getProperty("com.sonyericsson.java.platform")) != null && property.indexOf("JP-8") != -1;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public static boolean isJp8Device() {
        return isJp8Platform();
    }

    public static boolean isSupportedVideoFormat(final String fileName) {
        final int index;
        final String ext;
        // Splits at the last '.' (46); with no dot the result is false. The upper-cased extension
        // must be exactly 3GP or MP4.
        return (index = fileName.lastIndexOf(46)) > -1
            && ((ext = fileName.substring(index + 1).toUpperCase()).equals("3GP") || ext.equals("MP4"));
    }

    /** Accepts the preview file, "v2me-" files and names of the form "<digits>-clip.<ext>". */
    public static boolean isClipFileName(final String fileName) {
        if (fileName.equals("mivilor-preview.3gp")) {
            return true;
        }
        if (fileName.startsWith("v2me-")) {
            return true;
        }
        final int index;
        // Uses the first '.', unlike isSupportedVideoFormat; an index below 6 leaves no room for
        // at least one digit plus "-clip".
        if ((index = fileName.indexOf(46)) < 6) {
            return false;
        }
        final int n;
        // Take "12345-clip.3gp": the dot is at 10, so n is 5, characters 5 to 9 are "-clip" and
        // characters 0 to 4 must all be digits.
        if (!fileName.substring(n = index - 5, index).equals("-clip")) {
            return false;
        }
        for (int i = 0; i < n; ++i) {
            final char char1;
            if ((char1 = fileName.charAt(i)) < '0' || char1 > '9') {
                return false;
            }
        }
        return true;
    }

    public static boolean isSessionActive() {
        if (getSessionState() == null) {
            return false;
        }
        return getSessionState().isActive();
    }

    public static boolean isLoggedIn() {
        // Needs both the connected and loggedIn flags, and a missing session state counts as
        // logged out.
        return getSessionState() != null && getSessionState().connected && getSessionState().loggedIn;
    }

    public static boolean isCollectionReady() {
        // A missing session state counts as ready.
        return getSessionState() == null || getSessionState().isReady();
    }

    public static boolean isCollectionIdle() {
        // True when there is no session state or it is connected or connecting.
        return getSessionState() == null || getSessionState().connected || getSessionState().connecting;
    }

    public static boolean isCollectionSynced() {
        return getSessionState().syncState == 2;
    }

    public static boolean isContactListInUse() {
        return ContactSync.contactsOpen;
    }

    public static boolean isPlayModeManual() {
        final int playMode;
        // True for play modes 1, 2 and 3; modes 4 and 5 return false.
        return (playMode = getPlayMode()) == 2 || playMode == 1 || playMode == 3;
    }

    public static boolean isAutoRefreshPending() {
        return AppCore.AppHost.getEngine().autoRefreshPending;
    }

    public static void clearAutoRefreshPending() {
        AppCore.AppHost.getEngine().autoRefreshPending = false;
    }

    public static void flushPending() {
        AppCore.AppHost.getInstance().flush();
    }

    public static void repaintCanvas() {
        getHomeScreen().repaint();
    }

    public static void repaintIfIdle() {
        // The busy flag is set only when the network is idle and the play mode is not 5, but the
        // home screen is repainted in every case.
        if (!isNetworkBusy() && getPlayMode() != 5) {
            getHomeScreen().setBusy(true);
        }
        repaintCanvas();
    }

    public static boolean isUpdateAvailable() {
        return AppCore.AppHost.getEngine().isUpdateAvailable();
    }

    public static Category getDownloadCategory() {
        return AppCore.AppHost.getEngine().downloadCategory;
    }

    public static Category getQueueCategory() {
        return AppCore.AppHost.getEngine().queueCategory;
    }

    public static long getElapsedTime() {
        return AppCore.AppHost.getEngine().getElapsedTime();
    }

    public static boolean isInCollection(final String clipName) {
        // In collection mode the collection screen answers; otherwise the session's clip list is
        // scanned linearly with an exact string comparison.
        if (getSessionState().collectionMode) {
            return getCollectionScreen().containsClip(clipName);
        }
        final ObjectList clips = getSessionState().clips;
        for (int i = 0; i < clips.size; ++i) {
            if (((String)clips.elementAt(i)).equals(clipName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSubscribed(final String s) {
        return getSessionState().isSubscribed(s);
    }

    public static void resetCollection() {
        getSessionState().resetCollection();
    }

    public static boolean isRefreshing() {
        // Depends on the exact status text the collection screen shows, so changing that text
        // elsewhere changes this result.
        return getCollectionScreen().statusText.equals("Refreshing...");
    }

    public static void warnIfCollectionEmpty() {
        // Only applies in collection mode, and only when the session holds no clips.
        if (getSessionState().collectionMode && getSessionState().clips.isEmpty()) {
            getCollectionScreen().setStatusText("Your Collection is empty");
        }
    }

    public static boolean isSonyEricssonPlatform() {
        String property;
        return (property = System.getProperty("com.sonyericsson.java.platform")) != null && !property.equals("false");
    }

    public static int getPlatformFlags() {
        return Application.getPlatformFlags();
    }

    public static Application getSessionState() {
        return AppCore.AppHost.sessionState;
    }

    public static String[] getContactValuesWithFlag(final Contact contact) {
        final int countValues;
        // The buffer has room for every number, plus one; numbers with the mobile bit 0x10 are
        // packed at the front, then copied into an array of exactly that count, so three numbers
        // with two mobile give a length of two.
        final String[] array = new String[(countValues = contact.countValues(115)) + 1];
        int n = 0;
        for (int i = 0; i < countValues; ++i) {
            if ((contact.getAttributes(115, i) & 0x10) != 0x0) {
                array[n] = contact.getString(115, i);
                ++n;
            }
        }
        final String[] array2 = new String[n];
        for (int j = 0; j < n; ++j) {
            array2[j] = array[j];
        }
        return array2;
    }

    public static boolean isConnectionModeOne() {
        return getConnectionMode() == 1;
    }

    public static int getConnectionMode() {
        return AppCore.AppHost.getInstance().connectionMode;
    }

    private static AppCore.AppHost getRootState() {
        return AppCore.AppHost.getInstance();
    }

    public static boolean isConnectionModeTwo() {
        return getConnectionMode() == 2;
    }

    public static void repaintIfNeeded() {
        // Repaints only when isEmpty reports true.
        if (((ListCanvas) getBuddyListCanvas()).isEmpty()) {
            getBuddyListCanvas().repaint();
        }
    }

    public static Displayable getCurrentScreen() {
        return AppCore.AppHost.getInstance().getCurrent();
    }

    public static MediaList getMediaSource() {
        return AppCore.AppHost.getInstance().getMediaList();
    }

    public static void updateCanvasWidth(final Displayable displayable) {
        // The width comes from whichever Displayable is passed, so the cached value follows the
        // last screen measured.
        AppGlobals.canvasWidth = displayable.getWidth();
    }

    public static int getCanvasWidth() {
        return AppGlobals.canvasWidth;
    }
}
