/*
 * Abstract list screen that draws each row itself as a rounded card with a bold title, an optional
 * smaller subtitle and, for selectable items, a checkbox icon at the right. It registers itself as
 * both the item renderer and the command listener. Subclasses supply onSelect, getEmptyMessage and
 * commandAction. Items are added through addItem or addItems, and reset empties the list and
 * clears the selection and the dirty flag.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.MidletHost;

public abstract class CheckboxListScreen extends ItemListCanvas
        implements CommandListener, ItemRenderer {

    /**
     * Fixed row height: 4 px top padding, the bold line, a 1 px gap, the small bold line and 4 px
     * bottom padding; every item uses this height.
     */
    private int itemHeight =
            4 + boldFont.getHeight() + 1 + smallBoldFont.getHeight() + 4;
    public MidletHost navigator;
    public Handler handler;
    public Command primaryCommand;
    public boolean dirty;


    public CheckboxListScreen(MidletHost aNavigator, Handler aHandler) {
        super(1);
        navigator = aNavigator;
        handler = aHandler;
        // Rows are drawn by paintItem in this class.
        setRenderer(this);
        reset();
        primaryCommand = UiCommands.selectCommand;
        new Command("Cancel", Command.CANCEL, 1);
        addCommand(primaryCommand);
        addCommand(UiCommands.backCommand);
        setCommandListener(this);
    }

    public final void reset() {
        items.clear();
        // -1 means no row is selected.
        selectedIndex = -1;
        topIndex = 0;
        bottomIndex = 0;
        dirty = false;
    }

    public final void addItem(ListItem anItem) {
        insertItem(anItem);
    }

    public final void addItems(ObjectList aList) {
        // The count comes from the length of toArray, and items are inserted in index order.
        int size = aList.toArray().length;
        for (int i = 0; i < size; i++) {
            insertItem((ListItem) aList.get(i));
        }
    }

    public abstract void onSelect(Object o);

    public void refreshList() {
        selectFirst();
    }

    //
    // ItemRenderer implementation
    //

    public final int getItemWidth(int availableWidth) {
        return availableWidth;
    }

    public final int getItemHeight(Object object) {
        return itemHeight;
    }

    // draws an item in the list.
    public final void paintItem(Graphics g, Object object, boolean selected) {
        ListItem li = (ListItem) object;
        final int x = g.getClipX(), y = g.getClipY(),
                w = g.getClipWidth(), h = g.getClipHeight();

        // Selected and unselected rows use different background colors; the text color set after
        // the fill also switches with the selection.
        g.setColor(selected ? 26367 : 16777215);

        // fill the background:
        g.fillRoundRect(x + 3, y + 3, w - 6 + 1, h - 6 + 1, 11, 11);
        g.setColor(selected ? 16777215 : 0);
        // The text area starts 10 px in and 4 px down, and is itemHeight minus 8 px tall, which
        // exactly fits the title and subtitle lines.
        g.setClip(x + 10, y + 4, w - 10 - 5, itemHeight - 4 - 4);

        if (li.selectable.booleanValue()) {
            // checkbox:
            Image icon = li.checked.booleanValue() ? ListItem.checkedIcon : ListItem.uncheckedIcon;
            // The icon is anchored by its top-right corner, 2 px inside the row's right edge.
            g.drawImage(icon, x + (w - 2), y + 4,
                    Graphics.RIGHT | Graphics.TOP);
        }

        g.setFont(boldFont);

        // title:
        int titleX = x + 10;
        int titleY = y + 4;
        // Leaves 5 px at the right, plus 10 more for the checkbox; e.g. w = 176 gives 151 for
        // selectable rows and 161 otherwise.
        int titleMaxWidth = w - 10 -
                (5 + (li.selectable.booleanValue() ? 10 : 0));
        int subtitleY = titleY + boldFont.getHeight() + 1;

        // ellipsize measures against the clip width, so this clip must be set before the title is
        // drawn.
        g.setClip(titleX, titleY, titleMaxWidth, itemHeight - 4 - 4);

        if (li.selectable.booleanValue()) {
            g.drawString(StringUtils.ellipsize(g, li.title), titleX, titleY, Graphics.TOP |
                    Graphics.LEFT);
        } else {
            // Non-selectable titles are not shortened; the clip cuts off any overflow.
            g.drawString(li.title, titleX, titleY, Graphics.TOP | Graphics.LEFT);
        }

        if (li.subtitle != null) {
            g.setFont(smallBoldFont);
            g.drawString(li.subtitle, titleX, subtitleY, Graphics.TOP | Graphics.LEFT);
        }
        // Restores the row's full clip so that drawing after this row is not confined to the text
        // area.
        g.setClip(x, y, w, h);
    }

    public abstract String getEmptyMessage();

    //
    // CommandListener implementation
    //

    public abstract void commandAction(Command c, Displayable s);
}
