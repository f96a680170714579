// Stand-in for the phone's contact book (JSR-75 PIM), for running under MicroEmulator.
//
// The contacts live in memory, loaded from a plain text file named by the system property
// pim.contacts (e.g. -Dpim.contacts=/path/contacts.txt). The file is read once, when the app
// first opens the contact list. Every commit() and removeContact() rewrites the whole file
// (UTF-8), so the result can be seen there; comment lines are not kept. Without the property
// the book starts empty and nothing is written; a missing file starts empty and is created on
// the first change.
//
// File format: one contact a line; blank lines and lines starting with '#' are skipped.
//   name;number[;number...][;key=value...]
//   - name: the given name (element NAME_GIVEN of Contact.NAME); may be empty.
//   - a part without '=' is a phone number (Contact.TEL) with attribute ATTR_MOBILE (16).
//   - key=value adds one value; key is a field name or a field number, optionally followed by
//     /attributes (decimal), e.g. tel/8=+4681234567 is a home number. Field names:
//       tel, email, formatted_name, nickname, note, org, photo_url, title, uid, url,
//       photo (bytes in base64), family (element NAME_FAMILY of Contact.NAME), category.
//     The phone's extended contact fields 16777216, 16777217, 16777218 (plain text, e.g. the
//     file URL of a ringtone or video) are written by number.
//   - in names and values write \; for ';', \\ for '\' and \n for a line break.
// Example:
//   Anna;+46701234567;tel/8=+4681234567;family=Berg
//   Bob;+15551234567;16777218=file:///root1/bob.3gp
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

final class StandInContactList implements ContactList {
    static final String PROPERTY = "pim.contacts";

    // Value types, numbered as PIMItem's BINARY, STRING and STRING_ARRAY in the specification.
    static final int BINARY = 0;
    static final int STRING = 4;
    static final int STRING_ARRAY = 5;

    private static final String[] NAMES = {"email", "formatted_name", "nickname", "note", "org",
        "photo", "photo_url", "tel", "title", "uid", "url"};
    private static final int[] IDS = {103, 105, 107, 108, 109, 110, 111, 115, 116, 117, 118};
    private static final int EXTENDED_FIRST = 16777216;
    private static final int EXTENDED_LAST = 16777218;

    private static final Object LOCK = new Object();
    private static List<StandInContact> stored; // committed contacts, in file order

    private boolean closed;

    StandInContactList() {
        synchronized (LOCK) {
            if (stored == null) {
                stored = load();
            }
        }
    }

