package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The application frame: the name under which the MIDlet builds its controller.
 */
public final class AppFrame
{
    public static final class Navigator extends unnamed.Navigator
    {
        public Navigator(MIDlet midlet)
        {
            super(midlet);
        }
    }
}
