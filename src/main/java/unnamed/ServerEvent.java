package unnamed;

/**
 * Defines an enqueable application event.
 */
public final class ServerEvent
{
	/**
	 * Predefined events are shared instances with public mutable fields, so marking one handled or
	 * changing its payload affects every user of that constant.
	 */
	public static final ServerEvent NONE = new ServerEvent( 0, null );
	public static final ServerEvent START = new ServerEvent( 1, null );
	public static final ServerEvent CANCEL = new ServerEvent( 23, null );
	public static final ServerEvent ERROR = new ServerEvent( 12, null );
	public static final ServerEvent BUDDY_STATUS = new ServerEvent( 3, null );
	public static final ServerEvent CLIP_SELECTED = new ServerEvent( 4, null );
	public static final ServerEvent RETRY = new ServerEvent( 13, null );
	public static final ServerEvent INSERT_CLIP = new ServerEvent( 44, null );
	public static final ServerEvent PAUSE = new ServerEvent( 22, null );
	public static final ServerEvent REFRESH = new ServerEvent( 20, null );
	public static final ServerEvent RESUME = new ServerEvent( 24, null );
	public static final ServerEvent EVENT_41 = new ServerEvent( 41, null );
	public static final ServerEvent SHOW_CLIPS_LIST = new ServerEvent( 6, null );
	/**
	 * This is the only predefined event with nonzero flags; all others have flags 0.
	 */
	public static final ServerEvent FLAGGED_EVENT = new ServerEvent( 48, null, 0x1 );
	/**
	 * Same code 20 as REFRESH; handlers that compare codes cannot tell these two apart.
	 */
	public static final ServerEvent POST_UPLOAD_CLIP = new ServerEvent( 20, null );
	public static final ServerEvent SWITCH_VIEW = new ServerEvent( 30, null );
	public static final ServerEvent REMOVE_INBOX_ITEMS = new ServerEvent( 33, null );
	public static final ServerEvent INBOX_COUNT = new ServerEvent( 36, null );
	public static final ServerEvent COLLECTION_REMOVED = new ServerEvent( 37, null );
	public static final ServerEvent EXIT = new ServerEvent( 51, null );
	public static final ServerEvent CLIPS_LIST = new ServerEvent( 11, null );
	public static final ServerEvent SESSION_OPTIONS = new ServerEvent( 31, null );
	public static final ServerEvent INBOX_CHANGED = new ServerEvent( 49, null );

	static
	{
		new ServerEvent( 9, null );
		new ServerEvent( 4, null );
		new ServerEvent( 14, null );
		new ServerEvent( 54, null );
	}

	/** Event code. */
	public int code;
	/** Event data. */
	public Object payload;
	/** Flags associated with the event code. */
	public int flags;
	/** Indicates if the event has already been processed by a handler or not */
	public boolean handled;

	/**
	 * Default constructor.
	 */
	public ServerEvent()
	{
	}

	/**
	 * Create a new ServerEvent with the specified code and payload without flags.
	 *
	 * @param eventId the event code
	 * @param data the event data
	 */
	public ServerEvent( int eventId, Object data )
	{
		this.code = eventId;
		this.payload = data;
	}

	/**
	 * Create a new ServerEvent with the specified code, payload and flags.
	 *
	 * @param eventId the event code
	 * @param data the event data
	 * @param flags the event flags
	 */
	public ServerEvent( int eventId, Object data, int flags )
	{
		this( eventId, data );
		this.flags = flags;
	}

	/**
	 * Marks the event as handled.
	 */
	public final void markHandled()
	{
		this.handled = true;
	}

}
