/*
 * Shows detail previews for content items in a popup dialog. The public constructor wraps the
 * activity in a popup theme and keeps the data managers. present picks a single-pane or two-pane
 * subclass by item type, and the copy constructor hands those subclasses the same context,
 * managers and theme flag. setViewToDialog records the current playback, fills the dialog's
 * content stub with the subclass layout, shows the dialog, and starts GetDetailedInfoTask, which
 * clears the content, then shows the details or an error panel. morph replaces the content of the
 * same dialog with a two-pane handler; dismissing the dialog drops it and cancels the running
 * task.
 */
package com.vallenex.android.itvfusion.devices.tablets.handlers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.VideoDetailsTask;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;

/**
 * Registers itself as the dialog's dismiss listener, so closing the dialog by any means clears its
 * state.
 */
public abstract class AbsPreviewHandler implements DialogInterface.OnDismissListener {

    private static final String TAG = AbsPreviewHandler.class.getSimpleName();

    protected CommonInfo commonInfo;
    protected Dialog previewDialog = null;
    /**
     * The latest detail task; GetDetailedInfoTask compares itself with this field to tell whether
     * it is still current.
     */
    protected AsyncTask<?, ?, ?> task = null;
    /**
     * Set only through setPreNavigation, which morph calls with its preNavigationObject.
     */
    protected CommonInfo preNavigation = null;

    /**
     * The activity wrapped in the Minerva_Popup theme; getActivity unwraps it through
     * getBaseContext.
     */
    protected final ContextThemeWrapper mContext;

    protected final SessionDataManager sessionDataManager;
    protected final ItvEdgeManager edgeManager;


    @Nullable
    protected final EpgDataManager epgDataManager;
    @Nullable
    protected final VodDataManager vodDataManager;
    @Nullable
    protected final RecordingsDataManager recordingsDataManager;
    protected final boolean mLightTheme;
    /**
     * Assigned in setViewToDialog, so isTechnicallyPlayable needs a dialog to have been set up
     * first.
     */
    protected DetailedInfoProvider mInfoProvider;

    public AbsPreviewHandler(MinervaActivity activity, SessionDataManager sessionDataManager, ItvEdgeManager edgeManager, EpgDataManager epgDataManager, VodDataManager vodDataManager,RecordingsDataManager recordingsDataManager){
        mContext = new ContextThemeWrapper(activity, R.style.Minerva_Popup);
        this.sessionDataManager = sessionDataManager;
        this.edgeManager = edgeManager;
        this.epgDataManager = epgDataManager;
        this.vodDataManager = vodDataManager;
        this.recordingsDataManager = recordingsDataManager;

        TypedValue tval=new TypedValue();
        // False when the theme lacks isLightTheme, because resolveAttribute then returns false;
        // otherwise true only for a non-zero value.
        mLightTheme = mContext.getTheme().resolveAttribute(R.attr.isLightTheme, tval, true ) &&
        tval.data != 0;
    }

    /**
     * Shares context, managers and theme flag but not previewDialog, task or mInfoProvider;
     * setViewToDialog sets those. present and morph pass null here and call showDialog or
     * setViewToDialog themselves.
     */
    protected AbsPreviewHandler(AbsPreviewHandler handler, CommonInfo itvObject){
        this.mContext = handler.mContext;
        this.sessionDataManager = handler.sessionDataManager;
        this.edgeManager = handler.edgeManager;
        this.epgDataManager = handler.epgDataManager;
        this.vodDataManager = handler.vodDataManager;
        this.recordingsDataManager = handler.recordingsDataManager;
        this.mLightTheme=handler.mLightTheme;
        if(itvObject != null)
            setViewToDialog(handler.previewDialog, itvObject);
    }

    protected final MinervaActivity getActivity(){
        return mContext != null ? (MinervaActivity) mContext.getBaseContext() : null;
    }

    protected final AbsPreviewHandler showDialog(CommonInfo itvObject){
        // Each call creates a new dialog with no title bar.
        Dialog previewDialog = new Dialog(mContext, R.style.PopupDialogStyle);
        previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return setViewToDialog(previewDialog, itvObject);
    }
    protected CommonInfo mCurrentlyPlaying;
    protected long mPlaybackTime;
    /**
     * The activity must be a MainActivity, since the casts throw otherwise. The content layout
     * must be set on the ViewStub before it is inflated below. The started task is stored in
     * this.task so stopTaskIfRunning and onCancelled can find it.
     */
    protected final AbsPreviewHandler setViewToDialog(Dialog previewDialog, CommonInfo itvObject){
        mCurrentlyPlaying = ((MainActivity)getActivity()).getCurrentPlayback();
        mPlaybackTime = ((MainActivity)getActivity()).getCurrentPlaybackDateTime();
        mInfoProvider = sessionDataManager.getInfoProvider();
        mInfoProvider.setCompanionDevice(((MainActivity)getActivity()).getCompanionDevice());
        ItvLog.d(TAG, "received playback position "+mPlaybackTime);
        View preview = LayoutInflater.from(mContext).inflate(R.layout.preview, null);
        int resId = getDialogContentLayoutResource();
        ((ViewStub) preview.findViewById(R.id.preview_content)).setLayoutResource(resId);

        // Rebinds the dialog to this handler. In morph, the dialog then reports its dismissal to
        // the new handler rather than the old one.
        setDisplayedDialog(previewDialog);
        previewDialog.setContentView(preview);
        previewDialog.setCanceledOnTouchOutside(true);
        previewDialog.show();
        preview.setLayoutParams(getDialogLayoutParams());

        ((ViewStub) preview.findViewById(R.id.preview_content)).inflate();
        this.task = new GetDetailedInfoTask().exec(itvObject);
        return this;
    }

