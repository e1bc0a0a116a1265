/*
 * Decides on a worker thread whether media being cast must be treated as parentally restricted,
 * and until when the cast session may run, then reports this to a listener on the UI thread. The
 * media is looked up through the session's data managers, either by URI in the back office store
 * or as a recording keyed by URI and source type. The restricted flag is pushed to the cast
 * manager first. The deadline and a second flag, which the EPG may set for channels, go to the
 * listener.
 */
package com.vallenex.android.itvfusion.devices.shared.runnables;

import android.support.v7.app.AppCompatActivity;
import android.util.Pair;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.CastManagerDataListener;
import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.RecordingsUtils;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.ItvLog;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CastParentalCheckRunnable implements Runnable {
    private static final String TAG = CastParentalCheckRunnable.class.getSimpleName();

    private ExternalSourceType externalSourceType;
    private String mMediaUri;
    private AppCompatActivity mContext;
    private CastManagerDataListener mListener;

    public CastParentalCheckRunnable(AppCompatActivity context, ExternalSourceType mediaType, String mediaUri, CastManagerDataListener listener) {
        mContext = context;
        externalSourceType = mediaType;
        mListener = listener;
        mMediaUri = mediaUri;
    }

    @Override
    public void run() {
        // Everything runs inside one catch-all, so a failure in any lookup or resource read only
        // logs, and the listener is never called.
        try {
            final ItvSession session = ItvSession.getInstance();
            final EpgDataManager epgDataManager = session.getEpg();
            final RecordingsDataManager recordingsDataManager = session.getRecordings();

            final long currentDatetime = new Date().getTime();

            CommonInfo commonInfo;
            if (externalSourceType == ExternalSourceType.BACKOFFICE) {
                commonInfo = AbsDataManager.get(mMediaUri);
            } else {
                // Without a recordings manager nothing is checked, nothing is marked on the cast
                // manager and no callback is sent.
                if (recordingsDataManager == null) {
                    return;
                }

                // A placeholder object carrying only the URI and the source type name serves as
                // the lookup key for the recordings manager.
                final ItvCommonObject commonObject = RecordingsUtils.getDummyCommonObject(mMediaUri, externalSourceType.name());
                commonInfo = recordingsDataManager.get(commonObject);
            }

            boolean shouldBeRestricted = false;
            final boolean isLocked = session.getParental().isLocked();
            // While the parental lock is off, the media is never marked restricted. While it is
            // on, a channel counts as restricted only when its adult value is exactly 1. Other
            // items use isRestricted, and a null lookup result gives false.
            if (isLocked) {
                if(commonInfo instanceof ItvChannelObject){
                    if (((ItvChannelObject) commonInfo).getAdult() == 1) {
                        shouldBeRestricted = true;
                    } else {
                        shouldBeRestricted = false;
                    }
                } else {
                    shouldBeRestricted = commonInfo != null && commonInfo.isRestricted();
                }
            }

            VideoCastManager.getInstance().setIsMarkedAsRestricted(shouldBeRestricted);

            // default: session allowed for cast_session_timeout_when_restricted_hours hours from now
            final long sessionTimeout = TimeUnit.HOURS.toMillis(mContext.getResources().getInteger(R.integer.cast_session_timeout_when_restricted_hours));

            // This default holds whenever the lock is off, the item or EPG manager is null, or the
            // type is neither channel, asset nor recording. For example, a resource value of 2
            // hours adds 7,200,000 ms to the current time.
            Pair<Long, Boolean> castParentalSessionTimeoutPair = new Pair<>(currentDatetime + sessionTimeout, false);
            if (epgDataManager != null && isLocked && commonInfo != null) {
                final ItvObjectType commonInfoType = commonInfo.getType();
                if (commonInfoType == ItvObjectType.TV_CHANNEL) {
                    // don't allow sessions for more than cast_session_timeout_when_restricted_hours hours
                    // The EPG decides both the deadline and the restricted flag here. That flag
                    // can differ from the one passed to setIsMarkedAsRestricted above.
                    castParentalSessionTimeoutPair = epgDataManager.getParentlyRestrictedUntil(sessionTimeout, (TvChannel) commonInfo);
                } else if (commonInfoType == ItvObjectType.ASSET || commonInfoType == ItvObjectType.RECORDING) {
                    // Assets and recordings get -1 in place of a deadline, with the flag taken
                    // straight from the item.
                    final long permissionToWatchUntilTime = -1; // no time limit
                    final boolean isRestricted = commonInfo.isRestricted();
                    castParentalSessionTimeoutPair = new Pair<>(permissionToWatchUntilTime, isRestricted);
                }
            }

            // Copied into a final local so the UI-thread runnable can capture it.
            final Pair<Long, Boolean> finalSessionTimeoutPair = castParentalSessionTimeoutPair;
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A finishing activity gets no callback. Otherwise the listener receives the
                    // flag, the deadline and the session's device id.
                    if (!mContext.isFinishing()) {
                        mListener.receivedData(finalSessionTimeoutPair.second, finalSessionTimeoutPair.first, session.getSessionData().getDeviceId());
                    }
                }
            });

        } catch (Exception e) {
            ItvLog.e(TAG, e.toString());
        }
    }
}
