/*
 * Checks the frame that RequestEncoder.buildRequest produces, and what the display shows after
 * reply text is fed straight into Navigator.server.receive. A single emulator start serves every
 * test, and before each test the registration form is put back on screen. reply() wraps commands
 * in the reply header and trailer. shownAfter() polls up to 5 s for a new Alert and returns
 * whatever is current when it stops.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The request framing and the reply parsing that register and log in rest on. */
public class ServerConnectionTest
{
    private static Navigator navigator;

    @BeforeClass
    public static void start() throws Exception
    {
        navigator = Emulator.start();
    }

    /** Each test starts with the form on screen, as after the user has dismissed any alert */
    @Before
    public void showForm() throws InterruptedException
    {
        // settle() makes the form current before the test's message arrives, so a leftover alert
        // can't be taken for the new one.
        Display display = Display.getDisplay(navigator.midlet);
        display.setCurrent(navigator.getRegistrationForm());
        Emulator.settle();
    }

    private static String reply(String commands)
    {
        // Replies use "KEY: value" with a space after the colon, while requests use "KEY:value",
        // as the first test shows.
        return "MIVILOR_VERSION: 1\nSESSION_ID: 7\n" + commands + "END_MIVILOR\n";
    }

    /** The alert that the message brings up */
    private static Displayable shownAfter(String message) throws InterruptedException
    {
        Display display = Display.getDisplay(navigator.midlet);
        Displayable before = display.getCurrent();
        Navigator.server.receive(message);
        // The loop stops only on a displayable that is both new and an Alert; on timeout the
        // asserts in the caller fail.
        for (int i = 0; i < 50 && (display.getCurrent() == before || !(display.getCurrent() instanceof Alert)); i++)
        {
            Thread.sleep(100);
        }
        return display.getCurrent();
    }

    @Test
    public void requestIsItsLengthThenTheBody() throws Exception
    {
        String frame = new String(RequestEncoder.buildRequest(1, new String[] { "5551234", "secret" }, "3"), "UTF-8");
        int newline = frame.indexOf('\n');
        String body = frame.substring(newline + 1);
        // For "N\nbody", N must equal the body length; String length equals the byte count here
        // because the text is ASCII.
        assertEquals(body.length(), Integer.parseInt(frame.substring(0, newline)));
        assertTrue(body.startsWith("MIVILOR_VERSION:1\n"));
        assertTrue(body.indexOf("CMD:LOGIN\nCONTEXT:3\nSECURITY_TYPE:PLAINTEXT\nID:5551234\nPASSWORD:secret\nEND_CMD\n") > 0);
        assertTrue(body.endsWith("END_MIVILOR\n"));
    }

    @Test
    public void failedLoginShowsTheServersMessageOverTheLoginForm() throws Exception
    {
        Displayable shown = shownAfter(reply("CMD: LOGIN_FAILED\nCONTEXT: 1\nREASON: PASSWORD\nMESSAGE: Wrong password\nEND_CMD\n"));
        assertTrue(shown instanceof Alert);
        assertEquals("Wrong password", ((Alert) shown).getString());
        // The alert covers the form while the form stays the navigator's current screen.
        assertSame(navigator.getRegistrationForm(), navigator.getCurrentDisplayable());
    }

    @Test
    public void aMessageCutShortInsideACommandLeavesTheNextOneRead() throws Exception
    {
        // This message ends without END_CMD or END_MIVILOR; the error alert then proves the next
        // message is still parsed.
        Navigator.server.receive("MIVILOR_VERSION: 1\nSESSION_ID: 7\nCMD: ACK\nCONTEXT: 1\n");
        Displayable shown = shownAfter(reply("CMD: ERROR\nCONTEXT: 1\nCODE: 500\nMESSAGE: Try later\nEND_CMD\n"));
        assertTrue(shown instanceof Alert);
        assertEquals("Try later", ((Alert) shown).getString());
    }

    @Test
    public void lengthPrefixedTextKeepsItsLineBreaks() throws Exception
    {
        // TEXT: 11 gives the byte count of "hello\nworld", 5 + 1 + 5, so the line break stays
        // inside the text.
        Displayable shown = shownAfter(reply("CMD: SHOW_DIALOG\nDIALOG_ID: D1\nTITLE: News\nTEXT: 11\nhello\nworld\n"
                + "BUTTON: OK\nACTION: NONE\nEND_CMD\n"));
        assertSame(navigator.messageAlert.alert, shown);
        assertEquals("hello\nworld", ((Alert) shown).getString());
    }
}
