package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Asynchronously processes received server messages and sends ServerEvents to the listener.
 */
public final class ServerMessageReader implements Runnable, ItemCallback
{
	private static LocalizedStrings strings = LocalizedStrings.getInstance();

	/**
	 * The minimum server protocol version, parsed once per reader; a non-numeric property value
	 * makes the constructor throw NumberFormatException.
	 */
	private final int mivilorVersion = Integer.parseInt( AppContext.getAppProperty2( "MivilorVersion" ) );
	/**
	 * Only the first MIVILOR_VERSION this reader accepts is compared with mivilorVersion; after it
	 * passes, later messages skip the comparison.
	 */
	private boolean checkVersion = true;
	private boolean running;
	private ClipList messageQueue;
	private Thread readerThread;
	private Storage listener;
	private Hashtable fields;

	/**
	 * Constructor.
	 */
	public ServerMessageReader( Storage listener )
	{
		this.listener = listener;
		this.running = true;
		this.messageQueue = new ClipList();

		this.fields = new Hashtable();
		this.readerThread = new Thread( this );
		// The reader thread starts here, so run() may already be waiting before the constructor
		// returns.
		readerThread.start();
	}

	/**
	 * Queue the specified message, then notify the event handling thread if it was previously empty.
	 */
	public final void enqueue( String message )
	{
		messageQueue.add( message );
		// Only the change from empty to one message wakes the reader. While the queue is
		// non-empty, run() keeps draining it without waiting.
		if (messageQueue.size == 1)
		{
			synchronized (this)
			{
				notify();
			}
		}
	}

	/**
	 * Runnable implementation for the dispatcher thread. Blocks until a new message is added
	 * to the queue, and processes the message once signaled to.
	 */
	public final synchronized void run()
	{
		// The monitor is held for the whole loop and released only inside wait(), so enqueue's
		// notify cannot run while a message is being parsed.
		while (running)
		{
			// Wait for a message to arrive.
			if ( messageQueue.isEmpty() )
			{
				try
				{
					// Wakes on notify from enqueue or on interrupt from stop(). The interrupt is
					// swallowed, and the running flag decides what happens next.
					wait();
				} catch (InterruptedException e) {}
			}

			// Checked again after waking because stop() sets running to false and interrupts. The
			// queue is then empty, so get(0) must not be reached.
			if ( running )
			{
				// Parse the received message.
				parseMessage( (String) messageQueue.get( 0 ) );
				// Removed only after parsing, so the queue stays non-empty during parsing and
				// messages that arrive meanwhile are taken without a wait.
				messageQueue.remove( 0 );
			}
		}
	}

