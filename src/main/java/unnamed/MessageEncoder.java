/*
 * Builds the text messages the client sends to its server and turns them into byte payloads.
 * encodeRequest begins each request with the version and session header. It lets one private
 * writer per selector append CMD, param and END_CMD lines through the shared append helpers,
 * closes with the footer, and prefixes the whole with its encoded byte count. encodeUploadClip and
 * encodeClipMetadata build an upload header that leaves its command open before raw content, and a
 * parameter block ending in END_CMD and the footer with no header of its own. The static sessionId
 * is read by every header, so it must be set before encoding; encoding a login or create-user
 * request also sets the static clipFormatMode and mediaMode.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Encodes command requests for the server protocol.
 */
public final class MessageEncoder implements CommandSource {

    /**
     * Shared by all instances and static methods; the constructor and setSessionId both overwrite
     * it, and appendVersionHeader copies it into each SESSION_ID line, where a still-null value is
     * written as the text null.
     */
    private static String sessionId;

    /**
     * Read once from AppGlobals when the class is initialised, so a later change to the property
     * does not reach the MIVILOR_VERSION header.
     */
    private static final String protocolVersion =
            AppGlobals.getProperty("MivilorVersion");

    /**
     * Clip format mode. Set in {@link #buildClipFormats()}.
     * 1 = 3gp, 2 = gif.
     */
    public static int clipFormatMode = 0;

    /**
     * Media mode. Set in {@link #buildClipFormats()}.
     * 1 = video; 3 = video and mp3 audio.
     */
    public static int mediaMode = 0;

    /**
     * Because this sets the static field, the most recently constructed instance decides the
     * session id for every later encode call, whichever instance or static method makes it.
     */
    public MessageEncoder(String sessionId) {
        MessageEncoder.sessionId = sessionId;
    }

    /**
     * Stores the session id.
     */
    public final static void setSessionId(String s) {
        // Stores the interned form of the given string, replacing any id set by a constructor.
        sessionId = s.intern();
    }

    /**
     * Encodes a command request for a server communication command.
     *
     * @param method
     *      command selector
     * @param params
     *      method dependent, can be null
     * @param connectionId
     *      network connection identifier
     *
     * @return netto payload with correct prefix
     */
    public final static byte[] encodeRequest(int method, Object params,
            String connectionId) {
        // The buffer grows in a fixed order: header, the selected command text, then the footer;
        // the length prefix is added only once the body is complete.
        StringBuffer requestData = new StringBuffer();
        appendVersionHeader(requestData);

        // A selector with no case here adds nothing, so the request carries only header and
        // footer. The cast of params in each case must match its type, e.g. selector 3 needs an
        // int[] of at least two entries and 25 an Object[] holding a String and an Integer.
        switch (method) {
            // Selectors 26 and 1 put a SET_SESSION_OPTIONS command in front of their own command,
            // so one payload carries two commands.
            case 26:
                /* first client info has to be written */
                writeClientInfo(requestData);
                writeCreateUser(connectionId, requestData, (String[])params);
                break;
            case 1:
                /* first client info has to be written */
                writeClientInfo(requestData);
                writeLogin(connectionId, requestData, (String[])params);
                break;
            case 21:
                writeGetConfiguration(connectionId, requestData);
                break;
            case 2:
                writeLogout(connectionId, requestData);
                break;
            case 3:
                writeGetCategories(connectionId, requestData, (int[])params);
                break;
            case 4:
                writeInsertCollectionClip(connectionId, requestData, (String)params);
                break;
            case 5:
                writeGetInboxItems(connectionId, requestData);
                break;
            case 6:
                writeGetClipsCollection(connectionId, requestData);
                break;
            case 7:
                writePoll(connectionId, requestData);
                break;
            case 8:
                writeGetClipsDetails(connectionId, requestData, (String)params);
                break;
            case 9:
                writeGetClipsDetailsList(connectionId, requestData, (ObjectList)params);
                break;
            case 10:
                writeGetUsersDetails(connectionId, requestData, (String)params);
                break;
            case 11:
                writeGetUsersDetailsList(connectionId, requestData, (ObjectList)params);
                break;
            case 12:
                writeBuddyListRequest(connectionId, requestData);
                break;
            case 13:
                writeSetUserDetails(connectionId, requestData, (String[])params);
                break;
            case 14:
                writeRemoveBuddyRequest(connectionId, requestData, (String)params);
                break;
            case 15:
                writeSendInvitation(connectionId, requestData, (String)params);
                break;
            case 16:
                writeAddBuddyApproved(connectionId, requestData, (String[])params);
                break;
            case 17:
                writeDeleteInboxItems(connectionId, requestData, (String)params);
                break;
            case 18:
                writeAddBuddyDenied(connectionId, requestData, (String[])params);
                break;
            case 19:
                writeSearchClips(connectionId, requestData, (int[])params);
                break;
            case 20:
                writeGetSpecialClips(connectionId, requestData);
                break;
            case 24:
                writeRetrieveInstallation(connectionId, requestData, (String)params);
                break;
            case 25:
                writeDialogResult(connectionId, requestData, (Object[])params);
                break;
            case 27:
                writeSetPersonalBuddyClips(connectionId, requestData, (String[])params);
                break;
            case 29:
                writeConfiguration(connectionId, requestData, (ObjectList)params);
                break;
        }

        // The footer is added before measuring, so the length prefix counts it too.
        appendFooter(requestData);

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);

