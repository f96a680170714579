package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Downloader.DownloadItem;

/**
 * List screen that draws its own rows (setRenderer(this)) and handles its own commands. Mode 1
 * gives the collection view and is the only mode in which this constructor creates pager. The
 * methods that read pager (removeClipById, setTotalCount, painting the fresh row, openItem)
 * need it to be set by the time they run.
 */
public final class ClipListScreen extends ListScreen implements CommandListener, BuddyRenderer, ClipListener, ItemCallback {
	/* Private attributes. */
	private static UsageLogger tracker = UsageLogger.getInstance();   /* Shared logger instance */
	private static LocalizedStrings strings = LocalizedStrings.getInstance();   /* String definitions */
	private Navigator controller;            /* Reference to screen controller */
	private Alert infoAlert;           /* Information screen */
	private Image clipIcon;            /* Display placeholder */
	private Image mivilorIcon;            /* Badge for the current user's clip */
	private Image mivilorSelectedIcon;          /* Badge for the current user's clip when highlighted */

	/* Public attributes. */
	public boolean collectionMode = false;     /* True in collection view */
	public boolean filtering;          /* True if clip display is being filtered */
	public boolean needsRefresh;          /* True if commands must be restored */
	public Command primaryCommand;         /* High priority action for this screen */
	public Command exitCommand;            /* Exit command */
	public int nextOffset = 0;         /* Offset where to fetch the next batch of items */
	public String filterText;          /* Text used to filter displayed clips */
	public String statusText;          /* Status text, when list is empty */
	public TreeNode pager;       /* Paging state */
	public TreeNode savedPager;

	/* Last clip requested for detailed information. */
	private DownloadItem lastPreviewClip;

	/* Create new clip list screen in the given mode. */
	public ClipListScreen(Navigator controller, int mode) {
		super(1);
		if (mode == 1) {
			this.collectionMode = true;
			this.pager = new TreeNode(300, null, null, 0, false);
		}
		this.controller = controller;
		setRenderer(this);

		/* Load icons. */
		try {
			// Icons load in this order. An IOException stops the remaining loads, so the later
			// icons stay null and only a log line is written.
			clipIcon = Image.createImage("/clipicon.png");
			mivilorIcon = Image.createImage("/myvringo.png");
			mivilorSelectedIcon = Image.createImage("/myvringoselected.png");
		} catch (IOException e) {
			AppContext.showLog("Error loading categories clip icons");
		}

		/* Prepare for screen update. */
		primaryCommand = collectionMode ? AppContext.playCommand : AppContext.previewCommand;
		// primaryCommand and controller must both be assigned before this call, because
		// refreshCommands adds primaryCommand and calls controller.canUpload().
		refreshCommands();

		if (AppContext.isJp80Platform() && !collectionMode) {
			addCommand(AppContext.selectCommand);
		}

		// This is the exit command and is separate from AppContext.backCommand. commandAction
		// tests it before the generic BACK branch, so exit takes precedence.
		exitCommand = AppContext.getExitCommand();
		addCommand(exitCommand);
		setCommandListener(this);
	}

	/* Clear screen and prepare to receive new data. */
	public final void beginRefresh() {
		// showMessage writes into infoAlert, so beginRefresh must have run at least once before
		// any dialog is shown. Each refresh builds a fresh alert, and its commands come back to
		// this listener.
		infoAlert = new Alert(null, null, null, null);
		infoAlert.setTimeout(Alert.FOREVER);
		infoAlert.setCommandListener(this);
		items.clear();
		selectedIndex = -1;
		firstVisible = lastVisible = 0;
		// showsSpinner compares statusText against this exact localized text, so the spinner stays
		// up until statusText is changed.
		statusText = LocalizedStrings.get("INFO_LIST_REFRESHING");
	}