	/**
	 * Parses the specified raw protocol message and invokes the event dispatcher for the client
	 * application when a complete command message has been reassembled.
	 *
	 * @param serverMessage the raw protocol message received from the server
	 * @return <code>true</code> if the message was parsed; <code>false</code> if an error occurred
	 */
	private boolean parseMessage ( String serverMessage )
	{
		String cmdName = "";
		String key = null;

		String value = "";
		String sessionId = null;

		int state = 0;
		// Text before the first line break is never read as a field; parsing starts at that break.
		int start = serverMessage.indexOf( "\n" );
		// Scanning loops test index + 1 < end or index < end, so no index past the last character
		// is ever read.
		int end = serverMessage.length() - 1;

		while (start < end)
		{
			int pos = start;
			int mark = start;

			// The key runs up to the first ':', space, tab, CR or LF; the pre-increment skips the
			// start position itself.
			while (pos + 1 < end)
			{
				pos++;
				if ( -1 != ": \t\n\r".indexOf( serverMessage.charAt( pos ) ) )
				{
					break;
				}
			}
			mark = pos;

			if (pos == -1)
			{
				return false;
			}

			// For the first field, start is the line break itself; afterwards it is the key's
			// first character. trim() removes the break, and intern() makes keys canonical
			// strings.
			key = serverMessage.substring( start, mark ).trim().intern();
			value = "";
			// END_CMD and END_MIVILOR carry no value, so value stays "" for them.
			if ( !isEndMarker( key ) )
			{
				// Skip space characters between key and value.
				pos = mark + 1;
				// The character right after the key delimiter is always skipped before this loop
				// tests anything, so one separator is expected there. Extra spaces or tabs after
				// it are skipped too.
				while (pos + 1 < end)
				{
					pos++;
					if ( -1 == " \t".indexOf( serverMessage.charAt( pos ) ) )
					{
						break;
					}
				}
				mark = pos;

				// Read the value up to the end of the line.
				if ( -1 == "\t\n\r".indexOf( serverMessage.charAt( pos ) ) )
				{
					while (pos + 1 < end)
					{
						pos++;
						if ( -1 != "\t\n\r".indexOf( serverMessage.charAt( pos ) ) )
						{
							break;
						}
					}
				}
				else
				{
					// The value position is already at a line end here, so this loop exits at once
					// and the value is empty.
					while (pos < end)
					{
						if ( -1 != "\t\n\r".indexOf( serverMessage.charAt( pos ) ) )
						{
							break;
						}
						pos++;
					}
				}

				// The value stops before the first tab, CR or LF, so a tab ends a value.
				value = serverMessage.substring( mark, pos );
			}

			// Skip linebreaks/whitespace at the end of the field.
			while (pos + 1 < end)
			{
				pos++;
				if ( -1 == "\t\n\r".indexOf( serverMessage.charAt( pos ) ) )
				{
					break;
				}
			}

			// Example: "DESCRIPTION: 7\nfoo\nbar\nEND_CMD". After "7", pos is on 'f', value
			// becomes "foo\nbar", and pos moves to the following '\n'. The body cannot start
			// with a line break or tab, because those were skipped above.
			if ( isLengthPrefixed( key ) )
			{
				// Process length-prefixed field. E.g. "DESCRIPTION: x\nfoo\nbar\n"
				int length;
				try
				{
					length = Integer.parseInt( value.trim() );
				}
				catch (NumberFormatException e)
				{
					return false;
				}
				// Keeps substring inside the message; a length of 0 gives an empty value.
				if (length < 0 || length > serverMessage.length() - pos)
				{
					return false;
				}
				value = serverMessage.substring( pos, pos + length );
				pos += length;

				// With length 0, pos already points at the next key, so no skipping is needed.
				if (length > 0)
				{
					// Skip linebreaks/whitespace at the end of the multi-line field.
					while (pos < end)
					{
						pos++;
						if ( -1 == "\t\n\r".indexOf( serverMessage.charAt( pos ) ) )
						{
							break;
						}
					}
				}
			}

			// Fields must come in order: MIVILOR_VERSION, SESSION_ID, then any number of CMD ...
			// END_CMD blocks, then END_MIVILOR. Any other key aborts with false, but commands
			// dispatched before that stay dispatched.
			switch (state)
			{
			case 0:
				if ( key.equals( "MIVILOR_VERSION" ) )
				{
					// Report an incompatible server version and stop parsing.
					if (checkVersion && (Integer.parseInt( value ) < mivilorVersion))
					{
						// The error event is posted before returning, so the listener learns the
						// server is too old.
						AppContext.postEventWithData( null, LocalizedStrings.get( "ERR_BAD_MIVILOR_SERVER" ), ServerEvent.NONE );
						return false;
					}
					else if (checkVersion)
					{
						checkVersion = false;
					}
					state = 1;
				}
				else
				{
					// A MIVILOR_VERSION message is expected here. Anything else is invalid protocol.
					return false;
				}
				break;
			case 1:
				// session identifier
				if ( key.equals( "SESSION_ID" ) )
				{
					sessionId = value.intern();
					state = 2;
				}
				else
				{
					return false;
				}
				break;
			case 2:
				// command name or end of message
				if ( key.equals( "CMD" ) )
				{
					// No point in continuing if the command name is invalid.
					cmdName = value.intern();
					// A rejected command stops parsing of the whole message, including any
					// commands after it.
					if ( !listener.acceptCommand( cmdName, sessionId ) )
					{
						return false;
					}
					// Each command starts with an empty field table.
					fields.clear();
					state = 3;
				}
				else
				{
					// Any key other than CMD ends parsing here; the result is true only for
					// END_MIVILOR.
					return key.equals( "END_MIVILOR" );
				}
				break;
			case 3:
				// command fields
				if ( key.equals( "END_CMD" ) )
				{
					// End of command. Dispatch command and continue parsing.
					dispatchCommand( cmdName, fields );
					// clear() only removes table entries; ClipList objects already placed in
					// posted events keep their items.
					fields.clear();
					state = 2;
				}
				else if ( isListKey( key, cmdName ) )
				{
					// Repeated list keys collect their values in arrival order into one ClipList
					// per key name.
					ClipList list;

					// This is a list item contained in a list, so create the new list if necessary.
					if ( fields.containsKey( key ) )
					{
						list = (ClipList)fields.get( key );
					}
					else
					{
						// Add the item to the current message and list.
						list = new ClipList();
						fields.put( key, list );
					}

					list.add( value );
				}
				else
				{
					// Add the key-value pair. If key has already been encountered here, the data
					// integrity can no longer be trusted, so stop parsing.
					if ( fields.containsKey( key ) )
					{
						return false;
					}
					fields.put( key, value );
				}
				break;
			}

			start = pos;
		}

		// A message that ends inside a command leaves its fields unused.
		fields.clear();
		return true;
	}

