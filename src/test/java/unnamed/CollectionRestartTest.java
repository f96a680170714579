package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.Test;

import unnamed.Downloader.DownloadItem;

/**
 * The start after ClipsTest: the collection and the own clip come back from the record stores, and
 * a dialog that waited on the server shows.
 */
public class CollectionRestartTest
{
    @Test
    public void theCollectionIsStillThereAfterARestart() throws Exception
    {
        Emulator.startServer();
        Emulator.console("dialog 15550001111 Welcome|Try the new clips|Fine=NONE");
        Navigator navigator = Emulator.start("file");
        Object[] clips = ClipStore.getActiveRecords().toArray();
        String dance = null;
        String titles = " ";
        for (int i = 0; i < clips.length; i++)
        {
            DownloadItem clip = (DownloadItem) clips[i];
            titles += clip.subtitle + " ";
            dance = clip.subtitle.equals("Dance") ? clip.idText : dance;
        }
        assertEquals(3, clips.length);
        assertTrue(titles.indexOf(" Beach ") >= 0 && titles.indexOf(" Holiday ") >= 0);
        assertEquals(clips.length, navigator.canvas.clipList.size);
        assertEquals(clips.length, navigator.collectionList.getItemCount());
        assertEquals(dance, LoginSettings.getOwnClipId());
        // A collection clip that is on the phone is not downloaded again
        Thread.sleep(2000);
        assertTrue(Emulator.serverOutput.toString().indexOf("-> Beach.3gp") < 0);

        // The dialog that waited on the server came with the login reply; the clips that
        // downloaded since have left it on display.
        assertEquals("Try the new clips", ((Alert) Display.getDisplay(navigator.midlet).getCurrent()).getString());
        navigator.messageAlert.commandAction(new Command("Fine", Command.SCREEN, 0), navigator.messageAlert.alert);
        assertTrue(Emulator.waitFor(navigator.canvas));
    }
}
