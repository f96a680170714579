/*
 * Shows categories as a list of rounded rows, each with a shared icon and the category name, and
 * turns keys, commands and selections into events for the host and the global message queue. The
 * screen is its own renderer, so the base list calls back into getItemHeight and paintItem for
 * each row. The dirty flag links getEmptyMessage and setCurrent: the action commands are removed
 * while the list shows its placeholder and are added back when the next category arrives.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CategoriesScreen extends ItemListCanvas implements CommandListener,CategoryCallback,ItemRenderer {
    
    private Image icon;
    private AppHost host;
    public Command selectCommand;
    public Command buddyCommand;
    public Command exitCommand;
    public Category current;
    /**
     * Set when getEmptyMessage strips the action commands; setCurrent clears it after adding them
     * back.
     */
    public boolean dirty;
    private int iconWidth;
    private int iconHeight;
    
    public CategoriesScreen(AppHost host) {
        super(1);
        // host must be set before addCommands runs below, because addCommands asks it whether
        // upload is enabled.
        this.host = host;
        setRenderer(this);
        try {
            icon = Image.createImage("/categories.png");
        } catch (IOException e) {
            AppGlobals.showMessage("Error loading categories application icon");
        }
        iconWidth = icon.getWidth();
        iconHeight = icon.getHeight();

        selectCommand = UiCommands.openCommand;
        buddyCommand = UiCommands.inviteBuddyCommand;
        addCommands();
        addCommand(UiCommands.backCommand);
        exitCommand = UiCommands.exitCommand;
        setCommandListener(this);
    }

    /**
     * Leaves an empty list with no selected row, scrolled to the top; unlike addCommands, the
     * upload command is added here without asking the host.
     */
    public final void reset() {
        addCommand(buddyCommand);
        addCommand(UiCommands.uploadCommand);
        items.clear();
        selectedIndex = -1;
        topIndex = 0;
        bottomIndex = 0;
    }

    public final void setCurrent(Category entry) {
        if (dirty) {
            addCommands();
            dirty = false;
        }
        insertItem(entry);
    }

    public final void keyPressed(int keyCode) {
        // Up and Down move the selection and Fire opens the selected row; any other key is ignored
        // and never reaches the base class.
        switch (getGameAction(keyCode)) {
            case Canvas.UP: {
                selectPrevious();
                return;
            }
            case Canvas.DOWN: {
                selectNext();
                return;
            }
            case Canvas.FIRE: {
                activateSelected();
                break;
            }
            default:
                break;
        }
    }

    public final void commandAction(Command command, Displayable screen) {
        if (command == selectCommand) {
            onSelect(getSelectedItem());
            return;
        }
        // Matched by command type, not identity, so any Back-typed command on this screen,
        // cancelCommand included, posts the cancel event.
        if (command.getCommandType() == Command.BACK) {
            host.postEvent(UiEvent.CANCEL_EVENT);
            return;
        }
        if (command == buddyCommand) {
            host.postEvent(UiEvent.LOGIN_REQUIRED);
            return;
        }
        if (command == exitCommand) {
            host.exit();
            return;
        }
        if (command == UiCommands.uploadCommand) {
            host.postEvent(UiEvent.INBOX_ITEM_REMOVED);
            return;
        }
    }

    /**
     * Besides returning the placeholder text, removes the commands that addCommands adds, under
     * the same upload condition, and sets dirty so setCurrent restores them.
     */
    public final String getEmptyMessage() {
        removeCommand(selectCommand);
        if (host.isUploadEnabled()) {
            removeCommand(UiCommands.uploadCommand);
        }
        removeCommand(buddyCommand);
        dirty = true;
        return "Refreshing...";
    }

    private void addCommands() {
        addCommand(selectCommand);
        if (host.isUploadEnabled()) {
            addCommand(UiCommands.uploadCommand);
        }
        addCommand(buddyCommand);
    }

    /**
     * key packs the category id and priority and is sent with event 17. An empty category with a
     * positive kind enqueues event 17, first sending event 57 with the Loading text when an update
     * is available or the current index is 2; with kind zero or less it resets the secondary
     * screen and gives it the category. A non-empty category with clips enqueues event 17 and
     * posts event 24; one without clips posts event 25.
     */
    public final void onSelect(Object item) {
        Category category = (Category) item;
        ObjectList clips = category.clipList;
        int[] key=new int[]{category.id,category.priority};
        if (category.isEmpty()) {
            if (category.kind > 0) {
                if (AppGlobals.isUpdateAvailable() || AppGlobals.getCurrentIndex() == 2) {
                    AppGlobals.sendMessage(new UiEvent(57,
                            new Object[]{
                        "Loading\u2026",
                        this,
                        Boolean.TRUE,
                        Boolean.FALSE,
                        Boolean.TRUE,
                        null,
                    }
                    ));
                }
                AppGlobals.enqueueMessage(new UiEvent(17, new Object[]{Boolean.FALSE, key}));
            } else {
                AppGlobals.getSecondaryScreen().reset();
                AppGlobals.getSecondaryScreen().pendingCategory = category;
                AppGlobals.sendMessage(UiEvent.INBOX_ITEM_DETAILS);
                AppGlobals.enqueueMessage(new UiEvent(27, category));
            }
            return;
        }
        if (!clips.isEmpty()) {
            if (AppGlobals.isUpdateAvailable()) {
                AppGlobals.sendMessage(new UiEvent(57,
                        new Object[]{
                    "Loading\u2026",
                    this,
                    Boolean.TRUE,
                    Boolean.FALSE,
                    Boolean.TRUE,
                    null,
                }
                ));
            }
            AppGlobals.enqueueMessage(new UiEvent(17, new Object[]{Boolean.FALSE, key}));
            host.postEvent(new UiEvent(24, category));
            return;
        }
        AppGlobals.getSecondaryScreen().pendingCategory = category;
        host.postEvent(new UiEvent(25, category));
    }

    public final void refreshList() {
        selectFirst();
    }

    public final void onCategoryLoaded(Category category) {
        // A null category reselects the first row; otherwise the first row with the same id is
        // selected and scrolled into view, and with no match the selection stays as it was.
        if (category == null) {
            refreshList();
        } else {
            synchronized (items) {
                int count = items.size;
                for (int i=0; i < count; i++) {
                    Category entry = (Category) items.get(i);
                    if (entry.id == category.id) {
                        selectedIndex = i;
                        scrollToSelection();
                        return;
                    }
                }
            }
        }
    }

    public final int getItemWidth(int availableWidth) {
        return availableWidth;
    }

    public final int getItemHeight(Object item) {
        // Every row is the icon height plus 7 pixels; a 32-pixel icon gives 39-pixel rows.
        return icon.getHeight() + 7;
    }

    public final void paintItem(Graphics g, Object item, boolean selected) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        
        g.setColor(selected ? 26367 : 16777215);
        // The box is inset 3 pixels from the clip's top-left, 5 narrower and 6 shorter; a 39-pixel
        // row gets a 33-pixel box.
        g.fillRoundRect(clipX + 3, clipY + 3, clipWidth - 5, clipHeight - 6, 11, 11);


        Category category = (Category) item;
        g.setClip(clipX + 4, clipY + 4, iconWidth, iconHeight);
        g.drawImage(icon, 4, 4, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        
        g.setColor(16777215);
        g.drawRoundRect(clipX + 3, clipY + 3, clipWidth - 5, clipHeight - 6, 11, 11);
        
        g.setColor(selected ? 16777215 : 0);
        g.setClip(clipX + iconWidth + 12, clipY + 2, clipWidth - iconWidth - 12, iconHeight - 4);
        g.setFont(smallBoldFont);
    	// With bit 0 of the platform flags set the name sits at the clip top, otherwise 4 pixels
    	// lower.
    	int offs = (AppGlobals.getPlatformFlags() & 1) != 0 ? 0 : 4;
    	g.drawString(category.name, iconWidth + 12, clipY + offs, Graphics.TOP | Graphics.LEFT);
        g.setFont(boldFont);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final int getSortMode() {
        return 0;
    }

    /**
     * The value is ignored; any result posts the inbox-changed event.
     */
    public final void onResult(Object value) {
        host.postEvent(UiEvent.INBOX_CHANGED);
    }

}
