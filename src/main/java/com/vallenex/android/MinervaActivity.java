/*
 * Base activity that reads shared data managers from the ItvSession singleton when created and
 * runs a playback start flow that subclasses complete. A request arrives as an MseBundle and is
 * processed by StartPlaybackTask, which resolves it in the background into a Playable plus the
 * object whose parental restriction applies. On completion it checks device policy, parental
 * permission, playable resource, CAS server info and purchase state in that order, then calls one
 * of the abstract play or playback callbacks. A static lock blocks creating a second task while
 * one is between its pre-execute and post-execute steps.
 */
package com.vallenex.android;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.MenuItem;

import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.analytics.AnalyticsEventListener;
import com.vallenex.android.analytics.SimpleAnalyticsEventListener;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.recommendations.MXRecommendationManager;
import com.vallenex.android.backoffice.recommendations.PromoDataManager;
import com.vallenex.android.backoffice.recommendations.RecommendationsDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ParentalyRestricted;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.multiscreen.CompanionScreenType;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.EmergencyReleaseException;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public abstract class MinervaActivity extends AppCompatActivity implements DataUpdateListener {

    private static final String TAG = MinervaActivity.class.getSimpleName();

    /**
     * These fields are null until onCreate calls resolveDataManagers, so subclasses must not use
     * them before super.onCreate.
     */
    @NonNull protected ItvSession itvSession;
    @NonNull protected ItvEdgeManager edgeManager;
    @NonNull protected SessionDataManager sessionDataManager;
    @NonNull protected ParentalControlManager parentalControlManager;
    @NonNull protected BrandingDataManager brandingDataManager;
    @NonNull protected SearchDataManager searchDataManager;
    @NonNull protected AnalyticsDataManager analyticsDataManager;
    @NonNull protected UsersDataManager usersDataManager;
    @NonNull protected PromoDataManager promoDataManager;

    /**
     * These may be null, so each use must check first, as onMultiscreenUpdate does for
     * epgDataManager.
     */
    @Nullable protected EpgDataManager epgDataManager;
    @Nullable protected VodDataManager vodDataManager;
    @Nullable protected RecordingsDataManager recordingsDataManager;
    @Nullable protected RecommendationsDataManager recommendationsDataManager;
    @Nullable protected MXRecommendationManager mxRecommendationManager;

    /**
     * Set from outside through setResumingFromInAppActivity; nothing in this class reads it except
     * the getter.
     */
    private boolean resumingFromInApp;
    /**
     * Starts as a SimpleAnalyticsEventListener, so getAnalyticsListener returns a listener until a
     * caller replaces it; the setter does not check for null.
     */
    private AnalyticsEventListener analyticsListener = new SimpleAnalyticsEventListener();


    //---------------------------------------------------------------------------------------------
    // initialization
    //---------------------------------------------------------------------------------------------

    public static <T extends Singleton> boolean release(Class<T> clazz) {
        // All three Singleton helpers forward to ItvFusionApp with the class as the key; release
        // is public and static so it can be called without an activity.
        return ItvFusionApp.release(clazz);
    }

    protected static <T extends Singleton> boolean isInstantiated(Class<T> clazz) {
        return ItvFusionApp.isInstantiated(clazz);
    }

    protected <T extends Singleton> T getInstance(Class<T> clazz) throws InstantiationException {
        return ItvFusionApp.getInstance(clazz);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Managers are resolved right after the superclass is created, so every later lifecycle
        // callback sees them; a subclass that overrides resolveDataManagers should call super to
        // keep the fields filled.
        resolveDataManagers();
    }

    protected void resolveDataManagers() {
        // Reads every manager from the one session instance in a single pass; calling it again
        // refreshes the fields with whatever the session now holds.
        ItvSession session = ItvSession.getInstance();
        itvSession = session;
        edgeManager = session.getEdgeManager();
        sessionDataManager = session.getSessionData();
        parentalControlManager = session.getParental();
        brandingDataManager = session.getBranding();
        searchDataManager = session.getSearchManager();
        analyticsDataManager = session.getAnalytics();
        usersDataManager = session.getUsers();
        promoDataManager = session.getPromo();
        epgDataManager = session.getEpg();
        vodDataManager = session.getVod();
        recordingsDataManager = session.getRecordings();
        recommendationsDataManager = session.getRecommendations();
        mxRecommendationManager = session.getMxRecommendations();
    }

    /**
     * Ensures the activity can be continued. Throws an {@link EmergencyReleaseException} if the
     * session data is no longer available.
     */
    public void validate() throws EmergencyReleaseException {
        // Checks the live session rather than the cached sessionDataManager field, so it catches
        // session data cleared after onCreate.
        SessionDataManager dm = ItvSession.getInstance().getSessionData();
        if (dm == null) {
            throw new EmergencyReleaseException();
        }
    }


    public final void setResumingFromInAppActivity(boolean resumingFromInApp) {
        this.resumingFromInApp = resumingFromInApp;
    }

    public final boolean isResumingFromInAppActivity() {
        return resumingFromInApp;
    }


    //---------------------------------------------------------------------------------------------
    // analytics
    //---------------------------------------------------------------------------------------------

    public final AnalyticsEventListener getAnalyticsListener() {
        return analyticsListener;
    }

    public final void setAnalyticsEventListener(AnalyticsEventListener listener) {
        analyticsListener = listener;
    }


    //---------------------------------------------------------------------------------------------
    // multiscreen callbacks
    //---------------------------------------------------------------------------------------------

    public abstract CompanionScreenType getCompanionScreenType();
    protected abstract ItvScreenDevice getThisDevice();

    /**
     * Both branches clear transcoder availability. A non-null device list also sends an EPG update
     * to this listener's onDataManagerUpdate with null arguments. onResume passes null, which only
     * performs the reset.
     */
    public final void onMultiscreenUpdate(ItvScreenDevice[] availbaleDevices) {
        if (availbaleDevices != null) {
            ItvLog.d(TAG, "MSE devices list updated");
            ItvCommonObject.setTranscoderAvailable(false);
            if (epgDataManager != null) {
                onDataManagerUpdate(epgDataManager, null, null);
            }
        } else {
            ItvCommonObject.setTranscoderAvailable(false);
        }
    }


    //---------------------------------------------------------------------------------------------
    // data callbacks
    //---------------------------------------------------------------------------------------------
    public abstract void onDataUpdate(DataUpdate type);


    //---------------------------------------------------------------------------------------------
    // UI callbacks
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();

        // evaluate playback disabled
        ItvCommonObject.setPlaybackDisabled(sessionDataManager != null && !sessionDataManager.hasPlayback());
        onMultiscreenUpdate(null);
    }

    protected void sendStatusUpdate(MseBundle request, PlayStatus status) {
        try {
            // Sends the request's source device, the status's numeric value and the request's
            // command id. A missing device or a failure to get the StbManager instance is only
            // logged, so callers get no signal.
            StbManager.getInstance().sendStatusUpdate(request.commandSource, status.getValue(), request.commandId);
        } catch (StbManager.DeviceNotFoundException e) {
            ItvLog.d(TAG, e.getDevice() + " not found");
        } catch (InstantiationException e) {
            ItvLog.d(TAG, e.toString());
        }
    }

    protected void setMenuItemEnabled(MenuItem menuItem, boolean enabled){
       if(menuItem!=null){
           menuItem.setEnabled(enabled);
           if(menuItem.getIcon()!=null) {
               // Alpha runs from 0 to 255, so a disabled icon is drawn at 100/255, about 39
               // percent opacity, and an enabled one fully opaque.
               menuItem.getIcon().setAlpha(enabled ? 255 : 100);
           }
       }
    }


    protected abstract void play(MseBundle bundle, Playable playable, ParentalyRestricted restricted, long castParentalSessionTimeoutMillis, boolean lockOnDeny);
    /**
     * Each playback callback receives the original request bundle, the same type sendStatusUpdate
     * takes.
     */
    protected abstract void playbackNonExistent(MseBundle bundle);
    protected abstract void playbackTechnicallyUnavailable(MseBundle bundle);
    protected abstract void playbackNoEncryptionInfo(MseBundle bundle);
    protected abstract void playbackNotPurchased(MseBundle bundle);
    protected abstract void playbackRestricted(MseBundle bundle, boolean technical);
    protected abstract void showUnlockDialog(Runnable runnable);
    protected abstract void requestTranscoding(Playable playable, ParentalyRestricted restricted);
    protected abstract void scheduleParentalRecheck(long delay, Playable playable);
    protected abstract void stopRestrictedPlayback();
    protected abstract CommonInfo getDisplayedDetails();
    protected abstract CommonInfo setPlaybackDetails(CommonInfo info);
    protected abstract void release();

    //---------------------------------------------------------------------------------------------
    // playback
    //---------------------------------------------------------------------------------------------
    protected abstract void onScheduleSwitch(PlayableCopy playable, CommonInfo oldSchedule, CommonInfo newSchedule);
    public abstract ItvScreenDevice getCompanionDevice();

    /**
     * Carries the background result to onPostExecute: the resolved playable, the object whose
     * parental restriction applies, and the cast timeout and lock flag, unpacked from a Pair whose
     * first value is the timeout and second the lock flag.
     */
    private static class PlaybackTaskParams {
        private boolean isParentalLock;
        private long castParentalSessionTimeoutMillis;
        private Playable playback;
        private ParentalyRestricted parental;

        public PlaybackTaskParams(boolean isParentalLock, long castParentalSessionTimeoutMillis, Playable playback, ParentalyRestricted parental) {
            this.isParentalLock = isParentalLock;
            this.castParentalSessionTimeoutMillis = castParentalSessionTimeoutMillis;
            this.playback = playback;
            this.parental = parental;
        }

        public ParentalyRestricted getParental() {
            return parental;
        }

        public Playable getPlayback() {
            return playback;
        }

        public boolean isParentalLock() {
            return isParentalLock;
        }

        public long getCastParentalSessionTimeoutMillis() {
            return castParentalSessionTimeoutMillis;
        }
    }

    /**
     * Resolves an MseBundle into a playable in its background step, then applies the checks and
     * dispatches to the activity's callbacks. It holds the activity weakly so a pending task does
     * not keep a finished activity alive, and it copies the managers it needs when constructed.
     */
    public static class StartPlaybackTask extends ParallelTask<MseBundle, Void, PlaybackTaskParams> {

        /**
         * Static, so it covers every instance: it is true from onPreExecute until onPostExecute,
         * and constructing another task in that window throws IllegalStateException.
         */
        private static boolean locked;

        private final WeakReference<MinervaActivity> mActivity;
        private MseBundle mPlaybackRequest = null;

        private final EpgDataManager epg;
        private final ParentalControlManager parentalManager;
        private final RecordingsDataManager recordingsDataManager;
        private final boolean isCastConnected;

        public StartPlaybackTask(MinervaActivity activity, boolean isCastConnected) throws IllegalStateException {
            if (locked) {
                throw new IllegalStateException("last playback request still not completed");
            }
            this.mActivity = new WeakReference<>(activity);
            // Managers are captured now, so later changes to the activity's fields do not affect
            // this task; epg and recordingsDataManager may be null.
            this.epg = activity.epgDataManager;
            this.parentalManager = activity.parentalControlManager;
            this.recordingsDataManager = activity.recordingsDataManager;
            this.isCastConnected = isCastConnected;
        }

        @Override
        protected void onPreExecute() {
            locked = true;
        }

        @Override
        protected PlaybackTaskParams doInBackground(MseBundle[] params) {
            // A cleared WeakReference stays cleared, so returning null here leads onPostExecute to
            // its own null-activity exit.
            MinervaActivity activity = mActivity.get();
            if (activity == null) {
                return null;
            }
            // Only the first bundle is used. It is kept in a field because onPostExecute passes it
            // to every callback.
            mPlaybackRequest = params[0];
            ParentalyRestricted parental = null;
            Playable playback = null;
            // This default of -1 and false stays when not cast-connected or when the playable is
            // not a channel.
            Pair<Long, Boolean> castParentalSessionTimeoutPair = new Pair<>(-1L, false);

            // How the requested CommonInfo becomes a Playable depends on its concrete class and
            // its external source type.
            CommonInfo request = mPlaybackRequest.playback;
            try {
                // if Playable is not ItvPlayableObject (has all playable objects)
                if (request instanceof Playable && !(request instanceof ItvPlayableObject)) {
                    playback = (Playable) request;
                } else {
                    // local or network recording
                    if (request.getExternalSourceType() == ExternalSourceType.LOCAL_RECORDING || request.getExternalSourceType() == ExternalSourceType.NETWORK_RECORDING) {
                        // Recordings are looked up by the request; a result that is not Playable
                        // leaves playback null, which ends in playbackNonExistent.
                        CommonInfo recording = recordingsDataManager.get(request);
                        if (recording instanceof Playable) {
                            playback = (Playable) recording;
                        }
                    }
                    // transcoded channel
                    else if (request.getExternalSourceType() == ExternalSourceType.TRANSCODED_CONTENT) {
                        // The channel is rebuilt from the EPG entry with the request's URL, or an
                        // empty URL when it has no default resource, and its parental source is
                        // the channel's current program.
                        Playable playableRequest = (Playable) request;
                        TvChannel channel = epg.getChannelByUri(playableRequest.getUri());
                        ItvPlayableObject transcodedChannel = new ItvPlayableObject(channel);
                        transcodedChannel.setEncription(false); // transcoded stream is not encrypted
                        transcodedChannel.setPlaybackUrl(playableRequest.getDefaultPlayableResource() != null ? playableRequest.getDefaultPlayableResource().getPlaybackUrl() : "");
                        playback = transcodedChannel;
                        transcodedChannel.setExternalSourceType(ExternalSourceType.TRANSCODED_CONTENT);
                        parental = epg.getCurrentProgram(channel);
                    }
                    // regular playback
                    else {
                        ItvLog.d(TAG, "Getting object at " + request.getUri());
                        // Fetches the object by URI through the edge manager; a non-null result
                        // that is not Playable throws ClassCastException, which the catch below
                        // only logs.
                        playback = (Playable) AbsDataManager.get(request.getUri(), activity.edgeManager);
                    }
                }
                // parental for channel
                if (playback != null && parental == null) {
                    // handle position request
                    if (mPlaybackRequest.position >= 0) {
                        // A negative position means none was requested. Transcoded channels
                        // already have parental set, so they skip this whole block and never get a
                        // position applied.
                        ItvLog.d(TAG, "setting playable position to " + mPlaybackRequest.position);
                        playback.setPosition(mPlaybackRequest.position);
                    }
                    if (playback instanceof TvChannel) {
                        // A channel takes its restriction from its current program; any other
                        // playable is checked as its own restriction.
                        parental = epg.getCurrentProgram((TvChannel) playback);
                        if (isCastConnected) {
                            long timeoutHours = activity.getResources().getInteger(R.integer.cast_session_timeout_when_restricted_hours);
                            // The window comes from an integer resource in hours; for example, 2
                            // gives 7,200,000 ms.
                            long castParentalSessionTimeoutMillis = TimeUnit.HOURS.toMillis(timeoutHours);
                            // With the parental lock on, the EPG supplies the restricted-until
                            // pair. Otherwise the timeout is now plus the full window as an
                            // epoch-millisecond time, and the lock flag is false.
                            if (activity.epgDataManager != null && parentalManager.isLocked()) {
                                castParentalSessionTimeoutPair = activity.epgDataManager.getParentlyRestrictedUntil(castParentalSessionTimeoutMillis, (TvChannel) playback);
                            } else {
                                castParentalSessionTimeoutPair = new Pair<>(new Date().getTime() + castParentalSessionTimeoutMillis, false);
                            }
                        }
                    }
                    else parental = playback;
                }
            } catch (Exception e) {
                // Any exception stops resolution, but whatever was assigned before it is still
                // returned; a failure before playback is set ends as playbackNonExistent.
                ItvLog.w(TAG, e.toString());
            }
            return new PlaybackTaskParams(castParentalSessionTimeoutPair.second, castParentalSessionTimeoutPair.first, playback, parental);
        }

        @Override
        protected void onPostExecute(PlaybackTaskParams result) {
            // Cleared before any early return, so a disposed activity or a failed request does not
            // leave new tasks blocked.
            locked = false;

            Playable playback = null;
            long castParentalSessionTimeoutMillis = -1;
            boolean isParentalLock = false;
            ParentalyRestricted parental = null;

            if (result != null) {
                playback = result.getPlayback();
                parental = result.getParental();
                isParentalLock = result.isParentalLock();
                castParentalSessionTimeoutMillis = result.getCastParentalSessionTimeoutMillis();
            }

            MinervaActivity activity = mActivity.get();
            if (activity == null || activity.isFinishing()) {
                ItvLog.i(TAG, "activity disposed");
                return;
            }

            if (playback == null) {
                ItvLog.i(TAG, "Could not get playable");
                activity.playbackNonExistent(mPlaybackRequest);
                return;
            }
            // device policy
            ItvScreenDevice thisDevice = activity.getThisDevice();
            // Device policy is checked before parental control and is reported as a technical
            // restriction.
            if (thisDevice != null && playback.isPlaybackDenied(PlayableUnit.DeniedPlatform.getByScreenType(thisDevice.getType()))) {
                activity.playbackRestricted(mPlaybackRequest, true);
                return;
            }

            // Order matters: with a denied response, a missing resource is not reported as
            // unavailable here, so the request goes on to the unlock or restricted path below.
            final ParentalControlManager.Response parentalControl = parentalManager.getPermissions(parental);

            PlayableResource resource = getPlayableResource(playback);

            //parental control check
            if (parentalControl != null && parentalControl.isAllowed() && resource == null) {  //content not playable
                ItvLog.d(TAG, "content is not playable");
                activity.playbackTechnicallyUnavailable(mPlaybackRequest);
                return;
            }
            // Encrypted content needs ItvEdgeManager.CAS_SERVER to be set before playback can
            // begin.
            if (resource != null && resource.isEncrypted() && ItvEdgeManager.CAS_SERVER == null) {
                ItvLog.e(TAG, "Encrypted content with no DRM server info!");
                activity.playbackNoEncryptionInfo(mPlaybackRequest);
                return;
            }

            // url should have been resolved via asset
            if (playback.getType() == ItvObjectType.ASSET && resource != null && !resource.hasPlaybackUrl()) {
                ItvLog.i(TAG, "can't start playback - no url. Not purchased.");
                activity.playbackNotPurchased(mPlaybackRequest);
                return;
            }

            // A command id equal to Integer.MAX_VALUE marks a parental recheck of running
            // playback. Such requests switch schedule details instead of restarting playback or
            // prompting.
            boolean switchSchedules = Integer.valueOf(Integer.MAX_VALUE).equals(mPlaybackRequest.commandId);

            if (parentalControl != null && parentalControl.isAllowed()) {
                // don't restart playback on a parental recheck
                if (!switchSchedules) {
                    play(playback, parental, activity, parentalControl, castParentalSessionTimeoutMillis, isParentalLock);
                } else {
                    // On an allowed recheck, the displayed details move to the new program and the
                    // next recheck is planned, without calling play.
                    CommonInfo previousSchedule = activity.getDisplayedDetails();
                    activity.onScheduleSwitch(new ItvPlayableObject(playback), previousSchedule, (CommonInfo) parental);
                    scheduleParentalRecheck(playback, parental, activity, parentalControl);
                }
            } else {
                if (!switchSchedules) {
                    ItvScreenDevice initiator = mPlaybackRequest.commandSource;
                    // A local request, with no command source, defers play until the unlock dialog
                    // runs the Runnable; a request from another screen is reported as restricted
                    // with no prompt.
                    if (initiator == null) {
                        // These are copied into finals because the anonymous Runnable can capture
                        // only effectively final locals.
                        final Playable _playback = playback;
                        final ParentalyRestricted _parental = parental;
                        final long _castParentalSessionTimeoutMillis = castParentalSessionTimeoutMillis;
                        final boolean _isParentalLock = isParentalLock;
                        Runnable play = new Runnable() {
                            @Override
                            public void run() {
                                play(_playback, _parental, activity, parentalControl, _castParentalSessionTimeoutMillis, _isParentalLock);
                            }
                        };
                        activity.showUnlockDialog(play);
                    } else {
                        activity.playbackRestricted(mPlaybackRequest, false);
                    }
                } else {
                    ItvLog.d(TAG, "Stopping player due to parental control");
                    // A denied recheck stops the running player and shows the new program's
                    // details.
                    activity.stopRestrictedPlayback();
                    activity.setPlaybackDetails((CommonInfo) parental);
                }
            }
        }

        private PlayableResource getPlayableResource(Playable playable) {
            // When casting, the cast-specific resource is used instead of the playable's default
            // one.
            return isCastConnected ? PlayableImpl.getCastPlayableResource(playable) : playable.getDefaultPlayableResource();
        }

        private void play(Playable playback, ParentalyRestricted parental, MinervaActivity activity, ParentalControlManager.Response parentalControl, long castParentalSessionTimeoutMillis, boolean isParentalLock) {
            // Every start is followed by scheduling a recheck, so parental rules are evaluated
            // again while playback continues.
            activity.play(mPlaybackRequest, playback, parental, castParentalSessionTimeoutMillis, isParentalLock);
            scheduleParentalRecheck(playback, parental, activity, parentalControl);
        }

        private void scheduleParentalRecheck(Playable playback, ParentalyRestricted parental, MinervaActivity activity, ParentalControlManager.Response parentalControl) {
            // Schedule playables get no timer. A non-negative expire time from the response is
            // used directly as the delay. Otherwise, a channel with no parental source is
            // rechecked when its next program starts; for example, a start 1,800,000 ms after now
            // gives that delay.
            if (playback.getType() != ItvObjectType.TV_SCHEDULE) {
                if (parentalControl.getExpireTime() >= 0.0) {
                    activity.scheduleParentalRecheck(parentalControl.getExpireTime(), playback);
                } else if (parental == null && playback.getType() == ItvObjectType.TV_CHANNEL) {
                    TvChannel onChannel = epg.getChannelByUri(playback.getUri());
                    long nextScheduleBegins = epg.getNextProgramStartTime(onChannel);
                    if (nextScheduleBegins > 0.0) {
                        ItvLog.i(TAG, "Scheduling parental control for next begin time " + nextScheduleBegins);
                        activity.scheduleParentalRecheck(nextScheduleBegins - System.currentTimeMillis(), playback);
                    }
                }
            }
            // This runs for every playable type, including schedules, so the displayed details
            // follow the parental source, which may be null.
            activity.setPlaybackDetails((CommonInfo) parental);
        }

    }


    //---------------------------------------------------------------------------------------------
    // playback - inner classes
    //---------------------------------------------------------------------------------------------

    public class AnalyticsBundle {

       /**
        * An immutable holder; as a non-static inner class it can only be created through an
        * enclosing MinervaActivity instance.
        */
       public final PlayableCopy playable;
       public final CommonInfo subObject;
       public final int playMode;

        public AnalyticsBundle(PlayableCopy playable, CommonInfo subObject, int playMode) {
            this.playable = playable;
            this.subObject = subObject;
            this.playMode = playMode;
        }
    }
}
