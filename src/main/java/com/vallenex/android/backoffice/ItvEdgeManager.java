/*
 * Wraps the HTTP API of a single edge server for login, content browsing, EPG, bookmarks,
 * purchases, recordings and thumbnails. Every request URL is built from the edge address fixed at
 * construction plus the service prefix, and goes out through the injected EdgeCommunicator.
 * Callers must run doLogin first. It stores the device data and credentials, runs the follow call
 * that fills the session data, sets the static API level, starts the keep-alive chain and loads
 * the root list. Later calls read that root list and API level to pick endpoints and formats. List
 * responses are unwrapped from "contents"/"content" into a JSONArray, and paging counters are kept
 * per URL in a synchronized map.
 */
package com.vallenex.android.backoffice;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseIntArray;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Communicator.HttpResponse;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.VersionNumber;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as a Singleton when constructed, but several fields are static (API level,
 * device data, follow response, keep-alive handler, boot parameters), so the most recently
 * constructed and logged-in instance sets them for all callers.
 */
public class ItvEdgeManager implements Singleton {
    private static final String TAG = ItvEdgeManager.class.getSimpleName();

    /**
     * The ##REGION_ID## placeholder is replaced in getDefaultBrandingAddress. The result is
     * appended straight to the edge host, with no port and no service prefix.
     */
    public static final String DEFAULT_BRANDING_URI = "/download/theme/##REGION_ID##/Android/Android_Theme.zip";
    public static final String DEFAULT_PROMO_URI = "/promoted/promoted.json";
    public static final int SSL_TUNNEL_PORT = 4447;
    public static final int DEFAULT_HTTPS_PORT = 4446;
    public static final int DEFAULT_HTTP_PORT = 7780;


    /**
     * Four hours, that is 14,400,000 ms, between the end of one successful keep-alive request and
     * the start of the next.
     */
    private static final long KEEP_ALIVE_PERIOD = TimeUnit.HOURS.toMillis(4);
    /**
     * The order here sets the order of getRootSearchables results: VOD roots come before live TV
     * roots.
     */
    private static final ItvObjectType[] SEARCHABLE_TYPES = {ItvObjectType.VOD, ItvObjectType.LIVE_TV};
    /**
     * XML body used only for bookmarks at API level SERVER_57 or higher on non-ASSET playables.
     * The ##URI## and ##POSITION## placeholders are replaced with the playable's URI and position.
     */
    private static final String BOOKMARK_BODY = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
            "<BookmarkContentInput>" +
            "<content>##URI##</content>" +
            "<position>##POSITION##</position>" +
            "</BookmarkContentInput>";

    // Search
    protected static final String PARAM_SEARCH = "searchText";
    protected static final String PARAM_PAGE = "page";
    protected static final String PARAM_SIZE = "size";
    protected static final String PARAM_RESTRICTED = "restricted";
    protected static final String PARAM_SHOW_ADULT = "showAdultContent";
    protected static final String PARAM_DATE_FROM = "dateFrom";
    protected static final String PARAM_CUTV_DATE_FROM = "ctvDateFrom";
    protected static final String PARAM_DATE_TO = "dateTo";

    /**
     * REQUEST_PAGE_SIZE is the size parameter of every paged request. REQUEST_PAGE_SIZE_ALL is the
     * default size for getAll, which fetches a whole child list in one request.
     */
    public static final int REQUEST_PAGE_SIZE = 50;
    public static final int REQUEST_PAGE_SIZE_ALL = 2000;

    /**
     * Stays SERVER_54 until a successful follow calls setApiLevel. Because it is static, it is
     * shared by all instances.
     */
    private static int apiLevel = ItvEdgeManager.SERVER_54;
    /**
     * The levels are ordered integers, so the code can compare them with >= and < to mean "this
     * server version or newer".
     */
    public static final int SERVER_54 = 1;
    public static final int SERVER_56 = 2;
    public static final int SERVER_57 = 3;
    public static final int SERVER_60 = 4;

    /**
     * Time of the last resetPagingForSearch call. Live TV search pages send it as dateFrom; it is
     * 0 if no reset has happened yet.
     */
    private static long mLastSearchTimeStamp;
    /**
     * Set by doLogin before any request is made. followLogin, getMSCSToken and getAccountData
     * serialize it as the device payload.
     */
    public static DeviceFollowData deviceData;


    /**
     * These three are assigned only after the login call returns a code below 400. getAccountData
     * and the ASQ purchase URL read them, so they are null before that.
     */
    private String accountId;
    private String password;
    private SessionDataManager.UsernameType type;


    // =============== ASQ Params ===============================
    protected static final String ASQ_GET_BOOTPARAMS = "/dataservices/servlet/clientQuery";
    protected static final String ASQ_PURCHASE_VOD = "/dataservices/servlet/clientQuery";
    protected static final String ASQ_PARAM_ACTION = "action";
    protected static final String ASQ_PURCHASE_BUNDLE = "/dataservices/servlet/clientQuery";
    protected static final String ASQ_PARAM_ACCOUNT_ID = "AccountID";
    protected static final String ASQ_PARAM_ASSEST_ID = "AssetID";
    protected static final String ASQ_PARAM_SHARE_FLAG = "ShareFlag";
    protected static final String ASQ_PARAM_PRICE = "Price";
    protected static final String ASQ_PARAM_DEVICE_ID = "DeviceID";
    protected static final String ASQ_PARAM_MAC_ADDRESS = "MacAddress";
    protected static final String ASQ_PARAM_STB_MODEL = "StbModel";

    /**
     * Tags searched for in the boot-parameter response by getASQParam. The text after each tag, up
     * to a space or double quote, becomes the value.
     */
    protected static final String CAS_SERVER_TAG = "-casrv=";
    protected static final String CAS_NAME_TAG = "-casname=";
    protected static final String PURCHASE_ALLOWED_TAG = "-purchaseallowed=";
    protected static final String WIDEVINE_BASE_URL_TAG = "-wvbaseurl=";
    /**
     * Filled by parseASQGetBootParams during doLogin, and only when the device data names an MW
     * argument type. Otherwise they keep these defaults.
     */
    public static String CAS_SERVER = null;
    public static String CAS_NAME = null;
    public static boolean FREE_PURCHASE_ALLOWED = true;
    public static boolean PURCHASE_ALLOWED = false;
    public static String WIDEVINE_BASE_URL = null;


    /**
     * Prefix between the edge address and every /api path. The ASQ queries skip it and use the
     * bare edge address.
     */
    protected static final String SERVICE = "/xtv-ws-client";
    protected static final String LOGIN = "/api/login/auth";
    protected static final String FOLLOW = "/api/login/follow";
    protected static final String ACCOUNTS = "/api/userdata/customerByMac";
    protected static final String SUBSCRIBE = "/api/user/device/subscribe";
    protected static final String GET_NEW_TOKEN = "/api/login/token";
    protected static final String TRACKING_INFO = "/api/user/stats/ins";
    protected static final String ROOT = "/api/content/list";
    protected static final String PURCHASE = "/api/content/purchase";
    protected static final String KEEP_ALIVE = "/resources/keepAlive.html";
    protected static final String GET_RECORDING_TASKS_INFO = "/api/rs/rec_tasks/list";
    protected static final String GET_RECORDING_ASSETS_INFO = "/api/recording/list";
    protected static final String GET_DEVICE_VUID = "/api/multirights/devices";

    /**
     * Query suffix for the pre-6.0 thumbnail URL: base + "?width=W&height=H".
     */
    protected static final String THUMBNAIL_WIDTH = "?width=";
    protected static final String THUMBNAIL_HEIGHT = "&height=";

    /**
     * BOOKMARK gets the content ID and position substituted into the path. BOOKMARK_57 takes the
     * position in an XML body instead, and BOOKMARK_GET reads a stored position back.
     */
    protected static final String BOOKMARK = "/api/user/bookmark/##CONTENT_ID##/##POSITION##";
    protected static final String BOOKMARK_57 = "/api/user/bookmarkcontent";
    protected static final String BOOKMARK_GET = "/api/user/bookmark/##CONTENT_ID##";

