/*
 * Holds the code, message, name and extra message of a server error reported through
 * EdgeCommException. It is built either from a numeric code and message, or from a JSON error
 * object whose string code is translated through CODE_MAP into one of the int constants above.
 * getReturnCode then yields -1 when no code is known.
 */
package com.vallenex.android.throwables;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Object summarizing Minerva errors for thrown EdgeCommException.
 *
 */
public class EdgeCommError {

    public static final String MINERVA_ERROR = "MinervaError";
    public static final String RETURN_CODE = "code";
    public static final String MESSAGE = "message";
    public static final String ADDITIONAL_MESSAGE = "additionalMessage";
    public static final String NAME = "name";

    public final static int LOGIN_STATUS_MSG_PROVISION_PROBLEM = 1105;

    public final static int CUSTOMER_NOT_RECOGNIZED = 458;
    public static final int APP_UPDATE_REQUIRED = 1118;
    public final static int SUBSCRIBED_TO_ANOTHER_CUSTOMER = 1103;
    public final static int CRITICAL_SERVER_ERROR = 500;
    public final static int EXTERNAL_ACCOUNT_NOT_SUBSCRIBED_FOR_MINERVA = 459;
    public final static int ACCOUNT_INACTIVE = 460;
    public final static int EXTERNAL_AUTH_SERVER_UNREACHABLE = 457;
    public final static int DEVICE_INACTIVE = 1111;
    public final static int LOGIN_STATUS_AUTOPROVISION_DISABLED = 1109;
    public final static int MAX_DEVICES_REACHED = 1108;
    public final static int LOGIN_STATUS_GEO_BLOCKED = 1112;
    public final static int DEVICE_UNASSIGNED = 1113;
    public final static int PURCHASE_LIMIT_EXCEEDED = 1304;
    public static final int UNAUTHORIZED = 401;

    // IMPORTANT: Map must have a null entry, so a missing code maps to -1.
    private final static HashMap<String, Integer> CODE_MAP = new HashMap<String, Integer>();
    static {
        // Several string codes may map to the same int, as the two entries for MAX_DEVICES_REACHED
        // show.
        CODE_MAP.put("0002-1103", SUBSCRIBED_TO_ANOTHER_CUSTOMER);
        CODE_MAP.put("0002-1108", MAX_DEVICES_REACHED);
        CODE_MAP.put("0004-1107", MAX_DEVICES_REACHED);

        CODE_MAP.put("0001-1304", PURCHASE_LIMIT_EXCEEDED);

        CODE_MAP.put("0004-1105", LOGIN_STATUS_MSG_PROVISION_PROBLEM);
        CODE_MAP.put("0004-1112", LOGIN_STATUS_GEO_BLOCKED);

        CODE_MAP.put("0003-1111", DEVICE_INACTIVE);
        CODE_MAP.put("0003-1113", DEVICE_UNASSIGNED);
        CODE_MAP.put("0004-1118", APP_UPDATE_REQUIRED);

        CODE_MAP.put(null, -1);
    }

    /**
     * These defaults give a no-argument instance code -1, an empty message and name, and no
     * additional message.
     */
    private Integer returnCode = -1;
    private String message = "";
    private String name = "";

    private String additionalMessage = null;

    public EdgeCommError() {
    }

    public EdgeCommError(int code, String message) {
        // Any 5xx status collapses into CRITICAL_SERVER_ERROR, so 503 is stored as 500; other
        // codes are kept as given.
        if (code >= 500 && code < 600) {
            code = CRITICAL_SERVER_ERROR;
        }
        this.returnCode = code;
        this.message = message;
    }

    public EdgeCommError(JSONObject error) {
        this();

        if (error != null) {
            // A missing JSON code looks up the null key and gives -1; a present code that is not
            // in the map gives null, which getReturnCode turns into -1.
            returnCode = CODE_MAP.get(error.optString(RETURN_CODE, null));
            message = error.optString(MESSAGE);
            name = error.optString(NAME);
            // The null fallback keeps a missing additionalMessage distinct from an empty one,
            // whereas a missing message or name becomes an empty string.
            additionalMessage = error.optString(ADDITIONAL_MESSAGE, null);
        }
    }

    public String getName() {
        return this.name;
    }

    public int getReturnCode() {
        // Covers the null stored for an unmapped JSON code.
        return returnCode != null ? returnCode : -1;
    }

    public String getMessage() {
        return message;
    }

    public String getAdditionalInfo() {
        return additionalMessage;
    }

    public String toString() {
        return "Code: " + returnCode + " Message: " + message + " Name: " + name;
    }
}