	/* Add new or update an existing clip in the list. */
	public final void upsertClip(DownloadItem clip) {
		// Taken before addItem, so the selection restored afterwards is the one from before the
		// call. With no previous selection (-1), the first row is selected.
		int oldSelected = selectedIndex;

		/* Check pending commands. */
		if (needsRefresh) {
			refreshCommands();
			needsRefresh = false;
		}

		/* Add or update the clip. */
		int idx = indexOfClip(clip);
		if (idx != -1) {
			//already exists, update it
			setItemAt(idx, clip);
		} else { //add the new item at bottom
			addItem(clip);
			if (oldSelected >= 0) {
				selectedIndex = oldSelected;
			} else {
				selectedIndex = 0;
			}
		}
		refresh();
	}

	/* Fill in the collection list given the latest clip data. */
	public final void reloadCollection() {
		if (!collectionMode) return;

		/* Reload list and try to keep previous selection. */
		synchronized (items) {
			int oldSize = items.size;
			// The copy is needed because items is cleared before the clips are re-added.
			ClipList cloneItems = new ClipList();
			for (int idx = 0; idx < oldSize; idx++) {
				cloneItems.add((DownloadItem) items.get(idx));
			}
			items.clear();
			// Each clip goes back through upsertClip. The first one turns -1 into 0, so the
			// selection ends on row 0 whenever the list is not empty. Clips sharing an id collapse
			// into one row.
			selectedIndex = -1;
			firstVisible = lastVisible = 0;
			oldSize = cloneItems.size;
			for (int idx = 0; idx < oldSize; idx++) {
				upsertClip((DownloadItem) cloneItems.get(idx));
			}
		}

	}

	/* Update the given clip and redraw the screen. */
	public final void updateClip(DownloadItem purchased) {
		/* Check pending commands. */
		if (needsRefresh) {
			refreshCommands();
			needsRefresh = false;
		}

		/* Update the given clip. */
		prependItemIfAbsent(purchased);
		repaint();
	}

	/* Attempt to locate the given clip in the current display. */
	private int indexOfClip(DownloadItem clip) {

		// Returns the first row whose id matches, or -1.
		int itemsLen = items.size;
		for (int i = 0; i < itemsLen; i++) {
			if (((DownloadItem) items.get(i)).id == clip.id)
				return i;
		}

		/* Given clip is not currently in display. */
		return -1;
	}

	/**
	 * Returns null when no row has this id.
	 */
	public final DownloadItem findRecord(int id) {
		synchronized (items) {
			DownloadItem tempItem;
			int itemsLen = items.size;
			for (int i = 0; i < itemsLen; i++) {
				if ((tempItem = (DownloadItem) items.get(i)).id == id) {
					return tempItem;
				}
			}
		}
		return null;
	}

	/* Refresh the available commands. */
	private void refreshCommands() {
		/* Update action commands. */
		if (filtering)
			addCommand(AppContext.setCommand);
		else removeCommand(AppContext.setCommand);
		addCommand(primaryCommand);
		addBuyCommands();
		addCommand(AppContext.backCommand);
		// upload is offered only while the controller is active. getEmptyMessage removes it under
		// the same condition.
		if (controller.canUpload()) {
			addCommand(AppContext.uploadCommand);
		}
	}

	/* Creates a list of clips given an existing clip store. */
	public final void loadClipsFromStore() {
		// Records go through upsertClip, so records with equal ids collapse into one row before
		// the selection is reset.
		ClipList clips = ClipStore.getActiveRecords();
		Object[] clipArray = clips.toArray();
		for (int i = 0, clipLen = clipArray.length; i < clipLen; i++) {
			upsertClip((DownloadItem) clipArray[i]);
		}
		resetSelection();
	}

