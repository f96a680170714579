/*
 * Stand-in for MicroEmulator's CommandManager: the phone's soft keys and the one menu of the
 * commands that the soft keys can't hold. It does what MicroEmulator 2.0.4's does, except that a
 * command picked in the menu runs after the return to the screen. MicroEmulator queues the return
 * (Display.setCurrent) and runs the command at once, so that an alert which the command shows with
 * Display.setCurrent(Alert, Displayable), such as About on the main canvas, is covered again by the
 * screen under it. Here the command is queued behind the return, on the same queue
 * (Display.callSerially). The row picked is read before the return: MicroEmulator reads it after,
 * when the return may already have built the menu again, and then its first row (Exit) runs.
 */
package org.microemu.device.impl.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.ui.CommandUI;

public class CommandManager
{
    public static final Command CMD_MENU = new Command("Menu", Command.EXIT, 0);

    private static final Command CMD_BACK = new Command("Back", Command.BACK, 0);

    private static final Command CMD_SELECT = new Command("Select", Command.OK, 0);

    private static final CommandManager instance = new CommandManager();

    private List menuList;

    /** The command of each row of the menu */
    private Vector menuCommands = new Vector();

    /** The screen that the menu was opened over */
    private Displayable previous;

    private final CommandListener menuListener = new CommandListener()
    {
        public void commandAction(Command c, Displayable d)
        {
            final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            final Displayable screen = previous;
            boolean select = c == CMD_SELECT || c == List.SELECT_COMMAND;
            // The row is read before the return, as the screen's return builds the menu again
            final Command picked = select ? (Command) menuCommands.elementAt(getMenuList().getSelectedIndex()) : null;
            display.setCurrent(screen);
            if (select)
            {
                display.getDisplay().callSerially(new Runnable()
                {
                    public void run()
                    {
                        display.commandAction(picked, screen);
                    }
                });
            }
        }
    };

    public static CommandManager getInstance()
    {
        return instance;
    }

    /** The menu key: the menu is shown over the current screen */
    public void commandAction(Command command)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        previous = display.getCurrent();
        display.setCurrent(getMenuList());
    }

    /**
     * Puts the commands (in priority order, as DisplayableImplUI keeps them) on the soft keys; when
     * they are more than the keys, one key is the menu key and the menu holds those left over.
     */
    public void updateCommands(Vector commands)
    {
        Vector buttons = DeviceFactory.getDevice().getSoftButtons();
        int keys = 0;
        for (Enumeration e = buttons.elements(); e.hasMoreElements();)
        {
            SoftButton button = (SoftButton) e.nextElement();
            if (button.getType() == SoftButton.TYPE_COMMAND)
            {
                button.setCommand(null);
                keys++;
            }
        }
        if (commands == null)
        {
            return;
        }
        Vector left = new Vector();
        for (int i = 0; i < commands.size(); i++)
        {
            left.addElement(((CommandUI) commands.elementAt(i)).getCommand());
        }
        boolean menu = left.size() > keys;
        if (menu)
        {
            left.insertElementAt(CMD_MENU, 0);
        }
        // First the keys meant for a command's type, then any free key
        fillKeys(buttons, left, true);
        fillKeys(buttons, left, false);
        // A key that is not drawn also lends its command to a drawn key that has none
        for (Enumeration e = buttons.elements(); e.hasMoreElements();)
        {
            SoftButton hidden = (SoftButton) e.nextElement();
            if (hidden.getType() == SoftButton.TYPE_COMMAND && hidden.getPaintable() == null && hidden.getCommand() != null)
            {
                SoftButton free = freeKey(buttons, null, true);
                if (free != null)
                {
                    free.setCommand(hidden.getCommand());
                }
            }
        }
        if (menu)
        {
            List list = getMenuList();
            list.deleteAll();
            for (int i = 0; i < left.size(); i++)
            {
                list.append(((Command) left.elementAt(i)).getLabel(), null);
            }
            menuCommands = left;
        }
    }

    /** Gives each command, in order, a free key (one meant for its type, if typed), and takes it off the list */
    private void fillKeys(Vector buttons, Vector commands, boolean typed)
    {
        for (int i = 0; i < commands.size(); i++)
        {
            SoftButton key = freeKey(buttons, typed ? (Command) commands.elementAt(i) : null, false);
            if (key != null)
            {
                key.setCommand((Command) commands.elementAt(i));
                commands.removeElementAt(i--);
            }
        }
    }

    /** A command key with no command: meant for the type of command if one is given, drawn if asked */
    private SoftButton freeKey(Vector buttons, Command command, boolean drawn)
    {
        for (Enumeration e = buttons.elements(); e.hasMoreElements();)
        {
            SoftButton button = (SoftButton) e.nextElement();
            if (button.getType() == SoftButton.TYPE_COMMAND && button.getCommand() == null
                    && (command == null || button.preferredCommandType(command)) && (!drawn || button.getPaintable() != null))
            {
                return button;
            }
        }
        return null;
    }

    private List getMenuList()
    {
        if (menuList == null)
        {
            menuList = new List("Menu", List.IMPLICIT);
            menuList.addCommand(CMD_BACK);
            menuList.addCommand(CMD_SELECT);
            menuList.setCommandListener(menuListener);
        }
        return menuList;
    }
}