	/**
	 * Tests whether the value of the specified message field is a length, followed by that many
	 * characters of text which may contain line breaks (e.g. multi-line text descriptions).
	 *
	 * @param fieldName the name of the message field (case sensitive)
	 * @return <code>true</code> if the field should be represented with a length-prefixed format;
	 *         <code>false</code> otherwise
	 */
	private static boolean isLengthPrefixed( String fieldName )
	{
		return fieldName.equals( "TEXT" ) ||
			fieldName.equals( "DESCRIPTION" ) ||
			fieldName.equals( "CONTENT_STR" );
	}

	/**
	 * Tests whether an identifying field name should be interpreted as an item within a list of
	 * objects, instead of an actual field.
	 *
	 * @param fieldName the name of a protocol field to be processed (case sensitive)
	 * @param msgName the name of the command receiving the field
	 * @return <code>true</code> if the field represents a list of item
	 */
	private static boolean isListKey( String fieldName, String msgName )
	{
		return fieldName.equals( "CLIP" ) ||
			fieldName.equals( "CATEGORY" ) ||
			fieldName.equals( "DELETED_ITEM" ) ||
			fieldName.equals( "INBOX_ITEM_DETAILS" ) ||
			(msgName.equals( "CLIP_DETAILS" ) && (fieldName.equals( "FILE_URL" ) || fieldName.equals( "FILE_DURATION" ))) ||
			(msgName.equals( "CLIP_DETAILS" ) && fieldName.equals( "FILE_SIZE" )) ||
			fieldName.equals( "PROPERTY" ) ||
			(msgName.equals( "SHOW_DIALOG" ) && (fieldName.equals( "BUTTON" ) || fieldName.equals( "ACTION" )));
	}

	/**
	 * Tests whether a field marks the end of a command or of the whole message.
	 *
	 * @param fieldName the name of the field (case sensitive)
	 * @return <code>true</code> if the field specified is a "end marker"
	 */
	private static boolean isEndMarker( String fieldName )
	{
		return fieldName.equals( "END_CMD" ) ||
			fieldName.equals( "END_MIVILOR" );
	}