	/* Removes the clip with the given ID. */
	public final DownloadItem removeClipById(int clipId) {
		/* Locate the matching clip. */
		DownloadItem clip = null;

		synchronized (items) {

			int itemsLen = items.size;
			for (int i = 0; i < itemsLen; i++) {
				if ((clip = (DownloadItem) items.get(i)).id == clipId) {
					removeItem(clip);
					break;
				}
				clip = null;
			}
		}

		/* Remove pending clip (if any). */
		if (pager.errorCount == 0) {
			removeFirstPending();
		}

		/* Check for empty collection. */
		if (items.isEmpty()) {
			statusText = LocalizedStrings.get("INFO_COLLECTION_EMPTY");
		}

		/* Return deleted clip. */
		return clip;
	}

	/* Removes the first pending item on the list. */
	public final void removeFirstPending() {
		// Removes only the first row whose fresh flag is set. It does nothing if no row has it.
		synchronized (items) {
			DownloadItem clip;
			int itemsLen = items.size;
			for (int i = 0; i < itemsLen; i++) {
				if ((clip = (DownloadItem) items.get(i)).fresh) {
					removeItem(clip);
					break;
				}
			}
		}
	}

	/* Adds the given clip to the end of the list. */
	public final void appendClip(DownloadItem clip) {
		addItem(clip);
	}

	/* Retrieve true if clip of given name exists else return false. */
	public final boolean contains(String name) {

		// Matches on idText, not on subtitle. Rows with a null idText are skipped.
		String clipName;
		for (int i = 0, len = items.size; i < len; i++) {
			if ((clipName = ((DownloadItem) items.get(i)).idText) != null
					&& clipName.equals(name))
				return true;
		}

		/* No matching clip name found */
		return false;
	}

	/* Marks the matching clip as removed without taking it off the list. */
	public final boolean markClipRemoved(String clipId) {

		DownloadItem clip;
		for (int i = 0, len = items.size; i < len; i++) {
			// Only the first matching row is marked. It stays in the list, so the count does not
			// change.
			if ((clip = (DownloadItem) items.get(i)).idText != null && clip.idText.equals(clipId)) {

				((DownloadItem) items.get(i)).extraKey = "-1";
				return true;
			}
		}
		return false;
	}

	/**
	 * On a fresh row these four commands all just activate the row, so buy and preview actions
	 * never run against it. Returns true when the command was consumed.
	 */
	private boolean handlePendingCommand(DownloadItem clip, Command cmd) {
		/* Control pending clips. */
		if (clip != null && clip.fresh) {
			if ((cmd == AppContext.setAsMyMivilorCommand)
					|| (cmd == AppContext.addToCollectionCommand)
					|| (cmd == primaryCommand)
					|| (cmd == AppContext.selectCommand)) {
				activateCurrent();
				return true;
			}
		}
		return false;
	}

	/* Apply and remove clip display filter settings. */
	public final void setFilter(String term) {
        /* Enable filtering. */
		filtering = true;
		filterText = term;
		refreshCommands();
	}

	private void clearFilter() {
		/* Disable filtering. */
		filtering = false;
		filterText = null;

		/* Restore primary actions. */
		refreshCommands();
	}

