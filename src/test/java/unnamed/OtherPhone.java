package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** A second account on the server stand-in, speaking the protocol over HTTP. */
public final class OtherPhone
{
    /**
     * This is the session sent with the first request, before the server has issued one.
     */
    private String session = "0";
    public String userId;

    /** Registers and logs in */
    public OtherPhone(String phone, String name) throws Exception
    {
        String created = send("CMD:SET_SESSION_OPTIONS\nEND_CMD\nCMD:CREATE_USER\nCONTEXT:1\nPHONE_NUMBER:" + phone
                + "\nDISPLAY_NAME:" + name + "\nPASS:pass1\nEND_CMD\n");
        session = field(created, "SESSION_ID");
        String login = send("CMD:SET_SESSION_OPTIONS\nEND_CMD\nCMD:LOGIN\nCONTEXT:2\nSECURITY_TYPE:PLAINTEXT\nID:" + phone
                + "\nPASSWORD:pass1\nEND_CMD\n");
        session = field(login, "SESSION_ID");
        userId = field(login, "USER_ID");
    }

    /** The value of the first "KEY: value" line */
    public static String field(String reply, String key)
    {
        // The 2 skips ": "; for "USER_ID: 42\n" and key USER_ID, start is 7 + 2 = 9 and the result
        // is "42".
        int start = reply.indexOf(key + ": ") + key.length() + 2;
        return reply.substring(start, reply.indexOf('\n', start));
    }

    /** Sends the commands, returns the reply's body */
    public String send(String commands) throws Exception
    {
        byte[] body = ("MIVILOR_VERSION:1\nSESSION_ID:" + session + "\n" + commands + "END_MIVILOR\n").getBytes("UTF-8");
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8480/AppServer/WebApi").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        OutputStream out = http.getOutputStream();
        // The prefix counts the UTF-8 bytes of the body, not its characters.
        out.write((body.length + "\n").getBytes("UTF-8"));
        out.write(body);
        out.close();
        InputStream in = http.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;)
        {
            reply.write(b);
        }
        return reply.toString("UTF-8");
    }
}
