/*
 * Loads the full VideoDetails for one CommonInfo on a background thread, through the default data
 * manager of its type. Unless the task is cancelled, a VodAsset with a trailer also gets its
 * trailer as a Playable. When the API level is at least SERVER_60, a playable recording gets its
 * bookmark position. Any caught failure is logged and leaves the result null, and the task then
 * cancels itself.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;

import org.json.JSONException;

/**
 * Get {@link VideoDetails} instance from backend
 */
public class VideoDetailsTask extends ParallelTask<CommonInfo, Void, VideoDetails> {

    private static final String TAG = "VideoDetailsTask";

    private final ItvEdgeManager edgeManager;

    protected VideoDetailsTask(ItvEdgeManager edgeManager) {
        this.edgeManager = edgeManager;
    }

    @Override
    protected VideoDetails doInBackground(CommonInfo... params) {
        // Only the first argument is used. Calling with no arguments throws
        // ArrayIndexOutOfBoundsException.
        CommonInfo itvObject = params[0];
        VideoDetails details = null;
        try {
            details = (VideoDetails) itvObject.getType().getDefaultDataManager().get(itvObject);
            // The isCancelled checks skip the follow-up network calls once the task has been
            // cancelled.
            if (!isCancelled() && details != null && details.hasTrailer()) {
                if(details instanceof VodAsset) {
                    Playable trailerPlayable = (Playable) AbsDataManager.get(details.getTrailer(), edgeManager);
                    ((VodAsset)details).setTrailerPlayable(trailerPlayable);
                }
            }

            if (!isCancelled() && ItvEdgeManager.getApiLevel() >= ItvEdgeManager.SERVER_60) {
                if(details instanceof TvRecording && details instanceof Playable){
                    TvRecording recording = (TvRecording) details;
                    ((Playable)details).setPosition(edgeManager.getRecordingsBookmark(recording));
                }
            }
        } catch (InstantiationException e) {
            ItvLog.e(TAG, "Can't get video details of " + itvObject, e);
        } catch (EdgeCommException e) {
            ItvLog.e(TAG, "Can't get video details of " + itvObject, e);
        } catch (IOException e) {
            ItvLog.e(TAG, "Can't get video details of " + itvObject, e);
        } catch (JSONException e) {
            ItvLog.e(TAG, "Can't parse video details of " + itvObject, e);
        }
        // A null result, whether returned by the data manager or left by a caught exception,
        // cancels the task, and the null is still returned.
        if (details == null) {
            cancel(true);
        }
        return details;
    }
}
