/*
 * Holds the application's shared Command objects and many static helpers that forward to the
 * Navigator singleton, its Storage server and LoginSettings, so screens can reach shared state
 * without keeping references. Only the private constructor fills the command fields, so init()
 * must run before any of them is read, and until then they are null. Other helpers decide device
 * capabilities from system properties and the feature flags held by Storage. They also pick phone
 * numbers from PIM contacts, test clip file names and read fields out of Date.toString() text for
 * time calculations. The event helpers pack an Object[] into a ServerEvent with code 46 and pass
 * it to the server's dispatch.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIMItem;

import unnamed.Downloader.DownloadItem;

/**
 * Every member is static, and the only instance is the one init() creates to run the constructor.
 */
public final class AppContext implements ItemCallback {

    static {
        // Runs once when the class loads, so the Downloader singleton exists before any helper
        // here is called.
        Downloader.getInstance();
    }

    /**
     * Captured when the class loads, while the constructor itself looks labels up through the
     * static LocalizedStrings.get.
     */
    public static LocalizedStrings strings = LocalizedStrings.getInstance();

    /**
     * getExitCommand chooses between this EXIT-type command and exitSoftCommand, a SCREEN-type
     * command with priority 8, based on the platform version.
     */
    public static Command exitCommand;
    public static Command exitSoftCommand;

    public static Command backCommand;
    public static Command backAltCommand;
    public static Command continueCommand;
    public static Command dismissCommand;
    public static Command dismissItCommand;
    public static Command okCommand;
    public static Command okAltCommand;
    public static Command dismissAltCommand;
    public static Command okSecondCommand;
    public static Command okThirdCommand;
    public static Command addBuddyCommand;
    public static Command selectCommand;
    public static Command uploadCommand;
    public static Command buddiesCommand;
    public static Command inviteBuddyCommand;
    public static Command inviteBuddyShortCommand;
    public static Command openCommand;
    public static Command previewCommand;
    public static Command sendCommand;
    public static Command yesCommand;
    public static Command noCommand;
    public static Command nextCommand;
    public static Command playCommand;
    public static Command pauseScreenCommand;
    public static Command pauseActionCommand;
    public static Command resumeScreenCommand;
    public static Command resumeActionCommand;
    public static Command settingsCommand;
    public static Command saveCommand;
    public static Command setCommand;
    public static Command removeBuddyCommand;
    public static Command mivilorForBuddiesCommand;
    public static Command receivedVringosCommand;
    public static Command callCommand;
    public static Command setAltCommand;
    public static Command removeCommand;
    public static Command changeCommand;
    public static Command addToCollectionCommand;
    public static Command setAsMyMivilorCommand;
    public static Command inboxCommand;
    public static Command settingsMenuCommand;
    public static Command synchronizeCommand;
    public static Command saveAltCommand;

    public static Command hideCommand;
    public static Command hideScreenCommand;

    public static Command emptyCommand;
    public static Command ignoreBuddyCommand;
    public static Command cancelCommand;
    public static Command markAllCommand;
    public static Command helpCommand;
    public static Command aboutCommand;
    public static Command clearCommand;

