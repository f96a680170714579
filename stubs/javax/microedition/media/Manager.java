// Stand-in for the phone's media manager (MMAPI, JSR-135), for running under MicroEmulator.
// It replaces MicroEmulator's own javax.microedition.media.Manager (same public members), which
// has no video player, so it must come before microemu-midp on the class path.
// Video ("video/..." streams, and file:// or http:// locators that are not audio files) plays in
// StandInVideoPlayer. Audio streams and tones go to MicroEmulator's players, as before.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final String[] VIDEO_TYPES = {"video/3gpp", "video/mp4", "video/mpeg"};
    private static final String[] AUDIO_TYPES = {"audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi"};
    private static final String[] EXTENSIONS = {".3gp", ".3gpp", ".mp4", ".mpg", ".wav", ".au", ".mp3", ".mid"};
    private static final String[] EXTENSION_TYPES = {"video/3gpp", "video/3gpp", "video/mp4", "video/mpeg",
        "audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi"};

    private static PCTone tone;

    public static String[] getSupportedContentTypes(String protocol) {
        String[] all = new String[VIDEO_TYPES.length + AUDIO_TYPES.length];
        System.arraycopy(VIDEO_TYPES, 0, all, 0, VIDEO_TYPES.length);
        System.arraycopy(AUDIO_TYPES, 0, all, VIDEO_TYPES.length, AUDIO_TYPES.length);
        return all;
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[] {"file", "http", "https"};
    }

    /** Opens file://, http:// and https:// locators; a missing file fails with IOException. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) throw new IllegalArgumentException("locator is null");
        String lower = locator.toLowerCase();
        if (!lower.startsWith("file:") && !lower.startsWith("http:") && !lower.startsWith("https:")) {
            throw new MediaException("unsupported locator: " + locator);
        }
        String type = "video/3gpp";
        for (int i = 0; i < EXTENSIONS.length; i++) {
            if (lower.endsWith(EXTENSIONS[i])) type = EXTENSION_TYPES[i];
        }
        InputStream in = Connector.openInputStream(locator);
        if (type.startsWith("audio/")) return createPlayer(in, type);
        return new StandInVideoPlayer(in, type, true);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) throw new IllegalArgumentException("stream is null");
        Player player;
        if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
            SampledAudioPlayer p = new SampledAudioPlayer();
            p.open(stream, type);
            player = p;
        } else if ("audio/midi".equals(type)) {
            MidiAudioPlayer p = new MidiAudioPlayer();
            p.open(stream, type);
            player = p;
        } else if (type == null || type.startsWith("video/")) {
            return new StandInVideoPlayer(stream, type == null ? "video/3gpp" : type, false);
        } else {
            throw new MediaException("unsupported content type: " + type);
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        if (tone == null) tone = new PCTone();
        tone.play(note, duration, volume);
    }
}
