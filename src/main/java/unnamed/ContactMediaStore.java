/*
 * Links media files (a photo or clip and an audio file) to phone contacts through the PIM contact
 * list, and provides helpers over JSR-75 file connections for building, reading, writing, copying
 * and deleting the media files. The contact list is one static handle. Each contact operation
 * opens it with tryOpenContactList, changes or queries contacts, and releases it through
 * closeContactList in a finally block. Bits of AppContext.getFeatureFlags() choose which contact
 * fields hold the media references and which folder each kind of file goes in, through
 * primaryFieldId, secondaryFieldId and rootDir. Media paths are a root folder plus a base name
 * plus a fixed suffix, and the picture and video folder keys exist only after an instance has been
 * constructed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;

/**
 * All state is static, so every instance shares one contact list handle, one clip map and one set
 * of directory keys, even though the contact methods are synchronized per instance.
 */
public final class ContactMediaStore {

    /**
     * A system property name that rootDir passes to System.getProperty. Under bit 0x1 it is
     * instead compared by reference to pick the music folder.
     */
    public static String musicDirKey;
    /**
     * Assigned only by the constructor. Until then it is null, and clipPath and rootDir cannot use
     * it.
     */
    public static String videoDirKey;
    /**
     * Not a system property name. rootDir maps this key onto a memory-card folder or onto the
     * picture folder's property.
     */
    public static String  collectionPhotoDirKey;
    /**
     * Like collectionPhotoDirKey, rootDir resolves this key itself, to a memory-card folder or to
     * the video folder's property.
     */
    public static String collectionVideoDirKey;
    /**
     * Set by the constructor from the feature bits and used for thumbnails and animations.
     */
    private static String pictureDirKey;
    private static LocalizedStrings strings;
    /**
     * Null whenever the list is closed. openContactList sets it, and closeContactList sets it back
     * to null, so a null check tells whether an open attempt succeeded.
     */
    private static ContactList contactList = null;
    /**
     * Created only when feature bit 32 is set. Every use, in mapClip and deleteContact, sits
     * behind that same bit.
     */
    private static UserClipMap clipMap;
    /**
     * Mirrors contactList: true after a successful open and false after closeContactList.
     */
    public static boolean listOpened;
    /**
     * Starts as the empty literal, and initPreviewPaths checks that exact reference to decide
     * whether the v2me paths still need building.
     */
    public static String previewPath = "";
    public static String previewAudioPath = "";
    /**
     * Cached answer of supportsPhotoField. Null means it has not been worked out yet.
     */
    public static Boolean photoFieldSupported = null;

    static {
        // videoDirKey and pictureDirKey are left for the constructor, because their property names
        // depend on feature bits.
        musicDirKey= "fileconn.dir.musics";
        collectionVideoDirKey= "collectionVideoDir";
        collectionPhotoDirKey= "collectionPhotoDir";

        strings = LocalizedStrings.getInstance();
        listOpened = false;
    }

    /**
     * Bit 8 takes precedence over bit 32 when choosing folder keys. With flags 40 (8 | 32), the
     * keys become images and downloadedVideos, and the clip map is still created because bit 32 is
     * set.
     */
    public ContactMediaStore() {
        if ((AppContext.getFeatureFlags() & 32) != 0) {
            clipMap = new UserClipMap();
        }
        if ((AppContext.getFeatureFlags() & 8) != 0) {
            pictureDirKey = "fileconn.dir.images";
            videoDirKey = "fileconn.dir.downloadedVideos";
        }
        else if ((AppContext.getFeatureFlags() & 32) != 0) {
            pictureDirKey = "fileconn.dir.photos";
            videoDirKey = "fileconn.dir.videos";
        }
        else {
            pictureDirKey = "fileconn.dir.graphics";
            videoDirKey = "fileconn.dir.videos";
        }
    }


    /**
     * Throws without setting contactList if the PIM open fails, so callers see the list still
     * null.
     */
    private static void openContactList() throws PIMException {
        try {
            if (ContactMediaStore.contactList == null) {
                // An already open list is reused.
                ContactMediaStore.contactList = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
                ContactMediaStore.listOpened = true;
            }
        }
        catch (PIMException pimException) {
            throw pimException;
        }
    }

    // Returns the number of failed attempts; 2 means the list could not be opened.
    private int tryOpenContactList() {
        // Example: the first attempt fails, the thread sleeps one second, and the second attempt
        // succeeds, giving a result of 1 with the list open. If both attempts fail, no sleep
        // follows the second failure and the result is 2.
        int failures = 0;
        while (failures < 2) {
            try {
                openContactList();
            }
            catch (PIMException ex) {
                // Only the first failure waits and retries. The second failure falls through to
                // break with failures at 2.
                if (++failures < 2) {
                    try {
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException ex2) {
                    }
                    continue;
                }
            }
            // Reached after a successful open or after the second failure, and both end the loop.
            break;
        }
        return failures;
    }

