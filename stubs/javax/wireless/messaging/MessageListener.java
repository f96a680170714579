// Stand-in for the phone's SMS port listener (WMA, JSR-120), for running under MicroEmulator.
package javax.wireless.messaging;

public interface MessageListener {
    void notifyIncomingMessage(MessageConnection conn);
}
