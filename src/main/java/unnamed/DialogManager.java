/*
 * Shows alerts for the MIDlet and turns their commands into application events. The simple show
 * methods each build a fresh Alert, while showRequest refills one shared CommandAlert from a
 * parameter array whose first element picks a buddy request ("1"), an incoming message ("2"), a
 * typed notice ("3") or a dialog with custom buttons and actions ("5"). commandAction is
 * registered as the shared alert's listener. It answers the alert's commands by enqueuing or
 * sending UiEvents through AppGlobals or the controller, then calls refreshAlert to post which
 * screen should follow. State left by showRequest, such as requestType, the pending target and
 * message, and the alert's data, owner and urls, is read back when the user picks a command, and
 * the next showRequest overwrites it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.ClientApp.AppHost;

/**
 * Manager of dialogs to be displayed on screen.
 * 
 * @see UiEvent
 */
public final class DialogManager implements CommandListener, UiCommands
{
    /**
     * MIDlet.
     */
    public MIDlet

	midlet;

	/**
	 * Receives posted UiEvents and supplies the current screen and the home screen.
	 */
	private AppHost

	controller;

	/**
	 * Parameters of the current dialog.
	 */
	public Object[]

	params;

    /**
     * Current alert.
     */
    public CommandAlert

	alert = new CommandAlert();

    /**
     * Set when a request arrives while another Alert is on screen, or when the display calls throw
     * IllegalArgumentException; this class never clears it.
     */
    public boolean

	deferred;

	/**
	 * Kind of the last type "3" request, read when defaultCommand fires: 1 sends the pending
	 * target, 2 goes home and 3 sends the pending message.
	 */
	private int

	requestType;

    /**
     * Yes/Accept command in buddy request.
     */
    private final Command

	acceptCommand;

    /**
     * No/Reject command in buddy request.
     */
    private final Command

	rejectCommand;

    /**
     * Later command in buddy request.
     */
    private final Command

	laterCommand;

    /**
     * OK command.
     */
    private final Command

	okCommand2;

    /**
     * Command added to type "3" dialogs.
     */
    private final Command

	defaultCommand = searchCommand;

    /**
     * Target to display on screen.
     */
    private ScreenView

	pendingTarget;

    /**
     * Code sent along with the pending target.
     */
    private Integer

	pendingCode;

    /**
     * Message event UI pending to be sent.
     */
    private UiEvent

	pendingMessage;

	public DialogManager(MIDlet midlet, AppHost controller)
	{
		this.midlet = midlet;
        this.controller = controller;
        this.acceptCommand = new Command("Accept", Command.SCREEN, 1);
        this.rejectCommand = new Command("Reject", Command.SCREEN, 2);
        this.laterCommand = new Command("Later", Command.SCREEN, 3);
        this.okCommand2 = new Command("OK", Command.OK, 4);

        // All four are removed again at the start of every showRequest, which then adds back only
        // the ones the request kind needs.
        alert.addCommand(acceptCommand);
        alert.addCommand(rejectCommand);
        alert.addCommand(laterCommand);
        alert.addCommand(okCommand2);
    }

