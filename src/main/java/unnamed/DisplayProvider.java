package unnamed;

import javax.microedition.lcdui.Displayable;

/** If an object can provide a Displayable to put in the current view */
public interface DisplayProvider {
    /** Returns the Displayable to show */
    public Displayable toDisplayable();
}
