package unnamed;

public final class Buddy implements FriendListener {
    public String idText;
    public int userId;
    public int groupId;
    public long lastSeen;
    public String displayName;
    public String label;
    public String avatarUrl;
    public boolean selected;

    // the sixth argument is not stored
    public Buddy(int id, int gid, long ls, String disp, String lbl, String _dummy_, String av) {
        userId = id;
        groupId = gid;
        lastSeen = ls;
        displayName = disp;
        label = lbl;
        avatarUrl = av;
        // Decimal form of the id, so 42 gives "42".
        idText = String.valueOf(id);
    }

    public final String getLabel() {
        return label;
    }
}
