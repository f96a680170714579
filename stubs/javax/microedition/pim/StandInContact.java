// Stand-in for the phone's contact book (JSR-75 PIM): one contact, for running under MicroEmulator.
// Values stay in this object until commit() stores them in the list (and its file).
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StandInContact implements Contact {
    static final class Value {
        final int attrs;
        final Object data; // String, String[] or byte[]; never changed after it is added

        Value(int attrs, Object data) {
            this.attrs = attrs;
            this.data = data;
        }
    }

    private final StandInContactList list;
    /** The stored contact this one was read from or committed to, or null. */
    StandInContact origin;
    private final Map<Integer, List<Value>> fields = new LinkedHashMap<Integer, List<Value>>();
    final List<String> categories = new ArrayList<String>();

    StandInContact(StandInContactList list) {
        this.list = list;
    }

    void copyValuesFrom(StandInContact other) {
        fields.clear();
        for (Map.Entry<Integer, List<Value>> e : other.fields.entrySet()) {
            fields.put(e.getKey(), new ArrayList<Value>(e.getValue()));
        }
        categories.clear();
        categories.addAll(other.categories);
    }

    /** The values of field, after checking that it is supported and of the given type. */
    List<Value> values(int field, int type) {
        int actual = StandInContactList.typeOf(field);
        if (actual < 0) throw new IllegalArgumentException("unsupported field " + field);
        if (actual != type) throw new IllegalArgumentException("field " + field + " has another type");
        return values(field);
    }

    List<Value> values(int field) {
        List<Value> v = fields.get(field);
        if (v == null) {
            v = new ArrayList<Value>();
            fields.put(field, v);
        }
        return v;
    }

    /**
     * Values are appended with no limit per field. JSR-75 lets a list refuse a full field with
     * FieldFullException, which never happens here.
     */
    void add(int field, int attrs, Object data) {
        if (data == null) throw new NullPointerException();
        values(field).add(new Value(attrs, data));
    }

    /** True if every value in pattern is found here, as a case-insensitive substring, with its attributes. */
    boolean matches(StandInContact pattern) {
        for (Map.Entry<Integer, List<Value>> e : pattern.fields.entrySet()) {
            for (Value want : e.getValue()) {
                boolean found = false;
                for (Value have : values(e.getKey())) {
                    found |= (have.attrs & want.attrs) == want.attrs && contains(have.data, want.data);
                }
                if (!found) return false;
            }
        }
        return true;
    }

    private static boolean contains(Object have, Object want) {
        if (want instanceof String) {
            return ((String) have).toLowerCase().contains(((String) want).toLowerCase());
        }
        if (want instanceof String[]) {
            String[] h = (String[]) have, w = (String[]) want;
            for (int i = 0; i < w.length; i++) {
                if (w[i] != null && (h[i] == null || !contains(h[i], w[i]))) return false;
            }
            return true;
        }
        return java.util.Arrays.equals((byte[]) have, (byte[]) want);
    }

    public int[] getFields() {
        int n = 0;
        int[] result = new int[fields.size()];
        for (Map.Entry<Integer, List<Value>> e : fields.entrySet()) {
            if (!e.getValue().isEmpty()) result[n++] = e.getKey();
        }
        return java.util.Arrays.copyOf(result, n);
    }

    public int countValues(int field) {
        return values(field, StandInContactList.typeOf(field)).size();
    }

    public int getAttributes(int field, int index) {
        return values(field, StandInContactList.typeOf(field)).get(index).attrs;
    }

    public void removeValue(int field, int index) {
        values(field, StandInContactList.typeOf(field)).remove(index);
    }

    public String getString(int field, int index) {
        return (String) values(field, StandInContactList.STRING).get(index).data;
    }

    public void addString(int field, int attributes, String value) {
        values(field, StandInContactList.STRING);
        add(field, attributes, value);
    }

    public String[] getStringArray(int field, int index) {
        return ((String[]) values(field, StandInContactList.STRING_ARRAY).get(index).data).clone();
    }

    public void addStringArray(int field, int attributes, String[] value) {
        values(field, StandInContactList.STRING_ARRAY);
        if (value.length != list.stringArraySize(field)) throw new IllegalArgumentException("wrong array size");
        String[] kept = new String[value.length];
        boolean any = false;
        for (int i = 0; i < value.length; i++) {
            if (list.isSupportedArrayElement(field, i) && value[i] != null) {
                kept[i] = value[i];
                any = true;
            }
        }
        if (!any) throw new IllegalArgumentException("no supported element is set");
        add(field, attributes, kept);
    }

    public byte[] getBinary(int field, int index) {
        return ((byte[]) values(field, StandInContactList.BINARY).get(index).data).clone();
    }

    public void addBinary(int field, int attributes, byte[] value, int offset, int length) {
        values(field, StandInContactList.BINARY);
        add(field, attributes, java.util.Arrays.copyOfRange(value, offset, offset + length));
    }

    // No supported field holds numbers, booleans or dates, so these always fail as on a phone
    // that lacks such fields.
    public int getInt(int field, int index) {
        throw new IllegalArgumentException("no int field " + field);
    }

    public void addInt(int field, int attributes, int value) {
        throw new IllegalArgumentException("no int field " + field);
    }

    public boolean getBoolean(int field, int index) {
        throw new IllegalArgumentException("no boolean field " + field);
    }

    public void addBoolean(int field, int attributes, boolean value) {
        throw new IllegalArgumentException("no boolean field " + field);
    }

    public long getDate(int field, int index) {
        throw new IllegalArgumentException("no date field " + field);
    }

    public void addDate(int field, int attributes, long value) {
        throw new IllegalArgumentException("no date field " + field);
    }

    public String[] getCategories() {
        return categories.toArray(new String[categories.size()]);
    }

    public void addToCategory(String category) throws PIMException {
        if (!categories.contains(category)) categories.add(category);
    }

    public void commit() throws PIMException {
        list.commit(this);
    }
}