        try {
            /* protocol: utf string has a length header */
            dout.writeUTF(requestData.toString());
            // The first writeUTF is only a measuring pass: the stream size minus its two-byte
            // length header is the body's encoded byte count, which exceeds the character count
            // when the text has non-ASCII characters.
            int len = bout.toByteArray().length - 2;

            // Discards the measuring pass so the second write starts from an empty stream.
            bout.reset();

            requestData.insert(0, '\n');
            requestData.insert(0, len);

            /* writeUTF writes string length for itself */
            dout.writeUTF(requestData.toString());

        } catch (IOException e) {
            /* over writeUTF's 64 KB: null, a failed request */
            return null;
        }

        // Copies everything after writeUTF's own two-byte length, so the payload is the decimal
        // prefix line plus the body with no binary header.
        byte[] data = new byte[bout.size() - 2];

        /* strip off STRING_LENGTH from the parsed data */
        System.arraycopy(bout.toByteArray(), 2, data, 0, bout.size() - 2);

        return data;
    }

    /**
     * Writes the session options. Sent before METHOD_LOGIN and
     * before CREATE_USER.
     *
     * @param data
     *      StringBuffer
     */
    private final static void writeClientInfo(StringBuffer data) {

        // The params of this command come in a fixed order: both languages, optional partition,
        // version, platform, device info, clip formats, optional client properties.
        appendCommand(data, "SET_SESSION_OPTIONS");

        // The same converted locale is sent as both client and user language; toServerLocale needs
        // the property in its underscore form, see there.
        String locale = AppGlobals.getProperty("Language");

        appendParam(data, "CLIENT_LANGUAGE",
                toServerLocale(locale));

        appendParam(data, "USER_LANGUAGE",
                toServerLocale(locale));

        // CLIENT_PARTITION and CLIENT_PROPERTIES are left out when their properties are null,
        // unlike DEVICE_INFO, which is always sent.
        String partition = AppGlobals.getProperty("ClientPartition");

        if (partition != null) {
            appendParam(data, "CLIENT_PARTITION", partition);
        }

        /* platform reported to the server; debug builds report the vendor */
        String platform = "J2ME";

        String version = AppGlobals.getProperty("BuildNumber");

        /* a '-' suffix in the build number marks a debug build */
        if (version.indexOf('-') > -1) {
            // Only the part before the first '-' is reported, e.g. build 1234-7 is sent as version
            // 1234.
            version = version.substring(0,
                    version.indexOf('-'));

            // Bits are tested in this order and the first set bit wins, so flags 5 (bits 4 and 1)
            // report SonyEricssonDebug; a build number without '-' keeps J2ME whatever the flags
            // are.
            if ((AppGlobals.getPlatformFlags() & 4) != 0) {
                platform = "SonyEricssonDebug";
            }
            else if ((AppGlobals.getPlatformFlags() & 1) != 0) {
                platform = "MotorolaDebug";
            }
            else if ((AppGlobals.getPlatformFlags() & 8) != 0) {
                // With bit 8 the reported name further depends on AppGlobals.isFirmwareSupported.
                platform = AppGlobals.isFirmwareSupported() ? "SamsungDebug"
                        : "Samsung (unsupported firmware)";
            }
            else if ((AppGlobals.getPlatformFlags() & 2) != 0) {
                platform = "NokiaDebug";
            }
            else if ((AppGlobals.getPlatformFlags() & 0x20) != 0) {
                platform = "BlackberryDebug";
            }
            else {
                platform = "unknown";
            }
        }

        appendParam(data, "CLIENT_VERSION", version);
        appendParam(data, "CLIENT_PLATFORM", platform);
        // Read from the system property on each call; appendParam writes a null result as the text
        // null.
        appendParam(data, "DEVICE_INFO", System.getProperty("microedition.platform"));

        // Calling buildClipFormats here is what sets clipFormatMode and mediaMode, so those fields
        // stay 0 until a selector 26 or 1 request has been encoded.
        appendParam(data, "CLIP_FORMAT", buildClipFormats());

        String clientProperties = AppGlobals.getProperty("Mivilor-Client-Properties");
        if (clientProperties != null) {
            appendParam(data, "CLIENT_PROPERTIES", clientProperties);
        }

        appendEndCommand(data);
    }

    /**
     * Like every writer here, it passes the connection id as the CONTEXT param right after its CMD
     * line.
     */
    private final static void writeGetConfiguration(String context,
            StringBuffer data) {

        appendCommand(data, "GET_CONFIGURATION");
        appendParam(data, "CONTEXT", context);
        appendEndCommand(data);
    }

    private final static void writeLogin(String context, StringBuffer data,
            String[] args) {

        appendCommand(data, "LOGIN");
        appendParam(data, "CONTEXT", context);
        // args[0] is sent as ID and args[1] as PASSWORD, changed only by appendParam's line-break
        // replacement, so args needs at least two entries.
        appendParam(data, "SECURITY_TYPE", "PLAINTEXT");
        appendParam(data, "ID",args[0]);
        appendParam(data, "PASSWORD",args[1]);
        appendEndCommand(data);
    }

    private final static void writeLogout(String context, StringBuffer data) {

        appendCommand(data, "LOGOUT");
        appendParam(data, "CONTEXT", context);
        appendEndCommand(data);
    }

    private final static void writeGetCategories(String context,
            StringBuffer data, int[] args) {

        appendCommand(data, "GET_CATEGORIES");
        appendParam(data, "CONTEXT", context);
        // args[0] and args[1] are sent as decimal text through appendIntParam.
        appendIntParam(data, "CATEGORY_ID", args[0]);
        appendIntParam(data, "LAST_UPDATE", args[1]);
        appendEndCommand(data);
    }

    private final static void writeInsertCollectionClip(String context,
            StringBuffer data, String clipId) {

        appendCommand(data, "INSERT_COLLECTION_CLIP");
        appendParam(data, "CONTEXT", context);
        appendParam(data, "CLIP_ID", clipId);

        // BEFORE_CLIP_ID is always -1 here, so callers of this selector cannot choose an insert
        // position.
        appendParam(data, "BEFORE_CLIP_ID", "-1");

        appendEndCommand(data);
    }

    private final static void writeGetInboxItems(String context,
            StringBuffer data) {

        appendCommand(data, "GET_INBOX_ITEMS");
        appendParam(data, "CONTEXT", context);
        // Paging is fixed to offset 0 and at most 30 items; this selector gives callers no way to
        // fetch further pages.
        appendIntParam(data, "PAGING_OFFSET", 0);
        appendIntParam(data, "PAGING_MAX", 30);
        appendEndCommand(data);
    }

    private final static void writeGetClipsCollection(String context,
            StringBuffer data) {

        appendCommand(data, "GET_CLIPS_COLLECTION");
        appendParam(data, "CONTEXT", context);
        appendEndCommand(data);
    }

    private final static void writePoll(String context,
            StringBuffer data) {

        appendCommand(data, "POLL");
        appendParam(data, "CONTEXT", context);
        appendEndCommand(data);
    }

    private final static void writeGetClipsDetails(String context,
            StringBuffer data, String clipId) {

        appendCommand(data, "GET_CLIPS_DETAILS");
        appendParam(data, "CONTEXT", context);
        appendParam(data, "CLIP_ID", clipId);
        appendEndCommand(data);
    }

    private final static void writeGetClipsDetailsList(String context,
            StringBuffer data, ObjectList args) {

        // One command with a CLIP_ID line per list entry; an empty list still sends the command,
        // with no CLIP_ID at all.
        appendCommand(data, "GET_CLIPS_DETAILS");
        appendParam(data, "CONTEXT", context);
        Object[] clips = args.toArray();
        int length = clips.length;
        for (int i = 0; i < length; i++) {
            appendParam(data, "CLIP_ID", (String)args.get(i));
        }
        appendEndCommand(data);
    }

    private final static void writeGetUsersDetails(String context,
            StringBuffer data, String userId) {

        appendCommand(data, "GET_USERS_DETAILS");
        appendParam(data, "CONTEXT", context);
        appendParam(data, "USER_ID", userId);
        appendEndCommand(data);
    }

    private final static void writeGetUsersDetailsList(String context,
            StringBuffer data, ObjectList args) {

        // Unlike the clips list, this emits a separate GET_USERS_DETAILS command per user, so an
        // empty list adds nothing to the request.
        Object[] users = args.toArray();
        int length = users.length;
        for (int i = 0; i < length; i++) {
            writeGetUsersDetails(context, data, (String)args.get(i));
        }
    }

    private final static void writeBuddyListRequest(String context, StringBuffer data) {

        appendCommand(data, "BUDDY_LIST_REQUEST");
        appendParam(data, "CONTEXT", context);
        appendEndCommand(data);
    }

    /**
     * Encodes the header of a clip upload. The clip content of
     * contentLength bytes follows it.
     *
     * @param sessionId
     * @param filename
     * @param contentLength
     *      content length of rawdata
     */
    public final static byte[] encodeUploadClip(String sessionId, String filename,
            int contentLength) {

        // Same version and session header as encodeRequest, but no decimal length prefix is added
        // to this payload.
        StringBuffer data = new StringBuffer();
        appendVersionHeader(data);

        appendCommand(data, "UPLOAD_CLIP");
        appendParam(data, "CONTEXT", sessionId);

        /* file name without path elements */
        int offset = filename.lastIndexOf('/');

        // A filename without '/' gets no FILENAME param; otherwise the text after the last '/'
        // goes through StringUtils.decodePercent and is dropped when that gives null or empty
        // text.
        if (offset > -1) {
            String sub = StringUtils.decodePercent(filename.substring(offset + 1));

            if (sub != null && !sub.equals("")) {
                appendParam(data, "FILENAME", sub);
            }
        }

        // The MIME type is the same whatever the file name.
        appendParam(data, "MIME_TYPE", "video/3gpp");

        /* don't add end marker. The actual content-payload gets
         * appended to the stream
         */
        data.append("CONTENT").append(":").append(contentLength).append("\n");

        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        DataOutputStream dout = new DataOutputStream(bout);

        try {
            dout.writeUTF(data.toString());
        }
        catch (IOException e) {
            /* never occur */
        }

        // Strips writeUTF's two-byte length as encodeRequest does; the last line is CONTENT with
        // contentLength, after which the caller's raw bytes are expected.
        byte[] result = new byte[bout.size() - 2];
        /* strip off STRING_LENGTH from the parsed data */
        System.arraycopy(bout.toByteArray(), 2, result, 0, bout.size() - 2);

        return result;
    }

    /**
     * Encodes clip information used by the server.
     * Null or empty parameters are skipped.
     */
    public final static byte[] encodeClipMetadata(String name,
            String description, String usage, String categoryId) {

        // The output has no version header and no CMD line, only the kept params, END_CMD and the
        // footer.
        StringBuffer parameters = new StringBuffer();
        boolean useParameter = false;

        // Title and description are trimmed before the empty test while category and usage are
        // not, so a category of one space is still sent; useParameter is recomputed for each
        // field.
        if (name != null) {
            useParameter = !(name = name.trim()).equals("");
            if (useParameter) appendParam(parameters, "TITLE", name);
        }

        if (description != null) {
            useParameter = !(description = description.trim()).equals("");
            // DESCRIPTION uses the length form so its text may span lines: Hi, a line break and
            // there (8 chars) is sent as the line DESCRIPTION:8 followed by the text.
            if (useParameter) appendLengthParam(parameters, "DESCRIPTION", description);
        }

        if (categoryId != null) {
            useParameter = !categoryId.equals("");
            if (useParameter) appendParam(parameters, "CATEGORY", categoryId);
        }

        if (usage != null) {
            useParameter = !usage.equals("");
            if (useParameter) appendParam(parameters, "USAGE", usage);
        }

        // When all four inputs are null or empty, the payload holds only END_CMD and END_MIVILOR.
        appendEndCommand(parameters);
        appendFooter(parameters);

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);

        try {
            dout.writeUTF(parameters.toString());
        }
        catch (IOException e) {
            /* never occur */
        }

        byte[] payload = new byte[bout.size() - 2];
        /* strip off STRING_LENGTH from the parsed data */
        System.arraycopy(bout.toByteArray(), 2, payload, 0, bout.size() - 2);

        return payload;
    }

    /**
     * Sets user details.
     *
     * @param params
     *      clip id is first element
     *      display name is second element
     *      password is third element
     */
    private final static void writeSetUserDetails(String connectionId,
            StringBuffer data, String[] params) {

        appendCommand(data, "SET_USER_DETAILS");
        appendParam(data, "CONTEXT", connectionId);
        // A non-null params[0] is sent as forward, back and tone clip id alike; null entries leave
        // their params out, and params must have at least three elements.
        if (params[0] != null) {
            appendParam(data, "FORWARD_CLIP_ID", params[0]);
            appendParam(data, "BACK_CLIP_ID", params[0]);
            appendParam(data, "TONE_CLIP_ID", params[0]);
        }
        if (params[1] != null) {
            appendParam(data, "DISPLAY_NAME", params[1]);
        }
        if (params[2] != null) {
            appendParam(data, "PASSWORD", params[2]);
        }
        appendEndCommand(data);
    }

    private final static void writeRemoveBuddyRequest(String connectionId,
            StringBuffer data, String participantId) {

        appendCommand(data, "REMOVE_BUDDY_REQUEST");
        appendParam(data, "CONTEXT", connectionId);
        appendParam(data, "ID", participantId);
        appendEndCommand(data);
    }

    private final static void writeRetrieveInstallation(String connectionId,
            StringBuffer data, String installationId) {

        appendCommand(data, "RETRIEVE_INSTALLATION");
        appendParam(data, "CONTEXT", connectionId);
        appendParam(data, "INSTALLATION_ID", installationId);
        appendEndCommand(data);
    }

    private final static void writeDialogResult(String connectionId,
            StringBuffer data, Object[] params) {

        appendCommand(data, "DIALOG_RESULT");
        appendParam(data, "CONTEXT", connectionId);
        appendParam(data, "DIALOG_ID", (String)params[0]);
        // params[1] must be an Integer; it is unboxed and sent as decimal text.
        appendIntParam(data, "SELECTION", ((Integer)params[1]).intValue());
        appendEndCommand(data);
    }

    private final static void writeCreateUser(String connectionId, StringBuffer data,
            String[] params) {

        appendCommand(data, "CREATE_USER");
        appendParam(data, "CONTEXT", connectionId);
        /* Phone number */
        appendParam(data, "PHONE_NUMBER", params[0]);
        /* User name */
        appendParam(data, "DISPLAY_NAME", params[1]);
        appendParam(data, "PASS", params[2]);
        appendEndCommand(data);
    }

    private final static void writeSetPersonalBuddyClips(String connectionId,
            StringBuffer data, String[] params) {

        appendCommand(data, "SET_PERSONAL_BUDDY_CLIPS");
        appendParam(data, "CONTEXT", connectionId);
        appendParam(data, "BUDDY_ID", params[0]);

        // params[1] becomes both forward and back clip id.
        appendParam(data, "FORWARD_CLIP_ID", params[1]);
        appendParam(data, "BACK_CLIP_ID", params[1]);

        appendEndCommand(data);
    }

    private final static void writeSendInvitation(String connectionId,
            StringBuffer data, String targetPhoneNumber) {

        appendCommand(data, "SEND_INVITATION");
        appendParam(data, "CONTEXT", connectionId);
        appendParam(data, "TO_PHONE_NUMBER", targetPhoneNumber);
        appendEndCommand(data);
    }

    private final static void writeAddBuddyApproved(String connectionId,
            StringBuffer data, String[] params) {

        appendCommand(data, "ADD_BUDDY_APPROVED");
        appendParam(data, "CONTEXT", connectionId);
        appendParam(data, "REQUESTOR_ID", params[0]);
        appendEndCommand(data);
        // The approval and a DELETE_INBOX_ITEMS for params[1] go into the same request as two
        // commands, approval first; writeAddBuddyDenied follows the same pattern.
        writeDeleteInboxItems(connectionId, data, params[1]);
    }

    private final static void writeAddBuddyDenied(String connectionId,
            StringBuffer data, String[] params) {
        appendCommand(data, "ADD_BUDDY_DENIED");
        appendParam(data, "CONTEXT", connectionId);
        appendParam(data, "REQUESTOR_ID", params[0]);
        appendEndCommand(data);
        writeDeleteInboxItems(connectionId, data, params[1]);
    }

    private final static void writeDeleteInboxItems(String connectionId,
            StringBuffer data, String messageId) {

        appendCommand(data, "DELETE_INBOX_ITEMS");
        appendParam(data, "CONTEXT", connectionId);
        appendParam(data, "ITEM_ID", messageId);
        appendEndCommand(data);
    }

    private final static void writeSearchClips(String connectionId,
            StringBuffer data, int[] args) {

        appendCommand(data, "SEARCH_CLIPS");
        appendParam(data, "CONTEXT", connectionId);
        appendIntParam(data, "CATEGORY", args[0]);
        appendIntParam(data, "PAGING_OFFSET", args[1]);
        appendIntParam(data, "PAGING_MAX", args[2]);
        appendEndCommand(data);
    }

    private final static void writeGetSpecialClips(String connectionId,
            StringBuffer data) {

        appendCommand(data, "GET_SPECIAL_CLIPS");
        appendParam(data, "CONTEXT", connectionId);
        appendEndCommand(data);
    }

    private final static void writeConfiguration(String connectionId,
            StringBuffer data, ObjectList args) {

        appendCommand(data, "CONFIGURATION");
        appendParam(data, "CONTEXT", connectionId);
        /* message type */
        data.append("TYPE").append(":").append("DEVICE_SETTINGS").append("\n");
        // TYPE and NUM_PROPERTIES are appended directly, without singleLine; the count comes from
        // args.count while the PROPERTY lines come from toArray.
        data.append("NUM_PROPERTIES").append(":")
                .append(args.count).append("\n");

        Object[] settings = args.toArray();
        int length = settings.length;

        for (int i = 0; i < length; i++) {
            appendParam(data, "PROPERTY", (String)settings[i]);
        }

        appendEndCommand(data);
    }

    private final static void appendVersionHeader(StringBuffer data) {

        // Every encodeRequest and encodeUploadClip payload starts with these two lines; the
        // session id is read here, at encode time.
        data.append("MIVILOR_VERSION")
                .append(":").append(protocolVersion)
                .append("\n");

        data.append("SESSION_ID").append(":").
                append(sessionId)
                .append("\n");
    }

    private final static void appendFooter(StringBuffer data) {

        data.append("END_MIVILOR").append("\n");
    }

    private final static void appendCommand(StringBuffer data, String cmd) {

        data.append("CMD").append(":").append(cmd).append("\n");
    }

    private final static void appendEndCommand(StringBuffer data) {

        data.append("END_CMD").append("\n");
    }

    private final static void appendLengthParam(StringBuffer data,
            String key, String value) {
        // The length is String.length, a count of UTF-16 chars rather than bytes; the value goes
        // unchanged onto the next line, line breaks included.
        data.append(key).append(":").append(value.length()).append("\n");
        data.append(value).append("\n");
    }

    /**
     * Appends a param to the StringBuffer.
     *
     * @param data
     *      StringBuffer
     * @param key
     * @param value
     */
    private final static void appendParam(StringBuffer data, String key, String value) {

        // Each param is one key:value line; singleLine keeps values from breaking that layout, and
        // StringBuffer appends a null value as the four characters null.
        data.append(key).append(":").append(singleLine(value)).append("\n");
    }

    /**
     * Replaces line breaks so that a value stays on its own line.
     */
    private static String singleLine(String value) {

        // Null passes through unchanged, so appendParam decides how it is written.
        if (value == null) {
            return null;
        }
        return value.replace('\r', ' ').replace('\n', ' ');
    }

    private final static void appendIntParam(StringBuffer data,
            String key, int value) {

        appendParam(data, key, String.valueOf(value));
    }

    /**
     * Builds the list of clip formats supported by this device from the
     * platform flags. Also sets {@link #mediaMode} and {@link #clipFormatMode}.
     *
     * @return space separated format list
     */
    private final static String buildClipFormats() {

        // The base list depends on bit 2: with it the first entry is mp4_176_144, otherwise
        // 3gp_176_144.
        String clipFormats = "";

        if ((AppGlobals.getPlatformFlags() & 2) != 0) {
            clipFormats = "mp4_176_144 png_70_60 3gp_176_144_pr4";
        }
        else {
            clipFormats = "3gp_176_144 png_70_60 3gp_176_144_pr4";
        }

        /* video only by default */
        mediaMode = 1;

        boolean useGif = false;

        // Mask 0x101 selects gif when bit 1 or bit 0x100 is set. Example: flags 1 on a
        // 240-pixel-wide screen give 3gp_176_144 png_70_60 3gp_176_144_pr4 gif_210_280_pr3
        // mp3_0_0, clipFormatMode 2 and mediaMode 3, since bit 1 also matches the mp3 mask 9.
        if ((AppGlobals.getPlatformFlags() & 0x101) != 0) {
            useGif = true;
        }

        if (useGif) {

            /* gif size depends on the screen width */
            clipFormats +=
                    AppGlobals.getScreenWidth() > 180 ? " gif_210_280_pr3" : " gif_176_144_pr3";

            clipFormatMode = 2;
        }
        else {
            // Without gif a plain 3gp_176_144 entry is appended; for flags 0 the list holds it
            // twice, and both modes end as 1.
            clipFormats += " 3gp_176_144";
            clipFormatMode = 1;
        }

        /* mp3 audio */
        if ((AppGlobals.getPlatformFlags() & 9) != 0) {

            clipFormats +=
                    " mp3_0_0";
            mediaMode = 3;
        }

        // The mp4 audio entry depends only on AppGlobals.supportsMp4Audio and changes neither mode
        // field.
        if (AppGlobals.supportsMp4Audio()) {
            clipFormats +=
                    " mp4_176_144_pr6_audio2";
        }

        return clipFormats;
    }

    /**
     * Encodes a locale for the server. Expected syntax: fr-FR.
     *
     * @param locale
     *
     * @return prefixed locale
     */
    private static String toServerLocale(String locale) {

        // Drops everything up to the first '_' and lowercases the next '_'-delimited part as
        // language; whatever follows that part is the country, case unchanged. Example: xx_FR_FR
        // becomes fr-FR. The input needs at least two '_' characters.
        String result = locale.substring(
                locale.indexOf('_') + 1, locale.length());

        result = result.substring(0, result.indexOf('_'));

        String language = result.toLowerCase();

        result = locale.substring(
                locale.indexOf('_') + 1, locale.length());

        // Recomputes the same suffix as above and keeps what follows its first '_', so xx_en_GB_x
        // yields country GB_x.
        String country = result.substring(result.indexOf('_') + 1, result.length());

        result = language + "-" + country;

        return result;
    }
}