	/* Perform clip operations or dismiss list. */
	public final void commandAction(Command cmd, Displayable disp) {
		DownloadItem clip = (DownloadItem) super.getSelected();

		/* Handle pending clips. */
		if (AppContext.isJp80Platform() && handlePendingCommand(clip, cmd))
			return;

		/* Dismiss information dialog. */
		if ((disp == infoAlert)) {
			if (collectionMode)
				controller.handleEvent(ServerEvent.PAUSE);
			else controller.handleEvent(ServerEvent.RESUME);
			return;
		}

		/* Handle specific commands. */
		if (cmd == AppContext.addToCollectionCommand) {
			tracker.log("BUTTON_CLICKED", null, controller.screenName(disp), Navigator.buildParams(cmd, null, clip.idText));
			FriendEntry profileEntry = AppContext.getBuddyStore().findUser(AppContext.getLoginName(), false);
			// Refused when the selected clip is already the pending profile clip of the current
			// user.
			if (profileEntry.pendingName != null && profileEntry.pendingName.equals(clip.idText)) {
				AppContext.showLog(LocalizedStrings.get("ERR_CLIP_ALREADY_MIVILOR"));
				return;
			}
			// Entries -1 and 1 only show the pending dialog. With entry 0, a non-empty extra goes
			// straight to the controller. Otherwise the collection check and the being-added check
			// run before the request is dispatched.
			int entry = AppContext.getEntryNumber(clip);
			if (entry == -1) {
                /* Show confirmation dialog. */
				showMessage(LocalizedStrings.get("PENDING_PURCHASED_MIVILOR"));
			} else if (entry == 0) {
				if (clip.extra != null && clip.extra.length() != 0) {
					controller.handleEvent(new ServerEvent(27, new String[]{clip.idText, clip.extra, "0"}));
				} else {
					/* Already in collection. */
					if (AppContext.isInList(clip.idText)) {
						AppContext.showNotice(LocalizedStrings.get("ERR_CLIP_ALREADY_IN_COLLECTION"));
					}//already being purchased
					else if (AppContext.isAllowed(clip.idText)) {
						AppContext.showNotice(LocalizedStrings.get("ERR_CLIP_ALREADY_BEING_ADDED"));
					} else {
						AppContext.dispatchEvent(new ServerEvent(27,
								new Object[]{clip.idText,
										new Integer(12), Boolean.FALSE}));
						showMessage(LocalizedStrings.get("PROGRESS_CLIP_INTO_COLLECTION"));
					}
				}
			} else if (entry == 1) {
				/* Show confirmation dialog. */
				showMessage(LocalizedStrings.get("PENDING_PURCHASED_MIVILOR"));
			} else if (entry >= 2) {
				/* Already in collection. */
				if (AppContext.isInList(clip.idText)) {
					AppContext.showNotice(LocalizedStrings.get("ERR_CLIP_ALREADY_IN_COLLECTION"));
				}
				/* Request adding the clip to the collection. */
				else {
					AppContext.dispatchEvent(new ServerEvent(27,
							new Object[]{clip.idText,
									new Integer(12), Boolean.FALSE}));
					showMessage(LocalizedStrings.get("PROGRESS_CLIP_INTO_COLLECTION"));
				}
			}
		} else if (cmd == AppContext.setAsMyMivilorCommand) {
			tracker.log("BUTTON_CLICKED", null, controller.screenName(disp), Navigator.buildParams(cmd, clip.idText, null));
			FriendEntry profileEntry = AppContext.getBuddyStore().findUser(AppContext.getLoginName(), false);

			if (profileEntry.pendingName != null && profileEntry.pendingName.equals(clip.idText)) {
				AppContext.showLog(LocalizedStrings.get("ERR_CLIP_ALREADY_MIVILOR"));
				return;
			}
			int entry = AppContext.getEntryNumber(clip);
			if (entry == -1) {

				showMessage(LocalizedStrings.get("PENDING_PURCHASED_MIVILOR"));
			} else if (collectionMode && entry == 0) {
				/* Show pending confirmation dialog. */
				showMessage(LocalizedStrings.get("PENDING_MIVILOR_COLLECTION_LIST"));
			} else if (entry == 1) {
				showMessage(LocalizedStrings.get("PENDING_PURCHASED_MIVILOR"));
			} else if (!(collectionMode || clip.extra != null && !clip.extra.equals("")) || entry >= 2) {
				/* Display user options. */
				controller.handleEvent(new ServerEvent(17,
						new String[]{clip.idText, Integer.toString(entry)}));
			} else if (!collectionMode && clip.extra != null) {
				/* Show recipient selector. */
				controller.handleEvent(new ServerEvent(27, new String[]{clip.idText, clip.extra, "1"}));
			}
		} else if (cmd == exitCommand) {
			tracker.log("BUTTON_CLICKED", null, controller.screenName(disp), Navigator.buildParams(cmd, null, null));
			AppContext.sendEvent(ServerEvent.NONE);
		} else if (cmd == primaryCommand) {
			tracker.log("BUTTON_CLICKED", null, controller.screenName(disp), Navigator.buildParams(cmd, null, clip != null ? clip.idText : null));
			/* Attempt to preview or play the selected clip. */
			if (clip != null) {
				if (!clip.fresh) {
					showClipDetails(clip);
				} else {
					activateCurrent();
				}
			}
		} else if (cmd == AppContext.setCommand) {
			/* Control pending clips. */
			int entry = AppContext.getEntryNumber(clip);
			// filterText is read before clearFilter sets it to null.
			if (entry == -1 || entry == 1) {
				showMessage(LocalizedStrings.get("PENDING_PURCHASED_MIVILOR"));
			} else {
                /* Apply filter settings to the searched clip. */
				controller.handleEvent(new ServerEvent(38, new String[]{filterText, clip.idText}));
				clearFilter();
			}
		} else if (cmd == AppContext.selectCommand) {
			activateCurrent();
		} else if (cmd == AppContext.backAltCommand) {
			controller.handleEvent(ServerEvent.CLIPS_LIST);
			tracker.log("BUTTON_CLICKED", null, controller.screenName(this), Navigator.buildParams(cmd, null, null));
		} else if (cmd.getCommandType() == Command.BACK || cmd == AppContext.backCommand) {
			/* Dismiss search results screen. */
			if (filtering || collectionMode) {
				if (collectionMode) controller.handleEvent(ServerEvent.START);
				else {
					filtering = false;
					refreshCommands();
					controller.handleEvent(ServerEvent.SESSION_OPTIONS);
				}
			} else {
				savedPager = pager;
				pager = null;
				controller.handleEvent(ServerEvent.START);
			}
		} else if (cmd == AppContext.uploadCommand) {
			tracker.log("BUTTON_CLICKED", null, controller.screenName(disp), Navigator.buildParams(cmd, null, null));
			controller.handleEvent(new ServerEvent(26, AppContext.getCurrentState()));
		}
	}

