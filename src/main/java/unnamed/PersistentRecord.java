/*
 * Keeps a subclass's state in one record of a named record store, stored as a 4-byte version
 * followed by the subclass's serialized fields. Loading sends a matching version to readData and
 * an older one to readOldData; after an older version, resetStore recreates the store and save
 * writes the current format. All store access runs under this object's monitor, and failures go to
 * logError instead of being thrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class PersistentRecord
{
  /**
   * Authorization mode used for every openRecordStore call; the no-argument constructor passes
   * AUTHMODE_PRIVATE.
   */
  private int authMode;

  public PersistentRecord()
  {
    this(true, RecordStore.AUTHMODE_PRIVATE);
  }

  public PersistentRecord(boolean load, int authMode)
  {
    this.authMode = authMode;
    if (load)
      load();
  }

  public final void load()
  {
    System.gc();
    readStore();
  }
  
  public abstract String getStoreName();
  
  public abstract int getVersion();
  
  public abstract void writeData(DataOutputStream out) throws IOException;
  
  public abstract void readData(DataInputStream in) throws IOException;
  
  public abstract void readOldData(DataInputStream in) throws IOException;

  public abstract void logError(Throwable e, String message);

  private final void readStore()
  {
    RecordStore store = null;

    synchronized (this)
    {
      try
      {
        store = RecordStore.openRecordStore(getStoreName(), true,
                                             authMode, false);
        // Any count other than exactly one, including zero in a freshly created store, rebuilds
        // the store from the object's current fields.
        if (store.getNumRecords() != 1)
        {
          resetStore(store);
          return;
        }
        byte[] data = store.getRecord(1);
        if (null == data)
        {
          return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // The first int is the version that save wrote; for example, a stored 2 with getVersion()
        // returning 3 runs readOldData, and resetStore then rewrites the record as version 3.
        int version = in.readInt();
        if (version < getVersion())
        {
          try
          {
            readOldData(in);
          }
          catch (IOException e)
          {
            logError(e, "readOldData failed");
          }
          resetStore(store);
        }
        else if (version == getVersion())
        {
          try
          {
            readData(in);
          }
          catch (IOException e)
          {
            logError(e, "readData failed");
          }
          in.close();
          store.closeRecordStore();
        }
      }
      catch (Exception e)
      {
        logError(e, "Failed to read");
        // A failure while opening or parsing replaces the stored record with the current in-memory
        // state.
        resetStore(store);
        return;
      }
    }
  }

  private void resetStore(RecordStore store)
  {
    synchronized (this)
    {
      try
      {
        // Null here comes from save after its open failed, or from readStore when openRecordStore
        // threw.
        if (null != store)
          store.closeRecordStore();
        RecordStore.deleteRecordStore(getStoreName());
        RecordStore newStore = RecordStore.openRecordStore(getStoreName(),
            true, authMode, false);
        // The first record added to a new store gets ID 1, which save's setRecord(1, ...) relies
        // on.
        newStore.addRecord(null, 0, 0);
        newStore.closeRecordStore();
        // The monitor is reentrant, so this nested save does not block while readStore or
        // resetStore holds the lock.
        save();
      }
      catch (RecordStoreException e)
      {
        logError(e, "Failed to reset");
      }
    }
  }

  public final void save()
  {
    RecordStore store = null;

    synchronized (this)
    {
      try
      {
        store = RecordStore.openRecordStore(getStoreName(), true, authMode, false);
      }
      catch (RecordStoreException e)
      {
        // When opening fails, the store is rebuilt, which already writes once through the nested
        // save, and is then opened again for this write.
        resetStore(null);
        try
        {
          store = RecordStore.openRecordStore(getStoreName(), true, authMode, false);
        }
        catch (RecordStoreException e2)
        {
          logError(e2, "Failed to open for write");
          return;
        }
      }
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bos);
      try
      {
        out.writeInt(getVersion());
        writeData(out);
      }
      catch (IOException e)
      {
        logError(e, "Failed to get data for write");
      }
      // If writeData threw, whatever bytes were written before the failure are still stored.
      byte[] data = bos.toByteArray();
      try
      {
        store.setRecord(1, data, 0, data.length);
      }
      catch (RecordStoreException e)
      {
        logError(e, "Failed to write");
      }
      try
      {
        store.closeRecordStore();
      }
      catch (RecordStoreException e)
      {
        logError(e, "Failed to close after write");
      }
    }
  }

}
