/*
 * Plays a video on a full-screen canvas, with a VideoControl in direct mode doing the drawing.
 * load uses the feature flags to choose how the Player is created: from an opened stream, from a
 * file locator, or from a locator that falls back to a temp-file copy. It then starts playback.
 * Pause and Resume swap places as commands. hideNotify stops playback and saves the position, and
 * showNotify restarts from that position and starts the light flasher. release closes everything,
 * and Back reports completion to the navigator.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/** Screen that plays a 3GP video from a given file path */
public final class VideoScreen extends Screen.BaseCanvas implements CommandListener, PlayerListener {
    private static UsageLogger tracker = UsageLogger.getInstance();
    private static LocalizedStrings strings = LocalizedStrings.getInstance();

    private Navigator navigator;
    /**
     * Static, so every VideoScreen and the static stopPlayer share one Player, and each create
     * replaces it.
     */
    private static Player player = null;
    /** Set for capture: locators; the media time is not restored for them */
    private static boolean capturing;

    public FriendEntry friendEntry;

    private Command backCommand = AppContext.backAltCommand;
    private Command resumeCommand = AppContext.playCommand;
    private Command pauseCommand = new Command(LocalizedStrings.get("CMD_PAUSE"), Command.ITEM, 1);

    private VideoControl videoControl;
    private int displayWidth;
    private int displayHeight;
    /**
     * Set by hideNotify or by a player error; read and then cleared by showNotify.
     */
    private boolean needsResume = false;
    /**
     * Position saved in hideNotify and restored in showNotify; both steps are skipped for capture
     * locators.
     */
    private long mediaTime;
    /** Screen returned to when the video is closed */
    public Screen parentScreen;
    public int lastErrorCode;

    /**
     * When non-null, a copy of the video sits at tempPath; release and the fallback's failure path
     * delete it.
     */
    private byte[] tempData;
    private String tempPath;
    private LightFlasher flasher = new LightFlasher();

    public VideoScreen(Navigator navigator) {
        super(1);
        this.navigator = navigator;
        // The size is read once here, and realizePlayer sizes the video to it.
        displayWidth = getWidth();
        displayHeight = getHeight();
        initUi();
    }

    public final void paint(Graphics g) {
    }

    private void initUi() {
        addCommand(pauseCommand);
        addCommand(backCommand);
        setCommandListener(this);
        // A fixed file name, so every fallback copy overwrites the same temp file.
        tempPath = navigator.getTempDir() + "vtmp.3gp";
    }

    /** Releases the player and sends the parent screen back to the navigator */
    private void reportCompletion() {
        release();
        // The event carries the parent screen, the last error code and null.
        navigator.handleEvent(new ServerEvent(1, new Object[] { parentScreen, new Integer(lastErrorCode), null }));
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if(disp == this) {
            tracker.log("BUTTON_CLICKED", null, navigator.screenName(disp), Navigator.buildParams(cmd, null, null));
            if(cmd == backCommand) {
                // Close the video screen
                reportCompletion();
            }
            // Pause
            else if(cmd == pauseCommand) {
                // Stopping keeps the Player's position, so the start call behind Resume continues
                // from it.
                stopPlayer();
                removeCommand(pauseCommand);
                addCommand(resumeCommand);
                flasher.stopFlashing();
            }
            // Resume
            else if(cmd == resumeCommand) {
                startPlayback();
                removeCommand(resumeCommand);
                addCommand(pauseCommand);
            }
        }
    }

    /** Load and play a video, returns whether it started successfully */
    public final synchronized boolean load(String path, String mime) {
        InputStream is = null;
        try {
            try {
                // A missing file returns false before any Player exists.
                if(!ContactMediaStore.fileExists(path)) return false;
                // Bit 8 takes priority over bit 4: with flags 12 the stream branch runs. With bit
                // 4 alone, the video is streamed only while AppContext.isJackknifeClosed() is
                // true; otherwise the locator with fallback is tried. With neither bit set, a
                // plain locator is used.
                if((AppContext.getFeatureFlags() & 8) != 0) {
                    // Create player from a stream source
                    is = ContactMediaStore.openFileStream(path);
                    if(is == null) return false;
                    createPlayerFrom(is);
                }
                else if((AppContext.getFeatureFlags() & 4) != 0) {
                    if(AppContext.isJackknifeClosed()) {
                        is = ContactMediaStore.openFileStream(path);
                        if(is == null) return false;
                        createPlayerFrom(is);
                    } else {
                        loadWithFallback(path);
                    }
                } else {
                    createFromLocator(path);
                }
                // The stream branches have already started playback inside createPlayerFrom; the
                // result of this call decides the return value.
                return startPlayback();

            } catch(Exception e) {
                // Any failure closes whatever Player and temp copy exist, then returns false.
                release();
                return false;
            }
        } finally {
            // The stream is closed on every exit, including the early returns above.
            if(is != null) {
                try {
                    is.close();
                }
                catch(IOException ioe) {
                }
            }
        }
    }

