// Stand-in for the phone's contact book (JSR-75 PIM) list type, for running under MicroEmulator.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    void close() throws PIMException;

    Enumeration items() throws PIMException;

    Enumeration items(PIMItem matchingItem) throws PIMException;

    boolean isSupportedField(int field);

    int stringArraySize(int stringArrayField);

    boolean isSupportedArrayElement(int stringArrayField, int arrayElement);
}
