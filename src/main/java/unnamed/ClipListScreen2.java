/*
 * Shows clips as a list of fixed-height rows and turns menu commands, keys and row activation into
 * events for the host controller or the global message queue. Mode 1 builds a collection list with
 * its own Category (id 300) and Play as the primary command; any other mode builds a browse list
 * with Preview as the primary command. Rows whose ready flag is set are "Get More..." paging rows,
 * and activating one advances the category offset by one page and queues a request for it.
 * getClipStatusCode reads a clip's acquisition status from its author text, and that status
 * decides which command paths may run. resetList creates the alert that showMessage displays, so
 * it must run before any message is shown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClipListScreen2 extends ItemListCanvas implements CommandListener, ItemRenderer, CategoryCallback, UiCommands {
   private AppHost controller;
   private Alert alert;
   private Image clipIcon;
   private Image ownClipIcon;
   private Image ownClipSelectedIcon;
   public Command primaryCommand;
   public Category category;
   public Category previousCategory;
   /**
    * Set by getEmptyMessage after it strips the clip commands. The next upsertClip or prependClip
    * then rebuilds the commands once and clears the flag.
    */
   public boolean needsRefresh;
   public boolean isCollectionList = false;
   public String statusText;
   /**
    * The clip whose preview was last requested. Its data is dropped when a different clip is
    * previewed or when clearPreview runs, so at most this one clip keeps its downloaded bytes
    * through this screen.
    */
   private PreviewItem previewClip;
   /**
    * Set to the category offset when a "Get More..." row is activated. restoreCommands later uses
    * this as the row index to select.
    */
   public int savedIndex = 0;
   public boolean searchActive;
   public String searchText;

   public ClipListScreen2(AppHost host, int mode) {
      super(1);
      if(mode == 1) {
         this.isCollectionList = true;
         // Only collection mode creates its category here. In browse mode category stays null, so
         // category must be set before any code reads pageCount, totalCount or offset.
         this.category = new Category(300, null, null, 0);
      }

      this.controller = host;
      this.setRenderer(this);

      try {
         this.clipIcon = Image.createImage("/clipicon.png");
         this.ownClipIcon = Image.createImage("/myvringo.png");
         this.ownClipSelectedIcon = Image.createImage("/myvringoselected.png");
      } catch(IOException e) {
         AppGlobals.showMessage("Error loading categories clip icons");
      }

      this.primaryCommand = this.isCollectionList?UiCommands.playCommand:UiCommands.previewCommand;
      this.updateCommands();
      // Where isJp80Platform holds, browse mode keeps Select at all times. On other platforms,
      // updateCommandsForSelection adds and removes it as the selection moves.
      if(AppGlobals.isJp80Platform() && !this.isCollectionList) {
         this.addCommand(UiCommands.selectCommand);
      }

      this.setCommandListener(this);
   }

   /**
    * Builds a new modal alert on each call, with its commands routed back to commandAction. It
    * then empties the rows and selection, so the list shows "Refreshing..." until clips arrive.
    */
   public final void resetList() {
      this.alert = new Alert(null, null, null, null);
      this.alert.setTimeout(Alert.FOREVER);
      this.alert.setCommandListener(this);
      super.items.clear();
      super.selectedIndex = -1;
      super.topIndex = 0;
      super.bottomIndex = 0;
      this.statusText = "Refreshing...";
   }

   /**
    * If a row with the same numeric id exists, it is replaced in place and the selection is left
    * alone. Otherwise the clip is inserted, and the selection index held before the insert is put
    * back; when nothing was selected (-1), row 0 becomes selected.
    */
   public final void upsertClip(PreviewItem clip) {
      if(this.needsRefresh) {
         this.updateCommands();
         this.needsRefresh = false;
      }

      int previousSelection = super.selectedIndex;
      int existingIndex;
      if((existingIndex = this.indexOfClip(clip)) != -1) {
         this.setItemAt(existingIndex, clip);
      } else {
         this.insertItem(clip);
         if(previousSelection >= 0) {
            super.selectedIndex = previousSelection;
         } else {
            super.selectedIndex = 0;
         }
      }

      this.scrollToSelection();
   }

   /**
    * Only acts in collection mode. It copies every row, empties the list, and feeds each row back
    * through upsertClip so insertItem places it anew. Rows sharing an id collapse into one: with
    * two rows of id 5, the second replaces the first.
    */
   public final void rebuildList() {
      if(this.isCollectionList) {
         // The items lock is held across the whole rebuild, so findClipById and removeClipById,
         // which take the same lock, never see the list half emptied.
         synchronized(super.items) {
            int count = super.items.count;
            Vector copy = new Vector();

            int index;
            for(index = 0; index < count; ++index) {
               copy.addElement((PreviewItem)super.items.get(index));
            }

            super.items.clear();
            super.selectedIndex = -1;
            super.topIndex = 0;
            super.bottomIndex = 0;
            index = copy.size();

            for(int position = 0; position < index; ++position) {
               PreviewItem clip = (PreviewItem)copy.elementAt(position);
               this.upsertClip(clip);
            }

         }
      }
   }

   public final void prependClip(PreviewItem clip) {
      if(this.needsRefresh) {
         this.updateCommands();
         this.needsRefresh = false;
      }

      this.prependItemIfAbsent(clip);
      this.repaint();
   }

   /**
    * Matches by numeric id. containsClip and markClipPending match by idText instead.
    */
   private int indexOfClip(PreviewItem clip) {
      int count = super.items.count;

      for(int index = 0; index < count; ++index) {
         PreviewItem item;
         if((item = (PreviewItem)super.items.get(index)).id == clip.id) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Returns the first row with the given numeric id, or null when there is none. The scan runs
    * under the items lock.
    */
   public final PreviewItem findClipById(int clipId) {
      synchronized(super.items) {
         int count = super.items.count;

         for(int index = 0; index < count; ++index) {
            PreviewItem item;
            if((item = (PreviewItem)super.items.get(index)).id == clipId) {
               return item;
            }
         }
      }

      return null;
   }

   /**
    * setCommand is present only while a search is active. MIDP ignores addCommand for a command
    * already on the screen, so calling this again does not duplicate entries. Upload is added only
    * when the host enables it.
    */
   private void updateCommands() {
      if(this.searchActive) {
         this.addCommand(UiCommands.setCommand);
      } else {
         this.removeCommand(UiCommands.setCommand);
      }

      this.addCommand(this.primaryCommand);
      this.addActionCommands();
      this.addCommand(UiCommands.backCommand);
      if(this.controller.isUploadEnabled()) {
         this.addCommand(UiCommands.uploadCommand);
      }

   }

   /**
    * Removes the first row whose id matches and returns it, or null when no row has the id. When
    * the category has pageCount 0, the "Get More..." row is dropped too.
    */
   public final PreviewItem removeClipById(int clipId) {
      PreviewItem item = null;
      synchronized(super.items) {
         int count = super.items.count;

         for(int index = 0; index < count; ++index) {
            PreviewItem candidate;
            if((candidate = (PreviewItem)super.items.get(index)).id == clipId) {
               item = candidate;
               this.removeItem(item);
               break;
            }
         }
      }

      // With no pages counted, the paging row has nothing to fetch, so the first ready row is
      // removed.
      if(this.category.pageCount == 0) {
         this.removeFirstMoreItem();
      }

      if(super.items.isEmpty()) {
         this.statusText = "Your Collection is empty";
      }

      return item;
   }

   /**
    * Removes only the first ready row found, under the items lock.
    */
   public final void removeFirstMoreItem() {
      synchronized(super.items) {
         int count = super.items.count;

         for(int index = 0; index < count; ++index) {
            PreviewItem item;
            if((item = (PreviewItem)super.items.get(index)).ready) {
               this.removeItem(item);
               return;
            }
         }
      }
   }

   /**
    * Inserts the clip without the id lookup and selection restore that upsertClip performs.
    */
   public final void refreshClip(PreviewItem clip) {
      this.insertItem(clip);
   }

   public final boolean containsClip(String clipId) {
      int count = super.items.count;

      for(int index = 0; index < count; ++index) {
         PreviewItem item;
         String itemId;
         if((itemId = (item = (PreviewItem)super.items.get(index)).idText) != null && itemId.equals(clipId)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Writing "-1" into author makes getClipStatusCode return -1, so the clip is then treated as
    * pending acquisition. Returns false when no row has this idText.
    */
   public final boolean markClipPending(String clipId) {
      int count = super.items.count;

      for(int index = 0; index < count; ++index) {
         PreviewItem item;
         if((item = (PreviewItem)super.items.get(index)).idText != null && item.idText.equals(clipId)) {
            ((PreviewItem)super.items.get(index)).author = "-1";
            return true;
         }
      }

      return false;
   }

   public final void showNotify() {
   }

   /**
    * Where isJp80Platform holds, commandAction calls this first. Any clip-acting command pressed
    * on a "Get More..." row activates that row instead of treating it as a clip.
    */
   private boolean handleMoreItemCommand(PreviewItem clip, Command command) {
      if(clip != null && clip.ready && (command == UiCommands.setAsOwnClipCommand || command == UiCommands.addToCollectionCommand || command == this.primaryCommand || command == UiCommands.selectCommand)) {
         this.activateSelected();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Search mode adds setCommand. The stored text is later sent along with the chosen clip id in
    * event 52.
    */
   public final void enableSearch(String text) {
      this.searchActive = true;
      this.searchText = text;
      this.updateCommands();
   }

   private void disableSearch() {
      this.searchActive = false;
      this.searchText = null;
      this.updateCommands();
   }

   /**
    * Any command from the alert leads to a refresh in collection mode, or to INBOX_ITEM_DETAILS in
    * browse mode. All other commands act on the selected row, and most paths read it without a
    * null check.
    */
   public final void commandAction(Command command, Displayable displayable) {
      PreviewItem selected = (PreviewItem)this.getSelectedItem();
      if(AppGlobals.isJp80Platform() && this.handleMoreItemCommand(selected, command)) {
         return;
      }

      if(displayable == this.alert) {
         if(this.isCollectionList) {
            this.controller.dispatch(UiEvent.REFRESH);
         } else {
            this.controller.dispatch(UiEvent.INBOX_ITEM_DETAILS);
         }

      } else {
         int statusCode;
         Profile profile;
         if(command == UiCommands.addToCollectionCommand) {
            // A clip that matches the profile's own clip id is refused before any status check.
            if((profile = AppGlobals.getStore().getProfile(AppGlobals.getUsername(), false)).ownClipId != null && profile.ownClipId.equals(selected.idText)) {
               AppGlobals.showMessage("This clip is already your Clipster.");
               return;
            }

            // Handling by status: -1 and 1 are pending and refused. Status 0 with a description
            // dispatches event 41. Status 0 without a description is checked against the
            // collection and current subscriptions, then queued as event 29. Status 2 or more is
            // checked against the collection only, then queued.
            if((statusCode = getClipStatusCode(selected)) == -1) {
               this.showMessage("This clip is still pending confirmation of acquisition");
            } else if(statusCode == 0) {
               if(selected.description != null && selected.description.length() != 0) {
                  // The last field is "0" on this add-to-collection path and "1" on the set-as-own
                  // path.
                  this.controller.dispatch(new UiEvent(41, new String[]{selected.idText, selected.description, "0"}));
               } else if(AppGlobals.isInCollection(selected.idText)) {
                  AppGlobals.showNotice("Clip already in collection.");
               } else if(AppGlobals.isSubscribed(selected.idText)) {
                  AppGlobals.showNotice("Clip is currently being added to your collection.");
               } else {
                  AppGlobals.enqueueMessage(new UiEvent(29, new Object[]{selected.idText, new Integer(12), Boolean.FALSE}));
                  this.showMessage("Clip will be added to \"My collection\" in a moment");
               }
            } else if(statusCode == 1) {
               this.showMessage("This clip is still pending confirmation of acquisition");
            } else if(statusCode >= 2) {
               if(AppGlobals.isInCollection(selected.idText)) {
                  AppGlobals.showNotice("Clip already in collection.");
                  return;
               }

               AppGlobals.enqueueMessage(new UiEvent(29, new Object[]{selected.idText, new Integer(12), Boolean.FALSE}));
               this.showMessage("Clip will be added to \"My collection\" in a moment");
            }

         } else {
            if(command == UiCommands.setAsOwnClipCommand) {
               if((profile = AppGlobals.getStore().getProfile(AppGlobals.getUsername(), false)).ownClipId != null && profile.ownClipId.equals(selected.idText)) {
                  AppGlobals.showMessage("This clip is already your Clipster.");
                  return;
               }

               if((statusCode = getClipStatusCode(selected)) == -1) {
                  this.showMessage("This clip is still pending confirmation of acquisition");
                  return;
               }

               // In collection mode, status 0 is treated as a list that has not finished loading.
               if(this.isCollectionList && statusCode == 0) {
                  this.showMessage("List is initializing, please try again shortly");
                  return;
               }

               if(statusCode == 1) {
                  this.showMessage("This clip is still pending confirmation of acquisition");
                  return;
               }

               // The && binds first. Browse with no description, or any status of 2 or more,
               // dispatches event 27 with the status. For example, browse status 0 with no
               // description sends "0", and collection status 3 sends "3". Browse status 0 with a
               // description falls through to event 41.
               if(!this.isCollectionList && (selected.description == null || selected.description.equals("")) || statusCode >= 2) {
                  this.controller.dispatch(new UiEvent(27, new String[]{selected.idText, Integer.toString(statusCode)}));
                  return;
               }

               if(!this.isCollectionList && selected.description != null) {
                  this.controller.dispatch(new UiEvent(41, new String[]{selected.idText, selected.description, "1"}));
                  return;
               }

               return;
            }

            if(command == UiCommands.exitCommand) {
               this.controller.exit();
               return;
            }

            // Does nothing with no selection. Clip rows request a preview; a "Get More..." row is
            // activated.
            if(command == this.primaryCommand) {
               if(selected == null) {
                  return;
               }

               if(!selected.ready) {
                  this.requestPreview(selected);
                  return;
               }

               this.activateSelected();
               return;
            }

            // Pending statuses -1 and 1 are refused. Otherwise the search text and clip id go out
            // in event 52, and search mode ends, which removes setCommand again.
            if(command == UiCommands.setCommand) {
               if((statusCode = getClipStatusCode(selected)) == -1 || statusCode == 1) {
                  this.showMessage("This clip is still pending confirmation of acquisition");
                  return;
               }

               String clipId = selected.idText;
               this.controller.dispatch(new UiEvent(52, new String[]{this.searchText, clipId}));
               this.disableSearch();
               return;
            }

            if(command == UiCommands.selectCommand) {
               this.activateSelected();
               return;
            }

            if(command == UiCommands.inviteBuddyCommand) {
               this.controller.dispatch(UiEvent.LOGIN_REQUIRED);
               return;
            }

            if(command == UiCommands.setContactClipCommand) {
               this.controller.dispatch(UiEvent.PROGRESS);
               return;
            }

            // Browsing without a search remembers the category in previousCategory and clears
            // category before cancelling.
            if(command.getCommandType() == Command.BACK || command == UiCommands.backCommand) {
               if(!this.searchActive && !this.isCollectionList) {
                  this.previousCategory = this.category;
                  this.category = null;
                  this.controller.dispatch(UiEvent.CANCEL_EVENT);
                  return;
               }

               if(this.isCollectionList) {
                  this.controller.dispatch(UiEvent.CANCEL_EVENT);
                  return;
               }

               // Back during a search in browse mode only leaves search mode; category is kept.
               this.searchActive = false;
               this.updateCommands();
               this.controller.dispatch(UiEvent.CLIP_DETAILS);
               return;
            }

            if(command == UiCommands.uploadCommand) {
               this.controller.dispatch(UiEvent.INBOX_ITEM_REMOVED);
            }
         }

      }
   }

   private void showMessage(String message) {
      this.alert.setString(message);
      Display.getDisplay(this.controller.midlet).setCurrent(this.alert);
   }

   public final void keyPressed(int keyCode) {
      // Keys are ignored on an empty list.
      if(!super.items.isEmpty()) {
         // Keys are mapped through game actions. UP and DOWN move the selection and refresh the
         // commands for the new row, and FIRE activates the row.
         switch(this.getGameAction(keyCode)) {
         case Canvas.UP:
            super.selectPrevious();
            this.updateCommandsForSelection();
            return;
         case Canvas.DOWN:
            super.selectNext();
            // Stops updateCommandsForSelection from reading row -1 when selectNext leaves nothing
            // selected.
            if(super.selectedIndex == -1) {
               return;
            }

            this.updateCommandsForSelection();
            return;
         case Canvas.FIRE:
            this.activateSelected();
            return;
         // Every other game action falls through and does nothing.
         case 3:
         case 4:
         case 5:
         case 7:
         default:
         }
      }
   }

   /**
    * Skipped where isJp80Platform holds. Otherwise a "Get More..." row offers only Select, while a
    * clip row offers the primary and action commands in place of Select.
    */
   private void updateCommandsForSelection() {
      PreviewItem selected = (PreviewItem)super.items.get(super.selectedIndex);
      if(!AppGlobals.isJp80Platform()) {
         if(selected.ready) {
            this.removeCommand(this.primaryCommand);
            this.removeActionCommands();
            this.addCommand(UiCommands.selectCommand);
         } else {
            this.removeCommand(UiCommands.selectCommand);
            this.addCommand(this.primaryCommand);
            this.addActionCommands();
         }

      }
   }

   private static Image getClipImage(PreviewItem clip) {
      return null == clip?null:clip.image;
   }

   /**
    * Dispatches INBOX_CHANGED, then sets errorShown on the selected row. A row must be selected
    * when this runs.
    */
   public final void onResult(Object result) {
      this.controller.dispatch(UiEvent.INBOX_CHANGED);
      PreviewItem selected = (PreviewItem)this.getSelectedItem();
      selected.errorShown = true;
   }

   /**
    * Besides returning statusText as the text to show, it removes every clip command and sets
    * needsRefresh. The next added clip then restores the commands.
    */
   public final String getEmptyMessage() {
      this.removeCommand(UiCommands.setCommand);
      this.removeCommand(this.primaryCommand);
      this.removeCommand(UiCommands.setAsOwnClipCommand);
      this.removeCommand(UiCommands.addToCollectionCommand);
      if(this.controller.isUploadEnabled()) {
         this.removeCommand(UiCommands.uploadCommand);
      }

      this.removeCommand(UiCommands.inviteBuddyCommand);
      this.needsRefresh = true;
      return this.statusText;
   }

   public final void setStatusText(String text) {
      this.statusText = text;
      this.repaint();
   }

   /**
    * Becomes the "of" total printed on the "Get More..." row.
    */
   public final void setItemCount(int count) {
      this.category.totalCount = count;
      this.repaint();
   }

   /**
    * For a "Get More..." row with offset 0 and page size 10, the offset and savedIndex both become
    * 10, and event 27 carrying the category is queued. A clip row requests its preview instead.
    */
   public final void onItemActivated(Object itemObject) {
      PreviewItem clip;
      if((clip = (PreviewItem)itemObject).ready) {
         this.category.offset += this.category.pageSize;
         this.savedIndex = this.category.offset;
         AppGlobals.enqueueMessage(new UiEvent(27, this.category));
      } else {
         this.requestPreview(clip);
      }
   }

   /**
    * A clip that already holds data is dispatched at once as event 26, with a stream over those
    * bytes. Otherwise a progress event 57 is sent and a load starts; which load depends on the
    * mode and the clip's status.
    */
   private void requestPreview(PreviewItem clip) {
      if(clip.data == null) {
         // Drops the previous clip's bytes, so a new preview does not keep two clips' data in
         // memory.
         if(this.previewClip != null && this.previewClip.id != clip.id) {
            this.previewClip.data = null;
         }

         this.previewClip = clip;
         if(!this.isCollectionList) {
            AppGlobals.sendMessage(new UiEvent(57, new Object[]{"Fetching preview...", this, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE, null}));
            clip.loadFullRetry();
         } else {
            int statusCode = getClipStatusCode(clip);
            // clips still pending acquisition only get a preview
            boolean pending = statusCode == -1 || statusCode == 0 && clip.description != null && clip.description.length() != 0 || statusCode == 1;
            if(pending) {
               AppGlobals.sendMessage(new UiEvent(57, new Object[]{"Fetching preview...", this, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE, null}));
               clip.loadFullRetry();
            } else if(!isOwnClip(clip)) {
               AppGlobals.sendMessage(new UiEvent(57, new Object[]{"Fetching clip\u2026", this, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE, null}));
               clip.loadPreviewRetry();
            } else if(ContactSync.hasClip(clip.idText)) {
               this.controller.dispatch(new UiEvent(10, AppGlobals.getProfile()));
            } else {
               AppGlobals.postMessageWithItem((Object)null, "Clip is currently being updated.", this.controller.messageTarget, new Integer(this.controller.messageTargetId));
            }
         }
      } else {
         this.controller.dispatch(new UiEvent(26, new ByteArrayInputStream(clip.data)));
      }

   }

   /**
    * Does the same work as removeFirstMoreItem, but without taking the items lock.
    */
   public final void removeMoreItem() {
      int index;
      if((index = this.indexOfMoreItem()) != -1) {
         this.removeItem((PreviewItem)super.items.get(index));
      }

   }

   public final void clearPreview() {
      if(this.previewClip != null) {
         this.previewClip.data = null;
      }

   }

   /**
    * Returns -1 when no row is ready.
    */
   public final int indexOfMoreItem() {
      int count = super.items.count;

      for(int index = 0; index < count; ++index) {
         PreviewItem item;
         if((item = (PreviewItem)super.items.get(index)).ready) {
            return index;
         }
      }

      return -1;
   }

   // missing or unparsable status counts as 0
   private static int getClipStatusCode(PreviewItem clip) {
      int statusCode = 0;

      try {
         if(clip.author == null || clip.author.length() == 0) {
            return 0;
         }

         // "-1", as written by markClipPending, gives -1, and "3" gives 3. Text such as "x"
         // throws, and the 0 stays.
         statusCode = Integer.parseInt(clip.author);
      } catch(Exception e) {
         ;
      }

      return statusCode;
   }

   /**
    * Only browse mode also offers add-to-collection.
    */
   private void addActionCommands() {
      this.addCommand(UiCommands.setAsOwnClipCommand);
      if(!this.isCollectionList) {
         this.addCommand(UiCommands.addToCollectionCommand);
      }

   }

   private void removeActionCommands() {
      this.removeCommand(UiCommands.setAsOwnClipCommand);
      if(!this.isCollectionList) {
         this.removeCommand(UiCommands.addToCollectionCommand);
      }

   }

   /**
    * Puts back the clip commands. If a row is selected, the selection jumps to savedIndex: after
    * one "Get More..." with page size 10, that is row 10.
    */
   public final void restoreCommands() {
      this.addCommand(this.primaryCommand);
      this.addActionCommands();
      if(!AppGlobals.isJp80Platform()) {
         this.removeCommand(UiCommands.selectCommand);
      }

      if(super.selectedIndex > -1) {
         super.selectedIndex = this.savedIndex;
      }

      this.scrollToSelection();
   }

   public final int getItemWidth(int availableWidth) {
      return availableWidth;
   }

   /**
    * Every row is 67 pixels high. paintItem's 70x60 image slot at offset 4 and its text at y 8 and
    * 30 assume this height.
    */
   public final int getItemHeight(Object itemObject) {
      return 67;
   }

   /**
    * Requires a non-zero id and an active clip in the session. The clip counts as own when its
    * idText equals AppSettings.getStatus().
    */
   private static boolean isOwnClip(PreviewItem clip) {
      return clip.id != 0 && AppGlobals.getSessionState().activeClip != null && clip.idText.equals(AppSettings.getStatus());
   }

   /**
    * Uses the current clip rectangle as the row bounds. Clip rows draw their thumbnail, or
    * clipIcon, clipped to 70x60; the own-clip badge goes top-right; a border is added only over a
    * real thumbnail. Text starts at x 82, and the clip is restored at the end.
    */
   public final void paintItem(Graphics graphics, Object itemObject, boolean selected) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setColor(selected?26367:16777215);
      graphics.fillRoundRect(clipX + 3, clipY + 3, clipWidth - 5, clipHeight - 6, 11, 11);
      PreviewItem item;
      boolean ownClip = isOwnClip(item = (PreviewItem)itemObject);
      if(!item.ready) {
         Image image;
         boolean hasImage = (image = getClipImage(item)) != null;
         if(!hasImage) {
            image = this.clipIcon;
         }

         graphics.setClip(clipX + 4, clipY + 4, 70, 60);
         graphics.drawImage(image, 4, 4, Graphics.LEFT | Graphics.TOP);
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         if(ownClip) {
            graphics.drawImage(selected?this.ownClipSelectedIcon:this.ownClipIcon, clipX + (clipWidth - 2), clipY + 4, Graphics.TOP | Graphics.RIGHT);
         }

         graphics.setColor(16777215);
         if(hasImage) {
            graphics.drawRoundRect(clipX + 3, clipY + 3, clipWidth - 5, clipHeight - 6, 11, 11);
         }
      }

      graphics.setColor(selected?16777215:0);
      // 82 is the 70-pixel image slot plus 12 pixels of gap. For example, a 240-pixel row without
      // a badge leaves 158 pixels for text.
      int textWidth = clipWidth - 82 - (ownClip?this.ownClipIcon.getWidth():0);
      if(item.ready) {
         StringBuffer buffer = new StringBuffer();
         // The placeholders are filled with 1, items.count - 1 and totalCount. With 10 clip rows
         // plus this row, the numbers are 1, 10 and totalCount.
         buffer.append(StringUtils.replacePlaceholders("%% to %% of %%", new int[]{1, super.items.count - 1, this.category.totalCount}));
         graphics.setFont(ItemListCanvas.smallFont);
         graphics.drawString(buffer.toString(), 12, clipY + 8, Graphics.LEFT | Graphics.TOP);
         graphics.setFont(ItemListCanvas.boldFont);
         graphics.drawString("Get More...", 15, clipY + 28, Graphics.LEFT | Graphics.TOP);
      } else {
         graphics.setClip(clipX + 70 + 12, clipY + 2, textWidth, 56);
         graphics.setFont(ItemListCanvas.smallBoldFont);
         String title = item.title;
         String description = item.description;
         String statusLabel = "";
         graphics.drawString(StringUtils.ellipsize(graphics, title), 82, clipY + 8, Graphics.LEFT | Graphics.TOP);
         int statusCode = getClipStatusCode(item);
         // In collection mode, status 0 with a description shows "(Pending)" and status 1 shows
         // "(Purchase Pending)". In browse mode, status 0 shows the description in parentheses,
         // while -1 and 1 show "(Purchase Pending)". Status 2 and above show nothing in either
         // mode.
         if(this.isCollectionList) {
            if(statusCode == 0) {
               if(description != null && description.length() != 0) {
                  statusLabel = "(Pending)";
               }
            } else if(statusCode == 1) {
               statusLabel = "(Purchase Pending)";
            }
         } else {
            switch(statusCode) {
            case 0:
               if(description != null && description.length() != 0) {
                  statusLabel = "(" + description + ")";
               }
               break;
            case 1:
               statusLabel = "(Purchase Pending)";
               break;
            default:
               if(statusCode == -1) {
                  statusLabel = "(Purchase Pending)";
               }
            }
         }

         graphics.setFont(ItemListCanvas.smallItalicFont);
         graphics.drawString(statusLabel, 82, clipY + 30, Graphics.LEFT | Graphics.TOP);
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public final int getSortMode() {
      return this.isCollectionList?2:0;
   }
}
