package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;


/** A clip of the collection set for a buddy, from the buddy list and by sharing it. */
public class PersonalClipTest
{
    private static Navigator navigator;

    /** The clip that the buddy now gets from the user */
    private static boolean gets(OtherPhone buddy, String clipId) throws Exception
    {
        return buddy.send("CMD:POLL\nCONTEXT:5\nEND_CMD\n").indexOf("MIVILOR: " + clipId) > 0;
    }

    private static void collect(final String clipId) throws Exception
    {
        Navigator.server.dispatch(new ServerEvent(27, new Object[] { clipId, new Integer(12), Boolean.FALSE }));
        Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(navigator.collectionList.findRecord(Integer.parseInt(clipId)) != null
                        && navigator.canvas.findClipByName(clipId) != null);
            }
        });
    }

    /** The buddy list from the canvas, on Bob's row */
    private static void buddies() throws Exception
    {
        Emulator.showing(navigator.canvas);
        navigator.canvas.commandAction(AppContext.buddiesCommand, navigator.canvas);
        assertTrue(Emulator.waitFor(navigator.buddyScreen));
        navigator.buddyScreen.selectedIndex = 0;
    }

    /** The share button on the canvas opens the buddy picker */
    private static void share(SearchInputScreen picker) throws Exception
    {
        navigator.canvas.uiState = 6;
        navigator.canvas.commandAction(AppContext.emptyCommand, navigator.canvas);
        assertTrue(Emulator.waitFor(picker));
    }

    @Test
    public void setABuddysClipThenShareAnother() throws Exception
    {
        navigator = Emulator.startRegistered();
        OtherPhone bob = Emulator.befriend(navigator, "15550002222", "Bob");
        navigator.handleEvent(ServerEvent.COLLECTION_REMOVED);

        collect("1001");
        // In the buddies' clips view, Bob's row gets the clip set for him, and loses it again
        final FriendEntry entry = navigator.buddyStore.findUser(bob.userId, false);
        buddies();
        navigator.buddyScreen.commandAction(AppContext.mivilorForBuddiesCommand, navigator.buddyScreen);
        navigator.buddyScreen.commandAction(AppContext.setAltCommand, navigator.buddyScreen);
        assertTrue(Emulator.waitFor(navigator.collectionList));
        navigator.collectionList.selectedIndex = navigator.collectionList.items.indexOf(navigator.collectionList.findRecord(1001));
        navigator.collectionList.commandAction(AppContext.setCommand, navigator.collectionList);
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(entry.hasRemoteAndSelected() && entry.selectedRecord.id == 1001);
            }
        }));
        assertTrue(gets(bob, "1001"));
        buddies();
        navigator.buddyScreen.commandAction(AppContext.removeCommand, navigator.buddyScreen);
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(!entry.hasRemoteAndSelected());
            }
        }));

        // The own clip leaves the catalogue, so the collection; the buddies' clips view still
        // draws Bob's row, whose icon falls back to the own entry's
        navigator.canvas.selectedIndex = navigator.canvas.clipList.indexOf(navigator.canvas.findClipByName("1001"));
        navigator.canvas.uiState = 4;
        navigator.canvas.commandAction(AppContext.emptyCommand, navigator.canvas);
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(Emulator.serverOutput.toString().indexOf("SET_USER_DETAILS") > 0);
            }
        }));
        new File("target/clips/Beach.3gp").delete();
        // The stand-in looks at its folder once a second at most
        Thread.sleep(1000);
        // The collection, opened from the canvas, asks for its clips again
        navigator.canvas.commandAction(AppContext.okSecondCommand, navigator.canvas);
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(navigator.collectionList.findRecord(1001) == null);
            }
        }));
        buddies();
        navigator.buddyScreen.commandAction(AppContext.mivilorForBuddiesCommand, navigator.buddyScreen);
        navigator.buddyScreen.paintItem(Image.createImage(176, 70).getGraphics(), navigator.buddyScreen.getSelected(), true);
        navigator.buddyScreen.commandAction(AppContext.backCommand, navigator.buddyScreen);

        collect("1002");
        navigator.canvas.selectedIndex = navigator.canvas.clipList.indexOf(navigator.canvas.findClipByName("1002"));
        SearchInputScreen picker = (SearchInputScreen) navigator.pickerScreen;
        // The picker's back returns to the canvas, and shares nothing
        share(picker);
        picker.commandAction(AppContext.backCommand, picker);
        assertTrue(Emulator.waitFor(navigator.canvas));
        share(picker);
        ((SelectableItem) picker.items.get(0)).setSelected(true);
        picker.commandAction(picker.secondaryCommand, picker);
        Thread.sleep(1000);
        assertTrue(gets(bob, "1002"));
    }
}
