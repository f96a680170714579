package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/** Shows buddy requests, incoming messages and server-sent alerts */
public final class MessageAlert implements CommandListener, ItemCallback {
    public MIDlet midlet;

    private static UsageLogger tracker = UsageLogger.getInstance();
    private static LocalizedStrings strings = LocalizedStrings.getInstance();

    // ActionAlert keeps track of which of these are currently added
    private final Command acceptCommand;
    private final Command rejectCommand;
    private final Command ignoreCommand;
    private final Command okCommand;
    /**
     * Same object as AppContext.okCommand. commandAction matches commands by identity and tests
     * okCommand first, so the two must stay distinct objects.
     */
    private final Command actionCommand = AppContext.okCommand;

    public ActionAlert alert = new ActionAlert();
    public boolean alertPending;
    public Object[] args;

    private Navigator navigator;
    private Screen pendingScreen; // screen to go back to
    private Integer pendingId;    // id sent along with pendingScreen
    private ServerEvent pendingEvent; // event sent after the alert is dismissed
    private int requestType;

    public MessageAlert(MIDlet midlet, Navigator navigator) {
        this.midlet = midlet;
        this.navigator = navigator;

        // The shared AppContext command objects are used so the identity checks in commandAction
        // match them.
        acceptCommand = AppContext.addBuddyCommand;
        rejectCommand = new Command(LocalizedStrings.get("CMD_REJECT_BUDDY"), Command.SCREEN, 2);
        ignoreCommand = AppContext.ignoreBuddyCommand;
        okCommand = new Command(LocalizedStrings.get("CMD_OK"), Command.OK, 4);

        // Duplicates are ignored by ActionAlert.addCommand. handleMessage clears these before each
        // message and re-adds only the ones it needs.
        alert.addCommand(acceptCommand);
        alert.addCommand(rejectCommand);
        alert.addCommand(ignoreCommand);
        alert.addCommand(okCommand);
    }

