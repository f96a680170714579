package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * Interface for objects that can be displayed.
 */
public interface ScreenView extends ScreenSource {

    /**
     * A ScreenView that is itself a Canvas.
     */
    public abstract class CanvasScreen extends javax.microedition.lcdui.Canvas implements ScreenView {

        public CanvasScreen(int formId) {
        }

        public final Displayable asDisplayable() {
            return this;
        }
    }

    /**
     * A ScreenView that is itself a List.
     */
    public abstract class ListScreen extends List implements ScreenView {

            public ListScreen(int formId, String title, int displayMode) {
                    super(title, displayMode);
            }

            public final Displayable asDisplayable() {
                    return this;
            }
    }

    /**
     * A ScreenView that is itself a Form.
     */
    public abstract class FormScreen extends Form implements ScreenView {

            public FormScreen(int formId, String title) {
                    super(title);
            }

            public Displayable asDisplayable() {
                    return this;
            }
    }

    /**
     * Returns this view's backing Displayable.
     */
    Displayable asDisplayable();
}
