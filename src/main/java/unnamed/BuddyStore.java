/*
 * Keeps the user's buddy profiles in one static list, which is saved as a persistent record and
 * searched by username, phone, clip id or contact id. The constructor creates that list, and the
 * static methods use it directly. A BuddyStore must therefore be constructed before any static
 * method runs, because synchronizing on a null list throws. findBuddy (when it creates),
 * removeBuddy and markUpdated call save() after changing the list, and writeData and readData
 * define the stored layout. Most methods lock the list and walk a toArray snapshot; findByPhone
 * and resumeMatching take no lock.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BuddyStore extends PersistentRecord
{
    /**
     * Shared by every instance and all static methods. Each constructor call replaces it with a
     * new empty list, so whatever an earlier instance held is dropped.
     */
    private static ObjectList buddies = null;

    public BuddyStore()
    {
        super(false, 0);
        buddies = new ObjectList();
    }

    /**
     * Clears the list first because readData appends each profile it reads rather than replacing
     * the list.
     */
    public final void readStore()
    {
        buddies.clear();

        load();        

    }

    /**
     * Looks up a buddy by username ignoring case, so "Ann" finds a stored "ann". When nothing
     * matches, create decides between returning null and adding a new profile, which is saved at
     * once and returned. The method lock orders callers of this instance, but the static methods
     * lock only the list.
     */
    public final synchronized Profile findBuddy(String username, boolean create)
    {
        Object[] values;

        for (int i=0, n=(values = buddies.toArray()).length; i < n;  i++)
            if (username.equalsIgnoreCase(((Profile) values[i]).username))
                return (Profile) values[i];

        if (!create)
            return null;

        Profile newBuddy = new Profile(username);
        buddies.add(newBuddy);
        save();
        return newBuddy;
    }

    /**
     * A stored phone matches when it ends with the digits of the query, so "555-1234" becomes
     * "5551234" and matches a stored "15555551234". A query without digits matches nothing.
     */
    public static Profile findByPhone(String phone)
    {
        String digits;
        StringBuffer buffer;
        int i, n;
        char c;
        Object[] values;
        Profile result;

        // Keep only the digits so that formatting differences do not matter
        buffer = new StringBuffer();
        for (i=0, n=phone.length(); i < n; i++)
            if (('0' <= (c = phone.charAt(i))) && (c <= '9'))
                buffer.append(c);
        digits = new String(buffer);
        if (digits.length() == 0)
            return null;

        // Takes no lock and walks a snapshot, returning the first buddy in list order whose stored
        // phone ends with the digits. The phone argument must not be null.
        for (i=0, n=(values = buddies.toArray()).length; i < n;  i++)
            if ((result = (Profile) values[i]).phone.endsWith(digits))
                return result;


        return null;
    }

    /**
     * Releases every unpinned buddy whose username is not in list, walking from the last entry to
     * the first. A null list keeps no username, so all unpinned buddies are released. Pinned
     * buddies are never released here.
     */
    public static void releaseExcept(ObjectList list)
    {
        Profile buddy;
        String username;

        synchronized (buddies)
        {
            for (int n = buddies.size, i = n - 1; i >= 0; --i)
            {
                buddy = (Profile) buddies.get(i);
                username = buddy.username;
                if (!buddy.isPinned() && ((list == null) || !list.contains(username)))
                    buddy.release();
            }
        }
    }

    /**
     * Collects selected buddies from last to first, so stored A, B, C with A and C selected gives
     * C then A. Returns null, not an empty list, when no buddy is selected.
     */
    public static ObjectList getSelectedBuddies()
    {
        ObjectList buddylist = null;

        synchronized (buddies)
        {
            for (int n = buddies.size, i = n-1; i >= 0; --i)
                if (((Profile) buddies.get(i)).selected)
                {
                    if (buddylist == null)
                    buddylist = new ObjectList();
                    buddylist.add(buddies.get(i));
                }
        }

        return buddylist;
    }

    /**
     * Removes only the first buddy whose username matches exactly, case included, and then saves.
     * When no username matches, nothing is saved.
     */
    public final synchronized void removeBuddy(String username)
    {
        Object[] values;
        Profile buddy;

        synchronized (buddies)
        {

            for (int i=0, n=(values = buddies.toArray()).length; i < n;  i++)
                if ((buddy = (Profile) values[i]).username.equals(username))
                {
                    buddies.remove(buddy);
                    save();
                    return;
                }
        }
    }

    /**
     * Marks stale every buddy whose contact id equals contactId, which may be several, and saves
     * afterwards even if none matched. contactId must be non-null because equals is called on it.
     */
    public final synchronized void markUpdated(String contactId)
    {
        synchronized (buddies)
        {
            Object[] values;
            Profile buddy;

            for (int i=0, n=(values = buddies.toArray()).length; i < n;  i++)
            {
                buddy = (Profile) values[i];
                if (contactId.equals(buddy.contactId))
                    buddy.markStale();
            }

            save();
        }
    }

    /**
     * Returns true when a buddy other than the one named username holds value. Code 2 compares the
     * display name and code 3 the contact id. Any other code never matches, and buddies whose
     * compared field is null are skipped.
     */
    public static boolean hasValue(int code, String username, String value)
    {
        synchronized (buddies)
        {
            Object[] values;
            Profile buddy;
            String s;

            for (int i=0, n=(values = buddies.toArray()).length; i < n;  i++)
            {
                buddy = (Profile) values[i];
                if (!buddy.username.equals(username))
                {
                    s = null;
                    if (code == 2)
                        s = buddy.getDisplayName();
                    else if (code == 3)
                        s = buddy.contactId;
    
                    if ((s != null) && s.equals(value))
                        return true;
                }
            }
        }
            return false;
    }

    /**
     * Returns true as soon as any buddy matches value under the rules of matchesBuddy. No buddy is
     * excluded here, unlike hasValue.
     */
    public static boolean hasValueForAny(int code, String value)
    {
        synchronized (buddies)
        {
            Object[] values;
            Profile buddy;

            for (int i=0, n=(values = buddies.toArray()).length; i < n;  i++)
            {
                buddy = (Profile) values[i];
                if (matchesBuddy(code, buddy, value))
                    return true;
            }

            return false;
        }
    }

    /**
     * Every buddy whose clip id or preview id equals name gets name as its display name.
     */
    public static void updateNameIfMatch(String name)
    {
        synchronized (buddies)
        {
            Object[] values;
            Profile buddy;

            for (int i=0, n=(values = buddies.toArray()).length; i < n;  i++)
            {
                buddy = (Profile) values[i];
                if (matchesBuddy(2, buddy, name))
                    buddy.setDisplayName(name);
            }
        }
    }

    /**
     * Puts each buddy that matches value by clip id or preview id and still awaits a refresh into
     * the pending state, clears its selection and redraws it on the buddy list canvas. It takes no
     * lock and returns false in every case.
     */
    public static boolean resumeMatching(String value)
    {
        Object[] values;
        Profile buddy;

        for (int i=0, n=(values = buddies.toArray()).length; i < n;  i++)
        {
            buddy = (Profile) values[i];
            if (matchesBuddy(2, buddy, value))
                if (buddy.refreshPending)
                {
                    buddy.refreshPending = false;
                    buddy.selected = false;
                    buddy.pending = true;
                    AppGlobals.getBuddyListCanvas().updateBuddy(buddy);
                }
        }
        return false;
    }

    // code 2 matches the clip id or preview id, code 3 the contact id
    private static boolean matchesBuddy(int code, Profile buddy, String value)
    {
        if (code == 2)
        {
            String s;
            // A null clip id is skipped rather than compared, and a missing preview is checked
            // before its id text is read.
            if (((s = buddy.clipId) != null) && s.equals(value))
                return true;

            if ((buddy.preview != null) && buddy.preview.idText.equals(value))
                return true;
        }
        else if (code == 3)
        {
            String s;
            if (((s = buddy.contactId) != null) && s.equals(value))
                return true;
        }

        return false;
    }

    /**
     * Hands preview to every buddy whose clip id equals the preview's id text, so several buddies
     * can receive the same preview.
     */
    public static void applyMessageByClipId(PreviewItem preview)
    {
        synchronized (buddies)
        {
            String clipId = preview.idText;
            Object[] values;
            Profile buddy;

            String s;
            for (int i=0, n=(values = buddies.toArray()).length; i < n;  i++)
            {
                if ((s = (buddy = (Profile) values[i]).clipId) != null && s.equals(clipId))
                    buddy.applyMessage(preview);
            }
        }
    }

    /**
     * Walks the list like applyMessageByClipId, but matches on contact id and passes the preview
     * to applyNameMessage.
     */
    public static void applyMessageByContactId(PreviewItem preview)
    {
        synchronized (buddies)
        {
            String contactId = preview.idText;
            Object[] values;
            Profile buddy;

            String s;
            for (int i=0, n=(values = buddies.toArray()).length; i < n;  i++)
            {
                if ((s = (buddy = (Profile) values[i]).contactId) != null && s.equals(contactId))
                    buddy.applyNameMessage(preview);
            }
        }
    }

    /**
     * Restarts the download of every buddy still awaiting a refresh and redraws it on the buddy
     * list canvas.
     */
    public static void restartPending()
    {
        Profile buddy;
        Object[] values;

        synchronized (buddies)
        {
            for (int n = (values=buddies.toArray()).length, i = 0; i < n; ++i)
                if ((buddy = (Profile) values[i]).refreshPending)
                {
                    buddy.resetDownload();
                    // Set after resetDownload so the flag stays true whatever that call leaves it
                    // as.
                    buddy.refreshPending = true;
                    AppGlobals.getBuddyListCanvas().updateBuddy(buddy);
                }
        }
    }

    /**
     * Action 0 starts sync on each buddy and any other value stops it. The loop checks
     * message.consumed before each buddy, so once the message is consumed the rest are skipped. A
     * message that is already consumed touches no buddy.
     */
    public static void dispatchToAll(int action, UiEvent message)
    {
        synchronized (buddies)
        {
            Object[] values;

            for (int i=0, n=(values = buddies.toArray()).length; (i < n) && !message.consumed;  i++)
                if (action == 0)
                    ((Profile) values[i]).startSync();
                else
                    ((Profile) values[i]).stopSync();
        }
    }

    /**
     * Stale buddies absent from buddylist (every stale buddy when the list is null) have their
     * state cleared, and event 44 is queued for each. Non-stale buddies absent from a non-null
     * list get resetDownload when they need a refresh. Example: stored A stale, B, and C needing
     * refresh, with active list [B]. The sizes 3 and 1 differ, so A is cleared with an event, B is
     * left alone and C is reset.
     */
    public static void updateActive(ObjectList buddylist)
    {
        Profile buddy;
        Object[] values;

        // Nothing to do when the active list has the same size as the stored one
        if ((buddylist == null) || (buddies.size != buddylist.size))
        {
            synchronized (buddies)
            {
                for (int n = (values = buddies.toArray()).length, i = 0; i < n; ++i)
                {
                    buddy = (Profile) values[i];
                    if (buddy.stale)
                    {
                        if ((buddylist == null) || !buddylist.contains(buddy))
                        {
                            buddy.clearState();
                            AppGlobals.enqueueMessage(new UiEvent(44, buddy));
                        }
                    }
                    else if ((buddylist != null) && !buddylist.contains(buddy) && buddy.needsRefresh())
                    buddy.resetDownload();
                }
            }
        }
    }

    public final void writeData(DataOutputStream dos) throws IOException
    {
        byte[] bytes;
        Object[] values;
        Profile buddy;

        synchronized (buddies)
        {
            values = buddies.toArray();
            // Record count first, then each buddy as a length-prefixed block
            dos.writeInt(values.length);
            // count runs down while i runs up, so each snapshot entry is written once in list
            // order. A buddy that serializes to 0 bytes is stored as the length 0 alone. Two
            // buddies of 10 and 0 bytes give 2, 10, ten bytes, 0.
            for (int count=values.length, i=0; count > 0; --count)
            {
                buddy = (Profile) values[i++];
    
                bytes = buddy.serialize();
                dos.writeInt(bytes.length);
                if (bytes.length > 0)
                    dos.write(bytes);
            }
        }
    }

    /**
     * Older record data shares the same layout, so it goes through readData.
     */
    public final void readOldData(DataInputStream dis) throws IOException
    {
        readData(dis);
    }

    /**
     * Reads the layout writeData produces: a count, then for each buddy a length and that many
     * bytes. Each profile is appended to the list. The canvas receives it as the user's own
     * profile when its username equals the configured one, and as an ordinary buddy otherwise. A
     * count of zero or less reads nothing.
     */
    public final void readData(DataInputStream dis) throws IOException
    {
        byte[] bytes;
        String ownUsername=AppSettings.getUsername();

        for (int count = dis.readInt(); count > 0; --count)
        {
            bytes = new byte[dis.readInt()];
            // readFully fills the whole block or throws, so a truncated record fails instead of
            // yielding a partial profile.
            dis.readFully(bytes);
            Profile buddy = new Profile(null);
            buddy.deserialize(bytes);
            buddies.add(buddy);

            if (buddy.username.equals(ownUsername))
                AppGlobals.getBuddyListCanvas().setOwnProfile(buddy);
            else
                AppGlobals.getBuddyListCanvas().updateBuddy(buddy);
        }
    }

    public final String getStoreName()
    {
        return "User";
    }

    public final int getVersion()
    {
        return 2;
    }

    /**
     * Prints only the context text; the throwable itself is not printed.
     */
    public final void logError(Throwable e, String context)
    {
        System.out.println("ERROR WRITING RECORD " + context);
   }
}
