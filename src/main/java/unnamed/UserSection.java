package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import unnamed.Downloader.DownloadItem;

/**
 * Persistent store holding the user's friend list.
 */
public final class UserSection extends PersistentStore {

    /** ClipStore instance obtained in {@link #readStore()}. */
    private ClipStore cache;

    /** Mutex and shared collection backing all user record lookups. */
    private static ClipList users = null;

    /**
     * Each construction replaces the static list, so every static method here works on the list of
     * the most recently created store.
     */
    public UserSection() {
        super(false, RecordStore.AUTHMODE_PRIVATE);
        users = new ClipList();
    }

    public final void readStore() {
        // readData appends without clearing, so the list is emptied first; without this a second
        // readStore would duplicate every entry.
        users.clear();
        load();
        this.cache = AppContext.getClipStore();
    }

    /**
     * Finds friend by account id, ignoring case.
     *
     * @param accountId target account id
     * @param create when {@code true}, creates and saves the record if it does not exist
     * @return friend entry instance, or <code>null</code> if not found
     *         and <code>create=false</code>
     */
    public final synchronized FriendEntry findUser(String accountId, boolean create) {
        // Matching ignores case, so "Bob" finds an entry stored as "bob"; accountId must not be
        // null. The loop walks a toArray snapshot. The lookup and the add are one step under the
        // list lock, so two callers cannot both add the same account.
        synchronized (users) {
            for (Object each : users.toArray()) {
                FriendEntry user = (FriendEntry) each;
                if (accountId.equalsIgnoreCase(user.accountId)) {
                    return user;
                }
            }
            if (!create) {
                return null;
            }
            // A created entry is appended and saved at once, so the next load already contains it.
            FriendEntry user = new FriendEntry(accountId);
            users.add(user);
            save();
            return user;
        }
    }

