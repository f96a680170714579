// Stand-in for the phone's contact book (JSR-75 PIM) entry point, for running under MicroEmulator.
// Only the contact list exists; see StandInContactList for where the contacts come from.
package javax.microedition.pim;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static final PIM INSTANCE = new PIM() {
        public PIMList openPIMList(int pimListType, int mode) throws PIMException {
            if (mode < READ_ONLY || mode > READ_WRITE) {
                throw new IllegalArgumentException("mode " + mode);
            }
            if (pimListType != CONTACT_LIST) {
                throw new PIMException("only the contact list exists", PIMException.FEATURE_NOT_SUPPORTED);
            }
            return new StandInContactList();
        }
    };

    protected PIM() {
    }

    public static PIM getInstance() {
        return INSTANCE;
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}
