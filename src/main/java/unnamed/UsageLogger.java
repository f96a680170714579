/*
 * Buffers usage events as comma-separated lines and writes them to per-session text files under
 * Navigator.rootDir. log builds each entry in a shared StringBuffer. Once the navigator context is
 * ready, it flushes on every 20th entry or on exit, and creates the session file through
 * open(true) the first time one is needed. openFile, writeLine and closeFile append to the file
 * named by fileName. open also deletes the oldest session file when more than ten exist, and
 * buildUrl derives an upload address from a file's first entry.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class UsageLogger
{
    /**
     * Holds pending entries not yet written; it is null after each flush and log recreates it
     * lazily.
     */
    private StringBuffer buffer = null;

    public static String filePrefix = "mivilor_userdata_";
    
    private static UsageLogger instance = null;
    
    /**
     * Counts the log calls that pass the early filters, and drives the flush on every 20th entry
     * and the size check on every 500th.
     */
    private int entryCount = 0;
    
    /**
     * Holds the URL of the current session file; it stays empty until open(true) runs.
     */
    public static String fileName = "";
    
    private static FileConnection file = null;
    
    private static OutputStream output = null;
    
    public static UsageLogger getInstance()
    {
        if (instance == null)
        {
            instance = new UsageLogger();
        }
    
        return instance;
    }

    /**
     * With create set, pending entries are flushed to the current file before fileName moves to a
     * new session file. Otherwise the target is mivilor-log.txt.
     */
    public final void open(boolean create)
    {
        String url;

        if (create)
        {
            // Pending entries belong to the previous session, so they are written before fileName
            // changes.
            flush();
            
            fileName = url = Navigator.rootDir + buildFileName();    
        }
        else
        {
            url = Navigator.rootDir + "mivilor-log.txt";
        }

        try
        {
            file = (FileConnection)Connector.open(url, 
                Connector.READ_WRITE);

            // An existing mivilor-log.txt becomes vr-backup.txt, and any earlier backup is deleted
            // first. I/O errors here are swallowed.
            if (file.exists() && (create != true))
            {
            	FileConnection backup;
                backup = (FileConnection)Connector.open(Navigator.rootDir 
                   + "vr-backup.txt", Connector.READ_WRITE);
            	
            	if (backup.exists()) backup.delete();
            	
            	backup.close();
            	
                file.rename("vr-backup.txt");
            }    
            else
            {
                file.create();
            }

            file.close();
        }
        catch (IOException ioe) {}  

        // Each session file opens with the six header lines and is then hidden.
        if (create) 
        {
            writeLine(buildHeader(), fileName);
            ContactMediaStore.setHidden(fileName, true);            
        }
        
        // This runs after either branch. The count includes the new file, so with eleven session
        // files the oldest one is deleted and ten remain.
        String[] filesData = findOldest();
        
        int count = Integer.parseInt(filesData[0]);
        
        if (count > 10)
        {
            ContactMediaStore.deleteFile(filesData[1]);
        }
    }
    
    private static String buildHeader()
    {
        StringBuffer buf = new StringBuffer("USER-ID");
        buf.append(':').append(' ').append(LoginSettings.getLoginName()).append("\n");
        buf.append("LANG").append(':').append(' ').append(RequestEncoder.toLocaleTag(AppContext.getAppProperty2("Language"))).append("\n");
        buf.append("PLATFORM").append(':').append(' ').append(System.getProperty("microedition.platform")).append("\n");
        buf.append("VERSION").append(':').append(' ').append(AppContext.getAppProperty2("MIDlet-Version")).append("\n");
        buf.append("TIMEZONE").append(':').append(' ').append(AppContext.getDatePart(new Date(), 7)).append("\n");
        buf.append("START");

        return buf.toString();
    }
    
    private static String buildFileName()
    {
        final String name = LoginSettings.getLoginName();
        final Date date = new Date();

        StringBuffer buf = new StringBuffer(filePrefix);

        // The login name is cut to its first 12 characters, and the date part for code 6 has each
        // ':' replaced by '-'.
        buf.append(name.length() > 12 ? name.substring(0, 12) : name);

        buf.append('_').append(AppContext.getDatePart(date, 5));
        buf.append('-').append(AppContext.getDatePart(date, 4));
        buf.append('-').append(AppContext.getDatePart(date, 3));
        buf.append('_').append(String.valueOf(AppContext.getDatePart(date, 6)).replace(':', '-'));

        buf.append(".txt");
        
        return buf.toString();
    }
    
    private static String[] findOldest()
    {
        String[] res = new String[2];
        FileConnection connection = null;

        // The scan keeps the file with the smallest lastModified. An exception ends the scan
        // silently and keeps the best file found so far. The result is "" when no file was
        // checked.
        long oldest = Long.MAX_VALUE;
        String oldestEntry = "";
        String url;
        
        ClipList files = listFiles();

        int total = files.size;
        
        try
        {
            for (int i = 0; i < total; i++)
            {
                url = (String)files.get(i);
    
                connection = (FileConnection)Connector.open(url);
            
                if (connection.lastModified() < oldest)
                {
                    oldestEntry = connection.getURL();
                    oldest = connection.lastModified();
                }
                
                if (connection != null)
                {
                    connection.close();
                }
            }
        }
        catch (Exception e) {}
         
        // The result is {file count as text, URL of the oldest file}, and open parses the count.
        res[0] = String.valueOf(total);
        res[1] = oldestEntry;
        
        return res;
    }
    
    public static ClipList listFiles()
    {
        FileConnection dir = null;

        ClipList list = new ClipList();
        
        try
        {
            dir = (FileConnection)Connector.open(Navigator.rootDir);
            String name  = "", path = "";
            // The second argument includes hidden files, which matters because open(true) hides
            // each session file.
            Enumeration e = dir.list(filePrefix + '*', true);

            while (e.hasMoreElements()) 
            {
                name = (String)e.nextElement();
                path = Navigator.rootDir + name;

                list.add(path);
            }

            if (dir != null)
            {
                dir.close();
            }
        }
        catch (Exception e) {}
        
        return list;
    }
    
    private static void openFile(String url)
    {
        try
        {
            file = (FileConnection)Connector.open(url, 
                 Connector.READ_WRITE);

            if (file.exists())
            {
                // Opening the stream at the current size appends instead of overwriting.
                output = file.openOutputStream(file.fileSize());
            }
            else
            {
                file.create();
                output = file.openOutputStream();
            }
        }
        catch (Exception e) {}
    }
    
    private static void closeFile()
    {
        try
        {
            if (file.isOpen())
            {
                output.close();
                file.close();
            }
        }
        catch (IOException ioe) {}    
    }
    
    /**
     * writeLine is synchronized because openFile and closeFile work through the static file and
     * output fields.
     */
    private synchronized void writeLine(String content, String url)
    {
    	try
    	{
    		if ((url != null) && (url != ""))
    	    {
    	        openFile(url);
    	        PrintStream ps = new PrintStream(output);
    	            
    	        // println ends the content with a line separator, which is why log leaves off the
    	        // final newline of a flushed entry.
    	        ps.println(content);
    	        closeFile();
    	    }
    	}
    	catch (Exception e) {}
    }
    
    public final void log(String opCode, String[] params, 
       String[] values, String[] results)
    {
        // Entries are dropped when usage logging is off, and PAGE_VIEWED or BUTTON_CLICKED events
        // without their required arrays are dropped before they are counted.
        if (!AppContext.isUsageLogging()) 
        	return;

        if ((opCode == "PAGE_VIEWED") 
         && (values == null))
        {
            return;
        }

        if ((opCode == "BUTTON_CLICKED") 
           && ((results == null) || (values == null)))
        {
            return;
        }
        
        Date now = null;

        // Timestamps are shifted by the server's offset when a server is known, so entries follow
        // server time.
        if (AppContext.getServer() != null)
        {
            now = new Date(new Date().getTime() 
               + AppContext.getServer().getOffsetMillis());
        }
        else
        {
            now = new Date();
        }
        
        if (buffer == null) buffer = new StringBuffer();
        
        buffer.append(AppContext.getDatePart(now, 5));
        buffer.append('-');
        buffer.append(AppContext.getDatePart(now, 4));
        buffer.append('-');
        buffer.append(AppContext.getDatePart(now, 3));
        buffer.append(' ');
        buffer.append(AppContext.getDatePart(now, 6));
        
        buffer.append(',');
        buffer.append(opCode);
        
        // Each element of params, values and results adds a comma, and null elements are left
        // empty, so params {"A", null} add ",A,".
        if (params != null)
        {
            for (int i = 0; i < params.length; i++)
            {
                buffer.append(',');
                
                if (params[i] != null)
                {
                    buffer.append(params[i]);
                }
            }    
        }
        
        if (values != null)
        {
            for (int i = 0; i < values.length; i++)
            {
                buffer.append(',');
                
                if (values[i] != null)
                {
                    buffer.append(values[i]);
                }
            }    
        }
        
        if (results != null)
        {
            for (int i = 0; i < results.length; i++)
            {
                buffer.append(',');
                
                if (results[i] != null)
                {
                    buffer.append(results[i]);
                }
            }    
        }
        
        // Entries 0, 20, 40 and so on, and any exit, are written out once the context is ready,
        // and the first such write creates the session file. Otherwise the entry gets a newline
        // and waits in the buffer.
        if (Navigator.getContext().isReady() 
           && ((entryCount % 20 == 0) || (opCode == "EXIT_REQUESTED")))  
        {
            if (fileName.equals("")) open(true);
            flush();
        }
        else
        {
            buffer.append("\n");
        }
        
        // On entries 0, 500, 1000 and so on, except an exit, a session file above 50000 bytes
        // raises event 76, which carries the list of session files.
        if ((entryCount % 500 == 0) 
         && (opCode != "EXIT_REQUESTED")
         && (!fileName.equals("")
         && (ContactMediaStore.fileSize(fileName) > 50000)))
        {
            AppContext.dispatchEvent(new ServerEvent
              (76, new Object[] {UsageLogger.listFiles(), Boolean.FALSE}));
        }
        
        entryCount++; 
    }

    public final void flush()
    {
        // Nothing is written while no session file is named, and the buffer is kept until one is.
        if ((buffer != null) && (fileName != ""))
        {
            writeLine(buffer.toString(), fileName);
            buffer = null;
        }
    }
    
    public static String buildUrl(String fileName)
    {
        String status = LoginSettings.getLogUrl();
        String userID = LoginSettings.getLoginName();
        
        // Without a log address or a login name there is nothing to build, so null is returned.
        if (status.equals("") || userID.equals(""))
        {
            return null;
        }

        final String USER_ID = "user";
        final String LOG_START = "start";

        StringBuffer url = new StringBuffer(status);
        
        url.append('?');
        url.append(USER_ID);
        url.append('=');
        url.append(userID);
        url.append('&');
        url.append(LOG_START);
        url.append('=');

        String firstEntry = ContactMediaStore.readLine(fileName, 6);
        String part = null;
        String stamp = null;
        
        int idx = firstEntry.indexOf(",");
        
        if(idx != -1)
        {
            stamp = firstEntry.substring(0, idx);
            part = stamp.replace(':', '-');
            part = part.replace(' ', '_');
            part = part.trim();

            url.append(part);
        }

        return url.toString();
    }
}
