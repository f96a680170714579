/*
 * Shows contacts as a checkbox list for an origin screen and index set by select. Selectable rows
 * toggle their check mark, while other rows send their value straight away and go back. In Finish
 * mode the checked values are sent together as one event before switching tabs. The dirty flag,
 * cleared by select and set by refresh, decides whether an empty list shows a waiting message or
 * an empty-list message.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class ContactListScreen extends CheckboxListScreen  {
    
    public ScreenView originScreen;
    public int originIndex;
    
    public ContactListScreen(AppHost host,Handler handler) {
        super(host,handler);
    }

    /**
     * Back returns through the navigator; Finish sends event 15 only when something is checked,
     * but always switches to tab 4 and sends event 43 with this screen.
     */
    public final void commandAction(Command command, Displayable screen) {
        Object entity = getSelectedItem();
        ListItem selected=null;
        if (entity!=null) {
            selected = (ListItem) entity;
        }
        if (command == primaryCommand) {
            if (selected != null) {
                onSelect(selected);
            }
            return;
        }
        if (command == UiCommands.backCommand) {
            navigator.back();
            return;
        }
        if (command == UiCommands.finishCommand) {
            Vector entries = collectSelected();
            if (!entries.isEmpty()) {
                AppGlobals.enqueueMessage(new UiEvent(15, entries));
            }
            AppHost.getTabs().setTab(4);
            AppGlobals.sendMessage(new UiEvent(43, this));
        }
        
    }

    /**
     * A null check state counts as unchecked; only the values of rows whose state is true are
     * collected, in list order.
     */
    private Vector collectSelected() {
        Vector entries = new Vector(0,5);
        for (int i=0; i < items.size; i++) {
            ListItem entry = (ListItem) items.get(i);
            if (entry.checked != null && entry.checked.booleanValue()) {
                entries.addElement(entry.value);
            }
        }
        return entries;
    }

    /**
     * Before refresh has run, an empty list is still loading; after it, the list is truly empty
     * and the primary command is removed.
     */
    public final String getEmptyMessage() {
        if (dirty) {
            removeCommand(primaryCommand);
            return "Contact List is empty";
        }
        return "Refreshing...";
    }

    public final void refresh() {
        selectFirst();
        dirty = true;
    }

    public final void keyPressed(int keyCode) {
        // This key bypasses list handling and posts event 36 with the origin screen and index saved
        // by select().
        if (keyCode == -11) {
            host.postEvent(new UiEvent(36  ,
                    new Object[]{
                originScreen,
                new Integer(originIndex),
            }
            ));
            return;
        }
        super.keyPressed(keyCode);
    }

    /**
     * Resets the list for the origin screen. With mode set, Back is replaced by Finish; without it,
     * Back is restored and Finish removed. The primary command is removed and then added last, so it
     * is added once, after the mode commands.
     */
    public final void select(ScreenView origin, int index, boolean mode) {
        dirty = false;
        items.clear();
        originScreen = origin;
        originIndex = index;
        removeCommand(primaryCommand);
        if (mode) {
            removeCommand(UiCommands.backCommand);
            addCommand(UiCommands.finishCommand);
        } else {
            removeCommand(UiCommands.finishCommand);
            addCommand(UiCommands.backCommand);
        }
        addCommand(primaryCommand);
        reset();
    }

    /**
     * Every row is repainted after a choice; a row whose check state is null becomes checked on
     * its first selection.
     */
    public final void onSelect(Object entity) {
        ListItem selected = (ListItem) entity;
        if (!selected.selectable) {
            AppGlobals.enqueueMessage(new UiEvent(15, selected.value));
            navigator.back();
        } else {
            if (selected.checked == null || !selected.checked.booleanValue()) {
                selected.setChecked(true);
            } else {
                selected.setChecked(false);
            }
        }
        repaint();
    }

    public final int getSortMode() {
        return 1;
    }
}