    /** Displays a popup that goes to dest after it is dismissed */
    public final void showAlertThen(String title, String message, Displayable dest) {
        Alert alt = new Alert(title, message, null, null);
        alt.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alt, dest);
    }

    /** Displays an alert popup that goes to dest after it is dismissed */
    public final void showNextAlert(String title, String message, Displayable dest) {
        Alert alt = new Alert(title, message, null, null);
        alt.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alt, dest);
    }

    /** Displays a static popup window without a command listener */
    public final void showAlert(String title, String message) {
        Alert alt = new Alert(title, message, null, null);
        alt.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alt);
    }

    /** Creates an alert window for the given system alert */
    public final void handleMessage(Object[] msg) {
        args = msg;
        // Leaves only the placeholder command, so each message type starts with no commands from
        // the previous message.
        alert.clearCommands();

        // msg[0] must be a String. Codes other than 1, 2, 3 and 5 fill nothing, and the alert is
        // still shown with only the placeholder.
        String type = (String)msg[0];

        // buddy request
        if(type.equals("1")) {
            // Re-arms the one-answer guard used by the accept, reject and ignore commands.
            alert.answered = false;

            StringBuffer sb = new StringBuffer();
            sb.append(StringUtils.replacePlaceholder(LocalizedStrings.get("INBOX_BUDDY_REQUEST"), (String)msg[5]));
            sb.append('\n');
            Object reqLabel = msg[3];
            sb.append(reqLabel != null ? reqLabel : "");

            Object idText = msg[2];
            Object payload = msg[4];
            // commandAction parses element 1 with Integer.parseInt. msg[4] must therefore be a
            // decimal string, or accept and reject throw NumberFormatException.
            alert.payload = new String[] { (String)idText, (String)payload };
            alert.setTitle((String)msg[5]);
            alert.setString(sb.toString());
            alert.addCommand(acceptCommand);
            alert.addCommand(rejectCommand);
            alert.addCommand(ignoreCommand);
        }
        // incoming message
        else if(type.equals("2")) {
            StringBuffer sb = new StringBuffer();
            sb.append(msg[1]);
            sb.append('\n');
            alert.setTitle(LocalizedStrings.get("INCOMING_MESSAGE"));
            alert.setString(sb.toString());
            alert.addCommand(okCommand);
        }
        // action alert
        else if(type.equals("3")) {
            // msg[1] must be an Integer. requestType is kept until the next type 3 message and
            // decides what confirming does.
            requestType = ((Integer)msg[1]).intValue();
            StringBuffer sb = new StringBuffer();
            sb.append(msg[3]);
            Object title = msg[2];
            alert.setTitle(title != null ? (String)title : "");
            alert.setString(sb.toString());
            alert.addCommand(actionCommand);

            if(requestType == 3) {
                pendingEvent = (ServerEvent)msg[4];
            } else if(requestType == 1) {
                if (msg[4] instanceof Screen) {
                    pendingScreen = (Screen)msg[4];
                    pendingId = (Integer)msg[5];
                } else if(pendingScreen == null) {
                    pendingScreen = navigator.currentScreen;
                    pendingId = new Integer(10);
                }
            }
        }
        // server-sent alert with sourceId, title, body, button labels and button actions
        else if(type.equals("5")) {
            alert.sourceId = (String)args[1];

            alert.setTitle((String)args[2]);
            alert.setString((String)args[3]);

            Object[] labels = ((ClipList)args[4]).toArray();
            for(int i = 0, len = labels.length; i < len; i++) {
                // The priority is the button's index. commandAction uses it to pick the entry in
                // commandActions, so the action list needs at least as many entries as the label
                // list.
                alert.addCommand(new Command((String)labels[i], Command.SCREEN, i));
            }

            Object[] actions = ((ClipList)args[5]).toArray();
            alert.commandActions = new String[actions.length];
            for(int i = 0, len = actions.length; i < len; i++) {
                alert.commandActions[i] = (String)actions[i];
            }
        }

        alert.setCommandListener(this);
        try {
            Displayable current = Display.getDisplay(midlet).getCurrent();
            // Another Alert on screen is not replaced. alertPending records that this one is
            // waiting.
            if(current instanceof Alert && current != alert) {
                alertPending = true;
                return;
            }
            // Already showing this alert, so nothing is dispatched again.
            if(Display.getDisplay(midlet).getCurrent() == alert) return;
            navigator.handleEvent(new ServerEvent(18, null));
        }
        catch(IllegalArgumentException iae) {
            // An IllegalArgumentException from the display is treated like a busy display.
            alertPending = true;
        }
    }

    public final void commandAction(Command cmd, Displayable d) {
        if(cmd == acceptCommand) {
            // Accept buddy request
            tracker.log("BUTTON_CLICKED", null, navigator.screenName(navigator.currentDisplayable), Navigator.buildParams(cmd, null, ((String[])alert.payload)[0]));

            // Only the first of accept, reject or ignore acts on a request. Later presses are
            // still logged above but then return here.
            if(!alert.answered) {
                alert.answered = true;
            } else {
                return;
            }

            AppContext.markItemDeleting(Integer.parseInt(((String[])alert.payload)[1]));
            AppContext.dispatchEvent(new ServerEvent(22, alert.payload));
            dismiss();
        } else if(cmd == rejectCommand) {
            // Reject buddy request
            tracker.log("BUTTON_CLICKED", null, navigator.screenName(navigator.currentDisplayable), Navigator.buildParams(cmd, null, ((String[])alert.payload)[0]));

            if(!alert.answered) {
                alert.answered = true;
            } else {
                return;
            }
            AppContext.markItemDeleting(Integer.parseInt(((String[])alert.payload)[1]));
            AppContext.dispatchEvent(new ServerEvent(23, alert.payload));
            dismiss();
        } else if(cmd == ignoreCommand) {
            // Ignore buddy request
            tracker.log("BUTTON_CLICKED", null, navigator.screenName(navigator.currentDisplayable), Navigator.buildParams(cmd, null, ((String[])alert.payload)[0]));

            if(!alert.answered) {
                alert.answered = true;
            } else {
                return;
            }
            AppContext.dispatchEvent(new ServerEvent(24, null));
            dismiss();
        }
        // dismiss inbox alert
        else if(cmd == okCommand) {
            AppContext.dispatchEvent(new ServerEvent(45, null));
            dismiss();
        }
        // action alert confirmed
        else if(cmd == actionCommand) {
            if(requestType == 1) {
                AppContext.dispatchEvent(ServerEvent.FLAGGED_EVENT);
                AppContext.sendEvent(
                    new ServerEvent(25, new Object[] {
                        pendingScreen, pendingId
                    })
                );
                // Cleared so the next type 3 message without a Screen falls back to the current
                // screen.
                pendingScreen = null;
                pendingId = null;
            } else if(requestType == 2){
                navigator.goBack();
            } else if(requestType == 3) {
                AppContext.dispatchEvent(ServerEvent.FLAGGED_EVENT);
                // pendingEvent is not cleared. A later confirm with requestType 3 sends it again
                // unless a new message replaced it.
                if(pendingEvent != null)
                    AppContext.sendEvent(pendingEvent);
            }
        } else if(!alert.sourceId.equals("")) {
            // Reached only for server-sent alerts, whose sourceId is non-empty.
            String url = alert.commandActions[cmd.getPriority()];
            AppContext.dispatchEvent(
                new ServerEvent(63, new Object[] {
                    alert.sourceId,
                    new Integer(cmd.getPriority())
            }, 1));
            // If url, launch in a web launcher
            if(url.startsWith("LAUNCH_URL")) {
                boolean launched = true;
                try {
                    // Skips the prefix plus one separator character. For example, "LAUNCH_URL|abc"
                    // yields "abc".
                    midlet.platformRequest(url.substring("LAUNCH_URL".length() + 1));
                }
                catch(ConnectionNotFoundException cnfe) {
                    tracker.log(
                        "ERROR",
                        new String[] {
                            "NETWORK_CONNECTION",
                            new StringBuffer(AppContext.getCellInfo()).append(';').append(cnfe.getClass().getName()).append(';').append(url.substring("LAUNCH_URL".length() + 1)).toString()
                        },
                        null,
                        null
                    );
                    // Returning here leaves the alert neither reset nor dismissed.
                    AppContext.refreshScreen();
                    return;
                }
                catch(SecurityException se) {
                    // A refused launch still resets and dismisses the alert, but schedules no
                    // exit.
                    launched = false;
                }

                if(launched) {
                    if(alert.sourceId.startsWith("UpgradeClient")) {
                        // on an upgrade, schedule the exit
                        AppContext.sendEvent(new ServerEvent(40, new Long(7000)));
                    }
                }
            }

            // Clearing sourceId keeps leftover server buttons from re-entering this branch before
            // the next clearCommands.
            alert.reset();
            dismiss();
            AppContext.dispatchEvent(ServerEvent.FLAGGED_EVENT);
        }
    }

    /** Hands the display back to the alert's owner or the default screen */
    private void dismiss() {
        // With no screen under an alert, the display is not handed to anyone.
        if(!AppContext.getServer().screensUnderAlerts.isEmpty()) {
            if(alert.owner != null)
                navigator.handleEvent(new ServerEvent(19, alert.owner));
            else
                navigator.handleEvent(ServerEvent.ERROR);
        }
    }

    /** Same as Alert but with the ability to clear all commands */
    public final class ActionAlert extends Alert implements DisplayProvider {
        public String sourceId = "";
        public Object payload;
        private ClipList commands;
        public String[] commandActions;
        /** The item that owns this alert */
        public DisplayProvider owner;
        /**
         * Kept so the alert is never left with zero commands.
         */
        private Command placeholderCommand = new Command("", Command.OK, 20);
        /** Set once a buddy request has been answered */
        public boolean answered;

        public ActionAlert() {
            super(null, null, null, AlertType.INFO);
            // the placeholder is kept while no other command is added
            super.addCommand(placeholderCommand);
            commands = new ClipList(5);
            commands.add(placeholderCommand);
            setTimeout(Alert.FOREVER);
        }

        public final void addCommand(Command cmd) {
            if(!commands.contains(cmd)) {
                commands.add(cmd);
                super.addCommand(cmd);
                try {
                    // Remove placeholder command if present
                    if(commands.size == 2)
                        removeCommand(placeholderCommand);
                }
                catch(Exception e) {
                }
            }
        }
        
        public final void removeCommand(Command cmd) {
            commands.remove(cmd);
            // Removing the last real command brings the placeholder back before the platform
            // removal.
            if(commands.isEmpty())
                addCommand(placeholderCommand);
            super.removeCommand(cmd);
        }

        public final void clearCommands() {
            int len = commands.size;
            // Always removes the front entry. Example: [accept, reject, close] ends as
            // [placeholder]. With only [placeholder], the last pass stops, so it survives.
            for(int i = 0; i < len; i++) {
                if(i == len - 1)
                    if(commands.get(0) == placeholderCommand) break;
                removeCommand((Command)commands.get(0));
            }
        }

        public final Displayable toDisplayable() {
            return this;
        }

        public final void reset() {
            sourceId = "";
            commandActions = null;
            payload = null;
        }
    }
}