    /**
     * Shows alert.
     * 
     * @param title Title
     * @param message Message
     * @param next Next displayable to return to
     */
    public final void showAlert(String title, String message, Displayable next)
    {
        // A new Alert per call leaves the shared alert and its commands untouched; FOREVER keeps
        // it up until the user dismisses it, after which next is shown.
        Alert alert = new Alert(title, message, null, null);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert, next);
    }

    /**
     * Shows modal alert.
     * 
     * @param title Title
     * @param message Message
     * @param next Next displayable to return to
     */
    public final void showModal(String title, String message, Displayable next)
    {
        Alert alert = new Alert(title, message, null, null);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert, next);
    }

    /**
     * Shows message.
     * 
     * @param title Title
     * @param message Message
     */
    public final void showMessage(String title, String message)
    {
        Alert alert = new Alert(title, message, null, null);
        alert.setTimeout(Alert.FOREVER);
        // With no next displayable given, the screen that was current before the alert comes back
        // when it is dismissed.
        Display.getDisplay(midlet).setCurrent(alert);
    }

    /**
     * Shows timed alert.
     * 
     * @param title Title
     * @param message Message
     * @param next Next displayable to return to
     */
    public final void showTimedAlert(String title, String message, Displayable next)
    {
        Alert alert = new Alert(title, message, null, null);
        // Dismissed on its own after 5000 ms, that is five seconds, unless the user closes it
        // first.
        alert.setTimeout(5000);
        Display.getDisplay(midlet).setCurrent(alert, next);
    }

    /**
     * Shows a dialog described by the given parameters; the first element selects its kind.
     * 
     * @param p Alert request
     */
    public final void showRequest(Object[] p)
    {
    	// The type "5" branch reads its values through this field.
    	this.params = p;
        // Clears the previous request's commands; CommandAlert puts its placeholder back when the
        // last one goes.
        alert.removeAllCommands();

        String kind = (String) p[0];
        if (kind.equals("1"))
        {
            // Reopens the guard that lets only the first Accept, Reject or Later count for this
            // request.
            alert.answered = false;
            StringBuffer message = new StringBuffer();
            message.append(Strings.format("%% asks to be your buddy. ", (String) p[5]));
            message.append('\n');
            // p[3] is optional extra text; null leaves the second line empty.
            message.append(p[3] == null ? "" : p[3]);

            String myPhone = (String) p[2];
            String yourPhone = (String) p[4];

            // data[1], the number from p[4], goes through Integer.parseInt on Accept or Reject, so
            // it must be a decimal integer string.
            alert.data = new String[]{ myPhone, yourPhone };

            alert.setTitle((String) p[5]);
            alert.setString(message.toString());

            alert.addCommand(acceptCommand);
            alert.addCommand(rejectCommand);
            alert.addCommand(laterCommand);
        }
        else if (kind.equals("2"))
        {
            StringBuffer message = new StringBuffer();
            message.append(p[1]);
            message.append('\n');

            alert.setTitle("Incoming message");
            alert.setString(message.toString());

            alert.addCommand(okCommand2);
        }
        else if (kind.equals("3"))
        {
            // p[1] must be an Integer; p[2] is an optional title and p[3] the body.
            requestType = ((Integer) p[1]).intValue();

            StringBuffer text = new StringBuffer();
            text.append(p[3]);

            String title = p[2] == null ? "" : (String) p[2];

            alert.setTitle(title);
            alert.setString(text.toString());
            // Only this one command is added, whatever the type; a type other than 1, 2 or 3 makes
            // it do nothing when chosen.
            alert.addCommand(defaultCommand);

            if (requestType == 3)
            {
                // Each type 3 request overwrites this, even with null.
                pendingMessage = (UiEvent) p[4];
            }
            else if (requestType == 1)
            {
                // A ScreenView in p[4], with its Integer code in p[5], replaces any pending
                // target. Otherwise an already pending target is kept, and with none the
                // controller's current screen is used with code 10.
                if (p[4] instanceof ScreenView)
                {
                    pendingTarget = (ScreenView) p[4];
                    pendingCode = (Integer) p[5];
                }
                else if (pendingTarget == null)
                {
                    pendingTarget = controller.currentScreen;
                    pendingCode = new Integer(10);
                }
            }
        }
        else if (kind.equals("5"))
        {
            // A non-empty owner sends the custom commands to the last branch of commandAction;
            // reset empties it again.
            alert.owner = (String) params[1];
            // title
            alert.setTitle((String) params[2]);
            // string
            alert.setString((String) params[3]);
            // buttons | URLs
            ObjectList buttons = (ObjectList) params[4];
            Object[] lines = buttons.getItems();
            for (int i = 0, n = lines.length; i < n; i++)
            {
                // Each button's priority is its list position, so commandAction finds its action
                // at the same index in urls: with buttons [Open, Close], Close has priority 1 and
                // reads urls[1].
                alert.addCommand(new Command((String) lines[i], Command.SCREEN, i));
            }
            ObjectList urls = (ObjectList) params[5];
            lines = urls.getItems();
            alert.urls = new String[lines.length];
            for (int i = 0, n = lines.length; i < n; i++)
            {
                alert.urls[i] = (String) lines[i];
            }
        }
        
        // The listener is set for every kind, even when the display is left as it is below.
        alert.setCommandListener(this);

        try
        {
            Displayable current = Display.getDisplay(midlet).getCurrent();
            // Another alert on screen is not replaced: the request stays built in the shared alert
            // and is only flagged as deferred.
            if (current instanceof Alert && current != alert)
            {
                // Postpone alarms till user is ready to continue with current screen.
                deferred = true;
                return;
            }

            // When the shared alert is not yet shown, event 28 is posted to the controller rather
            // than setting it current here.
            if (Display.getDisplay(midlet).getCurrent() != alert)
            {
                controller.post(new UiEvent(28, null));
            }
        }
        catch (IllegalArgumentException e)
        {
            // An IllegalArgumentException from these calls also leaves the request deferred.
            deferred = true;
        }
    }

    /**
     * Handles default commands.
     * 
     * @param c Command
     * @param s Parent displayable
     */
    public final void commandAction(Command c, Displayable s)
    {
        // Commands are matched by identity. Accept, Reject and Later share the answered guard, so
        // any press after the first of them returns at once.
        if (c == acceptCommand)
        {
            if (alert.answered)
            {
                return;
            }
            alert.answered = true;

            // Marks the requester's number, data[1], before the reply event carries both numbers
            // in data.
            AppGlobals.markItemSelected(Integer.parseInt(((String[]) alert.data)[1]));

            AppGlobals.enqueueMessage(new UiEvent(22, alert.data));
            refreshAlert();
        }
        else if (c == rejectCommand)
        {
            if (alert.answered)
            {
                return;
            }
            alert.answered = true;

            AppGlobals.markItemSelected(Integer.parseInt(((String[]) alert.data)[1]));

            AppGlobals.enqueueMessage(new UiEvent(23, alert.data));
            refreshAlert();
        }
        else if (c == laterCommand)
        {
            if (alert.answered)
            {
                return;
            }
            alert.answered = true;
            // Later sends no numbers and marks nothing.
            AppGlobals.enqueueMessage(new UiEvent(24, null));
            refreshAlert();
        }
        else if (c == okCommand2)
        {
        	// OK has no answered guard; each press enqueues event 47.
        	AppGlobals.enqueueMessage(new UiEvent(47, null));
            refreshAlert();
        }
        else if (c == defaultCommand)
        {
            if (requestType == 1)
            {
                // The prompt is enqueued before event 36 carries the saved target and code. Both
                // are then cleared, so the next type 1 request without a ScreenView falls back to
                // the current screen.
                AppGlobals.enqueueMessage(UiEvent.PROMPT);
                AppGlobals.sendMessage(new UiEvent(36, new Object[] { pendingTarget,
                        pendingCode }));
                pendingTarget = null;
                pendingCode = null;
            }
            else if (requestType == 2)
            { // home
                controller.showHome();
            }
            else if (requestType == 3)
            { // message
                AppGlobals.enqueueMessage(UiEvent.PROMPT);
                // Sends the event stored by the last type 3 request, if it held one.
                if (pendingMessage != null)
                {
                    AppGlobals.sendMessage(pendingMessage);
                }
            }
        }
        else if (!alert.owner.equals(""))
        {
            // Any other command comes from a type "5" dialog, and its priority is the index of its
            // action.
            String url = (alert.urls[c.getPriority()]);

            // The owner and chosen index are enqueued before any URL is launched, so the choice is
            // reported even when the launch fails.
            AppGlobals.enqueueMessage(new UiEvent(65, new Object[] { alert.owner,
                    new Integer(c.getPriority()) }, 1));

            if (url.startsWith("LAUNCH_URL"))
            {
                boolean success = true;
                try
                {
                	// Skips the marker and the one separator character after it, then hands the
                	// rest to the platform.
                	midlet.platformRequest(url.substring("LAUNCH_URL".length() + 1));
                }
                catch (ConnectionNotFoundException cnfe)
                {
                	// With no handler for the URL, pending work is flushed and the alert is
                	// neither reset nor refreshed.
                	AppGlobals.flushPending();
                	return;
                }
                catch (SecurityException e)
                {
                    // A refused request still resets and refreshes the alert, but skips event 54
                    // below.
                    success = false;
                }

                if (success && alert.owner.startsWith("UpgradeClient"))
                {
                    // Only after a successful launch from an owner starting with UpgradeClient
                    // does event 54 carry a Long of 7000.
                    AppGlobals.sendMessage(new UiEvent(54, new Long(7000)));
                }
            }
            // The owner is emptied so later commands no longer reach this branch.
            alert.reset();
            refreshAlert();
            AppGlobals.enqueueMessage(UiEvent.PROMPT);
        }
    }

    /**
     * Sets next displayable screen after alert to view.
     */
    private void refreshAlert()
    {
        // While the session suppresses alerts, nothing is posted.
        if (AppGlobals.getSessionState().alerts.isSuppressed())
        {
            return;
        }

        // A set listener picks the next screen through event 29; without one the DISCONNECTED
        // event is posted.
        if (alert.listener != null)
        {
            controller.post(new UiEvent(29, alert.listener));
        }
        else
        {
            controller.post(UiEvent.DISCONNECTED);
        }
    }

    /**
     * Custom alert which supports commands with URLs.
     */
    public final class CommandAlert extends Alert implements ScreenSource
    {
    	/**
    	 * Payload.
    	 */
        public Object
    		data;
        
        /**
         * Screen to show after the alert.
         */
        public ScreenSource
    		listener;
        
        /**
         * Owner of the current dialog; empty when there is none.
         */
        public String
    		owner = "";

        /**
         * Actions of the added commands, indexed by command priority.
         */
        public String[]
    		urls;

        /**
         * Placeholder command.
         */
        private Command
    		defaultCommand = new Command("", Command.OK, 20);
        
        /**
         * Available commands.
         */
    	private Vector
        	commands;

        /**
         * Answered buddy request flag.
         */
        public boolean
    		answered;

        /**
         * Creates alert holding only the placeholder command.
         */
        public CommandAlert()
        {
            // commands mirrors what is on the Alert and starts with the placeholder.
            super(null, null, null, AlertType.INFO);

            super.addCommand(defaultCommand);

            commands = new Vector(5);
            commands.addElement(defaultCommand);
            setTimeout(Alert.FOREVER);
        }

        public final void addCommand(Command c)
        {
            // Commands compare by identity, so the same object is added only once, while a new
            // Command with an equal label is still added.
            if (!commands.contains(c))
            {
                commands.addElement(c);
                super.addCommand(c);

                try
                {
                    // Size 2 after the first custom add means only the placeholder was there
                    // before, so it can go; this goes through the overriding removeCommand.
                    if (commands.size() == 2)
                    {
                        // removing default command, if custom added
                        removeCommand(defaultCommand);
                    }
                }
                catch (Exception e)
                {
                }
            }
        }

        public final void removeCommand(Command c)
        {
            commands.removeElement(c);
            // Removing the last command brings the placeholder back before the Alert loses c, so
            // commands is never left empty.
            if (commands.isEmpty())
            {
                addCommand(defaultCommand);
            }
            super.removeCommand(c);
        }

        public final void removeAllCommands()
        {
            int n = commands.size();

            for (int i = 0; i < n; i++)
            {
                // Removes from the front n times, but keeps the placeholder if it is all that is
                // left on the last pass. Example: [Accept, Reject, Later, OK] loses its first
                // three, then OK, which empties commands and re-adds the placeholder.
                if (i == n - 1 && (Command) commands.elementAt(0) == defaultCommand)
                    break;
                removeCommand((Command) commands.elementAt(0));
            }
        }

        /**
         * Lets the alert be passed wherever a ScreenSource is expected.
         */
        public final Displayable asDisplayable()
        {
            return this;
        }

        /**
         * Clears the type "5" owner and actions and the buddy payload; the commands and answered
         * stay as they are.
         */
        public final void reset()
        {
            owner = "";
            urls = null;
            data = null;
        }
    }
}
