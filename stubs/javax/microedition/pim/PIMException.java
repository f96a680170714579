// Stand-in for the phone's contact book (JSR-75 PIM) error type, for running under MicroEmulator.
package javax.microedition.pim;

public class PIMException extends Exception {
    public static final int FEATURE_NOT_SUPPORTED = 0;
    public static final int GENERAL_ERROR = 1;
    public static final int LIST_CLOSED = 2;

    private final int reason;

    public PIMException() {
        this(null, GENERAL_ERROR);
    }

    public PIMException(String message, int reason) {
        super(message);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