	/* Present an information dialog with the given body text. */
	private void showMessage(String body) {
		infoAlert.setString(body);
		Display.getDisplay(controller.midlet).setCurrent(infoAlert);
	}

	/* Track directional buttons. */
	public final void keyPressed(int key) {
		// Returning on an empty list keeps updateSelectionCommands from reading a row that does
		// not exist.
		if (items.isEmpty())
			return;

		/* Navigate through the list of retrieved clips. */
		switch (getGameAction(key)) {
			case UP: {
				selectPrevious();
				updateSelectionCommands();
				break;
			}
			case DOWN: {
				selectNext();
				// selectNext can leave no selection, and items.get(-1) must not be reached.
				if (selectedIndex == -1) return;
				updateSelectionCommands();
				break;
			}
			case FIRE: {
				activateCurrent();
				break;
			}
			default:
				break;
		}
	}

	/* Update buy/preview commands based on the selected clip. */
	private void updateSelectionCommands() {
		// On the JP80 platform the command set stays fixed, and handlePendingCommand deals with
		// fresh rows instead.
		DownloadItem clip = (DownloadItem) items.get(selectedIndex);
		if (!AppContext.isJp80Platform()) {
			if (clip.fresh) {
				removeCommand(primaryCommand);
				removeBuyCommands();
				addCommand(AppContext.selectCommand);
			} else {
				removeCommand(AppContext.selectCommand);
				addCommand(primaryCommand);
				addBuyCommands();
			}
		}
	}

	/* Retrieve the thumbnail data from the given clip. */
	private Image previewImageOf(DownloadItem clip) {
		if (clip != null) {
			// Collection mode shows previewImage, browse mode shows image.
			return (collectionMode ? clip.previewImage : clip.image);
		}
		return null;
	}

