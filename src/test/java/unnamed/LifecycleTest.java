package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Callable;

import com.mivilor.jclient.JMivilorMIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The usage log, hide, resume and exit, as the user does them from the main canvas. */
public class LifecycleTest
{
    @Test
    public void theLogIsSentThenHideResumeAndExitLogsOnce() throws Exception
    {
        Navigator navigator = Emulator.startRegistered();
        // Every 20th entry goes to the log file
        for (int i = 0; i < 20; i++)
        {
            navigator.canvas.commandAction(AppContext.buddiesCommand, navigator.canvas);
        }
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(LoginSettings.getLogUrl().length() > 0 && UsageLogger.listFiles().size > 0);
            }
        }));
        // What the logger asks for once its file has grown
        Navigator.server.dispatch(new ServerEvent(76, new Object[] { UsageLogger.listFiles(), Boolean.FALSE }));
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(Emulator.serverOutput.toString().indexOf("usage log user=" + Navigator.server.userId) > 0
                        && UsageLogger.listFiles().size == 0);
            }
        }));

        // Hidden from the main canvas, the app is in the background until the phone starts it
        // again, on the same screen.
        navigator.handleEvent(ServerEvent.START);
        Emulator.settle();
        navigator.canvas.keyPressed(-11);
        assertTrue(navigator.hidden);
        ((JMivilorMIDlet) navigator.midlet).startApp();
        assertTrue(Emulator.waitFor(navigator.canvas));

        navigator.canvas.commandAction(navigator.canvas.exitCommand, navigator.canvas);
        // Destroyed: MicroEmulator has dropped the MIDlet's context.
        assertNull(MIDletBridge.getMIDletContext(navigator.midlet));
        File[] files = new File(System.getProperty("user.home"), ".microemulator/filesystem/c").listFiles();
        String log = "";
        for (int i = 0; i < files.length; i++)
        {
            byte[] text = new byte[(int) files[i].length()];
            FileInputStream in = new FileInputStream(files[i]);
            in.read(text);
            in.close();
            log += new String(text, "UTF-8");
        }
        assertEquals(log.indexOf("EXIT_REQUESTED"), log.lastIndexOf("EXIT_REQUESTED"));
        assertTrue(log.indexOf("EXIT_REQUESTED") > 0);
    }
}