    /**
     * Resolves a friend by the digits embedded in the supplied value.
     *
     * @param value raw mobile number string
     * @return matching friend record or <code>null</code> when not found
     */
    public static FriendEntry findByPhone(String value) {
        // Keeps only ASCII digits: "+1 (555) 010-2000" becomes "15550102000". With no digits
        // nothing matches, since every string ends with the empty needle.
        StringBuffer buf = new StringBuffer();
        for (int i = 0, len = value.length(); i < len; i++) {
            char c = value.charAt(i);
            if (('0' <= c) && (c <= '9')) buf.append(c);
        }
        String needle = new String(buf);
        if (needle.length() == 0) return null;
        for (Object each : users.toArray()) {
            FriendEntry user = (FriendEntry) each;
            // The suffix match lets a stored value with extra leading digits match a shorter
            // number: needle "5550102000" matches phoneNumber "15550102000".
            if (user.phoneNumber.endsWith(needle)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Calls {@link FriendEntry#remove()} on every entry that is neither the
     * current user's own entry nor listed in the given account ids.
     *
     * @param buddyIds account ids to leave untouched, or <code>null</code>
     */
    public static void pruneUsers(ClipList buddyIds) {
        synchronized (users) {
            // Walks by index from the end under the list lock; if remove() takes an entry out of
            // the list, the entries still to visit keep their indices.
            for (int i = users.size - 1; 0 <= i; i--) {
                FriendEntry user = (FriendEntry) users.get(i);
                String accountId = user.accountId;
                //// Preserve records belonging to the current user.
                if (user.isSelf()) continue;
                boolean hit = false;
                // With null buddyIds only the own entry is kept out, and every other entry gets
                // remove().
                if (null != buddyIds) {
                    hit = buddyIds.contains(accountId);
                }
                if (hit) continue;
                //// No listed account references this record.
                user.remove();
            }
        }
    }

    /**
     * Returns friend entries marked as actively requested.
     *
     * @return collection of {@link FriendEntry#requested} true entries, or
     *	       <code>null</code> when none are present
     */
    public static ClipList getFlagged() {
        // Stays null until a flagged entry is found, so callers get null rather than an empty
        // list; entries come out in reverse list order.
        ClipList result = null;
        synchronized (users) {
            for (int i = users.size - 1; 0 <= i; i--) {
                FriendEntry user = (FriendEntry) users.get(i);
                if (user.requested) {
                    if (null == result) {
                        result = new ClipList();
                    }
                    result.add(user);
                }
            }
        }
        return result;
    }

    /**
     * Removes an account from the in-memory list and persists the change.
     *
     * @param accountId account identifier to delete
     */
    public final synchronized void removeUser(String accountId) {
        synchronized (users) {
            for (Object each : users.toArray()) {
                FriendEntry user = (FriendEntry) each;
                // Unlike findUser this comparison is case-sensitive; only the first matching entry
                // is removed, and the store is saved only when one was.
                if (user.accountId.equals(accountId)) {
                    users.remove(user);
                    save();
                    break;
                }
            }
        }
    }

    /**
     * Touches every friend whose pending value matches and persists the list.
     *
     * @param value value to compare with each entry's pending value
     */
    public final synchronized void refreshByNumber(String value) {
        synchronized (users) {
            for (Object each : users.toArray()) {
                FriendEntry user = (FriendEntry) each;
                if (value.equals(user.pendingValue)) {
                    user.dirty = true;
                }
            }
            // Saves even when no entry matched.
            save();
        }
    }

    /**
     * Returns <code>true</code> when another friend already holds the token in the
     * field chosen by the mode, or, without a memory card, an active record has it as id.
     *
     * @param mode 2 to compare current names, 3 to compare pending values
     * @param accountId friend id to ignore while scanning
     * @param recordId candidate record id to compare
     * @return <code>true</code> if a match exists
     */
    public final boolean hasMatch(int mode, String accountId, String recordId) {
        //// search user data
        synchronized (users) {
            for (Object each : users.toArray()) {
                FriendEntry user;
                // The entry with accountId is skipped so a friend never conflicts with itself.
                if ((user = (FriendEntry) each).accountId.equals(accountId)) {
                    continue;
                }
                String source = null;
                // Any mode other than 2 or 3 leaves source null, so only the active-record check
                // below can report a match.
                if (mode == 2) {
                    source = user.getCurrentName();
                } else {
                    if (mode == 3) {
                        source = user.pendingValue;
                    }
                }
                if ((null != source) && source.equals(recordId)) {
                    return true;
                }
            }
        }
        // Active records are consulted only when there is no memory card; the records list is
        // locked while its snapshot is scanned.
        if (!AppContext.hasMemoryCard()) {
            ClipList records = ClipStore.getActiveRecords();
            synchronized (records) {
                for (Object each : records.toArray()) {
                    DownloadItem item = (DownloadItem) each;
                    if (item.idText.equals(recordId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Determines whether any contact matches the provided sender identifier.
     *
     * @param mode 2 to compare pending names and cached item ids, 3 to compare pending values
     * @param address sender address to evaluate
     * @return <code>true</code> when a matching contact exists
     */
    public static boolean matchesAny(int mode, String address) {
        synchronized (users) {
            for (Object each : users.toArray()) {
                FriendEntry user = (FriendEntry) each;
                // A mode other than 2 or 3 never matches.
                if (matches(mode, user, address)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Calls {@link FriendEntry#setPendingRequest(String)} with the address on every
     * contact whose pending name or cached item id equals it.
     *
     * @param address normalized sender address
     */
    public static void applyToMatches(String address) {
        synchronized (users) {
            for (Object each : users.toArray()) {
                FriendEntry user = (FriendEntry) each;
                if (matches(2, user, address)) {
                    user.setPendingRequest(address);
                }
            }
        }
    }

    /**
     * Marks matching refreshing contacts as sent and reports them to the main view.
     */
    public static boolean resetPending(String address) {
        // Runs over a snapshot without taking the list lock, and returns false whether or not
        // anything matched.
        for (Object each : users.toArray()) {
            FriendEntry user = (FriendEntry) each;
            if (matches(2, user, address)) {
                if (user.queued) {
                    // The flags are changed before refreshEntry so the main view sees the final
                    // state.
                    user.queued = false;
                    user.requested = false;
                    user.sent = true;
                    AppContext.getBuddyScreen().refreshEntry(user);
                }
            }
        }
        return false;
    }

    /**
     * Determines whether a contact matches the provided search mode and token.
     *
     * @param mode 2 to compare the pending name and cached item id, 3 to compare the pending value
     * @param user contact candidate
     * @param address search token
     * @return <code>true</code> when the token matches the selected field
     */
    private static boolean matches(int mode, FriendEntry user, String address) {
        if (mode == 2) {
            // Mode 2 matches on either the pending name or the cached item id; null fields never
            // match.
            if ((((null != user.pendingName) && user.pendingName.equals(address))) || ((null != user.currentRecord) && user.currentRecord.idText.equals(address))) {
                return true;
            }
        } else if (mode == 3) {
            if ((null != user.pendingValue) && user.pendingValue.equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forwards the supplied {@link DownloadItem} to every friend whose pending name equals its id.
     *
     * @param item download entry to deliver
     */
    public static void deliverToPrimary(DownloadItem item) {
        synchronized (users) {
            String num = item.idText;
            for (Object each : users.toArray()) {
                FriendEntry user = (FriendEntry) each;
                if ((null != user.pendingName) && user.pendingName.equals(num)) {
                    user.selectRecord(item);
                }
            }
        }
    }

    /**
     * Forwards the supplied download item to contacts whose pending value equals its id.
     *
     * @param item download entry to deliver
     */
    public static void deliverToSecondary(DownloadItem item) {
        synchronized (users) {
            String num = item.idText;
            for (Object each : users.toArray()) {
                FriendEntry user = (FriendEntry) each;
                if ((null != user.pendingValue) && user.pendingValue.equals(num)) {
                    user.setSelectedRecord(item);
                }
            }
        }
    }

    /**
     * Resets the pending state of every refreshing contact and reports it to the main view.
     */
    public static void resendPending() {
        synchronized (users) {
            for (Object each : users.toArray()) {
                FriendEntry user = (FriendEntry) each;
                if (user.queued) {
                    user.rememberCurrent();
                    // Set after rememberCurrent, so the entry stays refreshing whatever the
                    // reset did to the flag.
                    user.queued = true;
                    AppContext.getBuddyScreen().refreshEntry(user);
                }
            }
        }
    }
    
    /**
     * Suspends or resumes every contact until the event is marked as handled.
     *
     * @param mode 0 to suspend the entries, otherwise resume them
     * @param event event whose handled flag stops the loop
     */
    public static void dispatchToUsers(int mode, ServerEvent event) {
	synchronized (users) {
            for (Object each : users.toArray()) {
                // Checked before each entry: once the event is marked handled, the remaining
                // entries are skipped, and an event that is already handled changes none.
                if (event.handled) break;
                FriendEntry user = (FriendEntry)each;
                if (mode == 0) {
                    user.suspend();
                } else {
                    user.resume();
                }
            }
	}
    }

    /**
     * Cancels requests of dirty contacts missing from the supplied views and
     * resets the pending state of other missing contacts with an active record.
     *
     * @param views collection of views that remain visible
     */
    public static void applyFilter(ClipList views) {
        // Checked outside the lock; equal counts are taken to mean nothing is missing, without
        // comparing contents. With null views every dirty entry is cancelled and clean entries are
        // left alone.
        if ((null != views) && (users.size == views.size)) return;
        synchronized (users) {
            for (Object each : users.toArray()) {
                FriendEntry user = (FriendEntry) each;
                if (user.dirty) {
                    if ((null == views) || !views.contains(user)) {
                        user.cancelRequest();
                        AppContext.dispatchEvent(new ServerEvent(42, user));
                    }
                } else if ((null != views) && !views.contains(user) && user.isCurrentReady()) {
                    // Contact is no longer among the views.
                    user.rememberCurrent();
                }
            }
        }
    }

    @Override
    public final void writeData(DataOutputStream out) throws IOException {
        // Layout: an int count, then for each entry an int length followed by that many bytes; an
        // empty entry writes only its length. readData reads the same layout.
        int index = 0;
        synchronized (users) {
            Object[] objs = users.toArray();
            final int count = objs.length;
            out.writeInt(count);
            FriendEntry user;
            while (index < count) {
                user = (FriendEntry) objs[index++];
                byte[] data = user.toBytes();
                out.writeInt(data.length);
                if (data.length > 0) out.write(data);
            }
        }
    }

    @Override
    public final void readOldData(DataInputStream in) throws IOException {
        // Old-format data is parsed exactly like current data.
        readData(in);
    }

    @Override
    public final void readData(DataInputStream in) throws IOException {
        String loginName = LoginSettings.getLoginName();
        int index = 0;
        // Entries are appended to whatever the list already holds. A truncated stream raises
        // EOFException from readFully and a negative size raises NegativeArraySizeException,
        // leaving the entries read so far in the list.
        final int count = in.readInt();
        FriendEntry user;
        while (index < count) {
            int size = in.readInt();
            byte[] bytes = new byte[size];
            in.readFully(bytes);
            (user = new FriendEntry(null)).fromBytes(bytes);
            users.add(user);
            // The own entry is recognised by exact, case-sensitive equality with the login name
            // and goes to setOwnEntry; all others go to refreshEntry.
            if (user.accountId.equals(loginName)) {
		(AppContext.getBuddyScreen()).setOwnEntry(user);
            } else {
		(AppContext.getBuddyScreen()).refreshEntry(user);
            }
            index++;
        }
    }

    public final String getStoreName() { return "User"; }

    public final int getVersion() { return 2; }
    
    /**
     * Called by CommandRegistry.parseRecord with a record's third field. What the flag sets is not
     * known (the older BuddyStore.setFlag is missing too), so nothing is changed here.
     */
    public final void updateContact(String name, boolean flag) {
    }

    /**
     * Errors passed here are discarded.
     */
    public final void logError(Throwable ex, String msg) {
    }
}
