package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import unnamed.Downloader.DownloadItem;

/**
 * The record store of clip records: each DownloadItem in its serialize() format. entries holds
 * the clip ids in collection order.
 */
public final class ClipStore extends PersistentStore {

    private static ClipList records = new ClipList();

    public final ClipList entries = new ClipList();

    public ClipStore() {
        super(false, RecordStore.AUTHMODE_PRIVATE);
        // Not loaded here: each loaded DownloadItem reads this store through AppContext, so the
        // owner assigns it first and then calls load().
        records = new ClipList();
    }

    public static ClipList getActiveRecords() {
        return records;
    }

    /** Stores the item, replacing the record with the same id, and saves the store. */
    public final void refreshItem(DownloadItem item) {
        synchronized (records) {
            int index = entries.indexOf(item.idText);
            if (index < 0) {
                records.add(item);
                entries.add(item.idText);
            } else {
                records.set(item, index);
            }
        }
        save();
    }

    /** Drops the record of a clip id and saves the store. */
    public final void removeItem(String idText) {
        synchronized (records) {
            int index = entries.indexOf(idText);
            if (index >= 0) {
                records.remove(index);
                entries.remove(index);
            }
        }
        save();
    }

    public final void writeData(DataOutputStream out) throws IOException {
        Object[] items = records.toArray();
        out.writeInt(items.length);
        for (int i = 0; i < items.length; i++) {
            byte[] bytes = ((DownloadItem) items[i]).serialize();
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    public final void readOldData(DataInputStream in) throws IOException {
        readData(in);
    }

    public final void readData(DataInputStream in) throws IOException {
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            DownloadItem item = new DownloadItem();
            item.deserialize(bytes);
            records.add(item);
            entries.add(item.idText);
        }
    }

    public final String getStoreName() { return "Clips"; }

    public final int getVersion() { return 1; }

    public final void logError(Throwable t, String msg) {
        AppContext.showLog(msg);
    }
}
