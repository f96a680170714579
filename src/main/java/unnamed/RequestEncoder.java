/*
 * Builds line-based text requests for the server. Each request is a version and session header,
 * one or more CMD blocks of KEY:value lines each closed by END_CMD, then an end marker.
 * buildRequest maps a method code to the append helpers that fill the body. It encodes the result
 * with DataOutputStream.writeUTF's modified UTF-8 and strips writeUTF's two-byte length. The
 * upload builders produce separate pieces with the same encoding. The session id is static, so
 * every request carries the id set last, and getClipFormat sets the static format flags as a side
 * effect.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public final class RequestEncoder implements AppCallbacks
{
    /**
     * Shared by all instances and overwritten by both the constructor and setSessionId; written
     * into the header of every request.
     */
    private static String sessionId;
    /**
     * Read once, when the class is initialised.
     */
    private static final String versionName = AppContext.getAppProperty2("MivilorVersion");

    /**
     * Both stay 0 until getClipFormats or getClipFormat has run, since only those methods assign
     * them.
     */
    public static int videoFormatFlag = 0;
    public static int audioFormatFlag = 0;

    public RequestEncoder(String sessionId)
    {
        RequestEncoder.sessionId = sessionId;
    }

    public static void setSessionId(String sessionId)
    {
        RequestEncoder.sessionId = sessionId.intern();
    }

    /**
     * The type of arg must match what the chosen case casts it to, or a ClassCastException
     * follows. Codes with no case, such as 22, 23, 28 or 31, yield just the header and end marker.
     * Codes 1 and 26 put a SET_SESSION_OPTIONS block before their own command.
     */
    public static byte[] buildRequest(int method, Object arg, String cxt)
    {
        StringBuffer body = new StringBuffer();
        appendVersionHeader(body);
        switch(method){
	        case 1:
	            appendClientInfo(body);
	            appendLogin(cxt, body, (String[])arg);
	            break;
	        case 2:
	            appendLogout(cxt,body);
	            break;
	        case 3:
	            appendGetCategories(cxt,body, (int[])arg);
	            break;
	        case 4:
	            appendInsertCollectionClip(cxt,body, (String)arg);
	            break;
	        case 5:
	            appendGetInboxItems(cxt,body);
	            break;
	        case 6:
	            appendGetClipsCollection(cxt,body);
	            break;
	        case 7:
	            appendPoll(cxt,body);
	            break;
	        case 8:
	            appendGetClipsDetails(cxt,body, (String)arg);
	            break;
	        case 9:
	            appendGetClipsDetailsList(cxt,body, (Enumeration)arg);
	            break;    
	        case 10:
	            appendGetUsersDetails(cxt,body, (String)arg);
	            break;
	        case 11:
	            appendGetUsersDetailsAll(cxt,body, (ClipList)arg);
	            break;
	        case 12:
	            appendBuddyListRequest(cxt,body);
	            break;
	        case 13:
	            appendSetUserDetails(cxt,body, (String[])arg);
	            break;
	        case 14:
	            appendRemoveBuddy(cxt, body, (String)arg);
	            break;
	        case 15:
	            appendSendInvitation(cxt, body, (String)arg);
	            break;
	        case 16:
	            appendAddBuddyApproved(cxt, body, (String[])arg);
	            break;    
	        case 17:
	            appendDeleteInboxItems(cxt, body, (String)arg);
	            break;    
	        case 18:
	            appendAddBuddyDenied(cxt, body, (String[])arg);
	            break;    
	        case 19:
	            appendSearchClips(cxt,body, (int[])arg);
	            break;    
	        case 20:
	            appendGetSpecialClips(cxt,body);
	            break;
	        case 21:
	            appendGetConfiguration(cxt, body);
	            break;
	        case 24:
	            appendRetrieveInstallation(cxt,body,(String)arg);
	            break; 
	        case 25:
	            appendDialogResult(cxt, body, (Object[])arg);
	            break;
	        case 26:
	            appendClientInfo(body);
	            appendCreateUser(cxt,body, (String[])arg);
	            break;
	        case 27:
	            appendSetPersonalBuddyClips(cxt,body, (String[])arg);
	            break;
	        case 29:
	            appendConfiguration(cxt, body, (ClipList)arg);
	            break;
	        case 30:
	            // For code 30, arg is an Object[] holding the string id and either a String[] of
	            // parameters or null.
	            String stringsRqst = (String)((Object[])arg)[0];
	            String[] params = ((Object[])arg)[1] != null ? (String[])((Object[])arg)[1] : null;
	            appendGetString(cxt, body, stringsRqst, params);
	            break;
	        case 32:
	            appendGetCountryInfo(cxt,body);
	            break;   
            default:
	            break;
        }
        appendEndMarker(body);
        
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

    try {
	        dos.writeUTF(body.toString());
	        // prefix the body with its encoded length
	        int dataLen = baos.toByteArray().length - 2;
	        baos.reset();
	        body.insert(0, "\n");
	        body.insert(0, dataLen);
	        dos.writeUTF(body.toString());
    } catch (IOException ioe) {
        // Over writeUTF's 64 KB: null, which SecureDataStream reports as a failed request.
        return null;
    }

	// Drops the two length bytes of the second writeUTF, leaving only the prefix line and body.
	byte[] bytes = new byte[baos.size() - 2];
    System.arraycopy(baos.toByteArray(), 2, bytes, 0, baos.size() - 2);

    return bytes;
    }


    /**
     * Language must have the form toLocaleTag accepts, and the same tag is sent as both client and
     * user language. CLIENT_PARTITION and CLIENT_PROPERTIES are sent only when their properties
     * are set.
     */
    private static void appendClientInfo(StringBuffer body)
    {
        appendCmd(body,"SET_SESSION_OPTIONS");
        
        String language = AppContext.getAppProperty2("Language");
        
        appendParam(body,"CLIENT_LANGUAGE",toLocaleTag(language));
        appendParam(body,"USER_LANGUAGE",toLocaleTag(language));
                
        String clientPartition = AppContext.getAppProperty2("ClientPartition");
        if (clientPartition!=null) appendParam(body,"CLIENT_PARTITION",clientPartition);
        String client = "J2ME",build=AppContext.getAppProperty2("BuildNumber");
        // BuildNumber must be set. With no '-', the full build is sent and the platform stays
        // "J2ME". With a '-', only the part before it is sent and the platform becomes a debug
        // label picked by the first matching flag bit in the order 4, 1, 8, 2, 0x20. For example
        // "512-x" with flags 6 sends version "512" and the bit-4 label, since 4 is tested before
        // 2.
        int mark = build.indexOf('-');
        if (mark > -1) {
            build= build.substring(0,build.indexOf('-'));
            client=(""
				+ (( (AppContext.getFeatureFlags()&4) != 0) ? "SonyEricssonDebug" :
				( (AppContext.getFeatureFlags()&1) != 0) ? "MotorolaDebug" :
                                ( (AppContext.getFeatureFlags()&8) != 0) ? 
				 ((AppContext.isMivilorSupported())?"SamsungDebug":"Samsung (unsupported firmware)") :
				( (AppContext.getFeatureFlags()&2) != 0) ? "NokiaDebug" :
				( (AppContext.getFeatureFlags()&0x20) != 0) ? "BlackberryDebug" :
				"unknown" ));
        }

        
        appendParam(body,"CLIENT_VERSION",build);
        appendParam(body,"CLIENT_PLATFORM",client);
        appendParam(body,"DEVICE_INFO",System.getProperty("microedition.platform"));
        // Computing the format list here also sets videoFormatFlag and audioFormatFlag.
        appendParam(body,"CLIP_FORMAT",getClipFormats());
        String clientProperties = AppContext.getAppProperty2("Mivilor-Client-Properties");
        if (clientProperties!=null) appendParam(body,"CLIENT_PROPERTIES",clientProperties);

        appendEndCmd(body);
    }

    private static void appendGetConfiguration(String cxt, StringBuffer body)
    {
        appendCmd(body, "GET_CONFIGURATION");
        appendParam(body, "CONTEXT", cxt);
        appendEndCmd(body);
    }

    /**
     * credentials[0] is the id and credentials[1] the password.
     */
    private static void appendLogin(String cxt, StringBuffer body, String[]credentials)
    {
        appendCmd(body, "LOGIN");
        appendParam(body, "CONTEXT", cxt);
        appendParam(body, "SECURITY_TYPE", "PLAINTEXT");
        appendParam(body, "ID", credentials[0]);
        appendParam(body, "PASSWORD", credentials[1]);
        appendEndCmd(body);
    }

    private static void appendLogout(String cxt, StringBuffer body)
    {
        appendCmd(body,"LOGOUT");
        appendParam(body, "CONTEXT", cxt);
        appendEndCmd(body);
    }

    /**
     * args[0] is the category id and args[1] the last-update value, both written in decimal.
     */
    private static void appendGetCategories(String cxt, StringBuffer body, int[]args)
    {
        appendCmd(body,"GET_CATEGORIES");
        appendParam(body,"CONTEXT",cxt);
        appendIntParam(body,"CATEGORY_ID",args[0]);
        appendIntParam(body,"LAST_UPDATE",args[1]);
        appendEndCmd(body);
    }

    private static void appendInsertCollectionClip(String cxt, StringBuffer body, String clipId)
    {
        appendCmd(body,"INSERT_COLLECTION_CLIP");
        appendParam(body,"CONTEXT",cxt);
        appendParam(body,"CLIP_ID",clipId);
        appendParam(body,"BEFORE_CLIP_ID","-1");
        appendEndCmd(body);
    }

    private static void appendGetInboxItems(String cxt, StringBuffer body)
    {
        appendCmd(body,"GET_INBOX_ITEMS");
        appendParam(body,"CONTEXT",cxt);
        appendIntParam(body,"PAGING_OFFSET",0);
        // The inbox request always asks for the first page, offset 0, of at most 30 items.
        appendIntParam(body,"PAGING_MAX",30);
        appendEndCmd(body);
    }

    private static void appendGetClipsCollection(String cxt, StringBuffer body)
    {
        appendCmd(body, "GET_CLIPS_COLLECTION");
        appendParam(body, "CONTEXT", cxt);
        appendEndCmd(body);
    }

    private static void appendPoll(String cxt, StringBuffer body)
    {
        appendCmd(body, "POLL");
        appendParam(body, "CONTEXT", cxt);
        appendEndCmd(body);
    }

    private static void appendGetClipsDetails(String cxt, StringBuffer body, String clipId)
    {
        appendCmd(body, "GET_CLIPS_DETAILS");
        appendParam(body, "CONTEXT", cxt);
        appendParam(body, "CLIP_ID", clipId);
        appendEndCmd(body);
    }

    /**
     * Puts all ids into one GET_CLIPS_DETAILS block, one CLIP_ID line each, and consumes the
     * enumeration; an empty one gives a block with no CLIP_ID line.
     */
    private static void appendGetClipsDetailsList(String cxt, StringBuffer body, Enumeration clipIdList)
    {
        appendCmd(body, "GET_CLIPS_DETAILS");
        appendParam(body, "CONTEXT", cxt);
        while (clipIdList.hasMoreElements()){
            String clipId = (String)clipIdList.nextElement();
            appendParam(body, "CLIP_ID", clipId);
        }
        appendEndCmd(body);
    }

    private static void appendGetUsersDetails(String cxt, StringBuffer body, String userId)
    {
        appendCmd(body, "GET_USERS_DETAILS");
        appendParam(body, "CONTEXT", cxt);
        appendParam(body, "USER_ID", userId);
        appendEndCmd(body);
    }

    /**
     * Unlike the list form above, this writes a separate GET_USERS_DETAILS block for each id,
     * taking the count from toArray and each id from elementAt.
     */
    private static void appendGetUsersDetailsAll(String cxt, StringBuffer body, ClipList userIdList)
    {
        Object[]ids=userIdList.toArray();
	    for (int i = 0; i < ids.length; i++){
            String userId = (String)userIdList.elementAt(i);
            appendGetUsersDetails(cxt, body, userId);
        }
    }

    private static void appendBuddyListRequest(String cxt, StringBuffer body)
    {
        appendCmd(body, "BUDDY_LIST_REQUEST");
        appendParam(body, "CONTEXT", cxt);
        appendEndCmd(body);
    }

    private static void appendGetCountryInfo(String cxt, StringBuffer body)
    {
        appendCmd(body,"GET_COUNTRY_INFO");
        appendParam(body,"CONTEXT",cxt);
        appendEndCmd(body);
    }

    /**
     * Leaves the UPLOAD_CLIP block open: no END_CMD, no end marker and no length-prefix line,
     * ending instead with a CONTENT line that carries length. buildClipMetadata's output ends with
     * END_CMD and the end marker.
     */
    public static byte[] buildUploadClipRequest(String cxt, String clipFileName, int length)
    {
        StringBuffer body = new StringBuffer();
        appendVersionHeader(body);
        appendCmd(body,"UPLOAD_CLIP");
        appendParam(body,"CONTEXT",cxt);

        // FILENAME is sent only when the path contains '/' and the text after the last '/', passed
        // through StringUtils.decodePercent, is non-empty; "x.3gp" alone sends none.
        int slashIndex = clipFileName.lastIndexOf('/');
        boolean isLibraryClip = false;
        String name = null;
        
	if (slashIndex > -1) {
            name = ((slashIndex > -1)
			? StringUtils.decodePercent(clipFileName.substring(slashIndex + 1))
			: null);
            isLibraryClip = name != null && !name.equals("");
	}
        if (isLibraryClip) appendParam(body,"FILENAME",name);
        appendParam(body,"MIME_TYPE","video/3gpp");
        body.append("CONTENT");
        body.append(':');
        body.append(length);
        body.append("\n");
        return encodeUtf(body.toString());
    }
    /**
     * The header and footer use the same fixed boundary, and the footer closes it with the
     * trailing "--".
     */
    public static byte[] getMultipartHeader(){
       return "-----------------------------247102927117945\r\nContent-Disposition: form-data; name=\"data\"; filename=\"rules.txt\"\r\nContent-Type: text/plain\r\n\r\n" .getBytes();
    }
    public static byte[] getMultipartFooter(){
       return "\r\n-----------------------------247102927117945--\r\n" .getBytes();
    }
    /**
     * Uses the same two-byte strip as buildRequest, but adds no length-prefix line.
     */
    private static byte[] encodeUtf(String body){
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeUTF(body.toString());
        } catch (IOException ioe) {}
        byte[] bytes = new byte[baos.size() - 2];
        System.arraycopy(baos.toByteArray(), 2, bytes, 0, baos.size()-2);
        try {
            baos.close();
            dos.close();
        } catch (Exception ex) {}
        return bytes;
    }

    /**
     * Begins with a newline and ends with END_CMD and the end marker. Title and description are
     * trimmed and dropped if then empty, while category and usage are used as given. The
     * description goes through appendStringParam, so "  hi there " becomes "DESCRIPTION:8" and
     * then "hi there" on its own line.
     */
    public static byte[] buildClipMetadata(String clipTitle, String clipDescription,
            String clipUsage, String clipCategory)
    {
        StringBuffer body = new StringBuffer();
        body.append("\n");

        if (clipTitle != null && !(clipTitle = clipTitle.trim()).equals("")) {
            appendParam(body,"TITLE",clipTitle);
        }

        if (clipDescription != null
                && !(clipDescription = clipDescription.trim()).equals("")) {
            appendStringParam(body,"DESCRIPTION",clipDescription);
        }

        if (clipCategory != null && !clipCategory.equals("")) {
            appendParam(body,"CATEGORY",clipCategory);
        }

        if (clipUsage != null && !clipUsage.equals("")) {
            appendParam(body,"USAGE",clipUsage);
        }

        appendEndCmd(body);
        appendEndMarker(body);
        return encodeUtf(body.toString());
    }

    /**
     * params needs at least three entries. The single clip id in params[0] fills all three clip
     * fields, and each group is left out when its entry is null.
     */
    private static void appendSetUserDetails(String cxt, StringBuffer body, String[] params)
    {
        appendCmd(body, "SET_USER_DETAILS");
        appendParam(body, "CONTEXT", cxt);
        if (params[0] != null){
            appendParam(body, "FORWARD_CLIP_ID", params[0]);
            appendParam(body, "BACK_CLIP_ID", params[0]);
            appendParam(body, "TONE_CLIP_ID", params[0]);
        }
        if (params[1] != null) appendParam(body, "DISPLAY_NAME", params[1]);
        if (params[2] != null) appendParam(body, "PASSWORD", params[2]);
        appendEndCmd(body);
    }

    private static void appendRemoveBuddy(String cxt, StringBuffer body, String id)
    {
        appendCmd(body, "REMOVE_BUDDY_REQUEST");
        appendParam(body, "CONTEXT", cxt);
        appendParam(body, "ID", id);
        appendEndCmd(body);
    }

    private static void appendRetrieveInstallation(String cxt, StringBuffer body, String id)
    {
        appendCmd(body, "RETRIEVE_INSTALLATION");
        appendParam(body, "CONTEXT", cxt);
        appendParam(body, "INSTALLATION_ID", id);
        appendEndCmd(body);
    }

    /**
     * args[0] is the dialog id as a String and args[1] the selection as an Integer.
     */
    private static void appendDialogResult(String cxt, StringBuffer body, Object []args)
    {
        appendCmd(body, "DIALOG_RESULT");
        appendParam(body, "CONTEXT", cxt);
        appendParam(body, "DIALOG_ID", (String)args[0]);
        appendIntParam(body, "SELECTION", ((Integer)args[1]).intValue());
        appendEndCmd(body);
    }

    private static void appendCreateUser(String cxt, StringBuffer body, String[]params)
    {
        appendCmd(body,"CREATE_USER");
        appendParam(body,"CONTEXT",cxt);
        appendParam(body,"PHONE_NUMBER", params[0]);
        appendParam(body,"DISPLAY_NAME",params[1]);
        appendParam(body,"PASS",params[2]);
        appendEndCmd(body);
    }

    /**
     * params[0] is the buddy id, and params[1] fills both the forward and back clip fields.
     */
    private static void appendSetPersonalBuddyClips(String cxt, StringBuffer body, String[]params)
    {
        appendCmd(body,"SET_PERSONAL_BUDDY_CLIPS");
        appendParam(body,"CONTEXT",cxt);
        appendParam(body,"BUDDY_ID", params[0]);
        appendParam(body,"FORWARD_CLIP_ID", params[1]);
        appendParam(body,"BACK_CLIP_ID", params[1]);
        appendEndCmd(body);
    }

    private static void appendSendInvitation(String cxt, StringBuffer body, String phoneNumber)
    {
        appendCmd(body, "SEND_INVITATION");
        appendParam(body, "CONTEXT", cxt);
        appendParam(body, "TO_PHONE_NUMBER", phoneNumber);
        appendEndCmd(body);
    }

    /**
     * Sends two command blocks in one request, the approval and a DELETE_INBOX_ITEMS for the item
     * id in params[1]; the denied form below does the same.
     */
    private static void appendAddBuddyApproved(String cxt, StringBuffer body, String[]params)
    {
        appendCmd(body, "ADD_BUDDY_APPROVED");
        appendParam(body, "CONTEXT", cxt);
        appendParam(body, "REQUESTOR_ID", params[0]);
        appendEndCmd(body);
        appendDeleteInboxItems(cxt, body, params[1]);
    }

    private static void appendAddBuddyDenied(String cxt, StringBuffer body, String[]params)
    {
        appendCmd(body, "ADD_BUDDY_DENIED");
        appendParam(body, "CONTEXT", cxt);
        appendParam(body, "REQUESTOR_ID", params[0]);
        appendEndCmd(body);
        appendDeleteInboxItems(cxt, body, params[1]);
    }

    private static void appendDeleteInboxItems(String cxt, StringBuffer body, String itemId)
    {
        appendCmd(body, "DELETE_INBOX_ITEMS");
        appendParam(body, "CONTEXT", cxt);
        appendParam(body, "ITEM_ID", itemId);
        appendEndCmd(body);
    }

    /**
     * args holds, in order, the category, paging offset and paging maximum.
     */
    private static void appendSearchClips(String cxt, StringBuffer body, int []args)
    {
        appendCmd(body, "SEARCH_CLIPS");
        appendParam(body,"CONTEXT",cxt);
        appendIntParam(body,"CATEGORY",args[0]);
        appendIntParam(body,"PAGING_OFFSET",args[1]);
        appendIntParam(body,"PAGING_MAX",args[2]);
        appendEndCmd(body);
    }

    private static void appendGetSpecialClips(String cxt, StringBuffer body)
    {
        appendCmd(body, "GET_SPECIAL_CLIPS");
        appendParam(body, "CONTEXT", cxt);
        appendEndCmd(body);
    }

    /**
     * Adds one PARAM line per entry, in array order; a null array adds none.
     */
    private static void appendGetString(String cxt, StringBuffer body, String stringId, String[] parameters)
    {
        appendCmd(body,"GET_STRING");
        appendParam(body,"CONTEXT",cxt);
        appendParam(body, "ID", stringId);
        if (parameters != null) {
            for(int i=0; i<parameters.length; i++) {
                appendParam(body, "PARAM", parameters[i]);
            }
        }
        appendEndCmd(body);
    }

    /**
     * NUM_PROPERTIES is taken from the size field, while the PROPERTY lines come from toArray, one
     * per element.
     */
    private static void appendConfiguration(String cxt, StringBuffer body, ClipList properties)
    {
        appendCmd(body, "CONFIGURATION");
        appendParam(body, "CONTEXT", cxt);
        body.append("TYPE");
        body.append(':');
        body.append("DEVICE_SETTINGS");
        body.append("\n");
        body.append("NUM_PROPERTIES");
        body.append(':');
        body.append(properties.size);
        body.append("\n");
        Object[]settings=properties.toArray();
	    for (int i = 0; i < settings.length; i++){
            appendParam(body, "PROPERTY", (String)settings[i]);
        }
        appendEndCmd(body);
    }

    /**
     * Every request and every upload header starts with these two lines, using the static version
     * and session id.
     */
    private static void appendVersionHeader(StringBuffer body)
    {
        body.append("MIVILOR_VERSION");
        body.append(':');
        body.append(versionName);
        body.append("\n");
        body.append("SESSION_ID");
        body.append(':');
        body.append(sessionId);
        body.append("\n");
    }

    private static void appendEndMarker(StringBuffer body)
    {
        body.append("END_MIVILOR");
        body.append("\n");
    }

    private static void appendCmd(StringBuffer body, String cmd)
    {
        body.append("CMD");
        body.append(':');
        body.append(cmd);
        body.append("\n");
    }

    private static void appendEndCmd(StringBuffer body)
    {
        body.append("END_CMD");
        body.append("\n");
    }

    /**
     * Writes the value's length in chars on the key line and the value on the next line. A reader
     * can therefore take a value containing newlines or colons by count.
     */
    private static void appendStringParam(StringBuffer body, String key, String value)
    {
        body.append(key);
        body.append(':');
        body.append(value.length());
        body.append("\n");
        body.append(value);
        body.append("\n");
    }

    /**
     * Writes KEY:value on one line with no escaping, so a value must not contain a newline or it
     * would split into two lines.
     */
    private static void appendParam(StringBuffer body, String key, String value)
    {
        body.append(key);
        body.append(':');
        body.append(value);
        body.append("\n");
    }

    private static void appendIntParam(StringBuffer body, String key, int value)
    {
        appendParam(body,key,String.valueOf(value));
    }

    /**
     * Joins seven tokens with spaces in the order 3, 1, 6, 2, 4, 5, 7. audioFormatFlag is set to 1
     * before types 4 and 5, so it ends at 3 only if type 5 matches. With flags 0, width 176 and no
     * Series8 device this gives "3gp_176_144 png_70_60 jpg_176_144 3gp_176_144_pr4 3gp_176_144
     * 3gp_176_144". The double space comes from type 5 returning "", and both flags end at 1.
     */
    private static String getClipFormats()
    {
        StringBuffer buf = new StringBuffer(getClipFormat(3)).append(' ');
        buf.append(getClipFormat(1)).append(' ');
        buf.append(getClipFormat(6)).append(' ');
        buf.append(getClipFormat(2)).append(' ');
        audioFormatFlag = 1;
        buf.append(getClipFormat(4)).append(' ');
        buf.append(getClipFormat(5)).append(' ');
        buf.append(getClipFormat(7));
        return buf.toString();
    }

    /**
     * Returns the server token for one clip type. The result is "" for an unknown type, and for
     * type 5 when neither flag bit 1 nor bit 8 is set.
     */
    public static String getClipFormat(int clipType)
    {
        switch (clipType) {
        case 1:
            return "png_70_60";
        case 2:
            return "3gp_176_144_pr4";
        case 3:
        if ((AppContext.getFeatureFlags() & 2) != 0){
			return ("mp4_176_144");
        }else{
            return ("3gp_176_144");
        }
        case 4:
            // Any set bit of mask 0x101 selects the gif token, with the size chosen by whether the
            // display is wider than 180, and sets videoFormatFlag to 2; otherwise it is 1.
            if ((AppContext.getFeatureFlags() & 0x101) != 0) {
               videoFormatFlag = 2;
               return "gif_"+(AppContext.getDisplayWidth() > 180 ? "210_280" : "176_144")+"_pr3";
            } else {
               videoFormatFlag = 1;
               return ("3gp_176_144");
            }
        case 5:
            if ((AppContext.getFeatureFlags() & 9) != 0) {
                audioFormatFlag = 3;
                return "mp3_0_0";
            }
            break;
        case 6:
            return (AppContext.getDisplayWidth() > 200) ? "jpg_240_180" : "jpg_176_144";
        case 7:
            // A Series8 device gets two tokens joined by a space; otherwise the result is the same
            // as type 4, and videoFormatFlag is set again.
            return (AppContext.isSeries8Device()) ? ("mp4_176_144_pr6_audio2")+" "+("mp4_176_144_pr8_audio2") :
                                                    getClipFormat(4);
        default:
            break;
        }
        return "";
    }

    /**
     * Drops everything up to the first '_', lowercases the text up to the next '_' as the language
     * and keeps the rest, in its own case, as the country. So "app_EN_US" gives "en-US". Input
     * with fewer than two underscores makes substring throw.
     */
    public static String toLocaleTag(String language)
    {
	String locale=language.substring(language.indexOf('_') + 1, language.length());
	String lang = locale.substring(0,locale.indexOf('_')).toLowerCase();
	String country = locale.substring(locale.indexOf('_') + 1, locale
				.length());
        return lang+"-"+country;
    }
}
