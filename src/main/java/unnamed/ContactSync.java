/*
 * Links the phone's PIM contact list with per-user media files on the device's file system.
 * Contact methods open the shared static list through openWithRetry, find a contact by the last
 * seven characters of its number, change it, commit it, and then close the list through
 * closeContacts in a finally block. Bits of Settings.getPlatformFlags choose the directory
 * properties, the contact field ids and where paths are stored; under one bit, number-to-preview
 * pairs go into a UserClipMap instead of contact fields. File helpers build per-user paths from a
 * base directory plus a suffix, and they read, write, copy, rename and delete those files, turning
 * failures into null, false, -1 or 0. The constructor must run before any path helper, because it
 * sets pictureDir and videoDir.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public final class ContactSync {
    /**
     * Name of the system property for the picture directory, used for thumbnails and animations.
     * The constructor sets it from the platform flags, so it stays null until an instance exists.
     */
    private static String pictureDir;
    /**
     * Name of the system property for the clip directory. getBaseDir compares against it to pick
     * the video subfolder, and getAvailableSize measures free space there.
     */
    public static String videoDir;
    public static String musicDir = "fileconn.dir.musics";
    /**
     * Shared list, non-null only between openContacts and closeContacts. Every contact method
     * reads it, and getPrimaryFieldId queries it, so those calls need the list open.
     */
    private static ContactList contactList = null;
    /**
     * Paths of the backup preview and audio files, filled lazily by initPaths. updateContacts
     * writes them into contacts that have no preview or already hold this backup.
     */
    public static String backupAnim = null;
    public static String backupAudio = null;
    public static boolean contactsOpen = false;
    /**
     * Created only when flag bit 32 is set. addContact and removeContact use it only under the
     * same bit (0x20).
     */
    private static UserClipMap numberStore;
    /**
     * Cached answer of supportsField; null means not yet checked.
     */
    public static Boolean supportedCache = null;
    
    /**
     * Bit 8 is tested before bit 32 for directories. A platform with both bits uses the images and
     * downloadedVideos properties and still gets a numberStore.
     */
    public ContactSync() {
        if ((Settings.getPlatformFlags() & 32) != 0) {
            numberStore = new UserClipMap();
        }
        if ((Settings.getPlatformFlags() & 8) != 0) {
            pictureDir = "fileconn.dir.images";
            videoDir = "fileconn.dir.downloadedVideos";
        } else if ((Settings.getPlatformFlags() & 32) != 0) {
            pictureDir = "fileconn.dir.photos";
            videoDir = "fileconn.dir.videos";
        } else {
            pictureDir = "fileconn.dir.graphics";
            videoDir = "fileconn.dir.videos";
        }
    }
    
    /**
     * Arguments 1 and 3 are PIM.CONTACT_LIST and PIM.READ_WRITE. contactsOpen is set only after
     * the open succeeds, and a failure propagates unchanged.
     */
    private static void openContacts() throws PIMException {
        try {
            contactList = (ContactList)PIM.getInstance().openPIMList(1, 3);
            contactsOpen = true;
        } catch (PIMException pe) {
            throw pe;
        }
    }
    
    /**
     * Makes at most two attempts with a one-second pause between them, and returns the number of
     * failures. Success on the first try gives 0. Failure then success gives 1. Two failures give
     * 2, because the second failure no longer satisfies failures < 2 and falls through to break.
     */
    private int openWithRetry() {
        int failures = 0;
        while (failures < 2) {
            try {
                openContacts();
            } catch (PIMException pe) {
                if (++failures < 2) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ignored) {}
                    continue;
                }
            }
            break;
        }
        return failures;
    }
    
    /**
     * Finds the contact for number, or in short-match mode creates one named title. It then either
     * records the number in numberStore (bit 0x20) or writes previewPath and musicPath into
     * contact fields, and commits. With full true, a number with no match ends the call with no
     * change. Every exception is swallowed, and the list is closed in finally.
     */
    public final synchronized void addContact(final String title, final String number, final String previewPath, final String musicPath, final boolean full) {
        this.openWithRetry();
        if (ContactSync.contactList == null) {
            return;
        }
        try {
            String n = number;
            // A '+' is added only in short-match mode. An empty number throws at charAt, the
            // exception is caught below, and contacts stay unchanged.
            if (n.charAt(0) != '+' && !full) {
                n = "+" + n;
            }
            Contact contact = ContactSync.contactList.createContact();
            // Example: "+15551234567" has 12 characters, so last7 is 5 and the search string is
            // "1234567". A number shorter than seven characters makes substring throw, and that
            // exception is swallowed.
            final int last7 = n.length() - 7;
            // Contacts are matched on the last seven digits unless the full number is requested
            String searchNumber;
            if (!full) {
                searchNumber = n.substring(last7, n.length());
            } else {
                searchNumber = n;
            }
            // alt is only a search template on field 115 (Contact.TEL). It is never committed, and
            // items(alt) returns the contacts the PIM implementation matches against it.
            final Contact alt = ContactSync.contactList.createContact();
            alt.addString(115, 0, searchNumber);
            final Enumeration e = ContactSync.contactList.items(alt);
            boolean found = false;
            // Only the first match is used, even if several contacts share the digits.
            if (e != null && e.hasMoreElements()) {
                found = true;
                contact = (Contact)e.nextElement();
            }
            if (!found) {
                if (full) {
                    this.closeContacts();
                    return;
                }
                // The array is sized by the list's own name layout. Only element 1 (the given
                // name) is filled, when supported, and the other slots stay null.
                final String[] name = new String[ContactSync.contactList.stringArraySize(106)];
                if (ContactSync.contactList.isSupportedArrayElement(106, 1)) {
                    name[1] = title;
                }
                // Any existing name values are removed before the single new name array is added.
                final int vc = contact.countValues(106);
                if (vc != 0) {
                    for (int j = 0; j < vc; ++j) {
                        contact.removeValue(106, j);
                    }
                }
                contact.addStringArray(106, 0, name);
            }
            // Attribute 16 is Contact.ATTR_MOBILE. Only a newly created contact gets the number,
            // with that flag; lookupContactValue selects values carrying it.
            if (ContactSync.contactList.isSupportedField(115) && !found) {
                contact.addString(115, 16, n);
            }
            // On this platform the media paths are not written into the contact. numberStore keys
            // the '+'-prefixed number to "title,previewPath", and the contact is still committed
            // below.
            if ((Settings.getPlatformFlags() & 0x20) != 0x0) {
                ContactSync.numberStore.putEntry(n, title + ',' + previewPath);
            } else {
                contact = this.updateContact(previewPath, musicPath, contact, false);
            }
            contact.commit();
        } catch (Exception ignored) {
        } finally {
            this.closeContacts();
        }
    }
    
    /**
     * Returns true when any value of field equals value. A contact with no values gives false, and
     * because String.equals is used, a null value never matches.
     */
    private static boolean hasValue(final Contact contact, final int field, final String value) {
        final int vc = contact.countValues(field);
        if (vc == 0) {
            return false;
        }
        for (int j = 0; j < vc; ++j) {
            if (contact.getString(field, j).equals(value)) {
                return true;
            }
            if (j + 1 == vc) {
                return false;
            }
        }
        return false;
    }
    
    /**
     * Returns the mobile-flagged number of the first contact matching the last seven digits.
     * Otherwise it returns the input, which has a '+' prefix once the try block has started.
     * Example: "15551234567" becomes "+15551234567" and is searched as "1234567". A match whose
     * mobile value is "+1 555 123 4567" returns that string.
     */
    public final String lookupContactValue(String number) throws PIMException {
        String mobileNumber = null;
        int match = 0;
        // Only this method acts on the retry count: two failed opens raise PIMException rather
        // than falling back to the input.
        if (this.openWithRetry() == 2) {
            throw new PIMException();
        }
        Contact contact = null;
        if (ContactSync.contactList == null) {
            return number;
        }
        try {
            if (number.charAt(0) != '+') {
                number = "+" + number;
            }
            contact = ContactSync.contactList.createContact();
            final String lastDigits = number.substring(number.length() - 7, number.length());
            contact = ContactSync.contactList.createContact();
            contact.addString(115, 16, lastDigits);
            final Enumeration e = ContactSync.contactList.items(contact);
            boolean found = false;
            if (e != null && e.hasMoreElements()) {
                found = true;
                contact = (Contact)e.nextElement();
            }
            if (found) {
                final int vc = contact.countValues(115);
                // The loop stops at the first value that carries the mobile attribute (0x10).
                // Without such a value, match stays 0 and the '+'-prefixed input is returned.
                for (int i = 0; i < vc; ++i) {
                    if ((contact.getAttributes(115, i) & 0x10) != 0x0) {
                        mobileNumber = contact.getString(115, i);
                        match = 1;
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
            // Any failure, including a number shorter than seven characters, returns the number as
            // prefixed so far. The finally block still closes the list.
            return number;
        } finally {
            this.closeContacts();
        }
        if (match != 0) {
            return mobileNumber;
        }
        return number;
    }
    
    /**
     * Deletes the first contact matching the last seven digits. Under bit 0x20 it also drops the
     * numberStore entry keyed by the '+'-prefixed number, the same key form that addContact uses
     * in short-match mode. Only PIMException is caught, so an empty or short number propagates its
     * exception after finally closes the list.
     */
    public final synchronized void removeContact(String number) {
        this.openWithRetry();
        Contact contact = null;
        if (ContactSync.contactList == null) {
            return;
        }
        try {
            if (number.charAt(0) != '+') {
                number = "+" + number;
            }
            contact = ContactSync.contactList.createContact();
            final Contact search = ContactSync.contactList.createContact();
            final String lastDigits = number.substring(number.length() - 7, number.length());
            search.addString(115, 0, lastDigits);
            final Enumeration e;
            if ((e = ContactSync.contactList.items(search)) != null && e.hasMoreElements()) {
                contact = (Contact)e.nextElement();
            } else {
                contact = null;
            }
            if (contact != null) {
                // ContactList.removeContact deletes from the store at once; no commit is involved.
                ContactSync.contactList.removeContact(contact);
            }
            // The numberStore entry is removed even when no contact matched.
            if ((Settings.getPlatformFlags() & 0x20) != 0x0) {
                ContactSync.numberStore.removeEntry(number);
            }
        } catch (PIMException ignored) {}
        finally {
            this.closeContacts();
        }
    }
    
    /**
     * Replaces the primary field's values with previewPath and returns the contact to commit,
     * which may be a new object. For field 16777217 without bit 0x8000, old values are dropped by
     * rebuilding the contact through copyContact instead of removeValue. The copy also leaves out
     * the alt field when media is supported, so vc becomes 0.
     */
    private Contact writeField(Contact contact, final String previewPath) {
        int vc = contact.countValues(getPrimaryFieldId());
        if (getPrimaryFieldId() == 16777217 && (Settings.getPlatformFlags() & 0x8000) == 0x0) {
            if (Settings.isMediaSupported() && ContactSync.contactList.isSupportedField(getAltFieldId())) {
                contact = copyContact(contact, getPrimaryFieldId(), getAltFieldId());
            }
            else {
                contact = copyContact(contact, getPrimaryFieldId(), -1);
            }
            vc = 0;
        }
        // Index 0 is removed vc times because later values shift down after each removal.
        for (int j = 0; j < vc; ++j) {
            contact.removeValue(getPrimaryFieldId(), 0);
        }
        // Under bit 0x4, clearing the preview writes a single space into 16777218 when that field
        // exists, instead of leaving it empty.
        if ((Settings.getPlatformFlags() & 0x4) != 0x0 && previewPath == null && ContactSync.contactList.isSupportedField(16777218)) {
            contact.addString(16777218, 0, " ");
        }
        if (previewPath != null) {
            if ((Settings.getPlatformFlags() & 0x4) != 0x0) {
                // Most bit-0x4 devices store the URL reported by the file connection, not the raw
                // path. If the open fails, nothing is added, and the contact returns without
                // reaching the field writes below.
                if (!Settings.isSonyEricssonPlatform()) {
                    FileConnection thumbFile = null;
                    try {
                        thumbFile = (FileConnection)Connector.open(previewPath);
                        thumbFile.close();
                        contact.addString(getPrimaryFieldId(), 0, thumbFile.getURL());
                    }
                    catch (IOException ex) {
                        if (thumbFile != null) {
                            try {
                                thumbFile.close();
                            }
                            catch (IOException ex2) {}
                        }
                    }
                    return contact;
                }
                // When the Settings platform check is true, the raw path goes into 16777218 if
                // supported, otherwise into 111 (Contact.PHOTO_URL).
                if (ContactSync.contactList.isSupportedField(16777218)) {
                    contact.addString(16777218, 0, previewPath);
                }
                else {
                    contact.addString(111, 0, previewPath);
                }
            }
            else {
                contact.addString(getPrimaryFieldId(), 0, previewPath);
            }
        }
        return contact;
    }
    
    /**
     * Replaces the alt field's values with previewPath, which updateContact passes as the music
     * path. Under bit 0x1 without 0x8000, existing values are kept. When writeField has run on
     * that path, it has already rebuilt the contact without the alt field.
     */
    private void writeAltField(final Contact contact, final String previewPath) {
        int vc;
        if ((vc = contact.countValues(getAltFieldId())) != 0 && (Settings.getPlatformFlags() & 0x1) != 0x0 && (Settings.getPlatformFlags() & 0x8000) == 0x0) {
            vc = 0;
        }
        for (int j = 0; j < vc; ++j) {
            contact.removeValue(getAltFieldId(), 0);
        }
        if (previewPath != null) {
            contact.addString(getAltFieldId(), 0, previewPath);
        }
    }
    
    /**
     * Bit 8 is checked before bit 1, so with both bits set the alt and primary ids are both
     * 16777217. With neither bit set the result is 0.
     */
    private static int getAltFieldId() {
        if ((Settings.getPlatformFlags() & 0x8) != 0x0) {
            return 16777217;
        }
        if ((Settings.getPlatformFlags() & 0x1) != 0x0) {
            return 16777218;
        }
        return 0;
    }
    
    /**
     * Bit 1 wins over 2, and 2 wins over 4. Vendor fields fall back to 111 (Contact.PHOTO_URL)
     * when the list does not support them, and that check needs contactList to be open.
     */
    private static int getPrimaryFieldId() {
        if ((Settings.getPlatformFlags() & 0x1) != 0x0) {
            return 16777217;
        }
        if ((Settings.getPlatformFlags() & 0x2) != 0x0) {
            if (ContactSync.contactList.isSupportedField(16777216)) {
                return 16777216;
            }
            return 111;
        }
        else if ((Settings.getPlatformFlags() & 0x4) != 0x0) {
            if (ContactSync.contactList.isSupportedField(16777218)) {
                return 16777218;
            }
            return 111;
        }
        else {
            return 111;
        }
    }
    
    /**
     * Clears the binary photo field, then stores the whole stream as one value, sized by
     * available() and filled with a single read. The stream is closed here, and the method returns
     * true on every path.
     */
    private boolean writeBinary(final Contact contact, final InputStream is) {
        for (int vc = contact.countValues(getBinaryFieldId()), j = 0; j < vc; ++j) {
            contact.removeValue(getBinaryFieldId(), 0);
        }
        if (is != null) {
            try {
                final byte[] bytes = new byte[is.available()];
                is.read(bytes);
                contact.addBinary(getBinaryFieldId(), 0, bytes, 0, bytes.length);
            } catch (Exception ex) {
                return true;
            }
            finally {
                try {
                    is.close();
                }
                catch (IOException ex3) {}
            }
        }
        return true;
    }
    
    private static int getBinaryFieldId() {
        // 110 is Contact.PHOTO.
        return 110;
    }
    
    /**
     * Replaces any existing file with content, opening it in mode 3 (READ_WRITE). Every error is
     * swallowed, so callers cannot tell whether the write happened. The finally block repeats the
     * closes and ignores their errors.
     */
    public static void writeFile(final byte[] content, final String filePath) {
        FileConnection writer = null;
        OutputStream os = null;
        try {
            writer = (FileConnection)Connector.open(filePath, 3);
            if (writer.exists()) {
                writer.delete();
            }
            writer.create();
            os = writer.openOutputStream();
            os.write(content);
            os.flush();
            os.close();
            writer.close();
        }
        catch (Exception ex) {}
        finally {
            if (os != null) {
                try {
                    os.close();
                }
                catch (IOException ex4) {}
            }
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (IOException ex5) {}
            }
        }
    }
    
    private static String buildPath(final String username, final String dirProperty) {
        String dir;
        if ((dir = getBaseDir(dirProperty)) == null) {
            dir = "";
        }
        return new StringBuffer().append(dir).append(username).toString();
    }
    
    public static String thumbPath(final String username) {
        return new StringBuffer().append(buildPath(username, ContactSync.pictureDir)).append("-thumb.png").toString();
    }
    
    private static String clipPath(final String username) {
        return new StringBuffer().append(buildPath(username, ContactSync.videoDir)).append("-clip.3gp").toString();
    }
    
    private static String musicPath(final String username) {
        return new StringBuffer().append(buildPath(username, ContactSync.musicDir)).append("-audio.mp3").toString();
    }
    
    private static String animPath(final String username) {
        return new StringBuffer().append(buildPath(username, ContactSync.pictureDir)).append("-anim.gif").toString();
    }
    
    /**
     * Gathers every contact first, then rewrites each one that has no primary value or already
     * holds the backup preview, giving it backupAnim and backupAudio. Contacts with any number
     * known to BuddyStore are skipped. event.consumed is checked only while gathering. Working
     * from the gathered array keeps the walk independent of contacts that copyContact removes and
     * recreates.
     */
    public final synchronized void updateContacts(final UiEvent event) {
        this.openWithRetry();
        // initPaths needs pictureDir and videoDir, so an instance must have been built.
        initPaths();
        if (ContactSync.contactList == null) {
            return;
        }
        final ObjectList contacts = new ObjectList();
        int count = 0;
        try {
            final Enumeration e = ContactSync.contactList.items();
            while (e.hasMoreElements()) {
                if (event.consumed) {
                    return;
                }
                contacts.add((Contact)e.nextElement());
            }
            final Object[] all = contacts.toArray();
            for (int idx = all.length - 1; idx >= 0; --idx) {
                Contact contact = (Contact)all[idx];
                final int vc = contact.countValues(getPrimaryFieldId());
                if (vc == 0 || hasValue(contact, getPrimaryFieldId(), ContactSync.backupAnim)) {
                    // Contacts whose numbers belong to a known buddy are left alone
                    boolean present = false;
                    final String[] contactNumbers = Settings.getContactValuesWithFlag(contact);
                    for (int number = 0; contactNumbers != null && number < contactNumbers.length; ++number) {
                        if (BuddyStore.findByPhone(contactNumbers[number]) != null) {
                            present = true;
                            break;
                        }
                    }
                    if (!present) {
                        // restore is true, so the fields are rewritten even when a value already
                        // matches.
                        contact = this.updateContact(ContactSync.backupAnim, ContactSync.backupAudio, contact, true);
                        // The object returned by updateContact is the one committed, because it
                        // may be a fresh copy.
                        contact.commit();
                        ++count;
                        // Progress is shown after the 25th, 50th and later multiples of 25
                        // updates; the remainder is never reported.
                        if (count % 25 == 0) {
                            Settings.getProgressForm().showStatus(false, "Contacts updated " + count);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        finally {
            this.closeContacts();
        }
    }
    
    /**
     * Clip format mode 1 uses the .3gp clip, others the .gif animation.
     */
    public static String previewPath(final String username) {
        String name = null;
        if (Settings.getClipFormatMode() == 1) {
            name = clipPath(username);
        }
        else {
            name = animPath(username);
        }
        return name;
    }
    
    /**
     * Media mode 1 reuses the .3gp clip as audio, so when clip format mode is also 1, preview and
     * audio name the same file.
     */
    public static String musicOrClipPath(final String username) {
        String audioFile = null;
        if (Settings.getMediaMode() == 1) {
            audioFile = clipPath(username);
        }
        else {
            audioFile = musicPath(username);
        }
        return audioFile;
    }
    
    /**
     * Always the clip path, whatever the clip format or media mode.
     */
    public static String videoPath(final String username) {
        return clipPath(username);
    }
    
    /**
     * These checks treat a zero-byte file as absent, because hasContent requires a positive size.
     */
    public static boolean hasThumb(final String username) {
        return hasContent(thumbPath(username));
    }
    
    public static boolean hasClip(final String username) {
        return hasContent(clipPath(username));
    }
    
    public static boolean hasPreview(final String username) {
        return hasContent(previewPath(username));
    }
    
    public static boolean hasAudio(final String username) {
        return hasContent(musicOrClipPath(username));
    }
    
    /**
     * Returns -1 for a missing file or any error, so 0 means an existing empty file. The file is
     * opened in mode 1 (READ).
     */
    public static long getFileSize(final String filePath) {
        FileConnection checker = null;
        try {
            checker = (FileConnection)Connector.open(filePath, 1);
            if (!checker.exists()) {
                return -1L;
            }
            return checker.fileSize();
        } catch (Exception ex) {
            return -1L;
        }
        finally {
            if (checker != null) {
                try {
                    checker.close();
                }
                catch (IOException ex2) {}
            }
        }
    }
    
    /**
     * True only when the file exists and is larger than 0 bytes. Any failure to open it gives
     * false.
     */
    public static boolean hasContent(final String filePath) {
        FileConnection checker = null;
        boolean result = false;
        try {
            checker = (FileConnection)Connector.open(filePath, 1);
            result = (checker.exists() && checker.fileSize() > 0L);
        } catch (Exception ex) {
            result = false;
        }
        finally {
            if (checker != null) {
                try {
                    checker.close();
                }
                catch (IOException ex2) {}
            }
        }
        return result;
    }
    
    /**
     * Under bit 0x1 the whole file is read into memory and decoded from bytes, and a decoding
     * error gives null. Other platforms decode straight from a stream, and an IOException gives
     * null.
     */
    public static Image loadImage(final String thumbPath) {
        if ((Settings.getPlatformFlags() & 0x1) != 0x0) {
            final byte[] byteArray = readFileBytes(thumbPath);
            if (byteArray == null) {
                return null;
            }
            try {
                return Image.createImage(byteArray, 0, byteArray.length);
            }
            catch (ArrayIndexOutOfBoundsException ex) {}
            catch (NullPointerException ex2) {}
            catch (IllegalArgumentException ex3) {}
            return null;
        }
        final InputStream input = openInput(thumbPath);
        if (input == null) {
            return null;
        }
        try {
            final Image thumb = Image.createImage(input);
            input.close();
            return thumb;
        }
        catch (IOException ex4) {
            return null;
        }
    }
    
    /**
     * Returns the file's full contents, or null when Settings.isFileAvailable rejects the file,
     * the array cannot be allocated, or I/O fails. The size is cast to int, and a single read call
     * fills the array.
     */
    public static byte[] readFileBytes(final String filePath) {
        FileConnection reader = null;
        InputStream is = null;
        try {
            reader = (FileConnection)Connector.open(filePath, 1);
            if (!Settings.isFileAvailable(reader)) {
                return null;
            }
            final int len = (int)reader.fileSize();
            byte[] bytes = null;
            // Asks for a collection before allocating an array as large as the file, to improve
            // the chance that the allocation fits.
            System.gc();
            try {
                bytes = new byte[len];
            }
            catch (OutOfMemoryError e) {
                return null;
            }
            is = reader.openInputStream();
            is.read(bytes, 0, len);
            return bytes;
        } catch (IOException ex2) {
            return null;
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException ex) {}
            }
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException ex3) {}
            }
        }
    }
    
    /**
     * Appends offset bytes of content at position contentLength, so a download can continue.
     * contentLength 0 starts afresh by truncating or creating the file. Otherwise the file size
     * must equal contentLength. Example: the first call with (0, 4096) writes bytes 0 to 4095,
     * then (4096, 1000) appends after them. A size mismatch or any exception deletes the file and
     * returns false.
     */
    public static boolean writeChunk(final byte[] content, final int contentLength, final int offset, final String filePath) {
        // A count of 0 or less returns false before the file is touched.
        if (offset <= 0) {
            return false;
        }
        FileConnection writer = null;
        OutputStream os = null;
        try {
            writer = (FileConnection)Connector.open(filePath, 3);
            if (contentLength == 0) {
                if (writer.exists()) {
                    writer.truncate(0L);
                }
                else {
                    writer.create();
                }
            }
            else if (contentLength != writer.fileSize()) {
                if (writer.exists()) {
                    writer.delete();
                }
                return false;
            }
            // openOutputStream(contentLength) starts writing at that byte position, which
            // continues the existing data.
            os = writer.openOutputStream(contentLength);
            os.write(content, 0, offset);
            os.flush();
            return true;
        } catch (Exception ex2) {
            try {
                if (writer != null && writer.exists()) {
                    writer.delete();
                }
                return false;
            }
            catch (IOException ex3) {
                return false;
            }
        }
        finally {
            if (os != null) {
                try {
                    os.close();
                }
                catch (IOException ex4) {}
            }
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (IOException ex5) {}
            }
        }
    }
    
    /**
     * A fixed preview name in the clip directory. defaultPreviewPath ignores its argument and
     * always returns this path.
     */
    private static String buildDefaultPreviewPath() {
        return new StringBuffer().append(buildPath("clipapp", ContactSync.videoDir)).append("-preview.3gp").toString();
    }
    
    public static String defaultPreviewPath(final String username) {
        return buildDefaultPreviewPath();
    }
    
    /**
     * Renames only within one directory. getPath is the directory part, compared
     * case-insensitively, and rename takes just the new file name. Paths in different directories
     * give false and leave the file unchanged.
     */
    public static boolean renameFile(final String origFile, final String newFile) {
        boolean result = false;
        FileConnection source = null;
        FileConnection target = null;
        try {
            source = (FileConnection)Connector.open(origFile, 3);
            target = (FileConnection)Connector.open(newFile, 1);
            if (source.getPath().equalsIgnoreCase(target.getPath())) {
                source.rename(target.getName());
                result = true;
            }
        } catch (Exception ex) {
            result = false;
        }
        finally {
            if (source != null) {
                try {
                    source.close();
                }
                catch (Exception ex4) {}
            }
            if (target != null) {
                try {
                    target.close();
                }
                catch (Exception ex5) {}
            }
        }
        return result;
    }
    
    /**
     * Returns true once the path opens and is either absent or deleted. A directory is left in
     * place but still reports true, and any exception gives false.
     */
    public static boolean deleteFile(final String filePath) {
        boolean result = false;
        FileConnection writer = null;
        try {
            writer = (FileConnection)Connector.open(filePath, 3);
            if (!writer.isDirectory() && writer.exists()) {
                writer.delete();
            }
            result = true;
            writer.close();
        } catch (Exception ex) {}
        finally {
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (Exception ex4) {}
            }
        }
        return result;
    }
    
    public static int deleteMatching(String filePath, final String partialPath) {
        int numDeleted = 0;
        FileConnection dir = null;
        try {
            dir = (FileConnection)Connector.open(filePath, 1);
            if (!dir.isDirectory()) {
                filePath = filePath.substring(0, filePath.length() - dir.getName().length());
                dir.close();
                dir = (FileConnection)Connector.open(filePath, 1);
            }
            if (dir.exists()) {
                final Enumeration contents = dir.list(partialPath, true);
                while (contents.hasMoreElements()) {
                    final String file = filePath + (String)contents.nextElement();
                    if (deleteFile(file)) {
                        ++numDeleted;
                    }
                }
            }
        } catch (Exception ex) {}
        finally {
            if (dir != null) {
                try {
                    dir.close();
                }
                catch (Exception ex4) {}
            }
        }
        return numDeleted;
    }
    
    /**
     * Returns an open stream, or null when the file is unavailable or opening fails. The caller
     * owns the stream and must close it.
     */
    public static InputStream openInput(final String path) {
        FileConnection reader = null;
        try {
            reader = (FileConnection)Connector.open(path, 1);
            if (!Settings.isFileAvailable(reader)) {
                return null;
            }
            return reader.openInputStream();
        } catch (Exception ex) {
            return null;
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException ex2) {}
            }
        }
    }
    
    /**
     * Free bytes on the file system that holds the clip directory. Any failure, including a null
     * base directory, gives 0.
     */
    public static long getAvailableSize() {
        Connection checker = null;
        try {
            final FileConnection c = (FileConnection)Connector.open(getBaseDir(ContactSync.videoDir), 3);
            checker = c;
            return c.availableSize();
        } catch (Exception ex2) {
            return 0L;
        }
        finally {
            try {
                checker.close();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Null, an empty string, a missing path, a plain file or a hidden directory each give false.
     */
    public static boolean directoryExists(final String uri) {
        FileConnection checker = null;
        if (uri == null || uri.equals("")) {
            return false;
        }
        boolean result;
        try {
            checker = (FileConnection)Connector.open(uri, 1);
            result = (checker.exists() && checker.isDirectory() && !checker.isHidden());
        } catch (Exception ex) {
            result = false;
        }
        finally {
            if (checker != null) {
                try {
                    checker.close();
                }
                catch (IOException ex2) {}
            }
        }
        return result;
    }
    
    private static String getBaseDir(final String value) {
        String uri = "";
        if ((Settings.getPlatformFlags() & 0x1) != 0x0) {
            boolean haveESlot = false;
            boolean haveCSlot = false;
            for (Enumeration roots = FileSystemRegistry.listRoots(); roots.hasMoreElements(); ) {
                final char drive = ((String)roots.nextElement()).charAt(0);
                if (drive == 'e' || drive == 'E') {
                    haveESlot = true;
                }
                else if (drive == 'c' || drive == 'C') {
                    haveCSlot = true;
                }
            }
            String baseDir = "file:///";
            baseDir = baseDir + (haveCSlot && !haveESlot ? "c" : "e") + "/mobile/";
            if (value.equals(ContactSync.videoDir)) {
                uri = baseDir + "video/";
            }
            else if (value == ContactSync.pictureDir) {
                uri = baseDir + "picture/";
            }
            else if (value == ContactSync.musicDir) {
                uri = baseDir + "music/";
            }
        }
        else if ((Settings.getPlatformFlags() & 0x4) != 0x0) {
            // On these devices only video and picture have fixed C: paths; the music property
            // gives "".
            if (Settings.isNotJackknifeDevice()) {
                if (value == ContactSync.videoDir) {
                    uri = "file:///c:/Videos/";
                }
                else if (value == ContactSync.pictureDir) {
                    uri = "file:///c:/Pictures/";
                }
            }
            else {
                uri = System.getProperty(value);
            }
        }
        else {
            uri = System.getProperty(value);
        }
        return uri;
    }
    
    /**
     * Resets the list reference and contactsOpen even when close throws, so the next call always
     * reopens.
     */
    public static void closeContacts() {
        try {
            if (ContactSync.contactList != null) {
                ContactSync.contactList.close();
            }
        } catch (PIMException ex) {}
        finally {
            ContactSync.contactList = null;
            ContactSync.contactsOpen = false;
            System.gc();
        }
    }
    
    /**
     * Computed once from the clip and media modes in effect at the first call. Later mode changes
     * do not alter the backup paths.
     */
    private static void initPaths() {
        if (ContactSync.backupAnim == null) {
            ContactSync.backupAnim = previewPath("v2me");
            ContactSync.backupAudio = musicOrClipPath("v2me");
        }
    }
    
    /**
     * Replaces the backup preview and audio with copies of the given user's files. The old backups
     * are deleted first because FileConnection.create fails when the target exists. A missing
     * source leaves that backup absent.
     */
    public final void backupFiles(final String number) {
        initPaths();
        final String originalOutgoingFile = previewPath(number);
        final String originalAudioFile = musicOrClipPath(number);
        deleteFile(ContactSync.backupAnim);
        deleteFile(ContactSync.backupAudio);
        copyFile(originalOutgoingFile, ContactSync.backupAnim);
        copyFile(originalAudioFile, ContactSync.backupAudio);
    }
    
    /**
     * Copies 1 KB at a time. An IOException stops the copy silently and can leave a partial
     * target.
     */
    private static void copyFile(final String sourcePath, final String targetPath) {
        try {
            final FileConnection source = (FileConnection)Connector.open(sourcePath);
            final FileConnection target = (FileConnection)Connector.open(targetPath);
            target.create();
            final InputStream in = source.openInputStream();
            final byte[] buffer = new byte[1024];
            final OutputStream out = target.openOutputStream();
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            source.close();
            target.close();
        } catch (IOException ex) {}
    }
    
    /**
     * Writes previewPath into the primary field when supported. Otherwise it embeds the file's
     * bytes in the photo field, where a null path just clears it. It then writes musicPath into
     * the alt field when media is supported. Without restore, fields that already match are left
     * alone. Callers must commit the returned contact, which may be a new object.
     */
    private Contact updateContact(final String previewPath, final String musicPath, Contact contact, final boolean restore) {
        if (ContactSync.contactList.isSupportedField(getPrimaryFieldId())) {
            if (getPrimaryFieldId() == 16777217 && (Settings.getPlatformFlags() & 0x8000) == 0x0) {
                // On this path the music value is checked too, because writeField's rebuild drops
                // the alt field, which writeAltField below then adds back.
                if (restore || (!hasValue(contact, getAltFieldId(), musicPath) || !hasValue(contact, getPrimaryFieldId(), previewPath))) {
                    contact = this.writeField(contact, previewPath);
                }
            }
            else if (restore || !hasValue(contact, getPrimaryFieldId(), previewPath)) {
                contact = this.writeField(contact, previewPath);
            }
        }
        else if (ContactSync.contactList.isSupportedField(getBinaryFieldId())) {
            try {
                InputStream ins;
                if (previewPath != null) {
                    ins = openInput(previewPath);
                }
                else {
                    ins = null;
                }
                this.writeBinary(contact, ins);
                if (ins != null) {
                    ins.close();
                }
            } catch (IOException ex) {}
        }
        if (Settings.isMediaSupported() && ContactSync.contactList.isSupportedField(getAltFieldId()) && (restore || !hasValue(contact, getAltFieldId(), musicPath))) {
            this.writeAltField(contact, musicPath);
        }
        return contact;
    }
    
    /**
     * The answer is cached for the life of the class. The list is opened only for this check, then
     * closed. A list that cannot be opened gives false, which is not cached.
     */
    public final boolean supportsField() {
        if (ContactSync.supportedCache != null) {
            return ContactSync.supportedCache;
        }
        this.openWithRetry();
        if (ContactSync.contactList == null) {
            return false;
        }
        // getPrimaryFieldId is called while the list is open, because for bits 2 and 4 it asks the
        // list which field it supports.
        if (ContactSync.contactList.isSupportedField(getPrimaryFieldId())) {
            ContactSync.supportedCache = Boolean.TRUE;
        }
        else {
            ContactSync.supportedCache = Boolean.FALSE;
        }
        this.closeContacts();
        return ContactSync.supportedCache;
    }
    
    /**
     * Builds a new contact with every supported field except omitField and omitField2 (-1 omits
     * nothing more), copies its categories, then removes fromContact from the list. The original
     * is deleted before the copy is committed, so the caller must commit the result or the contact
     * is lost.
     */
    private static Contact copyContact(final Contact fromContact, final int omitField, final int omitField2) {
        final Contact toContact = ContactSync.contactList.createContact();
        final int[] fields = fromContact.getFields();
        for (int i = 0; i < fields.length; ++i) {
            // The type guess restarts at String for each field and is carried from one value to
            // the next within a field.
            int copyFlag = 0;
            final int vc = fromContact.countValues(fields[i]);
            if (ContactSync.contactList.isSupportedField(fields[i]) && fields[i] != omitField && fields[i] != omitField2) {
                for (int j = 0; j < vc; ++j) {
                    final int attr = fromContact.getAttributes(fields[i], j);
                    // Starting from the last type that worked, try each value type in turn until one copies
                    switch (copyFlag) {
                        case 0:
                        case 1:
                            try {
                                final String val = fromContact.getString(fields[i], j);
                                toContact.addString(fields[i], attr, val);
                                copyFlag = 1;
                                continue;
                            } catch (Exception ex) {}
                        case 2:
                            try {
                                final String[] valArray = fromContact.getStringArray(fields[i], j);
                                toContact.addStringArray(fields[i], attr, valArray);
                                copyFlag = 2;
                                continue;
                            } catch (Exception ex) {}
                        case 3:
                            try {
                                final int val2 = fromContact.getInt(fields[i], j);
                                toContact.addInt(fields[i], attr, val2);
                                copyFlag = 3;
                                continue;
                            } catch (Exception ex) {}
                        case 4:
                            try {
                                final boolean val3 = fromContact.getBoolean(fields[i], j);
                                toContact.addBoolean(fields[i], attr, val3);
                                copyFlag = 4;
                                continue;
                            } catch (Exception ex) {}
                        case 5:
                            try {
                                final long val4 = fromContact.getDate(fields[i], j);
                                toContact.addDate(fields[i], attr, val4);
                                copyFlag = 5;
                                continue;
                            } catch (Exception ex) {}
                        case 6:
                            try {
                                final byte[] valArray2 = fromContact.getBinary(fields[i], j);
                                toContact.addBinary(fields[i], attr, valArray2, 0, valArray2.length);
                                // A binary value that cannot be copied is dropped, and the loop
                                // moves on to the next value.
                                copyFlag = 6;
                            } catch (Exception ex) {}
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        try {
            final String[] categories = fromContact.getCategories();
            for (int k = 0; k < categories.length; ++k) {
                toContact.addToCategory(categories[k]);
            }
        } catch (Exception ex2) {}
        try {
            // Removal failures are ignored, which can leave both the original and the committed
            // copy in the list.
            ContactSync.contactList.removeContact(fromContact);
        }
        catch (Exception ex3) {}
        return toContact;
    }
    
    /**
     * Deletes the backup preview and audio files, computing their paths first if needed.
     */
    public final void deleteBackups() {
        initPaths();
        deleteFile(ContactSync.backupAnim);
        deleteFile(ContactSync.backupAudio);
    }
}
