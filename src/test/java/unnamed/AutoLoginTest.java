/*
 * Checks a second start that keeps the registration and record stores AccountTest left, since no
 * Emulator.clean() runs here: the stored login runs by itself, a buddy request sent while the app
 * was off reaches the inbox, and a manual login with a wrong password shows the server's own text.
 * The setup starts the server, has Maria send her invitation before the app starts, and then waits
 * for the main canvas and for the navigator to report ready. Tests run in name order, so the inbox
 * test runs before the wrong-password login.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start after AccountTest's registration: the stored login logs in by itself. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AutoLoginTest
{
    private static Navigator navigator;
    private static OtherPhone maria;

    /** Maria asks the user to be her buddy while his phone is off */
    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.startServer();
        maria = new OtherPhone("15550004444", "Maria");
        // Sent before Emulator.start, so the request is already waiting on the server when the app
        // logs in.
        maria.send("CMD:SEND_INVITATION\nCONTEXT:7\nTO_PHONE_NUMBER:15550001111\nEND_CMD\n");
        navigator = Emulator.start("file");
        // If the splash is still visible, this skips waiting for the canvas.
        assertTrue(navigator.canvas.splashVisible || Emulator.waitFor(navigator.canvas));
        // Polls up to 100 times at 100 ms, about ten seconds, and goes on even if the navigator
        // never reports ready.
        for (int i = 0; i < 100 && !navigator.isReady(); i++)
        {
            Thread.sleep(100);
        }
    }

    @Test
    public void aRequestThatWaitedIsInTheInboxOpenedFromTheMenu() throws Exception
    {
        // The login's GET_INBOX_ITEMS brings the request
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(navigator.inbox.getItemCount() > 0);
            }
        }));
        Emulator.showing(navigator.canvas);
        navigator.canvas.commandAction(AppContext.inboxCommand, navigator.canvas);
        assertTrue(Emulator.waitFor(navigator.inbox));
        // The selected inbox entry is identified by the sender's account id held in its label.
        assertEquals(maria.userId, ((Buddy) navigator.inbox.getSelected()).label);
        navigator.inbox.commandAction(navigator.inbox.openCommand, navigator.inbox);
        assertTrue(Emulator.waitFor(navigator.messageAlert.alert));
        navigator.messageAlert.commandAction(AppContext.addBuddyCommand, navigator.messageAlert.alert);
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                // The request is sent again on each poll because Maria's buddy count on the server
                // changes only once the add has gone through.
                return Boolean.valueOf("1".equals(OtherPhone.field(maria.send("CMD:BUDDY_LIST_REQUEST\nCONTEXT:9\nEND_CMD\n"), "NUM_BUDDIES")));
            }
        }));
    }

    @Test
    public void nextStartLogsInThenAWrongPasswordGetsTheServersMessage() throws Exception
    {
        // The automatic login stored the server's user id as the login name.
        assertEquals(LoginSettings.getLoginName(), Navigator.server.userId);

        RegistrationForm form = navigator.getRegistrationForm();
        form.setMode(2);
        Emulator.type(form, "PHONE_NUMBER", "15550001111");
        Emulator.type(form, "PASSWORD", "wrong1");
        form.commandAction(form.loginCommand, form);
        Display display = Display.getDisplay(navigator.midlet);
        // Waits up to about ten seconds for the server's reply to put an alert on the display.
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof Alert); i++)
        {
            Thread.sleep(100);
        }
        // The alert carries the server's text verbatim, not a local key like the ERR_ strings.
        assertEquals("Wrong phone number or password", ((Alert) display.getCurrent()).getString());
    }
}
