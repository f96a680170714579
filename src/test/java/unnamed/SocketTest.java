/*
 * Runs the app in connection mode 2 against the test server and reads the server's private fields
 * by reflection to close the user's socket. It expects the connection state to go from 1 to 2,
 * then back to 1 after a key sequence and a command send a request that fills a List. socketJad()
 * writes the modified JAD copy that SocketOfflineTest also uses. state() is a polling condition on
 * the connection state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Connection mode 2: the requests and replies go over a socket, which keeps the app online. */
public class SocketTest
{
    /**
     * Reads a field declared on exactly that type, private or not; of is null for a static field.
     */
    private static Object field(Object of, Class<?> type, String name) throws Exception
    {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    private static Callable<Boolean> state(final Navigator navigator, final int state)
    {
        return new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(navigator.getConnectionStatus().connectionState == state);
            }
        };
    }

    /** The JAD in connection mode 2, without an SMS port: the socket brings the server's messages */
    static String socketJad() throws Exception
    {
        File jad = new File("JMivilor.jad");
        byte[] text = new byte[(int) jad.length()];
        FileInputStream in = new FileInputStream(jad);
        in.read(text);
        in.close();
        FileOutputStream out = new FileOutputStream("target/socket.jad");
        // String.replace leaves the text unchanged if the JAD lacks either exact string, so both
        // strings must match the JAD word for word.
        out.write(new String(text, "UTF-8").replace("MivilorConnectionMode: 1", "MivilorConnectionMode: 2")
                .replace("SmsPort: 16100\n", "").getBytes("UTF-8"));
        out.close();
        return "target/socket.jad";
    }

    @Test
    public void aDroppedSocketIsOpenedAgainByTheNextRequest() throws Exception
    {
        // Deletes user.home and target/clips first, so no stored records or clips from earlier
        // tests take part.
        Emulator.clean();
        Emulator.startServer();
        final Navigator navigator = Emulator.start("memory", socketJad());
        Emulator.register(navigator, "15550001111", "Anna");
        assertTrue(navigator.isReady());
        assertEquals(1, navigator.getConnectionStatus().connectionState);
        // This server log line shows that the login went over the socket.
        assertTrue(Emulator.serverOutput.toString().indexOf("tcp 15550001111 <- LOGIN_OK") > 0);

        // The server drops the socket: offline, until the user's next request opens a new one
        Object store = field(null, Class.forName("stubserver.MivilorServer"), "store");
        Object anna = ((Map<?, ?>) field(store, store.getClass(), "accounts")).values().iterator().next();
        Object conn = field(anna, anna.getClass(), "conn");
        ((Socket) field(conn, conn.getClass(), "socket")).close();
        // Closing the server side of the socket is enough to bring the app to state 2.
        assertTrue(Emulator.waitUntil(state(navigator, 2)));
        Emulator.showing(navigator.canvas);
        int[] keys = { Canvas.DOWN, Canvas.DOWN, Canvas.LEFT, Canvas.FIRE };
        for (int i = 0; i < keys.length; i++)
        {
            navigator.canvas.keyPressed(navigator.canvas.getKeyCode(keys[i]));
        }
        Emulator.settle();
        final Display display = Display.getDisplay(navigator.midlet);
        // The command is sent with the display's current screen as its source, the one the keys
        // above led to.
        navigator.canvas.commandAction(AppContext.okThirdCommand, display.getCurrent());
        assertTrue(Emulator.waitUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(display.getCurrent() instanceof List && ((List) display.getCurrent()).size() > 0);
            }
        }));
        // A non-empty List means a request went through, and state 1 shows that a new socket was
        // opened for it.
        assertEquals(1, navigator.getConnectionStatus().connectionState);
    }
}