	/**
	 * Creates an event from one of the supported server commands and posts it to the event
	 * queue for processing.
	 *
	 * @param cmdName the name of the received command
	 * @param fields the fields of the received command
	 */
	private void dispatchCommand( String cmdName, Hashtable fields )
	{
		Object eventData;

		if ( cmdName.equals( "ERROR" ) )
		{
			String context = null;

			if ( fields.containsKey( "CONTEXT" ) )
			{
				context = (String)fields.get( "CONTEXT" );
			}

			String code = (String) fields.get( "CODE" );
			String message = (String) fields.get( "MESSAGE" );

			eventData = new String[] { context, code, message };
			listener.post( new ServerEvent( 12, eventData ) );
		}
		else if ( cmdName.equals( "LOGIN_FAILED" ) )
		{
			String context = (String)fields.get( "CONTEXT" );
			String code = (String) fields.get( "REASON" );
			String message = (String) fields.get( "MESSAGE" );

			eventData = new String[] { context, code, message };
			listener.post( new ServerEvent( 43, eventData ) );
		}
		else if ( cmdName.equals( "SESSION_OPTIONS_OK" ) )
		{
			String timestamp = (String) fields.get( "TIMESTAMP" );

			// Store the HTTP session identifier.
			listener.httpSessionId = (String)fields.get( "HTTP_SESSION_ID" );

			// Posted after httpSessionId is stored, so handlers of this event already see the new
			// value.
			listener.post( new ServerEvent( 4, timestamp ) );
		}
		else if ( cmdName.equals( "LOGIN_OK" ) )
		{
			String context = (String)fields.get( "CONTEXT" );

			String[] loginInfo = new String[] { context, (String) fields.get( "USER_ID" ),
				(String) fields.get( "USER_AGENT" ) };

			listener.post( new ServerEvent( 2, loginInfo ) );
		}
		else if ( cmdName.equals( "ACK" ) )
		{
			String context = (String) fields.get( "CONTEXT" );
			String pollInterval = (String) fields.get( "POLL_INTERVAL" );

			eventData = new String[] { context, pollInterval };
			listener.post( new ServerEvent( 56, eventData ) );
		}
		else if ( cmdName.equals( "INSERT_COLLECTION_CLIP_RESULT" ) )
		{
			String context = (String) fields.get( "CONTEXT" );
			String result = (String) fields.get( "MESSAGE" );

			eventData = new String[] { context, result };
			listener.post( new ServerEvent( 44, eventData ) );
		}
		else if ( cmdName.equals( "SEARCH_USERS_RESULT" ) )
		{
			// Ignored.
		}
		else if ( cmdName.equals( "SEARCH_CLIPS_RESULT" ) )
		{
			String context = (String) fields.get( "CONTEXT" );
			String totalResults = (String) fields.get( "TOTAL_RESULTS" );
			String numClips = (String) fields.get( "NUM_CLIPS" );

			eventData = new String[] { context, totalResults, numClips };
			listener.post( new ServerEvent( 26, eventData ) );
		}
		else if ( cmdName.equals( "COUNTRY_INFO" ) )
		{
			// Pass along the retrieved country information.
			String context = (String) fields.get( "CONTEXT" );
			String countryCode = (String) fields.get( "COUNTRY_CODE" );
			String phoneCode = (String) fields.get( "PHONE_CODE" );

			eventData = new String[] { context, countryCode, phoneCode };
			listener.post( new ServerEvent( 80, eventData ) );
		}
		else if ( cmdName.equals( "CATEGORIES_LIST" ) )
		{
			String context = (String) fields.get( "CONTEXT" );
			String categoryId = (String) fields.get( "CATEGORY_ID" );
			String numCats = (String) fields.get( "NUM_CATEGORIES" );
			String modified = (String) fields.get( "LAST_UPDATE" );
			String hasChanged = (String) fields.get( "CHANGED" );

			eventData = new Object[] { context, categoryId, numCats, (ClipList) fields.get( "CATEGORY" ), modified, hasChanged };
			listener.post( new ServerEvent( 18, eventData ) );
		}
		else if ( cmdName.equals( "BUDDY_STATUS" ) )
		{
			String context = (String) fields.get( "CONTEXT" );
			String userId = (String) fields.get( "ID" );
			String relationship = (String) fields.get( "RELATIONSHIP" );
			String presence = (String) fields.get( "PRESENCE" );

			eventData = new String[] { context, userId, relationship, presence };
			listener.post( new ServerEvent( 3, eventData ) );
		}
		else if ( cmdName.equals( "CLIPS_LIST" ) )
		{
			String context = (String) fields.get( "CONTEXT" );
			ClipList clips = (ClipList) fields.get( "CLIP" );

			eventData = new Object[] { context, clips, Boolean.FALSE };
			listener.post( new ServerEvent( 6, eventData ) );
		}
		else if ( cmdName.equals( "CLIP_DETAILS" ) )
		{
			String context = (String) fields.get( "CONTEXT" );
			String clipId = (String) fields.get( "CLIP_ID" );
			String modified = (String) fields.get( "LAST_UPDATE" );
			String acqStatus = (String) fields.get( "ACQUISITION_STATUS" );
			String price = (String) fields.get( "PRICE" );
			String channelId = (String) fields.get( "CHANNEL_ID" );
			String channelIsClip = (String) fields.get( "CHANNEL_REAL_CLIP" );
			// All file values are read by position from the FILE_URL list: 0 file, 1 half, 2
			// media, 3 preview, each the URL of the file in that position of the CLIP_FORMAT
			// (RequestEncoder.getClipFormats). The list needs at least four entries, plus more
			// depending on the flags and device checks below.
			ClipList fileUrls = (ClipList) fields.get( "FILE_URL" );
			String fileUrl = (String) fileUrls.get( 0 );
			String halfUrl = (String) fileUrls.get( 1 );
			String mediaUrl = (String) fileUrls.get( 2 );
			String previewUrl = (String) fileUrls.get( 3 );
			String frameDuration = "", frameUrl = "";
			int arrayIndex = 4;

			// Position 4 is read only with these flag bits set; position 5 is read with flag bits
			// 9, independent of this check.
			if ( (AppContext.getFeatureFlags() & 0x101) != 0 )
			{
				frameDuration = (String) fileUrls.get( 4 );
			}
			if ( (AppContext.getFeatureFlags() & 9) != 0 )
			{
				arrayIndex++;
				frameUrl = (String) fileUrls.get( 5 );
			}

			String announcementUrl = "", thumbnailUrl = "";
			// arrayIndex starts at 4 and becomes 5 if flag bits 9 are set. Example: with those
			// bits, the announcement is at 6 and the thumbnail at 7; without them, the
			// announcement is at 5 and the thumbnail at 6.
			if ( AppContext.isSeries8Device() )
			{
				arrayIndex++;
				announcementUrl = (String) fileUrls.get( arrayIndex );
				arrayIndex++;
				// The thumbnail is optional; it is read only if the list has an entry at that
				// index.
				if (arrayIndex <= fileUrls.size - 1)
				{
					thumbnailUrl = (String)fileUrls.get( arrayIndex );
				}
			}

			String title = (String) fields.get( "TITLE" );

			if ( channelId == null )
			{
				// If channel id is undefined, ensure the channelIsClip flag is unset.
				channelId = "";
				channelIsClip = "";
			}

			eventData = new String[] { context, clipId, fileUrl, halfUrl, mediaUrl, previewUrl, title, frameDuration,
				frameUrl, announcementUrl, price, acqStatus, modified, channelId, channelIsClip, thumbnailUrl };
			listener.post( new ServerEvent( 8, eventData ) );
		}
		else if ( cmdName.equals( "USER_DETAILS" ) )
		{
			String context = (String) fields.get( "CONTEXT" );
			String mivilorName = (String) fields.get( "ID" );
			String firstName = (String) fields.get( "FIRST_NAME" );
			String lastName = (String) fields.get( "LAST_NAME" );
			String phoneNumber = (String) fields.get( "PHONE_NUMBER" );
			String nickname = (String) fields.get( "DISPLAY_NAME" );
			String passwordSet = (String) fields.get( "PASSWORD_SET" );
			String isPlaceholderAccount = (String)fields.get( "PLACEHOLDER_ACCOUNT" );

			eventData = new String[] { context, mivilorName, firstName, lastName, phoneNumber, nickname, passwordSet,
					isPlaceholderAccount };
			listener.post( new ServerEvent( 10, eventData ) );
		}
		else if ( cmdName.equals( "INBOX_ITEMS_CHANGED" ) )
		{
			String removedItems = (String) fields.get( "NUM_DELETED_ITEMS" );
			String addedItems = (String) fields.get( "NUM_ADDED_ITEMS" );
			// Both counts must be present and numeric, since Integer.parseInt throws otherwise.
			// Example: 5 added and 2 deleted posts 3.
			int removed = Integer.parseInt( removedItems );
			int added = Integer.parseInt( addedItems );
			Integer netInserted = new Integer( added - removed );

			// The net count is posted before the deleted list.
			listener.post( new ServerEvent( 36, netInserted ) );

			ClipList deleted = (ClipList) fields.get( "DELETED_ITEM" );
			// DELETED_ITEM is absent when the message had no such lines.
			if (deleted != null)
			{
				listener.post( new ServerEvent( 33, deleted ) );
			}
		}
		else if ( cmdName.equals( "INBOX_ITEM_DETAILS" ) )
		{
			String context = (String) fields.get( "CONTEXT" );
			String id = (String) fields.get( "ITEM_ID" );
			String type = (String) fields.get( "TYPE" );
			String timeAdded = (String) fields.get( "TIME_ADDED" );
			String from = (String) fields.get( "FROM" );
			String text = (String) fields.get( "TEXT" );
			String clipId = (String) fields.get( "CLIP_ID" );
			String fullName = (String)fields.get( "FROM_DISPLAY_NAME" );

			eventData = new String[] { context, id, type, timeAdded, from, text, clipId, fullName };
			listener.post( new ServerEvent( 32, eventData ) );
		}
		else if ( cmdName.equals( "UPLOAD_ACK" ) )
		{
			String context = (String)fields.get( "CONTEXT" );
			String clipId = (String) fields.get( "CLIP_ID" );

			listener.post( new ServerEvent( 19, new String[] { context, LocalizedStrings.get( "UPLOAD_COMPLETE" ), clipId } ) );
		}
		else if ( cmdName.equals( "COLLECTION_CLIP_ADDED" ) )
		{
			String context = (String) fields.get( "CONTEXT" );
			String clipId = (String) fields.get( "CLIP_ID" );
			String beforeClipId = (String) fields.get( "BEFORE_CLIP_ID" );

			eventData = new String[] { context, clipId, beforeClipId, null };
			listener.post( new ServerEvent( 29, eventData ) );
		}
		else if ( cmdName.equals( "COLLECTION_CLIP_REMOVED" ) )
		{
			String clipId = (String)fields.get( "CLIP_ID" );
			listener.post( new ServerEvent( 38, clipId ) );
		}
		else if ( cmdName.equals( "LOGOUT_OK" ) )
		{
			String context = (String)fields.get( "CONTEXT" );
			listener.post( new ServerEvent( 58, context ) );
		}
		else if ( cmdName.equals( "RECEIVE_VIDEO_IM" ) )
		{
			// Deliver the received video message to the sending user.
			String from = (String) fields.get( "FROM_BUDDY" );
			String clipId = (String) fields.get( "MIVILOR" );
			String text = (String) fields.get( "TEXT" );

			FriendEntry user = AppContext.getBuddyStore().findUser( from, true) ;

			user.receiveVideoMessage( clipId, text );

		}
		else if ( cmdName.equals( "RECEIVE_IM" ) )
		{
			String from = (String) fields.get( "FROM_BUDDY" );
			String clipId = (String)fields.get( "MIVILOR" );

			AppContext.getBuddyStore().findUser( from, true );
		}
		else if ( cmdName.equals( "SEND_INVITATION_OK" ) )
		{
			String context = (String)fields.get( "CONTEXT" );
			String method = (String)fields.get( "METHOD" );

			listener.post( new ServerEvent( 14, new String[] { context, method } ) );
		}
		else if ( cmdName.equals( "BUDDY_LIST_RESULT" ) )
		{
			String context = (String)fields.get( "CONTEXT" );
			String buddyCount = (String) fields.get( "NUM_BUDDIES" );

			listener.post( new ServerEvent( 5, new String[] { context, buddyCount } ) );
		}
		else if ( cmdName.equals( "INBOX_CONTENTS" ) )
		{
			String context = (String)fields.get( "CONTEXT" );
			String inboxTotalCount = (String) fields.get( "TOTAL_ITEMS" );
			String inboxActiveCount = (String) fields.get( "NUM_ITEMS" );

			listener.post( new ServerEvent( 34, new String[] { context, inboxTotalCount, inboxActiveCount } ) );
		}
		else if ( cmdName.equals( "SHOW_DIALOG" ) )
		{
			// Pass the dialog text, buttons and actions to the listener.
			String dialogId = (String)fields.get( "DIALOG_ID" );
			String title = (String) fields.get( "TITLE" );
			String text = (String)fields.get( "TEXT" );

			listener.postDialog( new ServerEvent( 35, new Object[] { dialogId, title, text, (ClipList)fields.get( "BUTTON" ), (ClipList)fields.get( "ACTION" ) } ) );
		}
		else if ( cmdName.equals( "CLIPS_DETAILS_RESULT" ) || cmdName.equals( "USERS_DETAILS_RESULT" ) )
		{
			// Recognised but produces no event.
			return;
		}
		else if ( cmdName.equals( "DO_ACTION" ) )
		{
			// Ignored.
		}
		else if ( cmdName.equals( "CONFIGURATION" ) )
		{
			// Notify the client that configuration options were received.
			String context = (String)fields.get( "CONTEXT" );
			ClipList properties = (ClipList)fields.get( "PROPERTY" );
			listener.post( new ServerEvent( 50, new Object[] { context, properties } ) );
		}
		else if ( cmdName.equals( "INSTALLATION_RESULT" ) )
		{
			String context = (String)fields.get( "CONTEXT" );
			String phoneNumber = (String)fields.get( "PHONE_NUMBER" );
			String password = (String)fields.get( "PASSWORD" );
			String mivilorName = (String)fields.get( "USER_ID" );

			listener.post( new ServerEvent( 60,
					new String[] { context, phoneNumber, password, mivilorName } ) );
		}
		else if ( cmdName.equals( "CREATE_USER_OK" ) )
		{
			// User registration succeeded. Post the user data that was received from the server.
			String context = (String)fields.get( "CONTEXT" );
			String mivilorName = (String)fields.get( "USER_ID" );
			listener.post( new ServerEvent( 66, new String[] { context, mivilorName } ) );
		}
		else if ( cmdName.equals( "STRING_RESULT" ) )
		{
			String context = (String) fields.get( "CONTEXT" );
			String stringId = (String) fields.get( "ID" );
			String text = (String) fields.get( "TEXT" );

			listener.post( new ServerEvent( 75, new String[] { context, stringId, text } ) );
		}
		else
		{
			// Any command not matched above is only logged; nothing is posted.
			AppContext.showLog( "Unhandled server CMD: " + describeMessage( cmdName, fields ) );
		}
	}

