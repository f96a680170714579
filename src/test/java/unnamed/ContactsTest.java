/*
 * Drives a registered emulator phone that has one accepted buddy, then checks the contacts file
 * target/contacts.txt for the clip file names on each contact's line. start() runs once and keeps
 * the phone and the buddy account in static fields, so both tests act on the same phone, server
 * and buddy list. contact() rereads the file on each call, and shows() wraps that read in a
 * condition that Emulator.waitUntil polls. The first test collects clip 1001, acts on it from the
 * canvas, and expects another contact's line and the phone's c: folder to hold the own clip. The
 * second test has the buddy forward two clips in turn and expects the buddy's line to follow them,
 * then removes the buddy and expects the clip gone while the line stays.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Clips on the phone's contacts: a buddy's clip, and the own clip for everyone else. */
public class ContactsTest
{
    /**
     * Shared by both tests, so whatever one test leaves behind, such as collected clips or the
     * buddy, is still there for the other.
     */
    private static Navigator navigator;
    private static OtherPhone bob;

    /**
     * Runs once for the class: it gives a fresh registered phone plus the buddy account, whose
     * invitation has already been accepted on the inbox.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        navigator = Emulator.startRegistered();
        bob = Emulator.befriend(navigator, "15550002222", "Bob");
    }

    /** The contacts file's line of the contact */
    private static String contact(String name) throws Exception
    {
        File file = new File("target/contacts.txt");
        byte[] text = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        in.read(text);
        in.close();
        String all = new String(text, "UTF-8");
        // The stand-in may be rewriting the file: then the line is not there yet.
        int start = all.indexOf(name + ";");
        // If the name is missing, start is -1 and indexOf('\n', -1) scans from 0, so end alone
        // can't show absence; the start < 0 test below catches that case.
        int end = all.indexOf('\n', start);
        // The line runs from the name up to the newline, which is left out; a line that is missing
        // or not yet ended gives "".
        return start < 0 || end < 0 ? "" : all.substring(start, end);
    }

    /**
     * This condition rereads the file on every poll, so it turns true only once the contact's line
     * holds the text.
     */
    private static Callable<Boolean> shows(final String name, final String text)
    {
        return new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                return Boolean.valueOf(contact(name).indexOf(text) >= 0);
            }
        };
    }

    @Test
    public void myClipGoesOnTheOtherContactsWithSynchronize() throws Exception
    {
        // The next dispatch waits until handling this event has set Navigator.server.categoryRoot.
        navigator.handleEvent(ServerEvent.COLLECTION_REMOVED);
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(Navigator.server.categoryRoot != null);
            }
        }));
        // Emulator.startServer writes clips of 2000, 2001 and 2002 bytes, so a 2000-byte file
        // under e/ is the first clip, Beach.3gp.
        Navigator.server.dispatch(new ServerEvent(27, new Object[] { "1001", new Integer(12), Boolean.FALSE }));
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(navigator.canvas.clipList.size == 1
                        && new File(System.getProperty("user.home"), ".microemulator/filesystem/e/1001-clip.3gp").length() == 2000);
            }
        }));
        // Index 0 is the only clip in clipList, which the wait above checked.
        navigator.canvas.selectedIndex = 0;
        navigator.canvas.uiState = 4;
        navigator.canvas.commandAction(AppContext.emptyCommand, navigator.canvas);
        navigator.handleEvent(ServerEvent.INBOX_COUNT);
        assertTrue(Emulator.waitUntil(shows("Carl", "v2me-clip.3gp")));
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(new File(System.getProperty("user.home"), ".microemulator/filesystem/c/v2me-clip.3gp").length() == 2000);
            }
        }));
    }

    @Test
    public void aBuddysClipLandsOnTheBuddysContact() throws Exception
    {
        bob.send("CMD:INSERT_COLLECTION_CLIP\nCONTEXT:3\nCLIP_ID:1002\nBEFORE_CLIP_ID:-1\nEND_CMD\n");
        bob.send("CMD:SET_USER_DETAILS\nCONTEXT:4\nFORWARD_CLIP_ID:1002\nEND_CMD\n");
        Navigator.server.dispatch(new ServerEvent(52, null));
        assertTrue(Emulator.waitUntil(shows("Bob", "1002-clip.3gp")));
        // Bob's next clip takes its place
        bob.send("CMD:INSERT_COLLECTION_CLIP\nCONTEXT:5\nCLIP_ID:1001\nBEFORE_CLIP_ID:-1\nEND_CMD\n");
        bob.send("CMD:SET_USER_DETAILS\nCONTEXT:6\nFORWARD_CLIP_ID:1001\nEND_CMD\n");
        Navigator.server.dispatch(new ServerEvent(52, null));
        assertTrue(Emulator.waitUntil(shows("Bob", "1001-clip.3gp")));

        // Bob is no buddy any more: his clip leaves his contact.
        navigator.handleEvent(new ServerEvent(46, null));
        Emulator.showing(navigator.buddyScreen);
        navigator.buddyScreen.selectedIndex = 0;
        navigator.buddyScreen.commandAction(AppContext.removeBuddyCommand, navigator.buddyScreen);
        assertTrue(Emulator.waitFor(navigator.messageAlert.alert));
        navigator.messageAlert.commandAction(AppContext.okCommand, navigator.messageAlert.alert);
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                // The length check keeps a missing line, read as "" while the file is being
                // rewritten, from passing as "clip removed".
                return Boolean.valueOf(contact("Bob").length() > 0 && contact("Bob").indexOf("1001-clip.3gp") < 0);
            }
        }));
    }
}