    private void setDisplayedDialog(Dialog dialog){
        previewDialog = dialog;
        previewDialog.setOnDismissListener(this);
    }

    protected AbsPreviewHandler setPreNavigation(CommonInfo itvObject){
        this.preNavigation = itvObject;
        return this;
    }

    protected abstract FrameLayout.LayoutParams getDialogLayoutParams();

    protected abstract int getDialogContentLayoutResource();

    protected abstract void showDetails(VideoDetails details, ViewGroup content);

    protected abstract void clearDetails(ViewGroup content);

    /**
     * Cancels with interruption and clears the field, returning true only if a task was held.
     */
    protected boolean stopTaskIfRunning(){
        if(task != null){
            task.cancel(true);
            task = null;
            return true;
        }
        return false;
    }

    /**
     * Asset, schedule, bundle and recording open a single-pane dialog; movie, show and season open
     * a two-pane one. Other types show nothing and return this, so callers must keep the returned
     * handler.
     */
    public final AbsPreviewHandler present(CommonInfo itvObject)throws InstantiationException{
        AbsPreviewHandler handler = this;
        switch (itvObject.getType()){
            case ASSET:
            case TV_SCHEDULE:
            case BUNDLE:
            case RECORDING:
                handler = new SinglePanePreviewHandler(this, null).showDialog(itvObject);
                break;
            case MOVIE:
            case SHOW:
            case SEASON:
                handler = new TwoPanePreviewHandler(this, null).showDialog(itvObject);
                break;
            default:
                break;
        }
        return handler;
    }

    /**
     * Movie, season and episode become a two-pane handler in the same dialog; other types return
     * this with the view unchanged. The caller must keep the returned handler.
     */
    public final AbsPreviewHandler morph(CommonInfo itvObject, CommonInfo preNavigationObject)throws InstantiationException{
        AbsPreviewHandler morphed;
        switch (itvObject.getType()){
            case MOVIE:
            case SEASON:
            case EPISODE:
                // Clears task before the old task's onCancelled runs, so its check fails and no
                // error panel replaces the new content.
                stopTaskIfRunning();
                morphed = new TwoPanePreviewHandler(this, null).setPreNavigation(preNavigationObject);
                morphed.setViewToDialog(previewDialog, itvObject);
                break;
            default:
                morphed = this;
                break;
        }
        return morphed;
    }

    /**
     * Does nothing once onDismiss has cleared previewDialog; otherwise dismissing triggers
     * onDismiss.
     */
    public final void dismiss(){
        if(previewDialog != null)
            previewDialog.dismiss();
    }

    protected final void showSpinner(){
        // Requires a showing dialog, because previewDialog is dereferenced without a null check.
        previewDialog.findViewById(R.id.preview_progress).setVisibility(View.VISIBLE);
        previewDialog.findViewById(R.id.preview_error).setVisibility(View.INVISIBLE);
        previewDialog.findViewById(R.id.preview_content).setVisibility(View.INVISIBLE);
    }

    protected boolean isTechnicallyPlayable(Playable obj) {
        return mInfoProvider.isCompanionDeviceCapableOfPlaying(obj, VideoCastManager.isCastConnected());
    }

    /**
     * Opens a separate modal alert; setCancelable(false) means only the OK button closes it.
     */
    protected void displayError(int messageResource) {
        if (mContext != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            dialogBuilder.setMessage(messageResource);
            dialogBuilder.setTitle(R.string.error);
            dialogBuilder.setPositiveButton(R.string.ok, null);
            dialogBuilder.setCancelable(false);
            AlertDialog alert = dialogBuilder.create();
            alert.show();
        }
    }

    /**
     * Fetches VideoDetails through edgeManager for the item passed to exec.
     */
    protected class GetDetailedInfoTask extends VideoDetailsTask{
        protected GetDetailedInfoTask() {
            super(AbsPreviewHandler.this.edgeManager);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            View inflated = previewDialog.findViewById(R.id.preview_content);
            // Empties the content before the fetch starts, so details of the previous item do not
            // stay visible.
            clearDetails((ViewGroup) inflated);
        }

        @Override
        protected void onPostExecute(VideoDetails details) {
            // A null result means the fetch failed. If the dialog was dismissed meanwhile,
            // previewDialog is null and the details are dropped.
            if (details == null) {
                onCommError();
            } else if (previewDialog != null) {
                previewDialog.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
                previewDialog.findViewById(R.id.preview_error).setVisibility(View.INVISIBLE);
                previewDialog.findViewById(R.id.preview_content).setVisibility(View.VISIBLE);
                View inflated=previewDialog.findViewById(R.id.preview_content);
                showDetails(details, (ViewGroup) inflated);
            }
        }

        @Override
        protected void onCancelled() {
            // Shows the error panel only if this task is still current; a task stopped through
            // stopTaskIfRunning is not, because that method clears task first.
            if (task == this) onCommError();
        }

        /**
         * Hides spinner and content and shows the error panel; does nothing once the dialog is
         * gone.
         */
        private void onCommError() {
            if (previewDialog != null) {
                previewDialog.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
                previewDialog.findViewById(R.id.preview_content).setVisibility(View.INVISIBLE);
                previewDialog.findViewById(R.id.preview_error).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clears the dialog first, so a late onPostExecute finds previewDialog null, and then
        // cancels any running fetch.
        previewDialog = null;
        stopTaskIfRunning();
    }

    public CommonInfo getCommonInfo() {
        return commonInfo;
    }
}