    /**
     * Scheme, host and port built once by makeAddress. It is empty when no IP was given, which
     * makes every derived URL relative and invalid for java.net.URL.
     */
    private final String edgeUrl;
    private final EdgeCommunicator communicator;
    private final SessionDataManager sessionDataManager;
    private final BrandingDataManager brandingDataManager;

    /**
     * startTime and epgRequestTime both start at construction time. A follow with reverse EPG
     * moves startTime earlier, and getReverseEpg fetches the span between the two.
     */
    private long startTime;
    private long epgRequestTime;
    private String edgeIp;
    private String edgePort;
    private boolean https;
    /**
     * Static, so constructing a new manager replaces the handler. The old handler's pending
     * message still fires and calls back into its own weakly held instance.
     */
    private static KeepAliveHandler keepAlive;

    /**
     * Set by getRoot() during followLogin, or lazily by getRoot(type) off the main thread. It
     * stays null until one of them succeeds.
     */
    private ItvList<ItvRootObject> rootList;
    protected static JSONObject followResponse;

    private ItvFusionApp mContext;

    /**
     * Maps a URL string's hashCode to the next page number to request. Access is synchronized on
     * the map because paging calls may come from several threads.
     */
    private SparseIntArray mHash;
    /**
     * Parsed from the bundled multibrowse.json asset in the constructor. It stays null if the
     * asset is missing or is not valid JSON.
     */
    private JSONObject multibrowseJSON;

