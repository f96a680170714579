// Stand-in for the phone's video engine (MMAPI, JSR-135 video player), for running under
// MicroEmulator. It shows no picture: it reads the whole clip when realized, takes its length in
// bytes as the playing time at a fixed rate (system property video.bytesPerSecond, default
// 16000, i.e. 128 kbit/s), and goes through the player states with the usual events:
// STARTED, STOPPED, END_OF_MEDIA (when that time has passed) and CLOSED.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Spacer;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

final class StandInVideoPlayer implements Player {
    /** One thread delivers every player's events in order, and ends the clips. */
    private static final ScheduledExecutorService EVENTS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "video-player-events");
        t.setDaemon(true);
        return t;
    });

    private final String contentType;
    private InputStream source;
    private final boolean ownsSource;
    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
    private final Display display = new Display();

    private int state = UNREALIZED;
    private long duration = TIME_UNKNOWN; // microseconds, as all media times
    private long mediaTime;               // while not started
    private long startedAt;               // System.currentTimeMillis() at start
    private int loopCount = 1;
    private int loopsLeft;
    private int run;                      // changes on each start/stop, so a late end task does nothing

    StandInVideoPlayer(InputStream source, String contentType, boolean ownsSource) {
        this.source = source;
        this.contentType = contentType;
        this.ownsSource = ownsSource;
        MIDletBridge.addMediaPlayer(this);
    }

    public synchronized void realize() throws MediaException {
        checkNotClosed();
        if (state >= REALIZED) return;
        long bytes = 0;
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = source.read(buf)) > 0; ) bytes += n;
            if (ownsSource) source.close();
        } catch (IOException e) {
            throw new MediaException("cannot read the clip: " + e);
        }
        source = null;
        long rate = Long.getLong("video.bytesPerSecond", 16000L);
        // The clip's own length is never decoded here, while a phone's player reports the clip's
        // real duration. For example, 48000 bytes at the default rate give 48000 * 1000000 / 16000
        // = 3000000 µs, which is 3 s. Math.max keeps a zero or negative property from dividing by
        // zero.
        duration = bytes * 1000000L / Math.max(1L, rate);
        state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state < PREFETCHED) state = PREFETCHED;
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) return;
        if (mediaTime >= duration) mediaTime = 0;
        if (loopsLeft == 0) loopsLeft = loopCount;
        state = STARTED;
        play();
        post(PlayerListener.STARTED, Long.valueOf(mediaTime));
    }

    private void play() {
        startedAt = System.currentTimeMillis();
        final int thisRun = ++run;
        EVENTS.schedule(() -> reachedEnd(thisRun), (duration - mediaTime) / 1000L, TimeUnit.MILLISECONDS);
    }

    private synchronized void reachedEnd(int thisRun) {
        if (thisRun != run || state != STARTED) return;
        post(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
        if (loopCount == -1 || --loopsLeft > 0) {
            mediaTime = 0;
            play();
        } else {
            run++;
            mediaTime = duration;
            state = PREFETCHED;
        }
    }

    public synchronized void stop() throws MediaException {
        checkNotClosed();
        if (state != STARTED) return;
        mediaTime = getMediaTime();
        run++;
        state = PREFETCHED;
        post(PlayerListener.STOPPED, Long.valueOf(mediaTime));
    }

    public synchronized void deallocate() {
        checkNotClosed();
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
                // stop() only throws for a closed player
            }
        }
        if (state == PREFETCHED) state = REALIZED;
    }

    public synchronized void close() {
        if (state == CLOSED) return;
        run++;
        state = CLOSED;
        if (ownsSource && source != null) {
            try {
                source.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
        MIDletBridge.removeMediaPlayer(this);
        post(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkRealized();
        mediaTime = Math.max(0L, Math.min(now, duration));
        if (state == STARTED) play();
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        checkNotClosed();
        if (state != STARTED) return mediaTime;
        return Math.min(duration, mediaTime + (System.currentTimeMillis() - startedAt) * 1000L);
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        checkNotClosed();
        return duration;
    }

    public synchronized String getContentType() {
        checkRealized();
        return contentType;
    }

    public synchronized void setLoopCount(int count) {
        checkNotClosed();
        if (count == 0) throw new IllegalArgumentException("loop count 0");
        if (state == STARTED) throw new IllegalStateException("player is started");
        loopCount = count;
        loopsLeft = 0;
    }

    public void addPlayerListener(PlayerListener l) {
        checkNotClosed();
        if (l != null && !listeners.contains(l)) listeners.addElement(l);
    }

    public void removePlayerListener(PlayerListener l) {
        checkNotClosed();
        listeners.removeElement(l);
    }

    public synchronized Control[] getControls() {
        checkRealized();
        return new Control[] {display};
    }

    public synchronized Control getControl(String type) {
        checkRealized();
        if ("VideoControl".equals(type) || "GUIControl".equals(type)
            || "javax.microedition.media.control.VideoControl".equals(type)
            || "javax.microedition.media.control.GUIControl".equals(type)) {
            return display;
        }
        return null;
    }

    private void post(final String event, final Object data) {
        final PlayerListener[] targets = new PlayerListener[listeners.size()];
        listeners.copyInto(targets);
        EVENTS.execute(() -> {
            for (PlayerListener l : targets) {
                try {
                    l.playerUpdate(this, event, data);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void checkNotClosed() {
        if (state == CLOSED) throw new IllegalStateException("player is closed");
    }

    private void checkRealized() {
        checkNotClosed();
        if (state == UNREALIZED) throw new IllegalStateException("player is not realized");
    }

    /** The video control: it keeps where the video would be shown, and draws nothing. */
    static final class Display implements VideoControl {
        private int mode = -1;
        /**
         * The display size starts at 176x144 whatever the clip holds, where a phone's player
         * starts from the clip's own picture size.
         */
        int x, y, width = 176, height = 144;
        boolean visible;

        public Object initDisplayMode(int mode, Object arg) {
            if (this.mode != -1) throw new IllegalStateException("display mode already set");
            if (mode == USE_DIRECT_VIDEO) {
                if (!(arg instanceof Canvas)) throw new IllegalArgumentException("direct video needs a Canvas");
                this.mode = mode;
                return null;
            }
            if (mode == USE_GUI_PRIMITIVE && (arg == null || "javax.microedition.lcdui.Item".equals(arg))) {
                this.mode = mode;
                // This gives a blank Spacer of the current display size, while a phone's player
                // gives an Item that shows the video.
                return new Spacer(width, height);
            }
            throw new IllegalArgumentException("display mode " + mode);
        }

        public void setDisplayLocation(int x, int y) {
            checkMode();
            if (mode == USE_DIRECT_VIDEO) {
                this.x = x;
                this.y = y;
            }
        }

        public void setDisplaySize(int width, int height) throws MediaException {
            checkMode();
            if (width < 1 || height < 1) throw new IllegalArgumentException("size " + width + "x" + height);
            this.width = width;
            this.height = height;
        }

        public void setVisible(boolean visible) {
            checkMode();
            this.visible = visible;
        }

        private void checkMode() {
            if (mode == -1) throw new IllegalStateException("initDisplayMode was not called");
        }
    }
}
