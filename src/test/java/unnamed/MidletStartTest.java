package unnamed;

import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The MIDlet started as MicroEmulator starts it, with no stored login. */
public class MidletStartTest
{
    @Test
    public void firstStartShowsTheRegistrationForm() throws Exception
    {
        Navigator navigator = Emulator.start();
        assertSame(navigator.getRegistrationForm(), Display.getDisplay(navigator.midlet).getCurrent());
    }
}
