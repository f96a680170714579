package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class ListScreen extends Screen.BaseCanvas {

    private static LocalizedStrings strings = LocalizedStrings.getInstance();

    public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public static final Font boldSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public static final Font plainSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static final Font italicSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);

    /** Primary font for rendering items. */
    public Font mainFont;

    /** Secondary font for rendering items. */
    public Font secondaryFont;

    /** Animation timer for the busy indicator shown while the list is empty. */
    public FrameTimer spinner = new FrameTimer() {
        @Override
        public void tick() {
            // The whole canvas is repainted on every frame.
            ListScreen.this.repaint();
        }
    };

    /**
     * Visibility of the fading separator line.
     */
    private boolean showSeparator = true;

    /**
     * Defines whether highlight is wrapped around the heads of the list.
     */
    private boolean wrapAround = true;

    /** Items shown in the list. */
    public final ClipList items = new ClipList();
    
    /** Index of the currently selected item in the {@link #items} list. */
    public int selectedIndex = -1;

    /** Index of the first item visible, when the display is able to display only a subset of the items. */
    public int firstVisible = 0;

    /** Index of the last item visible when the display is only able to display only a subset of the items. */
    public int lastVisible = 0;
    
    /** Renderer instance which actually paints the contents of the list. */
    private BuddyRenderer renderer = null;

    /**
     * Constructor for ListScreen template.
     */
    public ListScreen(int formId) {
        super(formId);
	// Use smaller fonts when fewer than ten rows of the bold font fit on the screen.
	boolean small = (10 > (this.getHeight() / (boldFont.getHeight())));
	// A 320-pixel screen with a 20-pixel bold font fits 16 rows and keeps the larger fonts; a
	// 160-pixel screen fits 8 rows and switches to the small ones.
	this.mainFont = (small ? boldSmallFont : boldFont);
	this.secondaryFont = (small ? plainSmallFont : boldSmallFont);
    }
    
    // Public APIs.

    /**
     * Assigns a new implementation to handle rendering.
     *
     * @param adapter Specific implementation instance which handles
     *                rendering.
     */
    public final void setRenderer(BuddyRenderer adapter) {
        renderer = adapter;
        repaint();
    }

    
    /**
     * Get the size of the list.
     *
     * @return The size of the list.
     *
     * @see #isEmpty()
     */
    public final int getItemCount() {
        return items.size;
    }


    /**
     * Returns the selected item in the list.
     *
     * @return The selected object within the list.
     */
    public final Object getSelected() {
        Object retval = null;
        synchronized (items) {
            // -1 means no selection.
            if (selectedIndex != -1) {
                retval = items.get(selectedIndex);
            }
        }
	return retval;
    }

    
    // Public Functions.

    /**
     * Is the list empty.
     *
     * True if the list is empty and false otherwise.
     *
     * @see #getItemCount()
     */
    public final boolean isEmpty() {
	// True when there are no items.
	return (null == items) || items.isEmpty();
    }


    /**
     * Append an item or insert it into the list
     * at the position it belongs.
     *
     * @param obj Object which represents a named item to insert into
     *            the list.
     */
    public final int addItem(Object obj) {
        synchronized (items) {
	    // Mode 0 appends and selects the last item; the sorted modes select the inserted position.
	    // None of them repaints, so callers refresh.
	    if (getSortMode() == 0) {
		items.add(obj);
		selectedIndex = items.size - 1;
		return selectedIndex;
	    } else if (getSortMode() == 2) {
                int index = findInsertIndexNumeric(obj);
                return insertItemAt(obj, index);
            } else {
                int index = findInsertIndex(obj);
                return insertItemAt(obj, index);
            }
        }
    }


    /**
     * Inserts an item into the list at the index specified.
     *
     * @param obj   object which represents a named item to insert into
     *              the list.
     * @param index position within the items List to insert the item at.
     */
    public final int insertItemAt(Object obj, int index) {
        // Takes no lock itself; addItem calls it while holding the items lock.
        items.insert(obj, index);
        selectedIndex = index;
	return index;
    }


    /**
     * Finds the position within a list items to put a new item so
     * that the list maintains is alphabetic sorted order.
     *
     * @param itemToInsert An object which represents a named list
     *                     item to insert into the list.
     * @return index position within the items List to put a new
     *         item in a list ordered by the item names.
     */
    public final int findInsertIndex(Object itemToInsert) {
	int i = items.size;
        // Names compare lowercased. Scanning from the end returns the slot after the last name
        // that sorts lower, so a new name goes before existing equal names: inserting "bob" into
        // ["ann","bob","cat"] returns 1.
        String newItemName = ((FriendListener) itemToInsert).getLabel().toLowerCase();
        
        while (i > 0) {
	    if (newItemName.compareTo(((FriendListener)items.get(i - 1)).getLabel().toLowerCase()) > 0) {
                return i;
            }
	    i--;
        }
        return 0;
    }


    /**
     * Finds the position within a list items to put a new item so
     * that the list maintains is numeric sorted order.
     *
     * @param itemToInsert An object which represents a named list
     *                     item to insert into the list.
     * @return index position within the items List to put a new
     *         item in a list ordered by the item name.
     */
    public final int findInsertIndexNumeric(Object itemToInsert) {
	// Names must parse as int or NumberFormatException is thrown. Equal numbers go first here too:
	// inserting 7 into [3,7,9] returns 1.
	int newItemNumber = Integer.parseInt(((FriendListener)itemToInsert).getLabel()), size = items.size;
        for (int i = 0; i < size; i++) {
	    int itemNumber =  Integer.parseInt(((FriendListener)items.get(i)).getLabel());
	    if (newItemNumber <= itemNumber) {
                return i;
            }
        }
        return size;
    }


    /**
     * Returns how new items are placed: 0 appends them, 2 keeps numeric
     * order, any other value keeps alphabetic order.
     */
    public abstract int getSortMode();


    /**
     * Replaces a list item with a new item at the index specified
     *
     * @param index  index within the items List to insert the item at.
     * @param newObj Object which represents a named list item to insert into the list.
     */
    public final void setItemAt(int index, Object newObj) {
        synchronized (items) {
            // The object comes first and the index second; the selection is left unchanged.
            items.set(newObj, index);
	}
        repaint();
    }
    

    /**
     * Deletes a specified item from the list.
     *
     * @param itemToRemove Object representing the named item to remove from the list .
     */
    public final void removeItem(Object itemToRemove) {
	synchronized (items) {
            int index = items.indexOf(itemToRemove);
            if (index == -1) return;
            // See if we need to update the selected item.
            int lastIndex = items.size - 1;
            // A selection after the removed item moves down one so the same item stays selected;
            // removing the selected last item moves the selection to the new last one. With five
            // items, removing the selected index 4 makes the selection 3; removing the only item
            // gives -1.
            if (selectedIndex > index ||
                (selectedIndex == index && lastIndex == index)) {
                // selected index needs to change.
                selectedIndex--;
            }
            items.remove(itemToRemove);
            // Repaint to show the new list.
            refresh();
        }
    }


    /**
     * Prepends an item into the list if it is not already present in the list.
     *
     * @param obj Object representing the named item to prepend to the list.
     */
    public final void prependItemIfAbsent(Object obj) {
	synchronized (items) {
	    int index = items.indexOf(obj);
	    if (index != -1) return;
	    // The selection jumps to the new first item rather than shifting with the old one.
	    items.insert(obj, 0);
	    selectedIndex = 0;
	    refresh();
        }
    }

    /**
     * Handle key events from the user.
     * This implementation adds the following functionality:
     *      up and down arrow keys navigate through list
     *      fire activates the selected item.
     *
     * @param keyCode Code representing the key that was pressed.
     */
    public void keyPressed(int keyCode) {
        // Digit keys return before game-action mapping, because MIDP lets devices map number keys
        // such as 2 and 8 to UP and DOWN.
        if (ListScreen.isDigitKey(keyCode)) return;
	switch (getGameAction(keyCode)) {
	case Canvas.UP:
            // Move selection to the previous item in the list.
            selectPrevious();
            break;
	case Canvas.DOWN:
            // Move selection to the next item in the list.
            selectNext();
            break;
	case Canvas.FIRE:
            activateCurrent();
            break;
	}
    }

    public void keyRepeated(int key) {
	 switch (getGameAction(key)) {
	 case Canvas.DOWN:
	     selectNext();
	     return;
	 case Canvas.UP:
	     selectPrevious();
	     return;
	 }
    }

    public static boolean isDigitKey(int keyCode) {
	return (keyCode == '1') || (keyCode == '2') || (keyCode == '3') ||
	    (keyCode == '4') || (keyCode == '5') || (keyCode == '6') || (keyCode == '7') ||
	    (keyCode == '8') || (keyCode == '9') || (keyCode == '0');
    }

    public final void resetSelection() {
        // A selection of -1 stays -1.
        if (selectedIndex > 0) {
            // reset the selected item to top of the list.
            this.selectedIndex = 0;
        }
        refresh();
    }

    /**
     * This selects the next item down in the list.  It is used when the user
     * takes an action which moves the selection down in the list.
     *
     * @see #selectPrevious
     * @see #activateCurrent
     */
    public final void selectNext() {
	synchronized (items) {
	    int listSize = items.size;
	    // On an empty list with no selection this keeps -1; with items but no selection it selects
	    // 0. Wrapping from the last item needs wrapAround.
	    if (selectedIndex < (listSize - 1)) {
		selectedIndex++;
	    } else if (wrapAround && selectedIndex != -1) {
                // roll over the selection back to the first item in the list.
		selectedIndex = 0;
	    }
	}
        refresh();
    }


    /**
     * This selects the item up in the list.  It is used when the user
     * takes an action which moves the selection up in the list.
     *
     * @see #selectNext
     * @see #activateCurrent
     */
    public final void selectPrevious() {
	synchronized (items) {
	    int listSize = items.size;
	    // From index 0 or -1 with wrapAround this selects the last item, which is -1 on an empty
	    // list.
	    if (selectedIndex > 0) {
		selectedIndex--;
	    } else if (wrapAround) {
		selectedIndex = (listSize - 1);
	    }
	}
        refresh();
    }


    /**
     * Determines which items can be displayed and updates
     * the firstVisible and lastVisible indices for the items list.
     */
    private void updateVisibleRange() {
	// A negative firstVisible, which refresh sets when nothing is selected, skips the update.
	// Every row counts as the renderer's single row height.
	if (0 <= firstVisible) {
            int total = items.size;
            int itemY = 0;
	    int height = this.getHeight();
	    int rowH = 0;

            // Calculate the item index for the last visible.
            for (int i = firstVisible; i < total; i++) {
                items.get(i);
		// lastVisible is the last row that fits completely. With height 100, rows 30 high and
		// firstVisible 0, the total reaches 120 at i = 3, so lastVisible is 2.
		if ((itemY += renderer.getItemHeight()) > height) {
                    lastVisible = i - 1;
                    // At least one row stays visible, so a row taller than the screen still lets
                    // refresh's scroll loop advance.
                    if (lastVisible < firstVisible) {
                        lastVisible = firstVisible;
                    }
                    return;
                }
            }
            lastVisible = total - 1;
            
            // Check if we can increase the size of the visible range.
            if (firstVisible > 0) {
                items.get(firstVisible - 1);
                rowH = renderer.getItemHeight();
                // When the tail fits with room for one more row above, the range grows upward by
                // one row, and refresh repeats this until no more rows fit.
                if (itemY + rowH < height) {
                    firstVisible--;
                    refresh();
                }
            }
	}
    }


    /**
     * Updates the indices used to determine which item are visible based upon the selected index. This could result in
     * shifting the visible range up or down, or no change.
     */
    public final void refresh() {
        // Update visible range information.
        updateVisibleRange();

        // Check if visible index needs to change.
	if (selectedIndex < firstVisible) {
            // Scrolls up so the selection becomes the first row; a selection of -1 sets
            // firstVisible to -1.
            firstVisible = selectedIndex;
            updateVisibleRange();
	} else {
	    // Scrolls down one row at a time until the selection is inside the range.
	    while (selectedIndex > lastVisible) {
		firstVisible++;
		updateVisibleRange();
	    }
        }
        // Update the display with the changes.
	repaint();
    }


    /**
     * Activates the current item by passing it to the renderer.
     * If no valid item is selected, nothing occurs.
     *
     * @return the activated item, or <code>null</code>
     * @see #selectNext
     * @see #selectPrevious
     * @see #getSelected
     */
    public final Object activateCurrent() {
	Object item = null;
        synchronized (items) {
            // The index is bounds-checked rather than only compared with -1; openItem runs outside
            // the lock.
            if(0 <= selectedIndex && selectedIndex < items.size) {
                item = items.get(selectedIndex);
            }
	}
	if (null != item) {
            renderer.openItem(item);
        }
	return item;
    }

    public String getEmptyMessage() {
        return LocalizedStrings.get("LIST_EMPTY");
    }

    public boolean showsSpinner() { return false; }

    public void paintBackground(Graphics g) {
	g.setColor(255, 255, 254);
    }

    public void setForegroundColor(Graphics g) {
	g.setColor(0);
    }

    public final void paint(Graphics g) {
	// paintBackground only sets the color; the clip-sized fillRect below uses it.
	paintBackground(g);

	// Draw to fill the clip rect.
        int x = g.getClipX();
        int y = g.getClipY();
        int w = g.getClipWidth();
        int h = g.getClipHeight();
	g.fillRect(x, y, w, h);
	
	paintBeforeItems(g);
	paintItems(g);
	// Undoes the per-row translations from paintItems; the clip is then restored because each row
	// narrowed it.
	g.translate(-g.getTranslateX(), -g.getTranslateY());

	// Restore clipping rect.
        g.setClip(x, y, w, h);
	paintAfterItems(g);
    }

    public static boolean showsScrollbar() { return true; }
    
    public void paintBeforeItems(Graphics g) { }

    public int getFooterHeight() { return 0; }

    public void paintAfterItems(Graphics g) { }

    public final void paintItems(Graphics g) {
	int clipWidth = g.getClipWidth();
	// clipBase is the scrollbar track length, shortened by the footer unless the full clip height
	// is used.
	int clipBase = usesFullClipHeight() ? g.getClipHeight() : g.getClipHeight() - getFooterHeight();

	int itemW, itemH;
        // Remember old color and other draw settings.
        int tmpColor = g.getColor();

        if (!items.isEmpty()) {
	    if (showsSpinner()) {
		// Items exist, so a running busy indicator is stopped.
		if (spinner.running) spinner.stop();
	    }
            // Loop through all the items in the List and draw them.
            int size = 0;
            int totalHeight = 0;
            int before = 0;
            int current = 0;
            int rowH = 0;
            synchronized (items) {
                size = items.size;

                // Calculate the height used by all the Items in this List
                // and heights used by the visible forward and backward.
                for (int i = 0; i < size; i++) {
		    items.get(i);
		    rowH = renderer.getItemHeight();
		    totalHeight += rowH;
                    if (i < firstVisible) {
                        before += rowH;
                    } else if (i <= lastVisible) {
                        current += rowH;
                    }
                }

                // Use calculated sizes for the Scrollbar.
                int scrollY = (usesFullClipHeight() ? 0 : getFooterHeight());
                int scrollHeight = 0;
                
                // With 20 rows of 16 pixels (320 total), 5 rows above the range (80), 10 inside it
                // (160) and a 200-pixel track, the bar starts 50 pixels down and is 100 long.
                // Integer division rounds down.
                if (totalHeight != 0) {
                    // calculate the scrollbar indicator location and size.
                    scrollY += (before * clipBase) / totalHeight;
                    scrollHeight = (current * clipBase) / totalHeight;
                }
		// Draw the Scrollbar.
                if (showsScrollbar()) {
		    setForegroundColor(g);
                    // The bar sits 6 pixels from the right edge and is 4 wide; rows are 8 narrower
                    // than the clip so they stay clear of it.
                    g.fillRect(clipWidth - 6, scrollY, 4, scrollHeight);
                }
		// Drawn only when the last item is inside the visible range, one eighth of a row below the
		// visible rows.
		if (showSeparator && (lastVisible + 1) == size) {
                    // draw the fading line below the last item in the list.
                    g.setColor(0);
		    g.fillRect(clipWidth / 4, current + rowH / 8 + getFooterHeight(), clipWidth / 2, 1);
                }

                // Shift drawing below the header area.
                g.translate(0, getFooterHeight());
		// Runs one past lastVisible to draw the partly visible row below, and i < size keeps it in
		// bounds, as 0 <= i does for the -1 that an emptied list leaves. Each row gets a clip at
		// its own origin, then the origin moves down one row height.
		for (int i = firstVisible; i <= (lastVisible + 1); i++) {
		    if (0 <= i && i < size) {
			Object item = items.get(i);
			itemW = renderer.getItemWidth(clipWidth - 8);
			itemH = renderer.getItemHeight();
			g.setClip(0, 0, itemW, itemH);
			renderer.paintItem(g, item, (i == selectedIndex));
			g.translate(0, itemH);
		    }
                }     
            }
        } else {
	    // The list is empty: show the empty message.
            g.setColor(getEmptyColor());
            // The clip width serves as the wrap width, and the text is centered horizontally with
            // its top at half the screen height.
            drawWrappedText(g, mainFont, getEmptyMessage(),
			    g.getClipWidth(), this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
	    if (showsSpinner()) {
		if (!spinner.running) spinner.start();
		paintSpinner(g);
	    }
        }
        // Restore the draw settings.
        g.setColor(tmpColor);
    }

    public boolean usesFullClipHeight() {
	return true;
    }

    public final void paintSpinner(Graphics g) {
	StringUtils.drawClock(g, this.getWidth() / 2 - 20, this.getHeight() / 2 - 35, 30, 30, 0xFFFFFF, 0x333333, spinner.frame);
    }

    public int getEmptyColor() { return 0; }


    public final void drawWrappedText(Graphics g, Font font, String text, int wrapWidth, int x, int y, int anchor) {
        if (null == text) text = "";

        // Text that fits the clip is drawn as one line; only longer text is wrapped to
        // wrapWidth.
        if (font.stringWidth(text) <= g.getClipWidth()) {
            g.drawString(text, x, y, anchor);
            return;
        }

        int ypos = y;
	final String wrapText = text; 
	Font wrapFont = font;
        for(Enumeration lines = new Enumeration() {
                private int start = 0, position;
                private Font font = wrapFont;
                private int maxWidth = wrapWidth;
                private int length;
                private String text = wrapText;
                {
                    length   = text.length();
                }

                public final boolean hasMoreElements() {
                    if (position < length) {
                        return true;
                    }
                    return false;
                }

                public final Object nextElement() throws NoSuchElementException {
                    try {
                        int endIndex = measureLine();
                        String lineString = text.substring(start, endIndex);
                        start = endIndex;

                        // A space or newline at a break is skipped, so the next line does not
                        // start with it.
                        if (text.length() > start &&
                            (text.charAt(start) == ' ' || text.charAt(start) == '\n')) {
                            position++; start++;
                        }
                        return lineString;
                    } catch(IndexOutOfBoundsException e) {
                        throw new NoSuchElementException(e.getMessage());
                    } catch(Exception e) {
                        throw new NoSuchElementException(e.getMessage());
                    }
                }
                
                private int measureLine() {
                    int lastWordBreak =  -1;
                    int lineEnd       = this.position;
                    // Grows the line until it would exceed maxWidth or reaches a newline, keeping
                    // the last space seen as a break point.
                    while(lineEnd < length && font.stringWidth(text.substring(this.position, lineEnd)) <= maxWidth) {
                        if (text.charAt(lineEnd) == ' ') {
                            lastWordBreak = lineEnd;
                        } else if (text.charAt(lineEnd) == '\n') {
                            lastWordBreak = lineEnd;
                            break;
                        }
                        lineEnd++;
                    }
                    // If the rest fits, the line ends at the end of the text; a break at the very
                    // start advances one character; with no break found the line is cut where the
                    // width ran out; otherwise it ends at the last space or newline.
                    if (lineEnd == length && font.stringWidth(text.substring(this.position, length)) <= maxWidth) {
                        position = lineEnd;
                    } else if (lastWordBreak == position) {
                        //// word too long
                        position++;
                    } else if (lastWordBreak < position) {
                        //// text wider than width
                        position = Math.max(position + 1, lineEnd - 1);
                    } else {
                        position = lastWordBreak;
                    }
                    return this.position;
                }}; lines.hasMoreElements();) {
            g.drawString(String.valueOf(lines.nextElement()), x,
                         ypos,
                         anchor);
            ypos += font.getHeight();
        }
    }

    public void showNotify() {
	if (showsSpinner()) spinner.stop();
	// The pending flag is cleared each time the screen is shown.
	AppContext.setHidden(false);
    }

    public void hideNotify() {
	if (showsSpinner()) spinner.start();
    }
}