    /**
     * Each label is read from the string table once, here. MIDP Command labels cannot be changed
     * later, so switching strings afterwards needs new Command objects.
     */
    private AppContext() {
        exitCommand = new Command(LocalizedStrings.get("CMD_EXIT"), Command.EXIT, 0);
        exitSoftCommand = new Command(LocalizedStrings.get("CMD_EXIT"), Command.SCREEN, 8);
        backCommand = new Command(LocalizedStrings.get("CMD_BACK"), Command.BACK, 0);
        backAltCommand = new Command(LocalizedStrings.get("CMD_BACK"), Command.BACK, 1);
        continueCommand = new Command(LocalizedStrings.get("CMD_CONTINUE"), Command.OK, 0);
        // Type 3 is the MIDP constant Command.CANCEL.
        dismissCommand = new Command(LocalizedStrings.get("CMD_DISMISS"), 3, 0);
        dismissItCommand = new Command(LocalizedStrings.get("CMD_DISMISS_IT"), 3, 0);
        okCommand = new Command(LocalizedStrings.get("CMD_OK"), Command.OK, 1);
        okAltCommand = new Command(LocalizedStrings.get("CMD_OK"), Command.OK, 1);
        dismissAltCommand = new Command(LocalizedStrings.get("CMD_DISMISS"), 3, 0);
        new Command(LocalizedStrings.get("CMD_OK"), Command.SCREEN, 0);
        new Command(LocalizedStrings.get("CMD_OK"), Command.OK, 1);
        okSecondCommand = new Command(LocalizedStrings.get("CMD_OK"), Command.OK, 1);
        okThirdCommand = new Command(LocalizedStrings.get("CMD_OK"), Command.OK, 1);
        new Command(LocalizedStrings.get("CMD_OK"), Command.OK, 1);
        addBuddyCommand = new Command(LocalizedStrings.get("CMD_ADD_BUDDY"), Command.SCREEN, 2);
        selectCommand = new Command(LocalizedStrings.get("CMD_SELECT"), Command.SCREEN, 1);
        uploadCommand = new Command(LocalizedStrings.get("CMD_UPLOAD"), Command.SCREEN, 4);
        buddiesCommand = new Command(LocalizedStrings.get("BUDDIES"), Command.SCREEN, 3);
        inviteBuddyCommand = new Command(LocalizedStrings.get("CMD_INVITE_BUDDY"), Command.SCREEN, 4);
        inviteBuddyShortCommand = new Command(LocalizedStrings.get("CMD_INVITE_BUDDY_SHORT"), Command.SCREEN, 3);
        new Command(LocalizedStrings.get("CMD_SET_FOR_CONTACT"), Command.SCREEN, 3);
        openCommand = new Command(LocalizedStrings.get("CMD_OPEN"), Command.SCREEN, 0);
        previewCommand = new Command(LocalizedStrings.get("CMD_PREVIEW"), Command.SCREEN, 1);
        sendCommand = new Command(LocalizedStrings.get("CMD_SEND"), Command.OK, 1);
        yesCommand = new Command(LocalizedStrings.get("CMD_YES"), Command.SCREEN, 1);
        noCommand = new Command(LocalizedStrings.get("CMD_NO"), Command.SCREEN, 1);
        nextCommand = new Command(LocalizedStrings.get("CMD_NEXT"), Command.SCREEN, 0);
        playCommand = new Command(LocalizedStrings.get("CMD_PLAY"), Command.SCREEN, 1);
        pauseScreenCommand = new Command(LocalizedStrings.get("CMD_PAUSE"), Command.STOP, 0);
        pauseActionCommand = new Command(LocalizedStrings.get("CMD_PAUSE"), Command.SCREEN, 0);
        resumeScreenCommand = new Command(LocalizedStrings.get("CMD_RESUME"), Command.STOP, 0);
        resumeActionCommand = new Command(LocalizedStrings.get("CMD_RESUME"), Command.SCREEN, 0);
        settingsCommand = new Command(LocalizedStrings.get("CMD_SETTINGS"), Command.SCREEN, 1);
        saveCommand = new Command(LocalizedStrings.get("CMD_SAVE"), Command.ITEM, 1);
        setCommand = new Command(LocalizedStrings.get("CMD_SET"), Command.SCREEN, 0);
        removeBuddyCommand = new Command(LocalizedStrings.get("CMD_REMOVE_BUDDY"), Command.SCREEN, 3);
        mivilorForBuddiesCommand = new Command(LocalizedStrings.get("MIVILOR_FOR_BUDDIES"), Command.SCREEN, 2);
        receivedVringosCommand = new Command(LocalizedStrings.get("RECEIVED_VRINGOS"), Command.SCREEN, 2);
        callCommand = new Command(LocalizedStrings.get("CMD_CALL"), Command.SCREEN, 3);
        setAltCommand = new Command(LocalizedStrings.get("CMD_SET"), Command.SCREEN, 1);
        removeCommand = new Command(LocalizedStrings.get("CMD_REMOVE"), Command.SCREEN, 1);
        changeCommand = new Command(LocalizedStrings.get("CMD_CHANGE"), Command.SCREEN, 1);
        addToCollectionCommand = new Command(LocalizedStrings.get("CMD_ADD_TO_COLLECTION"), Command.SCREEN, 2);
        setAsMyMivilorCommand = new Command(LocalizedStrings.get("CMD_SET_AS_MY_MIVILOR"), Command.SCREEN, 2);
        inboxCommand = new Command(LocalizedStrings.get("CMD_INBOX"), Command.SCREEN, 4);
        settingsMenuCommand = new Command(LocalizedStrings.get("CMD_SETTINGS"), Command.SCREEN, 5);
        synchronizeCommand = new Command(LocalizedStrings.get("CMD_SYNCHRONIZE"), Command.SCREEN, 3);
        saveAltCommand = new Command(LocalizedStrings.get("CMD_SAVE"), Command.ITEM, 1);
        hideCommand = new Command(LocalizedStrings.get("HIDE"), Command.SCREEN, 0);
        hideScreenCommand = new Command(LocalizedStrings.get("HIDE"), Command.EXIT, 0);
        // The label is an empty string, so this command carries no visible text.
        emptyCommand = new Command("", Command.SCREEN, 0);
        new Command(LocalizedStrings.get("SKIP"), Command.SCREEN, 2);
        ignoreBuddyCommand = new Command(LocalizedStrings.get("CMD_IGNORE_BUDDY"), Command.SCREEN, 3);
        cancelCommand = new Command(LocalizedStrings.get("CMD_CANCEL"), Command.EXIT, 2);
        markAllCommand = new Command(LocalizedStrings.get("CMD_MARK_ALL"), Command.ITEM, 3);
        helpCommand = new Command(LocalizedStrings.get("CMD_HELP"), Command.SCREEN, 7);
        aboutCommand = new Command(LocalizedStrings.get("CMD_ABOUT"), Command.SCREEN, 6);
        clearCommand = new Command(LocalizedStrings.get("CMD_CLEAR"), Command.BACK, 0);
    }



    /**
     * Must run before any command field is read. A second call builds new Command objects and
     * replaces every field.
     */
    public static void init() {
        new AppContext();
    }

    /**
     * Appends "name:value;" only when the property exists. An exception from System.getProperty
     * ends the call quietly, leaving the buffer unchanged.
     */
    private static void appendProperty(final StringBuffer info, final String name) {
        String property = null;
        try {
            property = System.getProperty(name);
        } catch (Exception e) {
            return;
        }
        if (property != null) {
            info.append(name).append(':').append(property).append(';');
        }
    }

