package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The start after AccountTest's registration: the stored login logs in by itself. */
public class AutoLoginTest
{
    @Test
    public void nextStartLogsInThenAWrongPasswordGetsTheServersMessage() throws Exception
    {
        Emulator.startServer();
        Navigator navigator = Emulator.start("file");
        assertTrue(navigator.canvas.splashVisible || Emulator.waitFor(navigator.canvas));
        for (int i = 0; i < 100 && !navigator.isReady(); i++)
        {
            Thread.sleep(100);
        }
        assertEquals(LoginSettings.getLoginName(), Navigator.state.userId);

        RegistrationForm form = navigator.getRegistrationForm();
        form.setMode(2);
        Emulator.type(form, "PHONE_NUMBER", "15550001111");
        Emulator.type(form, "PASSWORD", "wrong1");
        form.commandAction(form.loginCommand, form);
        Display display = Display.getDisplay(navigator.midlet);
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof Alert); i++)
        {
            Thread.sleep(100);
        }
        assertEquals("Wrong phone number or password", ((Alert) display.getCurrent()).getString());
    }
}
