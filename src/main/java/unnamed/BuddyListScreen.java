/*
 * Shows the user's buddies as a list of 67-pixel rows in two views, clips received from each buddy
 * and clips the user chose for them, and turns keys and menu commands into ServerEvents passed to
 * the Navigator. Rows enter through refreshEntry and leave through removeBuddy, and setOwnEntry
 * keeps the user's own entry off the list. updateCommands rebuilds the menu after each selection
 * or view change, and getEmptyMessage strips it. Opening a row does one of three things: it hands
 * the buddy to the Navigator, it starts a preview fetch that onClipDone later closes, or it shows
 * an error alert whose commands lead to session options.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.pim.PIMException;

public final class BuddyListScreen extends ListScreen implements CommandListener, BuddyRenderer, ClipListener, ItemCallback {
	/**
	 * Shared logger for every button click and page view this screen reports.
	 */
	private static UsageLogger analytics = UsageLogger.getInstance();
	private static LocalizedStrings strings = LocalizedStrings.getInstance();
	/* The user's own entry, which is kept off the list */
    private FriendEntry ownEntry = null;
    /**
     * Receives every ServerEvent this screen raises and supplies screen names for logging.
     */
    private Navigator screenHandler;
    /**
     * Buddy last passed to openItem; the alert's command branch and fire-key logging both read it.
     */
    public FriendEntry openedBuddy;
    /**
     * Rebuilt by resetState and reused by showError; its commands come back to commandAction
     * through the listener set there.
     */
    private Alert alert;
    /**
     * Clip whose preview openItem last started fetching; onClipDone marks it as failed.
     */
    private Downloader.DownloadItem clip;
    private Command exitCommand;
    // 1 = received clips, 2 = clips chosen for buddies
    public int viewMode = 1;
    /**
     * Badge drawn at the right edge of rows whose buddy has hasRemoteAndSelected; it stays null if
     * the image fails to load.
     */
    private Image buddyIcon;
    private Image buddyIconSelected;
    
    /**
     * Installs itself as row renderer, loads the two badge images, clears the list through
     * resetState and registers back and exit with itself as listener.
     */
    public BuddyListScreen(Navigator handler) {
    	super(1);
    	this.screenHandler = handler;
    	this.setRenderer(this);
    	
    	try {
			buddyIcon = Image.createImage("/buddyvringo.png");
			buddyIconSelected = Image.createImage("/buddyvringoselected.png");
		} catch (IOException e) {
			AppContext.showLog("Error loading buddy list clip icons");
		}
    	
    	this.addCommand(AppContext.backCommand);
    	this.resetState();
    	this.exitCommand = AppContext.getExitCommand();
    	this.addCommand(this.exitCommand);
    	this.setCommandListener(this);
    }
    
    private void resetState() {
    	this.ownEntry = null;
    	this.items.clear();
    	this.selectedIndex = -1;
    	this.firstVisible = this.lastVisible = 0;
    	// A fresh alert with no title, text, image or type; showError sets the text later, and
    	// FOREVER keeps it up until a command is chosen.
    	alert = new Alert(null, null, null, null);
    	alert.setTimeout(Alert.FOREVER);
    	alert.setCommandListener(this);
    }
    
    public final void keyPressed(int keyCode) {
        // Every key is ignored while the server reports it is initializing; paintAfterItems draws
        // a notice over the list during that time.
        if (!(AppContext.getServer().initializing)) {
            // device call key
            if (keyCode == -10) {
                this.commandAction(AppContext.callCommand, this);
                return;
            }
	
            // device clear key
            if (keyCode == -8) {
            	// With feature bit 0x20 set, clear acts as fire by re-entering with the fire key's
            	// code; otherwise it asks to delete the selected buddy.
            	if ((AppContext.getFeatureFlags() & 0x20) != 0) {
            		keyPressed(this.getKeyCode(Canvas.FIRE));
            	} else {
            		this.requestDelete();
            	}
            	return;
            }

            // Up and down move the selection and then rebuild the menu, because the commands shown
            // in view 2 depend on the selected buddy.
            switch(this.getGameAction(keyCode)) {
            case Canvas.UP:
                this.selectPrevious();
                this.updateCommands();
                return;

            case Canvas.DOWN:
                this.selectNext();
                this.updateCommands();
                return;
            case Canvas.FIRE:
            	// With no buddy opened (empty list or no selection) the click is logged without an id.
            	Object opened = this.activateCurrent();
            	analytics.log("BUTTON_CLICKED", null,
                        screenHandler.screenName(this),
                        Navigator.buildParams(null, "BUDDIES", opened == null ? null : this.openedBuddy.accountId));
            	return;
            }
        }
    }
    
    public final void setOwnEntry(FriendEntry entry) {
    	// Stores the own entry first so refreshEntry skips it later, then removes any row already
    	// listed under its account id.
    	this.ownEntry = entry;
    	this.removeBuddy(this.ownEntry.accountId);
    }
    
    public final void refreshEntry(FriendEntry entry) {
    	// Identity check: only the very object given to setOwnEntry is skipped, not an equal copy.
    	if (entry == this.ownEntry)
    		return;
        // Commands are refreshed even when the entry is already listed; in that case the entry is
        // only repainted.
        this.updateCommands();
        if (!this.items.contains(entry)) {
        	int savedIndex = this.selectedIndex;
	        this.addItem(entry);
	        // keep the previous selection unless nothing was selected
	        if (this.selectedIndex > 0) {
	        	this.selectedIndex = savedIndex;
	        } else {
	        	this.selectedIndex = 0;
	        }
        }
        this.refresh();
    }
    
    public final synchronized void removeBuddy(String buddyId) {
		// Loops over an array snapshot so that removeItem can change items during the loop; only
		// the first row with a matching account id is removed.
		for (Object buddyItem : this.items.toArray()) {
			FriendEntry buddy = (FriendEntry) buddyItem;
			if (buddy.accountId.equals(buddyId)) {
				this.removeItem(buddy);
				return;
			}
		}
    }
    
    // type 2: buddy icon, type 3: selected clip icon
    private static Image getIcon(int type, FriendEntry buddy) {
    	// Any type other than 2 or 3, or a null buddy, yields null, and paintItem then falls back
    	// to another icon.
    	if(type == 2) {
    		if(buddy == null) return null;
    		return buddy.getBuddyIcon();
    	
    	} else if (type == 3) {
    		if(buddy == null) return null;
    		return buddy.getSelectedIcon();
    	
        }
    	
        return null;
 
    }
        
    public final void commandAction(Command cmd, Displayable screen) {
    	// Every command is logged before it is handled, including those coming from the alert.
    	analytics.log("BUTTON_CLICKED", null,
                screenHandler.screenName(screen),
                Navigator.buildParams(cmd, null,null));
		// Null when nothing is selected; play and call return early in that case.
		FriendEntry buddy = (FriendEntry) this.getSelected();
		// Any command from the alert clears the shown buddy's dirty and requested flags and then moves
		// on to session options.
		if (screen == alert) {
			this.openedBuddy.clearDirty();
			screenHandler.handleEvent(ServerEvent.SESSION_OPTIONS);
			return;
		}

		// Specific commands are matched by identity before the generic BACK type test, so a
		// specific command of type BACK is still caught by its own branch.
		if (cmd == AppContext.inviteBuddyCommand || cmd == AppContext.inviteBuddyShortCommand) {
			screenHandler.handleEvent(ServerEvent.CLIPS_LIST);
			return;
		} else if (cmd == AppContext.uploadCommand) {
      	screenHandler.handleEvent(new ServerEvent(26, AppContext.getCurrentState()));
          return;
      }else if (cmd == AppContext.removeBuddyCommand) {
			this.requestDelete();
			return;
		} else if (cmd == AppContext.removeCommand) {
			// Event 38 carries the selected account id with the flag "0"; requestDelete sends "1"
			// with event 7 instead.
			screenHandler.handleEvent(new ServerEvent(38, new String [] { buddy.accountId, "0" }));
		} else if (cmd == AppContext.setAltCommand || cmd == AppContext.changeCommand) {
			screenHandler.handleEvent(new ServerEvent(39, buddy.accountId));
		} else if (cmd == AppContext.mivilorForBuddiesCommand) {
			// Switching views rebuilds the menu for the selected buddy and repaints, because row
			// icons and text differ by view.
			this.viewMode = 2;
			this.updateCommands();
			this.repaint();
			analytics.log("PAGE_VIEWED", null, screenHandler.screenName(screen), null);
			return;
		} else if (cmd == AppContext.receivedVringosCommand) {
			this.viewMode = 1;
			this.updateCommands();
			this.repaint();
			return;
		} else if (cmd == AppContext.playCommand) {
			if (buddy == null) return;
			// In view 2, play goes straight to openItem. In view 1, a buddy being deleted is
			// refused; any other buddy gets requestingClip set before it is opened.
			if (this.viewMode == 2) {
				this.openItem(buddy);
				return;
			}
			if (buddy.pending) {
				AppContext.showNotice(LocalizedStrings.get("ERR_USER_DELETING"));
				return;
			} else if (buddy != null) {
				buddy.requestingClip = true;
				this.openItem(buddy);
				return;
			}
		} else if (cmd == AppContext.callCommand) {
			if (buddy == null) return;
			// Calling is refused while the buddy's clip is dirty or queued, then while the buddy
			// is being deleted, each case with its own notice.
			if (buddy.dirty || buddy.queued) {
				AppContext.showNotice(LocalizedStrings.get("ERR_CLIP_UPDATING"));
				return;
			}
			if (buddy.pending) {
				AppContext.showNotice(LocalizedStrings.get("ERR_USER_DELETING"));
				return;
			}
			try {
				// A tel: URL asks the device to dial. A PIMException from getContactNumber and a
				// missing URL handler are both logged rather than thrown.
				screenHandler.midlet.platformRequest("tel:" + buddy.getContactNumber());
			} catch (PIMException e) {
				AppContext.showLog(LocalizedStrings.get("PIM_BUSY"));
			} catch (ConnectionNotFoundException e) {
				AppContext.showLog(LocalizedStrings.get("ERR_PHONE_CONNECTION"));
			}
			return;
		} else if (cmd.getCommandType() == Command.BACK) {
			screenHandler.handleEvent(ServerEvent.START);
			return;
		} else if (cmd == exitCommand) {
	        AppContext.sendEvent(ServerEvent.NONE);
			return;
		} else {
			AppContext.showLog("Unimplemented command: " + cmd);
		}
    }
    
    private void requestDelete() {
    	// Nothing happens with no selection; deletion is refused for a buddy already being deleted
    	// (notice) or whose update is queued (log).
    	FriendEntry buddy = (FriendEntry) this.getSelected();
    	if (buddy == null) return;
    	if (buddy.pending) {
			AppContext.showNotice(LocalizedStrings.get("ERR_USER_DELETING"));
			return;
		} else if (buddy.queued) {
			AppContext.showLog(LocalizedStrings.get("ERR_CANNOT_DELETE_USER_NOW"));
			return;
		}
    	// The event carries the flag "1", the account id, the phone number and the display name or
    	// empty.
    	String [] pendingArgs = { "1", buddy.accountId, buddy.phoneNumber, buddy.getDisplayNameOrEmpty() };
	    screenHandler.handleEvent(new ServerEvent(7, pendingArgs));
    }

	public final void refresh2() {
		// Resets only the selection; rows and commands are left as they are.
		this.resetSelection();
	}
	
	public final String getEmptyMessage() {
		// Removes every per-buddy command first (upload only when canUpload), so the menu keeps
		// back, exit and at most the short invite.
		this.removeCommand(AppContext.playCommand);
		if (screenHandler.canUpload()) {
			this.removeCommand(AppContext.uploadCommand);
		}
		this.removeCommand(AppContext.mivilorForBuddiesCommand);
		this.removeCommand(AppContext.receivedVringosCommand);
		this.removeCommand(AppContext.callCommand);
		this.removeCommand(AppContext.removeBuddyCommand);
		this.removeCommand(AppContext.inviteBuddyCommand);
		this.removeCommand(AppContext.setAltCommand);
		this.removeCommand(AppContext.removeCommand);
		this.removeCommand(AppContext.changeCommand);
		// An empty list with the context ready shows the retrieving message without the short
		// invite; otherwise the short invite is offered and the view falls back to received clips.
		if (this.items.size == 0 && AppContext.isReady()) {
			this.removeCommand(AppContext.inviteBuddyShortCommand);
			return LocalizedStrings.get("INFO_LIST_RETRIEVING");
		}
		
		this.addCommand(AppContext.inviteBuddyShortCommand);
		this.viewMode = 1;
		return LocalizedStrings.get("INFO_NO_BUDDIES");
	}

	private void updateCommands() {
		// Adds the commands shared by both views, then the view-specific set: view 1 removes every
		// clip command, and view 2 leaves them to updateClipCommands. LCDUI ignores adding a
		// command that is already present, so this can run on every key press.
		this.removeCommand(AppContext.inviteBuddyShortCommand);
		this.addCommand(AppContext.playCommand);
		if (screenHandler.canUpload()) {
			this.addCommand(AppContext.uploadCommand);
		}
		this.addCommand(AppContext.inviteBuddyCommand);
		// Call is offered only where hasCompatibleDevice allows it.
		if (hasCompatibleDevice()) {
			this.addCommand(AppContext.callCommand);
		}
		this.addCommand(AppContext.removeBuddyCommand);
		if (viewMode == 1) {
			this.addCommand(AppContext.mivilorForBuddiesCommand);
			this.removeCommand(AppContext.receivedVringosCommand);
			this.removeCommand(AppContext.removeCommand);
			this.removeCommand(AppContext.changeCommand);
			this.removeCommand(AppContext.setAltCommand);
			return;
		} else if (viewMode == 2) {
			this.removeCommand(AppContext.mivilorForBuddiesCommand);
			this.addCommand(AppContext.receivedVringosCommand);
			this.updateClipCommands();
		}
	}

	private void updateClipCommands() {
		Object activeSelected = this.getSelected();
		// With no selection, the clip commands stay as they were.
		if (activeSelected == null) {
			return;
		}
		FriendEntry buddy = (FriendEntry) activeSelected;
		// A buddy with hasRemoteAndSelected gets remove and change; any other buddy gets set
		// instead, so only one of the two groups is shown.
		if (buddy.hasRemoteAndSelected()) {
	        this.addCommand(AppContext.removeCommand);
			this.addCommand(AppContext.changeCommand);
			this.removeCommand(AppContext.setAltCommand);
		} else {
			this.removeCommand(AppContext.removeCommand);
			this.removeCommand(AppContext.changeCommand);
			this.addCommand(AppContext.setAltCommand);
		}
	}
	
	public final void paintAfterItems(Graphics g) {
		if (AppContext.getServer().initializing && !this.items.isEmpty()) {
			int oldColor = g.getColor();
			// The box spans the middle six eighths of the width and starts a third of the way
			// down. On a 240x320 screen it sits at x=30, width 180, y=106, height 106; the white
			// fill is 15 pixels taller than the border, which starts 10 pixels lower.
			int dialogMargin = this.getWidth() / 8;
			int dialogWidth = 6 * (this.getWidth() / 8);
			int dialogHeight = this.getHeight() / 3;
			int dialogX = dialogMargin;
			int dialogY = this.getHeight() / 3;
			
			g.setColor(0xffffff);
			g.fillRect(dialogX, dialogY, dialogWidth, dialogHeight + 15);
			g.setColor(0x000000);
			g.drawRect(dialogX, dialogY + 10, dialogWidth, dialogHeight);
			g.setColor(0xff0000);
			g.setFont(ListScreen.boldFont);
			g.drawString("INITIALIZING_BUDDY_LIST", this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
			// Colour is restored so later painting keeps the caller's colour.
			g.setColor(oldColor);
		}
	}

	public final void openItem(Object item) {
		this.openedBuddy = (FriendEntry) item;
		// View 2 previews the clip chosen for this buddy; view 1 hands the buddy's received clip
		// to the Navigator.
		if (this.viewMode == 2) {
			if (this.openedBuddy.hasRemoteAndSelected()) {
				// The wait dialog is raised first, and clip is assigned before fetchPreview runs,
				// so onClipDone finds the field set.
				this.requestFetch();
				this.clip = this.openedBuddy.selectedRecord;
				this.clip.fetchPreview();
			} else {
				// Without a chosen clip there are four cases: with supportsV2, the user's own
				// entry is opened via event 5; otherwise a pending request gives a notice, an
				// existing current clip is previewed, and the last case is an error.
				if (FriendEntry.supportsV2()) {
					this.screenHandler.handleEvent(new ServerEvent(5, AppContext.getOwnEntry()));
					return;
				}
				if (this.openedBuddy.requested) {
					AppContext.showNotice(LocalizedStrings.get("ERR_PENDING_UPDATE"));
					return;
				}
				if (this.openedBuddy.currentRecord != null) {
					this.requestFetch();
					this.clip = this.openedBuddy.currentRecord;
					this.clip.fetchPreview();
					return;
				}
				AppContext.showNotice(LocalizedStrings.get("ERR_NO_CLIP_EXISTS"));
			}
			return;
		}
		
		Downloader.DownloadItem currentClip = this.openedBuddy.currentRecord;
		// Playable only when the buddy is not being deleted and is not both queued and dirty. The
		// clip must also exist with its source cached; otherwise the alert says downloading when
		// pendingName is non-empty, else pending update or no clip.
		if (!this.openedBuddy.pending && !(this.openedBuddy.queued && this.openedBuddy.dirty)) {
			if (currentClip == null || !currentClip.checkSourceCached()) {
				if (this.openedBuddy.pendingName != null && !this.openedBuddy.pendingName.equals("")) {
					this.showError(LocalizedStrings.get("ERR_CLIP_DOWNLOADING"));
				} else {
					this.showError(this.openedBuddy.requested ? LocalizedStrings.get("ERR_PENDING_UPDATE") : LocalizedStrings.get("ERR_NO_MIVILOR"));
				}
				return;
			}
			this.screenHandler.handleEvent(new ServerEvent(5, this.openedBuddy));
			return;
		} else if (this.openedBuddy.pending) {
			AppContext.showNotice(LocalizedStrings.get("ERR_USER_DELETING"));
			return;
		} else if (this.openedBuddy.queued && this.openedBuddy.dirty) {
			this.showError(LocalizedStrings.get("ERR_CLIP_UPDATING"));
			return;
		}
	}

    // shows the wait dialog while the clip is fetched
    private void requestFetch() {
    	// Event 42 passes the progress text, this screen and three flags to the Navigator, with
    	// null in the last slot.
    	this.screenHandler.handleEvent(new ServerEvent(42,
    			new Object [] { LocalizedStrings.get("PROGRESS_FETCHING_CLIP"), this, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE, null }
    	));
    }

	private void showError(String errorMessage) {
		// Shows the alert directly on the MIDlet's display rather than through the Navigator;
		// dismissing it comes back through commandAction.
		this.alert.setString(errorMessage);
		Display.getDisplay(this.screenHandler.midlet).setCurrent(alert);
	}

	/**
	 * Rows take the full width offered.
	 */
	public final int getItemWidth(int availableWidth) {
		return availableWidth;
	}
	
	/**
	 * Fixed row height; paintItem's layout fits inside it, with the 56-pixel text clip and the
	 * 40-pixel status line both within 67.
	 */
	public final int getItemHeight() {
		return 67;
	}
    
	private String getHeaderText() {
		if (this.viewMode == 1) {
			return LocalizedStrings.get("RECEIVED_VRINGOS");
		} else {
			return LocalizedStrings.get("MIVILOR_FOR_BUDDIES");
		}
	}

	public final int getFooterHeight() {
		// The footer is one line of the secondary font.
		return this.secondaryFont.getHeight();
	}
    
    public final void paintBeforeItems(Graphics g) {
    	// The header names the current view and is drawn only when the list has rows.
    	if (this.items.size <= 0) {
    		return;
    	}
		g.setColor(0x000000);
		g.setFont(secondaryFont);
		g.drawString(this.getHeaderText(), this.getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
    }

    public final void paintItem(Graphics g, Object item, boolean selected) {
    	// Row bounds are read from the clip in force on entry; the clip is narrowed and put back
    	// twice below.
    	int clipX = g.getClipX();
    	int clipY = g.getClipY();
    	int clipWidth = g.getClipWidth();
    	int clipHeight = g.getClipHeight();
    	g.setColor(selected ? 0x66FF : 0xffffff);
        int padding = 3;
        int adjust = 2 * padding;
        // The background is inset 3 pixels from the top and left; a 240x67 clip gives a 235x61
        // rounded box.
        g.fillRoundRect(clipX + padding, clipY + padding,
        		clipWidth - 5, clipHeight - adjust, 11, 11);
        int friendIconWidth = 70;
        Image friendIcon = null;
        FriendEntry friend = (FriendEntry) item;
        String friendName = "";
        // View 1 shows the buddy's icon and current status; view 2 shows the icon and name of the
        // clip chosen for the buddy.
        if (viewMode == 1) {
	    	friendIcon = getIcon(2, friend);
    		if (friendIcon == null) {
    			friendIcon = Navigator.getDefaultIcon();
    		}
	    	friendName = friend.getCurrentStatus();
    		
    	} else if (viewMode == 2) {
	    	friendIcon = getIcon(3, friend);
    		if (friendIcon == null) {
    			// fall back to the own entry's icon and status
    			FriendEntry self = AppContext.getOwnEntry();
    			friendIcon = getIcon(2, self);
    			// If the own entry has no icon either, the default icon is shown with an empty
    			// name.
    			if (friendIcon == null) {
    				friendIcon = Navigator.getDefaultIcon();
    			} else {
    				friendName = self.getCurrentStatus();
    			}
    		} else {
    			friendName = friend.getSelectedName();
    		}
    	}

        int textLeftX = 82;
        // The icon is clipped to a 70x60 area just inside the background.
        g.setClip(clipX + padding + 1, clipY + padding + 1, friendIconWidth, friendIconWidth - 10);
        g.drawImage(friendIcon, padding + 1, padding + 1, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (friend.hasRemoteAndSelected()) {
			g.drawImage(selected ? buddyIconSelected : buddyIcon,
					clipX + (clipWidth - 2), clipY + padding + 1, Graphics.RIGHT | Graphics.TOP);
		}
        g.setColor(0xffffff);
        g.drawRoundRect(clipX + padding, clipY + padding,
                clipWidth - 5, clipHeight - adjust, 11, 11);
        // When the badge is shown, its width is taken out of the text clip so names do not run
        // under it.
        int badgeWidth = friend.hasRemoteAndSelected() ? buddyIconSelected.getWidth() : 0;
    	int textY = clipY + 4;
        // The text column starts 82 pixels in, the 70-pixel icon plus four paddings of 3, matching
        // textLeftX. A 240-pixel row with a 20-pixel badge leaves 138 pixels for text.
        g.setClip(clipX + friendIconWidth + padding * 4, clipY + padding - 1,
        		clipWidth - friendIconWidth - padding * 4 - badgeWidth, 56);
        g.setColor(selected ? 0xffffff : 0x000000);
        String nickname = friend.getDisplayNameOrEmpty();
        g.setFont(boldSmallFont);
        g.drawString(StringUtils.ellipsize(g, nickname), textLeftX, textY, Graphics.TOP | Graphics.LEFT);
        // The second line, the age text, appears only in view 1 for a buddy with a real icon and
        // no pending request.
        if (friendIcon != Navigator.getDefaultIcon() &&
        	this.viewMode == 1 &&
        	!friend.requested) {
	    	int secondaryY = textY + 16;
	    	g.setFont(plainSmallFont);
	        g.drawString(friend.getAgeText(), textLeftX, secondaryY, Graphics.TOP | Graphics.LEFT);
        }

        g.setFont(plainSmallFont);
        // The status line moves up to y+35 instead of y+40 when feature bit 1 is set.
        int dateY = clipY + (((AppContext.getFeatureFlags() & 1) != 0) ? 35 : 40);
        // Only the first matching state is shown, in this order: deleting, updating, refreshing,
        // pending update, disk full, else the name chosen above.
        if (friend.pending) {
        	g.drawString(LocalizedStrings.get("DELETING"), textLeftX, dateY, Graphics.TOP | Graphics.LEFT);
        } else if (friend.queued) {
        	g.drawString(LocalizedStrings.get("UPDATING"), textLeftX, dateY, Graphics.TOP | Graphics.LEFT);
        } else if (friend.dirty) {
        	g.drawString(LocalizedStrings.get("REFRESHING"), textLeftX, dateY, Graphics.TOP | Graphics.LEFT);
        } else if (friend.requested) {
        	String pendingString = LocalizedStrings.get("PENDING_UPDATE");
        	// width of the first word, or of the whole text when it is one word
        	int margin = pendingString.indexOf(" ");
        	margin = g.getFont().stringWidth(margin < 0 ? pendingString : pendingString.substring(0, margin));
        	// Pending text starts higher, at y+20, and wraps, with the first word's width passed
        	// as the margin.
        	dateY = clipY + 20;
        	this.drawWrappedText(g, plainSmallFont, pendingString, margin, textLeftX, dateY, Graphics.TOP | Graphics.LEFT);
         } else if (friend.sent){
        	g.drawString(LocalizedStrings.get("DISK_FULL"), textLeftX, dateY, Graphics.TOP | Graphics.LEFT);
        } else {
        	g.drawString(StringUtils.ellipsize(g, friendName), textLeftX, dateY, Graphics.TOP | Graphics.LEFT);
        }
        // Restores the row's clip for whatever the caller draws next.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

	public final int getSortMode() {
		return 1;
	}

	public final void onClipDone(Object clipDone) {
		// Closes the wait dialog and marks as failed the clip that openItem assigned, so it relies
		// on that field having been set.
		screenHandler.handleEvent(ServerEvent.CANCEL);
		this.clip.previewFailed = true;
	}

	// every platform except the Nokia 6300 gets the call command
	private static boolean hasCompatibleDevice() {
		// A null platform, or one without the vendor prefix checked below (case-insensitive),
		// gives true; with the prefix, only a string containing 6300 gives false.
		String platform = System.getProperty("microedition.platform");
		if (platform != null && platform.toUpperCase().startsWith("NOKIA")) {
			if (platform.indexOf("6300") == -1) {
				return true;
			}
			return false;
		}
		return true;
	}
}
