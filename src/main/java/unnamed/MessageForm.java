/*
 * Untitled form showing one message text, which setText replaces.
 */
package unnamed;

public final class MessageForm extends Screen.BaseScreen
{

	/**
	 * Constructor.
	 */
	public MessageForm( String message )
	{
		super( 1, "" );
		append( message );
	}

	/**
	 * Replaces the shown text.
	 */
	public final void setText( String text )
	{
		// Clears first so the form holds only the new text, not both.
		deleteAll();
		append( text );
	}

}
