package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public final class SmsSync implements ItemCallback, MessageListener {

    private MessageConnection connection;

    /**
     * A message is taken only while the page count is 2 and the mode code is 5 (SMS); otherwise it
     * stays queued. Its content is not read: only an event is dispatched, and receive failures are
     * ignored.
     */
    public void notifyIncomingMessage(MessageConnection conn) {
        if (AppContext.getConnectionState() == 2 && AppContext.getMode() == 5) {
            try {
                // receive is called on the stored connection, not on the conn argument.
                Message msg = this.connection.receive();
                if (null != msg) {
                    AppContext.dispatchEvent(new ServerEvent(52, new Integer(1)));
                }
            } catch (IOException e) { }
        }
    }

    public void close() {
        boolean hasPort = false;
        String port = AppContext.getSmsPort();
        if (null != port) {
            hasPort = !(port.equals(""));
        }
        String url = "sms://:" + port;
        try {
            // The push registration is removed only for a non-empty port, and failures are
            // ignored.
            if (hasPort) PushRegistry.unregisterConnection(url);
        } catch (Exception e) { }
        if (null != this.connection) {
            try {
                this.connection.close();
            } catch (IOException e) {
                return;
            } finally {
                // Runs even when close throws, so the connection is dropped either way.
                this.connection = null;
            }
        }
    }

    public void open() {
        boolean hasPort = false;
        String port = AppContext.getSmsPort();
        if (null != port) {
            hasPort = !(port.equals(""));
        }
        String url = "sms://:" + port;
        try {
            boolean registered = false;
            String[] conns = PushRegistry.listConnections(false);
            // Any registered "sms:" push connection suppresses a new registration, whatever its
            // port.
            for (int i = 0; i < conns.length; i++) {
                if (conns[i].startsWith("sms:")) registered = true;
            }
            if (!registered && hasPort) PushRegistry.registerConnection(url, "com.mivilor.jclient.JMivilorMIDlet", "*");
        } catch (Exception e) { }
        // Opened only once, and only for a non-empty port; a later call keeps the existing
        // connection and listener.
        if (null == this.connection && hasPort) {
            try {
                this.connection = (MessageConnection)Connector.open(url);
                this.connection.setMessageListener(this);
            } catch (IOException e) {
                return;
            }
        }
    }

    public void applyMode(String mode) {
        int code = modeToCode(mode);
        // The connection is opened before the code is stored.
        if (code == 5) {
            open();
        }
        SmsSync.setCode(code);
    }

    // Maps a sync mode name to its numeric code.
    public static int modeToCode(String mode) {
        // Outside socket mode, "ALWAYS_ON" and unknown names map to 1, the same as "HOURLY"; in socket
        // mode both map to 0. A null mode throws NullPointerException.
        if (mode.equals("ALWAYS_ON") && AppContext.isSocketMode()) return 0;
        if (!mode.equals("ALWAYS_ON") || AppContext.isSocketMode()) {
            if (mode.equals("DAILY")) return 2;
            if (!mode.equals("HOURLY")) {
                if (mode.equals("MANUAL")) return 3;
                if (mode.equals("SMS")) return 5;
                if (AppContext.isSocketMode()) return 0;
            }
        }
	return 1;
    }

    // Maps the current numeric sync mode to its name.
    public static String codeToMode() {
        String val = null;
        int code = AppContext.getMode();
        // Code 0 reads back as "ALWAYS_ON" only in socket mode; otherwise it, and any unlisted code such
        // as 4, reads back as "HOURLY".
        if (code == 0 && AppContext.isSocketMode()) return "ALWAYS_ON";
        switch (code) {
        case 1: val = "HOURLY"; break;
        case 2: val = "DAILY"; break;
        case 3: val = "MANUAL"; break;
        case 5: val = "SMS"; break;
        default: val = "HOURLY";
        }
        return val;
    }

    public static void setCode(int code) {
        (AppContext.getLoginSettings()).setSyncMode(code);
    }

    private static SmsSync instance = null;
    /**
     * Created lazily on the first call.
     */
    public static SmsSync getInstance() {
        if (null == instance) {
            instance = new SmsSync();
        }
	return instance;
    }
}
