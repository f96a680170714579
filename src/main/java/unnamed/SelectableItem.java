package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Represents an item that can be displayed in a scrollable lists and selected.
 */
public final class SelectableItem implements FriendListener
{
	private static LocalizedStrings strings = LocalizedStrings.getInstance();

	/** Icon of a checked box. */
	public static Image checkedIcon;
	/** Icon of an unchecked box. */
	public static Image uncheckedIcon;

	public String text;
	public String summary;
	public String value;
	public String path;
	public String mimeType;

	public Boolean selected = Boolean.FALSE;
	public Boolean checkable = Boolean.FALSE;

	/**
	 * If either icon fails to load, the error is only logged and the icon fields may stay null.
	 */
	static
	{
		try
		{
			checkedIcon = Image.createImage( "/checkbox.png" );
			uncheckedIcon = Image.createImage( "/checkbox_clear.png" );
		}
		catch (IOException e)
		{
			AppContext.showLog( "Error loading multi select icon" );
		}
	}

	/**
	 * Instantiate a new SelectableItem with the specified attributes.
	 *
	 * @param text the first part of the displayed text
	 * @param value the second part of the displayed text
	 * @param systemValue the value of the item, also used as its summary
	 * @param checkable the checkable flag
	 */
	public SelectableItem( String text, String value, String systemValue, Boolean checkable )
	{
		this.value = systemValue;
		// Example: text "Tone" and value "5" give "Tone 5".
		this.text = new StringBuffer().append( text ).append( " " ).append( value ).toString();
		this.summary = systemValue;
		// selected stays FALSE whatever checkable is.
		this.checkable = checkable;
	}

	/**
	 * Instantiate a new SelectableItem for a file.
	 *
	 * @param name the displayed text
	 * @param path the file path
	 * @param mimeType the file type
	 * @param fileSize the file size shown in the summary
	 */
	public SelectableItem( String name, String path, String mimeType, long fileSize )
	{
		this.path = path;
		this.mimeType = mimeType;
		this.text = name;
		StringBuffer buf = new StringBuffer();
		// The size is appended as given, directly after the label with no space added. Example:
		// 120 gives the label followed by "120 KB", so the caller must pass kilobytes.
		buf.append( LocalizedStrings.get( "FILE_SIZE" ) );
		buf.append( fileSize );
		buf.append( " KB" );
		this.summary = buf.toString();
	}

	/**
	 * Sets the selected state.
	 *
	 * @param state the new selected state
	 */
	public final void setSelected( boolean state )
	{
		// Convert selected state to a Boolean object.
		selected = (state ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * Returns the displayed text.
	 */
	public final String getLabel()
	{
		return text;
	}

}
