/*
 * Feeds a first reply with protocol version 0 into a freshly started app, then polls up to 5 s for
 * the message alert, which must show ERR_BAD_MIVILOR_SERVER.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The first reply's protocol version is checked against the JAD's MivilorVersion. */
public class ServerVersionTest
{
    @Test
    public void olderServerIsRefused() throws Exception
    {
        Navigator navigator = Emulator.start();
        Display display = Display.getDisplay(navigator.midlet);
        Navigator.server.receive("MIVILOR_VERSION: 0\nSESSION_ID: 7\nCMD: ACK\nCONTEXT: 1\nPOLL_INTERVAL: 60\nEND_CMD\nEND_MIVILOR\n");
        for (int i = 0; i < 50 && display.getCurrent() != navigator.messageAlert.alert; i++)
        {
            Thread.sleep(100);
        }
        // If the alert never appears, the cast or the assert fails on whatever screen is current.
        assertEquals("ERR_BAD_MIVILOR_SERVER", ((Alert) display.getCurrent()).getString());
    }
}