	/* Cancel preview requests. */
	public final void onClipDone(Object arg) {
		controller.handleEvent(ServerEvent.CANCEL);
		DownloadItem clip = (DownloadItem) super.getSelected();
		clip.previewFailed = true;
	}

	/* Retrieve message to display when list is empty. */
	public final String getEmptyMessage() {
		/* Disable commands. */
		removeCommand(AppContext.setCommand);
		removeCommand(primaryCommand);
		removeCommand(AppContext.setAsMyMivilorCommand);
		removeCommand(AppContext.addToCollectionCommand);
		if (controller.canUpload())
			removeCommand(AppContext.uploadCommand);
		removeCommand(AppContext.backAltCommand);
		needsRefresh = true;

		/* Request status message for the list. */
		return statusText;
	}

	public final void showInfo(String text) {
		statusText = text;
		repaint();
	}

	public final int getSortMode() {
		return this.collectionMode ? 2 : 0;
	}

	public final int getItemWidth(int availableWidth) {
		return availableWidth;
	}

	public final int getItemHeight() {
		return 67;
	}


	public final void setTotalCount(int total) {
		// paintItem shows this value as the total on the fresh row.
		pager.totalCount = total;
		repaint();
	}

	/* Display spinners when list refresh is requested. */
	public final boolean showsSpinner() {
		if (statusText.equals(LocalizedStrings.get("INFO_LIST_REFRESHING")))
			return true;
		return false;
	}

	/* Paint a single clip entry with its thumbnail, title and status label. */
	public final void paintItem(Graphics paintable, Object content, boolean selected) {
		/* Clip boundaries. */
		int xLeft = paintable.getClipX();
		int yTop = paintable.getClipY();
		int xWidth = paintable.getClipWidth();
		int yHeight = paintable.getClipHeight();

		/* Paint clip background. */
		paintable.setColor(selected ? 0x8C8C8C : 0);
		paintable.fillRoundRect(xLeft + 3, yTop + 3, xWidth - 5,
				yHeight - 6, 11, 11);

		/* Convenience reference to the wrapped clip instance. */
		DownloadItem clip = (DownloadItem) content;

		boolean ownClip = AppContext.isCurrentUserEntry(clip);

		/* Draw clip thumbnail. */
		if (!clip.fresh) {
			/* Try drawing clip image. */
			Image preimage = previewImageOf(clip);
			if (preimage == null) /* Use clip placeholder. */
				preimage = clipIcon;

			// The thumbnail is confined to a 70x60 box. Text starts at x 82, which is 70 plus a 12
			// pixel margin.
			paintable.setClip(xLeft + 4, yTop + 4, 70, 60);
			paintable.drawImage(preimage, 4, 4, Graphics.LEFT
					| Graphics.TOP);
			paintable.setClip(xLeft, yTop, xWidth, yHeight);
			if (ownClip)
				paintable.drawImage((selected ? mivilorSelectedIcon : mivilorIcon), xLeft
						+ xWidth - 2, yTop + 4, Graphics.RIGHT | Graphics.TOP);
		}

		/* Obtain remaining width after subtracting left margin and thumbnail. */
		int maxTextWidth = xWidth - 82 - (ownClip ? mivilorIcon.getWidth() : 0);

		/* Display clip references. */
		if (selected) {
			paintable.setColor(0xFFDD57);
		} else {
			paintable.setColor(0x8C8C8C);
		}

		if (clip.fresh) {
			/* Draw the entry that loads the next results. */
			StringBuffer range = new StringBuffer();
			int topIndex = 1;
			// The fresh row itself is not counted. With 10 clips plus the fresh row, the range
			// reads 1 to 10 of pager.totalCount.
			int bottomIndex = 1 + items.size - 2;
			int total = pager.totalCount;
			range.append(StringUtils.replacePlaceholders(LocalizedStrings.get("RANGE_INDICATOR"),
					new int[]{topIndex, bottomIndex, total}));
			paintable.setFont(ListScreen.plainSmallFont);
			paintable.drawString(range.toString(), 12, yTop + 8,
					Graphics.LEFT | Graphics.TOP);
			paintable.setFont(ListScreen.boldFont);
			paintable.drawString(LocalizedStrings.get("GET_NEXT"), 15,
					yTop + 28, Graphics.LEFT | Graphics.TOP);
		} else {
			/* Set clipping rectangle for all the content. */
			int leftMargin = xLeft + 70 + 12;
			paintable.setClip(leftMargin, yTop + 2, maxTextWidth, 56);
			paintable.setFont(ListScreen.boldSmallFont);
			String title = clip.subtitle;
			String extra = clip.extra;
			String label = "";

            /* Draw clip title. */
			title = StringUtils.ellipsize(paintable, title);
			paintable.drawString(title, 82, yTop + 8,
					Graphics.LEFT | Graphics.TOP);

			/* Mark clips pending to be pulished. */
			int entry = AppContext.getEntryNumber(clip);
			// Collection mode labels entry 0 with a non-empty extra, and entry 1. Browse mode
			// labels -1 and 1 as library clips and shows a non-empty extra in parentheses. Any
			// other case draws an empty label.
			if (collectionMode) {
				if (entry == 0) {
					if (extra != null && extra.length() != 0)
						label = LocalizedStrings.get("PENDING_COLLECTION_CLIP_LABEL");
				} else if (entry == 1) {
					label = LocalizedStrings.get("PENDING_LIBRARY_CLIP_LABEL");
				}
			} else {
				switch (entry) {
					case -1:
						label = LocalizedStrings.get("PENDING_LIBRARY_CLIP_LABEL");
						break;
					case 0:
						if (extra != null && extra.length() != 0) {
							label = "(" + extra + ")";
						}
						break;
					case 1:
						label = LocalizedStrings.get("PENDING_LIBRARY_CLIP_LABEL");
						break;
				}
			}

            /* Show pending message. */
			paintable.setFont(ListScreen.italicSmallFont);
			paintable.drawString(label, 82, yTop + 30,
					Graphics.LEFT | Graphics.TOP);
		}

		/* Restore default clip region. */
		paintable.setClip(xLeft, yTop, xWidth, yHeight);
	}

