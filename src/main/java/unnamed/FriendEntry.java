/*
 * Holds one buddy's account, phone number and name, plus the current and selected clip records
 * attached to that buddy. It keeps the phone contact, the buddy store and the buddy screen in step
 * with those records. Changes flow through selectRecord, resetCurrent, clearSelection and commit.
 * Each of these updates the contact through ContactMediaStore, deletes record files when the
 * store's hasMatch check finds no other use, saves the store and refreshes the screen. While
 * suspended, work is parked in deferredRecord, previousRecord, pendingCommand and deferred, and
 * resume() replays it. toBytes and fromBytes persist the entry in one fixed field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.pim.PIMException;

import unnamed.Downloader.DownloadItem;

public final class FriendEntry implements FriendListener
{
    private static LocalizedStrings strings = LocalizedStrings.getInstance();

    /**
     * The shared buddy store; it is saved after each state change here and is asked through
     * hasMatch before files or registry entries are dropped.
     */
    private UserSection store;

    private static CommandRegistry profiles = CommandRegistry.getInstance();
    public static ContactMediaStore contacts = AppContext.getContactStore();

    public String accountId;
    public String phoneNumber;
    public String displayName;
    public String pendingName;
    public String pendingValue;
    /**
     * Server time in seconds at which the current request started; getAgeText measures the age
     * from it.
     */
    public int addedTime;
    public boolean busy;
    /**
     * Set by startRequest; while true, remove() only marks deferred.
     */
    public boolean queued;
    public boolean suspended;
    public boolean deferred;
    public boolean dirty;
    public boolean pending;
    public boolean sent;
    /**
     * Set by setPendingRequest; while true, canSelect returns true for any id.
     */
    public boolean requested;
    public boolean requestingClip;
    public DownloadItem deferredRecord;
    public DownloadItem previousRecord;
    public DownloadItem currentRecord;
    public DownloadItem selectedRecord;
    public String pendingRequest;
    /**
     * Passed as addedTime when retryPending restarts the request.
     */
    public int requestTime;
    /**
     * An event parked by handleEvent during suspension; it is sent by resetCurrent and dropped by
     * selectRecord.
     */
    private ServerEvent pendingCommand;

    /**
     * Every other field is reset before accountId is stored. phoneNumber starts as "" so toBytes
     * and saveContact never get a null from here.
     */
    public FriendEntry(String accountId)
    {
        this.accountId = null;
        this.phoneNumber = "";
        this.displayName = null;
        this.pendingName = null;
        this.pendingValue = null;
        this.addedTime = 0;
        this.store = AppContext.getBuddyStore();
        this.accountId = accountId;
    }

    /**
     * Removal waits while suspended or queued; the deferred commit then runs from resume() or at
     * the end of selectRecord.
     */
    public final void remove()
    {
        if ((this.suspended) || (this.queued))
        {
            this.deferred = true;
            return;
        }
        this.commit();
    }

    /**
     * A busy entry loses its phone contact. Otherwise, unless the login is secure, the contact is
     * saved with ContactMediaStore's default preview and audio paths. The entry then leaves both
     * the store and the buddy screen.
     */
    private void commit()
    {
        this.deferred = false;
        if (this.busy)
        {
            contacts.deleteContact(this.phoneNumber);
        }
        else
        {
            if (!LoginSettings.getSecure())
                contacts.saveContact(this.displayName, this.phoneNumber, ContactMediaStore.previewPath, ContactMediaStore.previewAudioPath, false);
        }

        // Current clip files are deleted only when the store reports no match for this account and
        // record under type 2.
        if (this.currentRecord != null)
            if (!this.store.hasMatch(2, this.accountId, this.currentRecord.idText))
                this.currentRecord.deleteFiles();

        this.store.removeUser(this.accountId);
        AppContext.getBuddyScreen().removeBuddy(this.accountId);
    }

    private int elapsedSinceAdded()
    {
        // The difference is cast to int; a start time later than the server clock gives a negative
        // value.
        return (int) (AppContext.getServerTime() - this.addedTime);
    }

    public final String getAgeText()
    {
        // Example: 7500 s gives 125 minutes, 2 hours and 0 days, so the HOURS_AGO text is filled
        // with 2. Anything under 60 s, or a negative age, gives the fixed text "NEW".
        int totalMinutes = this.elapsedSinceAdded() / 60;
        int hours = totalMinutes / 60;
        int days = hours / 24;
        String result;
        if (days > 0)
            result = StringUtils.replacePlaceholderLong(LocalizedStrings.get("DAYS_AGO"), days);
        else if (hours > 0)
            result = StringUtils.replacePlaceholderLong(LocalizedStrings.get("HOURS_AGO"), hours);
        else if (totalMinutes > 0)
            result = StringUtils.replacePlaceholderLong(LocalizedStrings.get("MINUTES_AGO"), totalMinutes);
        else
            result = "NEW";
        return result;
    }

    public final String getDisplayNameOrEmpty()
    {
        if (this.displayName == null) {
            return "";
        }

        return this.displayName;
    }

    /** The buddy list sorts entries by this name. */
    public final String getLabel()
    {
        return this.getDisplayNameOrEmpty();
    }

    public final String getContactNumber() throws PIMException
    {
        Object contactNumber = null;

        try
        {
            // A PIMException is passed on unchanged; the cast below requires findContactNumber to
            // return a String or null.
            contactNumber = contacts.findContactNumber(this.phoneNumber);
        }
        catch (PIMException exception)
        {
            throw exception;
        }

        return (String) contactNumber;
    }

    /**
     * A buddy's clip for this user: asked for, then downloaded and set on the buddy's contact. The
     * former clip is reset before startRequest, since the reset clears pendingName. The clip's
     * details are read on this same reader thread, so they cannot come before startRequest.
     */
    public final void receiveVideoMessage(String clipId, String text)
    {
        // handleEvent first resets the current record, or parks event 9 while suspended.
        // startRequest then stores clipId as pendingName and the current server time as addedTime.
        this.handleEvent(new ServerEvent(9, clipId));
        this.startRequest(clipId, (int) AppContext.getServerTime());
    }

    public final void checkPendingName(String name, String text)
    {
        if (this.pendingName != null)
            this.pendingName.equals(name);
    }

    /**
     * changed is set only when a non-null displayName is replaced by a different one; filling in a
     * null displayName does not count. When clear is false the entry is always saved and refreshed,
     * and dirty can only be set, never cleared.
     */
    public final void update(String id, String name, String phoneNumber, String displayName, boolean flag, boolean otherFlag, boolean dirty, boolean clear)
    {
        boolean changed = false;
        // Phone number and name are stored on every call, even when nothing is saved or refreshed.
        this.phoneNumber = phoneNumber;
        if ((this.displayName != null) && (!this.displayName.equals(displayName)))
            changed = true;

        this.displayName = displayName;
        if (clear) {
            this.dirty = false;
        } else {
            if (dirty)
                this.dirty = true;
            changed = true;
        }

        if (changed)
        {
            this.store.save();
            AppContext.getBuddyScreen().refreshEntry(this);
        }
    }

    public final void update(String id, String name, String phoneNumber, String displayName, boolean dirty, boolean clear) {
        // Passes false for the two extra flags.
        this.update(id, name, phoneNumber, displayName, false, false, dirty, clear);
    }

    public final Image getBuddyIcon()
    {
        // For the signed-in user the icon comes from the collection list's copy of the current
        // record, so currentRecord must be set.
        if (isSelf())
        {
            DownloadItem ownRecord = AppContext.getCollectionList().findRecord(this.currentRecord.id);

            // A clip that has left the collection has no record there, and no icon.
            if (ownRecord == null)
                return null;

            if ((ownRecord != null)  && (ownRecord.previewImage == null))
            {
                // When no preview image is loaded yet, a thumbnail fetch is started and this call
                // returns null.
                ownRecord.fetchThumbnail(null);
                return null;
            }

            return ownRecord.previewImage;
        }
        if (this.currentRecord != null)
        {
            return this.currentRecord.image;
        }
        return null;
    }

    public final Image getSelectedIcon()
    {
        if (this.selectedRecord == null)
            return null;
        return this.selectedRecord.image;
    }

    public final String getSelectedName()
    {
        if (this.selectedRecord == null)
            return "";
        return this.selectedRecord.getSubtitle();
    }

    public final String getCurrentName()
    {
        if (this.currentRecord == null)
            return null;
        return this.currentRecord.idText;
    }

    /**
     * While suspended, only the current record is remembered; resume() resets it later, unless a
     * record selected meanwhile has replaced it.
     */
    public final void rememberCurrent()
    {
        if (this.suspended)
        {
            this.previousRecord = this.currentRecord;
            return;
        }

        // When not suspended, the current record is cleared right away.
        if (this.currentRecord != null) {
            this.resetCurrent(this.currentRecord.idText);
        }
    }

    public final void handleEvent(ServerEvent event)
    {
        // rememberCurrent runs first, so an event dispatched here goes out after the current
        // record is reset. While suspended, only the latest parked event is kept.
        this.rememberCurrent();
        if (this.suspended)
            this.pendingCommand = event;
        else
            AppContext.dispatchEvent(event);
    }

    public final void saveEmpty()
    {
        // Only other users' contacts are rewritten, with empty preview and media paths.
        if (!this.isSelf()) {
            contacts.saveContact(this.displayName, this.phoneNumber, "", "", false);
        }
    }

    public final void saveCurrent()
    {
        // Requires currentRecord to be set. Other users get contact paths derived from the record
        // id; the signed-in user only gets the preview updated.
        String recordId = this.currentRecord.idText;

        if (!this.isSelf())
            contacts.saveContact(this.getDisplayNameOrEmpty(), this.phoneNumber, ContactMediaStore.getPreviewPath(recordId), ContactMediaStore.getMediaPath(recordId), false);
        else
            contacts.updatePreview(recordId);
    }

    /**
     * Requires currentRecord to be set, because its files may be deleted. The contact media is
     * cleared with nulls for others, and the previews are cleared for the signed-in user.
     */
    private void resetCurrent(String recordId)
    {
        if (!this.isSelf()) {
            contacts.saveContact(this.displayName, this.phoneNumber, null, null, false);
        } else {
            contacts.clearPreviews();
        }

        if (!this.store.hasMatch(2, this.accountId, recordId))
            this.currentRecord.deleteFiles();

        this.currentRecord = null;
        this.pendingName = null;
        this.dirty = false;
        this.queued = false;
        this.requested = false;
        this.store.save();
        AppContext.getBuddyScreen().refreshEntry(this);
        // A parked event is sent only after the entry is saved and refreshed. The field is then
        // cleared, so the event goes out once.
        if (this.pendingCommand != null)
        {
            AppContext.dispatchEvent(this.pendingCommand);
            this.pendingCommand = null;
        }
    }

    public final void clearSelection()
    {
        // pendingValue is the key for both the store check under type 3 and the registry removal;
        // fromBytes fills it from the selected record's id.
        if (!this.store.hasMatch(3, this.accountId, this.pendingValue))
            CommandRegistry.removeByName(this.pendingValue);

        this.selectedRecord = null;
        this.pendingValue = null;
        this.store.save();
        // The entry is refreshed only while the main view's viewMode is 2.
        if (AppContext.getBuddyScreen().viewMode == 2)
        {
            AppContext.getBuddyScreen().refreshEntry(this);
        }
    }

    public final void resetAndSend(ServerEvent command)
    {
        this.clearSelection();
        // With a null command, this only clears the selection.
        if (command != null) {
            AppContext.dispatchEvent(command);
        }
    }

    public final void selectRecord(DownloadItem record)
    {
        // Reselecting the record with the same id changes nothing. For the signed-in user, only a
        // missing preview is rewritten.
        if ((this.currentRecord != null) && (this.currentRecord.id == record.id))
        {
            if (this.isSelf()) {
                if (!contacts.previewExists()) {
                    contacts.updatePreview(this.currentRecord.idText);
                }
            }
            return;
        }

        // While suspended, the record is only parked, and a later call replaces it; resume()
        // selects the last one.
        if (this.suspended)
        {
            this.deferredRecord = record;
            return;
        }

        String previousName = null;

        // The old record's name is taken before replacement, so its files can be cleaned up after
        // the new record is in place.
        if (this.currentRecord != null) {
            previousName = this.currentRecord.idText;
        }

        this.currentRecord = record;
        boolean isSelfProfile = this.isSelf();
        boolean secure = LoginSettings.getSecure();
        // Secure login skips every contact update. Another user gets the record's preview and
        // media paths. For the signed-in user there are three cases. Without a key but with a
        // cached source, the preview is updated. With a key and a memory card, the files are
        // copied. With a key and no memory card, the preview is updated. Without a key or a cached
        // source, nothing is done.
        if (!isSelfProfile && !secure)
        {
            String recordId = this.currentRecord.idText;
            contacts.saveContact(this.getDisplayNameOrEmpty(), this.phoneNumber, ContactMediaStore.getPreviewPath(recordId), ContactMediaStore.getMediaPath(recordId), false);
        }
        else if (!secure)
        {
            boolean cachePresent = this.currentRecord.checkSourceCached();
            if (!this.currentRecord.hasKey() && cachePresent)
            {
                contacts.updatePreview(this.currentRecord.idText);
            }
            else if (this.isSelf() && this.currentRecord.hasKey() && AppContext.hasMemoryCard())
            {
                // saveRecord deletes the type-3 target and copies the type-7 source over it.
                String previewPath = this.currentRecord.getUrlForType(7);
                String mediaPath = this.currentRecord.getUrlForType(3);
                saveRecord(this.currentRecord.idText, previewPath, mediaPath);
            }
            else if (this.isSelf() && this.currentRecord.hasKey() && !AppContext.hasMemoryCard())
            {
                contacts.updatePreview(this.currentRecord.idText);
            }
        }

        if (previousName != null)
        {
            // The old record is cleaned up only when the store has no type-2 match for it. Another
            // user's old files are deleted outright. The signed-in user's old files are deleted
            // only with a memory card and after ensureDownloaded returns true.
            if (!this.store.hasMatch(2, this.accountId, previousName))
            {
                DownloadItem oldRecord = CommandRegistry.getById(previousName);
                if (!isSelfProfile)
                {
                    if (oldRecord != null)
                        oldRecord.deleteFiles();
                }
                else if (oldRecord != null)
                {
                    if (AppContext.hasMemoryCard())
                    {
                        if (oldRecord.ensureDownloaded())
                            oldRecord.deleteFiles();
                    }
                }
            }
        }
        this.dirty = false;
        this.queued = false;
        this.sent = false;
        this.requested = false;
        // Any event parked during suspension is dropped here rather than sent.
        this.pendingCommand = null;
        this.store.save();

        // Event 42 carries this entry and is dispatched only after the store is saved.
        AppContext.dispatchEvent(new ServerEvent(42, this));

        // Completes a removal that waited for the queued request, so the entry is removed only
        // after its new record is handled.
        if (this.deferred)
            this.commit();
    }

    public final void setSelectedRecord(DownloadItem selected)
    {
        // The new selection may be null. pendingValue is not touched here.
        String previousId = null;

        if (this.selectedRecord != null)
            previousId = this.selectedRecord.idText;

        this.selectedRecord = selected;
        // The old selection's registry entry goes only when the store has no type-3 match for it.
        if ((previousId != null) && (!this.store.hasMatch(3, this.accountId, previousId)))
            CommandRegistry.removeByName(previousId);

        this.store.save();
        if (AppContext.getBuddyScreen().viewMode == 2)
        {
            AppContext.getBuddyScreen().refreshEntry(this);
        }
    }

    public final void suspend()
    {
        this.suspended = true;
    }

    public final void resume()
    {
        // Order matters: a parked record is selected first, then a remembered record is reset,
        // then a deferred commit runs. A remembered record that the parked one has replaced is
        // not reset: selectRecord has already dealt with its files.
        this.suspended = false;
        if (this.deferredRecord != null)
        {
            this.selectRecord(this.deferredRecord);
            this.deferredRecord = null;
        }
        if (this.previousRecord != null)
        {
            // Compared by identity, so a remembered record that a parked selection has since
            // replaced is skipped.
            if (this.previousRecord == this.currentRecord)
                this.resetCurrent(this.previousRecord.idText);
            this.previousRecord = null;
        }
        if (this.deferred) {
            this.commit();
        }
    }

    public final boolean canSelect(String otherId)
    {
        // Returns false only when no request is open and otherId equals pendingName; a null
        // otherId never matches.
        if (this.requested) {
            return true;
        }

        if ((this.pendingName != null) && (this.pendingName.equals(otherId))) {
            return false;
        }

        if (this.currentRecord == null) {
            return true;
        }

        return true;
    }

    public final boolean canSelectName(String name)
    {
        // Returns false only when name equals pendingValue.
        if ((this.pendingValue != null) && (this.pendingValue.equals(name))) {
            return false;
        }

        if (this.selectedRecord == null) {
            return true;
        }

        return true;
    }

    public final boolean isCurrentReady()
    {
        if ((this.currentRecord != null) && (this.currentRecord.checkSourceCached())) {
            return true;
        }
        return false;
    }

    public static boolean supportsV2()
    {
        // True when ContactMediaStore.hasClip finds the fixed clip name.
        return ContactMediaStore.hasClip("v2me");
    }

    public final boolean hasRemoteAndSelected()
    {
        // Needs both fields set; setSelectedRecord alone leaves pendingValue unchanged.
        if ((this.pendingValue == null) || (this.selectedRecord == null))
        {
            return false;
        }

        return true;
    }

    public final boolean isSelf()
    {
        // Needs a non-null accountId; the comparison with the login name is case-sensitive.
        return this.accountId.equals(AppContext.getLoginName());
    }

    public final String getCurrentStatus()
    {
        if (this.currentRecord != null)
        {
            return this.currentRecord.subtitle;
        }

        return "";
    }

    public final void cancelRequest()
    {
        // Only other users' contact media is cleared; queued and pendingRequest keep their values.
        if (!this.isSelf()) {
            contacts.saveContact(this.displayName, this.phoneNumber, null, null, false);
        }

        this.dirty = false;
        this.requested = false;
    }

    public final void clearDirty()
    {
        // The screen is refreshed, and requested is cleared, only when the entry was dirty.
        if (this.dirty)
        {
            this.dirty = false;
            this.requested = false;
            AppContext.getBuddyScreen().refreshEntry(this);
        }
    }

    public final String getSelfIdOrId()
    {
        // The signed-in user is reported under a fixed eight-character id instead of accountId.
        if (this.isSelf())
        {
            return "00000000";
        }

        return this.accountId;
    }

    public final void startRequest(String name, int addedTime)
    {
        this.pendingName = name;
        this.addedTime = addedTime;
        this.dirty = false;
        // Marking the entry queued makes remove() wait until selectRecord or resetCurrent clears
        // the flag.
        this.queued = true;
        AppContext.getBuddyScreen().refreshEntry(this);
    }

    public final void retryPending()
    {
        // pendingRequest is passed as the name and requestTime is stored as addedTime.
        this.startRequest(this.pendingRequest, this.requestTime);
        // When pendingRequest was null, pendingName also becomes null.
        this.requested = false;
        this.pendingRequest = null;
    }

    public final void setPendingRequestAndTime(String clipId, int requestTime)
    {
        this.setPendingRequest(clipId);
        this.requestTime = requestTime;
    }

    public final void setPendingRequest(String clipId)
    {
        // Moves the entry from queued to requested, so a remove() call is no longer held back.
        this.dirty = false;
        this.queued = false;
        this.requested = true;
        this.pendingRequest = clipId;
        AppContext.getBuddyScreen().refreshEntry(this);
    }

    public static void saveRecord(String key, String source, String target)
    {
        // The target is deleted before the copy, and then the contact preview is updated for key.
        ContactMediaStore.deleteFile(target);
        ContactMediaStore.copyFile(source, target);
        contacts.updatePreview(key);
    }

    /**
     * Field order must match fromBytes exactly. writeUTF throws NullPointerException on null, so
     * accountId and phoneNumber must be set, and pendingName too when a current record exists. Each
     * string is limited to 65535 encoded bytes.
     */
    public final byte[] toBytes() throws IOException
    {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(byteOutput);
        boolean hasCurrentRecord = this.currentRecord != null;
        boolean hasSelectedRecord = this.selectedRecord != null;
        dataOutput.writeUTF(this.accountId);
        dataOutput.writeUTF(this.getDisplayNameOrEmpty());
        dataOutput.writeUTF(this.phoneNumber);
        // pendingName is written only with a current record. Otherwise "" is written, and
        // fromBytes reads it back as "".
        dataOutput.writeUTF(hasCurrentRecord ? this.pendingName : "");
        dataOutput.writeInt(this.addedTime);
        dataOutput.writeBoolean(hasCurrentRecord);
        if (hasCurrentRecord)
        {
            dataOutput.writeInt(this.currentRecord.id);
            dataOutput.writeUTF(this.currentRecord.getSubtitle());
            dataOutput.writeUTF(this.currentRecord.clipUrl);
            dataOutput.writeUTF(this.currentRecord.url);
            dataOutput.writeUTF(this.currentRecord.overlayUrl);
            dataOutput.writeUTF(this.currentRecord.iconUrl);
            dataOutput.writeUTF(this.currentRecord.note);
            dataOutput.writeUTF(this.currentRecord.cacheKey);
            dataOutput.writeUTF(this.currentRecord.comment);
        }
        // The selected record stores five fields: id, subtitle, clip URL, URL and note. The
        // current record stores nine.
        dataOutput.writeBoolean(hasSelectedRecord);
        if (hasSelectedRecord)
        {
            dataOutput.writeInt(this.selectedRecord.id);
            dataOutput.writeUTF(this.selectedRecord.getSubtitle());
            dataOutput.writeUTF(this.selectedRecord.clipUrl);
            dataOutput.writeUTF(this.selectedRecord.url);
            dataOutput.writeUTF(this.selectedRecord.note);
        }
        dataOutput.flush();
        return byteOutput.toByteArray();
    }

    /**
     * A null displayName was written as "" and comes back as "", not null. Flags are not stored and
     * keep their values. When a record flag is false, the existing record field is left as is.
     */
    public final void fromBytes(byte[] source) throws IOException
    {
        ByteArrayInputStream byteInput = new ByteArrayInputStream(source);
        DataInputStream dataInput = new DataInputStream(byteInput);
        this.accountId = dataInput.readUTF();
        this.displayName = dataInput.readUTF();
        this.phoneNumber = dataInput.readUTF();
        this.pendingName = dataInput.readUTF();
        this.addedTime = dataInput.readInt();

        boolean hasCurrentRecord = dataInput.readBoolean();
        if (hasCurrentRecord)
        {
            int currentId = dataInput.readInt();
            String currentSubtitle = dataInput.readUTF();
            String currentName = dataInput.readUTF();
            String currentUrl = dataInput.readUTF();
            String currentOverlayUrl = dataInput.readUTF();
            String currentIconUrl = dataInput.readUTF();
            String currentNote = dataInput.readUTF();
            String currentCacheKey = dataInput.readUTF();
            String currentComment = dataInput.readUTF();
            // Stream order and constructor order differ: the clip URL read third is passed as the
            // name. The record is built with type 2.
            DownloadItem currentLiveRecord = new DownloadItem(2, currentName, currentId, currentUrl, currentSubtitle, currentOverlayUrl, currentIconUrl, currentNote, currentCacheKey, currentComment);
            currentLiveRecord.loadImageFor(1);

            this.currentRecord = currentLiveRecord;
        }

        boolean hasSelectedRecord = dataInput.readBoolean();
        if (hasSelectedRecord)
        {
            int selectedId = dataInput.readInt();
            String selectedSubtitle = dataInput.readUTF();
            String selectedName = dataInput.readUTF();
            String selectedUrl = dataInput.readUTF();
            String selectedNote = dataInput.readUTF();

            // The selected record is built with type 3, taking its name before its URL.
            DownloadItem selectedLiveRecord = new DownloadItem(3, selectedName, selectedUrl, selectedId, selectedSubtitle, selectedNote);
            selectedLiveRecord.loadImageFor(1);
            // The id is turned into text, for example 42 becomes "42", and clearSelection later
            // uses it as the key.
            this.pendingValue = String.valueOf(selectedId);

            this.selectedRecord = selectedLiveRecord;
        }
    }
}
