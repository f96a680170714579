/*
 * Exercises the clip features of a newly registered app against the server: adding catalogue clips
 * and waiting for their files, setting the user's own clip, paging and playing on the main canvas,
 * full-screen and preview playback, uploading a local video, and a priced clip. browse presses the
 * canvas's keys through to the category list and selects a clip by its title. collect adds a clip
 * only when onCanvas does not already find it, so tests that run in any order can share clips.
 * Downloads are checked by the size of the clip file in the emulator's file system.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Downloader.DownloadItem;

/** Getting more clips, the collection, the main canvas, playing and uploading. */
public class ClipsTest
{
    private static Navigator navigator;
    private static Display display;

    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.clean();
        Emulator.startServer();
        navigator = Emulator.start("file");
        display = Display.getDisplay(navigator.midlet);
        Emulator.register(navigator, "15550001111", "Anna");
    }

    /** The user exits once the downloads are done, so the record stores are complete for the restart */
    @AfterClass
    public static void exit() throws Exception
    {
        Thread.sleep(1000);
        navigator.exit();
    }

    /** Opens the category "All" of get more clips from the canvas's button; its clips by title */
    private static DownloadItem browse(String title) throws Exception
    {
        Emulator.showing(navigator.canvas);
        int[] keys = { Canvas.DOWN, Canvas.DOWN, Canvas.LEFT, Canvas.FIRE };
        for (int i = 0; i < keys.length; i++)
        {
            navigator.canvas.keyPressed(navigator.canvas.getKeyCode(keys[i]));
        }
        // Lets the key presses take effect before the current screen is checked.
        Emulator.settle();
        // The library's help comes the first time only; its OK goes on to the catalogue.
        if (display.getCurrent() instanceof MessageForm)
        {
            // The help form's OK goes through the canvas's command handler with the form as the
            // displayable.
            navigator.canvas.commandAction(AppContext.okThirdCommand, display.getCurrent());
        }
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                // Waits until a List with entries is current, which is the catalogue's category
                // list.
                return Boolean.valueOf(display.getCurrent() instanceof List && ((List) display.getCurrent()).size() > 0);
            }
        }));
        List categories = (List) display.getCurrent();
        categories.setSelectedIndex(0, true);
        // Selects the first entry and delivers List.SELECT_COMMAND through the navigator, as a
        // select press on the list would.
        navigator.commandAction(List.SELECT_COMMAND, categories);
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                // The title search starts only once at least three clips are listed.
                return Boolean.valueOf(navigator.browseList.getItemCount() >= 3);
            }
        }));
        for (int i = 0; i < navigator.browseList.getItemCount(); i++)
        {
            DownloadItem clip = (DownloadItem) navigator.browseList.items.get(i);
            // Clips are matched by subtitle, which holds the title; the match stays selected for
            // the command the caller sends next.
            if (title.equals(clip.subtitle))
            {
                navigator.browseList.selectedIndex = i;
                return clip;
            }
        }
        // Returns null when no clip has that title.
        return null;
    }

    /** The clip on the main canvas with this title, added from get more clips if need be */
    private static int collect(final String title) throws Exception
    {
        // One condition serves both as the direct check and as the poll after the add.
        Callable<Boolean> shown = new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(onCanvas(title) >= 0);
            }
        };
        // Only a clip not yet on the canvas is added, so repeated calls across tests don't add it
        // twice.
        if (!shown.call().booleanValue())
        {
            browse(title);
            navigator.browseList.commandAction(AppContext.addToCollectionCommand, navigator.browseList);
            assertTrue(Emulator.waitUntil(shown));
        }
        // Searched again because the add changed the canvas's list.
        return onCanvas(title);
    }

    private static int onCanvas(String title)
    {
        // Returns the index of the first clip with that title in the canvas's list, or -1.
        Object[] clips = navigator.canvas.clipList.toArray();
        for (int i = 0; i < clips.length; i++)
        {
            if (title.equals(((DownloadItem) clips[i]).subtitle))
            {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void addAFreeClipAndItDownloadsIntoTheCollection() throws Exception
    {
        DownloadItem beach = (DownloadItem) navigator.canvas.clipList.get(collect("Beach"));
        // An added clip must appear both on the canvas and in the collection list.
        assertTrue(navigator.collectionList.items.contains(beach));
        // Downloaded clips are written to the emulator's e drive as the clip's idText followed by
        // -clip.3gp.
        final File clip = new File(System.getProperty("user.home"), ".microemulator/filesystem/e/" + beach.idText + "-clip.3gp");
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                // The exact size, 2000 bytes, shows the download finished rather than just
                // started.
                return Boolean.valueOf(clip.length() == 2000);
            }
        }));
    }

    @Test
    public void setAClipAsMyOwnOnlyOnce() throws Exception
    {
        navigator.canvas.selectedIndex = collect("Dance");
        final String id = ((DownloadItem) navigator.canvas.clipList.get(navigator.canvas.selectedIndex)).idText;
        // emptyCommand does different things depending on uiState, set by hand to 4 here and to 1
        // in the play tests.
        navigator.canvas.uiState = 4;
        navigator.canvas.commandAction(AppContext.emptyCommand, navigator.canvas);
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                // Both must hold: the stored own clip id and a SET_USER_DETAILS request seen in
                // the server output.
                return Boolean.valueOf(id.equals(LoginSettings.getOwnClipId())
                        && Emulator.serverOutput.toString().indexOf("SET_USER_DETAILS") > 0);
            }
        }));

        // Choosing the same clip again must be refused with ERR_CLIP_ALREADY_MIVILOR.
        navigator.canvas.uiState = 4;
        navigator.canvas.commandAction(AppContext.emptyCommand, navigator.canvas);
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(display.getCurrent() instanceof Alert);
            }
        }));
        assertEquals("ERR_CLIP_ALREADY_MIVILOR", ((Alert) display.getCurrent()).getString());
    }

    @Test
    public void pageThroughTheMainCanvasWithWrap() throws Exception
    {
        collect("Beach");
        collect("Dance");
        Emulator.showing(navigator.canvas);
        navigator.canvas.uiState = 1;
        final int size = navigator.canvas.clipList.size;
        final int start = navigator.canvas.selectedIndex;
        for (int i = 1; i <= size; i++)
        {
            // Each RIGHT press must move to the next index modulo the clip count; with size 3
            // starting at index 2 the selection goes 0, 1, 2.
            final int next = (start + i) % size;
            navigator.canvas.keyPressed(navigator.canvas.getKeyCode(Canvas.RIGHT));
            assertTrue(Emulator.waitUntil(new Callable<Boolean>()
            {
                public Boolean call()
                {
                    return Boolean.valueOf(navigator.canvas.selectedIndex == next);
                }
            }));
            // Gives each move time to settle before the next key.
            Thread.sleep(700);
        }
        // After one full round the selection is back where it started.
        assertEquals(start, navigator.canvas.selectedIndex);
    }

    @Test
    public void playAClipOnTheMainCanvas() throws Exception
    {
        navigator.canvas.selectedIndex = collect("Beach");
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                // Waits until the clip is cached before it is played.
                return Boolean.valueOf(((DownloadItem) navigator.canvas.clipList.get(navigator.canvas.selectedIndex)).isCached());
            }
        }));
        Emulator.showing(navigator.canvas);
        navigator.canvas.uiState = 1;
        navigator.canvas.commandAction(AppContext.emptyCommand, navigator.canvas);
        // A clip that cannot play brings up ERR_CANNOT_PLAY_CLIP instead.
        Thread.sleep(500);
        Emulator.settle();
        // The canvas still being current means no error alert replaced it.
        assertTrue(display.getCurrent() == navigator.canvas);
    }

    @Test
    public void playACollectionClipFullScreen() throws Exception
    {
        DownloadItem clip = (DownloadItem) navigator.canvas.clipList.get(collect("Beach"));
        navigator.handleEvent(ServerEvent.INSERT_CLIP);
        // The user reads the library's help and goes on to the collection.
        Emulator.settle();
        display.setCurrent(navigator.collectionList);
        Emulator.settle();
        // findRecord looks up the collection entry by the clip's id, which openItem then opens.
        navigator.collectionList.openItem(navigator.collectionList.findRecord(clip.id));
        assertTrue(Emulator.waitFor(navigator.videoScreen));
    }

    @Test
    public void uploadALocalVideoIntoTheCollection() throws Exception
    {
        // Writes 3000 zero bytes as the local video; the downloaded copy must later reach this
        // size.
        FileOutputStream video = new FileOutputStream(new File(System.getProperty("user.home"), ".microemulator/filesystem/c/Holiday.3gp"));
        video.write(new byte[3000]);
        video.close();
        // A dot in the name and a partial extension: only the real video is listed
        new FileOutputStream(new File(System.getProperty("user.home"), ".microemulator/filesystem/c/Sea.side.mp4")).close();
        new FileOutputStream(new File(System.getProperty("user.home"), ".microemulator/filesystem/c/Notes.3g")).close();
        navigator.handleEvent(new ServerEvent(26, AppContext.getCurrentState()));
        assertTrue(Emulator.waitFor(navigator.uploadScreen));
        String names = "/";
        for (int i = 0; i < navigator.uploadScreen.size(); i++)
        {
            names += navigator.uploadScreen.getString(i) + "/";
            if (navigator.uploadScreen.getString(i).equals("Holiday.3gp"))
            {
                navigator.uploadScreen.setSelectedIndex(i, true);
            }
        }
        // names is slash-delimited so only whole names match: Sea.side.mp4 must be listed and
        // Notes.3g must not; the string is also the failure message.
        assertTrue(names, names.indexOf("/Sea.side.mp4/") >= 0 && names.indexOf("/Notes.3g/") < 0);
        navigator.uploadScreen.commandAction(List.SELECT_COMMAND, navigator.uploadScreen);
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                // The uploaded clip's title is the file name without its extension.
                return Boolean.valueOf(onCanvas("Holiday") >= 0);
            }
        }));
        // The notice stays over the canvas when the new clip's download ends
        final File clip = new File(System.getProperty("user.home"), ".microemulator/filesystem/e/"
                + ((DownloadItem) navigator.canvas.clipList.get(onCanvas("Holiday"))).idText + "-clip.3gp");
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                // The download ends when the file reaches the 3000 bytes written above.
                return Boolean.valueOf(clip.length() == 3000);
            }
        }));
        Thread.sleep(500);
        Emulator.settle();
        assertEquals("UPLOAD_COMPLETE", ((Alert) display.getCurrent()).getString());
    }

    /** While the server is slow, the user plays a clip that waits for its download a second time */
    @Test
    public void playingAWaitingClipAgainKeepsTheOtherDownloads() throws Exception
    {
        // The test needs Holiday on the canvas and runs the upload test first if it is missing.
        if (onCanvas("Holiday") < 0)
        {
            uploadALocalVideoIntoTheCollection();
        }
        // The fourth entry repeats Dance to play a waiting clip a second time; only the first
        // three have files.
        String[] titles = { "Beach", "Dance", "Holiday", "Dance" };
        final File[] files = new File[3];
        for (int i = 0; i < 3; i++)
        {
            final File file = new File(System.getProperty("user.home"), ".microemulator/filesystem/e/"
                    + ((DownloadItem) navigator.canvas.clipList.get(collect(titles[i]))).idText + "-clip.3gp");
            files[i] = file;
            assertTrue(Emulator.waitUntil(new Callable<Boolean>()
            {
                public Boolean call()
                {
                    return Boolean.valueOf(file.length() > 0);
                }
            }));
        }
        Emulator.showing(navigator.canvas);
        // The loop runs while holding the lock on the server class, so all four plays are
        // requested before the lock is released.
        synchronized (stubserver.MivilorServer.class)
        {
            for (int i = 0; i < titles.length; i++)
            {
                if (i < 3)
                {
                    // The file is deleted before each play, so that play has to download the clip
                    // again.
                    files[i].delete();
                }
                navigator.canvas.selectedIndex = onCanvas(titles[i]);
                navigator.canvas.uiState = 1;
                navigator.canvas.commandAction(AppContext.emptyCommand, navigator.canvas);
                // The first download is under way (the server holds it), the next ones wait
                Thread.sleep(300);
            }
        }
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                // All three files must come back, so the repeated Dance play must not drop the
                // other downloads.
                return Boolean.valueOf(files[0].length() > 0 && files[1].length() > 0 && files[2].length() > 0);
            }
        }));
    }

    @Test
    public void previewACatalogueClip() throws Exception
    {
        // browse leaves Beach selected for previewCommand.
        browse("Beach");
        navigator.browseList.commandAction(AppContext.previewCommand, navigator.browseList);
        assertTrue(Emulator.waitFor(navigator.videoScreen));
        // The preview is the clip's video (2000 bytes), not its thumbnail
        assertEquals(2000, new File(System.getProperty("user.home"), ".microemulator/filesystem/c/mivilor-preview.3gp").length());
    }

    @Test
    public void aPricedClipStaysPendingPurchase() throws Exception
    {
        // Gold is the priced catalogue clip.
        browse("Gold");
        navigator.browseList.commandAction(AppContext.addToCollectionCommand, navigator.browseList);
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(display.getCurrent() instanceof Alert);
            }
        }));
        // The first add answers with an alert whose text contains "pending".
        assertTrue(((Alert) display.getCurrent()).getString().indexOf("pending") >= 0);
        // Billing answers unpaid: listed again, the clip waits for its purchase
        browse("Gold");
        navigator.browseList.commandAction(AppContext.addToCollectionCommand, navigator.browseList);
        Emulator.settle();
        // The second add of the same clip gives the PENDING_PURCHASED_MIVILOR key instead.
        assertEquals("PENDING_PURCHASED_MIVILOR", ((Alert) display.getCurrent()).getString());
    }
}
