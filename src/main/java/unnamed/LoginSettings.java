/*
 * Keeps login, session and feature settings in static fields, so every instance and the static
 * getters share one set of values. Each setter changes its field or fields and then calls save(),
 * and the constructor calls load() straight away. writeData and readData handle the fields in one
 * fixed order, and the two methods must stay in step. readOldData reads records the same way as
 * readData.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/* Persisted login settings and session state */
public final class LoginSettings extends PersistentStore {
    /**
     * All string fields start as empty strings rather than null.
     */
    private static String loginName = "";
    private static String password = "";
    private static String sessionKey = "";
    private static String phoneNumber = "";
    private static String userName = "";
    private static String logUrl = "";
    private static boolean featureA = false; // set through enableFeature codes 1-4
    private static boolean featureB = false;
    private static boolean featureC = false;
    private static boolean featureD = false;
    private static boolean autoLogin = false;
    private static boolean connected = false;
    private static String ownClipId = "";
    private static boolean secure = false;
    private static int syncMode = -1;
    /**
     * Starts true only if AppContext.isSeries8Model() reports so when the class loads; activate,
     * deactivate and readData change it later.
     */
    private static boolean active = AppContext.isSeries8Model();
    private static int loginState = 1;
    private static boolean usageLogging = true;
    private static long timestamp = -1;
    private static int retryCount = 0;

    public LoginSettings() {
        super(false, 0);
        // load() runs on every construction, and because the fields are static, whatever it
        // assigns is seen by every instance.
        load();
    }

    public static String getLoginName() { return loginName; }
    public static String getPhoneNumber() { return phoneNumber; }
    public static String getPassword() { return password; }

    public final void setPassword(String val) {
        password = val;
        save();
    }

    public static String getSessionKey() { return sessionKey; }

    /**
     * Sets the phone number and the password together with a single save instead of two.
     */
    public final void setCredentials(String phoneVal, String passwordVal) {
        phoneNumber = phoneVal;
        password = passwordVal;
        save();
    }

    public final void setLoginState(int val) {
        loginState = val;
        save();
    }

    public static int getLoginState() { return loginState; }

    public final void setPhoneNumber(String val) {
        phoneNumber = val;
        save();
    }

    public final void setUserName(String val) {
        userName = val;
        save();
    }

    public static String getUserName() { return userName; }

    public final void setOwnClipId(String val) {
        ownClipId = val;
        save();
    }

    public static String getOwnClipId() { return ownClipId; }

    public final void setLogUrl(String val) {
        logUrl = val;
        save();
    }

    public static String getLogUrl() { return logUrl; }
    public static long getTimestamp() { return timestamp; }

    public final void setTimestamp(long val) {
        timestamp = val;
        save();
    }

    public static boolean getSecure() { return secure; }

    public final void setSecure(boolean val) {
        secure = val;
        save();
    }

    public static boolean getAutoLogin() { return autoLogin; }

    public final void setAutoLogin(boolean val) {
        autoLogin = val;
        save();
    }

    /**
     * No method here sets connected back to false; only readData can replace it.
     */
    public final void markConnected() {
        connected = true;
        save();
    }

    public static boolean getConnected() { return connected; }

    public final void activate() {
        active = true;
        save();
    }

    public final void deactivate() {
        active = false;
        save();
    }

    public static boolean getActive() { return active; }

    public final void setSyncMode(int val) {
        syncMode = val;
        save();
    }

    public static int getSyncMode() { return syncMode; }

    public final void setLoginName(String val) {
        loginName = val;
        save();
    }

    /**
     * Codes 1 to 4 set featureA to featureD. Any other code, such as enableFeature(5), changes
     * nothing but still saves. This method only ever sets flags to true.
     */
    public final void enableFeature(int featureNum) {
        if(featureNum == 1) featureA = true;
        else if(featureNum == 2) featureB = true;
        else if(featureNum == 3) featureC = true;
        else if(featureNum == 4) featureD = true;
        save();
    }

    public static boolean getFeatureA() { return featureA; }
    public static boolean getFeatureC() { return featureC; }
    public static boolean getFeatureD() { return featureD; }

    public final void incrementRetryCount() {
        retryCount++;
        save();
    }

    public static int getRetryCount() { return retryCount; }

    public final void setUsageLogging(boolean val) {
        usageLogging = val;
        save();
    }

    public final boolean getUsageLogging() { return usageLogging; }

    /**
     * A field added later belongs at the end of both writeData and readData, so that shorter,
     * older records still read correctly.
     */
    public final void writeData(DataOutputStream out) throws IOException {
        if(phoneNumber == null) return; // nothing is written without a phone number

        out.writeUTF(loginName);
        out.writeUTF(userName);
        out.writeUTF(password);
        out.writeUTF(sessionKey);
        out.writeUTF(phoneNumber);
        out.writeUTF(ownClipId);
        out.writeBoolean(secure);
        out.writeInt(loginState);
        out.writeInt(syncMode);
        out.writeBoolean(featureA);
        out.writeBoolean(featureB);
        out.writeBoolean(featureC);
        out.writeBoolean(featureD);
        out.writeBoolean(autoLogin);
        out.writeBoolean(connected);
        out.writeInt(retryCount);
        out.writeBoolean(usageLogging);
        out.writeLong(timestamp);
        out.writeBoolean(active);
        out.writeUTF(logUrl);
    }

    /**
     * Records of another version use the same reader; a shorter one works because readData stops
     * at the end of input.
     */
    public final void readOldData(DataInputStream in) throws IOException {
        readData(in);
    }

    /**
     * Example: if a record ends after syncMode, featureA and every field after it keep the values
     * they held before this call.
     */
    public final void readData(DataInputStream in) throws IOException {
        try {
            loginName = in.readUTF();
            userName = in.readUTF();
            password = in.readUTF();
            sessionKey = in.readUTF();
            phoneNumber = in.readUTF();
            ownClipId = in.readUTF();
            secure = in.readBoolean();
            loginState = in.readInt();
            syncMode = in.readInt();
            featureA = in.readBoolean();
            featureB = in.readBoolean();
            featureC = in.readBoolean();
            featureD = in.readBoolean();
            autoLogin = in.readBoolean();
            connected = in.readBoolean();
            retryCount = in.readInt();
            usageLogging = in.readBoolean();
            timestamp = in.readLong();
            active = in.readBoolean();
            logUrl = in.readUTF();
        } catch(EOFException e) {
            // a shorter record leaves the remaining fields as they are
        }
    }

    public final String getStoreName() {
        return "ExampleApp Login";
    }

    public final int getVersion() { return 11; }

    /**
     * Joins the message and the throwable's toString with a newline, for example "save
     * failed\njava.io.IOException", and passes the result to AppContext.showLog.
     */
    public final void logError(Throwable t, String msg) {
        String detail = msg + "\n" + t.toString();
        AppContext.showLog(detail);
    }
}
