package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 * Form built from three empty spacer strings, the image, a spacer and an endless gauge. That
 * layout puts these items at indexes 0 to 4.
 */
public final class ProgressScreen extends Form implements CommandListener, DisplayProvider {
	/* Private attributes. */
	private static UsageLogger tracker = UsageLogger.getInstance();   /* Shared logger instance */

	/* Public attributes. */
	public Navigator screenController;
	public ImageItem imageItem;
	public Screen progressState;
	public ClipListener listener;
	public Object callbackArg;

	/* Creates a new progress screen showing the given image. */
	public ProgressScreen(Navigator controller, Image image) {
		super("");

		this.screenController = controller;

		/* Create screen items. */
		imageItem = new ImageItem(null, image, ImageItem.LAYOUT_CENTER, null);
		Gauge gauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);

		append("");
		append("");
		append(imageItem);
		append("");
		append(gauge);

		addCommand(AppContext.dismissCommand);
		setCommandListener(this);
	}

	/**
	 * Handle user actions over this screen.
	 */
	public final void commandAction(Command cmd, Displayable disp) {
		// Commands are ignored while the form is not on screen.
		if (isShown()) {
			tracker.log("BUTTON_CLICKED", null, screenController.screenName(disp), Navigator.buildParams(cmd, null, "PROGRESS_SCREEN"));
			if (cmd == AppContext.dismissCommand) {
				// The listener receives callbackArg. Without a listener, dismiss returns to START.
				if (listener != null) {
					listener.onClipDone(callbackArg);
				} else {
					screenController.handleEvent(ServerEvent.START);
				}
			} else if (cmd == AppContext.exitCommand) {
				/* Exit application. */
				screenController.handleEvent(ServerEvent.NONE);
			}
		}
	}

	/**
	 * Retrieve Displayable interface of this screen.
	 *
	 * @return Displayable reference.
	 */
	public final Displayable toDisplayable() {
		return this;
	}

	/**
	 * Display given text in the receiving screen.
	 *
	 * @param isTitle Title when true, body when false.
	 * @param value   Given text string.
	 */
	public final void setMessage(boolean isTitle, String value) {
		try {
			// Index 5 holds the body text appended by this method. Deleting it first keeps a
			// single message. The exception when no message exists yet is ignored on purpose.
			delete(5);
		} catch (IndexOutOfBoundsException io) {
		}
		if (isTitle)
			setTitle(value);
		else {
			// A body message clears the title, and a title call removes any previous body.
			setTitle("");
			append(value);
		}
	}
}