    /** The value type of a supported field, or -1. */
    static int typeOf(int field) {
        if (field == Contact.NAME) return STRING_ARRAY;
        if (field == Contact.PHOTO) return BINARY;
        if (field >= EXTENDED_FIRST && field <= EXTENDED_LAST) return STRING;
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i] == field) return STRING;
        }
        return -1;
    }

    public boolean isSupportedField(int field) {
        return typeOf(field) >= 0;
    }

    public int stringArraySize(int stringArrayField) {
        if (stringArrayField != Contact.NAME) throw new IllegalArgumentException("not a string array field");
        return 5;
    }

    public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
        return stringArrayField == Contact.NAME
            && (arrayElement == Contact.NAME_FAMILY || arrayElement == Contact.NAME_GIVEN);
    }

    public Contact createContact() {
        return new StandInContact(this);
    }

    public Enumeration items() throws PIMException {
        return items(null);
    }

    public Enumeration items(PIMItem matchingItem) throws PIMException {
        synchronized (LOCK) {
            checkOpen();
            Vector<StandInContact> result = new Vector<StandInContact>();
            for (StandInContact c : stored) {
                if (matchingItem == null || c.matches((StandInContact) matchingItem)) {
                    StandInContact copy = new StandInContact(this);
                    copy.copyValuesFrom(c);
                    copy.origin = c;
                    result.addElement(copy);
                }
            }
            return result.elements();
        }
    }

    public void removeContact(Contact contact) throws PIMException {
        synchronized (LOCK) {
            checkOpen();
            StandInContact c = (StandInContact) contact;
            if (c.origin == null || !stored.remove(c.origin)) {
                throw new PIMException("contact is not in the list", PIMException.GENERAL_ERROR);
            }
            c.origin = null;
            save();
        }
    }

    public void close() throws PIMException {
        synchronized (LOCK) {
            checkOpen();
            closed = true;
        }
    }

    void commit(StandInContact c) throws PIMException {
        synchronized (LOCK) {
            checkOpen();
            StandInContact target = c.origin;
            if (target == null || !stored.contains(target)) {
                target = new StandInContact(this);
                stored.add(target);
            }
            target.copyValuesFrom(c);
            c.origin = target;
            save();
        }
    }

    private void checkOpen() throws PIMException {
        if (closed) throw new PIMException("list is closed", PIMException.LIST_CLOSED);
    }

    // ---- the contacts file ----

    private static List<StandInContact> load() {
        List<StandInContact> list = new ArrayList<StandInContact>();
        String path = System.getProperty(PROPERTY);
        if (path == null || !new File(path).exists()) return list;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.trim().length() > 0 && !line.startsWith("#")) list.add(parse(line));
            }
        } catch (IOException e) {
            System.err.println("contacts file " + path + ": " + e);
        }
        return list;
    }

    private static StandInContact parse(String line) {
        StandInContact c = new StandInContact(null);
        List<String> parts = split(line);
        String[] name = new String[5];
        name[Contact.NAME_GIVEN] = unescape(parts.get(0));
        for (int i = 1; i < parts.size(); i++) {
            String part = parts.get(i);
            int eq = part.indexOf('=');
            if (eq < 0) {
                if (part.trim().length() > 0) c.add(Contact.TEL, Contact.ATTR_MOBILE, unescape(part.trim()));
                continue;
            }
            String key = part.substring(0, eq).trim();
            String value = unescape(part.substring(eq + 1));
            int attrs = 0;
            int slash = key.indexOf('/');
            if (slash >= 0) {
                attrs = Integer.parseInt(key.substring(slash + 1));
                key = key.substring(0, slash);
            }
            if (key.equals("family")) {
                name[Contact.NAME_FAMILY] = value;
            } else if (key.equals("category")) {
                c.categories.add(value);
            } else {
                int field = fieldId(key);
                if (typeOf(field) == BINARY) c.add(field, attrs, Base64.getDecoder().decode(value.trim()));
                else if (typeOf(field) == STRING) c.add(field, attrs, value);
                else System.err.println("contacts file: unknown field " + key);
            }
        }
        if (name[0] != null || name[1].length() > 0) {
            if (name[1].length() == 0) name[1] = null;
            c.add(Contact.NAME, 0, name);
        }
        return c;
    }

    private static void save() throws PIMException {
        String path = System.getProperty(PROPERTY);
        if (path == null) return;
        try (Writer w = new OutputStreamWriter(new FileOutputStream(path), "UTF-8")) {
            w.write("# name;number[;number...][;key=value...]  (written by the contact book stand-in)\n");
            for (StandInContact c : stored) {
                w.write(format(c));
                w.write('\n');
            }
        } catch (IOException e) {
            throw new PIMException("cannot write " + path + ": " + e, PIMException.GENERAL_ERROR);
        }
    }

    private static String format(StandInContact c) {
        String given = "";
        StringBuilder rest = new StringBuilder();
        for (int field : c.getFields()) {
            for (StandInContact.Value v : c.values(field)) {
                if (field == Contact.NAME) {
                    String[] name = (String[]) v.data;
                    if (name[Contact.NAME_GIVEN] != null) given = name[Contact.NAME_GIVEN];
                    if (name[Contact.NAME_FAMILY] != null) rest.append(";family=").append(escape(name[Contact.NAME_FAMILY]));
                } else if (field == Contact.TEL && v.attrs == Contact.ATTR_MOBILE) {
                    rest.append(';').append(escape((String) v.data));
                } else {
                    rest.append(';').append(fieldName(field));
                    if (v.attrs != 0) rest.append('/').append(v.attrs);
                    rest.append('=');
                    if (v.data instanceof byte[]) rest.append(Base64.getEncoder().encodeToString((byte[]) v.data));
                    else rest.append(escape((String) v.data));
                }
            }
        }
        for (String category : c.categories) rest.append(";category=").append(escape(category));
        return escape(given) + rest;
    }

    private static int fieldId(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) return IDS[i];
        }
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String fieldName(int field) {
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i] == field) return NAMES[i];
        }
        return String.valueOf(field);
    }

    /** Splits at each ';' not preceded by a backslash; the parts keep their escapes. */
    private static List<String> split(String line) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '\\') {
                i++;
            } else if (ch == ';') {
                parts.add(line.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(line.substring(start));
        return parts;
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace(";", "\\;").replace("\r", "").replace("\n", "\\n");
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < s.length()) {
                ch = s.charAt(++i);
                if (ch == 'n') ch = '\n';
            }
            sb.append(ch);
        }
        return sb.toString();
    }
}
