/*
 * Keeps the app's login details and preferences in static fields shared by every instance, and
 * stores them as one record through the inherited load and save calls. Static getters read the
 * values without an instance, while each setter updates a field and then calls save. writeData and
 * readData must handle the fields in the same order, because the record carries no field tags.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class AppSettings extends PersistentRecord {

    private static String username = "";
    private static String host = "";
    private static String domain = "";
    private static String token = "";
    private static String nickname = "";
    private static boolean buddiesIntroSeen = false;
    private static boolean collectionIntroSeen = false;
    private static boolean findIntroSeen = false;
    private static String status = "";
    private static boolean autoLogin = false;
    /**
     * Stays -1 until a mode is set or read from the record.
     */
    private static int playMode = -1;
    private static int refreshInterval = 1;

    public AppSettings() {
        super(false, 0);
        // load runs on every construction, so each new instance can replace the shared static
        // values already held in memory.
        load();
    }

    public static String getUsername() {
        return username;
    }

    public static String getToken() {
        return token;
    }

    public static String getHost() {
        return host;
    }

    public final void setHost(String aHost) {
        host = aHost;
        save();
    }

    public static String getDomain() {
        return domain;
    }

    /**
     * Both values are assigned before a single save, so they are stored together.
     */
    public final void setCredentials(String aToken, String aHost) {
        token = aToken;
        host = aHost;
        save();
    }

    public final void setRefreshInterval(int i) {
        refreshInterval = i;
        save();
    }

    public static int getRefreshInterval() {
        return refreshInterval;
    }

    public final void setToken(String aToken) {
        token = aToken;
        save();
    }

    public final void setNickname(String aNickname) {
        nickname = aNickname;
        save();
    }

    public static String getNickname() {
        return nickname;
    }

    public final void setStatus(String aStatus) {
        status = aStatus;
        save();
    }

    public static String getStatus() {
        return status;
    }

    public static boolean isAutoLogin() {
        return autoLogin;
    }

    public final void setAutoLogin(boolean b) {
        autoLogin = b;
        save();
    }

    public final void setPlayMode(int n) {
        playMode = n;
        save();
    }

    /**
     * Returns -1 until a mode is set or loaded.
     */
    public static int getStoredPlayMode() {
        return playMode;
    }

    public final void setUsername(String aUsername) {
        username = aUsername;
        save();
    }

    // 1 = buddies intro, 2 = collection intro, 3 = find intro
    public final void enableFlag(int n) {
        if (n == 1) {
            buddiesIntroSeen = true;
        } else if (n == 2) {
            collectionIntroSeen = true;
        } else if (n == 3) {
            findIntroSeen = true;
        }
        // Any n other than 1, 2 or 3 changes no flag but still calls save.
        save();
    }

    public static boolean isBuddiesIntroSeen() {
        return buddiesIntroSeen;
    }

    public static boolean isCollectionIntroSeen() {
        return collectionIntroSeen;
    }

    public static boolean isFindIntroSeen() {
        return findIntroSeen;
    }

    public final void writeData(DataOutputStream out) throws IOException {
        // When token is null nothing is written, so the record holds no fields.
        if (token != null) {
            // Layout is six strings, then autoLogin, refreshInterval and playMode, then the three
            // intro flags; readData reads them back in exactly this order.
            out.writeUTF(username);
            out.writeUTF(nickname);
            out.writeUTF(host);
            out.writeUTF(domain);
            out.writeUTF(token);
            out.writeUTF(status);
            out.writeBoolean(autoLogin);
            out.writeInt(refreshInterval);
            out.writeInt(playMode);
            out.writeBoolean(buddiesIntroSeen);
            out.writeBoolean(collectionIntroSeen);
            out.writeBoolean(findIntroSeen);
        }
    }

    public final void readOldData(DataInputStream in) throws IOException {
        // Older records are parsed with the current layout; a shorter one simply ends early and is
        // caught in readData.
        readData(in);
    }

    public final void readData(DataInputStream in) throws IOException {
        // If the stream ends partway, the fields already read keep their new values and the rest
        // keep their current ones; e.g. a record ending after status leaves autoLogin through
        // findIntroSeen unchanged.
        try {
            username = in.readUTF();
            nickname = in.readUTF();
            host = in.readUTF();
            domain = in.readUTF();
            token = in.readUTF();
            status = in.readUTF();
            autoLogin = in.readBoolean();
            refreshInterval = in.readInt();
            playMode = in.readInt();
            buddiesIntroSeen = in.readBoolean();
            collectionIntroSeen = in.readBoolean();
            findIntroSeen = in.readBoolean();
        } catch (EOFException e) {
            // end of file
        }
    }

    public final String getStoreName() {
        return "JMivilor Login";
    }

    public final int getVersion() {
        return 8;
    }

    public final void logError(Throwable t, String aContext) {
        // Joins the context and the throwable text with a newline; e.g. context "Saving" and an
        // IOException show "Saving" with "java.io.IOException" on the next line.
        StringBuffer buf = new StringBuffer();
        buf.append(aContext);
        buf.append('\n');
        buf.append(t.toString());
        AppGlobals.showMessage(buf.toString());
    }
}