	/* All text used to render the clip elements should be with this value */
	public final void setForegroundColor(Graphics paintable) {
		paintable.setColor(0xFFDD57);
	}

	/* Paint black background. */
	public final void paintBackground(Graphics paintable) {
		paintable.setColor(0, 0, 0);
	}

	/* Display information messages using this color. */
	public final int getEmptyColor() {
		return 0xFFDD57;
	}

	/* Display clip data or preview request. */
	public final void openItem(Object content) {
		/* Convenience reference to the wrapped clip instance. */
		DownloadItem clip = (DownloadItem) content;

		/* Retrieve next pending results. */
		if (clip.fresh) {
			tracker.log("BUTTON_CLICKED", null, controller.screenName(this), Navigator.buildParams(null, "GET_NEXT", String.valueOf(pager.id)));
			// For example, pageOffset 0 with pageSize 10 becomes 10. nextOffset mirrors it, and
			// restoreCommands later uses it as the selection.
			pager.pageOffset = pager.pageOffset + pager.pageSize;
			nextOffset = pager.pageOffset;
			AppContext.dispatchEvent(new ServerEvent(25, pager));
		} else {
			tracker.log("BUTTON_CLICKED", null, controller.screenName(this), Navigator.buildParams(null, "CLIP_DESCRIPTION", String.valueOf(clip.id)));

			/* Display preview details. */
			showClipDetails(clip);
		}
	}

