// Stand-in for the phone's SMS port (WMA, JSR-120), for running under MicroEmulator.
//
// MicroEmulator's Connector opens "xyz://..." through the class org.microemu.cldc.xyz.Connection,
// so this class makes Connector.open("sms://:PORT") return a MessageConnection.
// An incoming SMS is a line of text sent over TCP to 127.0.0.1 on the same port number, e.g.
//   echo hello | nc 127.0.0.1 PORT      or, in bash,   echo hello > /dev/tcp/127.0.0.1/PORT
// Each non-empty line becomes one message: it is queued, the registered MessageListener is
// notified, and receive() returns it. Sending SMS ("sms://+number") is not supported.
package org.microemu.cldc.sms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        // name is the whole URL, "sms://:PORT" for a server (receiving) connection.
        String rest = name.substring(name.indexOf("://") + 3);
        if (!rest.startsWith(":")) throw new IOException("sending SMS is not supported here: " + name);
        int port;
        try {
            port = Integer.parseInt(rest.substring(1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad SMS port in " + name);
        }
        return new Port(port);
    }

    /** A received SMS: the text of one line. */
    public static final class TextSms implements Message {
        private final String address;
        private final String text;

        TextSms(String address, String text) {
            this.address = address;
            this.text = text;
        }

        public String getAddress() {
            return address;
        }

        public String getPayloadText() {
            return text;
        }
    }

    static final class Port implements MessageConnection, Runnable {
        private final ServerSocket server;
        private final LinkedList<Message> queue = new LinkedList<Message>();
        private MessageListener listener;
        private boolean closed;

        Port(int port) throws IOException {
            server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
            Thread t = new Thread(this, "sms-port-" + port);
            t.setDaemon(true);
            t.start();
        }

        public void run() {
            while (true) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (line.length() > 0) deliver(new TextSms("sms://" + s.getInetAddress().getHostAddress(), line));
                    }
                } catch (IOException e) {
                    if (server.isClosed()) return;
                }
            }
        }

        private void deliver(Message m) {
            MessageListener l;
            synchronized (this) {
                queue.addLast(m);
                notifyAll();
                l = listener;
            }
            if (l != null) l.notifyIncomingMessage(this);
        }

        public synchronized Message receive() throws IOException {
            while (queue.isEmpty()) {
                if (closed) throw new IOException("connection closed");
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            return queue.removeFirst();
        }

        public synchronized void setMessageListener(MessageListener l) throws IOException {
            if (closed) throw new IOException("connection closed");
            listener = l;
        }

        public void close() throws IOException {
            synchronized (this) {
                closed = true;
                listener = null;
                notifyAll();
            }
            server.close();
        }
    }
}
