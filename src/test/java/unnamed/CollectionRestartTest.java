package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Downloader.DownloadItem;

/** The start after ClipsTest: the collection and the own clip come back from the record stores. */
public class CollectionRestartTest
{
    @Test
    public void theCollectionIsStillThereAfterARestart() throws Exception
    {
        Emulator.startServer();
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
        assertEquals(clips.length, navigator.buddyList.getItemCount());
        assertEquals(dance, LoginSettings.getRealm());
    }
}
