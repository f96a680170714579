package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in headless MicroEmulator with the JAD's properties, and the server stand-in
 * on the JAD's ports serving target/clips.
 */
public final class Emulator
{
    /** Record stores in memory, or in files under user.home that a later start reads */
    public static Navigator start(String rms) throws InterruptedException
    {
        return start(rms, "JMivilor.jad");
    }

    public static Navigator start(String rms, String jad) throws InterruptedException
    {
        Headless.main(new String[] { "--rms", rms, "--propertiesjad", jad,
                "--appclassloader", "system", "com.mivilor.jclient.JMivilorMIDlet" });
        for (int i = 0; i < 100 && (Navigator.getInstance() == null
                || Display.getDisplay(Navigator.getMidlet()).getCurrent() == null); i++)
        {
            Thread.sleep(100);
        }
        settle();
        return Navigator.getInstance();
    }

    public static Navigator start() throws InterruptedException
    {
        return start("memory");
    }

    /** A new phone whose contacts are Bob and Carl, and the server; the user registers as Anna */
    public static Navigator startRegistered() throws Exception
    {
        return startRegistered("");
    }

    /** The same, with more contacts after Bob and Carl, one "name;number" a line */
    public static Navigator startRegistered(String more) throws Exception
    {
        clean();
        FileOutputStream contacts = new FileOutputStream("target/contacts.txt");
        contacts.write(("Bob;15550002222\nCarl;15550003333\n" + more).getBytes("UTF-8"));
        contacts.close();
        startServer();
        Navigator navigator = start();
        register(navigator, "15550001111", "Anna");
        return navigator;
    }

    /** No stored records, files or accounts */
    public static void clean()
    {
        delete(new File(System.getProperty("user.home")));
        delete(new File("target/clips"));
    }

    private static void delete(File file)
    {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            delete(files[i]);
        }
        file.delete();
    }

    /** Three clips, the last one priced */
    public static void startServer() throws IOException, InterruptedException
    {
        final File clips = new File("target/clips");
        clips.mkdirs();
        String[] names = { "Beach.3gp", "Dance.3gp", "Gold_priced.3gp" };
        for (int i = 0; i < names.length; i++)
        {
            FileOutputStream out = new FileOutputStream(new File(clips, names[i]));
            out.write(new byte[2000 + i]);
            out.close();
        }
        System.setIn(new PipedInputStream(console));
        final java.io.PrintStream out = System.out;
        System.setOut(new java.io.PrintStream(new java.io.OutputStream()
        {
            public void write(int b)
            {
                serverOutput.append((char) b);
                out.write(b);
            }
        }, true));
        Thread server = new Thread()
        {
            public void run()
            {
                try
                {
                    stubserver.MivilorServer.main(new String[] { clips.getPath() });
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        };
        server.setDaemon(true);
        server.start();
        // Up once it has printed its addresses
        for (int i = 0; i < 100 && serverOutput.indexOf("HTTP http://") < 0; i++)
        {
            Thread.sleep(100);
        }
    }

    private static final PipedOutputStream console = new PipedOutputStream();
    /** What the server printed */
    public static final StringBuffer serverOutput = new StringBuffer();

    /** A line typed on the server's console */
    public static void console(String line) throws IOException
    {
        console.write((line + "\n").getBytes("UTF-8"));
        console.flush();
    }

    /** Registers a new user on the registration form, waits for the main canvas */
    public static void register(Navigator navigator, String phone, String name) throws InterruptedException
    {
        RegistrationForm form = navigator.getRegistrationForm();
        choose(form, 1);
        type(form, "PHONE_NUMBER", phone);
        type(form, "ENTER_NAME", name);
        type(form, "PASSWORD", "secret1");
        form.commandAction(form.submitCommand, form);
        waitFor(navigator.canvas);
    }

    /** Another account that invites the user; the user accepts on the inbox */
    public static OtherPhone befriend(final Navigator navigator, String phone, String name) throws Exception
    {
        OtherPhone other = new OtherPhone(phone, name);
        other.send("CMD:SEND_INVITATION\nCONTEXT:7\nTO_PHONE_NUMBER:" + LoginSettings.getPhoneNumber() + "\nEND_CMD\n");
        Navigator.server.dispatch(new ServerEvent(52, null));
        waitUntil(new java.util.concurrent.Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(navigator.inbox.getItemCount() > 0);
            }
        });
        showing(navigator.inbox);
        navigator.inbox.openItem(navigator.inbox.items.get(0));
        navigator.messageAlert.commandAction(AppContext.addBuddyCommand, navigator.messageAlert.alert);
        return other;
    }

    /**
     * A connection to the phone's SMS port: the port opens once the login has set the sync mode
     * up, and SmsSync listens on it right after opening it.
     */
    public static Socket sms() throws InterruptedException
    {
        Socket sms = null;
        for (int i = 0; i < 100 && sms == null; i++)
        {
            try
            {
                sms = new Socket("127.0.0.1", Integer.parseInt(AppContext.getSmsPort()));
            }
            catch (IOException e)
            {
                Thread.sleep(100);
            }
        }
        Thread.sleep(500);
        return sms;
    }

    /** Waits until the condition holds, at most 10 s */
    public static boolean waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 100 && !condition.call().booleanValue(); i++)
        {
            Thread.sleep(100);
        }
        return condition.call().booleanValue();
    }

    /**
     * Waits until the display has carried out every screen change asked for so far, and those
     * that they asked for in turn (MicroEmulator shows an alert's next screen when it is hidden).
     */
    public static void settle() throws InterruptedException
    {
        for (int round = 0; round < 3; round++)
        {
            final boolean[] done = new boolean[1];
            Display.getDisplay(Navigator.getMidlet()).callSerially(new Runnable()
            {
                public void run()
                {
                    done[0] = true;
                }
            });
            for (int i = 0; i < 100 && !done[0]; i++)
            {
                Thread.sleep(50);
            }
        }
    }

    /** The user is on the screen, with no alert over it */
    public static void showing(Displayable screen) throws InterruptedException
    {
        Display.getDisplay(Navigator.getMidlet()).setCurrent(screen);
        settle();
    }

    /** Waits until the display shows d */
    public static boolean waitFor(Displayable d) throws InterruptedException
    {
        Display display = Display.getDisplay(Navigator.getMidlet());
        for (int i = 0; i < 100 && display.getCurrent() != d; i++)
        {
            Thread.sleep(100);
        }
        return display.getCurrent() == d;
    }

    /** Picks a choice of the form's choice group, as the user does */
    public static void choose(RegistrationForm form, int index)
    {
        for (int i = 0; i < form.size(); i++)
        {
            if (form.get(i) instanceof ChoiceGroup)
            {
                ((ChoiceGroup) form.get(i)).setSelectedIndex(index, true);
                form.itemStateChanged(form.get(i));
            }
        }
    }

    /** Types into the text field whose label starts with the key */
    public static void type(Form form, String key, String text)
    {
        for (int i = 0; i < form.size(); i++)
        {
            Item item = form.get(i);
            if (item instanceof TextField && item.getLabel().startsWith(key))
            {
                ((TextField) item).setString(text);
            }
        }
    }
}