	/* Request data for the given clip and display detailed information. */
	private void showClipDetails(DownloadItem clip) {
		/* Use previously cached request (if present). */
		if (clip.rawData == null) {
			/* Clear previous preview (if any). */
			if (lastPreviewClip != null && lastPreviewClip.id != clip.id)
				lastPreviewClip.rawData = null;

			/* Remember the clip and request its preview. */
			lastPreviewClip = clip;
			// Browse mode always asks for the preview URL. Collection mode asks for the URL for
			// pending entries, fetches the clip for other users' entries, and for the current
			// user's entry either syncs the stored clip or reports an update error.
			if (!collectionMode) {
				AppContext.sendEvent(new ServerEvent(42,
						new Object[]{LocalizedStrings.get("PROGRESS_FETCHING_PREVIEW"),
								this, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE, null}));
				clip.fetchPreviewUrl();
			} else {
				int entry = AppContext.getEntryNumber(clip);
				if (entry == -1 ||
						(entry == 0 && clip.extra != null &&
								clip.extra.length() != 0) ||
						entry == 1) {
					AppContext.sendEvent(new ServerEvent(42,
							new Object[]{LocalizedStrings.get("PROGRESS_FETCHING_PREVIEW"),
									this, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE, null}));
					clip.fetchPreviewUrl();
				} else {
					if (!AppContext.isCurrentUserEntry(clip)) {
						AppContext.sendEvent(new ServerEvent(42,
								new Object[]{LocalizedStrings.get("PROGRESS_FETCHING_CLIP"),
										this, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE, null}));
						clip.fetchPreview();
					} else {
                /* Sync when the clip is stored locally, else report an update error. */
						if (ContactMediaStore.hasClip(clip.idText)) {
							controller.handleEvent(new ServerEvent(5, AppContext.getOwnEntry()));
						} else {
							AppContext.postEventWithBuddy(null, LocalizedStrings.get("ERR_CLIP_UPDATING"), controller.currentProvider, new Integer(controller.currentIndex));
						}
					}
				}
			}
		} else /* Display cached clip preview. */ {
			// A new stream is built on each call, so the cached bytes can be replayed any number
			// of times.
			controller.handleEvent(new ServerEvent(16, new Object[]{new ByteArrayInputStream(clip.rawData), clip.idText}));
		}
	}

	/* Removes the pending item (if any). */
	public final void removePendingItem() {
		int pendingIndex = findPendingIndex();
		if (pendingIndex != -1) {
			// Removes the first fresh row, if there is one.
			removeItem((DownloadItem) items.get(pendingIndex));
		}
	}

	/* Discard previously requested preview data. */
	public final void clearPreviewCache() {
		if (lastPreviewClip != null)
			lastPreviewClip.rawData = null;
	}

	/* Returns index of the 'fake' pending item (or -1). */
	public final int findPendingIndex() {
		int itemsLen = items.size;

		for (int i = 0; i < itemsLen; i++) {
			if (((DownloadItem) items.get(i)).fresh) {
				return i;
			}
		}

		return -1;
	}

	/* Add clip purchasing commands to the active screen. */
	private void addBuyCommands() {
		/* Refresh purchasing commands. */
		addCommand(AppContext.setAsMyMivilorCommand);
		// The collection command is offered only in browse mode. removeBuyCommands mirrors this
		// condition.
		if (!collectionMode)
			addCommand(AppContext.addToCollectionCommand);
	}

	/* Remove clip purchasing commands from the display. */
	private void removeBuyCommands() {
		/* Remove clip transfer commands. */
		removeCommand(AppContext.setAsMyMivilorCommand);
		if (!collectionMode)
			removeCommand(AppContext.addToCollectionCommand);
	}

	/* Restore primary commands to perform clip operations. */
	public final void restoreCommands() {
		addCommand(primaryCommand);
		addBuyCommands();
		if (!AppContext.isJp80Platform()) {
			removeCommand(AppContext.selectCommand);
		}
		// The selection moves to nextOffset only when a row was already selected.
		if (selectedIndex > -1)
			selectedIndex = nextOffset;
		refresh();
	}
}