    /**
     * Queries a fixed list of vendor-specific property names for cell, network and subscriber
     * details and joins every one present. For example, a device reporting only CellID as 1234
     * gives "CellID:1234;". The result is an empty string when none of the properties exist.
     */
    public static String getCellInfo() {
        final StringBuffer info = new StringBuffer();
        appendProperty(info, "CellID");
        appendProperty(info, "Cell-ID");
        appendProperty(info, "com.nokia.mid.cellid");
        appendProperty(info, "com.sonyericsson.net.cellid");
        appendProperty(info, "phone.cid");
        appendProperty(info, "com.sonyericsson.net.cmcc");
        appendProperty(info, "com.sonyericsson.net.cmnc");
        appendProperty(info, "com.sonyericsson.net.mcc");
        appendProperty(info, "phone.mcc");
        appendProperty(info, "com.sonyericsson.net.mnc");
        appendProperty(info, "phone.mnc");
        appendProperty(info, "LocAreaCode");
        appendProperty(info, "com.sonyericsson.net.lac");
        appendProperty(info, "phone.lac");
        appendProperty(info, "phone.imsi");
        appendProperty(info, "IMSI");
        appendProperty(info, "com.nokia.mid.imsi");
        appendProperty(info, "com.sonyericsson.net.rat");
        appendProperty(info, "com.sonyericsson.net.status");
        appendProperty(info, "phone.ta");
        appendProperty(info, "com.nokia.mid.networkid");
        appendProperty(info, "com.nokia.mid.networksignal");
        appendProperty(info, "com.nokia.mid.networkavailability");
        appendProperty(info, "com.nokia.network.access");
        appendProperty(info, "com.sonyericsson.net.serviceprovider");
        appendProperty(info, "com.sonyericsson.net.networkname");
        appendProperty(info, "com.sonyericsson.net.isonhomeplmn");
        appendProperty(info, "MAType");
        appendProperty(info, "GPRSState");
        return info.toString();
    }

    /**
     * Platform version 8.x gets the SCREEN-type exit command. Every other version, including -1
     * when feature flag 4 is clear, gets the EXIT-type one.
     */
    public static Command getExitCommand() {
        if (isSeries8()) {
            return exitSoftCommand;
        }
        return exitCommand;
    }

    /**
     * The value comes from the MIDlet's application properties, so it is null when the attribute
     * is not defined.
     */
    public static String getAppProperty2(final String name) {
        return Navigator.getMidlet().getAppProperty(name);
    }

    public static MIDlet getMidlet() {
        return Navigator.getMidlet();
    }

    public static LoginSettings getLoginSettings() {
        return Navigator.getLoginSettings();
    }

    public static UserSection getBuddyStore() {
        return Navigator.getInstance().buddyStore;
    }

    public static ClipStore getClipStore() {
        return Navigator.getInstance().clipStore;
    }

    public static void showLog(final String text) {
        Navigator.getInstance().showMessage(text);
    }

    public static void showScreen(String text, Displayable successScreen) {
        Navigator.getInstance().showMessage(text, successScreen);
    }

    /**
     * Stays -1 until updateDisplayWidth runs, so callers must treat a negative width as unknown.
     */
    private static int displayWidth = -1;

    public static int getDisplayWidth() {
        return displayWidth;
    }

    /**
     * Stores whatever width the given Displayable reports at call time, which can differ between
     * full-screen and normal canvases.
     */
    public static void updateDisplayWidth(Displayable d) {
        displayWidth = d.getWidth();
    }

    public static void showNotice(String string) {
        Navigator.getInstance().showMessage(string);
    }

    public static void showNoticeOn(String str, Displayable displayable) {
        Navigator.getInstance().showAlert(str, displayable);
    }

    /**
     * All three post helpers build event code 46 with 1 as the third argument. The first array
     * element tells the kinds apart: 3 carries a follow-up ServerEvent, 1 carries a screen and its
     * id, and 2 fills both extra slots with null.
     */
    public static void postEventWithData(String title, String text, ServerEvent next) {
        Object[] data = new Object[] {new Integer(3), title, text, next};
        dispatchEvent(new ServerEvent(46, data, 1));
    }

    public static void postEventWithBuddy(String title, String text, DisplayProvider screen, Integer screenId) {
        Object[] data = new Object[] {new Integer(1), title, text, screen, screenId};
        dispatchEvent(new ServerEvent(46, data, 1));
    }

    public static void postSimpleEvent(String title, String text) {
        Object[] data = new Object[] {new Integer(2), title, text, null, null};
        dispatchEvent(new ServerEvent(46, data, 1));
    }

    public static DisplayProvider getCurrentProvider() {
        return Navigator.getInstance().currentProvider;
    }

    /**
     * Goes through the Storage server's dispatch, while sendEvent hands the event straight to
     * Navigator.handleEvent.
     */
    public static void dispatchEvent(ServerEvent event) {
        Navigator.getServer().dispatch(event);
    }

    public static String getLoginName() {
        return LoginSettings.getLoginName();
    }

    public static FriendEntry getOwnEntry() {
        return Navigator.getServer().ownEntry;
    }

    /**
     * Bypasses the server and lets the Navigator handle the event directly.
     */
    public static void sendEvent(ServerEvent event) {
        Navigator.getInstance().handleEvent(event);
    }

    public static void refreshScreen() {
        Navigator.getInstance().refresh();
    }

    public static String getServerAddress() {
        String address = Navigator.getInstance().serverHost;
        // Only connection mode 1 gets the HTTP port, joined with ':'. With no port the bare host
        // is returned.
        if (getConnectionMode() == 1) {
            final String port = Navigator.getInstance().serverHttpPort;
            if (port != null) {
                address = address + ":" + port;
            }
        }
        return address;
    }

    public static Displayable getCurrentDisplayable() {
        return Navigator.getInstance().getCurrentDisplayable();
    }

    public static int getCurrentIndex() {
        return Navigator.getInstance().currentIndex;
    }

    public static Object[] getCurrentState() {
        // Two elements: the current screen cast to Screen, then the current index boxed as Integer.
        final Object[] state = {(Screen) getCurrentProvider(), new Integer(getCurrentIndex())};
        return state;
    }

    public static ContactMediaStore getContactStore() {
        return Navigator.getInstance().contactStore;
    }

    public static BuddyListScreen getBuddyScreen() {
        return Navigator.getInstance().buddyScreen;
    }

