/*
 * Keeps download items in two static hashtables, one keyed by id string and one by name, and
 * splits space-separated server text into fields. store fills the id table under the decimal form
 * of item.id. Callers of getById, remove and containsId must therefore pass that same string form.
 */
package unnamed;

import java.util.Hashtable;

public final class CommandRegistry implements AppCallbacks{

	private static CommandRegistry instance = null;
	public static Hashtable byId = new Hashtable();
	public static Hashtable byName = new Hashtable();
	
	/**
	 * Created on the first call and reused afterwards.
	 */
	public static CommandRegistry getInstance(){
		if(instance == null){
			instance = new CommandRegistry();
		}
		return instance;
	}
	
	public static void store(Downloader.DownloadItem item){
		synchronized(byId){
			byId.put(String.valueOf(item.id),item);
		}
	}
	
	public static void remove(String id){
		synchronized(byId){
			byId.remove(id);
		}
	}
	
	public static void removeByName(String name){
		synchronized(byName){
			byName.remove(name);
		}
	}
	
	public static boolean containsId(String id){
		return byId.containsKey(id);
	}
	
	public static boolean containsName(String name){
		return byName.containsKey(name);
	}
	
	public static Downloader.DownloadItem getById(String id){
		return (Downloader.DownloadItem)byId.get(id);
	}
	
	public static Downloader.DownloadItem getByName(String name){
		return (Downloader.DownloadItem)byName.get(name);
	}
	
	/**
	 * Fields are separated by single spaces. href takes everything after the fifth space, so it
	 * may itself hold spaces, and fewer than five spaces makes substring throw. The output order
	 * differs from the input: "7 42 ann web 9 a b" gives {"9","7","ann","a b","web","42"}. The
	 * name is also passed to the buddy store as a side effect.
	 */
	public static String[] parseRecord(String message, boolean lightBgnd)
    {
        int index1 = message.indexOf(' ');
        String message_id = message.substring(0, index1);
        int index2 = message.indexOf(" ", index1+1);
        String session_id = message.substring(index1 + 1, index2);
        int index3 = message.indexOf(" ", index2+1);
        String name = message.substring(index2+1, index3);
        AppContext.getBuddyStore().updateContact(name, lightBgnd);
        int index4 = message.indexOf(" ", index3+1);
        String provider = message.substring(index3+1, index4);
        int index5 = message.indexOf(" ", index4+1);
        String notify_id = message.substring(index4+1, index5);
        String href = message.substring(index5+1);
        
        return (new String [] {notify_id, message_id, name, href, provider, session_id});
    }

	/**
	 * The value ends at the next space or at the end, so "size 120 px" gives {"size","120"}; text
	 * with no space at all makes substring throw.
	 */
	public static String[] splitPair(String pair)
    {
        int index1=0;       // index of separator
        int index2=0;       // index of end
        String name="";     // name of item
        String value;       // value of item

        index1 = pair.indexOf(' ');
        name = pair.substring(0, index1);
        index2 = pair.indexOf(" ", index1+1);
        if (index2 == -1) {
            index2 = pair.length();
        }
        value = pair.substring(index1+1, index2);
        return (new String [] {name, value});
    }
	
}
