/*
 * Drives the buddy list, inbox and contact picker of an already registered app against the server.
 * OtherPhone objects act as further accounts that send invitations and query the server for their
 * own buddy lists and inboxes. The setup sets a French locale and gives the phone eight contacts
 * before startRegistered. The helpers listed and buddiesOf check a buddy from the app's side and
 * from the server's side. openInvite walks from the canvas to the picker through the empty buddy
 * list. All tests share one navigator and display, so most of them first put the screen they need
 * on display.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Buddies and the inbox between the app's user and another account on the server stand-in. */
public class BuddiesTest
{
    private static Navigator navigator;
    private static Display display;

    @BeforeClass
    public static void start() throws Exception
    {
        // A French phone: the picker takes its French key tables
        System.setProperty("microedition.locale", "fr-FR");
        // More contacts than the picker shows at once
        navigator = Emulator.startRegistered("Dora;15550004444\nEmil;15550005555\nFinn;15550006666\nGus;15550007777\n"
                + "Hana;15550008888\nIvo;15550009999\nJan;15550001010\nWalt;15550001212\n");
        // Kept for the tests that wait for an Alert to become current.
        display = Display.getDisplay(navigator.midlet);
    }

    /**
     * Asks the server, as the other account, for that account's buddy list; callers read its
     * NUM_BUDDIES field.
     */
    private static String buddiesOf(OtherPhone phone) throws Exception
    {
        return phone.send("CMD:BUDDY_LIST_REQUEST\nCONTEXT:9\nEND_CMD\n");
    }

    /**
     * Builds a poll condition for Emulator.waitUntil that becomes true once the app's buddy list
     * matches the expectation: with listed true it waits for the account to appear, with false for
     * it to be gone.
     */
    private static Callable<Boolean> listed(final String accountId, final boolean listed)
    {
        return new Callable<Boolean>()
        {
            public Boolean call()
            {
                Object[] buddies = navigator.buddyScreen.items.toArray();
                boolean found = false;
                for (int i = 0; i < buddies.length; i++)
                {
                    // ORs over every entry instead of stopping at the first match; the result is
                    // the same.
                    found |= ((FriendEntry) buddies[i]).accountId.equals(accountId);
                }
                // Compares presence with the expected state, so one callable serves both the add
                // and the removal waits.
                return Boolean.valueOf(found == listed);
            }
        };
    }

