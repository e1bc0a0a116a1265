/*
 * Keeps a playback count and play time per device and customer in step between SharedPreferences
 * and the edge server, and passes the server's stream-limit refusals to a listener. A single
 * instance is created on the main thread through instantiate. It seeds the counters from
 * preferences and the server's tracking object, then starts a worker thread. On each pass the
 * thread snapshots the TrackingInfoProvider, saves it, posts it through ItvEdgeManager, then waits
 * for the interval or until requestStream, releaseStream or release wakes it.
 */
package com.vallenex.android.backoffice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingDataManager implements Singleton {

    private static TrackingDataManager mInstance;

    private static final String TAG = TrackingDataManager.class.getSimpleName();

    private static final String PLAY_TIME_KEY = "PLAY_TIME_";
    private static final String PLAY_COUNT_KEY = "PLAY_COUNT_";

    private final String mDeviceId;
    private final String mCustomerId;
    private final TrackingThread mWorkerThread;
    private final TrackingInfoProvider mProvider;
    private final SharedPreferences mPrefs;
    private int mPlayedSeconds;
    private int mPlayedCount;
    /**
     * The worker reads this on each loop pass; release clears it to end the loop.
     */
    private volatile boolean mRunning;
    /**
     * Wait between sends, in milliseconds. It defaults to two minutes and is replaced by the
     * server's "timeInterval" seconds times 1000.
     */
    private int mTimeout;

    private final boolean mHasStreamManagement;
	private final ItvEdgeManager edgeManager;

    /**
     * Held weakly so that an attached listener can still be garbage collected.
     */
    private WeakReference<StreamStatusListener> mListener;

    protected TrackingDataManager(Context context, JSONObject trackingObject,
                                  TrackingInfoProvider provider, SessionDataManager sessionDataManager, ItvEdgeManager edgeManager,  boolean hasStreamManagement) throws InstantiationException {
        context = context.getApplicationContext();
        ItvLog.d(TAG, "Instantiating " + TAG);

        if (trackingObject == null) {
            ItvLog.d(TAG, "Missing tracking info, probably 5.4 server");
            throw new InstantiationException(TAG + " cold not find server info");
        }

        if (Looper.getMainLooper() != Looper.myLooper() ) {
            throw new InstantiationException(TAG + " should be instantiated on main thread");
        }

        this.edgeManager = edgeManager;

        mProvider = provider;
        mHasStreamManagement = hasStreamManagement;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mDeviceId = sessionDataManager.getDeviceId();
        mCustomerId = sessionDataManager.getCustomerId();
        // Each key combines the prefix, device id and customer id, so every pair keeps its own
        // counters; a missing key reads as 0.
        mPlayedSeconds = mPrefs.getInt(PLAY_TIME_KEY + mDeviceId + "_" +mCustomerId, 0);
        mPlayedCount = mPrefs.getInt(PLAY_COUNT_KEY + mDeviceId + "_" +mCustomerId, 0);
        mTimeout = 2 * 60 * 1000;

        try {
            // The larger of the local and server values wins, so neither source moves a counter
            // backwards: 120 local and 90 server seconds start at 120. The fields are read in
            // order, so a missing "counter" keeps the merged play time but leaves the count local
            // and the timeout at its default.
            mPlayedSeconds = Math.max(mPlayedSeconds, trackingObject.getInt("playTime"));
            mPlayedCount = Math.max(mPlayedCount, trackingObject.getInt("counter"));
            mTimeout = trackingObject.getInt("timeInterval") * 1000;
            ItvLog.d(TAG, "Seconds: " + mPlayedSeconds + " Count: " + mPlayedCount);

        } catch (JSONException e) {
            ItvLog.w(TAG, "corrupt server data " + e.toString() + " using local values");
        }
        // Later additions continue from the merged totals.
        mProvider.mPlayCount = mPlayedCount;
        mProvider.mPlayTime = mPlayedSeconds;
        mRunning = true;
        mWorkerThread = new TrackingThread();
        mWorkerThread.start();

        ItvLog.d(TAG, "TrackingDataManager instantiated");
    }

    /**
     * Fails when an instance already exists; release must run first to allow a new one.
     */
    public static void instantiate(Context context, JSONObject trackingObject,
                                   TrackingInfoProvider provider, SessionDataManager sessionDataManager,
                                   ItvEdgeManager edgeManager, boolean hasStreamManagement) throws InstantiationException {
        if (mInstance != null) {
            throw new InstantiationException(TAG + " already instantiated");
        }

        mInstance = new TrackingDataManager(context, trackingObject, provider, sessionDataManager, edgeManager, hasStreamManagement);
        ItvFusionApp.onSingletonInstantiated(mInstance);
    }

    public static TrackingDataManager getInstance() throws InstantiationException {
        if (mInstance != null) {
            return mInstance;
        }
        throw new InstantiationException(TAG + " is not instantiated");
    }

    public static boolean isInstantiated() {
        return (mInstance != null);
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }

    public void saveData() {
        saveInfo(mProvider.getTrackingInfo());
    }

    /**
     * data[0] is the play time and data[1] the play count, as getTrackingInfo builds them; commit
     * writes synchronously.
     */
    private void saveInfo(final int[] data) {
        ItvLog.d(TAG, "Saving seconds: " + data[0] + " count: " + data[1]);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(PLAY_TIME_KEY + mDeviceId + "_" + mCustomerId, data[0]);
        editor.putInt(PLAY_COUNT_KEY + mDeviceId + "_" + mCustomerId, data[1]);
        editor.commit();
    }

    /**
     * Saves the counters, clears the running flag and wakes the worker under its monitor, as
     * notify requires. The worker then leaves its loop without another send.
     */
    public static void release() {
        if (mInstance != null) {
            mInstance.saveData();
            mInstance.mRunning = false;
            synchronized (mInstance.mWorkerThread) {
                mInstance.mWorkerThread.notify();
            }
            mInstance = null;
        }
    }

    /**
     * Wakes the worker so the server hears the change without waiting for the interval.
     */
    public void requestStream() {
        mProvider.setStreamStatus(StreamStatus.streaming);
        mWorkerThread.runOnce();
    }

    public void releaseStream() {
        mProvider.setStreamStatus(StreamStatus.stopped);
        mWorkerThread.runOnce();
    }


    public void attachListener(StreamStatusListener listener) {
        mListener = new WeakReference<StreamStatusListener>(listener);
    }

    /**
     * Clears only when the given listener is the one attached, so a stale detach cannot drop a
     * newer listener.
     */
    public void detachListener(StreamStatusListener listener) {
        if (mListener != null && mListener.get() == listener) {
            mListener.clear();
        }
    }

    private void notifyListener(int maxfstreams, List<IdTitle> devicelist) {
        StreamStatusListener listener = null;
        if (mListener != null) {
            listener = mListener.get();
        }
        if (listener != null) {
            listener.onStreamForbidden(maxfstreams, devicelist);
        }
    }

    /**
     * The same condition decides in sendData whether the server reply is checked.
     */
    public boolean isStreamRequested() {
        return(mHasStreamManagement
                && mProvider != null
                && mProvider.getStreamStatus() == StreamStatus.streaming);
    }

    private enum StreamStatus {
        streaming,
        stopped
    }

    @Override
    public void cleanup() {

    }

    public interface StreamStatusListener {
        void onStreamForbidden(int maxfstreams, List<IdTitle> devicelist);
    }

    /**
     * Holds the running totals shared between the playback code and the worker thread; the fields
     * are volatile so that the worker sees current values.
     */
    public static class TrackingInfoProvider {
        protected volatile int mPlayTime;
        protected volatile int mPlayCount;
        protected final AtomicReference<StreamStatus> streamStatus;

        protected final String mDeviceId;

        public TrackingInfoProvider(String deviceId) {
            mDeviceId = deviceId;
            streamStatus = new AtomicReference<StreamStatus>(StreamStatus.stopped);
        }

        public int[] getTrackingInfo() {
            return new int[]{mPlayTime, mPlayCount};
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("counter", mPlayCount);
            o.put("playTime", mPlayTime);
            o.put("deviceID", mDeviceId);
            JSONObject bubble = new JSONObject();
            bubble.put("DeviceRecordRequestData", o);
            return bubble;
        }

        public void addPlayTime(int i) {
            mPlayTime += i;
        }

        /**
         * Each play also adds play time: addPlayCount(1) raises both the count and the time by 1.
         */
        public void addPlayCount(int i) {
            mPlayCount += i;
            mPlayTime += i;
        }

        StreamStatus getStreamStatus() {
            return streamStatus.get();
        }

        void setStreamStatus(StreamStatus streamStatus) {
            this.streamStatus.set(streamStatus);
        }
    }

    private class TrackingThread extends Thread {

        /**
         * runOnce sets this before notify, and the loop clears it at the top of each pass. A
         * request that arrives during a send therefore makes the loop skip the wait and send again
         * at once.
         */
        private volatile boolean runOnce = false;
        /**
         * Bound to the main looper, so listener callbacks run on the main thread.
         */
        private Handler mHandler= new Handler(Looper.getMainLooper());

        @Override
        public void run() {
            while (mRunning) {
                runOnce = false;
                sendData();
                if (mRunning && ! runOnce) {

                    try {
                        synchronized (this) {
                            // The check is repeated under the monitor because runOnce must take
                            // this monitor to notify. That keeps it from slipping in between this
                            // check and the wait.
                            if (mRunning && ! runOnce) {
                                wait(mTimeout);
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt triggers an extra send, and the loop then goes on unless
                        // mRunning was cleared.
                        sendData();
                    }
                }
            }
            ItvLog.d(TAG, "Exiting...");
        }

        void runOnce() {
            runOnce = true;
            synchronized (this) {
                notify();
            }
        }


        private void sendData() {
            int[] data = mProvider.getTrackingInfo();
            StreamStatus streamStatus = mProvider.getStreamStatus();
            // Every pass saves the snapshot locally before sending, so the counters outlive a
            // failed send.
            saveInfo(data);

            boolean streamRequested = false;

            if (mHasStreamManagement && streamStatus == StreamStatus.streaming) {
                streamRequested = true;
            }

            try {
                JSONObject o = new JSONObject();
                o.put("playTime", data[0]);
                o.put("counter", data[1]);
                o.put("deviceID", mDeviceId);
                o.put("playbackStatus", streamStatus);
                JSONObject bubble = new JSONObject();
                bubble.put("DeviceRecordRequestData", o);
                ItvLog.d(TAG, "Trying to send " + bubble.toString(4));

                boolean allowed = true;
                String serverMessage = edgeManager.sendTrackingInfo(bubble);
                if (streamRequested) {
                    JSONObject serverData = new JSONObject(serverMessage);
                    serverData = serverData.optJSONObject("playbackSession");

                    // A missing "playbackSession" or "allowed" counts as allowed, so serverData is
                    // non-null whenever the refusal branch runs.
                    if (serverData != null) {
                        if (!serverData.optBoolean("allowed", true)) {
                            allowed = false;
                        }
                    }

                    // A refusal reads "maxStreams" and each device's id and name from
                    // "deviceList"/"device". A missing field throws a JSONException, which is
                    // logged, and the listener is not called.
                    if (!allowed) {
                        int maxstreams = serverData.getInt("maxStreams");
                        JSONArray devicelist = serverData.getJSONObject("deviceList").getJSONArray("device");
                        List<IdTitle> devices = new ArrayList<IdTitle>(devicelist.length());
                        for (int i =0 ; i< devicelist.length(); i++ ) {
                            JSONObject jsonDevice = devicelist.getJSONObject(i);
                            IdTitle device = new IdTitle(jsonDevice.getString("id"), jsonDevice.getString("name"));
                            devices.add(device);
                        }
                        fireNotifyListener(maxstreams, devices);
                    }
                }

            } catch (EdgeCommException e) {
                ItvLog.d(TAG, "Error sending data", e);
            } catch (IOException e) {
                ItvLog.d(TAG, "Error sending data", e);
            } catch (JSONException e) {
                ItvLog.e(TAG, "JSON error in sendData()", e);
            }

        }

        private void fireNotifyListener(final int maxstreams, final List<IdTitle> devicelist) {
            // Posted to run 100 ms later on the main thread. The listener is looked up only then,
            // so one detached in the meantime is not called.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyListener(maxstreams, devicelist);
                }
            }, 100);
        }

    }
}
