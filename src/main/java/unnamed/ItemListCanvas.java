package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scrollable canvas-based list.
 * <p>
 * The class manages the item collection (ordering, selected index, visible
 * windows), keypad selection, and background painting, while delegating
 * screen-specific drawing and activation callbacks to an
 * {@link ItemRenderer}.
 * </p>
 *
 * <h3>Data flow</h3>
 * <ol>
 *   <li>A screen adds/removes items via {@link #insertItem}, {@link #setItemAt},
 *       or {@link #removeItem}.</li>
 *   <li>User keypad events move the selected index using
 *       {@link #selectNext()}/{@link #selectPrevious()}.</li>
 *   <li>{@link #paint(Graphics)} draws a scrollbar, optional end marker, and the
 *       currently visible item window.</li>
 * </ol>
 *
 * @see ItemRenderer
 */
public abstract class ItemListCanvas extends ScreenView.CanvasScreen {

	public static final Font headingFont = Font.getFont(Font.FACE_PROPORTIONAL, 
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, 
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, 
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font smallItalicFont = Font.getFont(Font.FACE_PROPORTIONAL, 
			Font.STYLE_ITALIC, Font.SIZE_SMALL);

	/** Primary font of this list; also used for the empty-list message. */
	public Font itemFont = null;
	/** Secondary font, chosen together with {@link #itemFont}. */
	public Font titleFont = null;

	private boolean wrapAround = true;
	private boolean showEndMarker = true;

	/** Backing ordered item collection (sorted per {@link #getSortMode()}). */
	public final ObjectList items //
	= new ObjectList();

	/** Currently selected index in {@link #items}, or -1 when none. */
	public int selectedIndex = -1;

	/** First visible index in the current scroll window. */
	public int topIndex = 0;

	/** Last visible index in the current scroll window. */
	public int bottomIndex = 0;

	private ItemRenderer renderer = null;

	/**
	 * Creates a list canvas and selects fonts based on screen height.
	 *
	 * @param mode mode forwarded to {@link ScreenView.CanvasScreen}
	 */
	public ItemListCanvas(int mode) {
		super(mode);

		// Fewer than ten heading lines fit on screen: use the smaller fonts
		boolean isSmallScreen =
				10 > getHeight() / headingFont.getHeight();

		// Example: a 160-pixel screen with an 18-pixel heading font fits 160 / 18 = 8 lines, so
		// items use smallBoldFont and titles use smallFont.
		itemFont = isSmallScreen ? smallBoldFont : headingFont;
		titleFont = isSmallScreen ? smallFont : smallBoldFont;
	}

	/**
	 * Installs the item renderer used for layout, painting, and activation.
	 * <p>
	 * Triggers immediate repaint after binding to avoid stale UI state.
	 * </p>
	 *
	 * @param r renderer implementation for this list
	 */
	public final void setRenderer(ItemRenderer r) {
		this.renderer = r;
		repaint();
	}

	/**
	 * Returns the item currently selected by keyboard navigation.
	 *
	 * @return selected item object, or {@code null} when nothing is selected
	 */
	public final Object getSelectedItem() {
		// The index check and the read hold the items monitor together, so no insert or remove can
		// change the list between them.
		synchronized (this.items) {
			if (this.selectedIndex == -1) {
				return null;
			}
			return this.items.get(this.selectedIndex);
		}
	}

	/**
	 * Returns whether this list currently has no items.
	 *
	 * @return {@code true} when item collection is empty or unavailable
	 */
	public final boolean isEmpty() {
		if (this.items == null || this.items.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Inserts a new item into the list according to the configured sort mode.
	 * <p>
	 * Selection is adjusted to track the newly inserted element.
	 * </p>
	 *
	 * @param newItem item to add
	 * @return resulting insertion index
	 */
	public final int insertItem(Object newItem) {
		synchronized (this.items) {
			int actPos = 0;
			if (getSortMode() == 0) {
				this.items.append(newItem);
				// Append mode selects the new last item. The other modes select the insertion
				// index through insertItemAt.
				this.selectedIndex = this.items.size - 1;
				actPos = this.selectedIndex;
			} else if (getSortMode() == 2) {
				// A title that does not parse as an int throws NumberFormatException before
				// anything is inserted, so the list stays unchanged.
				actPos = insertItemAt(newItem, this.findNumericIndex(newItem));
			} else {
				actPos = insertItemAt(newItem, this.findSortedIndex(newItem));

			}
			return actPos;
		}
	}

	/**
	 * Inserts an item at a caller-specified index.
	 *
	 * @param newItem item to insert
	 * @param itemPos destination index
	 * @return same {@code itemPos} value, for call-site convenience
	 */
	public final int insertItemAt(Object newItem, int itemPos) {
		// Takes no lock of its own, and insertItem calls it while holding the items monitor. It
		// neither scrolls nor repaints.
		this.items.add(newItem, itemPos);
		this.selectedIndex = itemPos;
		return itemPos;
	}

	/**
	 * Computes an alphabetical insertion index for {@code newItem}.
	 * <p>
	 * Uses title case-insensitive string comparison through
	 * {@link DownloadListener#getTitle()}.
	 * </p>
	 *
	 * @param newItem item whose title determines sort position
	 * @return zero-based index where the item should be inserted
	 */
	public final int findSortedIndex(Object newItem) {
		int index = this.items.size;

		String title =
				((DownloadListener)newItem).getTitle().toLowerCase();

		Object oldItem = null;
		// Every item must implement DownloadListener, or the cast throws ClassCastException. The
		// scan runs backward and stops at the first title that sorts strictly lower, so a new item
		// goes ahead of equal titles. Example: with a, b, b, c, inserting "B" returns 1.
		while (index > 0) {
			oldItem = this.items.get(index - 1);

			String itemTitle =
					((DownloadListener)oldItem).getTitle().toLowerCase();

			if (title.compareTo(
					itemTitle.toLowerCase()) > 0) {
				break;
			}

			index--;
		}

		return index;
	}

	/**
	 * Computes a numeric insertion index for {@code newItem}.
	 * <p>
	 * Titles are interpreted as {@link Integer} values; invalid numeric titles
	 * may throw {@link NumberFormatException}.
	 * </p>
	 *
	 * @param newItem item whose title is parsed as an integer
	 * @return zero-based index where the item should be inserted
	 */
	public final int findNumericIndex(Object newItem) {

		int target = Integer.parseInt(
				((DownloadListener)newItem).getTitle());

		int i = 0;
		int count = this.items.size;

		// Returns the first index whose value is greater than or equal to the target, so equal
		// values are placed after the new item. Example: with 3, 5, 5, 9, inserting 5 returns 1.
		// Every stored title must also parse.
		for (i = 0; i < count; i++) {

			int current = Integer.parseInt(
					((DownloadListener)this.items.get(i)).getTitle());

			if (target <= current) {
				return i;
			}
		}

		return count;
	}

	/**
	 * Returns ordering strategy for item insertion.
	 * <ul>
	 *   <li>0 = append</li>
	 *   <li>2 = numeric-title insertion</li>
	 *   <li>any other value = title-sorted insertion</li>
	 * </ul>
	 *
	 * @return sort mode constant
	 */
	public abstract int getSortMode();

	/**
	 * Replaces the item at {@code pos} and repaints.
	 *
	 * @param newItem replacement object
	 * @param pos target index
	 */
	public final void setItemAt(int pos, Object
			newItem) {
		synchronized (this.items) {
			// ObjectList takes the object first and the index second. The selection is left
			// unchanged.
			this.items.setAt(newItem, pos);
		}
		this.repaint();
	}

	/**
	 * Removes an item from the list and updates selected index bounds.
	 *
	 * @param removable item to remove
	 */
	public final void removeItem(Object removable) {
		synchronized (this.items) {
			int targetIdx = this.items.indexOf(removable);
			if (targetIdx == -1) {
				return;
			}
			// count is the index of the current last item. In the condition below, && binds
			// tighter than ||. Example: with three items and the selection at 2, removing index 2
			// selects 1. Removing the only item leaves -1.
			int count = this.items.size - 1;

			//If the selected item follows the deleted one,
			//or is the deleted one and was the last in the list,
			//select previous one.
			if (this.selectedIndex > targetIdx
					|| this.selectedIndex == targetIdx
					&& count == targetIdx) {
				this.selectedIndex--;
			}

			this.items.remove(removable);

			//Update view
			scrollToSelection();
		}
	}

	/**
	 * Prepends {@code newItem} only when the list does not contain it yet.
	 *
	 * @param newItem item to insert at head
	 */
	public final void prependItemIfAbsent(Object newItem) {
		synchronized (this.items) {
			// The duplicate check relies on ObjectList.indexOf, so an item already present is
			// neither moved nor selected.
			int oldPos = this.items.indexOf(newItem);
			if (oldPos != -1) {
				return;
			}
			this.items.add(newItem, 0);

			this.selectedIndex = 0;

			//Update view
			this.scrollToSelection();
		}
	}

	/**
	 * Handles keypad events; digit keys are ignored here.
	 * <p>
	 * Game actions FIRE/UP/DOWN drive selection and activation.
	 * </p>
	 *
	 * @param keyCode pressed key code
	 */
	public void keyPressed(int keyCode) {

		//Don't handle digit keys.
		if (isDigitKey(keyCode)) {
			return;
		}

		// getGameAction may map number keys to UP, DOWN or FIRE, which is why digits are filtered
		// out above.
		switch (this.getGameAction(keyCode)) {
		case FIRE:
			this.activateSelected();
			break;
		case DOWN:
			this.selectNext();
			break;
		case UP:
			this.selectPrevious();
			break;
		}
	}

	/**
	 * Handles repeated keypad game-actions for continuous UP/DOWN scrolling.
	 *
	 * @param keyCode repeated key code
	 */
	public void keyRepeated(int keyCode) {
		// FIRE is not repeated, so holding it activates the item only once.
		int act = this.getGameAction(keyCode);
		if (act == DOWN) {
			this.selectNext();
		} else if (act == UP) {
			this.selectPrevious();
		}
	}

	public static boolean isDigitKey(int keyCode) {
		// The character codes '0' to '9' equal Canvas.KEY_NUM0 to KEY_NUM9.
		return keyCode == '1' || keyCode == '2' || keyCode == '3'
				|| keyCode == '4' || keyCode == '5' || keyCode == '6'
				|| keyCode == '7' || keyCode == '8' || keyCode == '9'
				|| keyCode == '0';
	}

	public final void selectFirst() {
		// A -1 selection stays -1, so an empty list is left without a selection.
		if (this.selectedIndex > 0) {
			this.selectedIndex = 0;
		}
		scrollToSelection();
	}

	public final void selectNext() {
		synchronized (this.items) {
			int rowCount = this.items.size;
			// A -1 selection on a non-empty list moves to 0. On an empty list both branches fail
			// and the selection stays -1.
			if (this.selectedIndex < rowCount - 1) {
				this.selectedIndex++;
			} else if (this.wrapAround && this.selectedIndex
					!= -1) {
				this.selectedIndex = 0;
			}
		}
		scrollToSelection();
	}

	public final void selectPrevious() {
		synchronized (this.items) {
			int rowCount = this.items.size;
			if (this.selectedIndex > 0) {
				this.selectedIndex--;
			} else if (this.wrapAround) {
				this.selectedIndex = rowCount - 1;
			}
		}
		scrollToSelection();
	}

	private void updateVisibleRange() {
		// topIndex becomes -1 after scrollToSelection follows a -1 selection. The range is then
		// left as it was.
		if (this.topIndex < 0) {
			return;
		}

		int count = this.items.size;
		int viewHeight = this.getHeight();
		int yOffset = 0;

		Object currItem = null;

		int index = this.topIndex;
		while (index < count) {

			currItem = this.items.get(index);
			// setRenderer must have been called before this point whenever the window holds items.
			yOffset += renderer.getItemHeight(currItem);

			if (yOffset > viewHeight) {
				// bottomIndex is the last row that fits completely, but never less than topIndex,
				// even when a single row is taller than the view. Example: with a 100-pixel view
				// and 30-pixel rows from index 0, the sums are 30, 60, 90, 120, so bottomIndex is
				// 2.
				this.bottomIndex = index - 1;

				if (this.bottomIndex < this.topIndex) {
					this.bottomIndex = this.topIndex;
				}
				return;
			}

			index++;
		}

		this.bottomIndex = count - 1;

		// The list ended before the view was full. If the row above the top also fits in the
		// leftover space, the window moves up one row and recomputes, which repeats until the
		// screen is filled or index 0 is reached.
		if (this.topIndex > 0) {
			currItem = this.items.get(this.topIndex - 1);
			yOffset += renderer.getItemHeight(currItem);

			if (yOffset < viewHeight) {
				this.topIndex--;
				scrollToSelection();
			}
		}
	}

	public final void scrollToSelection() {
		updateVisibleRange();
		if (this.selectedIndex < this.topIndex) {
			this.topIndex = this.selectedIndex;
			updateVisibleRange();
		} else {
			// The window advances one row at a time. A selection below bottomIndex means rows
			// remain after it, so the pull-up above cannot undo the step.
			while (this.selectedIndex > this.bottomIndex) {
				this.topIndex++;
				updateVisibleRange();
			}
		}
		this.repaint();
	}

	public final void activateSelected() {
		Object selItem = null;
		synchronized (this.items) {
			// The callback runs after the monitor is released, so other threads touching items are
			// not blocked while it works.
			if (0 <= this.selectedIndex
					&& this.selectedIndex < this.items.size) {
				selItem = this.items.get(this.selectedIndex);
			}
		}
		if (null != selItem) {
			renderer.onItemSelected(selItem);
		}
	}

	/**
	 * Provides the fallback text shown when the item collection is empty.
	 *
	 * @return empty-state message text
	 */
	public String getEmptyMessage(){
		return "List is empty";
	}

	/**
	 * Paints list background, header, item rows, scrollbar, optional end
	 * marker, and footer.
	 *
	 * @param g graphics context supplied by LCDUI
	 */
	public final void paint(Graphics g) {
		// need this if you aren't going to draw in all pixels
		g.setColor(0xFF, 0xFF, 0xFE);
		// The clip is saved before header and item painting change the clip and the translation.
		int x = g.getClipX();
		int y = g.getClipY();
		int w = g.getClipWidth();
		int h = g.getClipHeight();
		g.fillRect(x, y, w, h);

		paintHeader(g);
		paintItems(g);

		// paintItems leaves the origin translated past the last row drawn. Resetting it and the
		// clip lets paintFooter draw in the original coordinates.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(x, y, w, h);

		paintFooter(g);
	}

	/**
	 * Indicates whether the default edge scrollbar should be painted.
	 * <p>
	 * Subclasses can override to disable the automatic scrollbar.
	 * </p>
	 *
	 * @return {@code true} to paint the default scrollbar strip
	 */
	public boolean hasScrollbar(){
		return true;
	}

	/**
	 * Hook for subclasses to paint content above the list items.
	 * <p>
	 * Default implementation paints nothing and uses zero header height.
	 * </p>
	 *
	 * @param g graphics context
	 */
	public void paintHeader(Graphics g){
	}

	/**
	 * Returns vertical space reserved for {@link #paintHeader(Graphics)}.
	 * <p>
	 * Item painting is offset by this amount.
	 * </p>
	 *
	 * @return reserved header height in pixels
	 */
	public int getHeaderHeight(){
		return 0;
	}

	/**
	 * Hook for subclasses to paint content below the list items.
	 *
	 * @param g graphics context
	 */
	public void paintFooter(Graphics g){
	}

	public final void paintItems(Graphics g) {
		int width = g.getClipWidth();
		int height = g.getClipHeight();
		int colorBak = g.getColor();

		// Draw items
		// ---------------------------------------------------------
		if (!this.items.isEmpty()) {
			synchronized (this.items) {
				int count = this.items.size;
				int totalHeight = 0;
				int preTop = 0, postBottom = 0;
				int boxTop, boxHeight;
				int itemHeight = 0;

				for (int i = 0; i < count; i++) {
					Object itemModel = this.items.get(i);
					itemHeight = renderer.getItemHeight(itemModel);
					totalHeight += itemHeight;
					if (i < this.topIndex) {
						preTop += itemHeight;
					} else if (i <= this.bottomIndex) {
						postBottom += itemHeight;
					}
				}

				boxTop = boxHeight = 0;
				if (totalHeight != 0) {
					// Example: with ten 20-pixel rows, topIndex 3, bottomIndex 7 and a 160-pixel
					// clip, preTop is 60, postBottom is 100 and totalHeight is 200, so the strip
					// starts at y 48 and is 80 pixels tall.
					boxTop = preTop * height / totalHeight;
					boxHeight = postBottom * height / totalHeight;
				}

				// draw scrollbar strip along the right edge
				// ---------------------------------------------------------
				if (hasScrollbar()) {
					g.setColor(0x00, 0x00, 0x00);
					// The strip occupies x from width - 6 to width - 2. Rows are offered width - 8
					// below.
					g.fillRect(width - 6, boxTop, 4, boxHeight);
				}

				// draw end marker line below the last item
				// ---------------------------------------------------------
				if (this.showEndMarker && this.bottomIndex + 1 == count) {
					g.setColor(0x00, 0x00, 0x00);
					// itemHeight still holds the last item's height from the loop above. Example:
					// with postBottom at 100 and a 24-pixel last row, the line is drawn 3 pixels
					// below the visible rows.
					g.fillRect(width / 4, postBottom + itemHeight / 8
							+ getHeaderHeight(), width / 2, 1);
				}

				// Draw items
				// ---------------------------------------------------------
				g.translate(0, getHeaderHeight());

				boolean isSelected = false;
				// The loop includes bottomIndex + 1, so a partly visible row is drawn under its
				// own clip. The size check skips it at the end of the list, and the zero check
				// skips the -1 top that an emptied list leaves until the next scroll.
				count = this.bottomIndex + 1;

				int i = this.topIndex;
				while (i <= count) {
					if (0 <= i && i < this.items.size) {
						Object itemModel = this.items.get(i);
						isSelected = i == this.selectedIndex;
						int w = renderer.getItemWidth(width - 8);
						itemHeight = renderer.getItemHeight(itemModel);
						// Each row gets its own clip and origin at (0, 0). The translations add up
						// as the rows are drawn.
						g.setClip(0, 0, w, itemHeight);
						renderer.paintItem(g, itemModel, isSelected);
						g.translate(0, itemHeight);
					}
					i++;
				}
			} // end synchronized
		} else {
			// The listsize is zero
			g.setColor(0x00, 0x00, 0x00);
			// The message is centred horizontally and starts at half the screen height.
			this.drawWrappedText(g, itemFont, this.getEmptyMessage(),
					g.getClipWidth(), this.getWidth() / 2,
					this.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
		}
		// ---------------------------------------------------------

		// restore color
		g.setColor(colorBak);
	}

	/**
	 * Enables or disables wrap-around navigation and end markers.
	 *
	 * @param wrap {@code true} to wrap selection at list ends
	 * @param end {@code true} to paint the bottom end marker when applicable
	 */
	public final void setOptions(boolean wrap, boolean end) {
		this.wrapAround = wrap;
		this.showEndMarker = end;
	}

	/**
	 * Draws text at an anchor point, wrapping it into several lines when it
	 * is wider than the clip.
	 *
	 * @param g graphics object for font metrics and painting
	 * @param font font to measure and draw text with
	 * @param text text to wrap
	 * @param lineWidth maximum line width before wrapping
	 * @param xCoord x-coordinate passed to {@link Graphics#drawString(String,
	 * int, int, int)}
	 * @param yCoord y-coordinate of the first line
	 * @param anchor anchor flags passed to {@link Graphics#drawString(String,
	 * int, int, int)}
	 */
	public final void drawWrappedText(Graphics g, Font font, String text,
			int lineWidth, int xCoord, int yCoord, int anchor) {
		String splittableText = text;

		if (splittableText == null) {
			splittableText = "";
		}

		// The single-line path compares against the clip width. lineWidth only applies once the
		// text wraps.
		if (font.stringWidth(splittableText) <= g.getClipWidth()) {
			g.drawString(splittableText, xCoord, yCoord, anchor);
			return;
		}
		int lineY = yCoord;
		final String source = splittableText;
		final Font lineFont = font;
		final int maxLineWidth = lineWidth;

		Enumeration lines = new Enumeration() {
			private Font font = lineFont;
			private String content = source;
			private int lineWidth = maxLineWidth;
			private int pointer;
			private int stop = content.length();
			// start marks where the returned line begins, and pointer marks where the next search
			// begins.
			private int start = 0;

			public final boolean hasMoreElements() {
				if (pointer < stop) {
					return true;
				}
				return false;
			}

			public final Object nextElement()
					throws NoSuchElementException {
				try {
					int end = findLineEnd();
					String line = content.substring(start, end);
					start = end;

					// Go to next line
					if (content.length() - 1 > start
							&& (content.charAt(start) == ' ' || content
							.charAt(start) == '\n')) {
						// Only one space or newline is consumed between lines. Further spaces stay
						// at the start of the next line.
						pointer++;
						start++;
					}

					return line;
				} catch (IndexOutOfBoundsException err) {
					// Enumeration reports failure through NoSuchElementException, which propagates
					// out of the drawing loop below.
					throw new NoSuchElementException(err.getMessage());
				} catch (Exception err) {
					throw new NoSuchElementException(err.getMessage());
				}
			}

			private int findLineEnd() {

				int end = pointer;
				int breakPoint = -1;
				String line;

				while (end < stop) {
					line = content.substring(pointer, end + 1);
					int width = font.stringWidth(line);

					// The line grows one character at a time until it is too wide. Each step
					// measures the line with the character at end included, so a line cut at end
					// holds only characters that fit. The last space seen becomes the preferred
					// break, and a newline ends the line at once.
					if (width > lineWidth) { // line too long
						break;
						// If whitespace remember place
					} else if (content.charAt(end) == ' ') {
						breakPoint = end;
						// If newline stop at it
					} else if (content.charAt(end) == '\n') {
						breakPoint = end;
						break;
					}
					end++;
				}

				// reached the end of the text
				if (end == stop) {
					pointer = end;
					// breakpoint at the line start, skip one char
				} else if (breakPoint == pointer) {
					// A break at the very start of the line advances by one character so the scan
					// cannot stall.
					pointer++;
					// found no breakpoint, break where the width ran out
				} else if (breakPoint < pointer) {
					// A first character wider than the line still takes a line of its own, so the
					// scan cannot stall.
					pointer = (end > pointer) ? end : end + 1;
				} else {
					pointer = breakPoint;
				}

				return pointer;
			}
		};

		while (lines.hasMoreElements()) {
			g.drawString(lines.nextElement().toString(),
					xCoord, lineY, anchor);
			lineY += font.getHeight();
		}
	}
}
