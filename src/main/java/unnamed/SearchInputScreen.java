/*
 * Provides a search box above a markable list. Digit keys do multi-tap entry from per-locale
 * character tables, letter keys map through letter sets, and every edit moves the list selection
 * to the first item whose text starts with the query. The constructor picks the table row from the
 * device locale, resolves key codes, then starts a worker thread. The worker ticks every 30 ms to
 * blink the cursor and to end a multi-tap cycle 1500 ms after the last tap. It shares
 * commitDeadline, cycleIndex and previousKey with keyPressed. open resets commands and state,
 * finishLoading adds commands, and commandAction and openItem route the chosen values as
 * ServerEvents according to mode.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SearchInputScreen extends MarkableListScreen implements Runnable {

    /** @brief	Message source */
    private static LocalizedStrings messages = LocalizedStrings.getInstance();

	//	Multi-tap character tables per locale, indexed by digit key

	public static String[][] keyMaps = new String[][] {
		{ " 0", ".,-?!\'@:#$/_1", "ABC2????", "DEF3????", "GHI4??", "JKL5", "MNO6???", "PQRS7", "TUV8??", "WXYZ9?" },
		{ " \u0660", "\u0661", "\u062B\u0629\u062A\u0628\u0662", "\u06F6\u06F1\u0663", "\u0634\u0633\u0636\u0635\u0664", "\u0632\u0631\u0630\u062F\u0665", "\u062E\u062D\u062C\u0666", "\u064A\u0648\u0647\u0646\u0667", "\u0645\u0644\u0643\u0642\u0641\u0668", "\u063A\u0639\u0638\u0637\u0669" },
		{ " \u3127\u3128\u3129\u5341","\u3105\u3106\u3107\u3108\u4E00","\u3109\u310A\u310B\u310C\u4E8C","\u310D\u310E\u310F\u4E09","\u3110\u3111\u3112\u56DB","\u3113\u3114\u3115\u3116\u4E94","\u3117\u3118\u3119\u516D","\u311A\u311B\u311C\u311D\u4E03","\u311E\u311F\u3120\u3121\u516B","\u3122\u3123\u3124\u3125\u3126\u4E5D" },
		{ " \u308F0", "\u30421", "\u304B2", "\u30553", "\u305F4", "\u306A5", "\u306F6", "\u307E7", "\u30848", "\u30899", "\u309B\u309C" },
		{ " \u3147\u31860", "\u3131\u314B\u3147\u31481", "\u3163\u31612", "\u314F\u31513", "\u314B\u314C4", "\u3134\u31395", "\u3153\u31556", "\u3141\u31457", "\u3142\u314D8", "\u3157\u315B9", "\u3149\u5927", "\u315C\u3160" },
		{ " 0", ".,-?!\'@:#$/_1", "ABC\u00C7\u00C0\u00C2\u00C1\u00C42", "DEF\u00C9\u00C8\u00CA\u00CB3", "GHI\u00CE\u00CF\u00CD4", "JKL5\u039B", "MNO\u00D4\u00D3\u00D6\u00D16", "PQRS\u00DF7", "TUV\u00D9\u00DB\u00DA\u00DC8", "WXYZ9?" },
		{ " 0", ".,-?!\'@:#$/_1", "\u05D3\u05D4\u05D52", "\u05D0\u05D1\u05D23", "\u05DE\u05DD\u05E0\u05DF4", "\u05D9\u05DB\u05DA\u05DC5", "\u05D6\u05D7\u05D86", "\u05E8\u05E9\u05EA7", "\u05E6\u05E5\u05E78", "\u05E1\u05E2\u05E4\u05E39" },
		{ " 0", ".,-?!\'@:#$/_1", "\u0430\u0431\u0432\u04332", "\u0434\u0435\u0451\u0436\u04373", "\u0438\u0439\u043A\u043B4", "\u043C\u043D\u043E\u043F5", "\u0440\u0441\u0442\u04436", "\u0444\u0445\u0446\u04477", "\u0448\u0449\u044A\u044B8", "\u044C\u044D\u044E\u044F9" },
		{ " 0", ".,-?!\'@:#$/_1", "abc\u00E7\u00E2\u00E4\u00E12", "def\u00E93", "gh\u0131i\u011F\u00EE4", "jkl5", "mno\u00F6\u00F3\u00F46", "pqrs\u015F7", "tuv\u00FC\u00FB\u00FA8", "WXYZ9?" },
		{ " 0", ".,-?!\'@:#$/_1", "abc\u00E5\u00E42", "def\u00E93", "ghi4", "jkl5", "mno\u00F66", "pqrs7", "tuv\u00FC8", "WXYZ9?" }
	};

	/**
	 * 26 Letters
	 */
	public static String[] letterSets = new String[] {
		"ABCDEFGHIJKLMNOPQRSTUVWXYZ",
		"\u0661\u062B\u0629\u062A\u0628\u0662\u06F6\u06F1\u0663\u0634\u0633\u0636\u0635\u0664\u0632\u0631\u0630\u062F\u0665\u062E\u062D\u062C\u0666\u064A\u0648\u0647",
		"\u3105\u3106\u3107\u3108\u3109\u310A\u310B\u310C\u310D\u310E\u310F\u3110\u3111\u3112\u3113\u3114\u3115\u3116\u3117\u3118\u3119\u311A\u311B\u311C\u311D\u311E",
		"\u308F\u3042\u304B\u3055\u305F\u306A\u306F\u307E\u3084\u3089\u309B\u309C              ",
		"\u3141\u3160\u5927\u3147\u314B\u3139\u3186\u3157\u3151\u3153\u314F\u3163\u3161\u315C\u3150\u3154\u3142\u3131\u3134\u3145\u3155\u314D\u3149\u314C\u315B\u314B"
	};

    /** @brief	Worker thread, drives cursor blinking and the multi-tap timeout */
    private Thread worker = new Thread(this);
    
    /**
     * Slots: 0 star or left soft key, 1 pound or right soft key, 2 to 5 up, down, left, right, 6
     * fire, 7 clear; filled by detectKeyCodes before any key can arrive.
     */
    private int[] keyCodes;
    
    /**
     * insertion position within the query
     */
    private int cursor = 0;
    
    /**
     * Stays null when the resource fails to load; painting then skips it.
     */
    private Image searchIcon = null;
    
    /**
     * Digit and letter entry never grow it past maxLength.
     */
    private StringBuffer query = new StringBuffer("");

	private int currentKey = 0;
	/**
	 * Starts at 1, which equals no digit key code (KEY_NUM0 is 48), so the first tap always
	 * inserts a new character; the worker sets it to 0 when a cycle times out.
	 */
	private int previousKey = 1;
	/**
	 * Position inside the current key's character string; wraps to 0 past its end.
	 */
	private byte cycleIndex = 0;
	private byte maxLength = 12; //maximum search word length
	private boolean lowerCase = false;

	//thread monitoring
	private long commitDeadline = 0;
	/**
	 * Counts worker loops; the cursor phase flips every 8 ticks, about 240 ms plus repaint time.
	 */
	private long tickCount = 0;
	/**
	 * The cursor is drawn while this is false, and only when no multi-tap commit is pending.
	 */
	private boolean cursorVisible = false;

	//locale
	private String locale = null;
	/**
	 * Row of keyMaps; rows 5 to 9 have no letter set and use set 0 for letter keys.
	 */
	private byte localeIndex = 0;
	
	//state
	public Screen originScreen;
	public int originIndex;
	
	/**
	 * 1 returns results to a ResultHandler model, 2 sends them as server events; other values only
	 * toggle marks.
	 */
	public int mode;
	public boolean multiSelect;
	/**
	 * Only read and cleared here, through takePendingResult.
	 */
	public Object pendingResult;
		
    
    public SearchInputScreen(Navigator owner, DisplayProvider model) {
        super(owner, model);

		//replace primary command
		removeCommand(super.primaryCommand);
		// The clear command is offered only when bit value 4 of the feature flags is unset.
		if ((AppContext.getFeatureFlags() & 4) == 0) {
			addCommand(AppContext.clearCommand);
		}

		//load UI elements
		try {
			// A missing or unreadable icon leaves the field null.
			searchIcon = Image.createImage("/search_icon.png");
		} catch (IOException ex) {
			//icon is optional
		}
		
		//verify target locale
		locale = System.getProperty("microedition.locale");
		//use fallback
		if (locale != null) {
			// Lower-casing lets the prefix checks match, e.g. "ZH-TW" becomes "zh-tw" and selects
			// row 2; locales not listed keep row 0.
			locale = locale.toLowerCase();
			if (locale.startsWith("ar")) {
				localeIndex = 1;
			} else if (locale.startsWith("zh")) {
				localeIndex = 2;
			} else if (locale.startsWith("ja")) {
				localeIndex = 3;
			} else if (locale.startsWith("ko")) {
				localeIndex = 4;
			} else if (locale.startsWith("en")) {
				localeIndex = 0;
			} else if (locale.startsWith("fr")) {
				localeIndex = 5;
			} else if (locale.startsWith("he")) {
				localeIndex = 6;
			} else if (locale.startsWith("ru")) {
				localeIndex = 7;
			} else if (locale.startsWith("tr")) {
				localeIndex = 8;
			} else if (locale.startsWith("sv")) {
				localeIndex = 9;
			}
		} else { //fallback
			localeIndex = 0;
		}
		
		//populate lookup table for key codes
		detectKeyCodes();

		//launch worker
		worker.start();
	}

	public final void commandAction(Command action, Displayable display) {

		SelectableItem selected = (SelectableItem) getSelected();
	
		// Mark and unmark swap with each other, so only the one that fits the current item is
		// offered.
		if (action == markCommand) {
			selected.setSelected(true);
			addCommand(unmarkCommand);
			removeCommand(markCommand);
			repaint();
			return;	
		}

		if (action == unmarkCommand) {
			selected.setSelected(false);
			addCommand(markCommand);
			removeCommand(unmarkCommand);
			repaint();
			return;
		}
	
		if (action == AppContext.markAllCommand) {
			markAll();
			addCommand(unmarkCommand);
			removeCommand(markCommand);
			return;
		}
		
		// Mode 1 hands the origin screen and index back to the model before completing it; mode 2
		// raises ERROR on the owner.
		if (action == AppContext.backCommand) {
			if (mode == 1) {
				ResultHandler handler = (ResultHandler) model;
				handler.accept(originScreen, originIndex);
				handler.complete();
			} else if (mode == 2) {
				owner.handleEvent(ServerEvent.ERROR);
			}
		} else if (action == super.secondaryCommand) {
			// Values of marked items go out as event 48 in mode 2, or as event 15 in mode 1,
			// followed by a recursive back command to return; an empty selection only shows a
			// notice.
			ClipList selection = collectSelected();
			if (!selection.isEmpty()) {
				if (mode == 2) {
					AppContext.sendEvent( new ServerEvent(48, selection) );
				} else if (mode == 1) {
					AppContext.dispatchEvent( new ServerEvent(15, selection) );
					commandAction(AppContext.backCommand, this);
				}
			} else {
				AppContext.showNotice( messages.get("ERR_NO_SELECTION") );
			}
			return;
		} else if (action == AppContext.clearCommand) {
			// Deletes the character before the cursor; selectFirstMatch reads only the query, so
			// running it before the cursor moves does not matter.
			if (query.length() > 0 && cursor > 0) {
				query.deleteCharAt(cursor - 1);
				selectFirstMatch();
				cursor--;
			}
		}
	}

	private ClipList collectSelected() {
		ClipList selected = new ClipList();
		for (int i=0; i < items.size; i++) {
			SelectableItem item = (SelectableItem) items.get(i);
			// A null mark counts as unmarked.
			if (item.selected != null ? item.selected : false) {
				selected.add( item.value );
			}
		}
		return selected;
	}
	
	private void markAll() {	
		int size = items.size;
		for (int i=0; i < size; i++) {
			((SelectableItem)items.get(i)).setSelected(true);
		}
		repaint();
	}

	/** @brief message for the case that no items exist */
	public final String getEmptyMessage() {
		// loaded stays false from open until finishLoading runs, so the refreshing message shows
		// meanwhile.
		if (loaded) {
			return messages.get("INFO_NO_CONTACTS");
		} else {
			return messages.get("INFO_LIST_REFRESHING");
		}		
	}
	
	/** @brief enables the list commands once items are present */
	public final void finishLoading() {
		// markCommand appears only when items exist; secondaryCommand needs multiSelect, and
		// markAllCommand also needs mode 1.
		resetSelection();
		//switch commands
		if (!items.isEmpty()) {
			if (multiSelect) {
				//add one-for-all command for the marked items
				addCommand( secondaryCommand );
				if (mode == 1) {
					addCommand( AppContext.markAllCommand );
				}
			}
			addCommand( markCommand );
		}
		// From here on getEmptyMessage reports "no contacts" instead of "refreshing".
		loaded = true;
	}

	/** @brief populates the list
	 * @param mode changes available commands 
	 * @param multiSel Enables selection options
	 */
	public final void open(final int mode, final Screen origin, final int origIndex, final boolean multiSel) {	

		//apply new properties
		this.mode = mode;
		// Stays false until finishLoading, so the empty list shows the refreshing message
		// meanwhile.
		loaded = false;
		items.clear();

		//retain
		originScreen = origin;
		originIndex = origIndex;
		
		//reset to initial state
		removeCommand(	secondaryCommand);
		// With the line above, strips every list command so finishLoading adds a fresh set and
		// repeated opens do not pile them up.
		removeCommand(	markCommand);
		removeCommand(	AppContext.markAllCommand);
		removeCommand(	unmarkCommand);
		
		multiSelect = multiSel;
			
		// MIDP ignores adding a command already present, so repeated opens keep one back command.
		addCommand( AppContext.backCommand );
		clearSelection();
	}

	public final void openItem(Object item) {
		SelectableItem data = (SelectableItem)item;
		// In mode 1 a non-checkable item is the answer itself: its value goes out as event 15 and
		// the model completes; otherwise the mark toggles, with null counting as unmarked, so the
		// first toggle marks.
		if (mode == 1 && !data.checkable) {
			AppContext.dispatchEvent( new ServerEvent(15, data.value) );
			((ResultHandler) model).complete();
		} else {
			data.setSelected( data.selected != null ? !data.selected : true );
		}
		repaint();
	}

	public final int getSortMode() {
		return 1;
	}
	
	public final Object takePendingResult(boolean clear) {
		// With clear set the result is handed out once; later calls return null.
		if (clear) {
			Object result = pendingResult;
			pendingResult = null;
			return result;
		} else {
			return pendingResult;
		}		
	}

	public final void keyPressed(int keyCode) {
		
		// Key code -11 raises event 25 with the origin screen and index and skips all text
		// handling.
		if (keyCode == -11) {
			owner.handleEvent( new ServerEvent(25, new Object[]{originScreen, new Integer(originIndex)}) );
			return;
		}
		//force call of superclass due to game-key catchproblem
		super.keyPressed(keyCode);

		// Keeps the mark/unmark command matched to the newly selected item.
		if ( (getSelected() instanceof SelectableItem) ) {
			SelectableItem item = (SelectableItem)getSelected();
			if (item.selected) {
				addCommand(unmarkCommand);
				removeCommand(markCommand);
			} else {
				addCommand(markCommand);
				removeCommand(unmarkCommand);
			}
			repaint();
		}	
		
		currentKey = keyCode;

		// Repeating a key advances the cycle, and any other key restarts it. Because the worker
		// zeroes previousKey on timeout, a late repeat also restarts.
		if (currentKey != previousKey) {
			cycleIndex = 0;
		} else {
			cycleIndex++;
		}
		
		// Once the query holds maxLength characters, digits fall through to the final branch and
		// change nothing, not even cycling the last character.
		if( currentKey >= Canvas.KEY_NUM0 &&
			currentKey <= Canvas.KEY_NUM9 &&
			query.length() < maxLength ) {
			
			// E.g. KEY_NUM5 (53) gives index 5.
			int index = Math.abs(Canvas.KEY_NUM0 - currentKey);
			
			// E.g. row 0 key 5 is "JKL5": the fifth tap gives cycleIndex 4, which wraps to 0 and
			// types 'J' again.
			if ( cycleIndex >= keyMaps[localeIndex][index].length() ) {
				cycleIndex = 0;
			}
			
			// A new key inserts at the cursor; a repeat replaces the character before it. Pressing
			// 2 twice in row 0 types 'A', then turns it into 'B'.
			if (currentKey != previousKey || query.length() == 0) {
				query.insert(cursor, keyMaps[localeIndex][index].charAt(cycleIndex));
				cursor++;
			} else {
				query.deleteCharAt(cursor - 1).insert(cursor - 1, keyMaps[localeIndex][index].charAt(cycleIndex));
			}

			selectFirstMatch();
			
			//prepare next input
			commitDeadline = System.currentTimeMillis() + 1500;
		} else if (currentKey == keyCodes[4]) { //arrow left
			if (query.length() > 0 && cursor > 0) {
				cursor--;
			}
			
		} else if (currentKey == keyCodes[5]) { //arrow right
			if (cursor < query.length()) {
				cursor++;
			}

		} else if (currentKey == keyCodes[2] || currentKey == keyCodes[3] || currentKey == keyCodes[6]) { //arrow up/down or select
			
		} else if (currentKey == keyCodes[7]) {
			if (query.length() > 0 && cursor > 0) {
				query.deleteCharAt(cursor - 1);
				selectFirstMatch();
				cursor--;
			}
		} else if (currentKey == Canvas.KEY_POUND) {

			// Rewrites the static row 0 strings in place, so the case change holds for every
			// instance until toggled back; letterSets are untouched, so letter keys keep their
			// case.
			if (localeIndex == 0) {
				lowerCase = !lowerCase;
				if (lowerCase) {
					for (int i=0; i < keyMaps[localeIndex].length; i++) {
						keyMaps[localeIndex][i] = keyMaps[localeIndex][i].toLowerCase();
					}
				} else {
					for (int i=0; i < keyMaps[localeIndex].length; i++) {
						keyMaps[localeIndex][i] = keyMaps[localeIndex][i].toUpperCase();
					}
				}	
			} else if (localeIndex == 4) { // Hangul
				// Pound works as an extra multi-tap key on entry 11 of row 4, with the same
				// insert-or-replace rule as digits.
				if ( cycleIndex >= keyMaps[localeIndex][11].length() ) {
					cycleIndex = 0;
				}
				
				if (currentKey != previousKey || query.length() == 0) {
					query.insert(cursor, keyMaps[localeIndex][11].charAt(cycleIndex));
					cursor++;
				} else {
					query.deleteCharAt(cursor - 1).insert(cursor - 1, keyMaps[localeIndex][11].charAt(cycleIndex));
				}

				selectFirstMatch();
				
				//prepare next input
				commitDeadline = System.currentTimeMillis() + 1500;
			}
		} else if (keyCode == Canvas.KEY_STAR) {
			// Star is an extra multi-tap key on entry 10 in rows 3 and 4; in other rows it only
			// updates the cycle state.
			if (localeIndex == 4 || localeIndex == 3) { // Hangul, Hiragana/Katakana
				if ( cycleIndex >= keyMaps[localeIndex][10].length() ) {
					cycleIndex = 0;
				}
				
				if (currentKey != previousKey || query.length() == 0) {
					query.insert(cursor, keyMaps[localeIndex][10].charAt(cycleIndex));
					cursor++;
				} else {
					query.deleteCharAt(cursor - 1).insert(cursor - 1, keyMaps[localeIndex][10].charAt(cycleIndex));
				}
				
				selectFirstMatch();
				
				//prepare next input
				commitDeadline = System.currentTimeMillis() + 1500;
			}
		} else {

			// Letter keys map 'a'-'z' or 'A'-'Z' to positions 0-25 in letterSets[localeIndex]; for
			// example, 'c' picks position 2. Tables 5 to 9 have no letter set of their own and use
			// set 0. Once the query is at maxLength, the character before the cursor is overwritten
			// instead, and at position 0 the key types nothing.
			int index = -1; 
			if( currentKey >= 'a' && currentKey <= 'z' ) {
				index = Math.abs('a' - currentKey);
			}
			if ( currentKey >= 'A' && currentKey <= 'Z' ) {
				index = Math.abs('A' - currentKey);
			}
			if (index != -1) {
				// Rows 5 to 9 lie past the five letter sets and fall back to set 0.
				String letters = letterSets[localeIndex < letterSets.length ? localeIndex : 0];
				if (query.length() < maxLength) {
					query.insert(cursor, letters.charAt(index));
					cursor++;
				} else if (cursor > 0) {
					query.deleteCharAt(cursor - 1).insert(cursor - 1, letters.charAt(index));
				}			
			}
			selectFirstMatch();
		}
		// Stored for the next call's repeat check.
		previousKey = currentKey;
	}
	
	/**
	 * @brief worker of this Box
	 */
	public final void run() {
			
		// Runs for the life of the process and never exits.
		while (true) {
			tickCount++;
			if (tickCount % 8 == 0) {
				cursorVisible = !cursorVisible;
			}

			if (commitDeadline > 0) {
				// Once the deadline passes, the cycle ends: the next tap of the same key inserts a
				// new character instead of replacing one.
				if (commitDeadline - System.currentTimeMillis() < 0) {
					commitDeadline = 0;
					cycleIndex = 0; //reset keypress counter
					previousKey = 0;
				}
			}
			// Repaints about every 30 ms so the blink and the committed state show without further
			// input.
			repaint();
			//pause thread
			try {	
				Thread.sleep(30);
			} catch(InterruptedException ex) {
			}
		}
	}
	
	public final void paintBeforeItems(Graphics g) {
		final int PAD = 5;

		//fill search box background
		g.setColor(0xCCDDFF);
		g.fillRect(	0, 
							0, 
							getWidth(),
							30 );
		
		// Clipping to the 30-pixel band keeps a long query from spilling into the list.
		g.setClip(0,0,getWidth(),30);
		
		//search icon, when it loaded
		if (searchIcon != null) {
			g.drawImage(searchIcon, PAD, PAD, 0);
		}
		
		g.setColor(0x000000);		
		// Text starts 25 pixels after the padding, to the right of the icon.
		g.drawString(query.toString(), PAD + 25, PAD, 0);
		
		//prevent later overlap
		g.setClip(0,0,getWidth(), getHeight() + 20);

		g.drawRect(	0, 
							0, 
							getWidth(),
							30 );

		//draw cursor if input currently active
		if (cursorVisible == false && commitDeadline <= 0) {
			// The cursor's x is the pixel width of the text before it, plus the same offset as the
			// text.
			g.setColor(0x000000);
			Font font = g.getFont();
			int width = font.stringWidth( query.toString().substring(0, cursor) );
			g.fillRect(PAD + width + 25, PAD, 1, font.getHeight());
		}
	}
	
	public final boolean usesFullClipHeight() {
		return false;
	}

	public final int getFooterHeight() {
		return 30;
	}
	
	//slow and dirty algo for quick result: moves the selection to the first item matching the query
	private void selectFirstMatch() {
		// Case-insensitive prefix match; the first item in list order wins. The selection steps
		// one item at a time with selectNext or selectPrevious until it reaches that index. An
		// empty query matches item 0, and no match leaves the selection where it is.
		int length = getItemCount();
		for (int i=0; i < length; i++) {
			
			SelectableItem item = (SelectableItem) items.get(i);

			if ( item.text.toUpperCase().startsWith(query.toString().toUpperCase()) ) {
				if (selectedIndex < i) {
					while (selectedIndex != i) {
						selectNext();
					}
				} else {
					while (selectedIndex != i) {
						selectPrevious();
					}
				}
				break;
			}
		}

	}
	
	/**
	 * Sets defaults first, then scans key names. A later code whose name matches overwrites the
	 * slot.
	 */
	private void detectKeyCodes() {

		keyCodes = new int[8];

		keyCodes[0] = Canvas.KEY_STAR;
		keyCodes[1] = Canvas.KEY_POUND;
		
		// Default clear code, replaced if a key named "CLEAR" or "C" is found.
		keyCodes[7] = -8; //KEY_CLEAR
		
		//first detect reserved keys at startup
		// (all supported keys for game api anyway)
		keyCodes[2] = getKeyCode(Canvas.UP);
		keyCodes[3] = getKeyCode(Canvas.DOWN);
		keyCodes[4] = getKeyCode(Canvas.LEFT);
		keyCodes[5] = getKeyCode(Canvas.RIGHT);

		// Bit value 2 of the feature flags swaps the game-action arrow codes for the raw codes -1
		// to -4.
		if ( (AppContext.getFeatureFlags() & 2) != 0 ) {
			//use common raw arrow key codes
			keyCodes[2] = -1;
			keyCodes[3] = -2;
			keyCodes[4] = -3;
			keyCodes[5] = -4;
		}

		keyCodes[6] = getKeyCode(Canvas.FIRE);
		
		String name;
		// Codes -127 to 127 are tried. getKeyName throws IllegalArgumentException for codes the
		// device does not have, and the catch skips them.
		for (int code = -127; code < 128; code++) {
			try {
				name = getKeyName(code).toUpperCase();
				// Soft-key names are checked first, so a name such as "LEFT SOFT" lands in slot 0
				// rather than the left-arrow slot.
				if (name.indexOf("SOFT") > -1 || name.indexOf("SELECTION") > -1) {
					if (name.indexOf("1") > -1 || name.indexOf("LEFT") > -1) {
						keyCodes[0] = code;	
					} else if (name.indexOf("2") > -1 || name.indexOf("RIGHT") > -1) {
						keyCodes[1] = code;
					} 
				} else if (name.indexOf("UP") > -1 || name.indexOf("\u25B2") > -1) {
					keyCodes[2] = code;
				} else if (name.indexOf("DOWN") > -1 || name.indexOf("\u25BC") > -1) {
					keyCodes[3] = code;
				} else if (name.indexOf("LEFT") > -1 || name.indexOf("\u25C4") > -1) {
					keyCodes[4] = code;
				} else if (name.indexOf("RIGHT") > -1 || name.indexOf("\u25BA") > -1) {
					keyCodes[5] = code;
				} else if (name.indexOf("SELECT") > -1 || name.indexOf("FIRE") > -1) {
					keyCodes[6] = code;
				} else if (name.indexOf("CLEAR") > -1 || name.equals("C")) {
					keyCodes[7] = code;
				}
			} catch (IllegalArgumentException ex) {
				//ignore non existing keys
			}
		}
	}
}