    /**
     * Repaints the buddy screen only when it reports itself empty. A non-empty list is left alone.
     */
    public static void repaintIfNeeded() {
        if (getBuddyScreen().isEmpty()) {
            getBuddyScreen().repaint();
        }
    }

    /**
     * Clears the deleting flags that markItemDeleting sets on inbox items.
     */
    public static void refreshCache() {
        getInbox().clearDeletingFlags();
    }

    public static MainCanvas getCanvas() {
        return Navigator.getInstance().canvas;
    }

    public static void repaintCanvas() {
        getCanvas().repaint();
    }

    /**
     * The lock command is updated only when the server is not suspended and the mode is not 5. The
     * canvas repaints in every case.
     */
    public static void refreshView() {
        if (!isSuspended() && getMode() != 5) {
            getCanvas().updateLockCommand(true);
        }
        repaintCanvas();
    }

    public static ClipDetailScreen getUploadScreen() {
        return Navigator.getInstance().uploadScreen;
    }

    public static MarkableListScreen getPickerScreen() {
        return Navigator.getInstance().pickerScreen;
    }

    public static NotificationListScreen getInbox() {
        return Navigator.getInstance().inbox;
    }

    /**
     * An index not found in the inbox is ignored, so nothing is marked.
     */
    public static void markItemDeleting(int index) {
        final Buddy entry = getInbox().findItem(index);
        if (entry != null) {
            entry.deleting = true;
        }
    }

    private static boolean isSuspended() {
        return Storage.isSuspended();
    }

    public static void clearInbox() {
        getInbox().reset();
    }

    public static boolean isInInbox(int index) {
        return getInbox().containsItem(index);
    }

    public static void removeFromInbox(Buddy entry) {
        getInbox().removeItem(entry);
    }

    public static ClipListScreen getCollectionList() {
        return Navigator.getInstance().collectionList;
    }

    public static ProgressScreen getStatusScreen() {
        return Navigator.getInstance().statusScreen;
    }

    public static ClipListScreen getBrowseList() {
        return Navigator.getInstance().browseList;
    }

    public static RegistrationForm getRegistrationForm() {
        return Navigator.getInstance().getRegistrationForm();
    }

    public static void sendMessage(String string) {
        getServer().sendMessage(string);
    }

    public static long getServerTime() {
        return Navigator.getServer().getServerTime();
    }

    public static TreeNode getCategoryRoot() {
        return Navigator.getServer().categoryRoot;
    }

    /**
     * A stored interval of zero or less counts as unset and falls back to 3600000 ms, one hour.
     * getLongRefreshInterval does the same with 86400000 ms, one day.
     */
    public static long getRefreshInterval() {
        return Navigator.getInstance().refreshInterval > 0 ? Navigator.getInstance().refreshInterval : 3600000L;
    }

    public static long getLongRefreshInterval() {
        return Navigator.getInstance().longRefreshInterval > 0 ? Navigator.getInstance().longRefreshInterval : 86400000L;
    }