	/**
	 * Expand the specified message for display in the message log screen.
	 *
	 * @param cmdName the name of the command
	 * @param fields the fields of the command
	 * @return the formatted session message
	 */
	private static String describeMessage( String cmdName, Hashtable fields )
	{
		// Fields follow Hashtable enumeration order, not the order they arrived in; list items are
		// appended back-to-back.
		StringBuffer buf = new StringBuffer( cmdName );
		Enumeration fieldNames = fields.keys();
		String nextField;

		while ( fieldNames.hasMoreElements() )
		{
			nextField = (String)fieldNames.nextElement();
			buf.append( "\n->" + nextField + ": " );

			if ( isListKey( nextField, cmdName ) )
			{
				ClipList list = (ClipList)fields.get( nextField );
				Object[] items = list.toArray();
				buf.append( " {\n\t" );

				for (int i = 0, len = items.length; i < len; i++)
				{
					buf.append( (String)items[i] );
				}
			}
			else
			{
				buf.append( (String)fields.get( nextField ) );
			}
		}

		return buf.toString();
	}

	/**
	 * Signals the worker thread to shut down.
	 */
	public final void stop()
	{
		// The queue is cleared and running is set to false before the interrupt, so the woken
		// reader exits instead of parsing. A message being parsed when stop() is called is
		// finished first.
		messageQueue.clear();
		running = false;
		try
		{
			if (readerThread != null && readerThread.isAlive())
			{
				readerThread.interrupt();
			}
		}
		catch ( Exception e ) {}
	}

}
