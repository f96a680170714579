/*
 * Holds the command objects, boxed numbers and small arrays that screens share. Because interface
 * fields are implicitly public, static and final, each command is a single instance, and screens
 * recognise one by comparing references. Commands are created in declaration order as the
 * interface initialises, some through static factory methods that return a new Command. Commands
 * that look alike stay distinct objects, so an identity check tells them apart.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public interface UiCommands {

    /**
     * In MIDP a lower priority number marks a more important command of the same type.
     */
    static Command exitCommand = new Command("Exit",Command.EXIT,0);
    static Command backCommand = new Command("Back",Command.BACK,0);
    /**
     * Same label and type as backCommand but a different priority and object, so a check against
     * backCommand does not match it.
     */
    static Command backAltCommand = new Command("Back", Command.BACK, 1);
    static Command continueCommand = new Command("Continue",Command.OK,0);
    /**
     * Cancel has the Back type, so a screen that matches commands by type treats it like Back.
     */
    static Command cancelCommand = new Command("Cancel",Command.BACK,0);

    /**
     * searchCommand ends up as an OK-typed command labelled OK with priority 1, a separate object
     * from okCommand.
     */
    static Command searchCommand = createSearchCommand();
    static Command okCommand = createOkCommand();
    static Command okAltCommand = new Command("OK",Command.OK,1);
    static Command okSecondCommand = new Command("OK", Command.OK, 1);
    static Command selectCommand = createSelectCommand();

    static Command uploadCommand = createUploadCommand();

    static Command inviteBuddyCommand = createInviteBuddyCommand();
    static Command inviteCommand = new Command("Invite",Command.SCREEN,3);
    static Command setContactClipCommand = new Command("Set contact Ringlet",Command.SCREEN,3);
    static Command openCommand = new Command("Open",Command.SCREEN,0);
    static Command previewCommand = new Command("Preview",Command.SCREEN,1);
    static Command sendCommand = new Command("Send",Command.OK,0);
    static Command yesCommand = new Command("Yes",Command.SCREEN,1);
    static Command noCommand = new Command("No",Command.SCREEN,1);
    static Command nextCommand = createNextCommand();
    static Command playCommand = new Command("Play",Command.SCREEN,1);
    static Command saveCommand = createSaveCommand();
    static Command setCommand = new Command("Set",Command.SCREEN,0);
    static Command removeBuddyCommand = new Command("Remove Buddy" ,Command.SCREEN,3);
    static Command buddiesClipCommand = new Command("Ringlet for Buddies" ,Command.SCREEN,2);
    static Command receivedClipsCommand = new Command("Received Ringlets" ,Command.SCREEN,2);   
    static Command callCommand = new Command("Call",Command.SCREEN,3);
    static Command setAltCommand = new Command("Set",Command.SCREEN,1); 
    static Command removeCommand = new Command("Remove ",Command.SCREEN, 1);
    static Command changeCommand = new Command("Change",Command.SCREEN, 1);
    static Command addToCollectionCommand = new Command("Add to Collection",Command.SCREEN, 2);
    static Command setAsMyClipCommand = new Command("Set as my Ringlet",Command.SCREEN, 2);
    static Command settingsCommand = new Command("Settings",Command.SCREEN, 5);
    static Command syncNowCommand = new Command("Sync Now",Command.SCREEN, 2);
    /**
     * Finish is a Screen-type command with priority 1, which ContactListScreen swaps in for Back
     * in Finish mode.
     */
    static Command finishCommand = createFinishCommand();

    static int CATEGORY_PRIORITY_ORDER[]=new int[]{1,0};

    static Long CLIP_SIZE_LIMIT = new Long(65000);

    /**
     * SELECT and ONE both wrap 1 but are different objects, so equals matches them while == does
     * not; TWO and TWO_ALT behave the same way.
     */
    static Integer SELECT = new Integer(1);
    static Integer TWO = new Integer(2);
    static Integer ONE = new Integer(1);
    static Integer TWO_ALT = new Integer(2);
    static Integer THREE = new Integer(3);
    static Integer FOUR = new Integer(4);

    static Command createSearchCommand() {
        Command searchCommand = new Command("Search Users",Command.SCREEN, 2);
        return new Command("OK", Command.OK, 1);
    }

    static Command createOkCommand() {
        Command okCommand = new Command("OK",Command.SCREEN, 0);
        return new Command("OK", Command.OK, 1);
    }

    static Command createSelectCommand() {
        Command selectFirstCommand = new Command("Add",Command.SCREEN, 0);
        Command selectSecondCommand = new Command("Accept",Command.SCREEN, 2);
        return new Command("Select",Command.SCREEN, 1);
    }

    static Command createUploadCommand() {
        Command recordClipCommand = new Command("Record Clip",Command.SCREEN, 1);
        return new Command("Upload",Command.SCREEN, 3);
    }

    static Command createInviteBuddyCommand() {
        Command showFirstCommand = new Command("Show My Ringlet",Command.SCREEN, 1);
        Command showSecondCommand = new Command("Show To All",Command.SCREEN, 1);
        return new Command("Invite a buddy",Command.SCREEN, 4);
    }

    static Command createNextCommand() {
        Command newCommand = new Command("New",Command.SCREEN, 0);
        return new Command("Next",Command.SCREEN, 0);
    }

    static Command createSaveCommand() {
        Command settingsCommand = new Command("Settings",Command.SCREEN, 1);
        return new Command("Save",Command.ITEM, 1);
    }

    static Command createFinishCommand() {
        Command saveCommand = new Command("Save",Command.SCREEN, 2);
        return new Command("Finish",Command.SCREEN, 1);
    }
}
