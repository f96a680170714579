// Stand-in for the phone's SMS messages (WMA, JSR-120), for running under MicroEmulator.
// The app only checks that a message arrived; org.microemu.cldc.sms.Connection makes them.
package javax.wireless.messaging;

public interface Message {
}
