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
    RecordStore record = null;

    synchronized (this)
    {
      try
      {
        record = RecordStore.openRecordStore(getStoreName(), true,
                                             authMode, false);
        if (record.getNumRecords() != 1)
        {
          resetStore(record);
          return;
        }
        byte[] data = record.getRecord(1);
        if (null == data)
        {
          return;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bis);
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
          resetStore(record);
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
          record.closeRecordStore();
        }
      }
      catch (Exception e)
      {
        logError(e, "Failed to read");
        resetStore(record);
        return;
      }
    }
  }

  private void resetStore(RecordStore record)
  {
    synchronized (this)
    {
      try
      {
        if (null != record)
          record.closeRecordStore();
        RecordStore.deleteRecordStore(getStoreName());
        RecordStore record2 = RecordStore.openRecordStore(getStoreName(),
            true, authMode, false);
        record2.addRecord(null, 0, 0);
        record2.closeRecordStore();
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
    RecordStore record = null;

    synchronized (this)
    {
      try
      {
        record = RecordStore.openRecordStore(getStoreName(), true, authMode, false);
      }
      catch (RecordStoreException e)
      {
        resetStore(null);
        try
        {
          record = RecordStore.openRecordStore(getStoreName(), true, authMode, false);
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
      byte[] data = bos.toByteArray();
      try
      {
        record.setRecord(1, data, 0, data.length);
      }
      catch (RecordStoreException e)
      {
        logError(e, "Failed to write");
      }
      try
      {
        record.closeRecordStore();
      }
      catch (RecordStoreException e)
      {
        logError(e, "Failed to close after write");
      }
    }
  }

}
