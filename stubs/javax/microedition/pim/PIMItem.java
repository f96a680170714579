// Stand-in for the phone's contact book (JSR-75 PIM) item type, for running under MicroEmulator.
package javax.microedition.pim;

/**
 * Unlike JSR-75's PIMItem, this lacks the set methods, the type constants, removeFromCategory,
 * isModified and getPIMList.
 */
public interface PIMItem {
    int ATTR_NONE = 0;

    int[] getFields();

    int countValues(int field);

    int getAttributes(int field, int index);

    void removeValue(int field, int index);

    String getString(int field, int index);

    void addString(int field, int attributes, String value);

    String[] getStringArray(int field, int index);

    void addStringArray(int field, int attributes, String[] value);

    byte[] getBinary(int field, int index);

    void addBinary(int field, int attributes, byte[] value, int offset, int length);

    int getInt(int field, int index);

    void addInt(int field, int attributes, int value);

    boolean getBoolean(int field, int index);

    void addBoolean(int field, int attributes, boolean value);

    long getDate(int field, int index);

    void addDate(int field, int attributes, long value);

    String[] getCategories();

    void addToCategory(String category) throws PIMException;

    void commit() throws PIMException;
}
