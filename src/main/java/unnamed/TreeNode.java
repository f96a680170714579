package unnamed;

/**
 * A node in a tree of items, holding child items and data items along with paging counters.
 */
public final class TreeNode implements FriendListener
{

	/** Reference to the parent node. */
	public TreeNode parent;
	/** Child items of the current node */
	public ClipList childItems;
	/** Data items of the current node */
	public ClipList dataItems;
	/** Identifier of the node */
	public int id;
	/** The name of the node */
	public String name;
	/** Paging offset */
	public int pageOffset = 0;
	/** Paging size */
	public int pageSize = 10;
	/** Total number of items the server reports */
	public int totalCount = 0;
	/** Error counter */
	public int errorCount = 0;
	/** Limit given at construction */
	public int limit = 0;
	/** Cursor position */
	public int cursor = 0;
	public int position = 0;
	/** Expanded flag given at construction */
	public boolean expanded = false;
	public boolean loaded = false;

	/**
	 * Construct a TreeNode, linking it to a parent node.
	 *
	 * @param id
	 * @param name
	 * @param parent
	 */
	public TreeNode( int id, String name, TreeNode parent, int limit, boolean expanded )
	{
		this.id = id;
		this.name = name;
		this.parent = parent;
		this.limit = limit;
		this.expanded = expanded;
		childItems = new ClipList();
		dataItems = new ClipList();
	}

	/**
	 * Tests whether the node has neither child items nor data items.
	 *
	 * @return true if both item lists are empty
	 */
	public final boolean isEmpty()
	{
		// True only when both lists are empty.
		return childItems.isEmpty() && dataItems.isEmpty();
	}

	/**
	 * Retrieves the name of the node.
	 *
	 * @return the value of the current instance's "name" field.
	 */
	public final String getLabel()
	{
		return name;
	}

	/**
	 * Resets the paging counters and the total.
	 */
	public final void resetCounters()
	{
		// Restores the construction-time values; limit, position, expanded and loaded are left
		// unchanged.
		pageOffset = 0;
		pageSize = 10;
		totalCount = 0;
		errorCount = 0;
		cursor = 0;
	}

}
