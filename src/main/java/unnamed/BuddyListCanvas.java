/*
 * Shows the buddy list as rows of fixed 67-pixel height, each drawn by paintBuddy with a clip
 * image, the nickname and a status line, in one of two modes: received clips (1) or clips set for
 * buddies (2). Key presses and soft-key commands both end in commandAction, which turns them into
 * UiEvent codes for the host midlet, shows notices or alerts, or places a call. updateCommands
 * rebuilds the soft keys after selection or mode changes, and getEmptyMessage strips them when
 * there are no rows. The mode field is shared by drawing, command updates and previewClip.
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

import clips.RegistryEntry;
import core.MidletHost;

public final class BuddyListCanvas extends ItemListCanvas implements CommandListener, ItemRenderer, CategoryCallback, UiCommands {
	// 1 shows received clips, 2 shows the clips set for buddies.
	public int mode = 1;
	/**
	 * Set by previewClip; when the shared alert is dismissed, commandAction clears this buddy's
	 * notice before opening clip details.
	 */
	public Profile currentBuddy;
	/**
	 * Only moveToBuddy reads this, to skip work when asked to move to the buddy already held here;
	 * reset clears it.
	 */
	private Profile selectedBuddy = null;
	private MidletHost midlet;
	/**
	 * The clip whose preview load previewClip last started; onResult writes to it, so previewClip
	 * must have run first.
	 */
	private RegistryEntry clipPreview;
	/**
	 * One alert reused for all mode-1 preview messages; it has no timeout, and its dismissal is
	 * routed through commandAction.
	 */
	private Alert alert;
    
    /**
     * Badge drawn at the right of rows that have an alternate clip; both icons stay null if
     * loading fails, since the catch only shows a message.
     */
    private Image normalIcon;
    private Image selectedIcon;
    
    public BuddyListCanvas(MidletHost midlet) {
        super(1);
        
        this.midlet = midlet;
        
        // Registers this canvas as its own row renderer.
        this.setRenderer(this);
        
        try {
            normalIcon = Image.createImage("/buddyvringo.png");
            selectedIcon = Image.createImage("/buddyvringoselected.png");
        } catch(IOException e) {
            AppGlobals.showMessage("Error loading buddy list clip icons");
        }
        
        addCommand(backCommand);
        
        // reset builds the alert and empties the list before the command listener is attached.
        reset();
        setCommandListener(this);
    }
    
    private void reset() {
    	selectedBuddy = null;
    	items.removeAll();
    	selectedIndex = -1;
    	topIndex = 0;
    	bottomIndex = 0;
        alert = new Alert(null, null, null, null);
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(this);
	}
    
    public final void keyPressed(int key) {
    	// All keys are ignored while the session is refreshing.
    	if(!AppGlobals.getSessionState().refreshing) {
    		if(key == -10) {//send key
	            this.commandAction(callCommand, this);
	            return;
	        } else if(key == -8) {//CLR keys
	        	// With platform flag bit 0x20 set, CLR acts as the fire key and opens the row
	        	// instead of removing the buddy.
	        	if((AppGlobals.getPlatformFlags() & 0x20) != 0) {
	        		keyPressed(getKeyCode(Canvas.FIRE));
	        	} else {
	        		removeSelectedBuddy();
	        	}
	        	return;
	        }
	    	
	    	switch(getGameAction(key)) {
	    		case Canvas.UP:
	    			selectPrevious();
	    			// Commands are rebuilt after each move because the mode-2 clip commands depend
	    			// on the selected row.
	    			updateCommands();
	    			break;
	    		case Canvas.DOWN:
	    			selectNext();
	    			updateCommands();
	    			break;
	    		case Canvas.FIRE:
	    			activateSelected();
	    			break;
	    	}
    	}
    }
    
    /**
     * buddy must be non-null; its id is then passed to removeBuddyById, which removes the
     * matching row.
     */
    public final void setSelectedBuddy(Profile buddy) {
    	selectedBuddy = buddy;
    	this.removeBuddyById(selectedBuddy.id);
    }
    
    public final void moveToBuddy(Profile buddy) {
    	// If the buddy is already selected, don't refresh the screen.
    	if(buddy == selectedBuddy) {
    		return;
    	}
    	
    	updateCommands();
    	
    	// Inserts the buddy only if absent; afterwards a positive index is put back to its saved
    	// value and anything else becomes 0, so with saved 2 and an insert that leaves 3 the
    	// result is 2, while an index of -1 or 0 becomes 0.
    	if(!items.contains(buddy)) {
			int savedIndex = this.selectedIndex;
	        insertItem(buddy);
			
	        if(this.selectedIndex > 0) {
	            this.selectedIndex = savedIndex;
	        } else {
	            this.selectedIndex = 0;
	        }
    	}
		
		scrollToSelection();
    }
    
    /**
     * Removes only the first profile whose id equals the given one; with no match nothing changes.
     */
    public final synchronized void removeBuddyById(String id) {
    	Object[] buddies = items.toArray();
    	
        for (int i = 0, x = buddies.length; i < x; i++) {
            Profile buddy = (Profile) buddies[i];
            
            if(buddy.id.equals(id)) {
                this.removeItem(buddy);
                return;
            }
        }
    }
    
    /**
     * Type 2 gives the buddy's main clip image and type 3 its alternate clip image; any other type
     * or a null buddy gives null.
     */
    private static Image pickIcon(int type, Profile buddy) {
        if(type == 2) {
            if(null == buddy) {
				return null;
			}
            
			return buddy.getClipImage();
        } else if(type == 3) {
            if(null == buddy) {
				return null;
			}
			
			return buddy.getAlternateClipImage();
        } else {
            return null;
        }
    }
    
    public final void commandAction(Command command, Displayable display) {
    	Profile contact = null;
        
        Object selected = this.getSelectedItem();
        
        if (selected != null) {
            contact = (Profile) selected;
        }
        
        // The alert check comes first, because any command from the alert should lead to clip
        // details.
        if(display == alert) {
			currentBuddy.clearNotice();
			
			midlet.handleEvent(UiEvent.CLIP_DETAILS);
		} else if(command == inviteBuddyCommand || command == inviteCommand) {
        	midlet.handleEvent(UiEvent.LOGIN_REQUIRED);
        } else if(command == uploadCommand) {
    		midlet.handleEvent(UiEvent.INBOX_ITEM_REMOVED);
        } else if(command == removeBuddyCommand) {
    		removeSelectedBuddy();
    	} else if(command == removeCommand) {
    		if(contact != null) {
    			// Event 52 carries the selected id and "0".
    			midlet.handleEvent(new UiEvent(52, new String[] {contact.id, "0"}));
    		}
        } else if(command == setAltCommand || command == changeCommand) {
        	if(contact != null) {
        		midlet.handleEvent(new UiEvent(53, contact.id));
        	}
        } else if(command == buddyClipsCommand) {
			mode = 2;
			updateCommands();
			repaint();
		} else if(command == receivedClipsCommand) {
			mode = 1;
			updateCommands();
			repaint();
		} else if(command == playCommand) {
			if(contact == null) {
				// Nothing is selected, so there is nothing to play.
			} else if(mode == 2) {
				previewClip(contact);
			} else if(contact.removing) {
				AppGlobals.showNotice("Buddy is currently being removed");
			} else if(contact != null) {
				contact.clipViewed = true;
				previewClip(contact);
			}
        } else if(command == callCommand) {
        	if(contact == null) {
        		// Nothing is selected, so there is no one to call.
        	} else if(contact.refreshing || contact.updating) {
        		AppGlobals.showNotice("Clip is currently being updated.");
        	} else if(contact.removing) {
        		AppGlobals.showNotice("Buddy is currently being removed");
        	} else {
	        	try {
	        		// Dials the buddy's number; each failure only shows a message and the list
	        		// stays on screen.
	        		midlet.app.platformRequest("tel:" + contact.getPhoneNumber());
	        	} catch (PIMException e) {
	        		AppGlobals.showMessage("The device's contact list is currently in use. Please try again in a few moments.");
	        	} catch (ConnectionNotFoundException e) {
	        		AppGlobals.showMessage("A problem was encountered placing a phone call.");
	        	}
        	}
        } else if(command.getCommandType() == Command.BACK) {
			midlet.handleEvent(UiEvent.CANCEL_EVENT);
        } else if(command == exitCommand) {
			midlet.exit();
        } else {
        	AppGlobals.showMessage("Unimplemented command: " + command);
        }
    }

	/**
	 * Removal is refused while the buddy is already being removed or updated, and does nothing
	 * when no buddy is selected.
	 */
	private void removeSelectedBuddy() {
		Profile buddy = (Profile) this.getSelectedItem();
		
		if(buddy == null) {
			// Nothing is selected, so there is nothing to remove.
		} else if(buddy.removing) {
			AppGlobals.showNotice("Buddy is currently being removed");
		} else if(buddy.updating) {
			AppGlobals.showMessage("Unable to remove buddy right now.  Please try again shortly.");
		} else {
			// Event 12 carries "1", the buddy id, its link key and its nickname.
			midlet.handleEvent(new UiEvent(12, new String[] {"1", buddy.id, buddy.linkKey, buddy.getNickname()}));
		}
	}
    
    public final void reload() {
		selectFirst();
	}
	
	public final String getEmptyMessage() {
		// Every row command is removed; upload is removed only when upload is enabled, matching
		// updateCommands, which adds it only then.
		removeCommand(playCommand);
		if(midlet.isUploadEnabled()){
			removeCommand(uploadCommand);
		}
		removeCommand(buddyClipsCommand);
		removeCommand(receivedClipsCommand);
		
		removeCommand(callCommand);
		removeCommand(removeBuddyCommand);
		removeCommand(inviteBuddyCommand);
		
		removeCommand(setAltCommand);
		removeCommand(removeCommand);
		removeCommand(changeCommand);
		
		// No rows with an idle collection reads as still loading; any other case offers invite and
		// returns the list to mode 1.
		if(items.count == 0 && AppGlobals.isCollectionIdle()) {
    		removeCommand(inviteCommand);
    		
			return "Retrieving...";
		} else {	
			addCommand(inviteCommand);
			mode = 1;
			
			return "No Buddies";
		}
	}
	
	private void updateCommands() {
		// Invite is shown only on the empty screen; re-adding a command already present has no
		// effect in MIDP, so repeated calls keep one copy of each.
		removeCommand(inviteCommand);
		addCommand(playCommand);
		if(midlet.isUploadEnabled()){
			addCommand(uploadCommand);
		}
		
		addCommand(inviteBuddyCommand);
		// The call command is gated by the platform check in canPlaceCalls.
		if(canPlaceCalls()) {
			this.addCommand(callCommand);
		}
        addCommand(removeBuddyCommand);
		
		// Mode 1 offers the switch to buddy clips and hides the alternate-clip commands; mode 2
		// offers the switch back and picks those commands from the selected row.
		if(mode == 1) {
			addCommand(buddyClipsCommand);
			removeCommand(receivedClipsCommand);
			
			removeCommand(removeCommand);
			removeCommand(changeCommand);
			removeCommand(setAltCommand);
		} else if(mode == 2) {
			removeCommand(buddyClipsCommand);
			addCommand(receivedClipsCommand);
			
			updateClipCommands();
		}
	}
	
	private void updateClipCommands() {
		Object selected = this.getSelectedItem();
		
		// With no selection the clip commands are left as they were.
		if(selected != null) {
			Profile contact = (Profile) selected;
			
			// A row with an alternate clip can remove or change it; a row without one can only set
			// one.
			if(contact.hasAlternateClip()) {
				addCommand(removeCommand);
				addCommand(changeCommand);
				removeCommand(setAltCommand);
			} else {
				removeCommand(removeCommand);
				removeCommand(changeCommand);
				addCommand(setAltCommand);
			}
		}
	}
	
	public final void paintFooter(Graphics g) {
		//if tracker is empty and we are refreshing the tracker then show progress bar
		if (AppGlobals.getSessionState().refreshing && !items.hasItems()) {
			int color = g.getColor();
			// For a 240x320 screen the box starts at x 30 with width 180,
			// y 106 and height 106. The fill is 15 taller, and the outline starts 10 lower.
			int startX = getWidth() / 8;
			int boxWidth = (getWidth() / 8) * 6;
			int progressY = getHeight() / 3;
			int progressH = getHeight() / 3;
			
			g.setColor(0xffffff);
			g.fillRect(startX, progressY, boxWidth, progressH + 15);
			g.setColor(0x000000);
			g.drawRect(startX, progressY + 10, boxWidth, progressH);
			g.setColor(0xff0000);
			g.setFont(boldFont);
			g.drawString("Refreshing...", getWidth() / 2, (getHeight() / 2), Graphics.TOP | Graphics.HCENTER);
			
			// Restores the caller's colour so later drawing is not affected.
			g.setColor(color);
		}
	}
	
	public final void previewClip(Object item) {
		currentBuddy = (Profile) item;
		
		// Mode 2 tries, in order: the buddy's alternate clip, then the user's own clip, then a
		// pending-update notice, then the buddy's main clip, then a "No clip found" notice; the
		// return keeps the mode-1 checks from running.
		if(mode == 2) {
			if(currentBuddy.hasAlternateClip()) {
				sendFetchingClip();
				
				clipPreview = currentBuddy.alternateClip;
				// A clip load shows the fetching progress screen first, then starts the preview
				// load on the chosen clip.
				clipPreview.loadPreviewRetry();
			} else if(Profile.isOwnClipAvailable()) {
				midlet.handleEvent(new UiEvent(10, AppGlobals.getProfile()));
			} else if(currentBuddy.updatePending) {
				AppGlobals.showNotice("Preview unavailable. Update pending.");
			} else if (currentBuddy.clip != null) {
				sendFetchingClip();
				
				clipPreview = currentBuddy.clip;
				clipPreview.loadPreviewRetry();                
			} else {
				AppGlobals.showNotice("No clip found.");
			}
			
			return;
		}
		
		RegistryEntry clip = currentBuddy.clip;

		if(currentBuddy.removing) {
			AppGlobals.showNotice("Buddy is currently being removed");
		} else if(currentBuddy.updating && currentBuddy.refreshing) {
			showAlert("Clip is currently being updated.");
		} else if( clip != null && clip.isDownloaded()) {
			midlet.handleEvent(new UiEvent(10, currentBuddy));
		} else if(currentBuddy.pendingDownload != null && !currentBuddy.pendingDownload.equals("")) {
			showAlert("Clip is currently being downloaded.");
		} else if(currentBuddy.updatePending) {
			showAlert("Preview unavailable. Update pending.");
		} else {
			showAlert("This buddy has not selected a Ringlet clip");
		}
	}
	
	private void sendFetchingClip() {
		// The message ends with the single ellipsis character U+2026.
		String message = "Fetching clip" + (char) 0x2026;
		Object[] data = {message, this, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE, null};
		
		// Go to the progress screen.
		midlet.handleEvent(new UiEvent(57, data));
	}

	private void showAlert(String string) {
		// Shows the reused alert with the given text; it stays until dismissed, which leads to
		// clip details.
		alert.setString(string);
		
		Display.getDisplay(midlet.app).setCurrent(alert);
	}

	public final int getItemWidth(int availableWidth) {
		return availableWidth;
	}

	public final int getRowHeight(Object buddy) {
		// Fixed height for every row, fitting the 60-pixel avatar area drawn 4 pixels below the
		// row top.
		return 67;
	}
	
	private String getModeTitle() {
		if(mode == 1) {
			return "Received Ringlets";
		}
		
		return "Ringlet for Buddies";
	}
	
	public final int getHeaderHeight() {
		return titleFont.getHeight();
	}
	
	public final void paintHeader(Graphics g) {
		// The header height is reserved even when the title is not drawn for an empty list.
		if(this.items.count > 0) {
			g.setColor(0x000000);
			g.setFont(titleFont);
			g.drawString(getModeTitle(), getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
		}
	}
	
	public final void paintBuddy(Graphics g, Object item, boolean selected) {
		// Row bounds come from the current clip rectangle.
		int x = g.getClipX();
        int y = g.getClipY();
        int width = g.getClipWidth();
        int height = g.getClipHeight();
		
        // Selected rows get a blue fill with white text; others a white fill with black text.
        g.setColor(selected ? 0x0066ff : 0xffffff);
		g.fillRoundRect(x + 3, y + 3, width - 5, height - 6, 11, 11);
		
		Profile buddy = (Profile) item;
		Image avatar = null;
		String name = "";
		
		if(mode == 1) {
            // Mode 1 shows the buddy's main clip image, or the default image when it has none.
            boolean avatarExists = (avatar = pickIcon(2, buddy)) != null;
            
            if(!avatarExists) {
                avatar = MidletHost.getDefaultClipImage();
            }
            
            name = buddy.getClipCaption();
        } else if(mode == 2) {
        	avatar = pickIcon(3, buddy);
        	
        	// Without an alternate clip, mode 2 falls back to the user's own clip, then
        	// to the default image with an empty caption.
        	if (avatar == null) {
				Profile ownProfile = AppGlobals.getProfile();
            	avatar = pickIcon(2, ownProfile);
            	if (avatar == null) {
					avatar = MidletHost.getDefaultClipImage();
				} else {
                	name = ownProfile.getClipCaption();
				}
            } else {
            	name = buddy.getAlternateClipCaption();
            }
        }
        
        // Limits the avatar to a 70 by 60 area, then restores the full row clip.
        g.setClip(x + 4, y + 4, 70, 60);
        g.drawImage(avatar, 4, 4, Graphics.LEFT | Graphics.TOP);
        g.setClip(x, y, width, height);
		
		if(buddy.hasAlternateClip()) {
			g.drawImage(selected ? selectedIcon : normalIcon, x + width - 2, y + 4, Graphics.TOP | Graphics.RIGHT);
		}
		
		// Outline the row.
        g.setColor(0xffffff);
        g.drawRoundRect(x + 3, y + 3, width - 5, height - 6, 11, 11);

		g.setColor(selected ? 0xffffff : 0x000000);
		
		// Render the buddy's nickname.
		g.setClip(x + 70 + 12, y + 2, width - 82 - (buddy.hasAlternateClip() ? selectedIcon.getWidth() : 0), 56);
        
		String nickname = buddy.getNickname();
		g.setFont(ItemListCanvas.smallBoldFont);
		g.drawString(StringUtils.ellipsize(g, nickname), 82, y + 4, Graphics.LEFT | Graphics.TOP);
        
		// Render the selected clip's title.
		if(avatar != MidletHost.getDefaultClipImage() && mode == 1 && !buddy.updatePending) {
	        g.setFont(ItemListCanvas.smallFont);
			g.drawString(buddy.getClipTitle(), 82, y + 20, Graphics.LEFT | Graphics.TOP);
		}
        
		// Render the status line.
		g.setFont(ItemListCanvas.smallFont);
		int yOffset = 40;
		// Platform flag bit 1 raises the status line from 40 to 35 pixels.
		if ((AppGlobals.getPlatformFlags() & 1) != 0) {
			yOffset = 35;
		}
		// Status priority: removing, then updating, then refreshing, then update pending, then out
		// of space, then the clip caption.
		if (buddy.removing) {
			g.drawString("Removing...", 82, y + yOffset, Graphics.LEFT | Graphics.TOP);
		} else if(buddy.updating) {
			g.drawString("Updating...", 82, y + yOffset, Graphics.LEFT | Graphics.TOP);
		} else if(buddy.refreshing) {
			g.drawString("Refreshing...", 82, y + yOffset, Graphics.LEFT | Graphics.TOP);
		} else if(buddy.updatePending) {
			String pendingStr = "Update pending";
			int spaceAt = pendingStr.indexOf(" ");
			// The wrap width passed is that of "Update", so the text breaks at the space into two
			// lines starting 20 pixels down.
			drawWrappedText(g, ItemListCanvas.smallFont, pendingStr, g.getFont().stringWidth(pendingStr.substring(0,spaceAt)), 82, y + 20, Graphics.LEFT | Graphics.TOP);
		} else if(buddy.outOfSpace) {
			g.drawString("Out of space", 82, y + yOffset, Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawString(StringUtils.ellipsize(g, name), 82, y + yOffset, Graphics.LEFT | Graphics.TOP);
		}
		
		g.setClip(x, y, width, height);
	}

	public final int getSortMode() {
		return 1;
	}
	
	public final void onResult(Object data) {
		midlet.handleEvent(UiEvent.INBOX_CHANGED);
		
		// Uses the clip set by the last previewClip.
		clipPreview.errorShown = true;
	}
	
	private static boolean canPlaceCalls() {
		String platform = System.getProperty("microedition.platform");
		
        // A platform name starting with the checked prefix, in any case, disables calls only when
        // it contains "6300"; other names and a missing property allow calls.
        if (platform != null && platform.toUpperCase().startsWith("NOKIA")) {
        	return (platform.indexOf("6300") == -1);
        }
        
        return true;
    }
}
