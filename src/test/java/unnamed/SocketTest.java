package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;

/** Connection mode 2: the requests and replies go over a socket, which keeps the app online. */
public class SocketTest
{
    @Test
    public void registerOverASocketStaysOnline() throws Exception
    {
        File jad = new File("JMivilor.jad");
        byte[] text = new byte[(int) jad.length()];
        FileInputStream in = new FileInputStream(jad);
        in.read(text);
        in.close();
        FileOutputStream out = new FileOutputStream("target/socket.jad");
        out.write(new String(text, "UTF-8").replace("MivilorConnectionMode: 1", "MivilorConnectionMode: 2").getBytes("UTF-8"));
        out.close();
        Emulator.clean();
        Emulator.startServer();
        Navigator navigator = Emulator.start("memory", "target/socket.jad");
        Emulator.register(navigator, "15550001111", "Anna");
        assertTrue(navigator.isReady());
        assertEquals(1, navigator.getOptions().pageCount);
        assertTrue(Emulator.serverOutput.toString().indexOf("tcp 15550001111 <- LOGIN_OK") > 0);
    }
}
