package com.vallenex.android.remotescheduler;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.Recorder;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.RemoteSchedulerException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK representation of the remote scheduler DVR model.
 *
 */
public abstract class RemoteScheduler implements Singleton {

    /**
     * Creation is delegated to RemoteSchedulerManager. Callers may rely on a non-null result, as
     * the annotation declares.
     */
    @NonNull
    static public RemoteScheduler instantiate(Context context, int minervaInitCertRawResourceId, JSONObject initData, String httpEndpoint) throws RemoteSchedulerCommException, InstantiationException, JSONException {
        return RemoteSchedulerManager.instantiate(context, minervaInitCertRawResourceId, initData, httpEndpoint);
    }

    public static void release() {
        // Releases by RemoteScheduler.class, the same key that the final hashClass() returns, so
        // the registered instance of any subclass is the one dropped.
        ItvFusionApp.release(RemoteScheduler.class);
    }

    /**
     * Carries only a numeric code. It extends Throwable directly, not Exception, so a catch
     * (Exception) block does not catch it and callers must name it or Throwable.
     */
    public static class RemoteSchedulerCommException extends Throwable {
        private static final long serialVersionUID = 1L;

        private int mCode;

        public RemoteSchedulerCommException(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    /**
     * Holds no data. Only its type and the fixed text "conflict" identify it.
     */
    public static class Conflict {
        public String toString() {
            return "conflict";
        }
    }

    /**
     * Final so that every subclass registers under RemoteScheduler.class. A subclass cannot move
     * itself to another key that release() would miss.
     */
    @Override
    public final Class<? extends Singleton> hashClass() {
        return RemoteScheduler.class;
    }

    /**
     * Get a list of DVR items that are searchable.
     * The resulting list is a new list.
     *
     * @return A list of root objects that are able to be searched
     * @throws InstantiationException If the recording data cannot be created
     */
    public final ItvList<ItvRootObject> getRootSearchables() throws InstantiationException {
        ItvList<ItvRootObject> result = new ItvList<>();

        // With no recordings data the result is an empty list. A root that is not searchable is
        // also left out, so the list holds at most one element.
        RecordingsDataManager recData = ItvSession.getInstance().getRecordings();
        if (recData != null) {
            ItvRootObject root = recData.getRoot();
            if (root.isSearchable()) {
                result.add(root);
            }
        }

        return result;
    }

    public abstract RSUser getRSUser();

    /**
     * Returns information about the remote scheduler search functionality
     *
     * @return The search identification of the remote scheduler
     */
    public abstract String getSearchAddress();

    abstract Pair<Long, Long> getNdvrQuota();

    /**
     * Returns list of assets that is scheduled for recording for a specific series id.
     *
     * @param seriesId identifies the series added as to be recorded by the user
     */
    public abstract JSONArray listAssets(String seriesId);

    /**
     * Returns the list of all the assets scheduled for recording.
     */
    public abstract JSONArray listAssets();

    /**
     * Returns the list of all the channels.
     */
    public abstract JSONArray listChannels();

    /**
     * Removes asset from the list of assets that will be recorded.
     *
     * @param assetId Asset identifier
     * @throws RemoteSchedulerException RemoteScheduler.Conflict
     */
    public abstract void removeAsset(String accountId, String assetId) throws RemoteSchedulerException;

    /**
     * @param query:      String to filter data (e.g. "Star Wars" for searching/filtering "Star Wars" content)
     * @param searchable: Object to query data from
     * @return the result of the query
     * @throws EdgeCommException
     */
    public abstract JSONArray getNextSearchPage(String query, ItvRootObject searchable) throws EdgeCommException;

    /**
     * The first overload resets paging for one searchable; the second takes no searchable.
     */
    public abstract void resetPagingForSearch(ItvRootObject searchable);

    public abstract void resetPagingForSearch();

    /**
     * Removes a scheduled task for immediate recording
     *
     * @param scheduleId Schedule identifier
     * @throws RemoteSchedulerException RemoteScheduler.Conflict
     */
    public abstract void removeSchedule(String accountId, String channelId, String startTime, String scheduleId) throws RemoteSchedulerException;

    /**
     * Removes a schedule from the list of schedules that are recorded for a specific series id.
     *
     * @param accountId
     * @param seriesId
     * @throws RemoteSchedulerException
     */
    public abstract void removeSeries(String accountId, String seriesId) throws RemoteSchedulerException;

    /**
     * Returns list of active recordings
     **/
    public abstract JSONArray listTasks(String accountId);

    /**
     * Returns list of active recordings
     */

    public abstract JSONArray listTasks();


    /**
     * Returns list of removable unfinished recordings
     */
    public abstract JSONArray listDVRs();

    public abstract boolean setBookmark(String accountId, String recording, String bookmark, String profileId) throws EdgeCommException;

    /**
     * Enables programs that are in a disabled state.
     *
     * @param scheduleId        task identifier
     * @throws RemoteSchedulerException RemoteScheduler.Conflict if error occur
     */
    public abstract void enableSchedule(String accountId, String scheduleId) throws RemoteSchedulerException;

    /**
     * Creates a schedule for recording a program.
     *
     * @param accountId
     * @param availabilityCount:       maximum number of users that can view the recording
     * @param startTime:               in XML DateTime format
     * @param duration
     * @param destination
     * @param eventId:                 program ID
     * @param channelId:               channel ID
     * @throws RemoteSchedulerException RemoteScheduler.Conflict
     */
    public abstract boolean createSchedule(String accountId, int availabilityCount, String startTime, String duration, String destination, long eventId, String channelId) throws RemoteSchedulerException;

    /**
     * Package-private hooks. Each returns the concrete class a subclass uses for that role, so the
     * SDK can work with subclass types without naming them.
     */
    abstract Class<? extends Recorder> getRecorderClass();

    abstract Class<? extends TvChannel> getRecChannelClass();

    abstract Class<? extends TvRecording> getRecTaskClass();

    abstract Class<? extends TvRecording> getRecAssetClass();
}
