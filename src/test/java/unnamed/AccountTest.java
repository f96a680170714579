package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A new user registers on the registration form against the server stand-in. */
public class AccountTest
{
    private static Navigator navigator;

    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.clean();
        Emulator.startServer();
        navigator = Emulator.start("file");
    }

    /** The user exits, so the record stores are complete for the next start */
    @AfterClass
    public static void exit() throws Exception
    {
        Thread.sleep(1000);
        navigator.exit();
    }

    @Test
    public void registerRefusesAnEmptyPasswordThenLandsOnTheMainCanvas() throws Exception
    {
        RegistrationForm form = navigator.getRegistrationForm();
        Emulator.choose(form, 1);
        Emulator.type(form, "PHONE_NUMBER", "1-555-000-1111");
        Emulator.type(form, "ENTER_NAME", "Anna");
        form.commandAction(form.submitCommand, form);
        Display display = Display.getDisplay(navigator.midlet);
        assertEquals("ERROR_LABEL: ERR_INVALID_PASSWORD_LENGTH", ((Alert) display.getCurrent()).getString());
        assertEquals("", LoginSettings.getLoginName());

        // A number that has an account already is refused, and the form takes another one
        new OtherPhone("15550002222", "Bob");
        Emulator.showing(form);
        Emulator.type(form, "PHONE_NUMBER", "15550002222");
        Emulator.type(form, "PASSWORD", "secret1");
        form.commandAction(form.submitCommand, form);
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof Alert); i++)
        {
            Thread.sleep(100);
        }
        Emulator.settle();
        Emulator.register(navigator, "1-555-000-1111", "Anna");
        assertTrue(Emulator.waitFor(navigator.canvas));
        assertEquals(Navigator.server.userId, LoginSettings.getLoginName());

        // A later login is refused: the form's login shows the stored number, and logs in with it
        Navigator.server.post(new ServerEvent(43, new String[] { "2", "INVALID_CREDENTIALS", "Wrong phone number or password" }));
        Emulator.settle();
        Emulator.type(form, "PASSWORD", "secret1");
        form.commandAction(form.loginCommand, form);
        assertEquals("15550001111", LoginSettings.getPhoneNumber());
        assertTrue(Emulator.waitFor(navigator.canvas));
    }
}
