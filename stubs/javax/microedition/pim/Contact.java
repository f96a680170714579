// Stand-in for the phone's contact book (JSR-75 PIM) contact type, for running under MicroEmulator.
// Field, attribute and name-element numbers are the ones the JSR-75 specification gives.
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int NICKNAME = 107;
    int NOTE = 108;
    int ORG = 109;
    int PHOTO = 110;
    int PHOTO_URL = 111;
    int TEL = 115;
    int TITLE = 116;
    int UID = 117;
    int URL = 118;

    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;

    int ATTR_FAX = 4;
    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_PREFERRED = 128;
    int ATTR_WORK = 512;
}
