/*
 * Lets an object supply the Displayable to show for it.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public interface ScreenSource
{
    Displayable asDisplayable();
}
