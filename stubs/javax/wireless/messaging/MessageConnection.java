// Stand-in for the phone's SMS port (WMA, JSR-120), for running under MicroEmulator.
// Connector.open("sms://:PORT") returns one; see org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
    Message receive() throws IOException;

    void setMessageListener(MessageListener listener) throws IOException;
}
