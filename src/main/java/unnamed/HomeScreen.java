/*
 * Main menu canvas of the application. It lists entries by numeric id, paints a header with the
 * app icon, memory use and a sync or network status line, and turns commands, keys and selections
 * into UiEvent dispatches on the AppHost controller. The constructor copies shared UiCommands
 * commands into fields, and commandAction tells commands apart by reference against those fields.
 * commandAction records in showingAbout and showingHelp whether About or Help was chosen, and
 * showNotify reads and clears them to decide whether to return to the main screen. Entries 2, 3
 * and 5 show an intro form until their intro is seen, and that form's command comes back through
 * commandAction.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HomeScreen extends ItemListCanvas implements CommandListener, ItemRenderer, CategoryCallback, UiCommands
{
    /**
     * Receives every dispatched event and supplies the MIDlet, display, reminder flag and screen
     * source used here.
     */
    private AppHost controller;
    /**
     * Set by commandAction when About or Help was chosen, so that the next showNotify stays put
     * instead of calling showMainScreen.
     */
    private boolean showingAbout, showingHelp;
    /**
     * Holds the buffer of the latest buildStatusText call; paintHeader sets it back to null when
     * it finishes.
     */
    private StringBuffer textBuffer;
    public Command uploadCommand2;
    public Command selectCommand2;
    public Command buddyCommand;
    public Command settingsCommand2;
    public Command helpCommand;
    public Command aboutCommand;
    public Command cancelCommand2;
    public Command quitCommand;
    public String aboutText;
    public Image icon = null;
    /**
     * When set, the next showNotify with platform flag 4 hides the application and clears this
     * flag, so only one showing is skipped.
     */
    public boolean suppressNextShow;

    public HomeScreen(AppHost controller)
    {
        super(1);
        this.controller = controller;

        setRenderer(this);
        setOptions(false, false);
        buildAboutText();
        // On failure icon stays null. getHeaderHeight then falls back to the font heights, and
        // paintHeader draws nothing.
        try
        {
            icon = Image.createImage("/listicon.png");
        }
        catch (IOException ex)
        {
            AppGlobals.showMessage("Error loading application icon");
        }
        // Shared commands are copied into fields because commandAction compares commands by
        // reference.
        selectCommand2 = openCommand;
        addCommand(selectCommand2);
        addCommand(changeCommand);
        // Without upload support, uploadCommand2 stays null and is never added.
        if (controller.canUpload())
        {
            uploadCommand2 = new Command("Upload", Command.SCREEN, 3);
            addCommand(uploadCommand2);
        }
        buddyCommand = inviteBuddyCommand;
        addCommand(buddyCommand);
        settingsCommand2 = settingsCommand;
        addSettingsCommand();
        aboutCommand = new Command("About", Command.SCREEN, 6);
        addCommand(aboutCommand);
        helpCommand = new Command("Help", Command.SCREEN, 7);
        addCommand(helpCommand);
        quitCommand = exitCommand;
        addCommand(quitCommand);
        addSettingsCommand();
        setCommandListener(this);
    }

    /**
     * Builds the About text line by line with newline separators, taking the version and build
     * number from application properties.
     */
    private void buildAboutText()
    {
        StringBuffer buffer;

        (buffer = new StringBuffer()).append("(c)");
        buffer.append(" 2006-2008 Tunelet\n");
        buffer.append("Version: ");
        buffer.append(AppGlobals.getAppProperty2("MIDlet-Version") + "\n");
        if (!"".equals("Build"))
        {
            buffer.append("Build: ");
            buffer.append(AppGlobals.getAppProperty2("BuildNumber") + "\n");
        }
        buffer.append("\nwww.tunelet.example\ninfo@tunelet.example");
        this.aboutText = buffer.toString();
    }

    /**
     * Returns the created item so the caller can keep a reference to it.
     */
    public final ListItem addItem(int id, String label, Image icon)
    {
        ListItem newItem = new ListItem(id, label, icon);
        insertItem(newItem);
        return newItem;
    }

    /**
     * In manual play mode the sync-now command is shown and cancel is hidden. Otherwise both are
     * taken off, provided the sync-now command exists.
     */
    public final void refreshCommands()
    {
        if (AppGlobals.isPlayModeManual())
        {
            addCommand(UiCommands.syncNowCommand);
            removeCommand(cancelCommand2);
            return;
        }

        if (UiCommands.syncNowCommand != null)
        {
            removeCommand(UiCommands.syncNowCommand);
            removeCommand(cancelCommand2);
        }
    }

    private void addSettingsCommand()
    {
        addCommand(settingsCommand2);
    }

    /**
     * Swaps sync-now for cancel. The cancel command is created once and reused, so later
     * removeCommand calls, which match by reference, find the same object.
     */
    public final void addCancelCommand()
    {
        removeCommand(UiCommands.syncNowCommand);
        if (cancelCommand2 == null)
            cancelCommand2 = new Command("Cancel", Command.SCREEN, 1);
        addCommand(cancelCommand2);
    }

    /**
     * Acts only in manual play mode: there cancel is always removed, and sync-now is added back
     * when busy is true. Outside that mode nothing changes and no repaint is requested.
     */
    public final void setBusy(boolean busy)
    {
        if (AppGlobals.isPlayModeManual())
        {
            removeCommand(cancelCommand2);
            if (busy)
                addCommand(UiCommands.syncNowCommand);
            repaint();
        }
    }

    /**
     * Restores the mode-dependent commands and then adds settings again.
     */
    public final void resetCommands()
    {
        refreshCommands();
        addSettingsCommand();
    }

    public final void commandAction(Command command, Displayable active)
    {
        // Read before any branch, so select acts on the item that was focused when the command
        // arrived.
        Object selectedItem = getSelectedItem();


        // Both flags are reset on every command, so only About or Help leaves one set for the next
        // showNotify.
        if (command == aboutCommand)
            showingAbout = true;
        else
            showingAbout = false;
        if (command == helpCommand)
            showingHelp = true;
        else
            showingHelp = false;

        if (command == aboutCommand)
            AppGlobals.showScreen(aboutText, asDisplayable());
        else if (command == helpCommand)
        {
            // The help form carries searchCommand and reports to this listener, which brings this
            // canvas back when that command is used.
            InfoForm help = new InfoForm(this, getHelpText());
            help.addCommand(searchCommand);
            help.setCommandListener(this);
            Display.getDisplay(controller.midlet).setCurrent(help);
        }
        else if (command == quitCommand)
            controller.quit();
        else if (command == uploadCommand2)
            controller.dispatch(UiEvent.INBOX_ITEM_REMOVED);
        else if (command == settingsCommand2)
            controller.dispatch(UiEvent.BUDDY_ADDED);
        else if (command == syncNowCommand)
        {
            // While the contact list is in use, the user gets a message instead of a dispatched
            // event.
            if (AppGlobals.isContactListInUse())
                AppGlobals.postMessageWithItem(null, "Contact List is in use, try again later",
                                               controller.screenSource, new Integer(controller.screenSourceId));
            else
                controller.dispatch(UiEvent.ALERT);
        }
        else if (command == changeCommand)
            onItemSelected(super.items.get(2));
        else if (command == cancelCommand2)
            controller.dispatch(UiEvent.CLOSE_DIALOG);
        else if (command == buddyCommand)
            controller.dispatch(UiEvent.LOGIN_REQUIRED);
        else if (command == searchCommand)
            Display.getDisplay(controller.midlet).setCurrent(this);
        else if (command == selectCommand2)
        {
            // Select does nothing when no item is focused.
            if (selectedItem != null)
                onItemSelected(selectedItem);
        }
        else if (command == okCommand)
        {
            // Each intro command records its settings flag and then dispatches the same event that
            // onItemSelected sends for that entry once its intro is seen. This one matches entry
            // 2, CLIP_DETAILS.
            AppGlobals.getSettings().enableFlag(1);
            controller.dispatch(UiEvent.CLIP_DETAILS);
        }
        else if (command == okSecondCommand)
        {
            AppGlobals.getSettings().enableFlag(3);
            controller.dispatch(UiEvent.SERVER_STATUS);
        }
        else if (command == okAltCommand)
        {
            AppGlobals.getSettings().enableFlag(2);
            controller.dispatch(UiEvent.LOGOUT_REQUEST);
        }
        else
            AppGlobals.showMessage("Unimplemented command: " + command);
    }

    public final void refreshView()
    {
        selectFirst();
    }

    public final void keyPressed(int keyCode)
    {
        // Key -11 hides the application; the reminder is checked when it is shown again
        if (keyCode == -11)
        {
            controller.reminderPending = true;
            controller.display.setCurrent(null);
            return;
        }

        // Only the UP, DOWN and FIRE game actions are handled; other keys are ignored. Moving the
        // focus re-evaluates the Change command for the newly focused entry.
        switch (getGameAction(keyCode))
        {
            case UP:
                selectPrevious();
                updateChangeCommand();
                break;
            case DOWN:
                selectNext();
                updateChangeCommand();
                break;
            case FIRE:
                activateSelected();
                break;
        }
    }

    private void updateChangeCommand()
    {
        // Change is offered only while the entry with id 1 is focused. selectedIndex must be a
        // valid index into items.
        ListItem selectedItem = (ListItem) items.get(selectedIndex);
        boolean isMyClipItem=false;
        if (selectedItem.id == 1)
            isMyClipItem = true;

        if (isMyClipItem)
            addCommand(changeCommand);
        else
            removeCommand(changeCommand);
    }

    public final void showNotify()
    {
        // Everything here runs only when bit 4 of the platform flags is set; otherwise showing the
        // screen has no side effects.
        if ((AppGlobals.getPlatformFlags() & 4) != 0)
        {
            // A pending suppression hides the application for this one showing and is then
            // consumed.
            if (suppressNextShow)
            {
                controller.display.setCurrent(null);
                suppressNextShow = false;
                return;
            }

            // The reminder is posted only when reminderPending is set, an automatic refresh is
            // pending and getAvailableSize reports more than 2500000. Clearing the auto-refresh
            // flag keeps the reminder from being posted again.
            if (controller.reminderPending)
            {
                if (AppGlobals.isAutoRefreshPending())
                {
                    if ((int) ContactSync.getAvailableSize() > 2500000)
                    {
                        AppGlobals.postMessageWithItem(
                            "Reminder", "Please restart Tunelet to start receiving your buddy's latest Tunelets again.",
                            AppGlobals.getScreenSource(), new Integer(AppGlobals.getScreenState()));
                        AppGlobals.clearAutoRefreshPending();
                    }
                }
            }
            // Cleared on every showing, whether or not a reminder went out.
            controller.reminderPending = false;
    
            // After About or Help the flags are cleared and the screen stays; any other showing
            // returns to the main screen. So after About, the first showNotify only clears the
            // flag and the next one calls showMainScreen.
            if (!showingAbout && !showingHelp)
                controller.showMainScreen();
            else
                showingAbout = showingHelp = false;
        }
    }

    public final boolean hasScrollbar()
    {
        return false;
    }

    /**
     * The header is as tall as the larger of the icon and two text lines. For example, a 40-pixel
     * icon with item and title fonts of 16 and 12 gives 40.
     */
    public final int getHeaderHeight()
    {
        return Math.max(this.icon != null ? this.icon.getHeight() : 0, super.itemFont.getHeight() +
            super.titleFont.getHeight());
    }

    public final void paintHeader(Graphics g)
    {
        // Text starts 6 pixels right of the icon, which sits 4 pixels from the edge, so a 32-pixel
        // icon puts text at x 42.
        int drawAt = 4 + (this.icon != null ? this.icon.getWidth() : 0) + 6;
        // Computed on every paint, before the branch that may use it.
        String playlistStatus = buildStatusText(true);
        StringBuffer buff;
        long nAvailable, nTotal;
        int lineY;

        if (this.icon != null)
        {
            g.drawImage(this.icon, 4, getHeaderHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
            g.setColor(0);

            if (controller.showMemory)
            {
                lineY = super.titleFont.getHeight();
                g.setFont(super.titleFont);
                // Used memory is total minus free, shown in KiB. Total 2097152 and free 524288
                // bytes show as 1536 Kb of 2048 Kb.
                nAvailable = Runtime.getRuntime().freeMemory();
                nTotal = Runtime.getRuntime().totalMemory();
                g.drawString("Tunelet " + (nTotal - nAvailable) / 1024 +
                    " Kb/ " + nTotal / 1024 + " Kb", drawAt, 0,
                    Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                lineY = super.itemFont.getHeight();
                g.setFont(super.itemFont);
                g.drawString("Tunelet", drawAt, 0, Graphics.LEFT | Graphics.TOP);
            }

            g.setFont(super.titleFont);
            // The second line shows the first status that applies, in this order: out of space in
            // red, retrying, network busy, cancelling, the status text, and otherwise Syncing.
            if (AppGlobals.isAutoRefreshPending())
            {
                g.setColor(0x00ff0000);
                g.drawString("Out of space", drawAt, lineY, Graphics.LEFT | Graphics.TOP);
            }
            else if (AppGlobals.isSessionActive())
            {
                g.drawString("Retrying" + "\u2026", drawAt, lineY,
                    Graphics.LEFT | Graphics.TOP);
            }
            else if (AppGlobals.isNetworkBusy())
            {
                buff = new StringBuffer();
                if (AppGlobals.isConnectionModeTwo())
                {
                    g.drawString(playlistStatus, drawAt, lineY,
                        Graphics.LEFT | Graphics.TOP);
                    buff.append(AppGlobals.getConnectionStateName());
                    buff.append(" / ");
                }

                int itemCount = AppGlobals.getInbox().getCount();
                // A negative inbox count is shown as 0.
                if (itemCount < 0)
                    itemCount = 0;
                buff.append(StringUtils.replacePlaceholderLong(
                    "%% msg.", itemCount));
                g.drawString(buff.toString(), drawAt, lineY,
                    Graphics.LEFT | Graphics.TOP);
            }
            else if (AppGlobals.getSessionState().cancelling)
            {
                g.drawString("Cancelling", drawAt, lineY, Graphics.LEFT | Graphics.TOP);
            }
            else if (!AppGlobals.isLoggedIn() && (!AppGlobals.isCollectionIdle() ||
                AppGlobals.isCollectionSynced() || (AppGlobals.getCurrentIndex() == 2 &&
                AppGlobals.isConnectionModeTwo())) )
            {
                // Play mode 5 leaves out the sync or connection prefix, so only the message count
                // is drawn.
                g.drawString(buildStatusText(AppGlobals.getPlayMode() != 5), drawAt, lineY,
                    Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                g.drawString("Syncing", drawAt, lineY, Graphics.LEFT | Graphics.TOP);
            }

            lineY += super.titleFont.getHeight();
            g.setFont(super.itemFont);
            g.setColor(0x00ffffff);
        }

        // Drops the buffer built by buildStatusText so it is not kept between paints.
        this.textBuffer = null;
    }

    public final void onResult(Object result)
    {
        // Wraps the result in event 33 and passes it to the controller.
        controller.dispatch(new UiEvent(33, result));
    }

    /**
     * Builds the status line into textBuffer. With the prefix, a busy network gives the connection
     * state name, and otherwise the play mode label goes into the "Sync: %%" pattern; " / "
     * follows either one. The message count is then filled into the "%% msg." pattern. Unlike
     * paintHeader, this method does not clamp a negative count.
     */
    private String buildStatusText(boolean showPlaylistStatus)
    {
        this.textBuffer = new StringBuffer();
        StringBuffer buff = this.textBuffer;

        if (showPlaylistStatus)
        {
            if (AppGlobals.isNetworkBusy())
                buff.append(AppGlobals.getConnectionStateName());
            else
                buff.append(StringUtils.replacePlaceholder("Sync: %%",
                    AppGlobals.getPlayModeLabel()));
            buff.append(" / ");
        }

        buff.append(StringUtils.replacePlaceholderLong("%% msg.", AppGlobals.getInbox().getCount()));
        return this.textBuffer.toString();
    }

    /**
     * The entry id picks the action; ids outside 1 to 5 do nothing.
     */
    public final void onItemSelected(Object item)
    {
        ListItem listItem = (ListItem) item;
        boolean enabled;

        switch (listItem.id)
        {
            case 1:
            {
                // The own clip is requested only when needsRefresh reports true; otherwise the
                // user is told it is being updated.
                Profile ownProfile = AppGlobals.getProfile();
                if (ownProfile.needsRefresh())
                    controller.dispatch(new UiEvent(10, ownProfile));
                else
                    AppGlobals.postMessageWithItem(null, "Clip is currently being updated.",
                        controller.screenSource, new Integer(controller.screenSourceId));
                break;
            }
            case 2:
                // Until the intro is seen, the entry opens an intro form whose command, handled in
                // commandAction, dispatches this same event.
                enabled = AppSettings.isBuddiesIntroSeen();
                if (!enabled)
                    showInfoForm("See Buddies", getBuddiesHelpText(), UiCommands.okCommand);
                else
                    controller.dispatch(UiEvent.CLIP_DETAILS);
                break;
            case 3:
                enabled = AppSettings.isFindIntroSeen();
                if (!enabled)
                    showInfoForm("Find Tunelets", getFindHelpText(), UiCommands.okSecondCommand);
                else
                    controller.dispatch(UiEvent.SERVER_STATUS);
                break;
            case 4:
                // The inbox is reset before its screen is requested.
                AppGlobals.getInbox().reset();
                controller.dispatch(UiEvent.PRESENCE_UPDATE);
                break;
            case 5:
                enabled = AppSettings.isCollectionIntroSeen();
                if (!enabled)
                    showInfoForm("My Collection", getCollectionHelpText(), UiCommands.okAltCommand);
                else
                    controller.dispatch(UiEvent.LOGOUT_REQUEST);
                break;
        }
    }

    public final int getItemWidth(int availableWidth)
    {
        return availableWidth;
    }

    /**
     * Entry 1 is a fixed 67 pixels tall. Other entries are 6 plus the larger of icon and font
     * height, so icon 24 and font 18 give 30.
     */
    public final int getItemHeight(Object item)
    {
        ListItem listItem = (ListItem) item;
        boolean myClipItem = (listItem.id == 1);
        return myClipItem ? 67 : 6 +
            Math.max(listItem.icon.getHeight(), super.itemFont.getHeight());
    }

    public final void paintItem(Graphics g, Object item, boolean focused)
    {
        ListItem listItem = (ListItem) item;
        boolean myClipItem = (listItem.id == 1);
        Image icon = listItem.icon;
        int nWidth = g.getClipWidth();
        int nHeight = g.getClipHeight();
        int x0 = g.getClipX();
        int y0 = g.getClipY();
        // y doubles as the left margin, so icons are drawn at (4, 4).
        int y = 4;
        // Label text starts 6 pixels after the icon, which sits 4 pixels from the edge.
        int middleX = 4 + icon.getWidth() + 6;
        // Entry 1 places its title at x 82, right of the 70-pixel icon area, and the title gets
        // the remaining width.
        int textStart = 82;
        int availableTextSpace = nWidth - textStart;
        String label = myClipItem ? "My Tunelet" : listItem.title;

        // Entry 1 is drawn as a rounded card with its icon clipped to 70 by 60 pixels. The clip is
        // restored to the full item before the border is drawn.
        if (myClipItem)
        {
            g.setColor(focused ? 0x000066ff : 0x00ffffff);
            g.fillRoundRect(x0 + 3, y0 + 3, nWidth - 5, nHeight - 6, 11, 11);

            g.setClip(x0 + 4, y0 + 4, 70, 60);
            g.drawImage(icon, y, y, Graphics.TOP | Graphics.LEFT);

            g.setClip(x0, y0, nWidth, nHeight);

            if (focused)
                g.setColor(0x00333333);
            else
                g.setColor(0x00ffffff);
            g.drawRoundRect(x0 + 3, y0 + 3, nWidth - 5, nHeight - 6, 11, 11);

        }
        else
        {
            g.drawImage(icon, y, y, Graphics.TOP | Graphics.LEFT);

            // Other entries show focus with a filled rectangle that begins at the label column,
            // leaving the icon area unfilled.
            if (focused)
            {
                g.setColor(0x000066ff);
                g.fillRect(middleX, y, nWidth, nHeight);
            }
        }

        // The label is white when focused and black otherwise.
        g.setColor(focused ? 0x00ffffff : 0x00000000);
        g.setFont(super.itemFont);

        int nTextY = 5;
        g.drawString(label, middleX + 1, nTextY, Graphics.LEFT | Graphics.TOP);

        if (myClipItem)
        {
            g.setFont(super.titleFont);
            int titleY = y0 + 30;

            // The title is clipped to the space right of the icon area and ellipsized to fit it.
            g.setClip(textStart, titleY, availableTextSpace, 56);
            g.drawString(StringUtils.ellipsize(g, listItem.title),
                textStart, titleY, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final int getSortMode()
    {
        return 0;
    }

    private static String getBuddiesHelpText()
    {
        StringBuffer text = new StringBuffer();

        text.append("Select menu options to:");
        text.append("\n");
        text.append("Invite friends to share Tunelets with you.");
        text.append("\n");
        text.append("What they share will play on your phone when they call.");
        text.append("\n");
        text.append("Send each buddy a unique Tunelet.");
        text.append("\n");
        text.append("View Tunelets you have received or sent.");

        return text.toString();
    }

    private static String getFindHelpText()
    {
        StringBuffer text = new StringBuffer();

        text.append("Find new and fun Tunelets to add to your collection and share with your friends!");
        text.append("\n");
        text.append("Select menu options to preview a clip or add it to your collection.");
        text.append("\n");
        text.append("'Channel' clips mean you will get a random clip from this category updated daily.");

        return text.toString();
    }

    private static String getCollectionHelpText()
    {
        StringBuffer text = new StringBuffer();

        text.append("This is the collection of your Tunelets.");
        text.append("\n");
        text.append("Your currently selected clip (My Tunelet) has a star next to it.");
        text.append("\n");
        text.append("Click Options to play a tunelet and/or to set it as My Tunelet");

        return text.toString();
    }

    /**
     * Joins the three intro texts under their headings, with a blank line between sections, so
     * Help repeats what the intro forms show.
     */
    private String getHelpText()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("See Buddies");
        buffer.append("\n");
        buffer.append(getBuddiesHelpText());
        buffer.append("\n");
        buffer.append("\n");

        buffer.append("My Collection");
        buffer.append("\n");
        buffer.append(getCollectionHelpText());
        buffer.append("\n");
        buffer.append("\n");

        buffer.append("Find Tunelets");
        buffer.append("\n");
        buffer.append(getFindHelpText());

        return buffer.toString();
    }

    /**
     * The form reports its single command to this screen, so that command lands in commandAction.
     */
    private void showInfoForm(String title, String information, Command command)
    {
        InfoForm form = new InfoForm(this, information);
        form.setTitle(title);
        form.addCommand(command);
        form.setCommandListener(this);
        Display.getDisplay(controller.midlet).setCurrent(form);
    }
}
