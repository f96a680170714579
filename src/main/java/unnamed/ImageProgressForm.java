/*
 * Shows an image above an indefinite, continuously running gauge, with Cancel as the only command
 * added. Cancel calls the attached CategoryCallback with actionData, or dispatches CANCEL_EVENT
 * when no handler is set. The constructor appends two empty strings, the image, another empty
 * string and the gauge, which fixes indexes 0 to 4. setStatus then owns index 5: it removes any
 * earlier status text there, then shows the new text either as the title or as a fresh item at
 * index 5.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public final class ImageProgressForm extends Form implements CommandListener, ScreenSource {
   public AppHost controller;
   public ImageItem imageItem;
   public CategoryCallback actionHandler;
   public ScreenView listener;
   public Object actionData;

   public ImageProgressForm(AppHost host, Image image) {
      super("");
      this.controller = host;
      this.imageItem = new ImageItem(null, image, ImageItem.LAYOUT_CENTER, null);
      Gauge gauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
      this.append("");
      this.append("");
      this.append(this.imageItem);
      this.append("");
      this.append(gauge);
      this.addCommand(UiCommands.cancelCommand);
      this.setCommandListener(this);
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Commands that arrive while the form is not shown are ignored.
      if(this.isShown()) {
         if(command == UiCommands.cancelCommand) {
            if(this.actionHandler != null) {
               this.actionHandler.onResult(this.actionData);
            } else {
               this.controller.dispatch(UiEvent.CANCEL_EVENT);
            }
         }

         if(command == UiCommands.exitCommand) {
            this.controller.dispatch(UiEvent.NULL_EVENT);
         }

      }
   }

   public final Displayable asDisplayable() {
      return this;
   }

   public final void setStatus(boolean asTitle, String text) {
      try {
         // On the first call, or after a title-only status, index 5 does not exist, and the
         // exception is swallowed.
         this.delete(5);
      } catch (IndexOutOfBoundsException e) {
         ;
      }

      if(asTitle) {
         this.setTitle(text);
      } else {
         this.setTitle("");
         this.append(text);
      }

   }
}
