package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List screen showing buddy notifications: buddies added or removed,
 * buddy requests and denied requests.
 */
public final class NotificationListScreen extends ListScreen implements CommandListener, BuddyRenderer {
	private Navigator controller;
    private static LocalizedStrings strings = LocalizedStrings.getInstance();
    private static UsageLogger analytics = UsageLogger.getInstance();

    private Image addedIcon;
    private Image removedIcon;
    private Image requestIcon;
    private Image requestDeniedIcon;

    public Command openCommand, inviteCommand, exitCommand;

    /**
     * Set when getEmptyMessage strips the row commands; the next updateItem adds them back and
     * clears it.
     */
    public boolean needsRefresh;

    /**
     * Icon column width and row height in pixels. paintItem lays text out from them, and
     * getItemHeight adds 7 to the height.
     */
    private int iconSize = 42, rowHeight = 32;

    public NotificationListScreen(Navigator controller) {
        super(1);
        this.controller = controller;

        setRenderer(this);
        reset();

        // All four icons load in one try block, so if one load fails, the icons after it stay
        // null.
        try {
            this.addedIcon = Image.createImage("/buddyAdded.png");
            this.removedIcon = Image.createImage("/buddyRemoved.png");
            this.requestIcon = Image.createImage("/buddyRequest.png");
            this.requestDeniedIcon = Image.createImage("/buddyRequestDenied.png");
        } catch (IOException ioe) {
            AppContext.showLog("Error loading categories application icon");
        }

        this.openCommand = AppContext.openCommand;
        this.inviteCommand = AppContext.inviteBuddyCommand;
        this.exitCommand = AppContext.getExitCommand();

        addCommands();
        // Added outside addCommands, so getEmptyMessage never removes it. commandAction catches it
        // through its BACK type.
        this.addCommand(AppContext.backCommand);
        this.setCommandListener(this);
    }
    
    /**
     * Empties the list and clears the selection; -1 means no row is selected.
     */
    public final void reset() {
    	this.items.clear();
        this.selectedIndex = -1;
        this.firstVisible = 0;
        this.lastVisible = 0;
    }
    
    /**
     * A buddy whose itemId is already listed replaces that row in place; otherwise it is appended.
     * After an append, a selection not past the first row resets to row 0, and any other selection
     * keeps its earlier index.
     */
    public final void updateItem(Buddy buddy) {
        if (needsRefresh) {
            addCommands();
            needsRefresh = false;
        }

        if (items == null) {
            reset();
        }

        int idx = 0;

        if ((idx = indexOfItem(buddy)) != -1) {
            setItemAt(idx, buddy);
        }
        else {
            int oldSelected = selectedIndex;

            addItem(buddy);

            if (selectedIndex > 0) {
                selectedIndex = oldSelected;
            }
            else {
                selectedIndex = 0;
            }
        }

        refresh();
    }

    /**
     * Linear search by itemId; returns -1 when absent.
     */
    private final int indexOfItem(Buddy buddy) {
        for (int i = 0, size = items.size; i < size; i++) {
            Buddy bud = (Buddy)items.get(i);

            if (bud.itemId == buddy.itemId) {
                return i;
            }
        }

        return -1;
    }