    public final synchronized boolean loadStream(InputStream is, String contentType) {
        // contentType is not used; createPlayerFrom always asks for video/3gpp.
        return createPlayerFrom(is);
    }

    private synchronized boolean createPlayerFrom(InputStream is) {
        try {
            player = Manager.createPlayer(is, "video/3gpp");
            realizePlayer();
            return startPlayback();
        }
        catch(Exception e) {
            release();
            return false;
        }
    }

    private void realizePlayer() throws MediaException {
        // The listener is added before realize so that playerUpdate receives every later event.
        player.addPlayerListener(this);
        player.realize();
        videoControl = (VideoControl)player.getControl("VideoControl");
        // Without a VideoControl, no display is set up and there is no explicit prefetch.
        if(videoControl != null) {
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            videoControl.setDisplayLocation(0, 0);
            videoControl.setDisplaySize(displayWidth, displayHeight);
            videoControl.setVisible(true);
            player.prefetch();
        }
    }

    /** Attempt to start playback */
    private boolean startPlayback() {
        for(int i = 0; i < 1; i++){
            try{
                player.start();
                return true;
            } catch(Exception e){
            }
        }
        return false;
    }

    /** Closes the player */
    public final synchronized void release() {
        // The lights are turned off and playback stopped before the Player is deallocated,
        // unhooked and closed; player is set to null so later calls skip it.
        flasher.stopFlashing();
        stopPlayer();
        if(player != null) {
            player.deallocate();
            player.removePlayerListener(this);
            player.close();
            player = null;
        }
        if(tempData != null) {
            ContactMediaStore.deleteFile(tempPath);
            tempData = null;
        }
        videoControl = null;
        System.gc();
    }

    /** Safely stop the player */
    private static void stopPlayer() {
        // Static like player, so it works without an instance; a null player or a failed stop is
        // ignored.
        if(player != null) {
            try {
                player.stop();
            }
            catch(MediaException me) {
            }
        }
    }

    public final void playerUpdate(Player updatedPlayer, String event, Object eventData) {
        // End of media
        if(event.equals(PlayerListener.END_OF_MEDIA)) {
            removeCommand(pauseCommand);
            addCommand(resumeCommand);
            flasher.stopFlashing();
        } else if(event.equals(PlayerListener.ERROR)) {
            // While a Player exists, an error is treated as a restart: showNotify seeks to
            // mediaTime and starts again. With no Player, the screen closes through
            // reportCompletion.
            if(player != null) {
                needsResume = true;
                removeCommand(resumeCommand);
                addCommand(pauseCommand);
                showNotify();
            } else {
                reportCompletion();
            }
        }
    }

    public final void hideNotify() {
        try {
            // Player states rise from UNREALIZED to STARTED, so only a playing Player is stopped
            // and marked for resume; any other state clears needsResume.
            if(player != null && player.getState() >= Player.STARTED) {
                if(videoControl != null)
                    videoControl.setVisible(false);
                if(!capturing)
                    mediaTime = player.getMediaTime();
                player.stop();
                needsResume = true;
            } else
                needsResume = false;
        } catch(MediaException me) {
        } finally {
            flasher.stopFlashing();
        }
    }

    /** Plays from the locator; for type codes 15 and 9 a failed locator is copied to a temp file and played from there */
    private void loadWithFallback(String path) throws Exception {
        try {
            createFromLocator(path);
            return;
        }
        catch(MediaException me) {
            // For other error codes the MediaException goes on to the caller.
            if(lastErrorCode != 15 && lastErrorCode != 9) throw me;
            // The failed locator player is closed before the copy gets its own.
            release();
            // Without a temp path, the fallback fails with a plain Exception.
            if(tempPath == null) throw new Exception();
            // Copy the video file to the temp path
            tempData = ContactMediaStore.readFile(path);
            ContactMediaStore.writeFile(tempData, tempPath);
            try {
                createFromLocator(tempPath);
            } catch(Exception ex) {
                // On failure the copy is removed and tempData cleared, so release has nothing left
                // to delete.
                ContactMediaStore.deleteFile(tempPath);
                tempData = null;
                throw new Exception();
            }
        }
    }

    private void createFromLocator(String path) throws IOException, MediaException {
        player = Manager.createPlayer(path);
        realizePlayer();
        capturing = path.startsWith("capture:");
    }

    public final void showNotify() {
        super.showNotify();
        // Resumes only after hideNotify stopped a playing Player or an error asked for a restart.
        if(player != null && needsResume) {
            try {
                // Prefetches, seeks to the saved position, then starts; if the seek fails,
                // playback still starts from the Player's current position.
                player.prefetch();
                if(!capturing)
                    try {
                        player.setMediaTime(mediaTime);
                    }
                    catch(MediaException me){
                    }
                player.start();
                if(videoControl != null)
                    videoControl.setVisible(true);
            } catch(MediaException me1) {
            }
        }
        // The lights start on every show, even when nothing resumes. A stopped flasher's thread
        // has ended and cannot start again, so a new one takes its place.
        if(!flasher.isAlive())
            flasher = new LightFlasher();
        flasher.startFlashing();
        needsResume = false;
    }
}
