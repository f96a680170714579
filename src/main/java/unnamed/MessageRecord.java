/*
 * Holds one message's fields, all public and mutable and set by the constructor except flagged,
 * which starts false.
 */
package unnamed;

/**
 * Message record which holds message contents.
 */
public final class MessageRecord implements DownloadListener
{
	public int

	type;

	public int

	count;

	public long

	timestamp;

	public String

	title;

	public String

	text;

	public String

	sender;

	public String

	summary;

	public boolean

	flagged;

	public MessageRecord(int type, int count, long timestamp, String title, String message, String UUID,
			String smsSender)
	{
		this.type = type;
		this.count = count;
		this.timestamp = timestamp;
		this.title = title;
		this.text = message;
		this.sender = smsSender;
		// summary starts as the type in decimal, so type 7 gives "7".
		this.summary = String.valueOf(type);
	}

	public final String getText()
	{
		return text;
	}
}