    /**
     * Builds the edge URL from the address parts and reads the bundled multibrowse asset.
     * KeepAliveHandler uses the no-argument Handler constructor, which binds to the calling
     * thread's Looper, so this must run on a thread that has one (for example the main thread).
     */
    public ItvEdgeManager(Context context, String edgeIp, String edgePort, boolean https, EdgeCommunicator communicator,
                          SessionDataManager sessionDataManager, BrandingDataManager brandingDataManager)
    {
        // Only the application context is used from here on. The cast below requires the
        // application to be an ItvFusionApp.
        context = context.getApplicationContext();
        this.edgeUrl = makeAddress(edgeIp, edgePort, https);
        keepAlive = new KeepAliveHandler(this);
        this.communicator = communicator;
        this.sessionDataManager = sessionDataManager;
        this.brandingDataManager = brandingDataManager;
        startTime = System.currentTimeMillis();
        epgRequestTime = startTime;

        this.edgeIp = edgeIp;
        this.edgePort = edgePort;
        mHash = new SparseIntArray();
        mContext = (ItvFusionApp) context.getApplicationContext();

        this.https = https;

        // Reads the whole asset into a buffer sized by available() and decodes it as UTF-8. Any
        // I/O or JSON failure is logged and leaves multibrowseJSON null instead of failing
        // construction.
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open("multibrowse.json");
            int size = inputStream.available();
            byte[] buff = new byte[size];
            inputStream.read(buff);
            String json = new String(buff, "UTF-8");
            multibrowseJSON = new JSONObject(json);
            ItvLog.d(TAG, multibrowseJSON.toString());
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        }
        // Announced last, so the singleton registry only sees a fully initialised instance.
        ItvFusionApp.onSingletonInstantiated(this);
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }

    private URL getURL(String str, Map<String, Object> params) throws UnsupportedEncodingException, MalformedURLException {
        if (params != null && params.size() > 0) {
            StringBuilder buf = new StringBuilder(str);
            // Uses '&' when the base already carries a query, so existing parameters are kept.
            buf.append(str.contains("?") ? '&' : '?');
            for (Map.Entry<String, Object> param : params.entrySet()) {
                String key = param.getKey();
                Object value = param.getValue();
                if (value == null) {
                    continue;
                }
		        // Each pair ends with '&'. Entries with null values are skipped entirely, not sent
		        // as "key=null".
		        buf.append(Uri.encode(key)).append('=').append(Uri.encode(String.valueOf(value))).append('&');
            }
            // Removes the final separator. If every value was null, this removes the '?' or '&'
            // added above, so the string comes back as it started.
            buf.deleteCharAt(buf.length() - 1);
            str = buf.toString();
        }
        ItvLog.d(TAG, "getUrl(): " + str);
        return new URL(str);
    }

    private HttpResponse get(URL url, Map<String, String> params) throws IOException {
        return communicator.get(url, params);
    }

    private HttpResponse post(URL url, Map<String, String> params, String obj) throws IOException {
        return communicator.post(url, params, obj);
    }

    private HttpResponse login(URL url, Map<String, String> params, Map<String, String> data) throws IOException {
        return communicator.login(url, params, data);
    }

    public static String makeAddress(String ip, String port, boolean https) {
        return ip != null && !ip.isEmpty() ?
                ((https ? "https://" : "http://") + ip + ":" + port) : "";
    }

    protected String getAddress() {
        return edgeUrl;
    }

    protected URL getBulkAddress(ItvRootObject rootObject) throws UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + rootObject.getItemBulk(), null);
    }

    protected URL getLoginAddress() throws UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + LOGIN, null);
    }

    protected URL getFollowAddress() throws UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + FOLLOW, null);
    }

    protected URL getAccountsAddress() throws UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + ACCOUNTS, null);
    }

    protected URL getSubscribeAddress() throws UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + SUBSCRIBE, null);
    }

    protected URL getNewTokenAddress() throws UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + GET_NEW_TOKEN, null);
    }

    protected URL getTrackingAddress() throws UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + TRACKING_INFO, null);
    }

    /**
     * Base for almost every endpoint: edge address + "/xtv-ws-client".
     */
    protected String getServiceAddress() {
        return getAddress() + SERVICE;
    }

    protected URL getRootAddress() throws UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + ROOT, null);
    }

    protected URL getKeepAliveAddress() throws UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + KEEP_ALIVE, null);
    }

    protected URL getPurchaseAddress() throws UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + PURCHASE, null);
    }

    protected URL getBulkGetAddress(ItvRootObject rootObject) throws UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + rootObject.getListBulk(), null);
    }

    protected URL getRecordingTasksInfoAddress() throws UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + GET_RECORDING_TASKS_INFO, null);
    }

    protected URL getRecordingAssetsInfoAddress() throws UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + GET_RECORDING_ASSETS_INFO, null);
    }

   	/**
   	 * Turns alternating key, value arguments into a map, with keys converted by String.valueOf.
   	 * For example, ("a", 1, "b", null) gives {a=1, b=null}, and getURL later drops b. An odd count
   	 * throws IllegalArgumentException.
   	 */
   	private Map<String, Object> makeParams(Object... values) {
        int length = values.length;
        if (length % 2 != 0) {
            throw new IllegalArgumentException("Keys and Values array must even number of elements");
        }
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < length; i += 2) {
            params.put(String.valueOf(values[i]), values[i + 1]);
        }
        return params;
    }
    // ===========================================ASQ==========================================

    private URL getASQPurchaseAddress(ItvObjectType type, String assetID, boolean share, double price) throws UnsupportedEncodingException, MalformedURLException {
        // Builds the ASQ purchase query for ASSET (action PurchaseVOD) or BUNDLE (action
        // PurchaseVODBundle). It returns null for any other type. The share flag becomes "Y" or
        // "N", and the stored accountId plus the session's device ID and MAC address are added.
        String shareFlag = share?"Y":"N";
        boolean isVOD = type==ItvObjectType.ASSET;
        URL url = null;
        switch (type){
            case ASSET:
            case BUNDLE:
                Map<String, Object> props = makeParams(ASQ_PARAM_ACTION, isVOD?"PurchaseVOD":"PurchaseVODBundle",
                        ASQ_PARAM_ACCOUNT_ID, accountId, ASQ_PARAM_ASSEST_ID, assetID, ASQ_PARAM_SHARE_FLAG, shareFlag,
                        ASQ_PARAM_PRICE, price, ASQ_PARAM_DEVICE_ID, sessionDataManager.getDeviceId(),
                        ASQ_PARAM_MAC_ADDRESS, sessionDataManager.getMacAddress());
                String service = isVOD? ASQ_PURCHASE_VOD : ASQ_PURCHASE_VOD;
                // ASQ queries go to the bare edge address, without the service prefix.
                url = getURL(getAddress() + service, props);
                break;
        }
        return url;
    }


	/**
	 * Returns a String, not a URL. This is also the key used for search paging counters, without
	 * any query part.
	 */
	protected String getSearchAddress(ItvRootObject rootObject) {
        return getServiceAddress() + rootObject.getSearch();
    }
    public String getBrandingAddress(String uri) {
        return getServiceAddress() + uri;
    }

    public String getDefaultBrandingAddress(String region) {
        return https ? "https://" + edgeIp + DEFAULT_BRANDING_URI.replace("##REGION_ID##", region)
                : "http://" + edgeIp + DEFAULT_BRANDING_URI.replace("##REGION_ID##", region);
    }

    public String getPromoAddress(String uri) {
        return getServiceAddress() + uri;
    }

    public String getDefaultPromoAddress(String region) {
        return "http://" + edgeIp + DEFAULT_PROMO_URI;
    }

    /**
     * GET query with action=GetBootParameters and the STB model, sent to the bare edge address.
     */
    private URL getASQGetBootParamsAddress(String stbModel) throws UnsupportedEncodingException, MalformedURLException {
        return getURL(getAddress() + ASQ_GET_BOOTPARAMS, makeParams(ASQ_PARAM_ACTION, "GetBootParameters",
                                    ASQ_PARAM_STB_MODEL, stbModel));
    }

    /**
     * Overwrites all four static boot values on every call, so a tag missing from this response
     * resets its value to null. For PURCHASE_ALLOWED, Boolean.valueOf is true only for "true" in
     * any case; null or anything else gives false.
     */
    private boolean parseASQGetBootParams(String responseString) {
        ItvLog.d(TAG, "GET_MW_ARGS: " + responseString);
        CAS_SERVER = getASQParam(responseString, CAS_SERVER_TAG);
        CAS_NAME = getASQParam(responseString, CAS_NAME_TAG);
        PURCHASE_ALLOWED = Boolean.valueOf(getASQParam(responseString, PURCHASE_ALLOWED_TAG));
        WIDEVINE_BASE_URL = getASQParam(responseString, WIDEVINE_BASE_URL_TAG);
        return true;
    }

    /**
     * Returns the text after the tag and up to the end marker, or null. For example, in
     * `x="-casrv=c1 -casname=N1"`, "-casrv=" ends at the following space and gives "c1", and
     * "-casname=" has no later space, so it ends at the quote and gives "N1".
     */
    private String getASQParam(String bootParams, String param) {
        String value = null;
        int index = bootParams.indexOf(param);
        if(index!=-1){
            int endIndex = bootParams.indexOf(" ", index);
            // The end is the nearer of the next space and the next double quote. When no quote
            // follows the tag, this test also sets endIndex to -1, so no value is returned.
            if (endIndex == -1 || bootParams.indexOf("\"", index) < endIndex) {
                endIndex = bootParams.indexOf("\"", index);
            }
            if (endIndex != -1) {
                value = bootParams.substring(param.length() + index, endIndex);
            }
        }
        ItvLog.d(TAG, String.format("ASQBoot param %s: %s", param, value));
        return value;
    }

    /**
     * Any code of 400 or more logs the body and returns false. Otherwise the body is parsed into
     * the static boot fields. Network errors propagate to doLogin.
     */
    private boolean getASQBootParams(String stbModel) throws IOException {
        boolean status = true;
        HttpResponse response;
        URL asq = getASQGetBootParamsAddress(stbModel);
        response = get(asq, null);
        if (response.code >= 400) {
            ItvLog.d(TAG, "ASQ get bootparams Error: " + response.code);
            ItvLog.d(TAG, response.read());
            status = false;
        }
        else{
            String responseString = response.read();
            status = parseASQGetBootParams(responseString);
        }
        return status;
    }


    // ===========================================ASQ==========================================

    private boolean doAutoLogin() throws IOException, EdgeCommException {
        // Calls ItvFusionApp.emergencyRelease and always returns false. Callers that retry after a
        // 403 therefore never repeat the request, and the 403 then falls through to their ordinary
        // error handling.
        ItvFusionApp.emergencyRelease();
        return false;
    }

    /**
     * The login sequence is: store the device data, POST the credentials, optionally fetch ASQ
     * boot parameters, keep the credentials, then run followLogin. A code of 400 or more on the
     * login call throws before anything but deviceData has changed.
     */
    public void doLogin(String accountId, String password,
                        SessionDataManager.UsernameType type, DeviceFollowData deviceData,
                        boolean allowResubscribe) throws EdgeCommException, IOException {
        // Stored first because followLogin serializes it as its payload. mwArgType must be
        // non-null, since equals is called on it below.
        ItvEdgeManager.deviceData = deviceData;
        String mwArgType = deviceData.getMwArgType();

        URL login = getLoginAddress();
        Map<String, String> data = new HashMap<String, String>();
        data.put("accountId", accountId);
        data.put("password", password);
        data.put("type", type.value);
        HttpResponse response = login(login, null, data);
        if (response.code >= 400){
            EdgeCommError error = makeError(response.code, response.read());
            throw new EdgeCommException(error);
        }
        else{
            // An empty MW argument type skips the ASQ step. The boot-parameter result is not
            // checked, so its failure does not stop the login.
            if(!mwArgType.equals("")){
                getASQBootParams(mwArgType);
            }
            // Credentials and username type are kept only after a successful login response.
            // getAccountData relies on type being non-null to know a login happened.
            this.accountId = accountId;
            this.password = password;
            this.type = type;
            followLogin(allowResubscribe);
        }
    }

    /**
     * Returns the "customerInfo" object for the device. A code other than 200 throws with that
     * code. An unparsable body, or one without customerInfo, is logged and gives null, as does a
     * null response.
     */
    public JSONObject doWSGetAccounts(String deviceName) throws EdgeCommException, IOException {
        // The device name is appended to the URL string as-is, without URL encoding.
        String url = getAccountsAddress() + "/" + deviceName;
        URL accounts = getURL(url, null);
        JSONObject responseJSON = null;
        HttpResponse response = get(accounts, null);
        if (response != null) {
            if (HttpURLConnection.HTTP_OK != response.code){
                ItvLog.w(TAG, "doWSGetAccounts failed!");
                throw new EdgeCommException(response.code);
            }
            else {
                String responseString = response.read();
                ItvLog.d(TAG, responseString);
                try {
                    responseJSON = (new JSONObject(responseString)).getJSONObject("customerInfo");
                } catch (JSONException e) {
                    ItvLog.e(TAG, "Problem retrieving accounts! " + e.toString());
                }
            }
        }
        return responseJSON;
    }

    /**
     * Prefers the server's structured error under "MinervaError" in a JSON body. If the body is
     * not JSON, the error carries the HTTP code and the parser's message instead.
     */
    private static EdgeCommError makeError(int httpCode, String data) {
        EdgeCommError e;
        try {
            JSONObject json = new JSONObject(data);
            e = new EdgeCommError(json.optJSONObject("MinervaError"));
        } catch (JSONException parse) {
            e = new EdgeCommError(httpCode, parse.toString());
        }
        return e;
    }
    
    /**
     * POSTs the device data to the follow endpoint. A 412 means the device must subscribe: with
     * resubscription allowed it POSTs subscribe and then retries follow; without it, it throws
     * error 1109. Only a final 200 is accepted. It then updates the session data and API level,
     * restarts keep-alive and loads the root list; any other code throws.
     */
    protected void followLogin(boolean allowResubscribe) throws EdgeCommException, IOException {
        URL follow = getFollowAddress();
        Map<String, String> params = new HashMap<String, String>();
        params.put("Accept", "application/json");
        params.put("Content-Type", "application/json");
        String payload = deviceData.toJSON().toString();
        ItvLog.dJson(TAG, "DEVICE_DATA", payload);
        HttpResponse response = post(follow, params, payload);
        String responseString = response.read();
        // The 412 branch replaces response and responseString, so the 200 check below looks at
        // whichever call ran last.
        if (response.code == 412) {
            // Need to subscribe
            if (!allowResubscribe) {
                throw new EdgeCommException(new EdgeCommError(1109, responseString.toString()));
            } else {
                ItvLog.d(TAG, "SUBSCRIBING");
                URL url = getSubscribeAddress();
                response = post(url, params, payload);
                responseString = response.read();
                // Follow is repeated only after subscribe returns 200. A subscribe code other than
                // 200 or 412 is left in response and fails the 200 check below.
                if (response.code == 200) {
                    response = post(follow, params, payload);
                    responseString = response.read();
                } else if (response.code == 412) {
                    throw new EdgeCommException(makeError(response.code, responseString));
                }
            }
        } else if (response.code == 403) {
            throw new EdgeCommException(makeError(response.code, responseString));
        }

        // Steps after a 200 run in a fixed order. The follow JSON goes to the session data before
        // setApiLevel reads the server version, and the reverse-EPG start is computed after that.
        // For example, with epgRequestTime T and a one-day span, startTime becomes T - 86,400,000.
        if (response.code == 200) {
            try {
                followResponse = new JSONObject(responseString);
                sessionDataManager.onFollowCompleted(followResponse);
                setApiLevel();
                if (sessionDataManager.hasReverseEpg()) {
                    // Moves the start of the reverse EPG window back. Each successful follow
                    // measures it from epgRequestTime, so the span does not grow.
                    startTime = epgRequestTime - sessionDataManager.getReverseEpgMillis();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Removing any pending keep-alive message before starting a new request stops repeated
            // follows from running parallel four-hour chains on the same handler.
            stopKeepAlive();
            sendKeepAlive();
            getRoot();
        } else {
            throw new EdgeCommException(makeError(response.code, responseString));
        }
    }

    /**
     * Maps the session's server version to an API level. For example, "5.7b" loses its letters to
     * "5.7" and gives SERVER_57, "6.1" gives SERVER_60, "5.5" gives SERVER_54, and a version that
     * VersionNumber rejects falls back to SERVER_60.
     */
    private void setApiLevel() {
        String version = sessionDataManager.getServerVersion();
        try {
            // remove letters
            VersionNumber versionNumber = new VersionNumber(version.replaceAll("[a-zA-Z]", ""));
            if (versionNumber.equalOrGreaterThan(new VersionNumber("6.0"))) {
                apiLevel = SERVER_60;
            } else if (versionNumber.equalOrGreaterThan(new VersionNumber("5.7"))) {
                apiLevel = SERVER_57;
            } else if (versionNumber.equalOrGreaterThan(new VersionNumber("5.6"))) {
                apiLevel = SERVER_56;
            } else {
                apiLevel = SERVER_54;
            }
        } catch (NumberFormatException e) {
            apiLevel = SERVER_60;
            ItvLog.w(TAG, String.format("Cant parse server version '%s'", version), e);
        }
    }

    /**
     * POSTs the static device data to the token endpoint and returns followUp.multiscreenData. Any
     * code other than 200, missing keys or I/O failure is logged and gives null rather than an
     * exception.
     */
    public JSONObject getMSCSToken() throws IOException {
        JSONObject multiscreenData = null;
        URL followUp = getNewTokenAddress();
        Map<String, String> params = new HashMap<String, String>();
        params.put("Accept", "application/json");
        params.put("Content-Type", "application/json");

        try {
            ItvLog.d("TOKEN_DATA", ItvEdgeManager.deviceData.toString());
            String payload = ItvEdgeManager.deviceData.toJSON().toString();
            HttpResponse response = post(followUp, params, payload);
            String responseString = response.read();
            if (response.code == 200) {
                JSONObject responseJSON = new JSONObject(responseString);
                multiscreenData = responseJSON.getJSONObject("followUp").getJSONObject("multiscreenData");
            } else {
                ItvLog.w(TAG, "getMSCSToken " + response.code);
            }
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }
        return multiscreenData;
    }

    /**
     * POSTs the tracking JSON and returns the raw response body. Any code other than 200 throws
     * with that code.
     */
    public String sendTrackingInfo(JSONObject trackingInfo) throws EdgeCommException, IOException {
        String responseString;
        URL followUp = getTrackingAddress();
        Map<String, String> params = new HashMap<String, String>();
        params.put("Accept", "application/json");
        params.put("Content-Type", "application/json");
        String payload = trackingInfo.toString();
        HttpResponse response = post(followUp, params, payload);
        responseString = response.read();
        if (response.code != 200) {
            throw new EdgeCommException(response.code);
        }
        return responseString;
    }

    /**
     * Fetches the root list and keeps it in rootList. Failures propagate, and rootList keeps its
     * previous value when they do.
     */
    private ItvList<ItvRootObject> getRoot() throws EdgeCommException, IOException {
        rootList = new ItvList<ItvRootObject>().parseFromJSONArray(parseList(getRootAddress()),
                ItvRootObject.class, ItvList.NO_IGNORE_TYPES);
        return rootList;
    }

    /**
     * Returns the first root whose type matches, or null. If the list is still missing, it is
     * loaded here only when called off the main thread, so this never does network I/O on the main
     * thread. Load errors are swallowed and give null.
     */
    public ItvRootObject getRoot(ItvObjectType type) {
        if (rootList == null && Looper.myLooper() != Looper.getMainLooper()) {
            ItvList<ItvRootObject> root = null;
            try {
                root = getRoot();
            } catch (EdgeCommException | IOException e) { }

            if (root == null) {
                return null;
            }
        }
        if (rootList == null) {
            return null;
        }
        for (ItvRootObject root : rootList) {
            if (root.getType() == type) {
                return root;
            }
        }
        return null;
    }

	/**
	 * Collects the searchable roots of each type in SEARCHABLE_TYPES, but only for types the
	 * session reports as enabled (live TV and VOD flags). For example, with VOD enabled and live
	 * TV disabled, only searchable VOD roots are returned.
	 */
	public ItvList<ItvRootObject> getRootSearchables() {
        ItvList<ItvRootObject> res = new ItvList<ItvRootObject>();
        for (ItvObjectType type : SEARCHABLE_TYPES) {
            boolean supported = false;
            switch (type) {
                case LIVE_TV:
                    supported = sessionDataManager.hasLiveTv();
                    break;

                case VOD:
                    supported = sessionDataManager.hasVod();
                    break;

				case RECORDING:
					supported = sessionDataManager.hasRS();
					break;
            }

            if (supported) {
                for (ItvRootObject root : rootList) {
                    if (root.getType() == type && root.isSearchable()) {
                        res.add(root);
                    }
                }
            }
        }
        return res;
    }

    public ItvList<ItvRootObject> getRootList() {
        return rootList;
    }

    public static int getApiLevel() {
        return apiLevel;
    }

    /**
     * Chooses the request by API level and type. ASSET always POSTs an empty body to the
     * path-style URL. At SERVER_57 or higher, other types POST the XML body. Below SERVER_57,
     * other types return without sending anything. Codes of 400 or more throw; I/O and encoding
     * errors are only logged.
     */
    public void setBookmark(Playable playable) throws EdgeCommException {
        try {
            URL url = getSetBookmarkUrl(playable);
            Map<String, String> headers = new HashMap<String, String>();

            String payload = "";
            // The Content-Type header is set only for the XML variant; the ASSET request goes out
            // with an empty header map.
            if (apiLevel >= ItvEdgeManager.SERVER_57
                    && playable.getType() != ItvObjectType.ASSET) {
                headers.put("Content-Type", "application/xml");
                payload = BOOKMARK_BODY.replace("##URI##", playable.getUri())
                        .replace("##POSITION##", String.valueOf(playable.getPosition()));
            } else if (playable.getType() != ItvObjectType.ASSET) {
                return;
            }

            HttpResponse response = post(url, headers, payload);
            response.read();
            ItvLog.d(TAG, "bookmark response code " + response.code);
            if (response.code == 403) {
                ItvLog.i(TAG, "setBookmark " + response.code);
                if (doAutoLogin()) {
                   response = post(url, headers, payload);
                   response.read();
                }
            }
            if (response.code >= 400) {
                ItvLog.w(TAG, "bookmark response code " + response.code);
                throw new EdgeCommException(response.code);
            }
        } catch (UnsupportedEncodingException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * GETs the stored bookmark, always with a type query parameter, and returns bookmark.position.
     * The result is 0 when the call fails, the code is not 200, the body does not parse, or there
     * is no "bookmark" key.
     */
    public int getRecordingsBookmark(TvRecording asset) throws EdgeCommException {
        try {
            URL url = getGetUrlBookmark(asset.getId(), asset.getType());

            Map<String, String> headers = new HashMap<String, String>();

            // At SERVER_57 or higher this GET also sends an XML Content-Type header.
            if (apiLevel >= ItvEdgeManager.SERVER_57) {
                headers.put("Content-Type", "application/xml");
            }
            HttpResponse response = get(url, headers);
            String json = response.read();
            ItvLog.d(TAG, "bookmark get response code " + response.code);
            if (response.code == 403) {
                ItvLog.i(TAG, "getBookmark " + response.code);
                if (doAutoLogin()) {
                    response = get(url, headers);
                    response.read();
                }
            }

            // The body parsed here is the one read from the first response.
            if (response.code == 200) {
                try {
                    JSONObject jo = new JSONObject(json);
                    if (jo.has("bookmark")) {
                        return jo.getJSONObject("bookmark").optInt("position", 0);
                    }
                } catch (JSONException e) {
                    ItvLog.w(TAG, "get recordings bookmark failed to parse " + json);
                }
            }
        } catch (UnsupportedEncodingException e) {
            ItvLog.w(TAG, "Unable to get bookmark", e);
        } catch (IOException e) {
            ItvLog.w(TAG, "Unable to get bookmark", e);
        }
        return 0;
    }

    /**
     * For example, content ID "42" gives "<service>/api/user/bookmark/42?type=<mapped type>".
     */
    private URL getGetUrlBookmark(String contentId, ItvObjectType type) throws
            UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + BOOKMARK_GET.replace("##CONTENT_ID##", contentId),
                getBookmarkParametersMap(type));
    }

    /**
     * Only SERVER_57 (at least 57 and below 60) with a non-ASSET type uses the fixed
     * bookmarkcontent path. Every other case puts the ID and position in the path; for example, ID
     * 42 at position 300 gives ".../bookmark/42/300", and at SERVER_60 a type query parameter is
     * added.
     */
    protected URL getSetBookmarkUrl(Playable playable) throws UnsupportedEncodingException, MalformedURLException {
        URL url;
        if (apiLevel >= ItvEdgeManager.SERVER_57
                && playable.getType() != ItvObjectType.ASSET
                && (apiLevel < ItvEdgeManager.SERVER_60)) {
            url = getURL(getServiceAddress() + BOOKMARK_57, null);
        } else {
            Map<String, Object> postfix = null;
            if (apiLevel >= ItvEdgeManager.SERVER_60) {
                postfix = getBookmarkParametersMap(playable.getType());
            }
            url = getURL(getServiceAddress() + BOOKMARK.replace("##CONTENT_ID##", String.valueOf(playable.getPlayableId()))
                            .replace("##POSITION##", String.valueOf(playable.getPosition())),
                    postfix);
        }
        return url;
    }

    /**
     * ASSET and MOVIE map to VOD and TV_CHANNEL maps to TV_SCHEDULE; other types pass through. The
     * value sent is the lower-cased toString of the resulting type.
     */
    @NonNull
    private Map<String, Object> getBookmarkParametersMap(ItvObjectType type) {
        Map<String, Object> postfix = new HashMap<>();
        switch (type) {
            case ASSET: type = ItvObjectType.VOD; break;
            case MOVIE: type = ItvObjectType.VOD; break;

            case TV_CHANNEL: type = ItvObjectType.TV_SCHEDULE; break;
        }
        postfix.put("type", type.toString().toLowerCase());
        return postfix;
    }

    protected String getChildrenUrl(CommonInfo itvObject) {
        return getServiceAddress() + itvObject.getChildren();
    }

    protected String getDetailsUrl(CommonInfo itvObject) {
        return getServiceAddress() + itvObject.getUri();
    }

    protected String getTrailerUrl(VideoDetails itvObject) {
        return getServiceAddress() + itvObject.getTrailer();
    }

    protected Map<String, Object> getSearchPostfix(String search, Integer page) {
        Map<String, Object> map = getPagingPostfix(page);
        map.put(PARAM_SEARCH, search);
        return map;
    }

    /**
     * Parameters for one page: the page number, size 50, restricted "false" and showAdultContent
     * false.
     */
    protected Map<String, Object> getPagingPostfix(Integer page) {
        Map<String, Object> map = new HashMap<>();
        map.put(PARAM_PAGE, page);
        map.put(PARAM_RESTRICTED, "false");
        map.put(PARAM_SIZE, REQUEST_PAGE_SIZE);
        map.put(PARAM_SHOW_ADULT, false);
        return map;
    }

    /**
     * Adds dateFrom as epgRequestTime, the construction time, so every EPG page is counted from
     * the same instant.
     */
    protected Map<String, Object> getEpgPagingPostfix(Integer page) {
        Map<String, Object> map = getPagingPostfix(page);
        map.put(PARAM_DATE_FROM, String.valueOf(epgRequestTime));
        return map;
    }

    /**
     * The size parameter is the span in whole minutes, at least 1. For example, a 90-minute window
     * (5,400,000 ms) gives size 90, and a 1 ms window gives 0, raised to 1.
     */
    protected Map<String, Object> getTimeFramePostfix(long timeFrom, long timeTo) {
        long minutesPassed = Math.max(1, (timeTo - timeFrom) / 60_000);
        return makeParams(PARAM_SIZE, minutesPassed, PARAM_DATE_FROM, timeFrom, PARAM_DATE_TO, timeTo);
    }

    /**
     * Unlike the paging parameters, this sends no page number, only a single request of the given
     * size.
     */
    protected Map<String, Object> getAllPostfix(boolean restricted, boolean showAdult, int size) {
        Map<String, Object> map = new HashMap<>();
        map.put(PARAM_SIZE, size);
        map.put(PARAM_RESTRICTED, String.valueOf(restricted));
        map.put(PARAM_SHOW_ADULT, showAdult);
        return map;
    }

    public JSONArray getPage(CommonInfo itvObject, int page) throws EdgeCommException, IOException {
        String url = getChildrenUrl(itvObject);
        URL uri = getURL(url, getPagingPostfix(page));
        return parseList(uri);
    }

    /**
     * A URL with no stored entry is on page 0, so the first request always asks for page 0.
     */
    private int getCurrentPage(String url) {
        synchronized (mHash) {
            return mHash.get(url.hashCode(), 0);
        }
    }

    private void incrementPage(String url) {
        synchronized (mHash) {
            mHash.put(url.hashCode(), mHash.get(url.hashCode(), 0) + 1);
        }
    }

    private void resetPage(String url) {
        synchronized (mHash) {
            mHash.delete(url.hashCode());
        }
    }

    /**
     * Requests the current page for the object's children URL. The counter is incremented only
     * after parseList returns, so a thrown error leaves the same page to be retried.
     */
    public JSONArray getNextPage(CommonInfo itvObject) throws EdgeCommException, IOException {
        String url = getChildrenUrl(itvObject);
        URL uri = getURL(url, getPagingPostfix(getCurrentPage(url)));
        JSONArray items = parseList(uri);
        incrementPage(url);
        return items;
    }

    /**
     * Records the search start time used as the live TV dateFrom, and clears the counter so the
     * next search starts at page 0. Call this before the first getNextSearchPage of a new search.
     */
    public void resetPagingForSearch(ItvRootObject root) {
        String url = getSearchAddress(root);
        mLastSearchTimeStamp = System.currentTimeMillis();
        resetPage(url);
    }

    public void resetPaging(CommonInfo itvObject) {
        String url = getChildrenUrl(itvObject);
        resetPage(url);
    }

    /**
     * Pages through search results for one root. Live TV searches add dateFrom from the last reset
     * and, when catch-up TV is enabled, ctvDateFrom "0".
     */
    public JSONArray getNextSearchPage(String search, ItvRootObject root) throws EdgeCommException, IOException {
        String url = getSearchAddress(root);
        Map<String, Object> params = getSearchPostfix(search, getCurrentPage(url));
        switch (root.getType()) {
            case LIVE_TV:
                params.put(PARAM_DATE_FROM, String.valueOf(mLastSearchTimeStamp));
                if (sessionDataManager.hasCatchupTV()) {
                    params.put(PARAM_CUTV_DATE_FROM, "" + 0);
                }
        }
        URL uri = getURL(url, params);
        // The counter is incremented before the request, so a failed fetch still moves on to the
        // next page.
        incrementPage(url);
        return parseList(uri);
    }

    /**
     * A 1 ms window starting now, which getTimeFramePostfix turns into size 1, asks for the
     * programme airing at this moment.
     */
    public JSONArray getCurrentEpgSchedule(TvChannel channel) throws EdgeCommException, IOException {
        long currentTime = System.currentTimeMillis();
        return getTimeFrame(currentTime, currentTime + 1, channel);
    }

    /**
     * Same paging as getNextPage, but with EPG parameters fixed to epgRequestTime. The counter
     * advances only after a successful parse.
     */
    public JSONArray getNextEpgPage(TvChannel itvObject) throws EdgeCommException, IOException {
        String url = getChildrenUrl(itvObject);

        Map<String, Object> map = getEpgPagingPostfix(getCurrentPage(url));
        URL uri = getURL(url, map);
        JSONArray items = parseList(uri, true);
        incrementPage(url);
        return items;
    }

    public JSONArray getAsBulk(List<? extends CommonInfo> files, ItvRootObject rootObject) throws EdgeCommException, IOException {
        String[] uris = new String[files.size()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = files.get(i).getUri();
        }
        return getAsBulk(uris, rootObject);
    }

    /**
     * Wraps the URIs as {"multibrowse":{"urilist":{"uri":[...]}}} and POSTs them to the root's
     * list-bulk endpoint. An empty array still sends the request with an empty URI list.
     */
    public JSONArray getAsBulk(String[] uris, ItvRootObject rootObject) throws EdgeCommException, IOException {
        JSONObject multibrowse = new JSONObject();
        JSONObject multibrowser = new JSONObject();
        JSONObject uriList = new JSONObject();

        try {
            uriList.put("uri", new JSONArray(Arrays.asList(uris)));
            multibrowser.put("urilist", uriList);
            multibrowse.put("multibrowse", multibrowser);
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }

        return parseBulkGet(rootObject, multibrowse);
    }

    public JSONObject getDetails(CommonInfo itvObject) throws EdgeCommException, IOException {
        return parseObject(getDetailsUrl(itvObject));
    }

    /**
     * Lists the children, parses the first one as an ItvCommonObject and returns its details. With
     * no children, or on a parse or reflection error, it returns an empty JSONObject.
     */
    public JSONObject getFirstPlayable(CommonInfo asset) throws EdgeCommException, IOException {
        JSONObject response = new JSONObject();
        try {
            URL uri = getURL(getChildrenUrl(asset), null);

            JSONArray children = parseList(uri);
            if (children.length() > 0) {
                CommonInfo itvChild = ItvJSONParser.parse(ItvCommonObject.class, children.getJSONObject(0));
                response = getDetails(itvChild);
            }
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        } catch (NoSuchMethodException e) {
            ItvLog.w(TAG, e.toString());
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalArgumentException e) {
            ItvLog.w(TAG, e.toString());
        } catch (InvocationTargetException e) {
            ItvLog.w(TAG, e.toString());
        }
        return response;
    }

    public JSONObject getTrailer(VideoDetails itvObject) throws EdgeCommException, IOException {
        return parseObject(getTrailerUrl(itvObject));
    }

    /**
     * Fetches programmes from startTime to epgRequestTime. Without a reverse-EPG span the two are
     * equal, so this asks for a size-1 window. Any failure gives an empty array.
     */
    public JSONArray getReverseEpg(TvChannel channel) {
        try {
            return getTimeFrame(startTime, epgRequestTime, channel);
        } catch (EdgeCommException | IOException e) {
            return new JSONArray();
        }
    }

    /**
     * Uses getTimeFramePostfix for the query, so the page size equals the window length in
     * minutes.
     */
    public JSONArray getTimeFrame(long dateFrom, long dateTo, TvChannel channel) throws EdgeCommException, IOException {
        String url = getChildrenUrl(channel);

        Map<String, Object> map = getTimeFramePostfix(dateFrom, dateTo);
        URL uri = getURL(url, map);
        JSONArray items = parseList(uri);
        ItvLog.d(TAG, "reverse epg for " + channel.getCallSign() + " from " + dateFrom
            + " to " + dateTo + " contains " + items.length() + " items");
        return items;
    }

    public JSONArray getAll(CommonInfo itvObject) throws EdgeCommException, IOException {
        return getAll(itvObject, false);
    }

    public JSONArray getAll(CommonInfo itvObject, boolean restricted) throws EdgeCommException, IOException {
        return getAll(itvObject, restricted, false, REQUEST_PAGE_SIZE_ALL);
    }

    /**
     * One request for up to size children. The defaults are unrestricted, no adult content and
     * 2000 items.
     */
    public JSONArray getAll(CommonInfo itvObject, boolean restricted, boolean showAdult, int size) throws EdgeCommException, IOException {
        String url = getChildrenUrl(itvObject);

        Map<String, Object> map = getAllPostfix(restricted, showAdult, size);
        URL uri = getURL(url, map);
        return parseList(uri);
    }

    /**
     * POSTs the multibrowse body and returns contents.content as an array. Codes of 400 or more
     * throw. Unlike parseList, a malformed or unexpected JSON body also throws EdgeCommException
     * instead of giving an empty array.
     */
    private JSONArray parseBulkGet(ItvRootObject rootObject, JSONObject multibrowse) throws EdgeCommException, IOException {
        URL url = getBulkGetAddress(rootObject);
        Map<String, String> params = new HashMap<String, String>();
        params.put("Accept", "application/json");
        params.put("Content-Type", "application/json");
        JSONArray contentArray;
        try {
            String payload = multibrowse.toString();
            HttpResponse response = post(url, params, payload);
            String responseString = response.read();
            if (response.code == 403) {
                ItvLog.i(TAG, "bulk " + response.code);
                if (doAutoLogin()) {
                    response = post(url, params, payload);
                    responseString = response.read();
                }
            }
            if (response.code >= 400) {
                ItvLog.w(TAG, "bulk " + response.code);
                throw new EdgeCommException(response.code);
            }
            ItvLog.i(TAG, "response length " + responseString.getBytes().length);

            JSONObject responseJSON = new JSONObject(responseString);
            JSONObject contentsJSON = responseJSON.getJSONObject("contents");

            // The server sends "content" as an array for several items and as a single object for
            // one. The object case is wrapped into a one-element array, so callers always get a
            // JSONArray.
            contentArray = contentsJSON.optJSONArray("content");
            if (contentArray == null) {
                contentArray = new JSONArray();
                JSONObject contentJSON = contentsJSON.getJSONObject("content");
                contentArray.put(contentJSON);
            }
        } catch (UnsupportedEncodingException e) {
            throw new EdgeCommException(e);
        } catch (IOException e) {
            throw new EdgeCommException(e);
        } catch (JSONException e) {
            throw new EdgeCommException(e);
        }
        if (contentArray == null) {
            contentArray = new JSONArray();
        }
        return contentArray;
    }

    public JSONArray parseList(URL url) throws EdgeCommException{
        return parseList(url, false);
    }

    /**
     * GETs a JSON list and unwraps contents.content the same way as parseBulkGet. Codes of 400 or
     * more and I/O errors throw EdgeCommException.
     */
    private JSONArray parseList(URL url, boolean isCurrentItem) throws EdgeCommException {
        JSONArray contentArray = null;
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        try {
            HttpResponse response = get(url, headers);
            String responseString = response.read();
            if (response.code == 403) {
                ItvLog.i(TAG, "parseList " + response.code);
                if (doAutoLogin()) {
                    response = get(url, headers);
                    responseString = response.read();
                }
            }
            if (response.code >= 400) {
                ItvLog.w(TAG, "parseList " + response.code);
                throw new EdgeCommException(response.code);
            }

            JSONObject responseJSON = new JSONObject(responseString);
            JSONObject contentsJSON = responseJSON.getJSONObject("contents");

            contentArray = contentsJSON.optJSONArray("content");
            if (contentArray == null) {
                contentArray = new JSONArray();
                JSONObject contentJSON = contentsJSON.getJSONObject("content");
                contentArray.put(contentJSON);
            }
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
            throw new EdgeCommException(e);
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }
        if (contentArray == null) {
            contentArray = new JSONArray();
        }
        return contentArray;
    }

    /**
     * A null or empty URI throws with code 404 before any request. Otherwise the URI is resolved
     * against the service address.
     */
    public JSONObject parseUri(String uri) throws EdgeCommException, IOException{
        if (uri == null || uri.isEmpty()) {
            throw new EdgeCommException(HttpURLConnection.HTTP_NOT_FOUND);
        }
        return parseObject(getServiceAddress() + uri);
    }

    /**
     * GETs one object and returns its "content" member. Codes of 400 or more throw with the
     * response body attached. A body that is not JSON, or has no content, gives an empty
     * JSONObject.
     */
    private JSONObject parseObject(String uri) throws EdgeCommException, IOException{
        JSONObject jsonObject = new JSONObject();
        URL url = getURL(uri, null);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        try {
            HttpResponse response = get(url, headers);
            String responseString = response.read();
            if (response.code == 403) {
                ItvLog.i(TAG, "parseObject " + response.code);
                if (doAutoLogin()) {
                    response = get(url, headers);
                    responseString = response.read();
                }
            }
            if (response.code >= 400) {
                ItvLog.w(TAG, "parseObject response code: " + response.code);
                throw new EdgeCommException(new EdgeCommError(response.code, responseString));
            }

            JSONObject responseJSON = new JSONObject(responseString);
            JSONObject contentJSON = responseJSON.getJSONObject("content");
            if (contentJSON != null) {
                jsonObject = contentJSON;
            }
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
            throw new EdgeCommException(e);
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }
        return jsonObject;
    }

    @Deprecated
    public String getThumbnail(CommonInfo itvObject, ImageUsage imageUsage, int width, int height) {
        return getThumbnail(itvObject, imageUsage, width, height, 0, 0);
    }

    /**
     * At SERVER_60 the URL is built from the image's prefix and suffix. For example, prefix "p",
     * suffix "s", format "jpg", 320x180 and no crop gives "p/320/180/0/0/s.jpg". Older levels
     * append width and height to the object's thumbnail path. Either way, the result is null when
     * there is no image or thumbnail.
     */
    public String getThumbnail(CommonInfo itvObject, ImageUsage imageUsage, int width, int height
            ,int percentageFromLeft, int percentageFromTop) {
        String thumbnail = null;
        switch (apiLevel) {
            case SERVER_60:
                ItvCommonObject.Image image = itvObject.getImage(imageUsage);
                if (image != null) {
                    String format = image.format;
                    // Any non-zero crop offset forces PNG output whatever the image's own format.
                    if (percentageFromLeft > 0 || percentageFromTop > 0) {
                        format = "png";
                    }
                    thumbnail = image.prefix + "/" + width + "/" + height + "/"
                            + percentageFromLeft + "/" + percentageFromTop
                            + "/" + image.suffix + "." + format;
                }
                break;
            default:
                String base = null;
                // Channel logos on older servers are first reshaped to a 1.75:1 box with
                // fixAspect.
                if (itvObject.getType() == ItvObjectType.TV_CHANNEL) {
                    Point aspect = fixAspect(width, height, 1.75d);
                    width = aspect.x;
                    height = aspect.y;
                }
                base = itvObject.getThumbnail();
                if (base != null) {
                    thumbnail =  getServiceAddress() + base + THUMBNAIL_WIDTH + width + THUMBNAIL_HEIGHT + height;
                }
                break;
        }
        return thumbnail;
    }

    /**
     * Shrinks one side to reach the wanted ratio. For example, 100x100 (ratio 1 < 1.75) gives
     * height (int)(100/1.75) = 57, so 100x57; 350x100 (ratio 3.5) gives width (int)(100*1.75) =
     * 175, so 175x100.
     */
    private Point fixAspect(int width, int height, double aspectWanted) {
        double aspect = ((float) width) / height;
        if (aspect < aspectWanted) {
            height = (int) (width / aspectWanted);
        } else {
            width = (int) (height * aspectWanted);
        }
        return new Point(width, height);
    }

    @Deprecated
    public String getThumbnailHash(CommonInfo itvObject, ImageUsage imageUsage, int width, int height) {
        return getThumbnailHash(itvObject, imageUsage, width, height, 0, 0);
    }

    /**
     * Builds a cache key rather than a URL. At SERVER_60 with an image, the key is
     * source/width/height/left/top.
     */
    public String getThumbnailHash(CommonInfo itvObject, ImageUsage imageUsage, int width, int height
            ,int percentageFromLeft, int percentageFromTop) {
        switch (apiLevel) {
            case SERVER_60:
                ItvCommonObject.Image image = itvObject.getImage(imageUsage);
                if (image != null) {
                    return new StringBuilder(image.source)
                            .append("/").append(width)
                            .append("/").append(height)
                            .append("/").append(percentageFromLeft)
                            .append("/").append(percentageFromTop).toString();
                }
                break;
        }
        // The fallback key leaves out the service address, so the same thumbnail keeps the same
        // key whatever the edge host is.
        return itvObject.getThumbnail() + THUMBNAIL_WIDTH + width + THUMBNAIL_HEIGHT + height;
    }

    public long getStartTime() {
        return startTime;
    }

    // ============================================== ASQ ===============================================================================================================

    private boolean purchaseASQ(ItvObjectType type, String assetID, boolean share, double price){
        // Sends the ASQ purchase GET and returns true only when the code is below 400 and the body
        // contains "status=success". All failures are logged and give false, so this never throws.
        boolean status = false;
        HttpResponse response = null;
        try {
            URL asq = getASQPurchaseAddress(type, assetID, share, price);
            response = get(asq, null);
            String responseString = response.read();
            if (response.code == 403) {
                ItvLog.i(TAG, "purchaseASQ " + response.code);
                if (doAutoLogin()) {
                    response = get(asq, null);
                    responseString = response.read();
                }
            }

            status = false;
            if (response.code >= 400) {
                ItvLog.e(TAG, "ASQ Purchase Error: " + response.code);
                status = false;
            }
            else{
                if (responseString.contains("status=success")){
                    status = true;
                }
            }
        } catch (IOException e) {
            ItvLog.e(TAG, e.toString());
        }
        catch (EdgeCommException e) {
            ItvLog.e(TAG, e.toString());
        }
        return status;
    }

    /**
     * When the session's server version is the empty string, an ASQ purchase is attempted first,
     * and its outcome is only logged. The JSON purchase is then always POSTed. The method returns
     * the body on a code below 300, "{}" on 418, and throws the parsed server error on 409 or the
     * bare code on any other code of 300 or more.
     */
    public String purchase(JSONObject purchaseObject, ItvObjectType type, String assetID, boolean share, double price) throws EdgeCommException, IOException {
        HttpResponse response;
        String responseString = "";
        int statusCode;
        if(sessionDataManager.getServerVersion().equals("")){
            boolean asq = purchaseASQ(type, assetID, share, price);
            ItvLog.d(TAG, "ASQ purchase successful " + asq);
        }
        URL url = getPurchaseAddress();
        Map<String, String> params = new HashMap<String, String>();
        params.put("Accept", "application/json");
        params.put("Content-Type", "application/json");
        try {
            ItvLog.d(TAG, purchaseObject.toString());
            String payload = purchaseObject.toString();
            response = post(url, params, payload);
            statusCode = response.code;
            responseString = response.read();
            // A 418 counts as success, and the caller receives an empty JSON object instead of the
            // body.
            if(statusCode == 418){
                responseString = "{}";
            } else if(statusCode >= HttpURLConnection.HTTP_MULT_CHOICE){
                if (statusCode == 409) {
                    EdgeCommError error = makeError(statusCode, responseString);
                    ItvLog.w(TAG, error.toString());
                    throw new EdgeCommException(error);
                } else {
                    ItvLog.w(TAG, "" + response.code);
                    throw new EdgeCommException(response.code);
                }
            }
        }  catch (IOException e) {
            ItvLog.w(TAG, e.toString());
            throw new EdgeCommException(e);
        }
        return responseString;
    }

    /**
     * POSTs the request JSON to the recording-tasks list and unwraps contents.content into an
     * array. HTTP codes of 400 or more and any I/O or JSON failure throw EdgeCommException.
     */
    public JSONArray getRecordingTasksInfo(JSONObject requestJSONObject) throws UnsupportedEncodingException, MalformedURLException, EdgeCommException {
        JSONArray contentArray = null;
        URL url = getRecordingTasksInfoAddress();
        Map<String, String> params = new HashMap<String, String>();
        params.put("Accept", "application/json");
        params.put("Content-Type", "application/json");
        HttpResponse response;
        try {
            String payload = requestJSONObject.toString();
            response = post(url, params, payload);
            String responseString = response.read();
            if (response.code == 403) {
                ItvLog.i(TAG, "rec info " + response.code);
                if (doAutoLogin()) {
                    response = post(url, params, payload);
                    responseString = response.read();
                }
            }
            if (response.code >= 400) {
                ItvLog.w(TAG, "rec info " + response.code);
                throw new EdgeCommException(response.code);
            }
            ItvLog.i(TAG, "response length " + responseString.getBytes().length);
            JSONObject responseJSON = new JSONObject(responseString);
            JSONObject contentsJSON = responseJSON.getJSONObject("contents");

            contentArray = contentsJSON.optJSONArray("content");
            if (contentArray == null) {
                contentArray = new JSONArray();
                JSONObject contentJSON = contentsJSON.getJSONObject("content");
                contentArray.put(contentJSON);
            }
        } catch (UnsupportedEncodingException e) {
            throw new EdgeCommException(e);
        } catch (IOException e) {
            throw new EdgeCommException(e);
        } catch (JSONException e) {
            throw new EdgeCommException(e);
        }
        return contentArray;
    }

    /**
     * Same flow as getRecordingTasksInfo, but against the recording-assets list endpoint.
     */
    public JSONArray getRecordingAssetsInfo(JSONObject requestJSONObject) throws UnsupportedEncodingException, MalformedURLException, EdgeCommException {

        JSONArray contentArray = null;
        URL url = getRecordingAssetsInfoAddress();
        Map<String, String> params = new HashMap<String, String>();
        params.put("Accept", "application/json");
        params.put("Content-Type", "application/json");
        HttpResponse response;
        try {
            String payload = requestJSONObject.toString();
            response = post(url, params, payload);
            String responseString = response.read();
            if (response.code == 403) {
                ItvLog.i(TAG, "rec info " + response.code);
                if (doAutoLogin()) {
                    response = post(url, params, payload);
                    responseString = response.read();
                }
            }
            if (response.code >= 400) {
                ItvLog.w(TAG, "rec info " + response.code);
                throw new EdgeCommException(response.code);
            }
            ItvLog.i(TAG, "response length " + responseString.getBytes().length);

            JSONObject responseJSON = new JSONObject(responseString);
            JSONObject contentsJSON = responseJSON.getJSONObject("contents");

            contentArray = contentsJSON.optJSONArray("content");
            if (contentArray == null) {
                contentArray = new JSONArray();
                JSONObject contentJSON = contentsJSON.getJSONObject("content");
                contentArray.put(contentJSON);
            }
        } catch (UnsupportedEncodingException e) {
            throw new EdgeCommException(e);
        } catch (IOException e) {
            throw new EdgeCommException(e);
        } catch (JSONException e) {
            throw new EdgeCommException(e);
        }
        return contentArray;
    }

    /**
     * Removes only pending messages; a keep-alive request already running on its thread still
     * finishes and may schedule the next one.
     */
    public void stopKeepAlive() {
        keepAlive.removeMessages(0);
    }

    /**
     * Runs the keep-alive GET on a new thread so the handler's thread is not blocked by network
     * I/O. Each success schedules message 0 after KEEP_ALIVE_PERIOD, and the handler then calls
     * this again. Any code of 400 or more, or an I/O error, ends the chain until the next follow
     * restarts it.
     */
    private void sendKeepAlive() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    URL url = getKeepAliveAddress();
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "application/json");
                    HttpResponse response = get(url, headers);
                    response.read();
                    if (response.code == 403) {
                        try {
                            if (doAutoLogin()) {
                                response = get(url, headers);
                                response.read();
                            }
                        } catch (EdgeCommException e) {
                            ItvLog.e(TAG, e.toString());
                        }
                    }
                    // Rescheduling happens only here, so one failed request stops the periodic
                    // refresh.
                    if (response.code < 400) {
                        keepAlive.sendEmptyMessageDelayed(0, KEEP_ALIVE_PERIOD);
                    }
                } catch (IOException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        };
        thread.start();
    }

    @Override
    public void cleanup() {
    }

    /**
     * Returns the device JSON plus accountId, password and username type. It is null before a
     * successful doLogin, because type is set only there, and also null if adding the fields
     * fails.
     */
    public JSONObject getAccountData() {
        JSONObject jsonObject = null;
        if(deviceData != null && type != null) {
            jsonObject = deviceData.toJSON();
            try {
                jsonObject.put("accountId", accountId);
                jsonObject.put("password", password);
                jsonObject.put("type", type.value);
            } catch (JSONException e) {
                jsonObject = null;
            }
        }
        return jsonObject;
    }

    public String getDeviceName(){
        return deviceData == null ? "" : deviceData.getDeviceName();
    }

    /**
     * POSTs the session device ID and the cast device ID, then returns device.vuId from the
     * response. A body without those keys throws JSONException to the caller.
     */
    public String getDeviceVuId(String castDeviceId) throws IOException, JSONException {
        Log.i(TAG, "getDeviceVuid()");
        JSONObject body = new JSONObject();
        Map<String, String> params = new HashMap<String, String>();
        params.put("Accept", "application/json");
        params.put("Content-Type", "application/json");
        URL url = getURL(getServiceAddress() + GET_DEVICE_VUID, null);
        body.put("deviceId", sessionDataManager.getDeviceId());
        body.put("castDeviceId", castDeviceId);
        ItvLog.d(TAG, String.format("VUID sentd (url: %s), (haeders: %s), (jsonBody: %s)",
                url, new JSONObject(params), body));
        HttpResponse response = post(url, params, body.toString());
        String responseString = response.read();
        return new JSONObject(responseString).getJSONObject("device").getString("vuId");
    }

    /**
     * Holds the manager through a WeakReference, so a pending four-hour message does not keep a
     * discarded manager alive.
     */
    private static class KeepAliveHandler extends Handler {
        private WeakReference<ItvEdgeManager> _instance;

        private KeepAliveHandler(ItvEdgeManager instance) {
            _instance = new WeakReference<ItvEdgeManager>(instance);
        }

        @Override
        public void handleMessage(Message message) {
            // A collected manager ends the chain silently; otherwise the next keep-alive request
            // is started.
            ItvEdgeManager instance = _instance.get();
            if (instance != null) {
                instance.sendKeepAlive();
            }
        }
    }
}
