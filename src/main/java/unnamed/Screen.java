package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Common interface of the application's screens.
 */
public interface Screen extends DisplayProvider
{

	/**
	 * Acquire a generic Displayable reference that can be used to display the object.
	 *
	 * @return a Displayable instance that can directly activate itself
	 */
	Displayable toDisplayable();

	/**
	 * formId is accepted by every base class here but is not stored or passed on.
	 */
	abstract class BaseScreen extends Form implements Screen
	{

		/**
		 * Constructor.
		 *
		 * @param formId the internal identifier for the screen
		 * @param title
		 */
		public BaseScreen( int formId, String title )
		{
			super( title );
		}

		/**
		 * Acquire a generic Displayable reference that can be used to display the object.
		 *
		 * @return a Displayable instance that can directly activate itself
		 */
		public Displayable toDisplayable()
		{
			return this;
		}

		/**
		 * Removing a command that was never created does nothing, as MIDP specifies for null.
		 */
		public void removeCommand( javax.microedition.lcdui.Command cmd )
		{
			if (cmd != null)
			{
				super.removeCommand( cmd );
			}
		}

	}

	abstract class BaseCanvas extends Canvas implements Screen
	{

		/**
		 * Constructor.
		 *
		 * @param formId the internal identifier for the screen
		 */
		public BaseCanvas( int formId )
		{
			super();
		}

		/**
		 * Acquire a generic Displayable reference that can be used to display the object.
		 *
		 * @return a Displayable instance that can directly activate itself
		 */
		public final Displayable toDisplayable()
		{
			return this;
		}

	}

	abstract class BaseGameCanvas extends GameCanvas implements Screen
	{

		/**
		 * Constructor.
		 *
		 * @param formId the internal identifier for the screen
		 */
		public BaseGameCanvas( int formId )
		{
			// false leaves normal key events enabled for this canvas.
			super( false );
		}

		/**
		 * Acquire a generic Displayable reference that can be used to display the object.
		 *
		 * @return a Displayable instance that can directly activate itself
		 */
		public final Displayable toDisplayable()
		{
			return this;
		}

		/**
		 * The play, stop and hide commands exist only on a device with file access; elsewhere
		 * adding or removing them does nothing.
		 */
		public void addCommand( javax.microedition.lcdui.Command cmd )
		{
			if (cmd != null)
			{
				super.addCommand( cmd );
			}
		}

		public void removeCommand( javax.microedition.lcdui.Command cmd )
		{
			if (cmd != null)
			{
				super.removeCommand( cmd );
			}
		}

	}

	abstract class BaseList extends List implements Screen
	{

		/**
		 * Constructor.
		 *
		 * @param formId the internal identifier for the screen
		 * @param title
		 * @param listType
		 */
		public BaseList( int formId, String title, int listType )
		{
			super( title, listType );
		}

		/**
		 * Acquire a generic Displayable reference that can be used to display the object.
		 *
		 * @return a Displayable instance that can directly activate itself
		 */
		public final Displayable toDisplayable()
		{
			return this;
		}

	}

}
