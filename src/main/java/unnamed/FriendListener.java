package unnamed;

/** An item that a ListScreen can sort: its sort key. */
public interface FriendListener
{
    public String getLabel();
}
