/*
 * Holds one buddy entry: the constructor stores id, type, time added, display name, label and
 * text, and getLabel returns the label.
 */
package unnamed;

public final class Buddy implements FriendListener {
    public String idText;
    public int itemId;
    public int type;
    public long timeAdded;
    public String displayName;
    public String label;
    public String text;
    public boolean deleting;

    // the sixth argument is not stored
    public Buddy(int id, int type, long timeAdded, String displayName, String label, String unused, String text) {
        itemId = id;
        this.type = type;
        this.timeAdded = timeAdded;
        this.displayName = displayName;
        this.label = label;
        this.text = text;
        // idText is the decimal form of id; for example, 42 gives "42".
        idText = String.valueOf(id);
    }

    public final String getLabel() {
        return label;
    }
}
