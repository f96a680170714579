/*
 * Keeps a string-to-string map in a record store named UserToClipMap and writes the store again
 * after each change. Each entry is stored as one UTF string joining the key and the value with a
 * semicolon, after a count of entries. The map is static, so every instance shares it, and each
 * constructor loads the stored entries into it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class UserClipMap extends PersistentStore {
    
    private static  Hashtable entries=new Hashtable(5);

    
    public UserClipMap()  {
        super(false,RecordStore.AUTHMODE_ANY);
        load();
    }

    public final String getStoreName() {
        return "UserToClipMap";
    }

    public final int getVersion() {
        return 0;
    }

    public final void readData(DataInputStream ds) throws IOException  {
        try {
            int entryCount = ds.readInt();
            for (int i=0; i < entryCount; i++) {
                String entry = ds.readUTF();
                // The split is at the first semicolon, so values may contain semicolons but keys
                // may not; "u1;c;2" gives key "u1" and value "c;2". A string without a semicolon
                // makes substring throw.
                String key = entry.substring(0,entry.indexOf(';'));
                String value = entry.substring(entry.indexOf(';') + 1);
                entries.put(key,value);
            }
        } catch (EOFException e) {}
    }        

    public final void readOldData(DataInputStream ds) throws IOException {
        readData(ds);
    }
    
    public final void logError(Throwable ex,String errorMessage) {
        StringBuffer buffer=new StringBuffer().append(errorMessage);
        buffer.append("\n").append(ex.toString());
        AppContext.showLog(buffer.toString());
    }

    public final void writeData(DataOutputStream ds) throws IOException {
        // The count is written first, matching what readData expects; hitting the end of the
        // stream early there keeps only the entries already read.
        ds.writeInt(entries.size());
        Enumeration keys = entries.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            ds.writeUTF(new StringBuffer().append(key).append(';').append(entries.get(key)).toString());
        }
    }

    public final void putMapping(String key, String value) {
        entries.put(key,value);
        save();
    }

    public final void removeMapping(String key) {
        entries.remove(key);
        save();
    }
}