    /**
     * In collection mode the collection list answers. Otherwise the clip store entries are scanned
     * in order with equals, so each entry must be a String, and a null key never matches.
     */
    public static boolean isInList(String key) {
        if (getServer().useCollection) {
            return getCollectionList().contains(key);
        } else {
            final ClipList ids = getClipStore().entries;
            for (int i = 0; i < ids.size; ++i) {
                final String element = (String) ids.elementAt(i);
                if (element.equals(key)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static boolean isAllowed(String key) {
        return getServer().isAllowed(key);
    }

    public static TreeNode getCacheStore() {
        return Navigator.getServer().cacheStore;
    }

    public static void flushState() {
        getServer().flush();
    }

    public static int getConnectionState() {
        return Navigator.getInstance().getConnectionStatus().connectionState;
    }

    /**
     * With no server yet this returns true, so callers are not blocked during startup. isNotBusy
     * follows the same rule.
     */
    public static boolean isReady() {
        return getServer() == null || getServer().ready || getServer().readyOverride;
    }

    public static boolean isNotBusy() {
        return getServer() == null || getServer().isAvailable();
    }

    public static boolean isContactListOpened() {
        return ContactMediaStore.listOpened;
    }

    public static void setContactListOpened(boolean flag) {
        // The flag is a static field of ContactMediaStore, so it is shared by every user of that
        // class.
        ContactMediaStore.listOpened = flag;
    }

    /**
     * The value comes from the application descriptor or manifest, so it is null when SmsPort is
     * not defined there.
     */
    public static String getSmsPort() {
        return getMidlet().getAppProperty("SmsPort");
    }

    public static ListItem getConnectionStatus() {
        return Navigator.getInstance().getConnectionStatus();
    }

    public static Navigator getApp() {
        return Navigator.getInstance();
    }

    public static Storage getServer() {
        return Navigator.server;
    }

    public static boolean isUsageLogging() {
        return getLoginSettings().getUsageLogging();
    }

    public static int getPreviewFormat() {
        // A videoFormatFlag of 0 is treated as not yet set. getClipFormat(4) runs first, and
        // videoFormatFlag is then read whatever it holds.
        if (RequestEncoder.videoFormatFlag == 0) {
            RequestEncoder.getClipFormat(4);
        }
        return RequestEncoder.videoFormatFlag;
    }

    public static int getMediaFormat() {
        return RequestEncoder.audioFormatFlag;
    }

    public static String[] listFileRoots(String suffix) {
        int totalNum = 0;
        Enumeration e = FileSystemRegistry.listRoots();
        while (e.hasMoreElements()) {
            e.nextElement();
            totalNum++;
        }

        String roots[] = new String[totalNum];
        int currRoot = 0;
        Enumeration e2 = FileSystemRegistry.listRoots();
        while (e2.hasMoreElements()) {
            roots[currRoot++] = "file:///" + (String) e2.nextElement() + suffix;
        }

        return (roots);
    }

    /**
     * Mask 0x24 covers bits 0x20 and 0x04. With 0x20 set the result is true. With only 0x04 set it
     * is true on platform 7 or later, so flags 0x04 on a 6.x device give false.
     */
    public static boolean canAccessFiles() {
        if ((getFeatureFlags() & 0x24) != 0) {
            if (isSeries7OrLater() || ((getFeatureFlags() & 0x20) != 0))
                return (true);
        }
        return (false);
    }

    /**
     * Devices with flag 8 need only existence, while all others must also report the file
     * readable.
     */
    public static boolean canAccessFile(FileConnection fc) {
        if ((getFeatureFlags() & 8) != 0)
            return (fc.exists());
        else {
            if (fc.exists() && fc.canRead())
                return (true);
        }
        return (false);
    }

    /**
     * Mask 9 is bits 1 and 8, and either one is enough.
     */
    public static boolean hasStorageAccess() {
        if ((getFeatureFlags() & 9) != 0)
            return (true);
        else
            return (false);
    }

    public static String getAccountId() {
        return Navigator.getServer().getAccountId();
    }

    public static void saveSetting(String nameText) {
        getServer().saveSetting(nameText);
    }

    /**
     * Returns two elements, the given name and then the family name, each trimmed. A missing name
     * or missing part becomes an empty string, never null.
     */
    public static String[] getContactName(Contact contact) {
        String firstName = null;
        String lastName = null;

        if (contact.countValues(Contact.NAME) != 0) {
            String[] name = contact.getStringArray(Contact.NAME, PIMItem.ATTR_NONE);
            if (name != null) {
                if (name[Contact.NAME_GIVEN] != null)
                    firstName = name[Contact.NAME_GIVEN];

                if (name[Contact.NAME_FAMILY] != null)
                    lastName = name[Contact.NAME_FAMILY];
            }
        }

        if (firstName == null)
            firstName = "";

        if (lastName == null)
            lastName = "";

        return (new String[] { firstName.trim(), lastName.trim() });
    }

    /**
     * Devices with flag 8 must report the property as "YES" in any letter case. All other devices
     * are assumed to support it.
     */
    public static boolean isMivilorSupported() {
        if ((getFeatureFlags() & 8) != 0)
            return ("YES".equalsIgnoreCase(System.getProperty("device.MivilorSupported")));
        else
            return (true);
    }

    /**
     * True whenever the property is absent, which includes devices that never define it.
     */
    public static boolean isJackknifeClosed() {
        if (System.getProperty("com.sonyericsson.jackknifeopen") == null)
            return (true);
        else
            return (false);
    }

    /**
     * A match needs "JP-8.0" anywhere in the property. A missing property or any exception gives
     * false.
     */
    public static boolean isJp80Platform() {
        try {
            final String str = System.getProperty("com.sonyericsson.java.platform");
            if ((str == null) || (str.indexOf("JP-8.0") == -1))
                return (false);
            else
                return (true);
        } catch (final Exception e) {
            return (false);
        }
    }

    public static boolean isSeries8() {
        // The version is major.minor or -1, so this is true for any version 8.x.
        final double d = getJavaPlatformVersion();

        if ((d >= 8) && (d < 9))
            return (true);
        else
            return (false);
    }

    /**
     * Because the version reads as -1 when feature flag 4 is clear, such devices are never series
     * 8 or later.
     */
    public static boolean isSeries8OrLater() {
        final double d = getJavaPlatformVersion();

        if ((d >= 8))
            return (true);
        else
            return (false);
    }

    /**
     * The version parse keeps at most three characters, so "JP-8.25" reads as 8.2 and still counts
     * here.
     */
    public static boolean isSeries8Minor() {
        final double d = getJavaPlatformVersion();

//8.0, 8.1 and 8.2
        if ((d >= 8 && d <= 8.2))
            return (true);
        else
            return (false);
    }

    public static boolean isSeries8Device() {
        return isSeries8();
    }

    public static boolean isSeries8Model() {
        return isSeries8();
    }

    public static boolean isAutoPlay() {
        return getServer().autoPlay;
    }

    public static boolean isAutoRecord() {
        return getServer().autoRecord;
    }

    /**
     * For example, "clip.3gp" gives "3GP" and is true. A name with no dot is false.
     */
    public static boolean isVideoFile(String fileName) {
        // The extension is everything after the last dot, upper-cased, so letter case in the file
        // name does not matter.
        int dot = fileName.lastIndexOf('.');

        if (dot > -1) {
            final String ext = fileName.substring(dot + 1).toUpperCase();
            if (ext.equals("3GP") || ext.equals("MP4"))
                return (true);
            else
                return (false);
        }

        return (false);
    }

    /**
     * Accepts the exact preview name, any name starting "v2me-", or a name whose text before the
     * first dot is one or more digits followed by "-clip". For "12-clip.3gp" the dot is at 7,
     * index becomes 2, substring(2, 7) is "-clip" and "12" is all digits, so it is true.
     * "-clip.3gp" fails because its dot is at 5.
     */
    public static boolean isClipFileName(String fileName) {
        if (fileName.equals("mivilor-preview.3gp"))
            return (true);
        else if (fileName.startsWith("v2me-"))
            return (true);
        else {
            int index = fileName.indexOf('.');
            if (index < 6)
                return (false);
            else {
                index = index - 5;
                if (!fileName.substring(index, index + 5).equals("-clip"))
                    return (false);
                else
                    for (int i = 0; i < index; ++i) {
                        final char c = fileName.charAt(i);
                        if ((c < '0') || (c > '9'))
                            return (false);
                    }
            }
            return (true);
        }
    }

    /**
     * A sync mode of -1 means none was chosen, so Storage.defaultMode is used instead.
     */
    public static int getMode() {
        int mode = getSyncMode();

        if (mode == -1) {
            mode = Storage.defaultMode;
        }

        return mode;
    }

    public static boolean isPlayerReady() {
        if (getServer() == null)
            return (false);
        return (getServer().isPlayerReady());
    }

    public static int getSyncMode() {
        return (LoginSettings.getSyncMode());
    }

    /**
     * Only modes 1, 2 and 3 are valid, and that includes a default mode taken from Storage.
     */
    public static boolean isModeValid() {
        final int networkState = getMode();
        if ((networkState == 2) || (networkState == 1) || (networkState == 3))
            return (true);
        else
            return (false);
    }

    public static void setSyncMode(int index) {
        getLoginSettings().setSyncMode(index);
    }

    public static String[] getPeriodOptions() {
        String[] options = null;

        // Mode 1 gets three options and mode 2 gets four with ALWAYS_ON first, so an index
        // means different periods per mode. Any other mode gets null.
        if ((getConnectionMode() == 1)) {
            options = new String[] { LocalizedStrings.get("HOURLY"), LocalizedStrings.get("DAILY"), LocalizedStrings.get("MANUAL") };
        } else if (getConnectionMode() == 2) {

            options = new String[] { LocalizedStrings.get("ALWAYS_ON"), LocalizedStrings.get("HOURLY"), LocalizedStrings.get("DAILY"), LocalizedStrings.get("MANUAL") };
        }
        return (options);
    }

    public static boolean isSyncPending() {
        return Navigator.getServer().syncPending;
    }

    public static void clearSyncPending() {
        Navigator.getServer().syncPending = false;
    }

    public static boolean isPendingUpload() {
        return (Navigator.getServer().isPendingUpload());
    }

    public static void showEmptyCollectionInfo() {
        if (getServer().useCollection && getCollectionList().isEmpty()) {
            getCollectionList().showInfo(LocalizedStrings.get("INFO_COLLECTION_EMPTY"));
        }
    }

    public static boolean isRefreshing() {
        // Compares against the localized text, so it only matches while statusText was set from the
        // same string table.
        return (getCollectionList().statusText.equals(LocalizedStrings.get("INFO_LIST_REFRESHING")));
    }

    /**
     * The last seven characters of each number are looked up with UserSection.findByPhone, and any
     * match returns null at once. For example, "+15551234567" is looked up as "1234567". Numbers
     * shorter than seven characters are skipped. With no match the choice falls to
     * pickContactNumber in mobile-only mode.
     */
    public static String findPreferredNumber(Contact contact) {

        final int phoneCount = contact.countValues(Contact.TEL);

        for (int i = 0; i < phoneCount; i++) {
            String phoneNumberAsString = contact.getString(Contact.TEL, i);
            final int start = phoneNumberAsString.length() - 7;
            if (start >= 0) {
                phoneNumberAsString = phoneNumberAsString.substring(start, phoneNumberAsString.length());

                if (UserSection.findByPhone(phoneNumberAsString) != null)
                    return (null);
            }
        }

        return (pickContactNumber(contact, true));
    }

    /**
     * Slots rank the numbers: 0 preferred mobile, 1 home mobile, 2 work mobile, 3 other mobile, 4
     * any non-fax non-mobile, 5 fax. A later number in the same slot overwrites an earlier one.
     * For a contact with a work landline at 0 and a plain mobile at 1, slot 3 holds 1 and wins
     * over slot 4.
     */
    public static String pickContactNumber(Contact contact, boolean mobileOnly) {
        try {
            final int count = contact.countValues(Contact.TEL);
            String number = null;
            final int[] valuePosition = { -1, -1, -1, -1, -1, -1 };

            for (int i = 0; i < count; i++) {
                final int attrib = contact.getAttributes(Contact.TEL, i);
                if (((attrib & Contact.ATTR_PREFERRED) != 0) && ((attrib & Contact.ATTR_MOBILE) != 0)) {
// preferred mobile
                    valuePosition[0] = i;
                } else if ((attrib & Contact.ATTR_MOBILE) != 0) {
                    if ((attrib & Contact.ATTR_HOME) != 0)
                        valuePosition[1] = i;
                    else if ((attrib & Contact.ATTR_WORK) != 0)
                        valuePosition[2] = i;
                    else
                        valuePosition[3] = i;
                } else if ((attrib & Contact.ATTR_FAX) == 0)
                    valuePosition[4] = i;
                else
                    valuePosition[5] = i;
            }

            // The first filled slot wins. With mobileOnly true only the mobile slots 0 to 3 qualify,
            // so a contact with no mobile gives null.
            for (int i = 0; i < valuePosition.length; ++i) {
                if ((valuePosition[i] != -1)) {
                    if (!mobileOnly || (i <= 3)) {
                        number = contact.getString(Contact.TEL, valuePosition[i]);
                        break;
                    }
                }
            }

            return number;
        } catch (final IndexOutOfBoundsException ioobe) {
        }

        return null;
    }

    /**
     * Collects only numbers flagged mobile, in contact order, into an array of exactly that count.
     * The result is empty when the contact has no mobile numbers.
     */
    public static String[] getContactNumbers(Contact contact) {
        final int count = contact.countValues(Contact.TEL);
        int j = 0;
        String[] values = new String[count + 1];

        for (int i = 0; i < count; i++) {
            final int attrib = contact.getAttributes(Contact.TEL, i);

            if ((attrib & Contact.ATTR_MOBILE) != 0) {
                values[j++] = contact.getString(Contact.TEL, i);
            }
        }

        String[] phones = new String[j];
        System.arraycopy(values, 0, phones, 0, j);
        return phones;
    }

    public static String getUserId() {
        return getServer().userId;
    }

    public static void setUserId(String userId) {
        getServer().userId = userId;
    }

    /**
     * The mode is 1 for HTTP and 2 for socket. Other values fail both isHttpMode and isSocketMode,
     * and getPeriodOptions returns null for them.
     */
    public static int getConnectionMode() {
        return Navigator.getInstance().connectionMode;
    }

    public static boolean isSocketMode() {
        return getConnectionMode() == 2;
    }

    public static boolean isHttpMode() {
        return getConnectionMode() == 1;
    }

    public static boolean isSeries7OrLater() {
        return getJavaPlatformVersion() >= 7;
    }

    // Sony Ericsson Java Platform version, major.minor, taken from "JP-x.y"
    private static double getJavaPlatformVersion() {
        // Flag bit 4 gates the read. Without it this returns -1, so every platform check fails.
        // For "JP-8.4", begin is 3 and the end is 3 characters on, so substring(3, 6) is "8.4"
        // and the result is 8.4. A bare "JP-8" gives 8.0.
        if ((getFeatureFlags() & 4) != 0) {
            final String platform = System.getProperty("com.sonyericsson.java.platform");
            final int begin = platform.indexOf("JP-") + ("JP-").length();
            final int end = Math.min(begin + 3, platform.length());
            final String version = platform.substring(begin, end);

            return Double.parseDouble(version);
        } else
            return -1.f;
    }

    /**
     * Bits tested in this class are 1, 4, 8 and 0x20. Bit 4 also decides whether any platform
     * version can be read at all.
     */
    public static int getFeatureFlags() {
        return Storage.getFeatureFlags();
    }

    public static MessageForm createScreen(String title, String text, Command command, Command extraCommand, CommandListener listener) {

        // command is always added, while extraCommand is optional and skipped when null.
        final MessageForm form = new MessageForm(text);
        form.setTitle(title);
        form.addCommand(command);
        if (extraCommand != null) {
            form.addCommand(extraCommand);
        }

        form.setCommandListener(listener);
        return form;
    }

    public static void showInfoScreen(String string) {
        // Only changes the text, and does not make the info screen current.
        getApp().infoScreen.setText(string);
    }

    /**
     * Compares by identity against the Displayable currently on the MIDlet's display.
     */
    public static boolean isInfoScreenShown() {
        return Display.getDisplay(AppContext.getApp().midlet).getCurrent() == AppContext.getApp().infoScreen;
    }

    public static boolean isRegistrationFormShown() {
        return Display.getDisplay(AppContext.getApp().midlet).getCurrent() == AppContext.getApp().getRegistrationForm();
    }

    /**
     * Gives an empty string when forSeriesTwo is false. Otherwise it gives four lines joined by
     * newlines, with no trailing newline.
     */
    public static String getBuddyHelpText(boolean forSeriesTwo) {
        final StringBuffer text = new StringBuffer();
        if (forSeriesTwo) {
            text.append(LocalizedStrings.get("BUDDY_HELP_ONE"));
            text.append("\n");
            text.append(LocalizedStrings.get("BUDDY_HELP_TWO"));
            text.append("\n");
            text.append(LocalizedStrings.get("BUDDY_HELP_THREE"));
            text.append("\n");
            text.append(LocalizedStrings.get("BUDDY_HELP_FOUR"));

        }
        return text.toString();
    }

    public static String getLibraryHelpText() {
        final StringBuffer text = new StringBuffer();

        text.append(LocalizedStrings.get("LIBRARY_HELP_ONE"));
        text.append("\n");
        text.append(LocalizedStrings.get("LIBRARY_HELP_TWO"));
        text.append("\n");
        text.append(LocalizedStrings.get("LIBRARY_HELP_THREE"));

        return text.toString();
    }

    /**
     * The extra newlines make blank lines between groups: ONE, then TWO, then THREE to SIX, then
     * SEVEN. Each line ends with a newline.
     */
    public static String getGeneralHelpText() {
        final StringBuffer text = new StringBuffer();

        text.append(LocalizedStrings.get("GENERAL_HELP_ONE"));
        text.append("\n");

        text.append("\n");
        text.append(LocalizedStrings.get("GENERAL_HELP_TWO"));
        text.append("\n");

        text.append("\n");
        text.append(LocalizedStrings.get("GENERAL_HELP_THREE"));
        text.append("\n");
        text.append(LocalizedStrings.get("GENERAL_HELP_FOUR"));
        text.append("\n");
        text.append(LocalizedStrings.get("GENERAL_HELP_FIVE"));
        text.append("\n");
        text.append(LocalizedStrings.get("GENERAL_HELP_SIX"));
        text.append("\n");

        text.append("\n");
        text.append(LocalizedStrings.get("GENERAL_HELP_SEVEN"));
        text.append("\n");

        return text.toString();
    }


    public static boolean isCurrentUserEntry(DownloadItem item) {
        // Needs a non-zero id and an idText equal to the own clip id.
        if ((item.id != 0) && (item.idText.equals(LoginSettings.getOwnClipId()))) {
            return true;
        } else {
            return false;
        }
    }

    public static int getEntryNumber(DownloadItem item) {
        try {
            // A null, empty or non-numeric extraKey gives 0.
            if ((item.extraKey == null) || (item.extraKey.length() == 0)) {
                return 0;
            } else {
                return Integer.parseInt(item.extraKey);
            }
        } catch (final Exception e) {
            return 0;
        }
    }
    
    public static boolean hasMemoryCard() {
          final Enumeration en = FileSystemRegistry.listRoots(); 

          while (en.hasMoreElements()) {
             final String rootName = (String) en.nextElement();
             if ((getFeatureFlags() & 1) != 0){
                 final char firstLetter =   rootName.charAt(0);
                 if(firstLetter == 'b' || firstLetter == 'B'){
                     return true;
                 }else{
                     continue;
                 }
             }
             
             
                final String path = System.getProperty("fileconn.dir.memorycard");
                System.getProperty("fileconn.dir.videos.name");
                // Otherwise a root counts when the memory card directory path ends with the root
                // name, both lower-cased.
                if((path != null) && (path.toLowerCase().endsWith(rootName.toLowerCase())))
                    return true;
          }
          return false;
       
    }
    
  
   
    /**
     * Hour and minute are read from fixed positions 11 to 13 and 14 to 16 of Date.toString(),
     * which has the form "EEE MMM dd HH:mm:ss zzz yyyy". At 22:30 (1350 minutes) with a target of
     * 6:00 (360 minutes), the gap is 990, so 1440 minus 990 gives 450 minutes, or 27000000 ms. A
     * target equal to the current minute gives a full day, not zero.
     */
    public static long getMillisUntil(int destinationHour,int destinationMinutes) {
        Date d = new Date();
        String curTime = d.toString();
        int currentMinutesSinceMidnight = Integer.parseInt(curTime.substring(11, 13)) * 60 + Integer.parseInt(curTime.substring(14, 16));
        int destinationMinutesSinceMidnight = destinationHour * 60 + destinationMinutes;

        int difference = 0;

        if(destinationMinutesSinceMidnight > currentMinutesSinceMidnight) {
            difference = destinationMinutesSinceMidnight - currentMinutesSinceMidnight;
            // minutes to milliseconds
            return (difference * 60 * 1000);
        } else {
            difference =  currentMinutesSinceMidnight - destinationMinutesSinceMidnight;
            // time since midnight to midnight (1440 minutes per day) - difference = minutes until destinationMinutesSinceMidnight
            difference = 1440 - difference;
            // minutes to milliseconds
            return (difference * 60 * 1000);
        }
    }
    
    // Reads a field out of Date.toString(): 0 seconds, 1 minutes, 2 hour, 3 day,
    // 4 month number, 5 year, 6 time, 7 time zone
    public static String getDatePart(Date d, int part){
        String data = d.toString();
        // Each index points one character past its separator. In text shaped "Www Mmm dd hh:mm:ss
        // zzz yyyy", firstSpace lands on the month, secondSpace on the day, thirdSpace on the
        // hour, firstDots and secondDots on minutes and seconds, fourthSpace on the zone and
        // fifthSpace on the year.
        int firstSpace = data.indexOf(' ') + 1;
        int secondSpace = data.indexOf(' ', firstSpace) + 1;
        int thirdSpace = data.indexOf(' ', secondSpace) + 1;
        int firstDots = data.indexOf(':', thirdSpace) + 1;
        int secondDots = data.indexOf(':', firstDots) + 1;
        int fourthSpace = data.indexOf(' ',secondDots) + 1;
        int fifthSpace = data.indexOf(' ',fourthSpace) + 1;
        
        switch (part) {
        case 0:
            return data.substring(secondDots,secondDots + 2);
        case 1 : return data.substring(firstDots,firstDots + 2);
        case 2: return data.substring(thirdSpace,thirdSpace + 2);
        case 3: return data.substring(secondSpace,secondSpace + 2);
        // An unrecognized month name reaches the break and returns null, the same result as any
        // part outside 0 to 7.
        case 4: String res = data.substring(firstSpace,firstSpace + 3);
                       if (res.equals("Jan"))return "01";
                       if (res.equals("Feb"))return "02";
                       if (res.equals("Mar"))return "03";
                       if (res.equals("Apr"))return "04";
                       if (res.equals("May"))return "05";
                       if (res.equals("Jun"))return "06";
                       if (res.equals("Jul"))return "07";
                       if (res.equals("Aug"))return "08";
                       if (res.equals("Sep"))return "09";
                       if (res.equals("Oct"))return "10";
                       if (res.equals("Nov"))return "11";
                       if (res.equals("Dec"))return "12";
                       break;
        case 5 : return data.substring(fifthSpace,fifthSpace + 4);
        case 6 :return data.substring(thirdSpace,thirdSpace + 8);
        // The zone runs from fourthSpace to the character before fifthSpace, so zone names of any
        // length are returned whole.
        case 7 :return data.substring(fourthSpace,fifthSpace - 1);
        
        default:break;
        }
        return null;
    }

    /**
     * A flag 4 device on series 8 gets a single notice string. All others get a composed text
     * listing the permission items, the directions and the contact line.
     */
    public static String getAccessNoticeText() {
        if (((getFeatureFlags() & 4) != 0) && (isSeries8()))
            return LocalizedStrings.get("LACK_OF_ACCESS_NOTICE_INTERNET");
        else {
            final StringBuffer txt = new StringBuffer(LocalizedStrings.get("LACK_OF_ACCESS_NOTICE"));
            txt.append(LocalizedStrings.get("LACK_OF_ACCESS_NOTICE_FEATURES"));
            txt.append(LocalizedStrings.get("DATA_NETWORK") + "\n");
            txt.append(LocalizedStrings.get("USER_READ") + "\n");
            txt.append(LocalizedStrings.get("USER_WRITE") + "\n");
            txt.append('\n');
            txt.append(LocalizedStrings.get("SET_PERMISSIONS_DIRECTIONS"));
            txt.append(LocalizedStrings.get("CONTACT_INFO"));
            txt.append(' ').append(LocalizedStrings.get("SUPPORT_EMAIL_ADDRESS"));

            return txt.toString();
        }
    }

    /**
     * Sets the Navigator's hidden flag directly, with no redraw or other action.
     */
    public static void setHidden(boolean b) {
        getApp().hidden = b;
        
    }

}
