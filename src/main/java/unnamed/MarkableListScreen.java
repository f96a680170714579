package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of SelectableItem rows that can be marked and unmarked, drawn with a checkbox on the
 * checkable rows. SearchInputScreen is the concrete picker; the older CheckboxListScreen is the
 * same class for the other version.
 */
public abstract class MarkableListScreen extends ListScreen
        implements CommandListener, BuddyRenderer {

    /**
     * Receives the picker's result in mode 1: accept gets the origin screen and index, complete
     * closes the picker.
     */
    public interface ResultHandler {
        void accept(Screen origin, int index);
        void complete();
    }

    /**
     * Top padding 4, bold title, 1-pixel gap, small bold subtitle, bottom padding 4. For example,
     * fonts 16 and 14 pixels high give 4+16+1+14+4 = 39.
     */
    private int itemHeight =
            4 + boldFont.getHeight() + 1 + boldSmallFont.getHeight() + 4;
    /** The controller; UI events go to its handleEvent. */
    public Navigator owner;
    /** The second constructor argument; SearchInputScreen casts it to ResultHandler. */
    public DisplayProvider model;
    public Command primaryCommand;
    public Command secondaryCommand;
    public Command markCommand;
    public Command unmarkCommand;
    /** Set by the subclass once the list has been filled. */
    public boolean loaded;


    public MarkableListScreen(Navigator owner, DisplayProvider model) {
        super(1);
        this.owner = owner;
        this.model = model;
        setRenderer(this);
        primaryCommand = AppContext.selectCommand;
        secondaryCommand = new Command(LocalizedStrings.get("CMD_FINISH"), Command.SCREEN, 1);
        markCommand = new Command(LocalizedStrings.get("CMD_MARK"), Command.ITEM, 2);
        unmarkCommand = new Command(LocalizedStrings.get("CMD_UNMARK"), Command.ITEM, 2);
        addCommand(primaryCommand);
        setCommandListener(this);
    }

    /** Starts the list afresh: no selection, the visible range back at the top */
    public final void clearSelection() {
        selectedIndex = -1;
        firstVisible = lastVisible = 0;
        resetSelection();
    }

    //
    // BuddyRenderer implementation
    //

    public final int getItemWidth(int availableWidth) {
        return availableWidth;
    }

    public final int getItemHeight() {
        return itemHeight;
    }

    // draws an item in the list.
    public final void paintItem(Graphics g, Object object, boolean selected) {
        SelectableItem item = (SelectableItem) object;
        final int x = g.getClipX(), y = g.getClipY(),
                w = g.getClipWidth(), h = g.getClipHeight();

        // 0xFFFFFF (white) background for normal rows, 0x0066FF for the selected row. Text colour
        // below is inverted to match.
        g.setColor(selected ? 26367 : 16777215);

        // fill the background:
        g.fillRoundRect(x + 3, y + 3, w - 6 + 1, h - 6 + 1, 11, 11);
        g.setColor(selected ? 16777215 : 0);
        // Insets: 10 on the left, 5 on the right, 4 on top and bottom.
        g.setClip(x + 10, y + 4, w - 10 - 5, itemHeight - 4 - 4);

        if (item.checkable.booleanValue()) {
            // checkbox:
            Image icon = item.selected.booleanValue() ? SelectableItem.checkedIcon : SelectableItem.uncheckedIcon;
            g.drawImage(icon, x + (w - 2), y + 4,
                    Graphics.RIGHT | Graphics.TOP);
        }

        g.setFont(boldFont);

        // title:
        int titleX = x + 10;
        int titleY = y + 4;
        // Reserves 10 more pixels on the right when a checkbox is drawn.
        int titleMaxWidth = w - 10 -
                (5 + (item.checkable.booleanValue() ? 10 : 0));
        int subtitleY = titleY + boldFont.getHeight() + 1;

        // This clip must be set before ellipsize, which measures against the current clip width.
        g.setClip(titleX, titleY, titleMaxWidth, itemHeight - 4 - 4);

        // Only checkable rows are ellipsized. Other titles are just cut off by the clip.
        if (item.checkable.booleanValue()) {
            g.drawString(StringUtils.ellipsize(g, item.text), titleX, titleY, Graphics.TOP |
                    Graphics.LEFT);
        } else {
            g.drawString(item.text, titleX, titleY, Graphics.TOP | Graphics.LEFT);
        }

        if (item.summary != null) {
            g.setFont(boldSmallFont);
            g.drawString(item.summary, titleX, subtitleY, Graphics.TOP | Graphics.LEFT);
        }
        // Restores the whole row area so the caller's later drawing is not confined to the text
        // clip.
        g.setClip(x, y, w, h);
    }
}