    /** The buddy list without buddies offers the short invite, which opens the contact picker */
    private static SearchInputScreen openInvite() throws Exception
    {
        Emulator.showing(navigator.canvas);
        navigator.canvas.commandAction(AppContext.buddiesCommand, navigator.canvas);
        assertTrue(Emulator.waitFor(navigator.buddyScreen));
        // The short invite is reached from the empty-list message, so this helper needs no buddies
        // listed; a test that adds a buddy must remove it again for later openInvite calls.
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf("INFO_NO_BUDDIES".equals(navigator.buddyScreen.getEmptyMessage()));
            }
        }));
        navigator.buddyScreen.commandAction(AppContext.inviteBuddyShortCommand, navigator.buddyScreen);
        // The cast gives access to the picker's commands, items and scroll position.
        SearchInputScreen picker = (SearchInputScreen) navigator.pickerScreen;
        assertTrue(Emulator.waitFor(picker));
        return picker;
    }

    @Test
    public void fireOnTheCanvasOfAnEmptyCollectionLeavesThePhoneAnswering() throws Exception
    {
        Emulator.showing(navigator.canvas);
        // The video area, then share below it, then set beside share
        int[] keys = { Canvas.UP, Canvas.FIRE, Canvas.DOWN, Canvas.FIRE, Canvas.UP, Canvas.FIRE };
        for (int i = 0; i < keys.length; i++)
        {
            // Key codes come from the canvas's game-action mapping rather than raw device codes.
            navigator.canvas.keyPressed(navigator.canvas.getKeyCode(keys[i]));
        }
        // Reaching the buddy list afterwards shows the canvas still answers commands after those
        // presses.
        navigator.canvas.commandAction(AppContext.buddiesCommand, navigator.canvas);
        assertTrue(Emulator.waitFor(navigator.buddyScreen));
    }

    @Test
    public void keysOnTheEmptyBuddyListAndInboxDoNothing() throws Exception
    {
        Emulator.showing(navigator.canvas);
        navigator.canvas.commandAction(AppContext.buddiesCommand, navigator.canvas);
        assertTrue(Emulator.waitFor(navigator.buddyScreen));
        // Zero buddies is the precondition, so the keys below all go to an empty list.
        assertEquals(0, navigator.buddyScreen.getItemCount());
        // The call key, the clear key, FIRE
        int[] keys = { -10, -8, navigator.buddyScreen.getKeyCode(Canvas.FIRE) };
        for (int i = 0; i < keys.length; i++)
        {
            navigator.buddyScreen.keyPressed(keys[i]);
        }
        Emulator.showing(navigator.inbox);
        assertEquals(0, navigator.inbox.getItemCount());
        // FIRE on the empty inbox has no assertion after it; the test passes if nothing throws.
        navigator.inbox.keyPressed(navigator.inbox.getKeyCode(Canvas.FIRE));
    }

    @Test
    public void inviteAContactPickedFromThePhone() throws Exception
    {
        OtherPhone bob = new OtherPhone("15550002222", "Bob");
        SearchInputScreen picker = openInvite();
        // Sending with nothing marked must give the ERR_NO_SELECTION alert instead of an
        // invitation.
        picker.commandAction(picker.secondaryCommand, picker);
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(display.getCurrent() instanceof Alert);
            }
        }));
        assertEquals("ERR_NO_SELECTION", ((Alert) display.getCurrent()).getString());

        ((SelectableItem) picker.items.get(0)).setSelected(true);
        // The same command now sends the invitation; the fixed one-second sleep gives it time to
        // reach the server before Bob's inbox is read.
        picker.commandAction(picker.secondaryCommand, picker);
        Thread.sleep(1000);
        String inbox = bob.send("CMD:GET_INBOX_ITEMS\nCONTEXT:8\nEND_CMD\n");
        // FROM holds the sender's account id, which for the app is the server's user id.
        assertEquals(Navigator.server.userId, OtherPhone.field(inbox, "FROM"));
    }

    @Test
    public void theContactPickerOpensAgainAfterItWasScrolled() throws Exception
    {
        SearchInputScreen picker = openInvite();
        // Presses DOWN one time fewer than the item count, ending on the last item; with more
        // contacts than fit, this moves firstVisible off zero.
        for (int i = 1; i < picker.getItemCount(); i++)
        {
            picker.keyPressed(picker.getKeyCode(Canvas.DOWN));
        }
        assertTrue(picker.firstVisible > 0);
        picker.commandAction(picker.markCommand, picker);
        picker.commandAction(picker.secondaryCommand, picker);
        // A second openInvite must list all 10 entries again, so the earlier scroll position must
        // not cut the list.
        assertEquals(10, openInvite().getItemCount());
    }

    /** Letter keys type a name; on a full query, a letter at its start types nothing */
    @Test
    public void typeANameIntoTheContactPicker() throws Exception
    {
        SearchInputScreen picker = openInvite();
        // Long enough to fill the query, as the method's comment needs.
        String name = "waltwaltwalt";
        for (int i = 0; i < name.length(); i++)
        {
            // The characters themselves are passed as key codes, as letter keys produce them.
            picker.keyPressed(name.charAt(i));
        }
        for (int i = 0; i < name.length(); i++)
        {
            // As many LEFT presses as letters typed moves the cursor to the start of the query.
            picker.keyPressed(picker.getKeyCode(Canvas.LEFT));
        }
        picker.keyPressed('w');
        // The selection must still be the Walt contact.
        assertTrue(((SelectableItem) picker.getSelected()).text.startsWith("Walt"));
    }

    @Test
    public void acceptARequestThenRemoveTheBuddy() throws Exception
    {
        final OtherPhone carl = new OtherPhone("15550003333", "Carl");
        // The invitation waits on the server until the app fetches it; the poll below waits for it
        // to appear in the inbox.
        carl.send("CMD:SEND_INVITATION\nCONTEXT:7\nTO_PHONE_NUMBER:15550001111\nEND_CMD\n");
        Navigator.server.dispatch(new ServerEvent(52, null));
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(navigator.inbox.getItemCount() > 0);
            }
        }));
        navigator.handleEvent(ServerEvent.REFRESH);
        Emulator.showing(navigator.inbox);
        navigator.inbox.openItem(navigator.inbox.getSelected());
        assertTrue(Emulator.waitFor(navigator.messageAlert.alert));
        navigator.messageAlert.commandAction(AppContext.addBuddyCommand, navigator.messageAlert.alert);
        // The add is checked on both sides: the app's list through listed, and Carl's own count on
        // the server.
        assertTrue(Emulator.waitUntil(listed(carl.userId, true)));
        assertEquals("1", OtherPhone.field(buddiesOf(carl), "NUM_BUDDIES"));

        // Without clips of his own: the buddies' clips view draws Carl's row, and choosing a clip
        // for Carl finds the collection empty.
        navigator.handleEvent(new ServerEvent(46, null));
        Emulator.showing(navigator.buddyScreen);
        // selectedIndex is set directly, expecting Carl at index 0.
        navigator.buddyScreen.selectedIndex = 0;
        navigator.buddyScreen.commandAction(AppContext.mivilorForBuddiesCommand, navigator.buddyScreen);
        // Paints the selected row onto a 176 by 70 offscreen image, so the row drawing runs for a
        // buddy without clips while the screen stays unchanged.
        navigator.buddyScreen.paintItem(Image.createImage(176, 70).getGraphics(), navigator.buddyScreen.getSelected(), true);
        navigator.buddyScreen.commandAction(AppContext.setAltCommand, navigator.buddyScreen);
        assertTrue(Emulator.waitFor(navigator.collectionList));
        // The collection list's status text reports the empty collection.
        assertEquals("INFO_COLLECTION_EMPTY", navigator.collectionList.statusText);

        Emulator.showing(navigator.canvas);
        navigator.canvas.commandAction(AppContext.buddiesCommand, navigator.canvas);
        Emulator.showing(navigator.buddyScreen);
        navigator.buddyScreen.selectedIndex = 0;
        // Removal asks for confirmation in the message alert, which okCommand answers.
        navigator.buddyScreen.commandAction(AppContext.removeBuddyCommand, navigator.buddyScreen);
        assertTrue(Emulator.waitFor(navigator.messageAlert.alert));
        navigator.messageAlert.commandAction(AppContext.okCommand, navigator.messageAlert.alert);
        // The answered alert closes on the buddy list
        assertTrue(Emulator.waitFor(navigator.buddyScreen));
        // Waiting for removal on both sides leaves the buddy list empty again, as openInvite and
        // the empty-list test need.
        assertTrue(Emulator.waitUntil(listed(carl.userId, false)));
        assertEquals("0", OtherPhone.field(buddiesOf(carl), "NUM_BUDDIES"));
    }

    @Test
    public void aRequestReachesTheInboxWithTheServersSms() throws Exception
    {
        Emulator.sms().close();
        final OtherPhone dora = new OtherPhone("15550004444", "Dora");
        dora.send("CMD:SEND_INVITATION\nCONTEXT:7\nTO_PHONE_NUMBER:15550001111\nEND_CMD\n");
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                Object[] items = navigator.inbox.items.toArray();
                boolean found = false;
                for (int i = 0; i < items.length; i++)
                {
                    // Inbox entries are matched by label against Dora's account id.
                    found |= ((Buddy) items[i]).label.equals(dora.userId);
                }
                return Boolean.valueOf(found);
            }
        }));
    }

    @Test
    public void serverDialogShowsAndItsAnswerReachesTheServer() throws Exception
    {
        Emulator.showing(navigator.canvas);
        // The dialog is queued through the server console for the app's number; its second
        // bar-separated field is the text the alert shows, as the assertion checks.
        Emulator.console("dialog 15550001111 News|Hello there|Open=NONE");
        Navigator.server.dispatch(new ServerEvent(52, null));
        assertTrue(Emulator.waitFor(navigator.messageAlert.alert));
        assertEquals("Hello there", navigator.messageAlert.alert.getString());
        // The answer goes out with a newly built Command labelled Open, not with a command taken
        // from the alert.
        navigator.messageAlert.commandAction(new Command("Open", Command.SCREEN, 0), navigator.messageAlert.alert);
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                // Polls the server's printed output until it records the answer.
                return Boolean.valueOf(Emulator.serverOutput.toString().indexOf("answered: 0") > 0);
            }
        }));
    }
}
