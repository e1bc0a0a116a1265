/*
 * Keeps a client-side copy of recording tasks and recorded assets from a remote scheduler, and
 * serves them to guide marking, grouping and sorting. The constructor loads the recorder list and
 * then the channel list once. After that, a main-looper handler starts a background RefreshTask
 * that calls listTasks, listAssets and getQuota in that order. Each refresh replaces mScheduled
 * and mRecorded with freshly built lists, queues the next refresh five minutes later and notifies
 * listeners through rootObject. Schedule creation, removal, enabling and asset deletion call the
 * remote scheduler, pause up to two seconds, then run the same three refresh steps.
 */
package com.vallenex.android.remotescheduler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.SearchDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Recorder;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.TvRecordingUnit;
import com.vallenex.android.interfaces.UIRecItem;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends AbsDataManager, which supplies edgeManager, execute and notifyForUpdate. The lint
 * suppression covers SimpleDateFormat instances built without an explicit locale, as in
 * setBookmark.
 */
@SuppressLint("SimpleDateFormat")
public class RecordingsDataManager extends AbsDataManager {

    private static final String TAG = RecordingsDataManager.class.getSimpleName();
    /**
     * Static, so a newly built manager can cancel the refresh queued by an earlier instance, and
     * RefreshTask can reach it without an outer reference. Only message what 0 is ever sent or
     * removed here.
     */
    private static Handler mRefreshScheduler;
    /**
     * Shared by all instances; the constructor sets it to UTC. The Z pattern writes a numeric
     * offset such as +0000, which getISO8601Date cuts off and replaces with a literal Z.
     */
    public static final SimpleDateFormat ISO8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
    /**
     * Delay before the next automatic refresh after a successful one: 5 minutes, 300000 ms.
     */
    private static final long REFRESH_INTERVAL = TimeUnit.MINUTES.toMillis(5);
    /**
     * Grace period of 120000 ms; a pending task that started at least this long before currentTime
     * is left out of the grouped task lists.
     */
    private static final long TIME_TOLERANCE = TimeUnit.MINUTES.toMillis(2);
    /**
     * Upper bound, 2000 ms, for the Object.wait done after each remote change and before the lists
     * are fetched again.
     */
    private static final long TASK_REQUEST_EXECUTION_TIMEOUT = TimeUnit.SECONDS.toMillis(2);

    /**
     * Copied from RSUser at construction. When true, tasks and assets are listed account-wide
     * instead of per running DVR, and schedules are created with a null device id.
     */
    private boolean mWHDVREnabled;
    /**
     * Set by listDVRs when any listed DVR reports isNDVR; listChannels then also accepts channels
     * that are themselves NDVR-enabled.
     */
    private boolean mNDVRReady;
    /**
     * Set by listDVRs when a DVR that is not NDVR reports PVR enabled; listChannels then accepts
     * every parsed channel.
     */
    private boolean mPVRBoxReady;
    private final RemoteScheduler mRemoteScheduler;
    /**
     * May be null. Channel lookups then fall back to mRecordableChannels, and no parental unit is
     * copied onto channels.
     */
    @Nullable
    private final EpgDataManager mEpgManager;
    private final Class<? extends TvRecording> taskClass;
    private final Class<? extends TvRecording> assetClass;
    /**
     * Concrete Recorder type given to ItvJSONParser in listDVRs to build each DVR from its JSON.
     */
    private final Class<? extends Recorder> dvrClass;
    private final Class<? extends TvChannel> channelClass;
    /**
     * Every DVR parsed at construction, running or not; filled only by listDVRs.
     */
    private ArrayList<Recorder> mDvrList;
    /**
     * The running subset of mDvrList. It drives per-device task and asset listing and is the only
     * list getDVRById searches.
     */
    private ArrayList<Recorder> mActiveDvrList;
    /**
     * Replaced as a whole by listTasks rather than edited. Readers that clone it or hold the old
     * reference keep a consistent list during a refresh.
     */
    private ArrayList<TvRecording> mScheduled;
    /**
     * Replaced as a whole by listAssets; setBookmark only changes positions inside the items it
     * holds.
     */
    private ArrayList<TvRecording> mRecorded;
    /**
     * Channels accepted by listChannels; used by getChannelNameById and as the fallback in
     * getChannelForProgram.
     */
    private ArrayList<TvChannel> mRecordableChannels;
    private RSUser mRSUser;
    /**
     * Pair (first, second) from getNdvrQuota, starting at (-1, -1) and kept unchanged when a fetch
     * returns null. getQuotaString formats first minus second and then first, both as
     * milliseconds; getQuotaPercentage divides second by first.
     */
    private Pair<Long, Long> quotaPair = new Pair<>(-1L, -1L);

    /**
     * Root object of type DVR, registered with the session in the constructor. Refresh results,
     * refresh failures and schedule creation outcomes are all reported against it.
     */
    private ItvRecordingsRoot rootObject;

    /**
     * Order matters: listDVRs must run before listChannels, because the channel filter reads
     * mNDVRReady and mPVRBoxReady, which listDVRs sets. Both make remote scheduler calls on the
     * calling thread, and their InstantiationException propagates out. No periodic refresh starts
     * here; resume posts the first one.
     */
    public RecordingsDataManager(SessionDataManager sessionDataManager, ItvEdgeManager edgeManager,
            @Nullable EpgDataManager epgDataManager, RemoteScheduler scheduler) throws InstantiationException {
        super(edgeManager);

        // Cancels any refresh still queued by a previous instance before the static handler is
        // replaced; otherwise it would still fire on the old handler.
        if (mRefreshScheduler != null) {
            mRefreshScheduler.removeMessages(0);
        }

        mRefreshScheduler = new RecordingsHandler(this);
        mRemoteScheduler = scheduler;
        mEpgManager = epgDataManager;
        mRSUser = scheduler.getRSUser();
        taskClass = scheduler.getRecTaskClass();
        assetClass = scheduler.getRecAssetClass();
        dvrClass = scheduler.getRecorderClass();
        channelClass = scheduler.getRecChannelClass();
        mWHDVREnabled = mRSUser.isWHDVRServiceEnabled();
        mDvrList = new ArrayList<>();
        mActiveDvrList = new ArrayList<>();
        mScheduled = new ArrayList<>();
        mRecorded = new ArrayList<>();
        mRecordableChannels = new ArrayList<>();
        // Setting UTC here makes getISO8601Date produce UTC instants, which the appended literal Z
        // claims.
        ISO8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
        rootObject = new ItvRecordingsRoot(ItvObjectType.DVR);
        // Search on the root is enabled only from remote scheduler API level REMOTE_SCHEDULER_20
        // upward.
        rootObject.setSearchable(mRSUser.apiLevel >= RSUser.REMOTE_SCHEDULER_20);
        sessionDataManager.onDataManagerInstantiated(rootObject);
        listDVRs();
        listChannels();
    }

    /**
     * Only removes a queued refresh. A RefreshTask already running still finishes, and on success
     * its onPostExecute queues the next one.
     */
    public void pause() {
        mRefreshScheduler.removeMessages(0);
    }

    public void resume() {
        // Starts an immediate refresh on the main looper. A successful refresh then reschedules
        // itself every REFRESH_INTERVAL; a failed one does not.
        mRefreshScheduler.sendEmptyMessage(0);
    }

    /**
     * Appends to mRecordableChannels without clearing it, so it expects one call per instance.
     * Array entries that are not JSON objects are skipped, as are entries for which RecFactory
     * returns null.
     */
    private void listChannels() throws InstantiationException {
        JSONArray channels = mRemoteScheduler.listChannels();
        if (channels != null) {
            int channelsCount = channels.length();
            for (int i = 0; i < channelsCount; i++) {
                JSONObject channelJSON = channels.optJSONObject(i);
                if (channelJSON != null) {
                    TvChannel channel = RecFactory.createChannel(channelJSON);
                    // When the EPG holds a channel with the same id, its parental restriction unit
                    // is copied. Recordable channels then carry the same parental setting as the
                    // guide.
                    if(null != mEpgManager && channel !=null) {
                        TvChannel epgChannel = mEpgManager.getChannelWithId(channel.getChannelId());
                        if(null != epgChannel) {
                            channel.setParentallyRestrictedUnit(epgChannel.getParentallyRestrictedUnit());
                        }
                    }
                    if (channel != null) {
                        // With a PVR box every channel counts as recordable. With only NDVR, the
                        // channel must itself be NDVR-enabled. Example: mPVRBoxReady false,
                        // mNDVRReady true, isNDVREnabled false means the channel is skipped.
                        if (mPVRBoxReady || (mNDVRReady && channel.isNDVREnabled())) {
                            mRecordableChannels.add(channel);
                        }
                    }
                }
            }
        }
        ItvLog.d(TAG, "Recordable channels count: " + mRecordableChannels.size());
    }