    /**
     * With existingOnly set, the full number is searched and an unmatched number saves nothing.
     * Otherwise '+' is added when missing, the last 7 characters are searched, and an unmatched
     * number creates a new contact with contactName. Every failure is swallowed and leaves the
     * list closed.
     */
    public final synchronized void saveContact(String contactName, String phoneNum, String photoPath, String audioPath, final boolean existingOnly) {

        // The count of failures is not used. Only whether the list ended up non-null decides
        // whether to continue.
        this.tryOpenContactList();
        if (ContactMediaStore.contactList == null) {
            return;
        }
        try {
            // An empty phoneNum throws here. The exception is caught below, and the finally block
            // closes the list.
            if (phoneNum.charAt(0) != '+' && !existingOnly) {
                phoneNum = "+" + phoneNum;
            }
            // This contact is not part of the list until it is committed, so it becomes a new
            // entry only on the no-match path.
            final Contact created = contactList.createContact();
            // Example: "+15551234567" has length 12, so suffixStart is 5 and the search text is
            // "1234567". A number shorter than 7 characters gives a negative start, which makes
            // substring throw.
            final int suffixStart = phoneNum.length() - 7;
            String searchNumber;
            if (!existingOnly) {
                searchNumber = phoneNum.substring(suffixStart, phoneNum.length());
            }
            else {
                searchNumber = phoneNum;
            }
            // A template contact whose only value is the search number. The list's items(pattern)
            // call decides which stored contacts match it.
            final PIMItem pattern = contactList.createContact();
            pattern.addString(Contact.TEL, PIMItem.ATTR_NONE, searchNumber);
            final Enumeration items = ContactMediaStore.contactList.items(pattern);
            boolean found = false;
            Contact target = created;
            // Only the first matching contact is used, even if several share the suffix.
            if (items != null && items.hasMoreElements()) {
                found = true;
                target = (Contact)items.nextElement();
            }
            if (!found) {
                if (!existingOnly) {
                    // The name array is sized to what the list supports. Only the given-name slot
                    // is filled, and every other slot stays null.
                    final String[] nameParts = new String[ContactMediaStore.contactList.stringArraySize(Contact.NAME)];
                    if (ContactMediaStore.contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN)) {
                        nameParts[Contact.NAME_GIVEN] = contactName;
                    }
                    final int countValues = target.countValues(Contact.NAME);
                    if (countValues != 0) {
                        for (int k = 0; k < countValues; ++k) {
                            target.removeValue(Contact.NAME, k);
                        }
                    }
                    // The given name is stored only on the newly created contact, because a
                    // matched contact never reaches this branch.
                    target.addStringArray(Contact.NAME, PIMItem.ATTR_NONE, nameParts);
                }
                else {
                    // In existingOnly mode with no match, nothing is committed. Closing twice is
                    // harmless because closeContactList skips a null list.
                    closeContactList();
                    return;
                }
            }
            // Only a newly created contact gets the number, tagged as mobile. That is the
            // attribute findContactNumber looks for.
            if (ContactMediaStore.contactList.isSupportedField(Contact.TEL) && !found) {
                target.addString(Contact.TEL, Contact.ATTR_MOBILE, phoneNum);
            }
            // prepareContact can return a rebuilt copy in place of target, and only the returned
            // contact is committed.
            this.prepareContact(photoPath, audioPath, target, false).commit();
            return;
        }
        catch (Exception ex) {
            // Every exception, including PIM, index and null-pointer failures, ends the save
            // silently.
            return;
        }
        finally {
            closeContactList();
        }
    }

    /**
     * Used in clip-map mode (bit 0x20) in place of writing contact fields. A contact is keyed by a
     * number AppContext picks for it. A null contact stands for the shared v2me preview under the
     * fixed key "V2ME".
     */
    private static void mapClip(final String path, final Contact contact) {
        if (contact != null) {
            final String number = AppContext.pickContactNumber(contact, true);
            if (number != null) {
                // Example: name parts {"Ann", "Lee"} and path "x.3gp" store "Ann Lee,x.3gp" under
                // the picked number.
                final String[] name = AppContext.getContactName(contact);
                ContactMediaStore.clipMap.putMapping(number, new StringBuffer(name[0]).append(' ').append(name[1]).append(",").append(path).toString());
            }
        }
        else {
            // With no contact, the stored value is just a comma followed by the path, such as
            // ",x.3gp".
            ContactMediaStore.clipMap.putMapping("V2ME", new StringBuffer("").append(",").append(path).toString());
        }
    }

    /**
     * Compares each string value of the field with value using equals. A null value therefore
     * never matches, and a field with no values gives false.
     */
    private static boolean hasValue(final Contact contact, final int field, final String value) {
        final int countValues = contact.countValues(field);
        if (countValues == 0) {
            return false;
        }
        for (int i = 0; i < countValues; ++i) {
            if (contact.getString(field, i).equals(value)) {
                return true;
            }
            if (i + 1 == countValues) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the mobile-tagged number of the first contact matching the last 7 characters, or
     * else the '+'-prefixed input. Example: "15551234567" is searched as "1234567". If no match
     * carries a mobile number, "+15551234567" is returned.
     */
    public final String findContactNumber(String phoneNum) throws PIMException {
        PIMItem empty = null;
        // Unlike the other contact operations, both open attempts failing is reported to the
        // caller as a PIMException.
        if (this.tryOpenContactList() == 2) {
            throw new PIMException();
        }
        Contact pattern = null;
        // With fewer than 2 failures the list is open. This null check only guards the remaining
        // case.
        if (ContactMediaStore.contactList == null) {
            return phoneNum;
        }
        try {
            if (phoneNum.charAt(0) != '+') {
                phoneNum = "+" + phoneNum;
            }
            empty = contactList.createContact();
            final String suffix = phoneNum.substring(phoneNum.length() - 7, phoneNum.length());
            pattern = contactList.createContact();
            // This template tags the suffix as mobile, while saveContact and deleteContact search
            // with ATTR_NONE.
            pattern.addString(Contact.TEL, Contact.ATTR_MOBILE, suffix);
            final Enumeration items = ContactMediaStore.contactList.items(pattern);
            boolean found = false;
            Contact match = (Contact)empty;
            if (items != null && items.hasMoreElements()) {
                found = true;
                match = (Contact)items.nextElement();
            }
            if (found) {
                // Only numbers whose attribute bits include ATTR_MOBILE are returned. The first
                // such number wins.
                for (int countValues = match.countValues(Contact.TEL), i = 0; i < countValues; ++i) {
                    // The mobile attribute is the one that saveContact sets when it adds a
                    // number.
                    if ((match.getAttributes(Contact.TEL, i) & Contact.ATTR_MOBILE) != 0x0) {
                        return match.getString(Contact.TEL, i);
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any failure, such as a number shorter than 7 characters, returns the number as
            // normalized so far.
            return phoneNum;
        }
        finally {
            closeContactList();
        }
        return phoneNum;
    }

    /**
     * Removes the first contact matching the last 7 characters of the number. With bit 32 set, it
     * also removes the clip mapping keyed by the number, as saveContact gives it to a new contact.
     * Only PIMException is caught here, so a number shorter than 7 characters throws out after the
     * list is closed.
     */
    public final synchronized void deleteContact(String phoneNum) {
        // As in saveContact, the open result is ignored and the null check below decides.
        this.tryOpenContactList();
        Contact match = null;
        if (ContactMediaStore.contactList == null) {
            return;
        }
        String suffix = null;
        Contact pattern = null;
        Enumeration items = null;
        try {
            // The '+' prefix keeps the clip map key identical to the number saveContact normalizes
            // and stores.
            if (phoneNum.charAt(0) != '+') {
                phoneNum = "+" + phoneNum;
            }
            match = contactList.createContact();
            pattern = contactList.createContact();
            // An empty number fails at charAt above, and a short one fails here. Neither error is
            // a PIMException, so both propagate after the finally block closes the list.
            suffix = phoneNum.substring(phoneNum.length() - 7, phoneNum.length());
            pattern.addString(Contact.TEL, PIMItem.ATTR_NONE, suffix);
            items = ContactMediaStore.contactList.items(pattern);
            if (items != null && items.hasMoreElements()) {
                match = (Contact)items.nextElement();
            } else {
                match = null;
            }
            if (match != null) {
                // Only the first contact matching the suffix is removed.
                ContactMediaStore.contactList.removeContact(match);
            }
            // The mapping is removed even when no contact matched.
            if ((AppContext.getFeatureFlags() & 32) != 0) {
                ContactMediaStore.clipMap.removeMapping(phoneNum);
            }
        }
        catch (PIMException ex) {
            return;
        }
        finally {
            // Runs on every exit, so the list is never left open by this method.
            closeContactList();
        }
    }

    /**
     * Replaces the primary media field of contact with url, or clears it when url is null. The
     * list must be open because the field checks query it. The caller must use the returned
     * contact, which may be a rebuilt copy.
     */
    private Contact setPhotoField(Contact contact, final String url) {
        int count = contact.countValues(primaryFieldId());
        // For this field the contact is rebuilt without it, and also without the secondary field
        // when that can be stored, instead of removing values in place. count = 0 skips the
        // removal loop because the copy holds none.
        if (primaryFieldId() == 16777217 && (AppContext.getFeatureFlags() & 0x8000) == 0x0) {
            // Dropping the secondary field in the copy matches prepareContact, which then writes
            // the audio path into the secondary field on the copy.
            if (AppContext.hasStorageAccess() && ContactMediaStore.contactList.isSupportedField(secondaryFieldId())) {
                contact = copyContact(contact, primaryFieldId(), secondaryFieldId());
            }
            else {
                contact = copyContact(contact, primaryFieldId(), -1);
            }
            count = 0;
        }
        for (int i = 0; i < count; ++i) {
            // Index 0 is removed count times, since each removal shifts the remaining values down.
            contact.removeValue(primaryFieldId(), 0);
        }

        // With bit 0x4 and no url, field 16777218 gets a one-space value rather than being left
        // without a value.
        if ((AppContext.getFeatureFlags() & 0x4) != 0x0 && url == null && ContactMediaStore.contactList.isSupportedField(16777218)) {
            contact.addString(16777218, PIMItem.ATTR_NONE, " ");
        }
        if (url != null) {
            if ((AppContext.getFeatureFlags() & 0x4) != 0x0) {
                // Before series 7, the file is opened only to store the URL the connection reports
                // for url. The method then returns and skips the series 7 branch.
                if (!AppContext.isSeries7OrLater()) {
                    FileConnection fileConnection = null;
                    try {
                        // Opened in the default mode, only so the connection can report its URL.
                        fileConnection = (FileConnection)Connector.open(url);
                        fileConnection.close();
                        contact.addString(primaryFieldId(), PIMItem.ATTR_NONE, fileConnection.getURL());
                    }
                    catch (IOException ioException) {
                        // On a failed open nothing is stored, and the contact is returned with the
                        // primary field already cleared.
                        closeQuietly(null, null, fileConnection);
                    }
                    return contact;
                }
                // Series 7 and later store the url as given, in field 16777218 when the list
                // supports it, otherwise in the photo URL field.
                if (ContactMediaStore.contactList.isSupportedField(16777218)) {
                    contact.addString(16777218, PIMItem.ATTR_NONE, url);
                }
                else {
                    contact.addString(Contact.PHOTO_URL, PIMItem.ATTR_NONE, url);
                }
            }
            else {
                // Without bit 0x4, the url goes into whichever field primaryFieldId chose.
                contact.addString(primaryFieldId(), PIMItem.ATTR_NONE, url);
            }
        }
        return contact;
    }

    /**
     * Stores path, the audio path from prepareContact, in the secondary field. With bit 0x1 set
     * and 0x8000 clear, existing values are kept and path is added beside them; otherwise all are
     * removed first. A null path only clears.
     */
    private void setSecondaryField(final Contact contact, final String path) {
        int count = contact.countValues(secondaryFieldId());
        // Keeping the old values means a second call adds a second path beside the first, rather
        // than replacing it.
        if (count != 0 && (AppContext.getFeatureFlags() & 0x1) != 0x0 && (AppContext.getFeatureFlags() & 0x8000) == 0x0) {
            count = 0;
        }
        for (int i = 0; i < count; ++i) {
            contact.removeValue(secondaryFieldId(), 0);
        }
        if (path != null) {
            contact.addString(secondaryFieldId(), PIMItem.ATTR_NONE, path);
        }
    }

    /**
     * Bit 0x8 wins over bit 0x1. With neither bit, the id is 0. With only bit 0x1, primary and
     * secondary are 16777217 and 16777218. With bit 0x8 as well, both ids are 16777217.
     */
    private static int secondaryFieldId() {
        if ((AppContext.getFeatureFlags() & 0x8) != 0x0) {
            return 16777217;
        }
        if ((AppContext.getFeatureFlags() & 0x1) != 0x0) {
            return 16777218;
        }
        return 0;
    }

    /**
     * Precedence is bit 0x1, then 0x2, then 0x4, falling back to the photo URL field. The 0x2
     * and 0x4 branches query contactList, so the list must be open.
     */
    private static int primaryFieldId() {
        if ((AppContext.getFeatureFlags() & 0x1) != 0x0) {
            return 16777217;
        }
        if ((AppContext.getFeatureFlags() & 0x2) != 0x0) {
            if (ContactMediaStore.contactList.isSupportedField(16777216)) {
                return 16777216;
            }
            return Contact.PHOTO_URL;
        }
        else {
            if ((AppContext.getFeatureFlags() & 0x4) != 0x0) {
                if (ContactMediaStore.contactList.isSupportedField(16777218)) {
                    return 16777218;
                }
                return Contact.PHOTO_URL;
            }
            else {
                return Contact.PHOTO_URL;
            }
        }
    }

    /**
     * Clears the binary photo field and then stores the whole stream as one binary value. The
     * buffer is sized by available(). The stream is always closed in the finally block, and the
     * method returns true on every path.
     */
    private boolean setImageData(final Contact contact, final InputStream inputStream) {
        for (int countValues = contact.countValues(imageFieldId()), i = 0; i < countValues; ++i) {
            contact.removeValue(imageFieldId(), i);
        }
        if (inputStream != null) {
            try {
                // The buffer holds only what available() reports at this moment, and one read
                // fills it.
                final byte[] data = new byte[inputStream.available()];
                inputStream.read(data);
                contact.addBinary(imageFieldId(), PIMItem.ATTR_NONE, data, 0, data.length);
            }
            catch (Exception ex) {
                // A failed read still returns true and leaves the field cleared.
                return true;
            }
            finally {
                closeQuietly(inputStream, null, null);
            }
        }
        return true;
    }

    /**
     * The binary photo field.
     */
    private static int imageFieldId() {
        return Contact.PHOTO;
    }

    /**
     * Replaces url with data, deleting any existing file first because create() fails on an
     * existing file. Failures are swallowed, so callers cannot tell whether the write happened.
     */
    public static void writeFile(final byte[] data, final String url) {
        FileConnection fileConnection = null;
        OutputStream outputStream = null;
        try {
            fileConnection = (FileConnection)Connector.open(url, Connector.READ_WRITE);
            // Deleting first is required, because create() on an existing file throws.
            if (fileConnection.exists()) {
                fileConnection.delete();
            }
            fileConnection.create();
            outputStream = fileConnection.openOutputStream();
            outputStream.write(data);
            outputStream.flush();
        }
        catch (Exception ex) {}
        finally {
            closeQuietly(null, outputStream, fileConnection);
        }
    }

    private static String buildPath(final String name, final String dirKey) {
        String rootDir = rootDir(dirKey);
        if (rootDir == null) {
            rootDir = "";
        }
        return new StringBuffer().append(rootDir).append(name).toString();
    }

    /**
     * pictureDirKey and videoDirKey are assigned only in the constructor, so these paths need an
     * instance to have been created first.
     */
    public static String thumbPath(final String name) {
        return new StringBuffer().append(buildPath(name, ContactMediaStore.pictureDirKey)).append("-thumb.png").toString();
    }

    /**
     * Example: name "abc" gives the video root followed by "abc-clip.3gp".
     */
    private static String clipPath(final String name) {
        return new StringBuffer().append(buildPath(name, ContactMediaStore.videoDirKey)).append("-clip.3gp").toString();
    }

    /**
     * Uses musicDirKey, which the static initializer sets, so unlike the picture and video paths
     * it does not depend on the constructor.
     */
    private static String audioPath(final String name) {
        return new StringBuffer().append(buildPath(name, ContactMediaStore.musicDirKey)).append("-audio.mp3").toString();
    }

    /**
     * Animations share the picture folder with thumbnails and differ only by the "-anim.gif"
     * suffix.
     */
    private static String animPath(final String name) {
        return new StringBuffer().append(buildPath(name, ContactMediaStore.pictureDirKey)).append("-anim.gif").toString();
    }

    /**
     * With bit 32 set, only the v2me mapping is recorded, or mediaPath when given. Otherwise the
     * preview, or mediaPath, is written over the media fields of each contact that has no primary
     * value or still points at the v2me preview. Contacts with a number that
     * UserSection.findByPhone finds are skipped.
     */
    public final synchronized void refreshContacts(final ServerEvent serverEvent, final String mediaPath) {
        // Sets the v2me paths before any comparison against previewPath below.
        initPreviewPaths();
        // Clip-map mode records only the shared v2me mapping and never opens the list.
        // prepareContact returns at its first check when given a null contact.
        if ((AppContext.getFeatureFlags() & 32) != 0) {
            if (mediaPath == null) {
                this.prepareContact(ContactMediaStore.previewPath, ContactMediaStore.previewAudioPath, null, true);
            }
            else {
                this.prepareContact(mediaPath, mediaPath, null, true);
            }
            return;
        }
        this.tryOpenContactList();
        if (ContactMediaStore.contactList == null) {
            return;
        }
        final ClipList list = new ClipList();
        try {
            int refreshed = 0;
            final Enumeration items = ContactMediaStore.contactList.items();
            // All contacts are collected before any commit, so committing a rebuilt copy cannot
            // disturb this enumeration. A handled server event aborts during collection, and the
            // finally block still closes the list.
            while (items.hasMoreElements()) {
                if (serverEvent.handled) {
                    return;
                }
                list.add((Contact)items.nextElement());
            }
            // Contacts are then processed from the last collected to the first.
            final Object[] contacts = list.toArray();
            for (int j = contacts.length - 1; j >= 0; --j) {
                final Contact contact = (Contact)contacts[j];
                final int countValues = contact.countValues(primaryFieldId());
                // With bit 0x4 on a series 8 minor device, only contacts with no primary value are
                // refreshed. Contacts still pointing at the v2me preview are then left alone.
                final boolean emptyOnly = (AppContext.getFeatureFlags() & 0x4) != 0x0 && AppContext.isSeries8Minor();
                if (countValues == 0 || (!emptyOnly && hasValue(contact, primaryFieldId(), ContactMediaStore.previewPath))) {
                    boolean isBuddy = false;
                    final String[] contactNumbers = AppContext.getContactNumbers(contact);
                    if (contactNumbers != null) {
                        for (int k = 0; k < contactNumbers.length; ++k) {
                            // One number known to UserSection is enough to skip the whole contact.
                            if (UserSection.findByPhone(contactNumbers[k]) != null) {
                                isBuddy = true;
                                break;
                            }
                        }
                    }
                    // Non-buddy contacts that pass the check above get the preview or mediaPath
                    // written over their media fields.
                    if (!isBuddy) {
                        PIMItem prepared;
                        if (mediaPath == null) {
                            prepared = this.prepareContact(ContactMediaStore.previewPath, ContactMediaStore.previewAudioPath, contact, true);
                        }
                        else {
                            prepared = this.prepareContact(mediaPath, mediaPath, contact, true);
                        }
                        // Commits the contact prepareContact returned, which may be a copy
                        // replacing the original.
                        prepared.commit();
                        ++refreshed;
                        // The status message is updated after every 25th refreshed contact, at
                        // counts 25, 50, 75 and so on.
                        if (refreshed % 25 == 0) {
                            AppContext.getStatusScreen().setMessage(false, new StringBuffer().append(LocalizedStrings.get("V2ME_PROGRESS_REFRESH")).append(refreshed).toString());
                        }
                    }
                }
            }
        }
        catch (Exception ex) {}
        finally {
            closeContactList();
        }
    }

    /**
     * Preview format 1 uses the .3gp clip, otherwise the .gif animation.
     */
    public static String getPreviewPath(final String name) {
        if (AppContext.getPreviewFormat() == 1) {
            return clipPath(name);
        }
        return animPath(name);
    }

    /**
     * With media format 1 this is the clip file, the same one the preview path uses in preview format
     * 1; otherwise it is the .mp3 file.
     */
    public static String getMediaPath(final String name) {
        if (AppContext.getMediaFormat() == 1) {
            return clipPath(name);
        }
        return audioPath(name);
    }

    /**
     * Public access to the clip path, which the has and get helpers share.
     */
    public static String getClipPath(final String name) {
        return clipPath(name);
    }

    /**
     * Like the other has methods, this is true only for an existing file with at least one byte,
     * because fileExists treats a zero-length file as absent.
     */
    public static boolean hasThumb(final String name) {
        return fileExists(thumbPath(name));
    }

    public static boolean hasClip(final String name) {
        return fileExists(clipPath(name));
    }

    public static boolean hasCollectionClip(final String name) {
        return fileExists(collectionClipPath(name));
    }

    public static boolean hasCollectionThumb(final String name) {
        return fileExists(collectionThumbPath(name));
    }

    public static boolean hasPreview(final String name) {
        return fileExists(getPreviewPath(name));
    }

    public static boolean hasAudio(final String name) {
        return fileExists(getMediaPath(name));
    }

    /**
     * Returns -1 both for a missing file and for any failure to open or query it.
     */
    public static long fileSize(final String url) {
        FileConnection fileConnection = null;
        try {
            fileConnection = (FileConnection)Connector.open(url, Connector.READ);
            if (fileConnection.exists()) {
                return fileConnection.fileSize();
            }
        }
        catch (Exception ex) {}
        finally {
            closeQuietly(null, null, fileConnection);
        }
        return -1L;
    }

    /**
     * Any exception, such as a malformed URL or refused access, counts as not found.
     */
    public static boolean fileExists(final String url) {
        FileConnection fileConnection = null;
        int found = 0;
        try {
            fileConnection = (FileConnection)Connector.open(url, Connector.READ);
            if (fileConnection.exists()) {
                // A zero-length file counts as missing, so a create() that was never written to
                // does not pass.
                if (fileConnection.fileSize() > 0L) {
                    found = 1;
                }
            }
        }
        catch (Exception ex) {}
        finally {
            closeQuietly(null, null, fileConnection);
        }
        return found != 0;
    }

    /**
     * Returns null whenever the file cannot be read or decoded. Under bit 0x1 the whole file is
     * loaded into memory first, and otherwise the image decodes straight from a stream.
     */
    public static Image loadImage(final String url) {
        if ((AppContext.getFeatureFlags() & 0x1) != 0x0) {
            final byte[] data = readFile(url);
            if (data == null) {
                return null;
            }
            try {
                // Decoding from the byte array can fail with these three runtime exceptions, and
                // each gives null instead of propagating.
                return Image.createImage(data, 0, data.length);
            }
            catch (ArrayIndexOutOfBoundsException ex2) {
                return null;
            }
            catch (NullPointerException ex3) {
                return null;
            }
            catch (IllegalArgumentException ex4) {
                return null;
            }
        }
        else {
            // openFileStream has already closed the connection, so only the stream is left to
            // close here.
            final InputStream stream = openFileStream(url);
            if (stream == null) {
                return null;
            }
            try {
                final Image image = Image.createImage(stream);
                stream.close();
                return image;
            }
            catch (IOException ex) {
                return null;
            }
        }
    }

    /**
     * Returns the whole file as bytes, or null when AppContext refuses access, the buffer cannot
     * be allocated or an IOException occurs. The size is cast to int, so the file must fit in an
     * int.
     */
    public static byte[] readFile(final String url) {
        FileConnection fileConnection = null;
        InputStream inputStream = null;
        byte[] data = null;
        try {
            fileConnection = (FileConnection)Connector.open(url, Connector.READ);
            // What access requires is decided by AppContext, and a refusal returns null before any
            // allocation.
            if (!AppContext.canAccessFile(fileConnection)) {
                return null;
            }
            final int size = (int)fileConnection.fileSize();
            // Collects garbage just before the file-sized allocation, and an OutOfMemoryError is
            // then turned into a null result.
            System.gc();
            try {
                data = new byte[size];
            }
            catch (OutOfMemoryError outOfMemoryError) {
                return null;
            }
            inputStream = fileConnection.openInputStream();
            inputStream.read(data, 0, size);
        }
        catch (IOException ioException) {
            // The buffer is discarded, so a read failure never returns partial data.
            data = null;
        }
        finally {
            closeQuietly(inputStream, null, fileConnection);
        }
        return data;
    }


    /**
     * Closes whichever of the three are non-null, in the order input, connection, output. A
     * failing close does not stop the others.
     */
    private static void closeQuietly(final InputStream inputStream, final OutputStream outputStream, final FileConnection fileConnection) {
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (IOException ex) {}
        }
        if (fileConnection != null) {
            try {
                fileConnection.close();
            }
            catch (IOException ex2) {}
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            }
            catch (IOException ex3) {}
        }
    }

    /**
     * Appends length bytes from the start of data at the file offset; 0 starts the file over.
     * Any other offset must equal the current file size, so after chunks of 4096 and 4096 bytes
     * the next call must pass 8192. A mismatch or any error deletes the partial file and returns
     * false, so the transfer has to restart at offset 0.
     */
    public static boolean writeChunk(final byte[] data, final int offset, final int length, final String url) {
        // A zero or negative length returns false before the file is opened, so an existing
        // partial file survives.
        if (length <= 0) {
            return false;
        }
        FileConnection fileConnection = null;
        OutputStream outputStream = null;
        try {
            fileConnection = (FileConnection)Connector.open(url, Connector.READ_WRITE);
            // Offset 0 starts a new transfer, and no size check is made.
            if (offset == 0) {
                if (fileConnection.exists()) {
                    fileConnection.truncate(0L);
                }
                else {
                    fileConnection.create();
                }
            }
            else if (offset != fileConnection.fileSize()) {
                if (fileConnection.exists()) {
                    fileConnection.delete();
                }
                return false;
            }
            // Opening the stream at the offset writes after the bytes already on disk. truncate(0)
            // above stops an older, longer file from keeping stale bytes past a fresh first chunk.
            outputStream = fileConnection.openOutputStream(offset);
            outputStream.write(data, 0, length);
            outputStream.flush();
        }
        catch (Exception ex) {
            // Cleanup after a failed write. If even the delete fails, the result is still false.
            try {
                if (fileConnection != null && fileConnection.exists()) {
                    fileConnection.delete();
                }
                return false;
            }
            catch (IOException ioException3) {
                return false;
            }
        }
        finally {
            closeQuietly(null, outputStream, fileConnection);
        }
        return true;
    }

    /**
     * Tries to set the hidden attribute. If the file still reports not hidden, it is renamed with
     * a leading dot, so "a.png" becomes ".a.png". All failures are ignored.
     */
    public static void setHidden(final String url, final boolean hidden) {
        try {
            final FileConnection fileConnection = (FileConnection)Connector.open(url, Connector.READ_WRITE);
            if (fileConnection.exists()) {
                fileConnection.setHidden(hidden);
                // The rename happens only when hiding was asked for and the attribute did not take
                // effect.
                if (!fileConnection.isHidden() && hidden) {
                    fileConnection.rename(new StringBuffer().append('.').append(fileConnection.getName()).toString());
                }
            }
            closeQuietly(null, null, fileConnection);
        }
        catch (Exception ex) {}
    }

    private static String mivilorPreviewPath() {
        return new StringBuffer().append(buildPath("mivilor", ContactMediaStore.videoDirKey)).append("-preview.3gp").toString();
    }

    /**
     * The argument is ignored; every call gives the same mivilor-preview.3gp path in the video
     * directory.
     */
    public static String getMivilorPreviewPath(final String name) {
        return mivilorPreviewPath();
    }

    /**
     * The folder comes from rootDir's handling of the collection keys. Under bit 0x1 that folder
     * is empty, so the path is just the name and suffix.
     */
    private static String collectionClipPath(final String name) {
        return new StringBuffer().append(buildPath(name, ContactMediaStore.collectionVideoDirKey)).append("-clip.3gp").toString();
    }

    public static String collectionThumbPath(final String name) {
        // The "-cthumb.png" suffix keeps collection thumbnails apart from "-thumb.png" ones.
        return new StringBuffer().append(buildPath(name, ContactMediaStore.collectionPhotoDirKey)).append("-cthumb.png").toString();
    }

    public static String getCollectionClipPath(final String name) {
        return collectionClipPath(name);
    }

    /**
     * Renames url to the file name of target only when both lie in the same directory, compared
     * ignoring case. Returns false otherwise or on error.
     */
    public static boolean renameFile(final String url, final String target) {
        FileConnection fileConnection = null;
        FileConnection targetConnection = null;
        boolean renamed = false;
        try {
            fileConnection = (FileConnection)Connector.open(url, Connector.READ_WRITE);
            targetConnection = (FileConnection)Connector.open(target, Connector.READ);
            if (fileConnection.getPath().equalsIgnoreCase(targetConnection.getPath())) {
                fileConnection.rename(targetConnection.getName());
                renamed = true;
            }
        }
        catch (Exception ex) {}
        finally {
            closeQuietly(null, null, fileConnection);
            closeQuietly(null, null, targetConnection);
        }
        return renamed;
    }

    /**
     * Returns true whenever the connection opens without error. That includes a missing file and a
     * directory url, neither of which is deleted.
     */
    public static boolean deleteFile(final String url) {
        FileConnection fileConnection = null;
        boolean deleted = false;
        try {
            fileConnection = (FileConnection)Connector.open(url, Connector.READ_WRITE);
            if (!fileConnection.isDirectory() && fileConnection.exists()) {
                fileConnection.delete();
            }
            // Reaching this line after the checks above, whether or not a file was deleted, makes
            // the result true.
            deleted = true;
        }
        catch (Exception ex) {}
        finally {
            closeQuietly(null, null, fileConnection);
        }
        return deleted;
    }

    /**
     * Deletes the entries matching pattern in the folder of url and returns how many deleteFile
     * calls reported success. A file url is first cut back to its folder.
     */
    public static int deleteMatching(String url, final String pattern) {
        int deleted = 0;
        FileConnection fileConnection = null;
        try {
            fileConnection = (FileConnection)Connector.open(url, Connector.READ);
            if (!fileConnection.isDirectory()) {
                url = url.substring(0, url.length() - fileConnection.getName().length());
                fileConnection.close();
                fileConnection = (FileConnection)Connector.open(url, Connector.READ);
            }
            if (fileConnection.exists()) {
                // The true argument includes hidden entries, such as files setHidden renamed with
                // a dot.
                final Enumeration list = fileConnection.list(pattern, true);
                while (list.hasMoreElements()) {
                    // Each listed name is relative to the folder, so it is appended to the folder
                    // url to build its own url.
                    if (deleteFile(new StringBuffer().append(url).append((String)list.nextElement()).toString())) {
                        ++deleted;
                    }
                }
            }
        }
        catch (Exception ex) {}
        finally {
            closeQuietly(null, null, fileConnection);
        }
        return deleted;
    }

    /**
     * Hands ownership of the returned stream to the caller, who must close it. Returns null when
     * access is refused or on any error.
     */
    public static InputStream openFileStream(final String url) {
        FileConnection fileConnection = null;
        InputStream inputStream = null;
        try {
            fileConnection = (FileConnection)Connector.open(url, Connector.READ);
            if (!AppContext.canAccessFile(fileConnection)) {
                return null;
            }
            inputStream = fileConnection.openInputStream();
        }
        catch (Exception ex) {
            inputStream = null;
        }
        finally {
            // Only the connection is closed here. The stream is returned open.
            closeQuietly(null, null, fileConnection);
        }
        return inputStream;
    }

    /**
     * Free space on the root folder for dirKey. Any failure gives 0.
     */
    public static long availableSize(final String dirKey) {
        FileConnection fileConnection = null;
        try {
            fileConnection = (FileConnection)Connector.open(rootDir(dirKey), Connector.READ_WRITE);
            return fileConnection.availableSize();
        }
        catch (Exception ex) {
            return 0L;
        }
        finally {
            closeQuietly(null, null, fileConnection);
        }
    }

    /**
     * Returns line lineIndex, counted from 0 and split on LF; it must fit in 100 bytes. The result
     * is always a 100-character string with unused positions left as zero characters.
     */
    public static String readLine(final String url, final int lineIndex) {
        // For a missing or unreadable file the stream is null. The first read then throws, is
        // caught, and ends the loop, so the result is 100 zero characters.
        final InputStream stream = openFileStream(url);
        final byte[] chunk = new byte[100];
        final byte[] line = new byte[100];
        int lineCount;
        // lineCount counts the LF bytes seen, and length is the fill level of line.
        int length = lineCount = 0;
        while (lineCount <= lineIndex) {
            int read = -1;
            try {
                read = stream.read(chunk);
            }
            catch (Exception ex) {}
            // End of stream before reaching the line leaves line as filled so far.
            if (read < 0) {
                break;
            }
            int i = 0;
            while (i < read && lineCount <= lineIndex) {
                // Byte 10 is LF. A CR before it is copied into the line like any other byte.
                if (chunk[i] == 10) {
                    ++lineCount;
                }
                else if (lineCount == lineIndex) {
                    line[length] = chunk[i];
                    ++length;
                }
                ++i;
            }
        }
        closeQuietly(stream, null, null);
        // Converts all 100 bytes with the platform default encoding, trailing zero bytes included.
        return new String(line);
    }

    /**
     * True only for an existing, non-hidden directory.
     */
    public static boolean isVisibleDirectory(final String url) {
        return checkVisible(url, true);
    }

    /**
     * Returns false for a null or empty url, a missing or hidden entry, a non-directory when
     * directoryOnly is set, and any exception.
     */
    private static boolean checkVisible(final String url, final boolean directoryOnly) {
        if (url == null || url.equals("")) {
            return false;
        }
        FileConnection fileConnection = null;
        try {
            fileConnection = (FileConnection)Connector.open(url, Connector.READ);
            if (!fileConnection.exists() || fileConnection.isHidden()) {
                return false;
            }
            if (directoryOnly && !fileConnection.isDirectory()) {
                return false;
            }
            return true;
        }
        catch (Exception ex) {}
        finally {
            closeQuietly(null, null, fileConnection);
        }
        return false;
    }

    /**
     * Maps a directory key to a root folder URL. Bit 0x1 is checked first, then 0x4, then 0x20,
     * and the last fallback reads the key as a system property. Bit 0x10000 then overrides every
     * result.
     */
    private static String rootDir(final String key) {
        String dir = "";
        // Under bit 0x1 a drive is chosen from the file system roots. The e drive is preferred,
        // and c is used only when there is a c root and no e root.
        if ((AppContext.getFeatureFlags() & 0x1) != 0x0) {
            boolean hasE = false;
            boolean hasC = false;
            final Enumeration listRoots = FileSystemRegistry.listRoots();
            while (listRoots.hasMoreElements()) {
                final String root = (String)listRoots.nextElement();
                final char drive = root.charAt(0);
                if (drive == 'e' || drive == 'E') {
                    hasE = true;
                }
                else {
                    if (drive != 'c' && drive != 'C') {
                        continue;
                    }
                    hasC = true;
                }
            }
            final StringBuffer buf = new StringBuffer();
            final String driveLetter = (hasC && !hasE) ? "c" : "e";
            final String base = buf.append("file:///").append(driveLetter).append("/mobile/").toString();
            // videoDirKey is matched by value, but pictureDirKey and musicDirKey by reference, so
            // only the static fields themselves select those folders. Other keys, such as the
            // collection keys, leave dir empty.
            if (key.equals(ContactMediaStore.videoDirKey)) {
                dir = new StringBuffer().append(base).append("video/").toString();
            }
            else if (key == ContactMediaStore.pictureDirKey) {
                dir = new StringBuffer().append(base).append("picture/").toString();
            }
            else if (key == ContactMediaStore.musicDirKey) {
                dir = new StringBuffer().append(base).append("music/").toString();
            }
        }
        else if ((AppContext.getFeatureFlags() & 0x4) != 0x0) {
            // A closed jackknife uses fixed c: folders for the video and picture keys, matched by
            // reference. Any other key leaves dir empty.
            if (AppContext.isJackknifeClosed()) {
                if (key == ContactMediaStore.videoDirKey) {
                    dir = "file:///c:/Videos/";
                }
                else if (key == ContactMediaStore.pictureDirKey) {
                    dir = "file:///c:/Pictures/";
                }
            }
            else if (key.equals(ContactMediaStore.collectionVideoDirKey) || key.equals(ContactMediaStore.collectionPhotoDirKey)) {
                // Without a memory card, the collection keys fall back to the ordinary video and
                // picture folders from system properties.
                if (AppContext.hasMemoryCard()) {
                    if (key.equals(ContactMediaStore.collectionVideoDirKey)) {
                        dir = "file:///e:/Video/";
                    }
                    else if (key.equals(ContactMediaStore.collectionPhotoDirKey)) {
                        dir = "file:///e:/Picture/";
                    }
                }
                else if (key.equals(ContactMediaStore.collectionVideoDirKey)) {
                    // videoDirKey is null until an instance exists.
                    dir = System.getProperty(ContactMediaStore.videoDirKey);
                }
                else if (key.equals(ContactMediaStore.collectionPhotoDirKey)) {
                    dir = System.getProperty(ContactMediaStore.pictureDirKey);
                }
            }
            else {
                // Any other key is read directly as a system property, so a missing property gives
                // null. buildPath turns that into an empty root.
                dir = System.getProperty(key);
            }
        }
        else if ((AppContext.getFeatureFlags() & 0x20) != 0x0) {
            // Under bit 0x20 the collection keys borrow the ordinary video and picture properties.
            if (key.equals(ContactMediaStore.collectionVideoDirKey)) {
                dir = System.getProperty(ContactMediaStore.videoDirKey);
            }
            else if (key.equals(ContactMediaStore.collectionPhotoDirKey)) {
                dir = System.getProperty(ContactMediaStore.pictureDirKey);
            }
            else {
                dir = System.getProperty(key);
            }
        }
        else {
            // With none of the bits above set, every key, including the collection keys, is read
            // as a system property.
            dir = System.getProperty(key);
        }
        if ((AppContext.getFeatureFlags() & 0x10000) != 0x0) {
            dir = "file:///c:/video/";
        }
        return dir;
    }

    /**
     * Safe to call repeatedly or while the list is already closed, so each contact operation can
     * call it from finally.
     */
    public static void closeContactList() {
        try {
            if (ContactMediaStore.contactList != null) {
                ContactMediaStore.contactList.close();
            }
        }
        catch (PIMException pimException) {}
        finally {
            // The handle and flag are reset even if close() threw, so the next operation always
            // opens a new list.
            ContactMediaStore.contactList = null;
            ContactMediaStore.listOpened = false;
            // Collects garbage after releasing the list.
            System.gc();
        }
    }

    /**
     * Unlike fileExists, this accepts a zero-length preview file. It only checks that the v2me
     * preview path exists.
     */
    public final boolean previewExists() {
        boolean preview = true;
        FileConnection connection = null;
        initPreviewPaths();
        try {
            // Try to open the file in read mode
            connection = (FileConnection) Connector.open(previewPath, Connector.READ);

            // A successful open of a missing file reports false here, while an open failure
            // reports false through the catch.
            if(!connection.exists()) {
                preview = false;
            }

        } catch (IOException e) {
            preview = false;
        } finally {
            closeQuietly(null, null, connection);
        }
        return preview;
    }
    /**
     * Builds the v2me paths once. Later changes to the preview or media format do not update them
     * during the process lifetime.
     */
    private static void initPreviewPaths() {
    	// A reference comparison. It holds only while previewPath is still the literal it was
    	// initialized with.
    	if(previewPath == "") {
    		previewPath = getPreviewPath("v2me");
    		previewAudioPath = getMediaPath("v2me");
    	}
    }
    /**
     * Replaces the shared v2me preview and audio files with copies of baseName's files.
     */
    public final void updatePreview(String baseName) {

    	initPreviewPaths();
    	String src = getPreviewPath(baseName);
    	String srcAudio = getMediaPath(baseName);

    	// The delete is needed because copyFile calls create(), which fails when the destination
    	// already exists.
    	deleteFile(ContactMediaStore.previewPath);
    	copyFile(src, ContactMediaStore.previewPath);
    
    	// The audio preview may share the video preview's file.
    	if(previewAudioPath.equals(ContactMediaStore.previewPath)) {
    		return;
    	} else {
    		deleteFile(ContactMediaStore.previewAudioPath);
        	copyFile(srcAudio, ContactMediaStore.previewAudioPath);
    	}
    }

    /**
     * Copies src to dst in 1024-byte blocks and returns false if any step throws. dst must not
     * exist yet, because create() fails on an existing file.
     */
    public static boolean copyFile(String src, String dst) {
        FileConnection from = null, to = null;
        InputStream in = null;
        OutputStream out = null;
        boolean result = true;
        try {
            from = (FileConnection) Connector.open(src);
            to = (FileConnection) Connector.open(dst);
            // Both connections are opened in the default mode, and the destination file is created
            // before either stream opens.
            to.create();

            in = from.openInputStream();
            byte[] buf = new byte[1024];
            int len;

            out = to.openOutputStream();

            // Copies until read returns 0 or -1.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            result = false;
        }
        // Each resource is closed whether or not the copy succeeded.
        closeQuietly(in, out, from);
        closeQuietly(null, null, to);

        return result;
    }


    /**
     * photoPath is the photo or clip path and audioPath the audio path. force rewrites them even
     * if the fields already hold them. The list must be open. The returned contact is the one to
     * commit, and it may be a new copy.
     */
    private Contact prepareContact(final String photoPath, final String audioPath, Contact contact, final boolean force) {
        InputStream stream = null;
        // In clip-map mode no contact field is touched, and the contact comes back as given,
        // possibly null.
        if ((AppContext.getFeatureFlags() & 0x20) != 0x0) {
            mapClip(photoPath, contact);
            return contact;
        }
        // The fields are set through setPhotoField when the list supports the primary field.
        // Otherwise they fall back to binary photo data.
        if (ContactMediaStore.contactList.isSupportedField(primaryFieldId())) {
            // setPhotoField rebuilds the contact in this case and may drop the audio field, so a
            // difference in either path triggers the rewrite.
            if (primaryFieldId() == 16777217 && (AppContext.getFeatureFlags() & 0x8000) == 0x0) {
                if (force || !hasValue(contact, this.secondaryFieldId(), audioPath) || !hasValue(contact, primaryFieldId(), photoPath)) {
                    contact = this.setPhotoField(contact, photoPath);
                }
            }
            else if (force || !hasValue(contact, primaryFieldId(), photoPath)) {
                contact = this.setPhotoField(contact, photoPath);
            }
        }
        else if (ContactMediaStore.contactList.isSupportedField(imageFieldId())) {
            // Without a URL field, the photo file's bytes are stored directly. A null photoPath
            // clears the photo.
            try {
                if (photoPath != null) {
                    stream = openFileStream(photoPath);
                }
                else {
                    stream = null;
                }
                this.setImageData(contact, stream);
                if (stream != null) {
                    stream.close();
                }
            }
            catch (IOException ex) {}
        }
        // This runs on the contact returned above, which may be the rebuilt copy. Example: after a
        // rebuild that dropped the audio field, hasValue is false, so the audio path is written
        // again.
        if (AppContext.hasStorageAccess() && ContactMediaStore.contactList.isSupportedField(this.secondaryFieldId()) && (force || !hasValue(contact, this.secondaryFieldId(), audioPath))) {
            this.setSecondaryField(contact, audioPath);
        }
        return contact;
    }

    /**
     * Answers whether media references can be stored on contacts, and caches the answer after the
     * first full check.
     */
    public final boolean supportsPhotoField() {
        // The cached Boolean is unboxed, so later calls never touch the contact list.
        if (ContactMediaStore.photoFieldSupported != null) {
            return ContactMediaStore.photoFieldSupported;
        }
        if ((AppContext.getFeatureFlags() & 0x20) != 0x0) {
            ContactMediaStore.photoFieldSupported = Boolean.TRUE;
            return ContactMediaStore.photoFieldSupported;
        }
        // If both open attempts fail, false is returned and nothing is cached, so a later call
        // checks again.
        this.tryOpenContactList();
        if (ContactMediaStore.contactList == null) {
            return false;
        }
        if (ContactMediaStore.contactList.isSupportedField(primaryFieldId())) {
            ContactMediaStore.photoFieldSupported = Boolean.TRUE;
        }
        else {
            ContactMediaStore.photoFieldSupported = Boolean.FALSE;
        }
        // The list is closed because this method opened it for the check.
        closeContactList();
        return ContactMediaStore.photoFieldSupported;
    }

    // Copies every supported field except the two given ones into a new contact, then removes the old one.
    private static Contact copyContact(final Contact contact, final int excluded, final int excluded2) {
        // The copy is never committed here, and the original is removed below, so the caller has
        // to commit the returned copy.
        final Contact copy = contactList.createContact();
        final int[] fields = contact.getFields();
        for (int i = 0; i < fields.length; ++i) {
            // valueType is reset for each field, so every field starts again from the string
            // accessor. A value that fails every accessor is dropped.
            int valueType = 0;
            // Read for every field, though it is used only when the field is copied.
            final int countValues = contact.countValues(fields[i]);
            // Unsupported fields and the two excluded ids are left out. Passing -1 as excluded2
            // excludes only excluded.
            if (ContactMediaStore.contactList.isSupportedField(fields[i]) && fields[i] != excluded && fields[i] != excluded2) {
                for (int j = 0; j < countValues; ++j) {
                    // Each value keeps its attribute bits in the copy, so tags such as ATTR_MOBILE
                    // survive the rebuild.
                    final int attributes = contact.getAttributes(fields[i], j);
                    // Start with the value type that worked last and fall through to the following types.
                    switch (valueType) {
                        case 0:
                        case 1: {
                            try {
                                copy.addString(fields[i], attributes, contact.getString(fields[i], j));
                                valueType = 1;
                                continue;
                            }
                            catch (Exception ex) {
                            }
                        }
                        // Example: if a field's first value fails the string accessor and succeeds
                        // as an array, valueType becomes 2. The field's next value then starts at
                        // this case and skips the string attempt.
                        case 2: {
                            try {
                                copy.addStringArray(fields[i], attributes, contact.getStringArray(fields[i], j));
                                valueType = 2;
                                continue;
                            }
                            catch (Exception ex2) {
                            }
                        }
                        case 3: {
                            try {
                                copy.addInt(fields[i], attributes, contact.getInt(fields[i], j));
                                valueType = 3;
                                continue;
                            }
                            catch (Exception ex3) {
                            }
                        }
                        case 4: {
                            try {
                                copy.addBoolean(fields[i], attributes, contact.getBoolean(fields[i], j));
                                valueType = 4;
                                continue;
                            }
                            catch (Exception ex4) {
                            }
                        }
                        case 5: {
                            try {
                                copy.addDate(fields[i], attributes, contact.getDate(fields[i], j));
                                valueType = 5;
                                continue;
                            }
                            catch (Exception ex5) {
                            }
                        }
                        case 6: {
                            try {
                                final byte[] binary = contact.getBinary(fields[i], j);
                                copy.addBinary(fields[i], attributes, binary, 0, binary.length);
                                valueType = 6;
                                continue;
                            }
                            catch (Exception ex6) {
                            }
                        }
                    }
                }
            }
        }
        // Category membership is copied separately from fields. If the categories cannot be read,
        // the copy has none.
        try {
            final String[] categories = contact.getCategories();
            for (int k = 0; k < categories.length; ++k) {
                copy.addToCategory(categories[k]);
            }
        }
        catch (Exception ex7) {}
        // Removal of the original is attempted after the copy is built, and a failure to remove it
        // is ignored.
        try {
            contactList.removeContact(contact);
        }
        catch (Exception ex8) {}
        return copy;
    }

    /**
     * Deletes the shared v2me preview and audio files.
     */
    public final void clearPreviews() {
        initPreviewPaths();
        deleteFile(ContactMediaStore.previewPath);
        // When both paths are the same clip file, this second delete finds no file and changes
        // nothing.
        deleteFile(ContactMediaStore.previewAudioPath);
    }

}
