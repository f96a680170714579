/*
 * Starts the app with the socket JAD but with no server started, fills in and submits the
 * registration form, and expects the info screen with connection state 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Connection mode 2 with no server up: the socket fails to open. */
public class SocketOfflineTest
{
    @Test
    public void aSocketThatFailsToOpenShowsTheAppOffline() throws Exception
    {
        Navigator navigator = Emulator.start("memory", SocketTest.socketJad());
        RegistrationForm form = navigator.getRegistrationForm();
        Emulator.choose(form, 1);
        Emulator.type(form, "PHONE_NUMBER", "15550001111");
        Emulator.type(form, "ENTER_NAME", "Anna");
        Emulator.type(form, "PASSWORD", "secret1");
        form.commandAction(form.submitCommand, form);
        // Waits for infoScreen rather than the canvas that Emulator.register waits for, since
        // registration can't complete here.
        assertTrue(Emulator.waitFor(navigator.infoScreen));
        assertEquals(2, navigator.getConnectionStatus().connectionState);
    }
}