    /**
     * Parses each DVR with a reflective parser built for dvrClass. The try wraps the whole loop,
     * so a reflection error is logged, ends parsing, and keeps the DVRs already added.
     */
    private void listDVRs() throws InstantiationException {
        JSONArray dvrs = mRemoteScheduler.listDVRs();
        if (dvrs != null) {
            try {
                ItvJSONParser<?> parser = ItvJSONParser.newParser(dvrClass);
                int dvrCount = dvrs.length();
                for (int i = 0; i < dvrCount; i++) {
                    JSONObject dvrJSON = dvrs.optJSONObject(i);
                    if (dvrJSON != null) {
                        Recorder dvr = (Recorder) parser.toItvObject(dvrJSON);
                        mDvrList.add(dvr);
                        // Only running DVRs enter mActiveDvrList, so a stopped DVR is never
                        // queried for tasks or assets.
                        if (dvr.isRunning()) {
                            mActiveDvrList.add(dvr);
                        }
                    }
                }
            } catch (NoSuchMethodException e) {
                ItvLog.w(TAG, e.toString(), e);
            } catch (InvocationTargetException e) {
                ItvLog.w(TAG, e.toString(), e);
            } catch (IllegalAccessException e) {
                ItvLog.w(TAG, e.toString(), e);
            }
        }
        // Both flags are recomputed from all parsed DVRs, running or not. A DVR that is NDVR never
        // sets mPVRBoxReady, whatever its PVR flag says.
        mNDVRReady = false;
        mPVRBoxReady = false;
        for (Recorder dvr : mDvrList) {
            if (dvr.isNDVR()) {
                mNDVRReady = true;
            } else if (dvr.isPVREnabled()) {
                mPVRBoxReady = true;
            }
        }

        ItvLog.d(TAG, "User has WHDVR enabled: " + mWHDVREnabled);
        ItvLog.d(TAG, "User has NDVR enabled: " + mNDVRReady);
        ItvLog.d(TAG, "User has PVR box: " + mPVRBoxReady);
    }

    public boolean hasWHDVR() {
        return mWHDVREnabled;
    }

    public boolean hasNDVR() {
        return mNDVRReady;
    }

    /**
     * Returns an empty string when context is null. Example: quotaPair (36000000, 9000000) formats
     * 27000000 ms as 7 with the hour unit, then 30 with the minute unit, and 36000000 ms as 10
     * with the hour unit and a trailing space. The initial (-1, -1) gives 0 minutes for both
     * values.
     */
    public String getQuotaString(final Context context, final int quotaStringRes, final int hourRes, final int minuteRes) {
        return context != null ? context
                .getString(quotaStringRes, getFormattedTime(quotaPair.first - quotaPair.second, context, hourRes, minuteRes),
                        getFormattedTime(quotaPair.first, context, hourRes, minuteRes)) : "";

    }

    private String getFormattedTime(long time, final Context context, final int hourRes, final int minuteRes) {
        // Truncates milliseconds to whole seconds; seconds never appear in the output.
        time = time / 1000;
        final int HOUR_IN_SECONDS = 3600;
        int hours = (int) time / HOUR_IN_SECONDS;
        final int minutes = (int) (time / 60) % 60;
        StringBuilder sb = new StringBuilder();
        if (hours != 0) {
            sb.append(hours).append(context.getString(hourRes)).append(" ");
        }
        // Minutes are shown when non-zero or when there are no hours. So 0 gives 0 minutes,
        // 5400000 ms gives 1 hour and 30 minutes, and 3600000 ms gives only the hour part.
        if (hours == 0 || minutes != 0) {
            sb.append(minutes).append(context.getString(minuteRes));
        }
        return sb.toString();
    }

    private void getQuota() {
        // Keeps the last known quota when the scheduler returns null.
        Pair<Long, Long> tempPair = mRemoteScheduler.getNdvrQuota();
        quotaPair = tempPair == null ? quotaPair : tempPair;
    }

