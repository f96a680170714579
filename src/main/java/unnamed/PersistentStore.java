/*
 * Keeps a subclass's data in a one-record RMS store, where record 1 holds a version int followed
 * by whatever writeData emits. Loading resets the store when the record count is not exactly one.
 * Otherwise it reads the data through readData when the version matches; an older version goes
 * through readOldData and is then rewritten in the current format, and a newer one is left alone.
 * Every read, reset and save locks on this object.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class PersistentStore 
{
	/**
	 * Access mode used for every openRecordStore call; the two-argument constructor sets it before
	 * load runs.
	 */
	private int authMode = 0;

	public PersistentStore() {
		this(true, RecordStore.AUTHMODE_PRIVATE);
	}
	
	/**
	 * With init true, load runs inside this constructor, before subclass field initializers but
	 * after authMode takes the argument. The store name and read methods must not depend on
	 * subclass fields.
	 */
	public PersistentStore(boolean init, int authmode) {
		this.authMode = authmode;
		if(init) {
			this.load();
		}
	}

	public final void load() {
		System.gc();
		readStore();
	}
	
	private final void readStore() {
		synchronized(this) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(this.getStoreName(), true, this.authMode, false);
				// A new store has no records, and any other count but one is unexpected; both are
				// reset, which leaves one record holding freshly saved data.
				if (store.getNumRecords() != 1) {
					this.resetStore(store);
					return;
				}

				// Failure throws exception to outer
				byte[] dataInput = store.getRecord(1);
				if (dataInput == null) { // New store
					return;
				}
				DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(dataInput));
				
				// The leading int is the version that save wrote.
				int storedVersion = inputStream.readInt();
				// After readOldData, resetStore rewrites the store through save at the current
				// version, so an upgrade happens only once.
				if (storedVersion < this.getVersion()) {
					try {
						this.readOldData(inputStream);
					} catch (IOException e) {
						this.logError(e, "readOldData failed");
					}
					this.resetStore(store);
				} else if (storedVersion == this.getVersion()) { 
					
					try {
						this.readData(inputStream);
					} catch (IOException e) {
						this.logError(e, "readData failed");
					}
				
					inputStream.close();
					store.closeRecordStore();
				}
				// Ignore future versions
			} catch (Exception e) {
				// Any corrupt store will be closed and reset.
				this.logError(e, "Failed to read");
				// store is null when the open itself failed; resetStore accepts that.
				this.resetStore(store);
			}
		}
	}

	
	private void resetStore(RecordStore store) {
		synchronized(this) {
			try {
				if (store != null) {
					store.closeRecordStore();
				}

				// Deleting and recreating leaves exactly one record, so save's setRecord(1) has a
				// target.
				RecordStore.deleteRecordStore(this.getStoreName());

				store = RecordStore.openRecordStore(this.getStoreName(), true, this.authMode, false);
				store.addRecord(null, 0, 0); // empty record 1, filled in by save()
				store.closeRecordStore();

				this.save();
			} catch (RecordStoreException e) {
				this.logError(e, "Failed to reset");
			}
		}
	}

	public final void save() {
		synchronized(this) {
			RecordStore store = null;
			// If the open fails, resetStore rebuilds the store and itself calls save; Java
			// monitors are reentrant, so the nested lock on this does not block.
			try {
				store = RecordStore.openRecordStore(this.getStoreName(), true, this.authMode, false);
			} catch (RecordStoreException e2) {
				// recreate the store, then retry the open
				resetStore(null);
				try {
					store = RecordStore.openRecordStore(this.getStoreName(), true, this.authMode, false);
				} catch (RecordStoreException e) {
					this.logError(e, "Failed to open for write");
					return;
				}
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream outputStream = new DataOutputStream(baos);
			byte[] dataOutput;
			try {
				// The version goes first, mirroring the readInt at the start of readStore.
				outputStream.writeInt(this.getVersion());
				this.writeData(outputStream);
			} catch (IOException e1) {
				this.logError(e1, "Failed to get data for write");
			}

			dataOutput = baos.toByteArray();
			try {
				store.setRecord(1, dataOutput, 0, dataOutput.length);
			} catch (RecordStoreException e) {
				this.logError(e, "Failed to write");
			}
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {
				this.logError(e, "Failed to close after write");
			}
		}
	}

	/**
	 * Must return the same name on every call, since load, save and reset each look it up.
	 */
	public abstract String getStoreName();
	
	/**
	 * Compared with the stored version: lower goes to readOldData, equal goes to readData, higher
	 * is ignored.
	 */
	public abstract int getVersion();

	public abstract void writeData(DataOutputStream outputStream) throws IOException;

	public abstract void readData(DataInputStream inputStream) throws IOException;
	
	public abstract void readOldData(DataInputStream inputStream) throws IOException;
	
	public abstract void logError(Throwable t, String string);
}
