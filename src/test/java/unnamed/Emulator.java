package unnamed;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the MIDlet in headless MicroEmulator, with the JAD's properties and memory record stores. */
public final class Emulator
{
    public static Navigator start() throws InterruptedException
    {
        Headless.main(new String[] { "--rms", "memory", "--propertiesjad", "JMivilor.jad",
                "--appclassloader", "system", "com.mivilor.jclient.JMivilorMIDlet" });
        for (int i = 0; i < 100 && (Navigator.getInstance() == null
                || Display.getDisplay(Navigator.getMidlet()).getCurrent() == null); i++)
        {
            Thread.sleep(100);
        }
        return Navigator.getInstance();
    }
}
