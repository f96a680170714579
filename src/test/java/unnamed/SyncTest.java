/*
 * Drives the app end to end under the emulator with a test server. An SMS reading "sync" must
 * cause one poll. A console command and an INBOX_CHANGED event must then bring up a List whose
 * first entry is "HOURLY". Choosing entries must change AppContext's mode. Polls are counted from
 * the server's output log, and each wait is an Emulator.waitUntil on a Callable. The test ends
 * with an exit so that TimedSyncTest finds the last choice.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Syncs started by an SMS and by the server's poll interval, and the period in the settings. */
public class SyncTest
{
    private static int polls()
    {
        String output = Emulator.serverOutput.toString();
        int count = 0;
        // Each search restarts one character after the last hit, so every "-> POLL" in the log is
        // counted once, and an empty log gives 0.
        for (int i = output.indexOf("-> POLL"); i >= 0; i = output.indexOf("-> POLL", i + 1))
        {
            count++;
        }
        return count;
    }

    /**
     * The log only grows, so the test is >= rather than ==. Once the condition is true it stays
     * true, however many further polls arrive before waitUntil checks it.
     */
    private static Callable<Boolean> polled(final int count)
    {
        return new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(polls() >= count);
            }
        };
    }

    @Test
    public void anSmsStartsASyncThenThePeriodSetInTheSettingsPolls() throws Exception
    {
        Emulator.clean();
        Emulator.startServer();
        Navigator navigator = Emulator.start("file");
        Emulator.register(navigator, "15550001111", "Anna");
        assertEquals(5, AppContext.getMode());
        OutputStream out = Emulator.sms().getOutputStream();
        out.write("sync\n".getBytes("UTF-8"));
        out.close();
        assertTrue(Emulator.waitUntil(polled(1)));

        Emulator.console("poll 1");
        navigator.handleEvent(ServerEvent.INBOX_CHANGED);
        Display display = Display.getDisplay(navigator.midlet);
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(display.getCurrent() instanceof List);
            }
        }));
        List settings = (List) display.getCurrent();
        assertEquals("HOURLY", settings.getString(0));
        settings.setSelectedIndex(0, true);
        navigator.commandAction(List.SELECT_COMMAND, settings);
        assertEquals(1, AppContext.getMode());
        Navigator.server.dispatch(new ServerEvent(52, null));
        // The count 4 covers every poll since the server started, including the one the SMS
        // caused.
        assertTrue(Emulator.waitUntil(polled(4)));

        settings.setSelectedIndex(2, true);
        navigator.commandAction(List.SELECT_COMMAND, settings);
        assertEquals(3, AppContext.getMode());

        // The user exits, so the record stores are complete for the next start.
        Thread.sleep(1000);
        navigator.exit();
    }
}
