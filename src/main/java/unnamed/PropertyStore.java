/*
 * Holds string properties parsed from a ClipList in one static table that all instances share and
 * that static getters read. load can be called again: new entries are added, equal keys are
 * replaced and older entries stay.
 */
package unnamed;

import java.util.Hashtable;

public final class PropertyStore implements ItemCallback
{
    private ClipList source;

    private static Hashtable entries;

    public final void load(ClipList list)
    {
        source = list;

        if (entries == null)
        {
            entries = new Hashtable(list.size);
        }

        populate();
    }

    public static String get(String key)
    {
        if ((entries != null) && entries.containsKey(key))
        {
            return (String)entries.get(key);
        }

        return null;
    }

    public static int getInt(String key)
    {
        try
        {
            return Integer.parseInt((String)entries.get(key));
        }
        catch (NumberFormatException nfe)
        {
            return -1;
        }
    }
    
    public static boolean getBoolean(String key)
    {
        if (entries.containsKey(key))
        {
            // Only YES, in any letter case, counts as true.
            return ((String)entries.get(key)).equalsIgnoreCase("YES");
        }
    
        return false;
    }

    private void populate()
    {
        Object[] props =  source.toArray();

        for (int i = 0, len = props.length; i < len; i++)
        {
            // Each entry needs a space after its key and another after its value. The key is the
            // text before the first space, and the value is the text between the first and last
            // spaces, so "size 12 x" gives key "size" and value "12".
            String entry = (String)props[i];

            String key = entry.substring(0, entry.indexOf(' '));
            String value = entry.substring(entry.indexOf(' ') + 1, entry.lastIndexOf(' '));
 
            entries.put(key, value);
        }
    }
}
