/*
 * Builds batches of queued analytics events into one JSON record and posts them over HTTP to an
 * ingest endpoint on a timer. The constructor must run off the main thread: it reads host, port,
 * version, timeout and key from the feature configuration, builds the two endpoint URLs, fetches
 * the server time to set a clock offset, then posts a delayed SEND message to a main-looper
 * handler. Each SEND runs sendNow, which hands the data manager's flushed events to the static
 * worker thread and schedules the next SEND. On the worker thread the runnable finds the current
 * manager through the session, builds the record, adds a timestamp token and its chk hash as
 * headers, posts the record, and refreshes the offset from the reply. The handler and worker
 * thread are static and shared, so events are only handed off once startWorkerThread has run;
 * pause, resume and stop change the schedule.
 */
package com.vallenex.android.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.QueuedThread;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager implements Singleton {

    private static final String INGEST = "/ingest";

    private static final String GET_UUID = "/getUUID";

    private static final String SERVICE = "/AnalyticsWS/eventApp/rest/processEvent"; //$NON-NLS-1$

    private static final MessageDigest MD5Generator;
    static {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            md5 = null;
        }
        MD5Generator = md5;
    }

    /**
     * The two apiLevel values, compared with >= when choosing how to request the UUID endpoint.
     */
    public final static int ANALYTICS_10 = 1;

    public final static int ANALYTICS_20 = 2;

    final int apiLevel;

    private URL mGetUuidURL;

    private URL mIngestURL;

    private final String mAccountId;

    private final String mCustomerId;

    private final String mSubsystemId;

    /**
     * Seconds added to the device's epoch seconds to get server time; set during construction and
     * after each successful send.
     */
    private long mServerTimeOffset;

    /**
     * Delay between scheduled sends in milliseconds, converted from minutes in the constructor.
     */
    private int mTimeout;

    /**
     * Prefixed to the timestamp token before hashing into the chk header.
     */
    private final String mKey;

    private final String mServiceProviderId;

    private final int mSubsystemTypeId;

    private final AnalyticsDataManager mDataManager;

    private final AnalyticsUrlCommunicator mCommunicator;

    private static final String TAG = AnalyticsManager.class.getSimpleName();

    /**
     * Static, so it points at the handler of the most recently built manager; pause, stop and
     * resume treat null as no instance.
     */
    private static AnalyticsHandler mHandler;

    // // // Record building // // //

    private enum EventHeader {

        /**
         * Each key string becomes a JSON field name in the record header; the Class argument is
         * not stored.
         */
        SYSTEM_TYPE_ID("1", Integer.class), SUBSYSTEM_TYPE_ID("2", Integer.class), SUBSYSTEM_ID("3", String.class), CUSTOMER_ID(
                "4",
                String.class), ACCOUNT_ID("5", Integer.class);

        private EventHeader(String key, Class< ? > type) {
            mKey = key;
        }

        private String mKey;

    }

    /**
     * Runs on the worker thread for each batch added to it. It looks up the manager through the
     * session instead of holding one, and returns without a request when there is no manager or
     * the batch is empty.
     */
    private static QueuedThread.Runnable<ArrayList<JSONObject>> mQueuedSend = new QueuedThread.Runnable<ArrayList<JSONObject>>() {
        @Override
        public void run(ArrayList<JSONObject> eventQueue) {
            final ItvSession session = ItvSession.getInstance();
            final AnalyticsDataManager dataManager = session.getAnalytics();
            final AnalyticsManager manager = dataManager.getSession();
            if (manager == null) {
                return;
            }
            if (eventQueue.size() == 0) {
                return;
            }

            try {
                final JSONObject eventRecord = Builder.create(manager,
                        eventQueue);

                ItvLog.d(TAG,
                        "Sending to: " + manager.mIngestURL.toURI().toString());

                // Header values: token is the current server timestamp in seconds, chk is the
                // lowercase hex MD5 of mKey followed by that token, and puid is sent only when
                // serviceProviderId was configured.
                Map<String, String> requestHeaders = new HashMap<String, String>();
                requestHeaders.put("Content-Type", "application/json");
                String currentServerTimeStamp = String.valueOf(manager
                        .getCurrentServerTimeStamp());
                ItvLog.d(TAG, "Setting server timestamp to " + currentServerTimeStamp);
                requestHeaders.put("token", currentServerTimeStamp);
                requestHeaders.put("chk",
                        manager.getChkMD5(currentServerTimeStamp));
                String puid = manager.mServiceProviderId;
                if (puid != null) {
                    requestHeaders.put("puid", puid);
                }

                String events = eventRecord.toString();

                AnalyticsCommunicator communicator = manager.getCommunicator();
                Communicator.HttpResponse response = communicator.post(manager.mIngestURL,
                        requestHeaders, events);
                String responseString = response.read();
                // A 200 body is read as a long server time, which the data manager turns into the
                // new offset.
                if (response.code == 200) {
                    // time stamp returned
                    long serverTime = Long.parseLong(responseString);
                    manager.mServerTimeOffset = dataManager.onUpdateServerTime(serverTime);
                } else {

                    ItvLog.w(TAG,
                            String.format(
                                    "Error sending events to Analytics. Response: %s",
                                    response.toString()));
                }
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            } catch (URISyntaxException e) {
                ItvLog.w(TAG, e.toString());
            } catch (IOException e) {
                ItvLog.w(TAG, e.toString());
            } catch (JSONException e) {
                ItvLog.w(TAG, e.toString());
            }
            ItvLog.d(TAG, "sendNow() finished");
        }
    };
    /**
     * Null until startWorkerThread runs; sendNow checks it before adding a batch.
     */
    private static QueuedThread<ArrayList<JSONObject>> mWorkerThread = null;

    protected AnalyticsManager(Context context,
            AnalyticsDataManager dataManager, JSONObject featureExtension,
            int securityProfile, DeviceFollowData.DeviceType deviceType, String subsystemId,
            String customerId, String accountId) throws JSONException,
            InstantiationException {

        context = context.getApplicationContext();

        // Construction blocks on network I/O in initializeDataManager, so it is rejected on the
        // main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new InstantiationException(TAG
                    + " cannot be initialized on the main thread");
        }

        // "host" may be an array, in which case its first entry is used, or a single string; a
        // missing host or port throws JSONException.
        final JSONArray hosts = featureExtension.optJSONArray("host");
        String hostTagValue;
        if (hosts != null) {
            hostTagValue = hosts.getString(0);
        } else {
            hostTagValue = featureExtension.getString("host");
        }
        String port = featureExtension.getString("port");

        String serverAddress = hostTagValue + ":" + port; //$NON-NLS-1$

        try {
            mIngestURL = getIngestURL(serverAddress);
            mGetUuidURL = getUuidURL(serverAddress);
        } catch (MalformedURLException e) {
            throw new InstantiationException(TAG
                    + " address not a valid URL");
        }

        // A null default lets the send step leave out the puid header.
        mServiceProviderId = featureExtension
                .optString("serviceProviderId", null);
        String version = featureExtension.optString("version", "1.0");
        // Plain string comparison: "2.0" or "2.1" gives ANALYTICS_20 and "1.5" gives ANALYTICS_10.
        if (version.compareTo("2.0") >= 0) {
            apiLevel = ANALYTICS_20;
        } else {
            apiLevel = ANALYTICS_10;
        }

        mTimeout = featureExtension.getInt("timeout"); //$NON-NLS-1$
        // Example: a timeout of 5 becomes 5 * 60000 = 300000 ms.
        mTimeout *= 60 * 1000; // convert to milliseconds

        mKey = featureExtension.getString("key");
        mSubsystemTypeId = deviceType.getAnalyticsSubsystemType();

        mDataManager = dataManager;
        mCommunicator = new AnalyticsUrlCommunicator(context,
                securityProfile);

        mSubsystemId = subsystemId;
        mCustomerId = customerId;
        mAccountId = accountId;

        // Runs after the URLs, apiLevel and communicator are set, because it needs all three.
        initializeDataManager(featureExtension);

        // The handler uses the main looper, so SEND messages and sendNow run on the main thread;
        // the first send comes one timeout after construction.
        mHandler = new AnalyticsHandler(Looper.getMainLooper(), this);
        mHandler.sendEmptyMessageDelayed(mHandler.SEND, mTimeout);
    }

    private AnalyticsCommunicator getCommunicator()
            throws InstantiationException {
        return mCommunicator;
    }

    /**
     * Passes the configuration to the data manager, then asks the UUID endpoint for the server
     * time: a GET at level 2.0, an empty POST at 1.0. A non-200 reply throws
     * InstantiationException; an IOException is only logged and leaves the offset at zero.
     */
    private void initializeDataManager(JSONObject featureExtension)
            throws JSONException, InstantiationException {
        try {
            final AnalyticsDataManager dataManager = mDataManager;
            dataManager.setServerData(featureExtension);

            AnalyticsCommunicator communicator = getCommunicator();
            Communicator.HttpResponse response = null;
            if (apiLevel >= ANALYTICS_20) {
                response = communicator.get(mGetUuidURL, null);
            } else {
                response = communicator.post(mGetUuidURL, null, "");
            }
            String responseString = response.read();

            if (response.code != 200) {
                throw new InstantiationException("No server connection");
            }

            long serverTime = Long.parseLong(responseString);

            mServerTimeOffset = dataManager.onUpdateServerTime(serverTime);
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public Class< ? extends Singleton> hashClass() {
        return getClass();
    }

    /**
     * Cancels pending sends until resume() is called.
     * 
     * @throws InstantiationException
     */
    static void pause() throws InstantiationException {
        if (mHandler == null) {
            throw new InstantiationException(TAG + " is not instantiated");
        }
        ItvLog.d(TAG, "pausing...");
        mHandler.removeMessages(mHandler.SEND);
    }

    /**
     * Unlocks the worker thread and cancels pending sends.
     * 
     * @throws InstantiationException
     * @throws CalledFromWrongThreadException
     */
    void stop() throws InstantiationException, CalledFromWrongThreadException {

        if (mHandler == null) {
            throw new InstantiationException(TAG + " not instantiated");
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new CalledFromWrongThreadException(TAG
                    + ".stop() must be called from main thread");
        }

        mWorkerThread.unlock();

        mHandler.removeMessages(mHandler.SEND);

    }

    /**
     * Resumes sending by replacing any pending send with an immediate one.
     * 
     * @throws InstantiationException
     */
    void resume() throws InstantiationException {

        if (mHandler == null) {
            throw new InstantiationException(TAG + " not instantiated");
        }
        ItvLog.d(TAG, "resuming...");
        mHandler.removeMessages(mHandler.SEND);
        mHandler.sendEmptyMessage(mHandler.SEND);
    }

    private URL getUuidURL(String serverAddress) throws MalformedURLException {
        return new URL("http://" + serverAddress + SERVICE + GET_UUID);
    }

    private URL getIngestURL(String serverAddress)
            throws MalformedURLException {
        return new URL("http://" + serverAddress + SERVICE + INGEST);
    }

    /**
     * Cancels the pending SEND first so only one is ever queued, then always schedules the next
     * one, which keeps the periodic loop going. When no worker thread exists, flush is not called
     * and events stay in the data manager.
     */
    public void sendNow() {
        mHandler.removeMessages(mHandler.SEND);
        if (mWorkerThread != null) {
            mWorkerThread.add(mDataManager.flush());
        } else {
            ItvLog.d(TAG,
                    "worker thread not initialized, reschedule send after "
                            + mTimeout);
        }
        mHandler.sendEmptyMessageDelayed(mHandler.SEND, mTimeout);
    }

    /**
     * Stops any previous worker before replacing it, so only one QueuedThread consumes batches; a
     * wrong-thread exception is only logged.
     */
    public static void startWorkerThread() {
        try {
            if (mWorkerThread != null) {
                mWorkerThread.stopRunning();
            }
            mWorkerThread = new QueuedThread<ArrayList<JSONObject>>(
                    mQueuedSend);
            mWorkerThread.start();
        } catch (CalledFromWrongThreadException e) {
            ItvLog.w(TAG, e.toString());
        }

    }

    /**
     * Example: device clock 1000 s and offset 30 give a timestamp of 1030.
     */
    private long getCurrentServerTimeStamp() throws InstantiationException {
        long timeOffset = mServerTimeOffset;
        final long serverTime = timeOffset + (System.currentTimeMillis() / 1000);
        return serverTime;
    }

    /**
     * Example: key "k" and timestamp "1030" hash the US-ASCII bytes of "k1030".
     */
    private String getChkMD5(String currentTimestamp)
            throws InstantiationException, UnsupportedEncodingException {

        String message = mKey + currentTimestamp;
        ItvLog.d(TAG, "Calcualting md5 for " + currentTimestamp);
        byte[] md5sum = MD5Generator.digest(message.getBytes("US-ASCII"));
        return bytesToHex(md5sum);
    }

    /**
     * Writes two characters per byte, high nibble first, so 0xAF becomes "AF" and then "af"; a
     * 16-byte MD5 gives 32 characters.
     */
    private static String bytesToHex(byte[] bytes) {
        final char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars).toLowerCase(Locale.US);
    }

    @Override
    public void cleanup() {
    }

    /**
     * Produces {"eventHeader": {"1": 1, "2": subsystem type, "3": subsystem id, "4": customer id,
     * "5": account id, "event": [queued events]}}.
     */
    private static class Builder {

        public static JSONObject create(AnalyticsManager manager,
                ArrayList<JSONObject> queue) throws JSONException {

            JSONObject record = new JSONObject();

            /*
             * Prepare the header
             */
            JSONObject header = new JSONObject();
            // system type id
            header.put(EventHeader.SYSTEM_TYPE_ID.mKey, 1);
            // subsystem type id
            header.put(EventHeader.SUBSYSTEM_TYPE_ID.mKey,
                    manager.mSubsystemTypeId);
            header.put(EventHeader.SUBSYSTEM_ID.mKey, manager.mSubsystemId);
            header.put(EventHeader.CUSTOMER_ID.mKey, manager.mCustomerId);
            header.put(EventHeader.ACCOUNT_ID.mKey, manager.mAccountId);

            ItvLog.d(TAG, "Analytics header: " + header.toString());

            /*
             * Add each event from the queue
             */
            JSONArray events = new JSONArray();
            for (JSONObject obj : queue) {
                events.put(obj);
            }
            // The event array is nested inside the header object rather than placed beside it.
            header.put("event", events);
            record.put("eventHeader", header);

            return record;
        }
    }

    
    /**
     * Relays SEND messages (what == 0) on the looper it was given to the manager's sendNow.
     */
    private static class AnalyticsHandler extends Handler {

        private int SEND = 0;

        private AnalyticsManager mManager = null;

        private AnalyticsHandler(Looper looper, AnalyticsManager manager) {
            super(looper);
            mManager = manager;
        }

        @Override
        public void handleMessage(Message msg) {

            // If this is a send message
            if (msg.what == SEND && mManager != null) {
                mManager.sendNow();
            }
        }
    }

}
