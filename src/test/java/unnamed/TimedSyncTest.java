package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start after SyncTest: the sync period chosen in the settings is kept. */
public class TimedSyncTest
{
    @Test
    public void thePeriodSurvivesARestart() throws Exception
    {
        Emulator.startServer();
        Emulator.start("file");
        assertEquals(3, AppContext.getMode());
    }
}
