/*
 * Lets the user schedule a recording of the TV program given as the parent object, or manage that
 * program's existing schedules. getContentView asks recordingsDataManager for the program's
 * scheduled state and fills a ViewFlipper: child 1 holds the DVR destination and single/series
 * choice, child 2 lists existing schedules, and child 0 is shown while a Record or UnRecord task
 * runs. The flipper carries the shared state as view tags: the program as its main tag, the chosen
 * Dvr under rec_dest, the Task under rec_type, and copies for the quota dialog under
 * main_content_dvr and recording_task. The tasks call the scheduler in doInBackground, then call
 * notifyPlayableUpdated and report failures in a dialog.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.RecSchedulesAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.remotescheduler.Dvr;
import com.vallenex.android.remotescheduler.ExtendedRecTask;
import com.vallenex.android.remotescheduler.RecTask;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

import java.util.ArrayList;

public class SchedulesFragment extends ItvFragment<TvProgram> {

	/**
	 * The logging tag
	 */
	private final static String TAG = SchedulesFragment.class.getSimpleName();

	/**
	 * Shared by all three quota-warning buttons: neutral opens the increase-quota link, and every
	 * click that reaches this listener ends by dismissing the dialog. The positive button's
	 * handling is replaced in presentWarningQuotaLimit, so for that button this listener does not
	 * run.
	 */
	private DialogInterface.OnClickListener recordingsQuotaWarning = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_NEUTRAL) {
				//increase quota
				AppUtils.goToExternalUrl(getActivity(), getString(R.string.ndvr_increase_quota_linkout), getContext());
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				//cancel
				dialog.dismiss();
			}

			dialog.dismiss();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout oFragment = (RelativeLayout) inflater.inflate(R.layout.main_fragment, container, false);
		oFragment.setBackgroundColor(brandingDataManager.getBackground());

		presentView(oFragment);

		return oFragment;
	}

	@Override
	public Bundle saveSettings() {
		return null;
	}

	@Override
	public void restoreState(Bundle oState) {
	}

	@Override
	public ItvFragmentType getType() {
		return ItvFragmentType.SCHEDULES;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getContentView(ViewGroup parent) throws InstantiationException {
		final Task eScheduledState;
		try {
			// The state decides which flipper page is filled. If the lookup throws, null is
			// returned and no content view is built.
			eScheduledState = recordingsDataManager.getScheduledState(getParentObject());
		} catch (Fragment.InstantiationException e) {
			ItvLog.w(TAG, e.toString());
			return null;
		}
		final ViewFlipper oRecordingView = (ViewFlipper) LayoutInflater.from(getActivity()).inflate(R.layout.recordings_flipper, parent, false);
		// Every later step, and both background tasks, read the program back from this main tag
		// and cast it to ItvTvAssetObject.
		oRecordingView.setTag(getParentObject());

		// Any scheduled state, including conflicting and disabled ones, opens the list of existing
		// schedules. Only UNSCHEDULED opens the scheduling form. Any other Task value returns the
		// flipper with neither page filled.
		switch (eScheduledState) {
			case CONFLICTING_RECORDING:
			case SERIES_RECORDING:
			case SERIES_RECORDING_DISABLED:
			case SINGLE_RECORDING:
			case SINGLE_RECORDING_DISABLED:
				unscheduleForRecording(oRecordingView);
				break;
			case UNSCHEDULED:
				scheduleForRecording(oRecordingView);
				break;
		}

		return oRecordingView;
	}

	@Override
	public Bundle saveState() {
		return new Bundle();
	}

	@Override
	public View getTitleView(ViewGroup oParent) {
		return null;
	}

	/**
	 * Fills flipper page 1 with the title, description, destination list and record-type buttons,
	 * then shows that page. A restricted program's title is replaced by the restricted string.
	 * Nothing happens when recordingsDataManager is null.
	 */
	@SuppressLint("InflateParams")
	private void scheduleForRecording(final View preview) throws InstantiationException {
		if (recordingsDataManager != null) {
			final ItvTvAssetObject details = (ItvTvAssetObject) preview.getTag();
			String title = details.getTitle();

			if (details.isRestricted()) {
				title = getString(R.string.restricted);
			}

			((TextView) preview.findViewById(R.id.schedule_title)).setText(title);
			// With WHDVR present, the description says so. Otherwise exactly one DVR needs no
			// choice, so the prompt is hidden with INVISIBLE, which keeps its space. Zero DVRs, or
			// two or more, show the select-destination prompt.
			boolean hasWHDVR = recordingsDataManager.hasWHDVR();
			ArrayList<Dvr> dvrs = recordingsDataManager.getAllDVRsForProgram(details);
			TextView scheduleDescription = (TextView) preview.findViewById(R.id.schedule_text_tv);
			if (hasWHDVR) {
				scheduleDescription.setVisibility(View.VISIBLE);
				scheduleDescription.setText(R.string.whdvr_present);
			} else {
				if(dvrs.size() == 1){
					scheduleDescription.setVisibility(View.INVISIBLE);
				}else {
					scheduleDescription.setVisibility(View.VISIBLE);
					scheduleDescription.setText(R.string.select_recording_destination);
				}
			}
			Button oSingleButton = (Button) preview.findViewById(R.id.recordings_single_rec);
			Button oSeriesButton = (Button) preview.findViewById(R.id.recordings_series_rec);

			// A program with an empty series id gets no series listener and a disabled button.
			// setRecordTypeButtonStates keeps the button disabled for the same reason.
			if (!details.getSeriesId().equals("")) {
				oSeriesButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View paramView) {
						preview.setTag(R.id.rec_type, Task.SERIES_RECORDING);
						executeSchedule(preview);
					}
				});
			}
			else{
				oSeriesButton.setEnabled(false);
			}

			oSingleButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View paramView) {
					preview.setTag(R.id.rec_type, Task.SINGLE_RECORDING);
					executeSchedule(preview);
				}
			});

			final LinearLayout oDvrList = (LinearLayout) preview.findViewById(R.id.recordings_dvr_list);
			oDvrList.removeAllViews();
			LayoutInflater oInflater = LayoutInflater.from(getActivity());

			// With WHDVR, the DVR list's container is hidden. A single WHDVR item in the overlay
			// is activated and set as the destination at once, so the buttons become enabled
			// without a user choice.
			if (recordingsDataManager.hasWHDVR()) {
				RelativeLayout oWhdvrOverlay = (RelativeLayout) preview.findViewById(R.id.recordings_whdvr_overlay);
				final View oWhdvr = oInflater.inflate(R.layout.dvr_item, oWhdvrOverlay, false);
				((ImageView) oWhdvr.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_whdvr);
				((TextView) oWhdvr.findViewById(R.id.dvr_item_name)).setText("WHDVR");
				oWhdvrOverlay.addView(oWhdvr, new LayoutParams(LayoutUtils.dpToPixels(100), LayoutParams.WRAP_CONTENT));
				oWhdvrOverlay.setVisibility(View.VISIBLE);
				((View) oDvrList.getParent()).setVisibility(View.GONE);

				oWhdvr.setTag(Dvr.WHDVR);
				oWhdvr.setActivated(true);
				preview.setTag(R.id.rec_dest, Dvr.WHDVR);
				setRecordTypeButtonStates(preview, oWhdvrOverlay);
			} else {
				// The returned id picks the DVR to preselect. If no DVR's id matches it, nothing
				// is selected and the buttons stay disabled until the user taps a DVR.
				final String selectedDeviceId = AppUtils.autoSelectDvrAndSortDvrs(getContext(), recordingsDataManager, dvrs);

				for (final Dvr dvr : dvrs) {

					final LinearLayout oDvrView = (LinearLayout) oInflater.inflate(R.layout.dvr_item, oDvrList, false);
					oDvrView.setTag(dvr);
					// Only running DVRs respond to taps, and a tap on the already activated item
					// is ignored. A stopped DVR is disabled along with each of its child views, so
					// setRecordTypeButtonStates skips it.
					if( dvr.isRunning() ) {
						oDvrView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if( !v.isActivated() )
									selectDvr(v, preview, oDvrList);
							}
						});
					} else {
						oDvrView.setEnabled(false);
						for(int i=0 ; i < oDvrView.getChildCount() ; i++)
							oDvrView.getChildAt(i).setEnabled(false);
					}
					if (dvr.isNDVR()) {
						((ImageView) oDvrView.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_ndvr);
					}
					else {
						((ImageView) oDvrView.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_dvr);
					}

					String name = dvr.getName();
					TextView view = ((TextView) oDvrView.findViewById(R.id.dvr_item_name));
					// Only this exact name is swapped for the localized string resource; any other
					// name is shown as is.
					if ("Network DVR".equals(name)) {
						name = getString(R.string.network_dvr);
					}
					view.setText(name);
					oDvrList.addView(oDvrView);

					// selectDvr runs as the matching item is added, so it only clears items added
					// before it, and items added later start deactivated. If a stopped DVR
					// matches, it becomes the destination, but because it is disabled both buttons
					// stay disabled.
					if (dvr.getRSDeviceId().equals(selectedDeviceId)) {
						selectDvr(oDvrView, preview, oDvrList);
					}
				}
				// Covers the case where nothing matched: the buttons then start disabled instead
				// of keeping their layout state.
				setRecordTypeButtonStates(preview, oDvrList);
			}

			((ViewFlipper) preview).setDisplayedChild(1);
		}
	}

	/**
	 * Makes oDvrView the only activated item among its siblings and records its Dvr as the
	 * destination. The buttons are then recomputed from oDvrList, the list the item sits in.
	 */
	private void selectDvr(View oDvrView, View preview, LinearLayout oDvrList){
		LinearLayout oParent = (LinearLayout)oDvrView.getParent();
		oParent.setActivated( false );

		for( int i = 0, oCount = oParent.getChildCount() ; i < oCount ; i++)
			oParent.getChildAt(i).setActivated( false );

		oDvrView.setActivated( true );
		preview.setTag(R.id.rec_dest, oDvrView.getTag());
		setRecordTypeButtonStates(preview, oDvrList);
	}

	/**
	 * Single recording needs an enabled, activated item in oList, and series also needs a
	 * non-empty series id. Example: with items [running A activated, stopped B] and series id "",
	 * single is enabled and series disabled. If only B were activated, both would stay disabled.
	 */
	private void setRecordTypeButtonStates(View preview, ViewGroup oList){
		boolean enableSingle = true;
		boolean enableSeries = false;
		boolean enabled = false;

		final ItvTvAssetObject details = (ItvTvAssetObject) preview.getTag();
		if (!details.getSeriesId().equals(""))
			enableSeries = true;


		for( int i = 0, oCount = oList.getChildCount() ; i < oCount ; i++)
			if(oList.getChildAt(i).isEnabled()){
				if( oList.getChildAt(i).isActivated() ){
					enabled = true;
					break;
				}
			}

		preview.findViewById(R.id.recordings_single_rec).setEnabled(enabled && enableSingle);

		preview.findViewById(R.id.recordings_series_rec).setEnabled((enabled && enableSeries));
	}

	/**
	 * Proceeds only when both the destination tag and the record-type tag are set. An NDVR
	 * schedule at or above the warning percentage, with no WHDVR, goes through the quota dialog
	 * first. For example, quota 85 with warning 80 on an NDVR shows the dialog, while the same
	 * numbers on a non-NDVR destination record directly.
	 */
	private void executeSchedule(View preview) {
		Dvr oDvr = (Dvr) preview.getTag(R.id.rec_dest);
		Task oTask = (Task) preview.getTag(R.id.rec_type);

		if (oDvr != null && oTask != null) {
			if (recordingsDataManager.getQuotaPercentage() >= sessionDataManager.getQuotaWarningPercent() && !recordingsDataManager.hasWHDVR() && oDvr.isNDVR()) {
				//show quota warning
				preview.setTag(R.id.main_content_dvr, oDvr);
				preview.setTag(R.id.recording_task, oTask);
				presentWarningQuotaLimit(preview);
			} else {
				((ViewFlipper) preview).setDisplayedChild(0);
				// The series flag is true only for Task.SERIES_RECORDING, and child 0 is already
				// showing when the task starts.
				new Record(oDvr, oTask.equals(Task.SERIES_RECORDING)).exec(new View[]{preview});
			}
		}
	}

	private void presentWarningQuotaLimit(final View view) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.insufficient_quota);
		builder.setMessage(R.string.insufficient_quota_warning_message);

		builder.setPositiveButton(R.string.continue_btn,
				recordingsQuotaWarning);
		builder.setNegativeButton(R.string.cancel_scheduling,
				recordingsQuotaWarning);
		// The neutral button is added only when the increase-quota link string is not empty.
		if(!TextUtils.isEmpty(getString(R.string.ndvr_increase_quota_linkout))){
			builder.setNeutralButton(R.string.increase_quota,
					recordingsQuotaWarning);
		}
		final AlertDialog alert = builder.create();

		// The dialog's buttons can be fetched only once it is shown. Setting the positive button's
		// own OnClickListener replaces the dialog's handling, so this click starts Record from the
		// tags stashed by executeSchedule and then dismisses the dialog itself.
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				final Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setTag(R.id.detailed_object, view.getTag(R.id.detailed_object));

				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((ViewFlipper) view).setDisplayedChild(0);
						new Record((Dvr) view.getTag(R.id.main_content_dvr), view.getTag(R.id.recording_task).equals(Task.SERIES_RECORDING)).exec(new View[]{view});
						alert.dismiss();
					}
				});
			}
		});
		alert.show();
	}

	/**
	 * markScheduled runs first so that isScheduled reports the program's schedule type. Series
	 * types list every schedule of the series; other types list only the single schedules. All
	 * rows share one click listener, and page 2 is shown.
	 */
	@SuppressLint("InflateParams")
	private void unscheduleForRecording(View preview) throws InstantiationException {
		ItvTvAssetObject details = (ItvTvAssetObject) preview.getTag();
		recordingsDataManager.markScheduled(details);
		Task oScheduleType = details.isScheduled();
		ArrayList<ExtendedRecTask> oTasks;
		if (	oScheduleType == Task.SERIES_RECORDING			||
				oScheduleType == Task.SERIES_RECORDING_DISABLED) {
			oTasks = recordingsDataManager.getAllSchedulesForSeries(details);
		} else {
			oTasks = recordingsDataManager.getAllSchedulesForSingle(details);
		}

		RecSchedulesAdapter oRecAdapter = new RecSchedulesAdapter(getActivity(), R.layout.rec_schedule_item, oTasks, brandingDataManager);
		oRecAdapter.setOnClickListener(new ButtonOnClickListener(preview));

		((ListView) preview.findViewById(R.id.recordings_schedules_list)).setAdapter(oRecAdapter);
		((ViewFlipper) preview).setDisplayedChild(2);
	}

	/**
	 * Handles taps on schedule rows, whose tag is an ExtendedRecTask. An enabled task is removed
	 * with UnRecord after a yes/no confirmation. A disabled task is re-enabled at once with
	 * Record(task), with no confirmation.
	 */
	private class ButtonOnClickListener implements OnClickListener {
		private View mPreview;

		private ButtonOnClickListener(View preview) {
			mPreview = preview;
		}

		@Override
		public void onClick(View v) {
			final ExtendedRecTask task = (ExtendedRecTask) v.getTag();

			if (task.isEnabled()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.confirm)
						.setMessage(R.string.remove_event)
						.setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((ViewFlipper) mPreview).setDisplayedChild(0);
								new UnRecord(task).exec(new View[]{mPreview});
							}
						})
						.setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

				AlertDialog dialog = builder.create();
				dialog.show();

			} else {
				((ViewFlipper) mPreview).setDisplayedChild(0);
				new Record(task).exec(new View[]{mPreview});
			}
		}
	}

	/**
	 * The dialog is shown only while the fragment has an activity.
	 */
	private void showRSError(RemoteSchedulerException exception) {
		// every scheduler failure is reported with the same generic message
		exception.getService().ordinal();

		if (getActivity() != null) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
			dialogBuilder.setTitle(R.string.error);
			dialogBuilder.setMessage(R.string.recording_unhandled_error);
			dialogBuilder.show();
		}
	}

	/**
	 * Removes one schedule in doInBackground and, on success, checks the program's state again.
	 */
	private class UnRecord extends ParallelTask<View, Void, View> {

		private ExtendedRecTask mTask;
		private ItvTvAssetObject details;
		private RemoteSchedulerException recordingException;

		public UnRecord(ExtendedRecTask task) {
			mTask = task;
		}

		/**
		 * Cleared before each run so onPostExecute reports only this run's failure.
		 */
		@Override
		protected void onPreExecute() {
			this.recordingException = null;
		}

		@Override
		protected View doInBackground(View... params) {

			try {
				details = (ItvTvAssetObject) params[0].getTag();

				// The second argument is true only for a master task not forced to single. Without
				// a program tag nothing is sent. An InstantiationException is only logged and
				// leaves recordingException null, so onPostExecute takes the success branch.
				if(details != null)
					recordingsDataManager.unscheduleForRecording(mTask, mTask.isMasterTask() && !mTask.isForcedToSingle());
			} catch (RemoteSchedulerException e) {
				recordingException = e;
				ItvLog.w(TAG, e.toString());
			} catch (java.lang.InstantiationException e1) {
				ItvLog.w(TAG, e1.toString());
			}

			return params[0];
		}

		@Override
		protected void onPostExecute(View oScheduleView) {
			if (recordingException == null) {
				try {
					// Once no schedule is left, the fragment is dismissed; otherwise
					// notifyPlayableUpdated runs.
					final Task scheduleType = recordingsDataManager.getScheduledState(getParentObject());
					if (scheduleType == Task.UNSCHEDULED)
						getMainActivity().dismissFragment();
					else {
						notifyPlayableUpdated();
					}
				} catch (FragmentDetachedException e) {
				}

			} else {
				// On failure, notifyPlayableUpdated runs before the error dialog appears.
				notifyPlayableUpdated();
				showRSError(recordingException);
			}
		}

	}

	/**
	 * Either schedules a new recording on a chosen DVR (first constructor) or re-enables an
	 * existing task (second constructor, which leaves mDvr null and mSeriesRec false).
	 */
	private class Record extends ParallelTask<View, Void, View> {

		private Dvr mDvr;
		private boolean mSeriesRec;
		private RecTask mTask;
		private boolean mEnableTask;

		private RemoteSchedulerException recordingException;

		public Record(Dvr dvr, boolean seriesRec) {
			mDvr = dvr;
			mSeriesRec = seriesRec;
			mEnableTask = false;
		}

		public Record(RecTask task) {
			mTask = task;
			mEnableTask = true;
		}

		@Override
		protected void onPreExecute() {
			recordingException = null;
			// re-enabling an existing task has no destination DVR
			if (mDvr != null) {
				AppUtils.setLastSelectedDvr(getContext(), mDvr.getRSDeviceId());
			}
		}

		@Override
		protected View doInBackground(View... params) {
			try {
				// mEnableTask picks which call is made. A new schedule is skipped when the view
				// has no program tag, and both paths return the view for onPostExecute.
				if (mEnableTask) {
					recordingsDataManager.enableRecording(mTask);
				} else if (params[0].getTag() != null) {
					recordingsDataManager.scheduleForRecording(mDvr, (ItvTvAssetObject) params[0].getTag(), mSeriesRec);
				}
			} catch (java.lang.InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			} catch (RemoteSchedulerException e) {
				ItvLog.w(TAG, e.toString());
				recordingException = e;
			}

			return params[0];
		}

		@Override
		protected void onPostExecute(View oScheduleView) {
			// Runs after every attempt, whether it succeeded or failed, and before any error
			// dialog.
			notifyPlayableUpdated();

			if (recordingException != null) {
				showRSError(recordingException);
			}
		}

	}
}
