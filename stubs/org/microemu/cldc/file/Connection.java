/*
 * Stand-in for MicroEmulator's handler of file:// URLs, the phone's file system. It opens the same
 * connections, except that list(filter, includeHidden) applies the filter, as JSR-75 says and as
 * the app relies on ("*~" temporary files, the usage log's "prefix*"); MicroEmulator 2.0.4 ignores
 * it and lists every file.
 */
package org.microemu.cldc.file;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation
{
    public static final String PROTOCOL = "file://";

    public static final int CONNECTIONTYPE_SYSTEM_FS = 0;

    private static int connectionType = CONNECTIONTYPE_SYSTEM_FS;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
    {
        if (!name.startsWith(PROTOCOL))
        {
            throw new IOException("Invalid Protocol " + name);
        }
        return new FilteredFileConnection(null, name.substring(PROTOCOL.length()), null);
    }

    static int getConnectionType()
    {
        return connectionType;
    }

    static void setConnectionType(int type)
    {
        connectionType = type;
    }

    /** A file connection whose list applies the filter: '*' stands for any characters */
    static final class FilteredFileConnection extends FileSystemFileConnection
    {
        FilteredFileConnection(String root, String name, FileSystemConnectorImpl connector) throws IOException
        {
            super(root, name, connector);
        }

        public Enumeration list(String filter, boolean includeHidden) throws IOException
        {
            Vector names = new Vector();
            for (Enumeration all = super.list(filter, includeHidden); all.hasMoreElements();)
            {
                String name = (String) all.nextElement();
                if (filter == null || matches(filter, name))
                {
                    names.addElement(name);
                }
            }
            return names.elements();
        }

        private static boolean matches(String filter, String name)
        {
            int star = filter.indexOf('*');
            if (star < 0)
            {
                return filter.equals(name);
            }
            if (!name.startsWith(filter.substring(0, star)))
            {
                return false;
            }
            for (int i = star; i <= name.length(); i++)
            {
                if (matches(filter.substring(star + 1), name.substring(i)))
                {
                    return true;
                }
            }
            return false;
        }
    }
}