    /**
     * Gets an updated list of Tasks from the remote scheduler and stores it
     *
     * @throws InstantiationException
     */
    private void listTasks() throws InstantiationException {
        // Builds a new list and assigns it to mScheduled only at the end, after channels are
        // attached and adult recordings are dropped. mScheduled therefore never exposes a
        // half-built list.
        ItvLog.d(TAG, "listing tasks");
        ArrayList<TvRecording> newTasks = new ArrayList<>();
        // With WHDVR, one account-wide call returns all tasks. Otherwise each running DVR is
        // queried by its RS device id, and the results are concatenated in DVR order.
        if (mWHDVREnabled) {
            JSONArray tasks = mRemoteScheduler.listTasks();
            if (tasks != null) {
                int tasksCount = tasks.length();
                ItvLog.d(TAG, "received " + tasksCount + " tasks");
                for (int i = 0; i < tasksCount; i++) {
                    JSONObject taskJSON = tasks.optJSONObject(i);
                    if (taskJSON != null) {
                        try {
                            RecTask task = RecFactory.createTask(taskJSON, this);
                            // Tasks failing isValid for TASK are dropped and only logged.
                            if (task.isValid(TvRecordingUnit.Type.TASK)) {
                                newTasks.add(task);
                            } else {
                                ItvLog.d(TAG, "Invalid task: " + task.getStatus());
                            }
                        } catch (ParseException e) {
                            ItvLog.w(TAG, "Parsing task for WHDRV failed " + e.toString());
                        }
                    }
                }
                ItvLog.d(TAG, "valid tasks " + newTasks.size());
            }
        } else {
            for (Recorder dvr : mActiveDvrList) {
                // A null array for one DVR skips that DVR only; the other running DVRs are still
                // queried.
                JSONArray tasks = mRemoteScheduler.listTasks(dvr.getRSDeviceId());
                if (tasks != null) {
                    int tasksCount = tasks.length();
                    ItvLog.d(TAG, "received " + tasksCount + " tasks");
                    for (int i = 0; i < tasksCount; i++) {
                        JSONObject taskJSON = tasks.optJSONObject(i);
                        if (taskJSON != null) {
                            try {
                                TvRecording task = RecFactory.createTask(taskJSON, this);
                                if (task.isValid(TvRecordingUnit.Type.TASK)) {
                                    newTasks.add(task);
                                } else {
                                    ItvLog.d(TAG, "Invalid task: " + task.getStatus());
                                }
                            } catch (ParseException e) {
                                ItvLog.w(TAG, "Parsing tasks for " + dvr.getName() + " failed " + e.toString());
                            }
                        }
                    }
                    ItvLog.d(TAG, "valid tasks " + newTasks.size());
                }
            }
        }
        // Metadata matching needs at least one task and edge API level SERVER_60 or newer. If the
        // JSON, URL, edge or encoding step throws, the tasks are kept without schedule metadata.
        if (newTasks.size() > 0 && ItvEdgeManager.getApiLevel() >= ItvEdgeManager.SERVER_60) {
            try {
                ItvLog.d(TAG, "requesting schedule data from BO");
                JSONObject metadataRequest = getTasksMetadataRequestBody(newTasks);
                ItvList<ItvTvAssetObject> metadata = new ItvList<ItvTvAssetObject>().parseFromJSONArray(
                        edgeManager.getRecordingTasksInfo(metadataRequest), false);
                matchMetadata(newTasks, metadata);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (EdgeCommException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Runs on the new list before it is published, so readers of mScheduled only see tasks
        // that passed the parental filter.
        setChannelForProgram(newTasks);
        removeAdultRecordings(newTasks);
        mScheduled = newTasks;
        ItvLog.d(TAG, "Tasks count: " + mScheduled.size());
    }

    /**
     * Fills in the channel of every recording in the list, in place.
     */
    private void setChannelForProgram(final List<TvRecording> recordings) {
        for(TvRecording recording : recordings) {
            setChannelForProgram(recording);
        }
    }

    private void setChannelForProgram(final TvRecording recording) {
        // May be null when no channel with the recording's channel id is known; setChannel then
        // receives null.
        final TvChannel channel = getChannelForProgram(recording);
        recording.setChannel(channel);
    }

    /**
     * Groups tasks by content id and content type into schedules, each with a rec_tasks array of
     * channelId and startDateTime. Tasks with an empty content id are skipped. Example: two SERIES
     * tasks and one PROGRAM task all with content id A give two schedules: A/SERIES with two
     * rec_tasks and A/PROGRAM with one.
     */
    private JSONObject getTasksMetadataRequestBody(List<TvRecording> tasks) throws JSONException {
        JSONArray schedules = new JSONArray();
        tasksLoop:
        for (TvRecording task : tasks) {
            if (task.getContentId().isEmpty()) {
                continue;
            }
            JSONObject recTask = new JSONObject();
            recTask.put("channelId", task.getChannelId());
            recTask.put("startDateTime", task.getStartDateTime());

            String contentType = task.isSeries() ? "SERIES" : "PROGRAM";
            // Append to an existing schedule with the same content id and type
            for (int i = 0, count = schedules.length(); i < count; i++) {
                JSONObject schedule = schedules.getJSONObject(i);
                String id = schedule.getString("contentId");
                String type = schedule.getString("contentType");
                if (id.equals(task.getContentId()) && type.equals(contentType)) {
                    schedule.getJSONArray("rec_tasks").put(recTask);
                    // The labeled continue jumps to the next task, so a task appended to an
                    // existing schedule does not also start a new one.
                    continue tasksLoop;
                }
            }

            JSONArray recTaskList = new JSONArray();
            recTaskList.put(recTask);
            JSONObject schedule = new JSONObject();
            schedule.put("contentId", task.getContentId());
            schedule.put("contentType", contentType);
            schedule.put("rec_tasks", recTaskList);
            schedules.put(schedule);
        }

        // Wraps the schedules as request.schedules in the body sent to the edge.
        return new JSONObject().put("request", new JSONObject().put("schedules", schedules));
    }

    /**
     * For each task, picks the first metadata entry on the same channel whose start to end range
     * contains the task's schedule start. The end is exclusive, and the entry is removed so no
     * later task can claim it. Example: a task starting 20:05 matches a 20:00-21:00 program on its
     * channel; one starting at 21:00 does not.
     */
    private void matchMetadata(List<TvRecording> tasks, final List<? extends TvProgram> metadata) {
        for (TvRecording task : tasks) {
            for (Iterator<? extends TvProgram> it = metadata.iterator(); it.hasNext(); ) {
                TvProgram schedule = it.next();
                long taskStartTime = task.getScheduleStartDateTime();
                if ((schedule.getChannelId() == task.getChannelId()) &&
                        (taskStartTime >= schedule.getStartDateTime() && taskStartTime < schedule.getEndDateTime())) {
                    task.setSchedule(schedule);
                    // Removing through the iterator changes the metadata list that was passed in,
                    // so callers must not reuse it for other tasks.
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Resolves ids tasks first, then assets, keeping input order; unknown ids are logged and left
     * out, so the result can be shorter than the input. The locals pin both lists, so a refresh
     * that swaps the fields mid-loop does not change which lists are searched.
     */
    public ItvList<TvRecording> getMatching(final List<String> recordings) {
        final int size = recordings.size();
        final List<TvRecording> tasks = mScheduled;
        final List<TvRecording> assets = mRecorded;
        final ItvList<TvRecording> result = new ItvList<>(size);
        for (int i = 0; i < size; i++) {
            final String id = recordings.get(i);
            TvRecording recording = getMatchingRecording(tasks, id);
            if (recording == null) {
                recording = getMatchingRecording(assets, id);
            }

            if (recording != null) {
                result.add(recording);
            } else {
                ItvLog.w(TAG, "could not find matching task for recording with id " + id);
            }
        }
        return result;
    }

    /**
     * Linear search returning the first recording whose id equals id ignoring case, or null if
     * none does.
     */
    private TvRecording getMatchingRecording(final List<TvRecording> tasks, final String id) {
        for (TvRecording task : tasks) {
            if (task.getId().equalsIgnoreCase(id)) {
                return task;
            }
        }

        return null;
    }

    /**
     * Gets an updated list of assets from the remote scheduler and stores it
     *
     * @throws InstantiationException
     */
    private void listAssets() throws InstantiationException {
        ItvLog.d(TAG, "listing assets");
        // Mirrors listTasks for assets: a new list is filled, enriched, channel-tagged and
        // filtered, then assigned to mRecorded in one step.
        ArrayList<TvRecording> newAssets = new ArrayList<>();
        if (mWHDVREnabled) {
            JSONArray assets = mRemoteScheduler.listAssets();
            if (assets != null) {
                int assetsCount = assets.length();
                ItvLog.d(TAG, "received " + assetsCount + " assets");
                for (int i = 0; i < assetsCount; i++) {
                    JSONObject assetJSON = assets.optJSONObject(i);
                    if (assetJSON != null) {
                        try {
                            TvRecording asset = RecFactory.createAsset(assetJSON, this);
                            // Assets failing isValid for ASSET are dropped and only logged.
                            if (asset.isValid(TvRecordingUnit.Type.ASSET)) {
                                newAssets.add(asset);
                            } else {
                                ItvLog.d(TAG, "Invalid asset: " + asset.getStatus());
                            }
                        } catch (ParseException e) {
                            ItvLog.w(TAG, "Parsing assets for WHDRV failed " + e.toString());
                        }
                    }
                }
                ItvLog.d(TAG, "valid assets " + newAssets.size());
            }
        } else {
            for (Recorder dvr : mActiveDvrList) {
                JSONArray assets = mRemoteScheduler.listAssets(dvr.getRSDeviceId());
                if (assets != null) {
                    int assetsCount = assets.length();
                    ItvLog.d(TAG, "received " + assetsCount + " assets");
                    for (int i = 0; i < assetsCount; i++) {
                        JSONObject assetJSON = assets.optJSONObject(i);
                        if (assetJSON != null) {
                            try {
                                TvRecording asset = RecFactory.createAsset(assetJSON, this);
                                if (asset.isValid(TvRecordingUnit.Type.ASSET)) {
                                    newAssets.add(asset);
                                } else {
                                    ItvLog.d(TAG, "Invalid asset: " + asset.getStatus());
                                }
                            } catch (ParseException e) {
                                ItvLog.w(TAG, "Parsing assets for " + dvr.getName() + " failed " + e.toString());
                            }
                        }
                    }
                    ItvLog.d(TAG, "valid assets " + newAssets.size());
                }
            }
        }
        // Asset metadata is requested by UUID from the edge, but matched back by channel and start
        // time in matchMetadata, exactly as for tasks.
        if (newAssets.size() > 0 && ItvEdgeManager.getApiLevel() >= ItvEdgeManager.SERVER_60) {
            try {
                ItvLog.d(TAG, "requesting memorized schedule data from BO");
                JSONObject metadataRequest = getAssetsMetadataRequestBody(newAssets);
                ItvList<ItvTvAssetObject> metadata = new ItvList<ItvTvAssetObject>().parseFromJSONArray(
                        edgeManager.getRecordingAssetsInfo(metadataRequest), false);
                matchMetadata(newAssets, metadata);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (EdgeCommException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        setChannelForProgram(newAssets);
        removeAdultRecordings(newAssets);
        mRecorded = newAssets;
        ItvLog.d(TAG, "Assets count: " + mRecorded.size());
    }

    /**
     * Removes matches in place through the iterator, which keeps the loop valid while the list
     * shrinks. ParentalControlManager.isAdult decides for each recording.
     */
    private void removeAdultRecordings(ArrayList<TvRecording> recordings) {
        Iterator<TvRecording> needsValidation = recordings.iterator();
        ParentalControlManager parentalControlManager = ItvSession.getInstance().getParental();

        while(needsValidation.hasNext()) {
            TvRecording rec = needsValidation.next();
            if(parentalControlManager.isAdult(rec)) {
                ItvLog.v(TAG, "Removed " + (rec.isTask() ? "task" : "asset") + " for adult content: " + rec.getTitle());
                needsValidation.remove();
            }
        }
    }

    /**
     * Runs on the main looper and holds the manager only weakly, so a queued message does not keep
     * a discarded manager alive. A message arriving after collection does nothing, and any
     * message, whatever its what, starts a refresh.
     */
    private static class RecordingsHandler extends Handler {

        private WeakReference<RecordingsDataManager> managerWeakReference;

        public RecordingsHandler(RecordingsDataManager recordingsDataManager) {
            super(Looper.getMainLooper());
            managerWeakReference = new WeakReference<>(recordingsDataManager);
        }

        @Override
        public void handleMessage(Message msg) {
            RecordingsDataManager recordings = managerWeakReference.get();
            if (null != recordings) {
                // The handler only starts a RefreshTask; the listing work happens in its
                // doInBackground.
                new RefreshTask().exec(recordings);
            }
        }
    }

    /**
     * Returns the manager only when all three steps succeed. A null result makes onPostExecute
     * skip both rescheduling and the success notification, and the failure has already been
     * reported with its exception.
     */
    private static class RefreshTask extends ParallelTask<RecordingsDataManager, Void, RecordingsDataManager> {

        protected RecordingsDataManager doInBackground(RecordingsDataManager... managers) {
            RecordingsDataManager manager = null;
            try {
                ItvLog.d(TAG, "refreshing tasks and assets list...");
                // Order is tasks, then assets, then quota. An exception skips the remaining steps,
                // leaving the lists already replaced before it.
                managers[0].listTasks();
                managers[0].listAssets();
                managers[0].getQuota();
                manager = managers[0];
            } catch (Exception e) {
                ItvLog.w(TAG, "Refreshing tasks and assets failed " + e.toString(), e);
                managers[0].notifyForUpdate(managers[0].rootObject, e);
            }
            return manager;
        }

        @Override
        protected void onPostExecute(RecordingsDataManager result) {
            if (result != null) {
                // Removing first leaves at most one pending refresh, even if resume queued another
                // one meanwhile.
                mRefreshScheduler.removeMessages(0);
                mRefreshScheduler.sendEmptyMessageDelayed(0, REFRESH_INTERVAL);
                result.notifyForUpdate(result.rootObject, null);
            }
        }
    }

    private JSONObject getAssetsMetadataRequestBody(List<TvRecording> assets) throws JSONException {
        // Collects non-empty UUIDs into the body recordings.uuids; assets with an empty UUID are
        // left out of the request.
        JSONArray uuids = new JSONArray();
        for (TvRecording asset : assets) {
            String assetUuid = asset.getUuid();
            if (!assetUuid.isEmpty()) {
                uuids.put(assetUuid);
            }
        }

        JSONObject recordings = new JSONObject();
        recordings.put("uuids", uuids);

        JSONObject result = new JSONObject();
        result.put("recordings", recordings);
        return result;
    }

    /**
     * Gets a list of valid DVRs
     */
    public ArrayList<Recorder> getDVRs() {
        // Returns the running DVRs list itself, so changes by callers affect later lookups.
        return mActiveDvrList;
    }

    /**
     * Gets a list of all DVRs
     *
     * @return all DVRs listed by the remote scheduler
     */
    public ArrayList<Recorder> getAllDVRs() {
        // Returns the full DVR list itself, not a copy.
        return mDvrList;
    }

    /**
     * Gets a list of all DVRs +Network DVR, if user has it
     *
     * @param program We use this to determine if we need to exclude the Network DVR
     * @return List of DVRs
     */
    public ArrayList<Dvr> getAllDVRsForProgram(TvProgram program) {
        // A shallow clone of all DVRs, with the NDVR removed when the program is not
        // NDVR-recordable. getNDVR searches only running DVRs, so a stopped NDVR in the list is
        // not removed.
        ArrayList<Dvr> result = (ArrayList<Dvr>) mDvrList.clone();
        if (!isNDVRRecordable(program)) {
            result.remove(getNDVR());
        }

        return result;
    }

    /**
     * Gets a Recorder by its RS id
     *
     * @param id The Recorder's RS id
     * @return Recorder if found, otherwise null
     */
    public Recorder getDVRById(String id) {
        // Searches only running DVRs by exact RS device id, so a stopped DVR is reported as not
        // found.
        for (Recorder dvr : mActiveDvrList) {
            if (dvr.getRSDeviceId().equals(id)) {
                return dvr;
            }
        }
        ItvLog.d(TAG, "DVR " + id + " not found!");
        return null;
    }

    /**
     * Gets the Network DVR
     *
     * @return Recorder if found, otherwise null
     */
    private Recorder getNDVR() {
        // The NDVR is the running DVR whose RS device id is the fixed string Network DVR.
        return getDVRById("Network DVR");
    }

    /**
     * Checks if a program is recordable on any recorder
     *
     * @param program a program
     * @return true if the program is not restricted and there is at least ONE recorder for it
     */
    public boolean isRecordable(TvProgram program) {
        // True only when the program is not restricted and at least one DVR remains after the NDVR
        // filter. Example: a user whose only DVR is the NDVR, asking about a TvAsset that is not
        // NDVR-enabled, gets false.
        return !program.isRestricted() && !getAllDVRsForProgram(program).isEmpty();
    }

    /**
     * Checks if a program is recordable on Network DVR
     *
     * @param program a program
     * @return true if the program is not restricted and, for assets, NDVR enabled
     */
    public boolean isNDVRRecordable(TvProgram program) {
        // Any unrestricted program passes; a TvAsset must also report NDVR enabled.
        boolean isNdvrRecordable = !program.isRestricted();
        if (program instanceof TvAsset) {
            isNdvrRecordable = isNdvrRecordable && ((TvAsset) program).isNdvrEnabled();
        }
        return isNdvrRecordable;
    }

    /**
     * Gets all pending/recording schedules for a program
     *
     * @param program the program to look schedules for
     * @return list with all schedules
     */
    public ArrayList<ExtendedRecTask> getAllSchedulesForSeries(ItvTvAssetObject program) {
        // Each scheduled task overlapping the program becomes a master entry. A series master is
        // followed by every task sharing its channel, device and schedule id, sorted by start.
        // That run includes an entry equal to the master, which is flagged as the current task.
        ArrayList<ExtendedRecTask> seriesTasks = new ArrayList<>();
        ArrayList<TvRecording> recTasks = getRecordingTasks(program);

        if (recTasks.size() != 0) {
            for (TvRecording task : recTasks) {
                ExtendedRecTask masterTask = RecFactory.createExtendedRecTask(task);
                masterTask.setMasterTask(true);
                seriesTasks.add(masterTask);
                if (masterTask.isSeries()) {
                    seriesTasks.addAll(getWholeSeriesForTask(masterTask));
                }
            }
        }

        return seriesTasks;
    }

    /**
     * Gets all pending/recording schedules for a program
     *
     * @param program the program to look schedules for
     * @return list with all schedules
     */
    public ArrayList<ExtendedRecTask> getAllSchedulesForSingle(ItvTvAssetObject program) {
        // Same task selection as getAllSchedulesForSeries, but each master is forced to single and
        // no series siblings are added.
        ArrayList<ExtendedRecTask> singleTasks = new ArrayList<>();
        ArrayList<TvRecording> recTasks = getRecordingTasks(program);

        if (recTasks.size() != 0) {
            for (TvRecording task : recTasks) {
                ExtendedRecTask masterTask = RecFactory.createExtendedRecTask(task);
                masterTask.setMasterTask(true);
                masterTask.setForceSingle(true);
                singleTasks.add(masterTask);
            }
        }

        return singleTasks;
    }

    /**
     * Builds a group list with all tasks of interest
     *
     * @param currentTime Current time
     */
    public ArrayList<UIRecItem> getTasks(long currentTime) {

        // All schedules
        ArrayList<UIRecItem> result = new ArrayList<>();
        // Shallow clone cast to a RecTask list; every scheduled entry must be a RecTask, or the
        // loop fails with ClassCastException.
        ArrayList<RecTask> recTasks = (ArrayList<RecTask>) mScheduled.clone();


        // Populate all master item and its children
        for (RecTask task : recTasks) {
            // Skips pending tasks that started at least two minutes ago. Example: currentTime
            // 20:10 puts the limit at 20:08, so a start at 20:07 is skipped and 20:09 is kept.
            // Tasks in any other status are kept however old.
            if (task.getStartDateTime() <= currentTime - TIME_TOLERANCE && task.getStatus() ==
                    ScheduleStatus.TASK_PENDING) {
                continue;
            }
            boolean grouped = false;
            // A task joins the first group whose master claims it. Otherwise it opens a new group
            // with a forced-single master and, as first child, a separate wrapper for the same
            // task.
            for (UIRecItem masterItem : result) {
                if (masterItem.isMasterFor(task)) {
                    masterItem.addChild(RecFactory.createExtendedRecTask(task));
                    grouped = true;
                    break;
                }
            }
            if (!grouped) {
                ExtendedRecTask newMaster = RecFactory.createExtendedRecTask(task);
                newMaster.setForceSingle(true);
                newMaster.setMasterTask(true);
                newMaster.addChild(RecFactory.createExtendedRecTask(task));
                result.add(newMaster);
            }

        }

        // Second pass over groups with more than one child: the child whose start is nearest
        // currentTime is copied into a new master. The new master inherits the old master's flags
        // and its children list, and the group size never changes.
        int masterCount = result.size();
        for (int i = 0; i < masterCount; i++) {
            // Pick closest object to be master of the group
            UIRecItem oldMaster = result.get(i);
            if (oldMaster.getRecChildren().size() > 1) {
                UIRecItem bestChild = oldMaster.getRecChildren().get(0);
                for (UIRecItem child : oldMaster.getRecChildren()) {
                    // The strict greater-than keeps the earlier child on ties. Example:
                    // currentTime 20:00 with children at 19:00, 20:30 and 21:00 picks 20:30, which
                    // is 30 minutes away.
                    if (Math.abs(bestChild.getStartDateTime() - currentTime) > Math.abs(child.getStartDateTime() - currentTime)) {
                        bestChild = child;
                    }
                }
                UIRecItem newMaster = null;
                // Create new list entry for master of group
                if(bestChild instanceof ExtendedRecTask){
                    newMaster = RecFactory.createExtendedRecTask(bestChild);
                    ((ExtendedRecTask)newMaster).setMasterTask(oldMaster.isMasterTask());
                    ((ExtendedRecTask)newMaster).setForceSingle(oldMaster.isForcedToSingle());
                    ((ExtendedRecTask)newMaster).setChildren(oldMaster.getRecChildren());

                }else if(bestChild instanceof ExtendedRecAsset){
                    newMaster = RecFactory.createExtendedRecAsset(bestChild);
                    ((ExtendedRecAsset)newMaster).setMasterTask(oldMaster.isMasterTask());
                    ((ExtendedRecAsset)newMaster).setForceSingle(oldMaster.isForcedToSingle());
                    ((ExtendedRecAsset)newMaster).setChildren(oldMaster.getRecChildren());
                }

                // If the chosen child is neither an ExtendedRecTask nor an ExtendedRecAsset, the
                // old master stays.
                if(newMaster != null){
                	result.set(i, newMaster);
                }

            }
        }

        return result;
    }

    /**
     * Builds a group list with all assets of interest
     *
     * @param currentTime Current time
     */
    public ArrayList<UIRecItem> getAssets(long currentTime) {

        // All schedules
        ArrayList<UIRecItem> result = new ArrayList<>();
        // Same grouping and master selection as getTasks, applied to recorded assets without any
        // time filter.
        ArrayList<RecAsset> recAssets = (ArrayList<RecAsset>) mRecorded.clone();


        // Populate all master item and its children
        for (RecAsset asset : recAssets) {
            boolean grouped = false;
            for (UIRecItem masterItem : result) {
                if (masterItem.isMasterFor(asset)) {
                    masterItem.addChild(RecFactory.createExtendedRecAsset(asset));
                    grouped = true;
                    break;
                }
            }
            if (!grouped) {
                ExtendedRecAsset newMaster = RecFactory.createExtendedRecAsset(asset);
                newMaster.setForceSingle(true);
                newMaster.setMasterTask(true);
                newMaster.addChild(RecFactory.createExtendedRecAsset(asset));
                result.add(newMaster);
            }

        }

        int masterCount = result.size();
        for (int i = 0; i < masterCount; i++) {
            // Pick closest object to be master of the group
            UIRecItem oldMaster = result.get(i);
            if (oldMaster.getRecChildren().size() > 1) {
                UIRecItem bestChild = oldMaster.getRecChildren().get(0);
                for (UIRecItem child : oldMaster.getRecChildren()) {
                    if (Math.abs(bestChild.getStartDateTime() - currentTime) > Math.abs(child.getStartDateTime() - currentTime)) {
                        bestChild = child;
                    }
                }
                UIRecItem newMaster = null;
                // Create new list entry for master of group
                if(bestChild instanceof ExtendedRecTask){
                    newMaster = RecFactory.createExtendedRecTask(bestChild);
                    ((ExtendedRecTask)newMaster).setMasterTask(oldMaster.isMasterTask());
                    ((ExtendedRecTask)newMaster).setForceSingle(oldMaster.isForcedToSingle());
                    ((ExtendedRecTask)newMaster).setChildren(oldMaster.getRecChildren());

                }else if(bestChild instanceof ExtendedRecAsset){
                    newMaster = RecFactory.createExtendedRecAsset(bestChild);
                    ((ExtendedRecAsset)newMaster).setMasterTask(oldMaster.isMasterTask());
                    ((ExtendedRecAsset)newMaster).setForceSingle(oldMaster.isForcedToSingle());
                    ((ExtendedRecAsset)newMaster).setChildren(oldMaster.getRecChildren());
                }

                if(newMaster != null){
                    result.set(i, newMaster);
                }

            }
        }

        return result;
    }

    /**
     * Pre processes recording candidates by building groups, abstracting Tasks and assets as UiRecItems
     *
     * @param currentTime Current time
     * @return List of candidates for recording
     */
    public ArrayList<UIRecItem> getAllRecordings(long currentTime) {

        // All recordings
        ArrayList<UIRecItem> result = new ArrayList<>();
        // Assets are grouped first and tasks afterwards, so a task can join a group that an asset
        // opened.
        ArrayList<RecTask> recTasks = (ArrayList<RecTask>) mScheduled.clone();
        ArrayList<RecAsset> recAssets = (ArrayList<RecAsset>) mRecorded.clone();


        // Populate all master item and its children

        // Exclude assets whose task is still recording
        for (RecAsset asset : recAssets) {
            boolean grouped = false;
            boolean invalidAssetFound = false;

            // Hides an asset while the task it came from, matched by SRS record task id ignoring
            // case, is still recording. Assets with an empty task id skip this check.
            for (RecTask task : recTasks) {
                String srsRecordTaskId = asset.getSrsRecordTaskId();
                if (!srsRecordTaskId.isEmpty() && srsRecordTaskId.equalsIgnoreCase(task.getId())
                        &&task.getStatus() == ScheduleStatus.TASK_RECORDING) {
                    invalidAssetFound = true;
                    break;
                }
            }

            if (!invalidAssetFound) {
                for (UIRecItem masterItem : result) {
                    if (masterItem.isMasterFor(asset)) {
                        masterItem.addChild(RecFactory.createExtendedRecAsset(asset));
                        grouped = true;
                        break;
                    }
                }
                if (!grouped) {
                    ExtendedRecAsset newMaster = RecFactory.createExtendedRecAsset(asset);
                    newMaster.setForceSingle(true);
                    newMaster.setMasterTask(true);
                    newMaster.addChild(RecFactory.createExtendedRecAsset(asset));
                    result.add(newMaster);
                }
            }

        }
        // Populate all master item and its children
        for (RecTask task : recTasks) {
            if (task.getStartDateTime() <= currentTime - TIME_TOLERANCE && task.getStatus() ==
                    ScheduleStatus.TASK_PENDING) {
                continue;
            }
            boolean grouped = false;
            for (UIRecItem masterItem : result) {
                if (masterItem.isMasterFor(task)) {
                    masterItem.addChild(RecFactory.createExtendedRecTask(task));
                    grouped = true;
                    break;
                }
            }
            if (!grouped) {
                ExtendedRecTask newMaster = RecFactory.createExtendedRecTask(task);
                newMaster.setForceSingle(true);
                newMaster.setMasterTask(true);
                newMaster.addChild(RecFactory.createExtendedRecTask(task));
                result.add(newMaster);
            }

        }

        // Same nearest-start master selection; in a mixed group the master may end up being a task
        // or an asset.
        int masterCount = result.size();
        for (int i = 0; i < masterCount; i++) {
            // Pick closest object to be master of the group
            UIRecItem oldMaster = result.get(i);
            if (oldMaster.getRecChildren().size() > 1) {
                UIRecItem bestChild = oldMaster.getRecChildren().get(0);
                for (UIRecItem child : oldMaster.getRecChildren()) {
                    if (Math.abs(bestChild.getStartDateTime() - currentTime) > Math.abs(child.getStartDateTime() - currentTime)) {
                        bestChild = child;
                    }
                }
                UIRecItem newMaster = null;
                // Create new list entry for master of group
                if(bestChild instanceof ExtendedRecTask){
                    newMaster = RecFactory.createExtendedRecTask(bestChild);
                    ((ExtendedRecTask)newMaster).setMasterTask(oldMaster.isMasterTask());
                    ((ExtendedRecTask)newMaster).setForceSingle(oldMaster.isForcedToSingle());
                    ((ExtendedRecTask)newMaster).setChildren(oldMaster.getRecChildren());

                }else if(bestChild instanceof ExtendedRecAsset){
                    newMaster = RecFactory.createExtendedRecAsset(bestChild);
                    ((ExtendedRecAsset)newMaster).setMasterTask(oldMaster.isMasterTask());
                    ((ExtendedRecAsset)newMaster).setForceSingle(oldMaster.isForcedToSingle());
                    ((ExtendedRecAsset)newMaster).setChildren(oldMaster.getRecChildren());
                }

                if(newMaster != null){
                    result.set(i, newMaster);
                }

            }
        }

        return result;
    }

    /**
     * Excludes top elements from list and adds their children to an array list
     *
     * @param allRecordings grouped recordings
     * @return children of each group, or an empty list for single items
     */
    public static ArrayList<ArrayList<UIRecItem>> expandRecordings(ArrayList<UIRecItem> allRecordings) {
        // Output position i matches input group i. Groups with one child or none get an empty
        // list, which keeps positions aligned. A group's children list is placed in the result
        // itself, not copied.
        ArrayList<ArrayList<UIRecItem>> result = new ArrayList<>();

        for (UIRecItem group : allRecordings) {
            if (group.getRecChildren().size() > 1) {
                result.add(group.getRecChildren());
            } else {
                result.add(new ArrayList<UIRecItem>());
            }
        }

        return result;
    }


    /**
     * Collections.sort is stable, which lets sortScheduleGroupsByDevice keep its device order
     * inside the second sort.
     */
    private static void sortScheduleByCriteria(final String criteria, ArrayList<UIRecItem> schedules, final String sortOrder) {
        ScheduleGroupsComparator comparator = new ScheduleGroupsComparator(criteria, sortOrder);
        Collections.sort(schedules, comparator);
    }

    public static void sortScheduleGroupsByTitle(ArrayList<UIRecItem> schedules, final String sortOrder) {
        final String STRING_TITLE = "title";
        sortScheduleByCriteria(STRING_TITLE, schedules, sortOrder);
    }

    public static void sortScheduleGroupsByDate(ArrayList<UIRecItem> schedules, final String sortOrder) {
        final String STRING_DATE = "date";
        sortScheduleByCriteria(STRING_DATE, schedules, sortOrder);
    }

    public static void sortScheduleGroupsByChannel(ArrayList<UIRecItem> schedules, final String sortOrder) {
        final String STRING_CHANNEL = "channel";
        sortScheduleByCriteria(STRING_CHANNEL, schedules, sortOrder);
    }

    /**
     * Sorts by device name, then stably by child count, so the final order is by child count with
     * device order inside each count. For any order other than desc, groups with more children
     * come first.
     */
    public static void sortScheduleGroupsByDevice(ArrayList<UIRecItem> schedules, final String sortOrder) {
        final String STRING_DEVICE = "device";
        sortScheduleByCriteria(STRING_DEVICE, schedules, sortOrder);
        sortScheduleByCriteria("single", schedules, sortOrder);
    }

    /**
     * Collects every scheduled task with the same channel id, device id and schedule id as the
     * given task. Tasks without a schedule id are skipped before the equals call.
     */
    private ArrayList<ExtendedRecTask> getWholeSeriesForTask(RecTask task) {
        ArrayList<ExtendedRecTask> recordingTasks = new ArrayList<>();
        ArrayList<TvRecording> scheduled = (ArrayList<TvRecording>) mScheduled.clone();
        for (TvRecording recSchedule : scheduled) {

            if (recSchedule.getRecScheduleId() == null) {
                continue;
            }
            // If task has same channel, deviceID and schedule ID then it corresponds to a series
            if (recSchedule.getChannelId() == task.getChannelId() &&
                    recSchedule.getDeviceId().equals(task.getDeviceId()) &&
                    recSchedule.getRecScheduleId().equals(task.getRecScheduleId())) {
                ExtendedRecTask recTask = RecFactory.createExtendedRecTask(recSchedule);
                if (recTask.equals(task)) {
                    recTask.setCurrentTask(true);
                }
                recordingTasks.add(recTask);
            }

        }
        Collections.sort(recordingTasks, new Comparator<RecTask>() {
            @Override
            public int compare(RecTask lhs, RecTask rhs) {
                long lhsStart = lhs.getStartDateTime();
                long rhsStart = rhs.getStartDateTime();
                // A three-way comparison instead of subtracting the longs, so the int result
                // cannot overflow.
                return lhsStart < rhsStart ? -1 : (lhsStart > rhsStart ? 1 : 0);
            }
        });
        return recordingTasks;
    }


    /**
     * Returns every scheduled task overlapping the program on its channel, enabled or disabled.
     */
    private ArrayList<TvRecording> getRecordingTasks(ItvTvAssetObject program) {
        ArrayList<TvRecording> recordingTasks = new ArrayList<>();
        ArrayList<TvRecording> scheduled = (ArrayList<TvRecording>) mScheduled.clone();
        for (TvRecording recSchedule : scheduled) {

            if (getScheduleType(recSchedule, program) != Task.UNSCHEDULED) {
                recordingTasks.add(recSchedule);
            }


        }
        return recordingTasks;
    }

    /**
     * Populates mark programs in the guide that are scheduled for recording at the moment
     *
     * @param epgPage a page
     */
    private void markScheduled(EpgPage epgPage) {
        // Tasks that ended before now are dropped first. Then, for each guide program not yet
        // ended, the kinds of all overlapping tasks are reduced to one mark.
        ArrayList<TvRecording> scheduled = (ArrayList<TvRecording>) mScheduled.clone();
        ArrayList<TvRecording> futureScheduled = (ArrayList<TvRecording>) scheduled.clone();

        final long now = System.currentTimeMillis();
        for (TvRecording task : scheduled) {
            if (task.getEndDateTime() < now) {
                // Removal uses equals, so the first entry equal to the ended task is removed.
                futureScheduled.remove(task);
            }
        }

        long currentTime = System.currentTimeMillis();

        ArrayList<Task> tasks = new ArrayList<>();
        for (ItvList<TvProgram> channelData : epgPage.getChannels()) {
            if (channelData != null) {
                for (TvProgram program : channelData) {
                    if (program.getEndDateTime() > currentTime) {
                        // The kinds list is reused across programs and must be cleared before each
                        // one.
                        tasks.clear();
                        for (TvRecording recSchedule : futureScheduled) {
                            final Task recordingType = getScheduleType(recSchedule, program);
                            if (recordingType != Task.UNSCHEDULED) {
                                tasks.add(recordingType);
                            }
                        }
                        markProgram(program, tasks);
                    }
                }

            }
        }
    }

    /**
     * Populates mark programs in the guide that are recorded at the moment
     *
     * @param epgPage a page
     */
    private void markRecorded(EpgPage epgPage) {
        // Compares only programs that have already started against the recorded assets.
        ArrayList<RecTask> recorded = (ArrayList<RecTask>) mRecorded.clone();
        long currentTime = System.currentTimeMillis();
        ArrayList<Task> assets = new ArrayList<>();

        for (ItvList<TvProgram> channelData : epgPage.getChannels()) {
            if (channelData != null) {
                for (TvProgram program : channelData) {
                    if (program.getStartDateTime() < currentTime) {
                        assets.clear();
                        for (TvRecording recSchedule : recorded) {
                            final Task recordingType = getScheduleType(recSchedule, program);
                            if (recordingType != Task.UNSCHEDULED) {
                                assets.add(recordingType);
                            }
                        }
                        markProgram(program, assets);
                    }
                }

            }
        }
    }

    /**
     * Clears all marks on the page first. It marks assets when the page starts before now and
     * tasks when it ends after now, so a page spanning now gets both passes. Because assets go
     * first and markProgram keeps a mark when nothing matches, an asset mark survives unless a
     * future task overlaps the same program.
     */
    public void mark(EpgPage epgPage) {
        clean(epgPage);
        long time = System.currentTimeMillis();
        if (epgPage.getStartDateTime() < time) {
            markRecorded(epgPage);
        }
        if (epgPage.getEndDateTime() > time) {
            markScheduled(epgPage);
        }
    }

    /**
     * The reset is required because markProgram keeps any existing mark when no recording matches,
     * so stale marks would otherwise survive.
     */
    private void clean(EpgPage epgPage) {
        for (ItvList<TvProgram> channelData : epgPage.getChannels()) {
            if (channelData != null) {
                for (TvProgram program : channelData) {
                    program.scheduleForRecording(Task.UNSCHEDULED);
                }
            }
        }
    }

    /**
     * An empty or null list gives UNSCHEDULED, and one entry is returned as it is. With several,
     * two or more active tasks give CONFLICTING_RECORDING; otherwise the order is single, series,
     * disabled series, disabled single, failed asset, then asset. SERIES_ASSET is not counted, so
     * a list of several SERIES_ASSET values gives UNSCHEDULED. Example: SINGLE_RECORDING with
     * SERIES_RECORDING gives CONFLICTING_RECORDING.
     */
    private Task getRecordingTaskStatus(TvProgram program, ArrayList<Task> tasks) {
        Task recording;
        if (tasks == null || tasks.size() == 0) {
            recording = Task.UNSCHEDULED;
        } else if (tasks.size() == 1) {
            recording = tasks.get(0);
        } else {
            int singleActive = 0;
            int singleDisabled = 0;
            int seriesActive = 0;
            int seriesDisabled = 0;
            int assetActive = 0;
            int assetFailed = 0;
            for (Task task : tasks) {
                switch (task) {
                    case SINGLE_RECORDING:
                        singleActive += 1;
                        break;
                    case SERIES_RECORDING:
                        seriesActive += 1;
                        break;
                    case SERIES_RECORDING_DISABLED:
                        seriesDisabled += 1;
                        break;
                    case SINGLE_RECORDING_DISABLED:
                        singleDisabled += 1;
                        break;
                    case SINGLE_ASSET:
                        assetActive += 1;
                        break;
                    case FAILED_ASSET:
                        assetFailed += 1;
                        break;
                }
            }
            if (singleActive + seriesActive > 1) { // more than 1 active task
                recording = Task.CONFLICTING_RECORDING;
            } else if (singleActive == 1) {
                recording = Task.SINGLE_RECORDING;
            } else if (seriesActive == 1) {
                recording = Task.SERIES_RECORDING;
            } else if (seriesDisabled > 0) {
                recording = Task.SERIES_RECORDING_DISABLED;
            } else if (singleDisabled > 0) {
                recording = Task.SINGLE_RECORDING_DISABLED;
            } else if (assetFailed > 0) {
                recording = Task.FAILED_ASSET;
            } else if (assetActive > 0) {
                recording = Task.SINGLE_ASSET;
            } else {
                recording = Task.UNSCHEDULED;
            }
        }
        return recording;
    }

    /**
     * Marks as scheduled an epg program
     *
     * @param program an epg program
     * @param tasks   task types overlapping the program
     */
    private void markProgram(TvProgram program, ArrayList<Task> tasks) {
        // Get prioritized task value
        Task recording = getRecordingTaskStatus(program, tasks);
        // Keep an existing mark when no matching task was found
        if (!(recording == Task.UNSCHEDULED && program.isScheduled() != Task.UNSCHEDULED)) {
            // Any result other than UNSCHEDULED overwrites the current mark.
            program.scheduleForRecording(recording);
        }
    }

    /**
     * Marks as scheduled an epg program
     *
     * @param program an epg program
     */
    public void markScheduled(TvProgram program) {
        // Unlike the page version, ended tasks are not filtered out and the program's end time is
        // not checked.
        ArrayList<RecTask> scheduled = (ArrayList<RecTask>) mScheduled.clone();
        ArrayList<Task> tasks = new ArrayList<>();

        for (RecTask recSchedule : scheduled) {
            final Task recordingType = getScheduleType(recSchedule, program);
            if (recordingType != Task.UNSCHEDULED) {
                tasks.add(recordingType);
            }
        }
        markProgram(program, tasks);
    }

    public Task getScheduledState(TvProgram program) {
        // Same computation as markScheduled for one program, but returns the result without
        // changing the program.
        ArrayList<RecTask> scheduled = (ArrayList<RecTask>) mScheduled.clone();
        ArrayList<Task> tasks = new ArrayList<>();

        for (RecTask recSchedule : scheduled) {
            final Task recordingType = getScheduleType(recSchedule, program);
            if (recordingType != Task.UNSCHEDULED) {
                tasks.add(recordingType);
            }
        }
        return getRecordingTaskStatus(program, tasks);
    }

    public List<RecAsset> getRecordedAssets(TvProgram program, Dvr dvr) {
        // Unchecked cast: every recorded entry is treated as a RecAsset.
        List<RecAsset> recorded = (List<RecAsset>) mRecorded.clone();
        List<RecAsset> result = new ArrayList<>();

        for (RecAsset asset : recorded) {
            // A null dvr matches assets on any device; otherwise device names must be equal. Only
            // enabled assets in a writable, full or ingested status that overlap the program are
            // returned.
            if (dvr != null ? dvr.getName().equals(asset.getDeviceName()) : true) {
                final Task task = getScheduleType(asset, program);
                if (task == Task.SERIES_ASSET || task == Task.SINGLE_ASSET) {
                    result.add(asset);
                }
            }
        }

        return result;
    }

    /**
     * Checks if two time slots are overlapping
     *
     * @param scheduleStartTime      start time of schedule
     * @param scheduleDurationSecond Duration of schedule
     * @param programStartTime       start time of program
     * @param programDuration        duration of program
     * @return true if the are overlapping
     */
    private boolean isOverlapping(long scheduleStartTime, int scheduleDurationSecond,
            long programStartTime, int programDuration) {

        // Durations arrive in seconds and are scaled to milliseconds. The four tests amount to a
        // shared stretch of time between start-inclusive, end-exclusive ranges, so ranges that
        // only touch do not count. Example: a 20:00 schedule of 3600 s overlaps a 20:30 program
        // but not one starting at 21:00.
        long scheduleDuration = scheduleDurationSecond * 1000L;
        long scheduleEndTime = scheduleStartTime + scheduleDuration;
        long programEndTime = programStartTime + programDuration * 1000L;

        // A zero-length schedule counts when its start falls at or after the program start and
        // before the program end.
        return (scheduleEndTime > programStartTime && scheduleEndTime < programEndTime) ||
                (scheduleStartTime >= programStartTime && scheduleStartTime < programEndTime) ||
                (programEndTime > scheduleStartTime && programEndTime < scheduleEndTime) ||
                (programStartTime >= scheduleStartTime && programStartTime < scheduleEndTime);

    }

    /**
     * Checks if a program is scheduled
     *
     * @param recording a Task or Asset object
     * @param program   a TVService program
     * @return the kind of recording overlapping the program, or Task.UNSCHEDULED
     */
    private Task getScheduleType(TvRecording recording, TvProgram program) {
        Task task;

        // Needs the same channel id and overlapping times. Within that, disabled gives the
        // matching DISABLED value, an enabled task gives the RECORDING value, and an enabled asset
        // gives the ASSET value only in writable, full or ingested status. Other asset statuses
        // give FAILED_ASSET for both single and series.
        if (recording.getChannelId() == program.getChannelId() &&
                isOverlapping(recording.getStartDateTime(), recording.getDuration(),
                        program.getStartDateTime(), program.getDuration())) {
            if (recording.isSeries()) {
                if (recording.isEnabled()) {
                    if (recording.isTask()) {
                        task = Task.SERIES_RECORDING;
                    } else {
                        switch (recording.getStatus()) {
                            case ASSET_WRITABLE:
                            case ASSET_FULL:
                            case ASSET_INGESTED:
                                task = Task.SERIES_ASSET;
                                break;
                            default:
                                task = Task.FAILED_ASSET;
                                break;
                        }
                    }
                } else {
                    task = Task.SERIES_RECORDING_DISABLED;
                }
            } else {
                if (recording.isEnabled()) {
                    if (recording.isTask()) {
                        task = Task.SINGLE_RECORDING;
                    } else {
                        switch (recording.getStatus()) {
                            case ASSET_WRITABLE:
                            case ASSET_FULL:
                            case ASSET_INGESTED:
                                task = Task.SINGLE_ASSET;
                                break;
                            default:
                                task = Task.FAILED_ASSET;
                                break;
                        }
                    }
                } else {
                    task = Task.SINGLE_RECORDING_DISABLED;
                }
            }
        } else {
            task = Task.UNSCHEDULED;
        }
        return task;
    }

    public void postScheduleForRecording(final Recorder dvr, final TvProgram program, final boolean isSeries) {
        // Hands the scheduling runnable to the base executor with both time arguments zero. The
        // outcome reaches listeners only through notifyForUpdate on rootObject.
        execute(getScheduleForRecordingRunnable(dvr, program, isSeries), 0L, 0L);
    }

    private Runnable getScheduleForRecordingRunnable(final Recorder dvr, final TvProgram program, final boolean isSeries) {
        return new Runnable() {
            @Override
            public void run() {

                RemoteScheduler scheduler;
                try {
                    // Uses the app-wide RemoteScheduler instance rather than mRemoteScheduler. If
                    // it cannot be obtained, the request ends without any notification.
                    scheduler = ItvFusionApp.getInstance(RemoteScheduler.class);
                } catch (InstantiationException e) {
                    return;
                }

                // With WHDVR no device id is sent. Otherwise the given DVR is used, falling back
                // to the running NDVR. With no DVR and no WHDVR, nothing is sent and nobody is
                // notified.
                Recorder personalDVR = dvr;
                if (mWHDVREnabled) {
                    personalDVR = null;
                } else {
                    if (personalDVR == null) {
                        personalDVR = getNDVR();
                    }
                }
                if (personalDVR != null || mWHDVREnabled) {
                    String deviceId = null;
                    if(personalDVR != null) {
                        deviceId = personalDVR.getRSDeviceId();
                    }
                    // The channel is looked up by id; an unknown channel ends the request without
                    // notification.
                    TvChannel channel = getChannelForProgram(program);
                    if (channel != null) {

                        Exception ex = null;

                        // A series id is sent only for series requests on TvAsset programs;
                        // otherwise it stays an empty string.
                        String seriesId = "";
                        if(isSeries && program instanceof TvAsset) {
                            seriesId = ((TvAsset)program).getSeriesId();
                        }

                        try {
                            // The start goes as a UTC ISO 8601 string, the duration converted from
                            // seconds to milliseconds, and the signal type is fixed to DIGITAL.
                            if(scheduler.createSchedule(
                                    deviceId,
                                    channel.getChannelId(),
                                    "DIGITAL",
                                    program.getTitle(),
                                    getISO8601Date(program.getStartDateTime()),
                                    program.getDuration() * 1000L,
                                    seriesId)) {
                                // wait requires holding the channel's monitor, hence the
                                // synchronized block. It pauses at most
                                // TASK_REQUEST_EXECUTION_TIMEOUT before the lists are refetched.
                                synchronized (channel) {
                                    try {
                                        channel.wait(TASK_REQUEST_EXECUTION_TIMEOUT);
                                    } catch (InterruptedException e) {
                                        ItvLog.w(TAG, "Created schedule timeout interrupted " + e.toString());
                                    }
                                }

                                try {
                                    listTasks();
                                    listAssets();
                                    getQuota();
                                } catch (InstantiationException e) {
                                    ex = e;
                                    ItvLog.w(TAG, ex.toString());
                                }
                            }

                        } catch (RemoteSchedulerException e) {
                            e.printStackTrace();
                            ex = e;
                        }

                        // Notifies after success, after a failure, and also after createSchedule
                        // returned false, in which case the exception is null.
                        notifyForUpdate(rootObject, ex);
                    }
                }
            }
        };

    }

    /**
     * Attempts to schedule an asset for recording
     *
     * @param dvr         Selected DVR
     * @param program     The program
     * @param isSeries    whether to record the whole series
     * @return true on success
     * @throws RemoteSchedulerException
     * @throws InstantiationException
     */
    public boolean scheduleForRecording(
            Recorder dvr, final TvAsset program, final boolean isSeries)
            throws RemoteSchedulerException, InstantiationException {

        // Same device rules as the posted version, but this one runs on the caller's thread and
        // takes the channel from the asset itself. It returns false when no device or channel is
        // available or createSchedule refuses.
        Recorder personalDVR = dvr;
        if (mWHDVREnabled) {
            personalDVR = null;
        } else {
            if (personalDVR == null) {
                personalDVR = getNDVR();
            }
        }
        if (personalDVR != null || mWHDVREnabled) {
            String deviceId = null;
            if(personalDVR != null) {
                deviceId = personalDVR.getRSDeviceId();
            }
            TvChannel channel = program.getChannel();
            if (channel != null) {

                String seriesId = "";
                if(isSeries) {
                    seriesId = program.getSeriesId();
                }

                boolean result = mRemoteScheduler.createSchedule(
                        deviceId,
                        channel.getChannelId(),
                        "DIGITAL",
                        program.getTitle(),
                        getISO8601Date(program.getStartDateTime()),
                        program.getDuration() * 1000L,
                        seriesId
                );

                if (result) {
                    synchronized (channel) {
                        try {
                            channel.wait(TASK_REQUEST_EXECUTION_TIMEOUT);
                        } catch (InterruptedException e) {
                            ItvLog.w(TAG, "Created schedule timeout interrupted " + e.toString());
                        }
                    }

                    // Refreshes the lists right away, so callers see the new task without waiting
                    // for the timer.
                    listTasks();
                    listAssets();
                    getQuota();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Attempts to unschedule a task for recording
     *
     * @param task The Task to remove
     * @param removeSeries whether to remove the whole series
     * @return true on success
     * @throws RemoteSchedulerException
     * @throws InstantiationException
     */
    public boolean unscheduleForRecording(RecTask task, boolean removeSeries)
            throws RemoteSchedulerException, InstantiationException {
        // The whole series is removed only for a series task with removeSeries set. Otherwise just
        // this task goes, identified together with its schedule id and additional status info. The
        // method returns true whenever no exception is thrown.
        if (task.isSeries() && removeSeries) {
            mRemoteScheduler.removeSeries(task.getDeviceId(), task.getRecScheduleId());
        } else {
            mRemoteScheduler.removeSchedule(task.getDeviceId(), task.getId(),
                    task.getRecScheduleId(), task.getAdditionalStatusInfo());
        }

        // Same bounded pause as after creation, here holding the task's monitor.
        synchronized (task) {
            try {
                task.wait(TASK_REQUEST_EXECUTION_TIMEOUT);
            } catch (InterruptedException e) {
                ItvLog.e(TAG, "Removing schedule timeout interrupted " + e.toString());
            }
        }

        listTasks();
        listAssets();
        getQuota();
        return true;
    }

    /**
     * Attempts to delete an asset
     *
     * @param asset The Asset to delete
     * @throws RemoteSchedulerException
     * @throws InstantiationException
     */
    public void deleteAsset(RecAsset asset)
            throws RemoteSchedulerException, InstantiationException {
        // Deletes by device id and asset id, then pauses and refetches tasks, assets and quota
        // like the other mutating calls.
        mRemoteScheduler.removeAsset(asset.getDeviceId(), asset.getId());

        synchronized (asset) {
            try {
                asset.wait(TASK_REQUEST_EXECUTION_TIMEOUT);
            } catch (InterruptedException e) {
                ItvLog.e(TAG, "Removing asset timeout interrupted " + e.toString());
            }
        }

        listTasks();
        listAssets();
        getQuota();
    }

    /**
     * Attempts to delete an existing Recording object (Asset or Task) on the system
     *
     * @param item RD item
     * @throws RemoteSchedulerException
     * @throws InstantiationException
     */
    public void removeItem(TvRecording item)
            throws RemoteSchedulerException, InstantiationException {
        // Dispatches on concrete type: assets are deleted, tasks are unscheduled one by one and
        // never as a whole series, and other types are only logged.
        if (item instanceof RecAsset) {
            deleteAsset((RecAsset) item);
        } else if (item instanceof RecTask) {
            unscheduleForRecording((RecTask) item, false);
        } else {
            ItvLog.w(TAG, "Unable to delete item, unknown class");
        }
    }

    /**
     * Runs removeItem on the executor and notifies listeners against the item itself, with the
     * caught exception or null.
     */
    public void postRemoveItem(final TvRecording item) {
        Runnable remove = new Runnable() {
            @Override
            public void run() {
                Exception e = null;
                try {
                    removeItem(item);
                } catch (RemoteSchedulerException e1) {
                    e = e1;
                } catch (InstantiationException e1) {
                    e = e1;
                }

                notifyForUpdate(item, e);
            }
        };
        execute(remove);
    }

    /**
     * Attempts to enable a disabled task
     *
     * @param task The Task to enable
     * @return true on success
     * @throws RemoteSchedulerException
     * @throws InstantiationException
     */
    public boolean enableRecording(RecTask task)
            throws RemoteSchedulerException, InstantiationException {

        // Enables by device id and task id, then pauses and refetches like the other mutating
        // calls; returns true whenever nothing is thrown.
        mRemoteScheduler.enableSchedule(task.getDeviceId(), task.getId());
        synchronized (task) {
            try {
                task.wait(TASK_REQUEST_EXECUTION_TIMEOUT);
            } catch (InterruptedException e) {
                ItvLog.e(TAG, "Enabling recording timeout interrupted " + e.toString());
            }
        }
        listTasks();
        listAssets();
        getQuota();

        return true;
    }

    /**
     * Posts a task for enabling
     *
     * @param task The Task to enable
     */
    public void postEnableRecording(final RecTask task) {
        // Runs enableRecording on the executor and notifies against the task, with the caught
        // exception or null.
        Runnable enable = new Runnable() {
            @Override
            public void run() {
                Exception e = null;
                try {
                    enableRecording(task);
                } catch (RemoteSchedulerException e1) {
                    e = e1;
                } catch (InstantiationException e1) {
                    e = e1;
                }
                notifyForUpdate(task, e);
            }
        };
        execute(enable);
    }

    /**
     * Prefers the EPG's full channel list and uses mRecordableChannels only when there is no EPG
     * manager or it returns null. The first channel with a matching id wins, and null comes back
     * if none does.
     */
    private TvChannel getChannelForProgram(TvProgram program) {
        TvChannel [] channelsArray;
        if(null != mEpgManager && mEpgManager.getAllChannels() != null) {
            channelsArray = mEpgManager.getAllChannels();
        }else {
            channelsArray = mRecordableChannels.toArray(new TvChannel[mRecordableChannels.size()]);
        }
        for (TvChannel channel : channelsArray) {
            if (channel.getChannelId() == program.getChannelId()) {
                return channel;
            }
        }

        return null;
    }

    private String getISO8601Date(long ts) {
        // Example: ts 0 formats as 1970-01-01T00:00:00+0000 in UTC; its first 19 characters plus Z
        // give 1970-01-01T00:00:00Z.
        return ISO8601Format.format(new Date(ts)).substring(0, 19) + "Z";
    }

    /**
     * Searches only recordable channels and returns an empty string for an unknown id.
     */
    public String getChannelNameById(int channelId) {
        String channelName = "";
        for (TvChannel channel : mRecordableChannels) {
            if (channel.getChannelId() == channelId) {
                channelName = channel.getTitle();
                break;
            }
        }
        return channelName;
    }

    public void setBookmark(String deviceId, Playable asset, int lastPosition) throws EdgeCommException, InstantiationException {
        // Positions are seconds turned into HH:mm:ss in UTC. Example: 3725 becomes 01:02:05.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // From edge API SERVER_60 the bookmark goes to the edge and nothing local changes. Below
        // that, the new and previous positions go to the remote scheduler.
        if(ItvEdgeManager.getApiLevel() >= ItvEdgeManager.SERVER_60) {
            edgeManager.setBookmark(asset);
        } else {
            Date d = new Date(asset.getPosition()*1000);
            String position = sdf.format(d);
            d = new Date(lastPosition*1000);
            String oldPosition = sdf.format(d);
            ItvLog.d(TAG, "setting bookmark of " + asset.getPlayableId() + " from " + oldPosition + " to " + position);
            boolean res = mRemoteScheduler.setBookmark(deviceId, asset.getPlayableId(), position, oldPosition);
            ItvLog.d(TAG, "setting bookmark succeded " + res);
            // On success, every recorded item and cached search result with the same URI gets the
            // new position, so lists show it before the next refresh.
            if(res) {
                ItvLog.d(TAG, "updating recording uri " + asset.getUri() + " position to " + asset.getPosition());
                TvRecording rec;
                for (Iterator<TvRecording> iter = mRecorded.iterator(); iter.hasNext();){
                    rec = iter.next();
                    if(rec.getUri().equals(asset.getUri())) {
                        if(rec instanceof Playable) {
                            ItvLog.d(TAG, "recording found! " + rec.getTitle());
                            ((Playable)rec).setPosition(asset.getPosition());
                        }
                    }
                }
                SearchDataManager sdm = ItvSession.getInstance().getSearchManager();
                if(sdm != null) {
                    // Cached results are peeked by the root object and cast to TvRecording items;
                    // only Playable entries with a matching URI are updated.
                    ItvList<TvRecording> searchResults = (ItvList<TvRecording>) sdm.peekSearchResults(rootObject);
                    if(searchResults != null) {
                        for(TvRecording searchResult : searchResults) {
                            if(searchResult instanceof Playable && searchResult.getUri().equals(asset.getUri())) {
                                ((Playable)searchResult).setPosition(asset.getPosition());
                            }
                        }
                    }
                }
            }
        }
    }

    public ItvRecordingsRoot getRoot() {
        return rootObject;
    }

    public int getApiLevel() {
        return mRSUser.apiLevel;
    }

    @Override
    public TvRecording get(CommonInfo childInfo) throws EdgeCommException {
        // Looks up by URI in recorded assets first, then in scheduled tasks, and returns what
        // RecFactory builds from the match; null when nothing matches.
        for (TvRecording item : mRecorded) {
            if (item.getUri().equals(childInfo.getUri())) {
                return RecFactory.createAsset((RecAsset) item);
            }
        }
        for (TvRecording item : mScheduled) {
            if (item.getUri().equals(childInfo.getUri())) {
                return RecFactory.createTask(item);
            }
        }
        return null;
    }

    @Override
    public <T extends CommonInfo> T parse(JSONObject jsonObject) throws EdgeCommException {
        // Returns null for any input; objects here come from RecFactory instead.
        return null;
    }

    @Override
    public void cleanup(){
        super.cleanup();
        // Clears every callback and message on the static handler, including any refresh queued by
        // this instance.
        mRefreshScheduler.removeCallbacksAndMessages(null);
    }

    public Pair<Long, Long> getQuotaPair() {
        return quotaPair;
    }

    /**
     * Second over first as a truncated percentage capped at 100, or 100 when first is 0. Example:
     * (36000000, 9000000) gives 25; the initial (-1, -1) gives 100.
     */
    public int getQuotaPercentage() {
        int quotaPercentage = 100;
        if(quotaPair.first != 0l) {
            quotaPercentage = (int)(((float) quotaPair.second / quotaPair.first) * 100);
            if (quotaPercentage > 100) {
                quotaPercentage = 100;
            }
        }
        return quotaPercentage;
    }

    /**
     * Criterion and order are matched ignoring case. Any order other than desc sorts ascending,
     * and an unknown criterion treats all items as equal. Title, channel and device compare
     * strings lower-cased in Locale.US.
     */
    private static class ScheduleGroupsComparator implements Comparator<UIRecItem> {

        private final String criteria;
        private final String sortOrder;

        public ScheduleGroupsComparator(final String criteria, final String sortOrder) {
            this.criteria = criteria;
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(UIRecItem lhs, UIRecItem rhs) {
            int retStatus = 0;

            if ("title".equalsIgnoreCase(criteria)) {
                retStatus = "desc".equalsIgnoreCase(sortOrder) ?
                        rhs.getTitle().toLowerCase(Locale.US).compareTo(lhs.getTitle().toLowerCase(Locale.US)) :
                        lhs.getTitle().toLowerCase(Locale.US).compareTo(rhs.getTitle().toLowerCase(Locale.US));
            } else if ("date".equalsIgnoreCase(criteria)) {
                long lhsDate = lhs.getStartDateTime();
                long rhsDate = rhs.getStartDateTime();
                if ("desc".equalsIgnoreCase(sortOrder)) {
                    // Descending date puts the later start first; equal starts compare as 0.
                    retStatus = (lhsDate > rhsDate) ? -1 : (rhsDate > lhsDate) ? 1 : 0;
                } else {
                    retStatus = (rhsDate > lhsDate) ? -1 : (lhsDate > rhsDate) ? 1 : 0;
                }
            } else if ("channel".equalsIgnoreCase(criteria)) {
                // A missing channel sorts as an empty name, so it comes first in ascending order.
                TvChannel rhsChannel = rhs.getChannel();
                TvChannel lhsChannel = lhs.getChannel();
                String lhsChannelName = lhsChannel != null ? lhsChannel.getTitle() : "" ;
                String rhsChannelName = rhsChannel != null ? rhsChannel.getTitle() : "";
                retStatus = "desc".equalsIgnoreCase(sortOrder) ?
                        rhsChannelName.toLowerCase(Locale.US).compareTo(lhsChannelName.toLowerCase(Locale.US)) :
                        lhsChannelName.toLowerCase(Locale.US).compareTo(rhsChannelName.toLowerCase(Locale.US));
            } else if ("device".equalsIgnoreCase(criteria)) {
                retStatus = "desc".equalsIgnoreCase(sortOrder) ?
                        rhs.getDeviceName().toLowerCase(Locale.US).compareTo(lhs.getDeviceName().toLowerCase(Locale.US))
                        : lhs.getDeviceName().toLowerCase(Locale.US).compareTo(rhs.getDeviceName().toLowerCase(Locale.US));
            } else if ("single".equalsIgnoreCase(criteria)) {
                int lhsChildren = lhs.getRecChildren().size();
                int rhsChildren = rhs.getRecChildren().size();
                // Unlike the other criteria, desc here puts groups with fewer children first, and
                // ascending puts groups with more children first.
                if ("desc".equalsIgnoreCase(sortOrder)) {
                    retStatus = (rhsChildren > lhsChildren) ? -1 : (lhsChildren > rhsChildren) ? 1 : 0;
                } else {
                    retStatus = (lhsChildren > rhsChildren) ? -1 : (rhsChildren > lhsChildren) ? 1 : 0;
                }

            }

            return retStatus;
        }
    }

}
