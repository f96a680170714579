// Stand-in for the phone's contact book (JSR-75 PIM) contact list, for running under MicroEmulator.
package javax.microedition.pim;

public interface ContactList extends PIMList {
    Contact createContact();

    void removeContact(Contact contact) throws PIMException;
}