    public final boolean containsItem(int itemId) {
        synchronized (items) {
            for (int i = 0, size = items.size; i < size; i++) {
                Buddy bud = (Buddy)items.get(i);

                if (bud.itemId == itemId) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the first item whose itemId equals the argument, or null.
     */
    public final Buddy findItem(int itemId) {
        synchronized (items) {
            for (int i = 0, size = items.size; i < size; i++) {
                Buddy bud = (Buddy)items.get(i);

                if (bud.itemId == itemId) {
                    return bud;
                }
            }
        }

        return null;
    }

    /**
     * Removes only the first match. Returning at once keeps the loop from walking the list after
     * it has shrunk.
     */
    public final void removeItem(int itemId) {
        synchronized (items) {
            for (int i = 0, size = items.size; i < size; i++) {
                Buddy bud = (Buddy)items.get(i);

                if (bud.itemId == itemId) {
                    removeItem(bud);
                    return;
                }
            }
        }
    }

    /**
     * Clears the deleting flag on every item, so paintItem shows each buddy's text again instead
     * of the deleting label.
     */
    public final void clearDeletingFlags() {
        synchronized (items) {
            for (int i = 0, size = items.size; i < size; i++) {
                Buddy bud = (Buddy)items.get(i);
                bud.deleting = false;
            }
        }

        repaint();
    }

    /**
     * Each click is logged before any action. The BACK type test comes before the exit and
     * invite checks, so any BACK-type command, AppContext.backCommand included, dispatches START.
     */
    public final void commandAction(Command c, Displayable d) {
        Buddy selectedBuddy = (Buddy)getSelected();

        analytics.log("BUTTON_CLICKED", null, controller.screenName(d),
        		Navigator.buildParams(c, null, null));

        if (c == openCommand) {
            if (selectedBuddy != null) {
                openItem(selectedBuddy);
            }
        }
        else if (c.getCommandType() == Command.BACK) {
        	controller.handleEvent(ServerEvent.START);
        }
        else if (c == exitCommand) {
            AppContext.sendEvent(ServerEvent.NONE);
        }
        else if (c == inviteCommand) {
        	controller.handleEvent(ServerEvent.CLIPS_LIST);
        }
        else if (c == AppContext.uploadCommand) {
        	controller.handleEvent(new ServerEvent(26, AppContext.getCurrentState()));
        }
    }

    /**
     * Called for an empty list. It removes the commands that need a row and sets needsRefresh so
     * updateItem restores them. The refreshing text shows only when the list is empty, status is
     * -1 and there is one page.
     */
    public final String getEmptyMessage() {
        removeCommand(openCommand);

        if (controller.canUpload()) {
            removeCommand(AppContext.uploadCommand);
        }

        removeCommand(inviteCommand);

        needsRefresh = true;

        if (items.size == 0 && AppContext.getConnectionStatus().status == -1 && AppContext.getConnectionState() == 1) {
            return LocalizedStrings.get("INFO_LIST_REFRESHING");
        }
        else {
            return LocalizedStrings.get("INFO_NO_MESSAGES");
        }
    }

    /**
     * Upload is added only when supported, matching the check in getEmptyMessage that removes it.
     */
    private void addCommands() {
        addCommand(openCommand);

        if (controller.canUpload()) {
            addCommand(AppContext.uploadCommand);
        }

        addCommand(inviteCommand);
        addCommand(exitCommand);
    }

    public final void openItem(Object item) {
        Buddy selectedBuddy = (Buddy)item;

        if (selectedBuddy != null) {
            controller.handleEvent(new ServerEvent(21, selectedBuddy));
        }
    }

    /**
     * FIRE opens the current row and logs its itemId. The key still reaches super for normal list
     * handling.
     */
    public final void keyPressed(int keyCode) {
        boolean interactive = false;

        switch (getGameAction(keyCode)) {
            case Canvas.FIRE:
                interactive = true;
                break;
        }

        if (interactive) {
            Object selected = activateCurrent();

            analytics.log("BUTTON_CLICKED", null, controller.screenName(this),
            		Navigator.buildParams(null, "INCOMING_MESSAGE", selected != null ? String.valueOf(((Buddy)selected).itemId) : null));
        }

        super.keyPressed(keyCode);
    }

    public final void refresh2() {
        resetSelection();
    }

    public final int getItemWidth(int availableWidth) {
        return availableWidth;
    }

    /**
     * Row pitch: 32 + 7 = 39 pixels.
     */
    public final int getItemHeight() {
        return rowHeight + 7;
    }

    /**
     * Draws one row inside the clip set by the list; x and y come from that clip. Selected rows
     * get a blue fill with white text, and other rows a white fill with black text.
     */
    public final void paintItem(Graphics g, Object item, boolean isSelected) {
        int x = g.getClipX();
        int y = g.getClipY();
        int w = g.getClipWidth();
        int h = g.getClipHeight();

        g.setColor(isSelected ? 0x66ff : 0xffffff);
        g.fillRoundRect(x + 3, y + 3, w - 5, h - 6, 11, 11);

        Buddy buddy = (Buddy)item;
        Image icon = null;

        // type picks the icon; any value other than 2 to 5 leaves it null.
        switch (buddy.type) {
            case 4:
                icon = addedIcon;
                break;
            case 5:
                icon = removedIcon;
                break;
            case 2:
                icon = requestIcon;
                break;
            case 3:
                icon = requestDeniedIcon;
                break;
        }

        // Limits the icon to a 42x32 box inset 4 pixels from the row corner.
        g.setClip(x + 4, y + 4, iconSize, rowHeight);
        g.drawImage(icon, 4, 4, Graphics.TOP | Graphics.LEFT);

        // restore clip
        g.setClip(x, y, w, h);
        g.setColor(0xffffff);	
        g.drawRoundRect(x + 3, y + 3, w - 5, h - 6, 11, 11);
        g.setColor(isSelected ? 0xffffff : 0x0);
        // The text box starts 42 + 12 = 54 pixels in. A row 240 wide gives a box 186 wide and 28
        // tall.
        g.setClip(x + iconSize + 12, y + 2, w - iconSize - 12, rowHeight - 4);
        g.setFont(boldSmallFont);
        
        // Items flagged deleting show the DELETING text in place of their text; clearDeletingFlags
        // resets the flag.
        if (buddy.deleting) {
        	g.drawString(LocalizedStrings.get("DELETING"), iconSize + 12, y + 8, Graphics.TOP | Graphics.LEFT);        	
        } else {
        	g.drawString(StringUtils.ellipsize(g, buddy.text), iconSize + 12, y + 8, Graphics.TOP | Graphics.LEFT);        	
        }   
        
        // Restores the row clip so later drawing isn't cut to the text box.
        g.setClip(x, y, w, h);
    }

    public final int getSortMode() {
    	return 0;
    }
}
