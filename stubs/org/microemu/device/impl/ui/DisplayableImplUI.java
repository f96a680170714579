/*
 * Stand-in for MicroEmulator's commands of a screen, the phone's soft keys and menu. It keeps the
 * commands in priority order and shows them in the one menu that MicroEmulator's CommandManager
 * holds, as MicroEmulator 2.0.4 does, except that changes are made one at a time: on a phone the
 * app adds and removes commands from its network and download threads while the screen paints,
 * and MicroEmulator's shared menu list breaks (IndexOutOfBoundsException) under that.
 */
package org.microemu.device.impl.ui;

import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;

public class DisplayableImplUI implements DisplayableUI
{
    /** The one menu is changed by one thread at a time */
    private static final Object menu = new Object();

    protected Displayable displayable;

    private final Vector commands = new Vector();

    protected DisplayableImplUI(Displayable displayable)
    {
        this.displayable = displayable;
    }

    public void addCommandUI(CommandUI cmd)
    {
        synchronized (menu)
        {
            if (commands.contains(cmd))
            {
                return;
            }
            int i = 0;
            while (i < commands.size()
                    && cmd.getCommand().getPriority() >= ((CommandUI) commands.elementAt(i)).getCommand().getPriority())
            {
                i++;
            }
            commands.insertElementAt(cmd, i);
            if (displayable.isShown())
            {
                updateCommands();
            }
        }
    }

    public void removeCommandUI(CommandUI cmd)
    {
        synchronized (menu)
        {
            commands.removeElement(cmd);
            if (displayable.isShown())
            {
                updateCommands();
            }
        }
    }

    public void setCommandListener(CommandListener listener)
    {
    }

    public void hideNotify()
    {
    }

    public void showNotify()
    {
        synchronized (menu)
        {
            updateCommands();
        }
    }

    public void invalidate()
    {
    }

    public Vector getCommandsUI()
    {
        return commands;
    }

    private void updateCommands()
    {
        CommandManager.getInstance().updateCommands(getCommandsUI());
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        DisplayAccess display = access == null ? null : access.getDisplayAccess();
        if (display != null)
        {
            display.repaint();
        }
    }
}
