/*
 * Runs the main clip screen on a game canvas: a splash with a progress bar until dismissSplash,
 * then a full-width thumbnail or direct-video area above a bottom bar of tiled-layer buttons. Key
 * presses go through advanceState, which moves the selected button held in uiState, while FIRE and
 * commandAction turn buttons and commands into host events, playback or notices. Changes to the
 * clip list synchronize on clipList, and selectedIndex points into it. Playback uses the static
 * mediaPlayer: createPlayer and initVideo build it, startPlayback and stopPlayback toggle it, and
 * releasePlayer tears it down and swaps the soft commands. Two timers animate the screen: the
 * slide timer advances slideOffset between the old and new thumbnail, and a TransitionTask shows a
 * frame overlay for a while before clearing it.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import unnamed.Downloader.DownloadItem;

/**
 * Main screen. Shows the thumbnail of the current clip, lets the user page
 * through the clips, play them, and pick an action from the bottom bar.
 */

public final class MainCanvas extends Screen.BaseGameCanvas
    implements CommandListener, ClipListener, PlayerListener,
               AppCallbacks {

    /**
     * Navigator that receives every ServerEvent from this screen and supplies the midlet, the
     * display, the hidden flag and the screen names used for analytics.
     */
    private Navigator host;
    
    /**
     * Set by commandAction when the about command runs and cleared by any other command;
     * showNotify also clears both flags when feature bit 4 is set.
     */
    private boolean infoOpened;
    /**
     * Follows the same rule as infoOpened, for the help command.
     */
    private boolean helpOpened;

    // Video control of the current player.
    private VideoControl videoControl;

    // Keeps the lights on while a clip plays.
    private LightFlasher lightFlasher;

    /**
     * Singleton fetched once for all instances; it receives the BUTTON_CLICKED, PAGE_VIEWED and
     * VIDEO_PLAYED records from this class.
     */
    private static UsageLogger analytics = UsageLogger.getInstance();
    private static LocalizedStrings strings = LocalizedStrings.getInstance();

    // Commands for clip selection, settings, info screen, and application exit.
    public Command selectCommand, buddiesCommand;
    /**
     * Most of these are assigned from shared AppContext commands, so commandAction can match the
     * same object through a field or through AppContext.
     */
    public Command inboxCommand, settingsCommand, helpCommand;
    public Command aboutInfoCommand, getMoreCommand, exitCommand, closeCommand;

    /**
     * Swapped against each other while a clip plays: playClip adds stop, stopPlayback swaps stop
     * for play, and releasePlayer removes play.
     */
    public Command stopCommand, playCommand;

    /**
     * Built once by buildAboutText in the constructor and shown by the about command.
     */
    public String aboutText;

    // Cache for the shadowed label text.
    private String lastShadowText;
    /**
     * Color the cached shadowPixels were built for; paintTextWithShadow rebuilds the pixels when
     * this differs.
     */
    private int lastColor;
    /**
     * The outline is drawn at four diagonal offsets and the shadow once in the middle, before
     * blurring; transparentColor holds the fill color read back from the scratch image.
     */
    private int shadowColor = 0x333333,
                outlineColor = 0x333333,
                transparentColor;
    /**
     * ARGB pixels of the blurred outline, (text width + 8) by (font height + 8), reused by
     * drawPixels until the text or the color changes.
     */
    public int[] shadowPixels;

    /**
     * Mask applied to each 8-bit channel after shifting in blur.
     */
    public static int channelMask = 0xFF;

    /**
     * 5 by 5 weights with centre 9 and a total of 57; blur divides each weighted sum by 57 after
     * scaling it by the strength.
     */
    public static byte[][] blurKernel =
        new byte[][] { { 0, 1, 2, 1, 0  },
                       { 1, 3, 5, 3, 1  },
                       { 2, 5, 9, 5, 2  },
                       { 1, 3, 5, 3, 1  },
                       { 0, 1, 2, 1, 0  } };

    /**
     * Drawn when a clip has no image yet, and also when no clip is selected; paintContent clears
     * the video area to white before drawing it.
     */
    public Image defaultThumbnail;

    /**
     * Chosen in the constructor by the same width test as wideScreen, and drawn over the thumbnail
     * while frameShown is set.
     */
    public Image frameImage;

    /**
     * Drawn centred over the whole canvas while syncFrameShown is set.
     */
    public Image syncFrame;

    /**
     * Taken from the canvas size at construction and used only to place the spinner clock.
     */
    private int centerX = getWidth() / 2, centerY = getHeight() / 2;

    /**
     * Adding, replacing, removing and indexed lookups synchronize on this list; the painting and
     * navigation code also reads its size without the lock.
     */
    public final ClipList clipList = new ClipList();

    /**
     * Index of the shown clip, -1 when there is none.
     */

    public int selectedIndex = -1;

    /**
     * Audio/video playback.
     */

    private static Player mediaPlayer = null;

    /**
     * Sum of one previous-row cell height and one more-row cell height; videoHeight and
     * repaintBottomBar both depend on it.
     */
    public int bottomBarHeight;

    /**
     * True until dismissSplash runs; paint then draws only the splash, which reads progressBar, so
     * progressBar must be non-null during that time.
     */
    public boolean splashVisible =true;

    /**
     * Runs while a clip is being fetched for playback; each tick repaints so paintSpinner can draw
     * the next clock frame, and a non-null timer is what isSpinnerRunning tests.
     */
    public FrameTimer spinner = new FrameTimer() {

        private final MainCanvas owner = MainCanvas.this;

        // Called on each spinner frame; repaint only requests a paint, and the clock is drawn
        // later in paintContent.
        public final void tick() {
            owner.repaint();
        }

    };
    
    /**
     * Clip drawn by the last non-sliding paintContent; isCurrentClipLocked reads this field, so
     * the lock test follows the last painted clip rather than selectedIndex.
     */
    public DownloadItem lastClip;
    /**
     * lastClip from the previous paint; when the two differ and the clip is locked, paintContent
     * starts the frame transition, and setting this to null forces that check to fire again.
     */
    public DownloadItem previousClip;


    /**
     * User interface.
     */

    private LayerProvider layout;

    /**
     * Holds the layers added by layout.addLayers; drawing is done layer by layer through each
     * layer's paint.
     */
    private LayerManager layerManager;

    /**
     * Filled from the layout in the constructor; each button layer shows one cell at (0, 0), whose
     * index paintLayers and paintPlayIndicator set for the normal, selected, pressed or disabled
     * look.
     */
    private TiledLayer logoLayer;
    private TiledLayer previousLayer;
    private TiledLayer setLayer;
    private TiledLayer nextLayer;
    private TiledLayer moreLayer;
    private TiledLayer createLayer;
    private TiledLayer shareLayer;
    private TiledLayer titleLayer;
    private TiledLayer playLayer;

    /**
     * Text rows built from buttonFont only when buttonFontPath is non-null; blankButton replaces
     * the set label on a locked clip.
     */
    private GlyphRow setButton, blankButton, getMoreButton, shareButton;


    /**
     * Button presses.
     */

    public int pressedState = -1;
        
    /**
     * Selected bottom bar button: 1 play, 2 previous, 3 next, 4 set,
     * 5 library, 6 share.
     */

    public int uiState = 1;

    /**
     * Set by slideToClip when a clip was playing before the slide; tickSlide then calls playOrStop
     * to play the new clip, and while it is set the logo, page counter, play indicator and title
     * stay hidden.
     */
    public boolean videoPending;

    /**
     * Image drawn by the last non-sliding paintContent.
     */
    public Image currentFrame;

    /**
     * At most one transition timer exists: startTransition cancels the previous one before
     * creating a new one.
     */
    private Timer transitionTimer;
    private TransitionTask transitionTask;

    /**
     * Screen state.
     */

    private boolean frameShown;
    /**
     * Set and cleared by a type 2 TransitionTask; while set, paint draws syncFrame on top and the
     * logo and page counter are hidden.
     */
    private boolean syncFrameShown;
    

    /**
     * Thumbnails captured before and after the selection change; paintContent crops a piece of
     * each according to slideOffset.
     */
    private Image slideFromImage;
    private Image slideToImage;
    /**
     * 1 for a forward slide and 2 for a backward one, as set in slideToClip.
     */
    private int slideDirection;
    /**
     * Pixels already slid; grows by slideStep on each timer tick from 0 until it passes the screen
     * width.
     */
    private int slideOffset;

    /**
     * Both cover the full video area; trimLeft and trimRight derive the visible pieces on every
     * frame.
     */
    private SlideRegion slideCurrent;
    private SlideRegion slideNext;

    /**
     * Pixels per 10 ms tick; on a 240 pixel wide screen the slide draws offsets 50, 100, 150 and
     * 200, and the tick that reaches 250 ends it.
     */
    private int slideStep = 50;
    
    private Timer slideTimer;

    /**
     * While true, paint takes the slide path and leaves the bottom bar as last painted.
     */
    private boolean sliding;

    /**
     * Created in buildAboutText with maximum 120, advanced by advanceProgress, and set to null by
     * dismissSplash; refreshCommands and updateLockCommand treat null as the splash being
     * finished.
     */
    public ProgressBar progressBar;
    
    /**
     * Wider than 200 pixels selects MainScreenLayers and the large frame image, and also changes
     * the spinner position, the title width and the splash text.
     */
    public boolean wideScreen;
    private BitmapFont buttonFont = null;
    
    /**
     * When non-null, paintLayers draws bitmap-font labels over the set, more and share buttons.
     */
    public String buttonFontPath = null;

    /**
     * Builds the layout and images and registers only the exit command; the remaining commands
     * wait for dismissSplash, so the splash offers just exit.
     */
    public MainCanvas(Navigator host) {

        super(1);

        this.host = host;
        // Get the app icon from the JAR.
        try {
            // An IOException from any image load skips the rest of this block, so the layers,
            // bottomBarHeight and frame images assigned after the failing load stay unset.
            defaultThumbnail = Image.createImage("/novringo.png");

            wideScreen = getWidth() > 200;
            layout = wideScreen ? new MainScreenLayers()
                                  : new TitleLayers();

            logoLayer = layout.getLogoLayer();
            moreLayer = layout.getMoreLayer();
            createLayer = layout.getCreateLayer();
            shareLayer = layout.getShareLayer();
            previousLayer = layout.getPreviousLayer();
            setLayer = layout.getSetLayer();
            nextLayer = layout.getNextLayer();
            titleLayer = layout.getTitleLayer();
            playLayer = layout.getPlayLayer();
            layerManager = new LayerManager();

            // The layout adds its layers to the manager and decides their positions.
            layout.addLayers(layerManager);

            // The bottom bar is one previous cell row plus one more button row; videoHeight() is
            // the screen height minus this. For example, a 320 pixel screen with two 30 pixel rows
            // leaves a 260 pixel video area.
            bottomBarHeight = previousLayer.getCellHeight() + 
                              moreLayer.getCellHeight();

            if (buttonFontPath != null) {
                buttonFont = BitmapFont.get(buttonFontPath);
                setButton = buttonFont.createText(LocalizedStrings.get("BUTTON_SET"));
                blankButton = buttonFont.createText(" ");
                getMoreButton = buttonFont.createText(LocalizedStrings.get("BUTTON_GETMORE"));
                shareButton = buttonFont.createText(LocalizedStrings.get("BUTTON_SHARE"));
            }

            frameImage = Image.createImage(getWidth() > 200 ? "/myvringoframe.png" : "/myvringoframe_s.png");

            syncFrame = Image.createImage("/synchingframe.png");

        } catch (IOException e) {
            AppContext.showLog("Error loading application icon");

        }

        // The play button starts selected.
        uiState = 1;
        // Also creates progressBar, which the first splash paint needs.
        buildAboutText();
        exitCommand = AppContext.getExitCommand();
        addCommand(exitCommand);
        setCommandListener(this);
    }

    /**
     * Called once, from dismissSplash. Series-specific close, stop and play commands are picked
     * first, but only close is added here; stop and play are added as playback changes.
     */
    private void addCommands() {

        if (AppContext.canAccessFiles()) {

            if (AppContext.isSeries8()) {

                closeCommand = AppContext.hideScreenCommand ;
                stopCommand = AppContext.pauseScreenCommand;
                playCommand = AppContext.resumeScreenCommand;

            }
            else {

                closeCommand = AppContext.hideCommand;
                stopCommand = AppContext.pauseActionCommand;
                playCommand = AppContext.resumeActionCommand;

            }
            addCommand(closeCommand);

        }

        selectCommand = AppContext.openCommand;

        if (AppContext.isSeries8OrLater() || 
           (AppContext.getFeatureFlags() & 2) != 0) {        
            addCommand(AppContext.emptyCommand);
        }

        buddiesCommand = AppContext.buddiesCommand;
        addCommand(buddiesCommand);
        // Upload is offered only when the host reports that it can upload.
        if (host.canUpload()) {
            addCommand(AppContext.uploadCommand);
        }

        inboxCommand = AppContext.inboxCommand;
        addCommand(inboxCommand);

        // Added later by addSettingsCommand, after the about and help commands.
        settingsCommand = AppContext.settingsMenuCommand;

        aboutInfoCommand = AppContext.aboutCommand;
        addCommand(aboutInfoCommand);

        helpCommand = AppContext.helpCommand;
        addCommand(helpCommand);

        addSettingsCommand();

        // dismissSplash calls this before it clears progressBar, so on that path progressBar is
        // still set and the synchronize command is added.
        if (progressBar != null)
            addCommand(AppContext.synchronizeCommand);
    }
    
    // Moves the bottom bar selection: 0 down, 1 up, 2 right, 3 left.
    private void advanceState(int direction) {

        // Play (1) reacts only to DOWN: one clip or none goes to share, a locked clip to next, any
        // other to set; LEFT and RIGHT on play are handled in keyPressed.
        if (uiState == 1) {

            if (direction == 0) {

                if (clipList.size <= 1) {
                    uiState = 6;
                }
                else if (isCurrentClipLocked()) {
                    uiState = 3;
                }
                else {
                    uiState = 4;
                }
            }
        }

        else if (uiState == 2) {

            // Previous (2): DOWN goes to library, UP back to play, RIGHT to next on a locked clip
            // and to set otherwise, and LEFT slides to the previous clip without moving the
            // selection.
            if (direction == 0) {

                uiState = 5;

            }
            else if(direction == 1) {

                uiState = 1;
                pressedState = -1;
            }
            else if (direction == 2) {

                if(isCurrentClipLocked()) {
                    uiState = 3;
                }
                else {
                    uiState = 4;                    
                }
            }
            else if (direction == 3) {
                slideToClip(-1);
            }
        }

        else if (uiState == 3) {

            // Next (3): DOWN goes to share, UP to play, RIGHT slides to the next clip, and LEFT
            // goes to previous on a locked clip and to set otherwise.
            if (direction == 0) {
                uiState = 6;
            }
            else if (direction == 1) {
                pressedState = -1;
                uiState = 1;
            }
            else if (direction == 2) {
                slideToClip(1);
            }
            else if (direction == 3) {
                if (isCurrentClipLocked())
                    uiState = 2;
                else
                    uiState = 4;
            }
        }
        
        else if (uiState == 5) {

            // Library (5): UP picks play when the only clip is locked, previous with two or more
            // clips, and set otherwise; for example a single unlocked clip gives set. RIGHT goes
            // to share.
            if (direction == 1) {

                if (isCurrentClipLocked() && clipList.size == 1)
                    uiState = 1;
                else if (clipList.size > 1)
                    uiState = 2;
                else
                    uiState = 4;
            }
            else if (direction == 2) {
                uiState = 6;
            }
        }

        else if (uiState == 6) {

            // Share (6) mirrors library: UP picks play, next or set by the same tests, and LEFT
            // goes to library.
            if (direction == 1) {

                if (isCurrentClipLocked() && clipList.size == 1)
                    uiState = 1;
                else if (clipList.size > 1)
                    uiState = 3;
                else
                    uiState = 4;
            }
            else if (direction == 3) {
                uiState = 5;
            }
        }

        else if(uiState == 4) {

            // Set (4): DOWN goes to share, UP to play only when a clip exists, and RIGHT and LEFT
            // to next and previous only with two or more clips.
            if (direction == 0) {
                uiState = 6;
            }
            else if (direction == 1) {

                if (!clipList.isEmpty()) {
                    uiState = 1;
                    pressedState = -1;
                }
            }
            else if (direction == 2) {

                if (clipList.size > 1)
                    uiState = 3;
            }
            else if (direction == 3 && clipList.size > 1) {
                uiState = 2;
            }
        }
    }

    /**
     * Clips of the current user go to the front and others to the end; either way selectedIndex
     * becomes the last index, for example 3 after adding to a list of three.
     */
    public final int addClip(Object o) {

        synchronized(clipList) {

            if (AppContext.isCurrentUserEntry((DownloadItem)o))
                clipList.insert(o, 0);
            else
                clipList.add(o);

            selectedIndex = clipList.size - 1;

            return selectedIndex;
        }
    }

    /**
     * Moves a positive selection back to the first clip; -1 and 0 stay as they are.
     */
    public final void resetSelection() {

        if(selectedIndex > 0)
            selectedIndex = 0;
    }

    /**
     * Matches by id: an existing clip is replaced in place and the selection kept, while a new
     * clip is added and the previous selection restored, or set to 0 when there was none.
     */
    public final void upsertClip(DownloadItem entry) {

        synchronized(clipList) {

            int oldIndex = selectedIndex;

            int index = indexOfClip(entry);

            if (index != -1) {

                clipList.set(entry, index);
            }
                
            else {

               // addClip has moved selectedIndex to the end; the lines below override that.
               addClip(entry);

                if (oldIndex >= 0)
                    selectedIndex = oldIndex;
                else
                    selectedIndex = 0;
            }

            repaint();
        }
    }

    /**
     * Removes the first clip whose idText equals text; the break ends the loop because the list
     * has just shrunk.
     */
    public final void removeClipByName(String text) {

        synchronized(clipList) {

            int size = clipList.size;

            for (int i = 0; i < size; i ++) {

                DownloadItem candidate = (DownloadItem)clipList.get(i);

                if (candidate.idText.equals(text)) {

                    removeClip(candidate);
                    break;
                }
                    
            }
        }

        // With one clip or none, previous and next have nothing to page to, so a selection on
        // either returns to play; this test runs outside the lock.
        if (clipList.size <= 1 && 
            (uiState == 2 ||
             uiState == 3)) {

            uiState = 1;
        }
    }

    /**
     * Keeps selectedIndex on the same clip when an earlier one is removed, and moves it back when
     * the selected clip was the last. Example: three clips with 2 selected, removing index 2
     * leaves 1 selected; removing the only clip leaves -1.
     */
    private void removeClip(Object o) {

        synchronized(clipList) {

            int index = clipList.indexOf(o);

            if (index == -1)
                return;

            int size = clipList.size - 1;
            
            if (selectedIndex > index ||
                (selectedIndex == index && size == index))

                selectedIndex --;

            clipList.remove(o);
        }
    }

    /**
     * Synchronizes on the canvas rather than on clipList, and compares id with ==; returns -1 when
     * no clip matches.
     */
    private synchronized int indexOfClip(DownloadItem entry) {

        int size = clipList.size;

        for(int i = 0; i < size; i ++) {

            DownloadItem item = (DownloadItem)(clipList.get(i));

            if (item.id == entry.id)
                return i;
        }

        return -1;
    }
 

    /**
     * Acts only on the first call: it adds the full command set, then drops progressBar and
     * repaints so paint draws the clip screen.
     */
    public final void dismissSplash() {

        if (!splashVisible)
            return;

        addCommands();

        splashVisible = false;
        progressBar = null;

        repaint();
    }

    private void buildAboutText() {

	StringBuffer buffer = new StringBuffer(60);

        buffer.append(LocalizedStrings.get("INCORPORATED_SYMBOL"));
        buffer.append(" 2006-2009 Sample Media\n");

	buffer.append(LocalizedStrings.get("VERSION")).append(':').append(' ');
	buffer.append(AppContext.getAppProperty2("MIDlet-Version")).append("\n");

        if (! ("BUILD_NUMBER"+"").equals("")) {

            buffer.append(LocalizedStrings.get("BUILD_NUMBER")).append(':').append(' ');
            buffer.append(AppContext.getAppProperty2("BuildNumber")).append("\n");
        }

	buffer.append("\nwww.samplemedia.example\n");

        buffer.append(LocalizedStrings.get("SUPPORT_EMAIL_ADDRESS"));

        aboutText = buffer.toString();

        // The splash paint reads progressBar.maximum, so the bar has to exist before the first
        // paint.
        progressBar = new ProgressBar();
        progressBar.setMaximum(120);
    }

    /**
     * Does nothing during the splash. Afterwards a valid mode adds synchronize and otherwise
     * removes it, and getMoreCommand is removed in both cases.
     */
    public final void refreshCommands() {

        if (progressBar == null) {
            if (AppContext.isModeValid()) {
                addCommand(AppContext.synchronizeCommand);
		removeCommand(getMoreCommand);
            }
            else if (AppContext.synchronizeCommand != null) {
                removeCommand(AppContext.synchronizeCommand);
		removeCommand(getMoreCommand);
            }
        }
    }

    private void addSettingsCommand() {

        addCommand(settingsCommand);
    }

    /**
     * The command is looked up on the first call only; later calls add the same object again.
     */
    public final void addGetMoreCommand() {
        if (getMoreCommand == null)
        {
            // This command is AppContext.cancelCommand. commandAction tests it before the alert cancel
            // branch, so it wins only while this canvas is current.
            getMoreCommand = AppContext.cancelCommand;
        }
        
        addCommand(getMoreCommand);
    }

    /**
     * Changes nothing during the splash or with an invalid mode; otherwise removes get more and
     * adds synchronize when valid is true.
     */
    public final void updateLockCommand(boolean valid) {

        if (progressBar != null || !AppContext.isModeValid())
            return;

        removeCommand(getMoreCommand);

        if(valid) {
            addCommand(AppContext.synchronizeCommand); 
        }
    }

    /**
     * Same effect as refreshCommands.
     */
    public final void reapplyCommands() {        

        refreshCommands();
    }

    /**
     * Several command fields refer to shared AppContext commands, and commands are compared by reference.
     * The first matching branch wins, so the order of the branches matters.
     */
    public final void commandAction(Command command,
                                    Displayable displayable) {

        // Logged before dispatch, so commands that reach no branch are counted as well.
        analytics.log("BUTTON_CLICKED", null, host.screenName(displayable), Navigator.buildParams(command, null, null));
        
        // Any command stops the spinner and clears the pressed state.
        resetSpinner();

        // Both flags are recomputed on every command, so at most one of infoOpened and helpOpened
        // is set afterwards.
        if ( command == aboutInfoCommand )
	{
            infoOpened = true;
        }
	else
	{
	    infoOpened = false;
	}
        
        if ( command == helpCommand )
	{
            helpOpened = true;
        }
	else
	{
	    helpOpened = false;
	}

	if ( command == AppContext.emptyCommand)
	{
	    // Replays the FIRE key through keyPressed, so this command acts on the selected bottom bar
	    // button.
	    keyPressed(getKeyCode(Canvas.FIRE));
	    return;
	}

	else if ( command == aboutInfoCommand)
	{
	    AppContext.showScreen(aboutText, toDisplayable());
	    
	} 
	else if ( command == AppContext.buddiesCommand) 
	{
	    host.handleEvent(new ServerEvent(46, null));
	}
                    
        else if( command == playCommand)
        {
            // Resumes only a stopped player; the command swap below happens even when nothing was
            // paused.
            if(isPaused())
                startPlayback();

            removeCommand(playCommand);
            addCommand(stopCommand);
        }
        else if( command == stopCommand)
        {   
            // stopPlayback already swaps stop for play; adding a command a Displayable already has
            // has no effect.
            stopPlayback();
            addCommand(playCommand);
        }

	else if ( command == AppContext.inboxCommand) 
	{
	    // Clears the inbox deleting flags before asking the host to refresh.
	    AppContext.getInbox().clearDeletingFlags();
	    host.handleEvent(ServerEvent.REFRESH);
	}

	else if ( command == helpCommand )
	{
	    Displayable detail = AppContext.createScreen(null, AppContext.getGeneralHelpText(),  AppContext.okCommand, null,  this);
            // This canvas is the screen's listener, so its OK command comes back here and makes
            // this canvas current again.
            Display.getDisplay(host.midlet).setCurrent(detail);
	    analytics.log("PAGE_VIEWED", null, host.screenName(detail), null);
	}
	else if ( command == exitCommand )
	{
	    AppContext.sendEvent(ServerEvent.NONE);
	}

	else if ( command == settingsCommand )
	{
	    host.handleEvent(ServerEvent.INBOX_CHANGED);
	}
	else if ( command == AppContext.synchronizeCommand )
	{                        
            // While the contact list is open, a locked notice is posted instead and the method
            // returns without syncing.
            if (AppContext.isContactListOpened()) {
                AppContext.postEventWithBuddy(null, LocalizedStrings.get("CONTACT_LIST_LOCKED"), host.currentProvider, new Integer(host.currentIndex));
                return;
            }
	    else {
	        host.handleEvent(ServerEvent.INBOX_COUNT);		
	    }
	}

	else if ( command == getMoreCommand  && host.display.getCurrent() == this){
	    host.handleEvent(ServerEvent.COLLECTION_REMOVED);
	}
	else if ( command == AppContext.okCommand) 
	{
            // Handles OK from screens that name this canvas as their listener, returning to this
            // canvas and logging the page view.
            Display.getDisplay(host.midlet).setCurrent(this);
            analytics.log("PAGE_VIEWED", null, host.screenName(this), null);
	}

	else if ( command == AppContext.uploadCommand) {

            // Any active playback is released before the host handles the upload.
            releaseIfActive();            
            host.handleEvent(new ServerEvent(26, AppContext.getCurrentState()));
	}
        else if(command == selectCommand)
        {
            // Selecting has no action of its own.
        }
	else if ( command == AppContext.okThirdCommand ) {

	    // Confirming the library help enables feature 3 and then sends the same RETRY event the
	    // library button sends once that feature is on.
	    AppContext.getLoginSettings().enableFeature(3);
	    host.handleEvent(ServerEvent.RETRY);
	}

	else if ( command == AppContext.okSecondCommand) {

	    AppContext.getLoginSettings().enableFeature(2);
	    host.handleEvent(ServerEvent.INSERT_CLIP);
	}

        else if ( command == closeCommand)
            host.handleEvent(ServerEvent.EXIT);

        else if ( command == AppContext.inviteBuddyShortCommand) {

            host.handleEvent(new ServerEvent(41, Boolean.TRUE));
        }

        else if (command == AppContext.cancelCommand &&
                host.display.getCurrent() instanceof Alert) {

            // Cancel on the invite alert from playerUpdate arrives here, because that alert names
            // this canvas as its listener.
            host.handleEvent(ServerEvent.ERROR);
        }

        else
            AppContext.showLog("Unimplemented command: " + command);
             
    }
            
    /**
     * Moves between the bottom bar buttons and the clips, and runs the
     * selected button on FIRE.
     */

    public final void keyPressed(int keyCode) {

	// Digit keys are ignored.
	if ( ListScreen.isDigitKey(keyCode))
	{
	    return;
	}

        // This key code sets the hidden flag and clears the current displayable. showNotify reads
        // the flag later.
        if(keyCode == -11) {
            host.hidden = true;
            host.display.setCurrent(null);
            return;
        }

        int action = getGameAction(keyCode);

        switch(action) {

        case Canvas.UP:

            // Nothing lies above play, so UP there does nothing.
            if (uiState == 1)
                return;

            advanceState(1);

            // Back on play with no paused player, the whole screen repaints so the play indicator
            // shows as selected; otherwise the bottom bar repaint at the end suffices.
            if (!isPaused() && uiState == 1) {

                repaint();
                return;
            }

            break;

        case Canvas.LEFT:

            // On play with two or more clips, LEFT and RIGHT page through clips instead of moving
            // the selection.
            if (uiState == 1 && clipList.size > 1) {
                slideToClip(-1);
                analytics.log("BUTTON_CLICKED", null, host.screenName(this), Navigator.buildParams(null, "BUTTON_PREVIOUS", null)); 
                return;
            }

            advanceState(3);
            break;

        case Canvas.RIGHT:

            if (uiState == 1 && clipList.size > 1) {
                slideToClip(1);
                analytics.log("BUTTON_CLICKED", null, host.screenName(this), Navigator.buildParams(null, "BUTTON_NEXT", null));
                return;
            }

            advanceState(2);
            break;

        case Canvas.DOWN:

	    // With the spinner stopped, playIfCurrent no longer plays the clip that was being fetched.
	    resetSpinner();

            int prevState = uiState;
	    advanceState(0);

            // Leaving play needs a full repaint to redraw the play indicator unselected; other
            // moves touch only the bottom bar.
            if(!isPaused() && prevState == 1) {

                repaint();
                return;
            }

            repaintBottomBar();
            return;

        case Canvas.FIRE:
            // With no clip in the collection, play, set and share have nothing to act on.

            if (uiState == 2) {
                slideToClip(-1);
                analytics.log("BUTTON_CLICKED", null, host.screenName(this), Navigator.buildParams(null, "BUTTON_PREVIOUS", null)); 
                return;
            }

            if (uiState == 3) {
                slideToClip(1);
                analytics.log("BUTTON_CLICKED", null, host.screenName(this), Navigator.buildParams(null, "BUTTON_NEXT", null));
                return;
            }

            // Releases playback and stops the spinner before acting on the clip.
            if (uiState == 4 && currentClip() != null) {

	        releaseIfActive();
	        resetSpinner();

                DownloadItem entry = currentClip();
                // A clip that is already the current user's entry is refused with an error notice.
                if (AppContext.isCurrentUserEntry(entry))  {

                    AppContext.showLog(LocalizedStrings.get("ERR_CLIP_ALREADY_MIVILOR"));
                    return;

                }

                // getEntryNumber picks the outcome: -1 and 1 show the purchased notice, 0 the
                // collection notice, and 2 or more send event 17 with the clip id and that number
                // as text.
                int i = AppContext.getEntryNumber(entry);

                if (i == -1)
                    AppContext.showNoticeOn(LocalizedStrings.get("PENDING_PURCHASED_MIVILOR"), toDisplayable());
            
                else if ( i == 0)
                    AppContext.showNoticeOn(LocalizedStrings.get("PENDING_MIVILOR_COLLECTION_LIST"), toDisplayable());
            
                else if ( i == 1)
                    AppContext.showNoticeOn(LocalizedStrings.get("PENDING_PURCHASED_MIVILOR"), toDisplayable());
            
                else if( i >= 2) {

                    String[] data = new String[] { entry.idText,
                                    Integer.toString(i)
                    };

                    host.handleEvent(new ServerEvent(17, data));
                    // Clearing previousClip makes the next paint check again whether to show the
                    // locked-clip frame.
                    previousClip = null;
                }

                analytics.log("BUTTON_CLICKED", null, host.screenName(this), Navigator.buildParams(AppContext.setAsMyMivilorCommand, null, entry.idText));
                return;
            }

            if (uiState == 5) {

	        releaseIfActive();
	        resetSpinner();

                // Without feature C, the library help screen is shown with okThirdCommand, whose
                // branch in commandAction enables feature 3 and sends RETRY.
                if(!LoginSettings.getFeatureC()) {

                    showDetail(LocalizedStrings.get("LIBRARY"),
                                      AppContext.getLibraryHelpText(),
                                      AppContext.okThirdCommand);
                }
                else
                    host.handleEvent(ServerEvent.RETRY);

                analytics.log("BUTTON_CLICKED", null, host.screenName(this), Navigator.buildParams(null, "LIBRARY", null)); 
                return;
            }

            if (uiState == 6 && currentClip() != null) {

	        releaseIfActive();
	        resetSpinner();

                // The share event carries the clip id in a one-element array.
                host.handleEvent(new ServerEvent(47, new Object[] {currentClip().idText}));
                analytics.log("BUTTON_CLICKED", null, host.screenName(this), Navigator.buildParams(null, "BUTTON_SHARE", null)); 
                return;
            }

            if (uiState == 1 && currentClip() != null) {

                // The pressed look is set only when this press will start playback; a press that
                // stops it clears the look.
                if(!isMediaActive())
                    pressedState = 1;

                else
                    pressedState = -1;

                // Repaints the video area first so the pressed indicator shows before playOrStop.
                repaint(0, 0, getWidth(), videoHeight());
                playOrStop();
                analytics.log("BUTTON_CLICKED", null, host.screenName(this), Navigator.buildParams(AppContext.playCommand, null, currentClip().idText));
            }
            return;

        default:
            return;
        }

        // Reached by UP, LEFT and RIGHT after advanceState has moved the selection.
        repaintBottomBar();
    }

    /**
     * Stops an active clip, or plays the current clip, loading it first
     * when it is not available yet.
     */

    private void playOrStop() {

        // FIRE on play with a started or paused player releases it; when a slide had set
        // videoPending, the close command is restored.
        if(uiState == 1 &&
           (isStarted() || isPaused())) {
            releaseIfActive();
            if(videoPending)
                showCloseCommand();
            videoPending = false;
            repaint(0, 0, getWidth(), videoHeight());

            return;
        }

        DownloadItem entry = currentClip();

        // The current user's own clip plays from a local file when it exists; otherwise it is
        // fetched and the spinner runs until playIfCurrent plays it.
        if (AppContext.isCurrentUserEntry(entry)) {

            String url = entry.getUrlForType(7);

            if (ContactMediaStore.fileExists(url))
                playClip(url, entry.idText);

            else {

                entry.fetchOrPromote();

                spinner.start();
                repaint();
            }
        }
        else if (entry.isCached()) {

            playClip(entry.getUrlForType(7), entry.idText);
        }

        else {

            entry.fetchOrPromote();

            spinner.start();
            repaint();
        }
    }

    private void playClip(String url, String clipId) {
        // Both steps must succeed; a failing createPlayer skips startPlayback, and either failure
        // shows the play error notice.
        if(createPlayer(url) && startPlayback()) {

            addCommand(stopCommand);
            
            removeCommand(closeCommand);

            // Without auto login, starting a clip resets the root navigator's timeout.
            if (!LoginSettings.getAutoLogin() )
                Navigator.getRoot().resetTimeout();

            String clipFormat = RequestEncoder.getClipFormat(7);

            if (clipFormat == "")
                clipFormat = RequestEncoder.getClipFormat(3);

            // The VIDEO_PLAYED entry needs three page fields, so it is skipped when screenName
            // returns fewer.
            String[] pageInfo = host.screenName(this);

            if (pageInfo != null && pageInfo.length >= 3) {
                analytics.log(
                    "VIDEO_PLAYED",
                    new String[] {
                        clipId,
                        clipFormat,
                        pageInfo[0],
                        pageInfo[1],
                        pageInfo[2],
                        "FULL"
                    },
                    null, 
                    null
                );
            }
            
        }
        else
            showPlayError();   
    }

    /**
     * Pages one clip forward for direction 1 and back for any other value, wrapping at both ends,
     * then starts the slide between the two thumbnails.
     */
    private void slideToClip(int direction) {

        synchronized (clipList) {

            // Remembers whether video was running so tickSlide can play the new clip once the
            // slide ends.
            videoPending = isStarted();
            releaseIfActive();
            cancelTransition();                    
            resetSpinner();

            DownloadItem entry = currentClip();
            // Captured before the index changes; slideToImage is captured after it.
            slideFromImage = currentClipImage();

            int size = clipList.size;

            if (direction == 1) {
                boolean current =
                    AppContext.isCurrentUserEntry(entry);                
                
                // Wraps forward: with three clips index 2 goes to 0; an empty list keeps -1.
                if(selectedIndex < size-1)
                    selectedIndex++;
                else if(selectedIndex != -1)
                    selectedIndex = 0;

                slideCurrent =
                    new SlideRegion(this,
                                    0,
                                    0,
                                    getWidth(),
                                    videoHeight());

                slideNext =
                    new SlideRegion(this,
                                    0,
                                    0,
                                    getWidth(),
                                    videoHeight());

                slideDirection = 1;
            }
            else {

                // Wraps back: index 0 goes to size - 1, so 0 of three gives 2, and an empty list
                // gives -1.
                if(selectedIndex > 0)
                    selectedIndex--;
                else
                    selectedIndex = size - 1;

                slideCurrent =
                    new SlideRegion(this,
                                    0,
                                    0,
                                    getWidth(),
                                    videoHeight());

                slideNext =
                    new SlideRegion(this,
                                    0,
                                    0,
                                    getWidth(),
                                    videoHeight());

                slideDirection = 2;
            }

            slideToImage =  currentClipImage();                        
            sliding = true;
            slideOffset = 0;

            // The animation runs on a Timer thread, which updates the slide fields that paint
            // reads.
            startSlideTimer();

        }
    }

    /**
     * Runs each time the canvas becomes visible.
     */
    public final void showNotify() {

	if ((AppContext.getFeatureFlags() & 4) != 0)	{
	    // The hidden flag is set by the special key in keyPressed; the reminder is posted only
	    // when a sync is pending and availableSize reports more than 2,500,000, and clearing the
	    // pending flag keeps it from being posted again.
	    if ( host.hidden) {

		if ( AppContext.isSyncPending() ) {

		    int freeDisc = (int)ContactMediaStore.availableSize(ContactMediaStore.videoDirKey);
		    if ( freeDisc > 2500000 ) {

			String title = LocalizedStrings.get("REMINDER");
			String str = LocalizedStrings.get("PLEASE_RESTART");

			AppContext.postEventWithBuddy(title, str, AppContext.getCurrentProvider(), new Integer(AppContext.getCurrentIndex()));
			AppContext.clearSyncPending();
		    }
		}
	    }

	    if (infoOpened || helpOpened) {
	        infoOpened = false;
	        helpOpened = false;
	    }
	}
       
	// Runs whether or not feature bit 4 is set.
	AppContext.setHidden(false);
    }

    /**
     * Leaving the screen stops the lights and any playback; clearing previousClip makes the
     * locked-clip frame show again when the screen returns.
     */
    public final void hideNotify() {

        stopLightFlasher();

        if ( isMediaActive() ) {

            releaseIfActive();
            repaint();
        }

        previousClip = null;
    }

    /**
     * Forwards the clip listener callback to the host as event 23 with the same data.
     */
    public final void onClipDone(Object data) {
        host.handleEvent(new ServerEvent(23, data));
    }
    
    /**
     * Reads under the clipList lock and returns null when selectedIndex is -1 or past the end of
     * the list.
     */
    private DownloadItem currentClip() {

        DownloadItem clip = null;

        synchronized(clipList) {

            if (0 <= selectedIndex &&
                selectedIndex < clipList.size) {

                clip = (DownloadItem)clipList.get(selectedIndex);
            }
        }

        return clip;
    }

    private Image currentClipImage() {

        DownloadItem item = currentClip();
        // A clip with no image, or no clip at all, shows the default thumbnail; a clip then calls
        // loadCollectionThumbnail(null).
        Image image = item == null ? null : item.image;

        if (image == null) {

            image = defaultThumbnail;
            if (item != null)
                item.loadCollectionThumbnail(null);
        }
            
        return image;
    }

    /**
     * Linear search by idText under the lock; returns null when no clip matches, including on an
     * empty list.
     */
    public final DownloadItem findClipByName(String text) {

        synchronized(clipList) {

            int size = clipList.size;
            DownloadItem clip = null;

            for (int i = 0; i < size; i ++) {

                clip = (DownloadItem)clipList.get(i);

                if(clip.idText.equals(text))
                    return clip;
            }
        }

        return null;
    }

    public final void paint(Graphics g) {

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        if (splashVisible) {

            // The splash fills the canvas near-white and centres the splash image on it.
            g.setColor(255, 255, 254);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(Navigator.splashImage, getWidth() / 2, getHeight() / 2,
                        Graphics.VCENTER | Graphics.HCENTER);
            g.setFont(ListScreen.boldSmallFont);

            // Drawn at one fifth of the width and 20 pixels below the centre, with size arguments
            // 120 and 10, once the maximum is positive.
            if (progressBar.maximum > 0) {
                progressBar.paint(g, getWidth() / 5, getHeight() / 2 + 20,
                                  120, 10);
            }

            g.setColor(0xffffff);
            int y = getHeight() - g.getFont().getHeight() - 10;

            if ( wideScreen )
                g.drawString(LocalizedStrings.get("SIGNUP_COMPLETE_ONE"),
                                getWidth() / 2, y - 50, Graphics.TOP | Graphics.HCENTER);

            g.drawString(StringUtils.replacePlaceholder(LocalizedStrings.get("SIGNUP_COMPLETE_TWO"),
                                (wideScreen ? "." : "!")), getWidth() / 2,
                                y - 30, Graphics.TOP | Graphics.HCENTER);
            g.drawString(LocalizedStrings.get("SPLASH_PROGRESS"), getWidth() / 2, y,
                                Graphics.TOP | Graphics.HCENTER);

            return;
        }

        if (!sliding) {

            // With no player, content and buttons are drawn into the off-screen buffer and then
            // put on screen by super.paint.
            if(!isMediaActive()) {

                paintContent(g);
                paintLayers(g);
                if (syncFrameShown) {
	            getGraphics().drawImage(syncFrame,
                                              getWidth() / 2, getHeight() / 2,
                                              Graphics.VCENTER | Graphics.HCENTER);
                }
                // The host draws the off-screen buffer in GameCanvas.paint, not in flushGraphics.
                super.paint(g);
            }
            else {

                // While a player is started or paused, only the buttons are drawn, straight onto
                // g, so the direct-video area is not painted over.
                paintLayers(g);
            }
        }

        else {
            // During a slide only the moving thumbnails are drawn; the bottom bar keeps what was
            // last painted.
            paintContent(g);
            super.paint(g);
        }
    }

    /**
     * Draws into the off-screen buffer from getGraphics, not into the g passed in.
     */
    private void paintContent(Graphics g) {

        if (sliding) {

            if (slideDirection == 1) {

                // Forward slide: the old image moves out to the left while the new one enters from
                // the right. With width 240 and offset 100, old columns 100 to 240 are drawn at 0
                // and new columns 0 to 100 at 140.
                SlideRegion fromSlide =
                    slideCurrent.trimLeft(slideOffset);
                SlideRegion toSlide =
                    slideNext.trimRight(getWidth() - slideOffset);
                
                // Nothing to draw once a region is empty or full width.
                if(fromSlide.width <= 0 ||
                   fromSlide.width >= getWidth()) {

                    return;
                }

                // Image.createImage throws IllegalArgumentException when the crop reaches past the
                // source image, so both thumbnails have to cover the width by videoHeight.
                Image currentSlide = Image.createImage(
                        slideFromImage,
                        fromSlide.left, fromSlide.top,
                        fromSlide.width, fromSlide.height,
                        Sprite.TRANS_NONE);

                Image nextSlide = Image.createImage(
                        slideToImage,
                        toSlide.left, toSlide.top,
                        toSlide.width, toSlide.height,
                        Sprite.TRANS_NONE);

                getGraphics().drawImage(
                        currentSlide, 0, 0, Graphics.TOP | Graphics.LEFT);

                getGraphics().drawImage(nextSlide, getWidth() - slideOffset,
                                        0, Graphics.TOP | Graphics.LEFT);
            }

            else {

                // Backward slide mirrors it: with width 240 and offset 100, old columns 0 to 140
                // are drawn at 100 and new columns 140 to 240 at 0.
                SlideRegion fromSlide =
                    slideCurrent.trimRight(slideOffset);
                SlideRegion toSlide =
                    slideNext.trimLeft(getWidth() - slideOffset);

                // Nothing to draw once a region is empty or full width.
                if(fromSlide.width <= 0 ||
                   fromSlide.width >= getWidth()) {

                    return;
                }

                Image currentSlide = Image.createImage(
                    slideFromImage,
                    fromSlide.left, fromSlide.top,
                    fromSlide.width, fromSlide.height,
                    Sprite.TRANS_NONE);

                Image nextSlide = Image.createImage(
                        slideToImage,
                        toSlide.left, toSlide.top,
                        toSlide.width, toSlide.height,
                        Sprite.TRANS_NONE);

                getGraphics().drawImage(
                        currentSlide, slideOffset, 0, Graphics.TOP | Graphics.LEFT);

                getGraphics().drawImage(
                        nextSlide, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        else {
            lastClip = currentClip();

            // Changing to a locked clip schedules the frame overlay; repaints of the same clip do
            // not restart it.
            if((previousClip == null || previousClip != lastClip) && isCurrentClipLocked())
            {
                startTransition(1);
            }

            previousClip = lastClip;

            currentFrame = currentClipImage();
            // Clear the video area behind the placeholder thumbnail.
            if(currentFrame == defaultThumbnail)
            {
                getGraphics().setColor(0xFFFFFF);
                getGraphics().fillRect(0, 0, getWidth(), videoHeight());
            }

            getGraphics().drawImage(currentFrame, 0, 0,
                                    Graphics.LEFT | Graphics.TOP);
            if(frameShown)
            {
                getGraphics().drawImage(frameImage, 0, 0,
                                    Graphics.LEFT | Graphics.TOP);
            }
            // While a slide is set to restart video, the label, logo and page counter are
            // not drawn.
            if (!videoPending) {

                paintLogo(isCurrentClipLocked());

                // The page counter is one-based, so selectedIndex 0 shows as page 1.
                if(!frameShown && !syncFrameShown)
                    paintPageCounter(selectedIndex+1);
            }

            if(!isMediaActive()) {

                // The play indicator, spinner and title bar are drawn only without an active
                // player.
                paintPlayIndicator();

                if (isSpinnerRunning())
                    paintSpinner();

                if (lastClip != null && lastClip.hasSubtitle() && !videoPending)
                    paintTitleBar(lastClip.getSubtitle());                                                     
            }
        }
    }

    /**
     * The clock is 30 by 30 at a quarter of the width plus 40 (wide) or 20, and a sixth of the
     * height plus 20; a 240 by 320 wide screen gives x 100 and y 73.
     */
    private void paintSpinner() {
        StringUtils.drawClock(getGraphics(), (centerX / 2) +( wideScreen ? 40 : 20), (centerY / 3) + 20,
                          30, 30, 0xffffff, 0x333333,
                          spinner.frame);
    }

    /**
     * The spinner counts as running while it holds a timer.
     */
    private boolean isSpinnerRunning() {

        if (spinner.timer != null)
            return true;

        return false;
    }

    /**
     * Maps a uiState value to its button layer; any other value, including 7, returns playLayer.
     */
    private TiledLayer layerForIndex(int index) {

        switch ( index ) {
            
        case 1:
            return playLayer;

        case 2:
            return previousLayer;
        case 3:
            return nextLayer;
        case 4:
            return setLayer;
        case 5:
            return moreLayer;
        case 6:
            return shareLayer;

        default:
            return playLayer;
        }
    }

    /**
     * The logo is hidden while either frame overlay is shown.
     */
    private void paintLogo(boolean locked) {

        if(!frameShown && !syncFrameShown)
        {
            logoLayer.paint(getGraphics());
        }

        // The locked label is drawn 2 pixels right of logoLayer and a quarter of its height
        // down.
        if (locked && !videoPending && !frameShown && !syncFrameShown) {

            int x = logoLayer.getX() + logoLayer.getWidth() + 2;

            paintTextWithShadow(LocalizedStrings.get("MY_MIVILOR"), 0xFF9933,
                                x, logoLayer.getHeight() / 4, Graphics.LEFT | Graphics.TOP,
                                getGraphics().getFont());

        }       
    }

    /**
     * Cell 3 when pressed, 2 when play is selected and 1 otherwise; the indicator is hidden while
     * the spinner runs or a slide will restart video.
     */
    private void paintPlayIndicator() {

        TiledLayer layer = layerForIndex(1);

        if(pressedState == 1)
            layer.setCell(0, 0, 3);

        else if (uiState == 1)
            layer.setCell(0, 0, 2);

        else
            layer.setCell(0, 0, 1);

        Graphics g = getGraphics();
        layer.setVisible(!isSpinnerRunning() && !videoPending);
        layer.paint(g);
    }

    /**
     * x is computed as a left edge 2 pixels in from the right, and the HCENTER anchor then shifts
     * it: width 240 and text width 40 give x 198, which anchorX turns into left 178.
     */
    private void paintPageCounter(int index) {

        String text = pageLabel(index);
        Graphics g = getGraphics();
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int textWidth = g.getFont().stringWidth(text);
        int x = getWidth() - textWidth - 2;
        paintTextWithShadow(text, 0xFFFFFF, x, 2, Graphics.TOP | Graphics.HCENTER,
                            getGraphics().getFont());
    }

    private void paintTitleBar(String title) {
        Graphics g = getGraphics();

        titleLayer.paint(g);
        g.setFont(ListScreen.plainSmallFont);
        g.setColor(0xffffff);

        Font font = g.getFont();
        StringBuffer sb = new StringBuffer(title);

        int width = font.stringWidth(sb.toString());

        // Shortens the title until it is narrower than the layer width minus 10 on wide screens or
        // minus 20 on narrow ones; each pass drops four characters and appends "...", a net loss
        // of one. A 220 pixel layer allows under 210 or 200 pixels.
        while(width >= titleLayer.getWidth() - 10 - (wideScreen ? 0 : 10))
        {
            int index = sb.length();
            sb.delete(index - 4, index);
            sb.append("...");
            width = font.stringWidth(sb.toString());
        }
        int centerX = titleLayer.getX() + (titleLayer.getWidth() / 2);

        // Centres on the baseline: layer y plus (layer height + baseline) / 2, for example 280 +
        // (30 + 12) / 2 = 301.
        int centerY = titleLayer.getY() +
                      ((titleLayer.getHeight() + g.getFont().getBaselinePosition()) / 2);

        g.drawString(sb.toString(), centerX, centerY, Graphics.HCENTER | Graphics.BASELINE);

    }

    /**
     * Centres the label horizontally in the layer, with the more label one pixel further right.
     */
    private void paintButton(TiledLayer layer, GlyphRow button) {

        Graphics g = getGraphics();
        int divisor = 0;
        int buttonWidth = layer.getWidth();

        int startX = layer.getX() + ((buttonWidth - button.width) / 2);

        // Callers pass only setLayer, moreLayer or shareLayer. For any other layer
        // divisor stays 0 and the division below throws ArithmeticException.
        if(setLayer == layer)
            divisor = 5;

        else if( moreLayer == layer || layer == shareLayer) {
            if(moreLayer == layer) {
                startX++;
            }
            divisor = 2;
        }

        int baseline = g.getFont().getBaselinePosition();
        // Set uses divisor 5 and the others 2: with layer y 280, height 30 and baseline 12, set
        // draws at 288 and more and share at 301.
        int startY = layer.getY() + ((layer.getHeight() + baseline) / divisor);
        button.paint(startX, startY, g);
    }

    /**
     * Fills the PAGE_OF placeholders with the one-based index and the clip count, for example 2
     * and 5.
     */
    private String pageLabel(int index) 
    {
        return StringUtils.replacePlaceholders(LocalizedStrings.get("PAGE_OF"),
                                        new int[] 
                                        { index,
                                          clipList.size
                                        });
    }

    /**
     * The detail screen names this canvas as its listener, so its command comes back to
     * commandAction.
     */
    private void showDetail(String title, String text, Command command) {

        Displayable detail = AppContext.createScreen(title, text, command, null, this);
        Display.getDisplay(host.midlet).setCurrent(detail);
        analytics.log("PAGE_VIEWED", null, host.screenName(detail), null);
    }

    // Draws text over a blurred outline; the outline pixels are rebuilt
    // only when the text or its color change.
    private void paintTextWithShadow(String text, int color, int x, int y,
                                     int anchor, Font font) {

        // The font set on the buffer graphics stays set for later drawing on it.
        Graphics g = getGraphics();
        g.setFont(font);

        Font current = g.getFont();
        int height = current.getHeight();
        int textWidth = current.stringWidth(text);
        int imageWidth = textWidth + 8;
        int imageHeight = height + 8;

        // The text is compared by reference, so an equal string held in a different String object
        // still rebuilds the pixels.
        if (lastShadowText != text || lastColor != color) {

            lastShadowText = text;
            lastColor = color;

            // A mutable scratch image 8 pixels larger in each direction leaves room for the 4
            // pixel offsets and the blur.
            Image image = Image.createImage(imageWidth, imageHeight);
            Graphics ig = image.getGraphics();
            shadowPixels = new int[imageWidth * imageHeight];

            ig.setColor(0xE02A2D);
            ig.fillRect(0, 0, imageWidth, imageHeight);
            ig.setFont(current);

            ig.setColor(outlineColor);
            ig.drawString(text, 3, 3, Graphics.TOP | Graphics.LEFT);
            ig.drawString(text, 3, 5, Graphics.TOP | Graphics.LEFT);
            ig.drawString(text, 5, 3, Graphics.TOP | Graphics.LEFT);
            ig.drawString(text, 5, 5, Graphics.TOP | Graphics.LEFT);

            ig.setColor(shadowColor);
            ig.drawString(text, 4, 4, Graphics.TOP | Graphics.LEFT);

            // Reads the whole image into shadowPixels with a scan length of imageWidth.
            image.getRGB(shadowPixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

            // The corner pixel holds the fill color, which becomes transparent.
            int[] corner = new int[1];
            image.getRGB(corner, 0, 1, 0, 0, 1, 1);
            transparentColor = corner[0];

            // Every fill pixel becomes fully transparent, leaving only the outline and shadow
            // opaque before the blur.
            for (int i = 0; i < shadowPixels.length; i ++) {

                if (shadowPixels[i] == transparentColor)
                    shadowPixels[i] = 0;
            }

            // Strength 150 means 150 percent: a pixel surrounded by opaque 0x33 red gets (57 * 51
            // * 150 / 100) / 57 = 76, and its alpha clamps to 255.
            blur(blurKernel, 150, shadowPixels, imageWidth, imageHeight);
        }

        // The anchor is resolved to a top-left corner; the pixels go 4 up and 4 left so the text
        // at (4, 4) inside them lines up with the text drawn below.
        int left = anchorX(x, anchor, textWidth);
        int top = anchorY(y, anchor, height, current.getBaselinePosition());

        drawPixels(shadowPixels, left - 4, top - 4, imageWidth, imageHeight, true, g);

        g.setColor(color);
        g.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * TOP gives y and BOTTOM gives y minus height; any other vertical anchor gives y minus (height
     * - baseline), so height 16 and baseline 13 give y - 3.
     */
    private static int anchorY(int y, int anchor, int height, int baseline) {

        if ((anchor & Graphics.TOP) == Graphics.TOP)
            return y;

        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            return y - height;

        return y - (height - baseline);
    }

    /**
     * LEFT gives x and RIGHT gives x minus width; anything else centres, so x 100 and width 40
     * give 80.
     */
    private static int anchorX(int x, int anchor, int width) {

        if ((anchor & Graphics.LEFT) == Graphics.LEFT)
            return x;

        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            return x - width;

        return x - width / 2;
    }

    // Weighted blur of an ARGB bitmap; alpha is the strength in percent.
    private static void blur(byte[][] mask, int alpha, int[] bitmap,
                             int width, int height) {

        // Only odd-sized masks have a centre; any other size reaches the IllegalArgumentException
        // at the end.
        if (mask.length % 2 == 1 && mask[0].length % 2 == 1) {

            // top and left are half the mask plus one, 3 for a 5 by 5 mask, so only rows and
            // columns 2 through size - 3 are blurred and a 2 pixel border keeps its values.
            int top = mask.length / 2 + 1;
            int left = mask[0].length / 2 + 1;
            int sum = 0;

            for (int y0 = 0; y0 < mask.length; y0 ++) {
                for (int x0 = 0; x0 < mask[0].length; x0 ++) {
                    sum += mask[y0][x0];
                }
            }

            // All-zero weights would divide by zero, so the bitmap is left unchanged.
            if (sum == 0)
                return;

            // Copy of the source rows under the mask.
            int[] rows = new int[width * mask.length];
            // rows buffers mask.length source rows, rows 0 to 4 for the first output row 2; the
            // bitmap must hold at least that many rows.
            System.arraycopy(bitmap, 0, rows, 0, width * mask.length);

            for (int y = top - 1; y + top < height + 1; y ++) {

                for (int x = left - 1; x + left < width + 1; x ++) {

                    int argb = 0, r = 0, g = 0, b = 0;

                    for (int y0 = 0; y0 < mask.length; y0 ++) {
                        for (int x0 = 0; x0 < mask[0].length; x0 ++) {

                            // Reads column x + x0 - 2 of buffered row y0, covering x - 2 to x + 2
                            // for a 5-wide mask.
                            int color = rows[y0 * width + x + x0 - left + 1];

                            // Fully transparent pixels add nothing, yet the total is still divided
                            // by all the weights, so the edges of the outline fade out.
                            if (((color >>> 24) & channelMask) != 0) {

                                argb += mask[y0][x0] * (color >>> 24 & channelMask);
                                r += mask[y0][x0] * (color >>> 16 & channelMask);
                                g += mask[y0][x0] * (color >>>  8 & channelMask);
                                b += mask[y0][x0] * ( color        & channelMask);
                            }
                        }
                    }

                    // Scales by the strength percentage, then normalises by the weight total; each
                    // channel is clamped to 0 to 255 below.
                    argb = (argb * alpha)/100/sum;
                    r = (r * alpha)/100/sum;
                    g = (g * alpha)/100/sum;
                    b = (b * alpha)/100/sum;

                    bitmap[y * width + x] =
                        (Math.max(0, Math.min(255, argb)) << 24) |
                        (Math.max(0, Math.min(255, r)) << 16) |
                        (Math.max(0, Math.min(255, g)) <<  8) |
                         Math.max(0, Math.min(255, b));
                }

                // Moves the window down one row: the top buffered row is dropped and source row y
                // + 3 appended, which has not been written yet, so the blur always reads unblurred
                // pixels. The copy is skipped after the last row so it stays in bounds.
                if (y + top != height) {

                    System.arraycopy(rows, width, rows, 0, width * (mask.length - 1));
                    System.arraycopy(bitmap, width * (y + top), rows,
                                     width * (mask.length - 1), width);
                }
            }

            return;
        }

        throw new IllegalArgumentException();
    }

    /**
     * Trims the bitmap to the current clip of g before drawRGB.
     */
    private static void drawPixels(int[] bitmap, int x, int y, int width,
                                   int height, boolean hasAlpha, Graphics g) {
        
	drawPixelsClipped(bitmap, x, y, width, height, hasAlpha,
                          g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), g);
    }

    /**
     * Draws nothing when the bitmap lies wholly outside the clip rectangle.
     */
    private static void drawPixelsClipped(int[] bitmap, int x, int y, int width, int height,
                                          boolean hasAlpha, int clipX, int clipY, int clipWidth,
                                          int clipHeight, Graphics g) {

        int scansize = width;

        // Check that ranges overlap.
        if (x + width >= clipX && x <= clipX + clipWidth &&
            y + height >= clipY && y <= clipY + clipHeight) {

            // Trim on left or right
            int offset = 0;

            // Example: x -3, clipX 0 and width 20 give offset 3, x 0 and width 17.
            if (x < clipX) {

                offset = clipX - x;
                x = clipX;
            }

            // scansize keeps the full row length, so offsets still step by whole rows after
            // trimming.
            width = scansize - offset;

            if (x + width > clipX + clipWidth)
                width = (clipX + clipWidth) - x;

            if (width <= 0)
                return;

            // Trim on top or bottom
            if (y < clipY) {

                // Skipping rows above the clip advances the offset by whole rows: two rows on a 20
                // pixel wide bitmap add 40.
                offset += (clipY - y) * scansize;
                height -= (clipY - y);
                y = clipY;
            }

            if (y + height > clipY + clipHeight)
                height = (clipY+clipHeight) - y;

            if (height <= 0)
                return;

            g.drawRGB(bitmap, offset, scansize, x, y, width, height, hasAlpha);
        }
    }

    /**
     * Resets every cell, disables buttons by clip count and lock, marks the selected button, then
     * paints the bar.
     */
    private void paintLayers(Graphics g) {

        // Clear all cells.
        for (int i = 1; i <= 7; i ++)
            layerForIndex(i).setCell(0, 0, 1);

        // Disable buttons that need more clips.
        switch ( clipList.size ) {

        // Case 0 falls through into case 1, so with no clips the indicator is disabled as well as
        // the previous, next and set buttons.
        default:
            break;
        case 0:
            playLayer.setCell(0, 0, 4);
        case 1:
            previousLayer.setCell(0, 0, 4);
            nextLayer.setCell(0, 0, 4);
            setLayer.setCell(0, 0, 4);
        }

        // The set action refuses the current user's own clip, so set is shown disabled for a
        // locked clip.
        if(isCurrentClipLocked()) {
            setLayer.setCell(0, 0, 4);
        }

        // The create button is always drawn disabled.
        createLayer.setCell(0, 0, 4);
        // The selection is applied last, so it overrides a disabled look: set selected on a locked
        // clip shows as selected.
        layerForIndex(uiState).setCell(0, 0, 2);

        Graphics target = getGraphics();
        // With a player active, the layers go straight onto paint's g, matching the video branch
        // of paint.
        if(isMediaActive())
            target = g;

        previousLayer.paint(target);
        setLayer.paint(target);
        nextLayer.paint(target);
        moreLayer.paint(target);
        createLayer.paint(target);
        shareLayer.paint(target);

        if(buttonFontPath != null)
        {
            // paint the button images
            paintButton(setLayer, isCurrentClipLocked() ? blankButton : setButton);
            paintButton(moreLayer, getMoreButton);
            paintButton(shareLayer, shareButton);
        }
    }

    /**
     * Of the three playback commands, only close is left.
     */
    private void showCloseCommand() {

        removeCommand(playCommand);
        removeCommand(stopCommand);

        addCommand(closeCommand);
    }

    /**
     * Realizes the player and, when it offers a VideoControl, shows video directly on this canvas
     * over the area above the bottom bar and prefetches; without one the player is left realized.
     */
    private void initVideo() throws MediaException {

        mediaPlayer.addPlayerListener(this);
        mediaPlayer.realize();

        videoControl = (VideoControl)
            mediaPlayer.getControl("VideoControl");

        if (videoControl != null) {

            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

            // Set the display location and size.

            videoControl.setDisplayLocation(0, 0);
            videoControl.setDisplaySize(getWidth(), videoHeight());
            videoControl.setVisible(true);

            mediaPlayer.prefetch();
        }
    }

    /**
     * A 320 pixel screen with a 60 pixel bottom bar gives 260.
     */
    private int videoHeight() {
	return getHeight() - bottomBarHeight;
    }

    /**
     * The loop body runs once: any exception from start returns false, and success also starts the
     * light flasher.
     */
    private boolean startPlayback() {

        int i = 0;

        while(i < 1) {

            try {
            
                mediaPlayer.start();
                startLightFlasher();
                return true;

            } catch (Exception e) {

                i++;
            }
        }

        return false;
    }

    /**
     * A MediaException from stop is ignored and the command swap always happens; a stopped player
     * is PREFETCHED, which isPaused reports as paused.
     */
    private void stopPlayback() {

        try {

            stopLightFlasher();
            mediaPlayer.stop();

        } catch ( MediaException e ) {

        }

        removeCommand(stopCommand);
        addCommand(playCommand);
    }


    /**
     * Any running flasher is stopped first, so at most one is kept.
     */
    private void startLightFlasher() {

        if ( lightFlasher != null )

            stopLightFlasher();

        lightFlasher = new LightFlasher();
        lightFlasher.start();
    }

    private void stopLightFlasher() {

        if (lightFlasher != null) {

            lightFlasher.stopFlashing();
	    lightFlasher = null;
        }
    }

    /**
     * Synchronizes on the canvas, as createPlayer does; the player and video control are nulled in
     * the finally block even when a call throws MediaException.
     */
    synchronized private void releasePlayer() {

        try {

            if (mediaPlayer != null) {

                try {
                    mediaPlayer.stop();
                    mediaPlayer.deallocate();
                    mediaPlayer.removePlayerListener(this);
                    mediaPlayer.close();

                } catch (MediaException e) {

                } finally {

                    mediaPlayer = null;
                    videoControl = null;

                }
            }

        } finally {
            
            stopLightFlasher();

            // Unless videoPending is set, stop is swapped for close; play is removed in every
            // case.
            if(!videoPending) {
                removeCommand(stopCommand);
                addCommand(closeCommand);
            }

            removeCommand(playCommand);
        }

        // Clears the pressed look and requests garbage collection after freeing the player.
        pressedState = -1;
        System.gc();
    }

    public final void playerUpdate(Player player, String event, Object eventData) {

        if ( event.equals(PlayerListener.END_OF_MEDIA) ) {

            releasePlayer();
            showCloseCommand();

	    // Shown at the end of a clip only while auto login is off and the retry count is above 1;
	    // turning auto login on means the alert is shown once.
	    if ( !LoginSettings.getAutoLogin()  && LoginSettings.getRetryCount() >1 ) {

                AppContext.getLoginSettings().setAutoLogin(true);

		Alert alert = new Alert(null, LocalizedStrings.get("INVITE_WIZARD_WELCOME"), null, AlertType.CONFIRMATION);
		alert.addCommand(AppContext.inviteBuddyShortCommand);
		alert.addCommand(AppContext.cancelCommand);
		// This canvas listens to the alert, so invite and cancel both arrive in commandAction.
		alert.setCommandListener(this);
		Display.getDisplay(host.midlet).setCurrent(alert);

		analytics.log("PAGE_VIEWED", null, host.screenName(alert), null);
	    }

            videoPending = false;
            repaint(0, 0, getWidth(), videoHeight());
	}

        else if (event.equals(PlayerListener.ERROR)) {

	    // On a player error, showNotify is run again when a player exists.
	    if ( mediaPlayer != null ) {

		showNotify();
	    }
        }
    }

    /**
     * Any exception makes this return false; mediaPlayer keeps whatever Manager.createPlayer
     * assigned before the failure.
     */
    synchronized private boolean createPlayer(String address) {
        
        try {

            mediaPlayer = Manager.createPlayer(address);
            initVideo();

            return true;

        } catch (Exception exc) {

        }

        return false;
    }

    /**
     * Tests lastClip, the clip painted last, rather than the current selection.
     */
    private boolean isCurrentClipLocked() {

        if (lastClip == null)
            return false;

        return AppContext.isCurrentUserEntry(lastClip);
    }

    /**
     * Plays the given clip if it is the shown one and its download is
     * still pending.
     */

    public final boolean playIfCurrent(DownloadItem entry) {

        DownloadItem current = currentClip();

        // Plays only when the shown clip has the same id and the spinner is running, which means
        // playOrStop was waiting for it. With no clip shown nothing plays.
        if (current != null && current.id == entry.id && isSpinnerRunning()) {

            // The spinner stops before playing, so a repeated call for the same clip returns
            // false.
            resetSpinner();
            playClip(entry.getUrlForType(7), entry.idText);
            return true;
        }

        return false;
    }

    /**
     * Only a running spinner is stopped, and only then is the pressed look cleared.
     */
    public final void resetSpinner() {

        if (spinner != null &&
            spinner.running) {

            spinner.stop();                                
            pressedState = -1;
        }
    }

    private void showPlayError() {

        AppContext.showNoticeOn(LocalizedStrings.get("ERR_CANNOT_PLAY_CLIP"), toDisplayable());
        pressedState = -1;
    }

    /**
     * Static because mediaPlayer is static.
     */
    private static boolean isStarted() {        
        
        if(mediaPlayer != null) {
        
            if(mediaPlayer.getState() == Player.STARTED)
                return true;
        }

        return false;        
    }

    /**
     * PREFETCHED counts as paused: a player after stop, or one prefetched but not yet started.
     */
    private static boolean isPaused() {

        if(mediaPlayer != null) {

            if(mediaPlayer.getState() == Player.PREFETCHED)
                return true;
        }

        return false;

    }

    /**
     * True for STARTED or PREFETCHED only; a realized or closed player does not count.
     */
    private boolean isMediaActive() {

        if(isStarted() || isPaused())
            return true;

        return false;
    }

    private void releaseIfActive() {

        if(isMediaActive())
            releasePlayer();
    }


    /**
     * The task first runs 10 ms from now and then every 10 ms.
     */
    private void startSlideTimer() {

        sliding = true;
        slideTimer = new Timer();
        slideTimer.schedule(new TimerTask() {
                private final MainCanvas owner = MainCanvas.this;

                public final void run() {

                    owner.tickSlide();

                }
            }, 10, 10);
            
    }

    /**
     * Runs on the slide timer thread. With width 240, offsets 50 to 200 are drawn, and the next
     * step to 250 ends the slide with a normal repaint.
     */
    public final void tickSlide() {
        int offset = slideOffset + slideStep;

        if ( offset > getWidth() ) {

            stopSlideTimer();

            repaint();

            // Plays the new clip when video was running before the slide.
            if(videoPending)
                playOrStop();
        }
        else {

            slideOffset = offset;
            repaint();
        }
    }

    /**
     * slideTimer must be non-null, as startSlideTimer leaves it.
     */
    private void stopSlideTimer() {

        slideTimer.cancel();
        slideTimer = null;

        sliding = false;
    }

    /**
     * Type 1 shows frameImage after 500 ms and type 2 shows syncFrame after 1 ms, and each task
     * clears its flag 3 seconds later; only 1 and 2 create a task.
     */
    public final void startTransition(int transition) {
        cancelTransition();

        transitionTimer = new Timer();

        if(transition == 1) {
            transitionTask = new TransitionTask(this) {
                public final void onBegin() {

                    frameShown = true;
                }

                public final void onEnd() { frameShown = false; }

                public final long getDelay() { return 500; }
            };
        }
        else if(transition == 2) {
            transitionTask = new TransitionTask(this) {
                public final void onBegin() {

                    syncFrameShown = true;
                }


                public final void onEnd() {
                    syncFrameShown = false;
                }

                public final long getDelay() { return 1; }
            };
        }

        // A one-shot schedule, with the delay taken from the task.
        transitionTimer.schedule(transitionTask, transitionTask.getDelay());
    }


    private void cancelTransition() {
        if(transitionTimer != null)
        {
            // Timer.cancel does not stop a task that is already running, so that task still clears
            // its flag when it ends. Only frameShown is cleared here.
            transitionTimer.cancel();
            transitionTimer = null;
        }
        frameShown = false;
    }

    /**
     * Valid only during the splash, because dismissSplash sets progressBar to null.
     */
    public final void advanceProgress(int value) {

        progressBar.increment(value);
        repaint();
    }

    private void repaintBottomBar() {

        // Repaints from the previous layer down, across the full width and bottomBarHeight tall.
        repaint(previousLayer.getX(), previousLayer.getY(),
                getWidth(), bottomBarHeight);
    }

    /**
     * Lets TransitionTask reach the canvas's current task, which may be newer than the task that
     * is running.
     */
    public static TransitionTask getTransitionTask(MainCanvas canvas) {
        return canvas.transitionTask;
    }

    /**
     * Returns the value just assigned.
     */
    public static boolean setFrameShown(MainCanvas canvas, boolean shown) {
        return canvas.frameShown = shown;
    }

    public static boolean setSyncFrameShown(MainCanvas canvas, boolean shown) {
        return canvas.syncFrameShown = shown;
    }

}
