/*
 * Builds and drives a popup that previews a TV schedule, recording or VOD item. showDetails
 * inflates a layout chosen by the item's type, displayDetails fills in text and poster, and
 * addButtons adds type-specific action buttons that hide themselves when disabled. Play, resume,
 * restart, trailer and rent clicks go through onClick, which either starts playback on
 * MainActivity or, for an unpurchased Purchasable, runs PIN and confirmation prompts before a
 * background Purchase. The record toggle moves a ViewFlipper between the details page and pages
 * for choosing a destination, listing schedules, confirming removal and warning about quota, while
 * Record and UnRecord send the requests off the UI thread. Views carry their data as tags keyed by
 * resource ids, and most steps read the shared previewDialog, guarding against it being null.
 */
package com.vallenex.android.itvfusion.devices.tablets.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.vallenex.android.MinervaActivity;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.adapters.BaseMultipleSourcesAdapter;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.itvfusion.devices.tablets.adapters.RecSchedulesAdapter;
import com.vallenex.android.remotescheduler.Dvr;
import com.vallenex.android.remotescheduler.ExtendedRecTask;
import com.vallenex.android.remotescheduler.RecTask;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Showcases contextual information in a popup dialog. 
 * Performs tasks such as purchase and recording depending on the type of data represented.
 */
public class BasicPreviewHandler extends AbsPreviewHandler implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	
	/**
	 * Controls whether to show 'All' button only for single-pane phones and tablets or to always show it
	 */
	private static boolean EPISODES_BUTTON_FOR_SINGLE_PANE_ONLY = true;
		
	/**
	 * Label put on the single destination item shown when recordingsDataManager reports a WHDVR.
	 */
	public static final String WHDVR = "WHDVR";
	
	/**
	 * Log tag for every ItvLog call in this class and its inner tasks.
	 */
	private static final String TAG = BasicPreviewHandler.class.getSimpleName();
	

	/**
	 * Default constructor
	 * 
	 * @param activity
	 *            Associated Activity that controls this handler
	 * @param sessionDataManager
	 *            SessionDataManager instance
	 * @param edgeManager
	 *            Initialized EdgeManager instance
	 * @param epgDataManager
	 *            Initialized EpgDataManager instance
	 * @param vodDataManager
	 *            Initialized VodDataManager instance
	 * @param recordingsDataManager
	 *            Initialized RecordingsDataManager instance
	 */
	public BasicPreviewHandler(MinervaActivity activity,
			SessionDataManager sessionDataManager, ItvEdgeManager edgeManager,
			EpgDataManager epgDataManager, VodDataManager vodDataManager,
			RecordingsDataManager recordingsDataManager) {
		// All managers go straight to the base class; the fields this class later reads
		// (recordingsDataManager, vodDataManager, sessionDataManager) come from there.
		super(activity, sessionDataManager, edgeManager, epgDataManager, vodDataManager,
				recordingsDataManager);
		
	}

	/**
	 * Builds a handler from an existing one plus an object to show; both arguments go unchanged to
	 * the base class.
	 */
	protected BasicPreviewHandler(AbsPreviewHandler handler,
			CommonInfo itvObject) {
		super(handler, itvObject);
		
	}
	
	/**
	 * Records the details as commonInfo before building the view, then inflates the type-specific
	 * content into the frame and fills it.
	 */
	@Override
	protected void showDetails(VideoDetails details, ViewGroup frame) {
		commonInfo = details;
		View layout = getContentView(details, frame);
		
		displayDetails(details, layout);
	}

	@Override
	protected void clearDetails(ViewGroup frame) {
		// No UI cleanup necessary, content is within the popup
	}

	/**
	 * Returns 0 and, below, null: the popup's content is built by getContentView during
	 * showDetails rather than through these hooks.
	 */
	@Override
	protected int getDialogContentLayoutResource() {
		return 0;
	}

	@Override
	protected FrameLayout.LayoutParams getDialogLayoutParams() {
		return null;
	}
	
	/**
	 * Initiate purchase for the selected VOD asset.
	 * 
	 * @param details Initialized instance to purchase
	 */
	private void purchaseAndPlay(final Purchasable details, final int position) {
		// Expects details to also implement Playable and CommonInfo, since both casts run
		// unchecked. Example: a paid, unpurchased item that is not technically playable first gets
		// a warning dialog whose OK leads to the PIN dialog or a direct Purchase; a playable paid
		// item goes to the PIN dialog or to promptPurchase; a free item is purchased at once
		// without prompting.
		ItvLog.d(TAG, "purchaseAndPlay called for " + ((CommonInfo) details).getTitle());
		
		// if video is not supported playback and is not free or purchased
		if (!isTechnicallyPlayable((Playable) details) && !details.isFree() && !details.isPurchased()) {
			// show alert dialog saying video is not playable and ask for confirmation for purchase
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
			// This warning is shown only for a paid, unpurchased item the device cannot play;
			// confirming it still allows the purchase to go ahead.
			dialogBuilder.setMessage(R.string.video_not_hls);
			dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The PIN check only runs after the user has accepted the warning.
					if (sessionDataManager.isPinRequired()) {
						showPinPurchaseDialog(details, position);
					} else {
						new Purchase(position).execute(details);
					}
					dialog.dismiss();
				}
			});
			
			dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialogBuilder.show();
		} else {
			// When a PIN is required, it replaces the usual buy prompt instead of following it.
			if (sessionDataManager.isPinRequired() && !details.isFree()) {
				showPinPurchaseDialog(details, position);
			} else if (!details.isFree()) {
				// regular way to purchase item if it is not free or purchased
				promptPurchase(details, position);
			} else {
				// Free items skip every prompt; Purchase still runs so that the playable can be
				// resolved before playback.
				new Purchase(position).execute(details);
			}
		}
	}
	
	/**
	 * If pin required, it asks for pin first
	 * 
	 * @param asset
	 *            the asset which is being purchase
	 */
	private void showPinPurchaseDialog(final Purchasable asset, final int position) {
		// Without a current account there is no PIN to compare against, so a communication error
		// is shown instead of the dialog.
		if (sessionDataManager.getCurrentAccount() == null) {
			displayError(R.string.comm_error);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.confirm_purchase);
			final EditText edit = new EditText(mContext);
			edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			edit.setHint(R.string.pin_hint);
			builder.setView(edit);

			// Buttons are created with null listeners; the positive handler is attached in onShow
			// because a listener given to the builder would dismiss the dialog on every click,
			// even when the PIN is wrong.
			builder.setPositiveButton(R.string.ok, null);
			builder.setNegativeButton(R.string.cancel, null);

			final AlertDialog dialog = builder.create();
			// getButton only returns the buttons once the dialog is shown, which is why the wiring
			// happens here.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface d) {
					// The asset travels as the button's tag and is read back in the click handler.
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTag(asset);

					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							String enteredPin = edit.getEditableText().toString();
							// The account is fetched again at click time; the PIN is compared as
							// an exact string.
							boolean pinIsRight = enteredPin.equals(sessionDataManager.getCurrentAccount().getPIN());

							// On success the purchase starts and the dialog closes; on failure it
							// stays open so the user can retry.
							if (pinIsRight) {
								new Purchase(position).exec((Purchasable) view.getTag());
								dialog.dismiss();
							} else {
								// The wrong-PIN message appears as the hint, which only becomes
								// visible because the text is cleared on the next line.
								edit.setHint(R.string.wrong_pin);
								edit.setText("");
							}
						}
					});
				}
			});
			dialog.show();
		}
	}

	/**
	 * Update button's image resource based on scheduling status of the program
	 * 
	 * @param program
	 *            TvProgram instance of the schedule
	 * @return Task for updated program
	 * @throws InstantiationException
	 */
	private Task setRecordButtonStatus(TvProgram program) throws InstantiationException {
		// Passing a null button makes the overload look up the record toggle in the preview
		// dialog.
		return setRecordButtonStatus(null, program);
	}
	
	/**
	 * Update button's image resource based on scheduling status of the program
	 * 
	 * @param button
	 *            ToggleButton, if null, it searches for the button in the
	 *            preview Dialog
	 * @param program
	 *            TvProgram instance of the schedule
	 * @return Task for updated program
	 * @throws InstantiationException
	 */
	private Task setRecordButtonStatus(ToggleButton button, TvProgram program) throws InstantiationException {
		// Returns the scheduled state used to style the button, or null when there is no dialog,
		// no data manager or no program; callers such as Record.onPostExecute compare it against
		// UNSCHEDULED.
		if(previewDialog != null) {
			if(button==null) {
				button = (ToggleButton)previewDialog.findViewById(R.id.details_record_btn);
			}
			// Empties all three texts so the toggle shows only its background drawable, whatever
			// its checked state.
			button.setText("");
			button.setTextOn("");
			button.setTextOff("");
			int recBackground = R.drawable.rec_btn;
			// Stays null, and the plain rec_btn background is kept, when no program is given.
			Task task = null;
			if(recordingsDataManager!=null) {
				if(program!=null) {
					// Series states, including disabled ones, share one drawable, and so do single
					// states; conflicts get a warning drawable.
					task = recordingsDataManager.getScheduledState(program);
					switch (task) {
					case SERIES_RECORDING_DISABLED:
					case SERIES_RECORDING:
						recBackground = R.drawable.rec_series_btn;
						break;
					case CONFLICTING_RECORDING:
						recBackground = R.drawable.rec_warning_btn;
						break;
					case SINGLE_RECORDING_DISABLED:
					case SINGLE_RECORDING:
						recBackground = R.drawable.rec_single_btn;
						break;
					case UNSCHEDULED:
						recBackground = R.drawable.rec_btn;
						// The flipper id differs between the single-pane switcher and the two-pane
						// layout, so the second id is tried when the first is not a ViewFlipper.
						View content = previewDialog.findViewById(R.id.popup_switcher);
						if (!(content instanceof ViewFlipper)) {
							content = previewDialog.findViewById(R.id.two_pane_preview_content_flipper);	
						}
						
						// Unchecks only while the details page (child 0) is showing. Right after
						// the toggle is checked, scheduleForRecording has moved to child 1, so the
						// toggle stays checked and the options page stays open; unchecking would
						// run onCheckedChanged and flip back to child 0.
						if(content!=null && content instanceof ViewFlipper && ((ViewFlipper)content).getDisplayedChild()==0) {
							button.setChecked(false);
						}
						break;
					default:
						break;
					}
					// The program tag is the object read by onCheckedChanged.
					button.setTag(program);
					// A program whose end time has passed cannot be scheduled, so the button is
					// disabled, and its setEnabled override also hides it.
					button.setEnabled(program.getEndDateTime()>=System.currentTimeMillis());
				}
			}else{
				// Without a recordings data manager the button is disabled and therefore hidden.
				button.setEnabled(false);
			}
			button.setBackgroundResource(recBackground);
			return task;
		}
		return null;
	}
	
	/**
	 * Shows scheduling options for the given program
	 * 
	 * @param details
	 *            Detailed instance of the Minerva Data Model
	 */
	private void scheduleForRecording(final VideoDetails details) throws InstantiationException {
		// Builds page 1 of the flipper: a description, the destination list and the single/series
		// buttons. Requires details to be an ItvTvAssetObject, because of the unchecked cast.
		if(previewDialog!=null && recordingsDataManager!=null) {
			ItvTvAssetObject tvAsset = (ItvTvAssetObject) details;
			
			LayoutInflater inflater = LayoutInflater.from(mContext);
			
			
			Button singleButton = (Button) previewDialog.findViewById(R.id.live_tv_preview_single_rec);
			Button seriesButton = (Button) previewDialog.findViewById(R.id.live_tv_preview_series_rec);
			TextView scheduleDescription = (TextView) previewDialog.findViewById(R.id.live_tv_preview_text_tv);

			
			// The destination list comes from the data manager for this program; the WHDVR flag
			// overrides it further down.
			ArrayList<Dvr> dvrs = recordingsDataManager.getAllDVRsForProgram(tvAsset);
			boolean hasWHDVR = recordingsDataManager.hasWHDVR();
						
			// Show the description matching the available recording destinations
			if (hasWHDVR) {				
				// With WHDVR present, that single destination is the choice; with exactly one DVR
				// the description is only made invisible, keeping its space in the layout.
				scheduleDescription.setVisibility(TextView.VISIBLE);
				scheduleDescription.setText(R.string.whdvr_present);
			} else if (dvrs.size() == 1) {
				scheduleDescription.setVisibility(TextView.INVISIBLE);
			} else {
				scheduleDescription.setVisibility(TextView.VISIBLE);
				scheduleDescription.setText(R.string.select_recording_destination);
			}
			
			// Disable series recording button if the current program doesn't allow it			
			singleButton.setTag(R.id.detailed_object, details);
			// Both record buttons carry the program under detailed_object; their rec_dest tag is
			// filled in later by setRecordTypeButtonStates once a destination is chosen.
			seriesButton.setTag(R.id.detailed_object, details);
			// An empty series id means the program is not part of a series, so the series button
			// gets no listener and is disabled.
			if(!tvAsset.getSeriesId().equals("")) {
				seriesButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Task task = Task.SERIES_RECORDING;
						TvProgram schedule = (TvProgram)v.getTag(R.id.detailed_object);
						Dvr dvr = (Dvr)v.getTag(R.id.rec_dest);
						executeSchedule(dvr, task, schedule);						
					}
				});
			}else{
				seriesButton.setEnabled(false);
			}
			singleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Task task = Task.SINGLE_RECORDING;
					TvProgram schedule = (TvProgram)v.getTag(R.id.detailed_object);
					Dvr dvr = (Dvr)v.getTag(R.id.rec_dest);
					executeSchedule(dvr, task, schedule);
				}
			});
			
			// Listing available destinations
			LinearLayout dvrList = (LinearLayout)previewDialog.findViewById(R.id.live_tv_preview_dvr_list);
			// Cleared first, so reopening the page does not append a second set of DVR items.
			dvrList.removeAllViews();
			
			// Adding dvr items to layout
			if(hasWHDVR) {				
				// Adding WHDVR to Layout
				RelativeLayout whdvrOverlay = ((RelativeLayout)previewDialog.findViewById(R.id.live_tv_preview_whdvr_overlay));
				// The dvr_item layout is inflated into the overlay only the first time; later
				// calls find its icon already present and reuse the overlay itself.
				View whdvrView = whdvrOverlay.findViewById(R.id.dvr_item_icon) != null ? whdvrOverlay : inflater.inflate(R.layout.dvr_item, whdvrOverlay);
				((ImageView)whdvrView.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_whdvr);
				((TextView)whdvrView.findViewById(R.id.dvr_item_name)).setText(WHDVR);
				
				// The WHDVR overlay replaces the DVR list: the list's parent container is hidden.
				whdvrOverlay.setVisibility(LinearLayout.VISIBLE);
				((View) dvrList.getParent()).setVisibility(LinearLayout.GONE);

				// The WHDVR item is preselected and the record buttons are enabled for it right
				// away.
				whdvrView.setTag(Dvr.WHDVR);
				whdvrView.setActivated(true);
				setRecordTypeButtonStates(tvAsset, Dvr.WHDVR);
				
			} else {
				// Sorts dvrs in place and returns the device id to preselect; the loop matches
				// each DVR against it.
				String selectedDeviceId = AppUtils.autoSelectDvrAndSortDvrs(mContext, recordingsDataManager, dvrs);
				LinearLayout dvrView;
				for(Dvr dvr:dvrs) {
					// Inflated without attaching, so the item can be configured before addView.
					dvrView = (LinearLayout)inflater.inflate(R.layout.dvr_item, dvrList, false);
					// Every item shares this id; onClick uses it to route the tap to selectDvr.
					dvrView.setId(R.id.details_record_dst);
					dvrView.setTag(R.id.rec_dest, dvr);
					dvrView.setTag(R.id.detailed_object, details);
					
					// Only running DVRs get a click listener; the rest are disabled along with
					// each child view so they cannot be chosen.
					if (dvr.isRunning()) {
						dvrView.setOnClickListener(this);
					} else {
						dvrView.setEnabled(false);
						for (int i = 0; i < dvrView.getChildCount(); i++) {
							dvrView.getChildAt(i).setEnabled(false);
						}
					}
										
					if(dvr.isNDVR()) {
						((ImageView)dvrView.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_ndvr);
						
					} else {
						((ImageView)dvrView.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_dvr);
					}
					String dvrName = dvr.getName();
					TextView dvrNameView = (TextView)dvrView.findViewById(R.id.dvr_item_name);
					// The server name "Network DVR" is replaced by the localized string resource;
					// other names are shown as received.
					if ("Network DVR".equals(dvrName)) {
						dvrName = mContext.getString(R.string.network_dvr);
					}
					dvrNameView.setText(dvrName);
					
					// Checked again per item; in this branch hasWHDVR was false above, so the
					// overlay is made visible only if the flag has changed in the meantime.
					if(recordingsDataManager.hasWHDVR()) {
						previewDialog.findViewById(R.id.live_tv_preview_whdvr_overlay).setVisibility(View.VISIBLE);
					}
					
					// Added before selectDvr is called, because selectDvr resets its siblings
					// through the item's parent.
					dvrList.addView(dvrView);
					
					// preselect the automatically chosen dvr
					if (dvr.getRSDeviceId().equals(selectedDeviceId)) {
						// When no DVR matches the returned id, nothing is preselected and the
						// record buttons keep the states they already had.
						setRecordTypeButtonStates(tvAsset, dvr);
						selectDvr(dvrView);
					}
				}
			}
				
			// Show Options
			((ViewFlipper)previewDialog.findViewById(R.id.popup_switcher)).setDisplayedChild(1);
		}
	}
	
	/**
	 * Set record buttons states according to the current program and Dvr
	 * 
	 * @param details
	 *            ItvTvAssetObject of the current program
	 * @param dvr
	 *            The selected Dvr, null if none is selected
	 */
	private void setRecordTypeButtonStates(ItvTvAssetObject details, Dvr dvr) {
		// Sanity check
		if(previewDialog==null) return;
		
		// The single button needs a chosen destination; the series button also needs a non-empty
		// series id. Example: dvr null disables both, and a DVR with an empty series id enables
		// only single.
		boolean isDvrSelected = (dvr!=null),
				isSeriesRecordable = !details.getSeriesId().equals(""),
				isSingleRecordable = true;
		
		// The destination is stored on both buttons, where their click listeners read it as
		// rec_dest.
		previewDialog.findViewById(R.id.live_tv_preview_single_rec).setTag(R.id.rec_dest, dvr);
		previewDialog.findViewById(R.id.live_tv_preview_series_rec).setTag(R.id.rec_dest, dvr);
		previewDialog.findViewById(R.id.live_tv_preview_single_rec).setEnabled(isDvrSelected&&isSingleRecordable);
		previewDialog.findViewById(R.id.live_tv_preview_series_rec).setEnabled(isDvrSelected&&isSeriesRecordable);
	}
	
	/**
	 * Execute recording scheduling for {@link Task} going on the {@link Dvr} specified for the {@link TvProgram} given
	 * 
	 * @param dvr
	 *            The {@link Dvr} used for scheduling
	 * @param task
	 *            The {@link Task} that determines single or series recording. Either
	 *            {@link Task#SINGLE_RECORDING} or {@link Task#SERIES_RECORDING}
	 * @param program
	 *            The {@link TvProgram} that gets scheduled
	 */
	private void executeSchedule(Dvr dvr, Task task, TvProgram program) {
		// Does nothing unless the dialog, DVR, task and data manager are all present.
		if(previewDialog!=null && dvr!=null && task!=null && recordingsDataManager!=null) {

			// If quota is too high and warning is needed, show a warning message, unless it is a WHDVR that does not use quota
			if (recordingsDataManager.getQuotaPercentage() >= sessionDataManager.getQuotaWarningPercent()
					&& !recordingsDataManager.hasWHDVR() && dvr.isNDVR()) {
				
				// 4 is the displayedChild for NDVR Quota Warning
				((ViewFlipper) previewDialog.findViewById(R.id.popup_switcher)).setDisplayedChild(4);

				// Example: usage at 92 with a warning threshold of 90, no WHDVR, and a network DVR
				// chosen shows the warning page; a local DVR or usage below the threshold
				// schedules right away.
				View increaseQuotaButton = previewDialog.findViewById(R.id.btn_quota_warning_increase_quota);
				LinearLayout ll = (LinearLayout) previewDialog.findViewById(R.id.popup_rec_quota_warning_linear_layout);
				
				// The increase-quota button is offered only when its link resource is non-empty;
				// the weight sum drops from 3 to 2 when it is gone.
				if (!TextUtils.isEmpty(mContext.getString(R.string.ndvr_increase_quota_linkout))) {
					increaseQuotaButton.setVisibility(View.VISIBLE);
					ll.setWeightSum(3f);
					increaseQuotaButton.setOnClickListener(quotaWarningButtonsClickListener);
				} else {
					increaseQuotaButton.setVisibility(View.GONE);
					ll.setWeightSum(2f);
				}
				
				
				previewDialog.findViewById(R.id.btn_quota_warning_cancel_schedule).setOnClickListener(quotaWarningButtonsClickListener);

				Button continueBtn = (Button) previewDialog.findViewById(R.id.btn_quota_warning_continue);
				continueBtn.setOnClickListener(quotaWarningButtonsClickListener);
				
				// Add the data needed for continuing the recording
				continueBtn.setTag(R.id.main_content_dvr, dvr);
				// The task and program are stored alongside the DVR so that the continue handler
				// can rebuild the same Record call without closing over these locals.
				continueBtn.setTag(R.id.recording_task, task);
				continueBtn.setTag(R.id.epg_program_position, program);
				
			} else {				
				// Shows the spinner and hides the content until Record.onPostExecute restores
				// them.
				previewDialog.findViewById(R.id.preview_progress).setVisibility(View.VISIBLE);
				previewDialog.findViewById(R.id.preview_content).setVisibility(View.INVISIBLE);
				previewDialog.findViewById(R.id.preview_error).setVisibility(View.INVISIBLE);
				
				// Any task other than SERIES_RECORDING is scheduled as a single recording.
				new Record(dvr, task.equals(Task.SERIES_RECORDING)).exec(program);
			}
		}
	}
	
	/**
	 * Handles OnClick events in the quota warning popup
	 */
	private View.OnClickListener quotaWarningButtonsClickListener = new View.OnClickListener() {
		
		// Shared by the three buttons on the quota warning page, told apart by view id.
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_quota_warning_continue:
					// Continues the scheduling process
					previewDialog.findViewById(R.id.preview_progress).setVisibility(View.VISIBLE);
					previewDialog.findViewById(R.id.preview_content).setVisibility(View.INVISIBLE);
					previewDialog.findViewById(R.id.preview_error).setVisibility(View.INVISIBLE);
					
					// These tags were set by executeSchedule when the warning page was opened.
					Dvr dvr = (Dvr) v.getTag(R.id.main_content_dvr);
					// Any task tag other than SERIES_RECORDING means a single recording.
					boolean seriesRecording = v.getTag(R.id.recording_task).equals(Task.SERIES_RECORDING);
					TvProgram program = (TvProgram) v.getTag(R.id.epg_program_position);
					
					new Record(dvr, seriesRecording).exec(program);
					
					break;
				// Unchecking the toggle also runs onCheckedChanged, which flips to child 0 as
				// well.
				case R.id.btn_quota_warning_cancel_schedule:
					((ToggleButton)previewDialog.findViewById(R.id.details_record_btn)).setChecked(false);
					((ViewFlipper)previewDialog.findViewById(R.id.popup_switcher)).setDisplayedChild(0);
					break;
				// Opens the configured link only while the handler is still attached to an
				// activity.
				case R.id.btn_quota_warning_increase_quota:
					if (getActivity() != null) {
						AppUtils.goToExternalUrl(getActivity(), getActivity().getString(R.string.ndvr_increase_quota_linkout), getActivity());
					}
					break;
				default:
					break;
			}			
		}
	};
	
	/**
	 * Shows unscheduling options fOr the given TV Program
	 * 
	 * @param details
	 *            Detailed instance of the Minerva Data Model
	 */
	private void unscheduleForRecording(VideoDetails details) throws InstantiationException {
		// Builds page 2 of the flipper, the list of existing schedules for the program, each
		// handled by ButtonOnClickListener.
		if(previewDialog!=null) {
			ItvTvAssetObject tvAsset = (ItvTvAssetObject) details;
			// Remains null when there is no recordings data manager, and is passed to the adapter
			// as is.
			ArrayList<ExtendedRecTask> tasks = null;
			if(recordingsDataManager!=null) {
				// Marks the asset's scheduled state first, so that isScheduled on the next line
				// reflects the data manager's current view.
				recordingsDataManager.markScheduled(tvAsset);
				Task recordingType = tvAsset.isScheduled();			
								
				// Disabled series schedules are listed as a series too; every other state lists
				// the single schedules.
				if(recordingType==Task.SERIES_RECORDING || recordingType==Task.SERIES_RECORDING_DISABLED) {
					tasks = recordingsDataManager.getAllSchedulesForSeries(tvAsset);
				}else{
					tasks = recordingsDataManager.getAllSchedulesForSingle(tvAsset);
				}
			}
			
			// Listing available destinations
			RecSchedulesAdapter recAdapter = new RecSchedulesAdapter(mContext, R.layout.rec_schedule_item, tasks, details);
			recAdapter.setOnClickListener(new ButtonOnClickListener());
			((ListView)previewDialog.findViewById(R.id.live_tv_preview_schedules_list)).setAdapter(recAdapter);
			
			// Show Options
			((ViewFlipper)previewDialog.findViewById(R.id.popup_switcher)).setDisplayedChild(2);
		}
	}
	
	/**
	 * Notify user about an exception, related to remote scheduler, encountered during Asynchronous operation
	 * Note: This notification is usually triggered by AsyncTask subclasses
	 * @param exception
	 *            The RemoteSchedulerException instance
	 */
	private void showRSError(RemoteSchedulerException exception) {
		
		// The switch has only a default case, so every remote scheduler service gets the same
		// generic recording error.
		switch(exception.getService()) {
		default:
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
			dialogBuilder.setTitle(R.string.error);
			dialogBuilder.setMessage(R.string.recording_unhandled_error);
			dialogBuilder.setPositiveButton(android.R.string.ok, null);
			AlertDialog dialog = dialogBuilder.show();
			dialog.setCanceledOnTouchOutside(true);
		}
	}

	/**
	 * Inflates the content view for the given details and populates it with an
	 * appropriate page layout resource. Then populates the content view.
	 * 
	 * @param details
	 *            Detailed instance to show
	 * @param parent
	 *            ViewGroup, similar to the root view
	 * @return Content view for the overlapp UI element
	 */
	protected View getContentView(VideoDetails details, ViewGroup parent) {
		// Picks the content layout by item type and inflates it into the popup's ViewStub.
		LayoutInflater inflater = LayoutInflater.from(mContext);
		int contentLayout;
		// With a non-null parent, inflate attaches the layout and returns the parent itself, so
		// popup is the parent and the stub is found beneath it.
		View popup = inflater.inflate(R.layout.preview_popup_content, parent);

		ViewStub stub = (ViewStub) popup.findViewById(R.id.popup_stub);
		
		// TV schedules and movies get the switcher layout, which holds the ViewFlipper pages used
		// for recording; every other type gets the plain detailed layout.
		if(details.getType() == ItvObjectType.TV_SCHEDULE || details.getType() == ItvObjectType.MOVIE ) {
			contentLayout = R.layout.popup_switcher;
		} else {
			contentLayout = R.layout.popup_detailed;
		}

		// A ViewStub can only be inflated once, so each call of this method needs a freshly
		// inflated popup.
		stub.setLayoutResource(contentLayout);
		stub.inflate();

		return popup;
	}

	/**
	 * Populates the content view more specifically based on the type of details passed in.
	 * @param details Detailed instance to show
	 * @param view Content view with page layout
	 */
	private void displayDetails(VideoDetails details, View view) {
		
		ImageView poster = (ImageView) view.findViewById(R.id.popup_poster);

		// A failing data manager lookup is only printed, and the poster is left empty.
		try {
			details.getType().getDefaultDataManager().putThumbnail(details,
					mContext.getResources().getDimensionPixelSize(R.dimen.poster_preview_width),
					mContext.getResources().getDimensionPixelSize(R.dimen.poster_preview_height), poster);
		} catch(InstantiationException e) {
			e.printStackTrace();
		}

		TextView c1 = (TextView) view.findViewById(R.id.popup_c1);
		TextView c2 = (TextView) view.findViewById(R.id.popup_c2);
		TextView c3 = (TextView) view.findViewById(R.id.popup_c3);
		TextView c4 = (TextView) view.findViewById(R.id.popup_c4);
		TextView c5 = (TextView) view.findViewById(R.id.popup_c5);
		TextView c6 = (TextView) view.findViewById(R.id.popup_c6);
		TextView c7 = (TextView) view.findViewById(R.id.popup_c7);
		LinearLayout c9 = (LinearLayout) view.findViewById(R.id.popup_c9);
		TextView c10 = (TextView) view.findViewById(R.id.popup_c10);
		TextView c11 = (TextView) view.findViewById(R.id.popup_c11);
		TextView c12 = (TextView) view.findViewById(R.id.popup_c12);
		TextView c13 = (TextView) view.findViewById(R.id.popup_c13);

		TextView c14 = (TextView) view.findViewById(R.id.popup_c14);

		// Shown only when the info provider asks for a progress bar; otherwise it keeps its layout
		// visibility.
		ProgressBar progress = (ProgressBar) view.findViewById(R.id.popup_c7_bar);

		String title = mInfoProvider.getTitle(details);
		String secondaryTitle = mInfoProvider.getSecondaryTitle(details);
		Spannable seasonDuration = mInfoProvider.getSeasonDurationSpannable(details);
		Spannable ratingGenre = mInfoProvider.getRatingGenreSpannable(details);

		Spannable channelNumberCallSign = mInfoProvider.getChannelNumberCallSign(details);
		String timingString = mInfoProvider.getTimingString(details);
		
		// With no activity, -1 is passed as the current playback time to the timing and progress
		// calculations.
		SharedMain activity = (SharedMain) getActivity();
		Long currPlayTime = activity != null ? activity.getCurrentPlaybackDateTime() : -1L;
		String timingValue = mInfoProvider.getTimingValue(details, currPlayTime);
		
		String cast = mInfoProvider.getCast(details);
		String director = mInfoProvider.getDirector(details);
		String description = mInfoProvider.getDescription(details);
		String expiration = mInfoProvider.getExpiration(details);
		boolean cutvIconShown = mInfoProvider.shouldShowCutvIcon(details);
		
		c1.setText(title);
		c2.setText(secondaryTitle);
		c3.setText(seasonDuration);
		c4.setText(ratingGenre);
		c5.setText(channelNumberCallSign);
		c6.setText(timingString);
		c7.setText(timingValue);

		//add buttons
		if(details instanceof Playable) {
			// Buttons are added only for Playable details; other items show text only.
			addButtons(details, c9);
		}
		
		
		// Each of these three fields is hidden when its text is empty.
		UIUtils.setTextOrGone(c11, cast);
		UIUtils.setTextOrGone(c12, director);
		UIUtils.setTextOrGone(c10, description);
				
		// When set, the catch-up icon is drawn with the themed resource for the CATCHUP_TV source.
		if (cutvIconShown) {
			final ImageView c13Icon = (ImageView) view.findViewById(R.id.popup_c13_icon);
			c13Icon.setVisibility(View.VISIBLE);
			
			int catchupRes = BaseMultipleSourcesAdapter.getSourceIconRes(MultipleAvailableSources.Source.CATCHUP_TV, mLightTheme);
			
			c13Icon.setImageResource(catchupRes);
		}
		
		// An empty expiration leaves c13 with the text it already had.
		if (!"".equals(expiration)) {
			c13.setText(expiration);
		}
		c14.setText(mInfoProvider.getUnplayableMessage(details));

		// c7 is repositioned by a rule that depends on whether the progress bar is shown.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) c7.getLayoutParams();

		// With a progress bar, c7 aligns to the parent's end; without one, it sits after the
		// poster.
		if (mInfoProvider.shouldShowProgressBar(details)) {
			// The END-based rules exist from JELLY_BEAN_MR1 on and follow layout direction; older
			// versions fall back to the RIGHT-based rules.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
			} else {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}

			progress.setVisibility(View.VISIBLE);
			progress.setMax(mInfoProvider.getMaxProgressValue(details));
			progress.setProgress(mInfoProvider.getCurrentProgressValue(details, currPlayTime));
		} else {
			// Max and progress are set only in the other branch, so the bar is untouched here.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				layoutParams.addRule(RelativeLayout.END_OF, R.id.popup_poster);
			} else {
				layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.popup_poster);
			}
		}
	}

	/**
	 * Adds buttons in order: play and then resume, restart, record, sources, rent or trailer as
	 * the type allows. Each button disables, and so hides, itself when it cannot act, so only
	 * usable ones take space in the bar.
	 */
	private void addButtons(VideoDetails details, LinearLayout buttonBar) {	
		Playable playable;
		// Recordings get only play and resume; a recording that is still a task ends up with both
		// disabled.
		if (details instanceof TvRecording) {
			
			playable = (details instanceof Playable) ?
					(Playable) details :
					null;
					
			buttonBar.addView(getPlayButton(details, playable), getButtonLayoutParams());
			buttonBar.addView(getResumeButton(details, playable), getButtonLayoutParams());
		} else if (details instanceof TvAsset) {
			TvAsset asset = (TvAsset) details;
			// The live channel is the play target only while the program is running.
			Playable livePlayable = asset.isCurrentlyRunning() ? asset.getChannel() : null;
		
			Playable vodPlayable;
			
			// Past programs play through catch-up when allowed, else through their recording if
			// one exists; with neither, play and resume stay hidden.
			if (asset.getEndDateTime() < System.currentTimeMillis()) {
				// Past Asset
				
				
				if (asset.isCatchupEnabled(System.currentTimeMillis())) {
					
					// Catch-up plays the asset itself as on-demand content.
					vodPlayable = (Playable) asset;
					
				} else {
					TvRecording recording = mInfoProvider.getRecording(asset);
					
					
					vodPlayable = recording instanceof Playable ?
							(Playable) recording :
							null;
				}
				
				buttonBar.addView(getPlayButton(details, vodPlayable), getButtonLayoutParams());
				buttonBar.addView(getResumeButton(details, vodPlayable), getButtonLayoutParams());
				
				
			} else {
				// Current Or Upcoming Asset
				vodPlayable = asset.isCurrentlyRunning() ? (Playable) asset : null;
				
				// Current or upcoming programs play the live channel, and restart uses the asset
				// only while it is running; an upcoming program ends up with both hidden.
				buttonBar.addView(getPlayButton(details, livePlayable), getButtonLayoutParams());
				buttonBar.addView(getRestartButton(details, vodPlayable), getButtonLayoutParams());
				
			}
			// The record button is added for every TvAsset; getRecordButton hides it when the
			// program cannot be recorded.
			buttonBar.addView(getRecordButton(details, asset), getButtonLayoutParams());

			
			CommonInfo season = asset.getSeasonObject();
			CommonInfo series = asset.getMetadataObject();
			
			// The season is preferred over the series object; with neither, no sources button is
			// added.
			if (season != null) {
				buttonBar.addView(getSourcesButton(season, asset), getButtonLayoutParams());
			} else if (series != null) {
				buttonBar.addView(getSourcesButton(series, asset), getButtonLayoutParams());
			}
			
		} else if (details instanceof VodBundle) {
			// A bundle plays the playable it exposes once purchased; when free, the bundle itself
			// is cast and played.
			playable = ((VodBundle) details).getPlayable();
			Purchasable purchasable = (Purchasable) details;
			
			if (purchasable.isPurchased()) {
				buttonBar.addView(getPlayButton(details, playable), getButtonLayoutParams());
			} else if (purchasable.isFree()) {
				buttonBar.addView(getPlayButton(details, (Playable) details), getButtonLayoutParams());
			} else {
				// An unpurchased, paid bundle gets a rent button in place of play.
				buttonBar.addView(getRentButton(purchasable, playable), getButtonLayoutParams());
			}
			
			buttonBar.addView(getResumeButton(details, playable), getButtonLayoutParams());
			
		} else if (details instanceof VodAsset) {
			// A VOD asset plays itself when free or purchased, and otherwise shows the rent
			// button.
			playable = (Playable) details;
			Playable trailer = ((VodAsset) details).getTrailerPlayable();
			
			Purchasable purchasable = (Purchasable) details;
			
			if (purchasable.isFree() || purchasable.isPurchased()) {
				buttonBar.addView(getPlayButton(details, playable), getButtonLayoutParams());
			} else {
				buttonBar.addView(getRentButton(purchasable, playable), getButtonLayoutParams());
			}
			
			buttonBar.addView(getResumeButton(details, playable), getButtonLayoutParams());
			// The trailer button receives the asset as its first argument and the trailer as the
			// thing to play.
			buttonBar.addView(getTrailerButton(playable, trailer), getButtonLayoutParams());
		}
	}
	
	/**
	 * Square buttons sized by the fourty_eight_dp dimension, with a ten_dp gap on the right.
	 */
	private LinearLayout.LayoutParams getButtonLayoutParams() {
		int width = mContext.getResources().getDimensionPixelSize(R.dimen.fourty_eight_dp);
		int marginRight = mContext.getResources().getDimensionPixelSize(R.dimen.ten_dp);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
		params.rightMargin = marginRight;
		return params;
	}
	
	/**
	 * ImageButton whose setEnabled also sets visibility, so disabling a button removes it from the
	 * layout (GONE).
	 */
	private static class DisappearingButton extends ImageButton {
		public DisappearingButton(Context context) {
			super(context);
		}
		
		@Override
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			setVisibility(b ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * The season goes into the untagged slot and the schedule under detailed_object; onClick reads
	 * both to call morph.
	 */
	private ImageButton getSourcesButton(CommonInfo season,	TvAsset schedule) {
		ImageButton all = new DisappearingButton(mContext);
		all.setId(R.id.details_all_episodes_btn);
		all.setBackgroundResource(R.drawable.sources_btn);
		all.setTag(season);
		all.setTag(R.id.detailed_object, schedule);
		all.setOnClickListener(this);		
		
		// With the flag set, the button is hidden everywhere except in a SinglePanePreviewHandler.
		if (EPISODES_BUTTON_FOR_SINGLE_PANE_ONLY && !(this instanceof SinglePanePreviewHandler)) {
			all.setEnabled(false);
		} else {
			all.setEnabled(true);
		}
		return all;
	}
	
	/**
	 * The rent button is enabled only when purchasing is allowed, the item is not restricted and
	 * its playable's platform is not denied.
	 */
	private ImageButton getRentButton(Purchasable purchasable, Playable playable) {
		ImageButton rent = new DisappearingButton(mContext);
		rent.setId(R.id.details_rent_btn);
		rent.setBackgroundResource(R.drawable.rent_btn);

		if (ItvEdgeManager.PURCHASE_ALLOWED &&
				!((CommonInfo) purchasable).isRestricted() &&
				!mInfoProvider.isPlaybackPlatformDenied(playable)) {
			
			rent.setEnabled(true);
			rent.setTag(R.id.detailed_object, purchasable);
			rent.setTag(R.id.playback_object, purchasable);
			// Position -1 is handed to startPlaybackOf after the purchase completes.
			rent.setTag(R.id.playback_position, -1);
			rent.setOnClickListener(this);
		} else {
			rent.setEnabled(false);
		}
		return rent;
	}
	
	/**
	 * Play is disabled for recordings that are still tasks, and for a missing or technically
	 * unplayable target.
	 */
	private ImageButton getPlayButton(VideoDetails details, Playable playable) {
		ImageButton watch = new DisappearingButton(mContext);
		watch.setId(R.id.details_play_btn);
		watch.setBackgroundResource(R.drawable.play_btn);
		
		if (details instanceof TvRecording && ((TvRecording) details).isTask()) {
			watch.setEnabled(false);
		} else {
			watch.setTag(R.id.detailed_object, details);
			
			if (playable != null && isTechnicallyPlayable(playable)) {

				watch.setEnabled(true);
				// Play passes position 0 to startPlaybackOf, while resume passes -1.
				watch.setTag(R.id.playback_position, 0);
				watch.setTag(R.id.playback_object, playable);
				watch.setOnClickListener(this);
				
			} else {
				watch.setEnabled(false);
			}
		}
		return watch;
	}
	
	/**
	 * Resume is enabled only when the target has a stored position above 0.
	 */
	private ImageButton getResumeButton(VideoDetails details, Playable playable) {
		ImageButton resume = new DisappearingButton(mContext);
		resume.setId(R.id.details_resume_btn);
		resume.setBackgroundResource(R.drawable.resume_btn);
		resume.setTag(R.id.detailed_object, details);
		
		if (details instanceof TvRecording && ((TvRecording) details).isTask()) {
			resume.setEnabled(false);;
		} else if (playable != null && 
				isTechnicallyPlayable(playable) && 
				playable.getPosition() > 0) {
			
			resume.setEnabled(true);
			// -1 is the value onClick also falls back to when no position tag is present.
			resume.setTag(R.id.playback_position, -1);
			resume.setTag(R.id.playback_object, playable);
			resume.setOnClickListener(this);
		} else {
			resume.setEnabled(false);
		}
		
		return resume;
	}
	
	/**
	 * Restart needs a TvProgram with restart enabled plus a playable target; all other details
	 * keep it hidden.
	 */
	private ImageButton getRestartButton(VideoDetails details, Playable playable) {
		ImageButton restart = new DisappearingButton(mContext);
		restart.setId(R.id.details_restart_btn);
		restart.setBackgroundResource(R.drawable.restart_btn);
		restart.setTag(R.id.detailed_object, details);
		
		if (details instanceof TvRecording && ((TvRecording) details).isTask()) {
			restart.setEnabled(false);
		} else {
			boolean isRestartEnabled = false;
			
			if (details instanceof TvProgram) {
				isRestartEnabled = ((TvProgram) details).isRestartEnabled();
			}
			
			// Example: a running program with restart enabled and a playable asset shows the
			// button; the same program once it has ended passes a null playable, so the button is
			// hidden.
			if (playable != null && 
					isTechnicallyPlayable(playable) && 
					isRestartEnabled) {
				
				restart.setEnabled(true);
				restart.setTag(R.id.playback_position, 0);
				restart.setTag(R.id.playback_object, playable);
				restart.setOnClickListener(this);
			} else {
				restart.setEnabled(false);
			}
		}
		
		return restart;
	}
	
	/**
	 * The first argument is the asset and is tagged as the details; the second is the trailer and
	 * is what gets played.
	 */
	private ImageButton getTrailerButton(Playable details, Playable playable) {
		ImageButton trailer = new DisappearingButton(mContext);
		trailer.setId(R.id.details_trailer_btn);
		trailer.setBackgroundResource(R.drawable.trailer_btn);
		trailer.setTag(R.id.detailed_object, details);
		
		// A recording task never shows the trailer button; otherwise the trailer needs to be
		// playable and the asset's platform must not be denied.
		if (details instanceof TvRecording && ((TvRecording) details).isTask()) {
			trailer.setEnabled(false);
		} else if (playable != null && 
				isTechnicallyPlayable(playable) && 
				!mInfoProvider.isPlaybackPlatformDenied(details)) {
			
			trailer.setEnabled(true);
			trailer.setTag(R.id.playback_position, 0);
			trailer.setTag(R.id.playback_object, playable);
			trailer.setOnClickListener(this);
		} else {
			trailer.setEnabled(false);
		}
		
		return trailer;
	}
	
	private ToggleButton getRecordButton(VideoDetails details, TvProgram program) {
		// Anonymous ToggleButton whose setEnabled also hides it when disabled, like
		// DisappearingButton.
		ToggleButton record = new ToggleButton(mContext) {
			@Override
			public void setEnabled(boolean b) {
				// disabled record button is hidden
				setVisibility(b ? View.VISIBLE : View.GONE);
				super.setEnabled(b);
			}
		};
		record.setId(R.id.details_record_btn);
		record.setBackgroundResource(R.drawable.rec_btn);
		record.setTag(R.id.detailed_object, details);
		record.setTextOn("");
		record.setTextOff("");
		
		// Non-recordable programs, or a missing data manager, leave the button hidden; a failed
		// status lookup hides it too.
		if (recordingsDataManager != null && recordingsDataManager.isRecordable(program)) {
			try {
				setRecordButtonStatus(record, program);
			} catch (InstantiationException e) {
				record.setEnabled(false);
			}
		} else {
			record.setEnabled(false);
		}
		
		// The listener is attached last, so any setChecked done while setting the initial status
		// does not trigger scheduling.
		record.setOnCheckedChangeListener(this);
		
		return record;
	}
	
	/**
	 * Shows buy prompt dialog.
	 * Depending on the choice made by the user, starts the purchase
	 * 
	 * @param details
	 * @param position
	 */
	private void promptPurchase(final Purchasable details, final int position) {
		// Only the positive choice starts the purchase; any other choice does nothing here.
		mInfoProvider.createBuyPromptDialog(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					new Purchase(position).exec(details);
				}
			}
		}, mContext);
	}
	
	/**
	 * Handles button OnClick events and initiates related operations for other UI elements
	 */
	@Override
	public void onClick(View v) {
		
		// Routes clicks by view id: the sources button, the five playback buttons, the DVR items
		// and anything else, which dismisses the popup.
		switch(v.getId()) {
		// The season comes from the default tag and the schedule from detailed_object, as set by
		// getSourcesButton.
		case R.id.details_all_episodes_btn:
			CommonInfo season = (CommonInfo) v.getTag();
			CommonInfo schedule = (CommonInfo) v.getTag(R.id.detailed_object);
			try {
				//show all episodes in the holder opened from preview popup
				morph(season, schedule);
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
			break;
		case R.id.details_play_btn:
		case R.id.details_rent_btn:
		case R.id.details_resume_btn:
		case R.id.details_restart_btn:
		case R.id.details_trailer_btn:
			// The playable and position tags are only set on enabled buttons; the position
			// defaults to -1 if the tag is absent.
			Playable playable = (Playable) v.getTag(R.id.playback_object);
			Integer positionInteger = (Integer) v.getTag(R.id.playback_position);
			int position = positionInteger != null ? positionInteger.intValue() : -1;
			
			// Unpurchased items go through the purchase flow and leave the popup open; Purchase
			// dismisses it once done.
			if (playable instanceof Purchasable && !((Purchasable) playable).isPurchased()) {
				//purchase asset and then play
				purchaseAndPlay((Purchasable) playable, position);
				break;
			} else {
				//play asset
				((MainActivity) mContext.getBaseContext()).startPlaybackOf(playable, false, position);
			}
		// Playback falls through into this case, so the popup is dismissed after startPlaybackOf.
		default:
			dismiss();
			break;
		// Placed after default but still matched by id; tapping the already selected DVR does
		// nothing.
		case R.id.details_record_dst:
			if(!v.isActivated()) {
				selectDvr(v);
			}
			break;
		}
		
		
	}	
	
	/**
	 * Makes v the only activated DVR item under its parent, then enables the record buttons for
	 * that DVR and the program from the item's tags.
	 */
	private void selectDvr(View v) {
		LinearLayout holder = (LinearLayout)v.getParent();
		
		//First disable the holder
		holder.setActivated(false);
		
		//Second disable all children
		int dvrCount = holder.getChildCount();
		
		// Clears every sibling, including v, before v is activated again.
		for(int i = 0; i < dvrCount; i++) {
			holder.getChildAt(i).setActivated(false);
		}
		
		//Finally enable the selected tag
		v.setActivated(true);
		Dvr dvr = (Dvr)v.getTag(R.id.rec_dest);
		ItvTvAssetObject schedule = (ItvTvAssetObject)v.getTag(R.id.detailed_object);
		setRecordTypeButtonStates(schedule, dvr);
	}
	
	/**
	 * Checking the toggle opens the schedule list when the program is already scheduled in any
	 * form, else the destination picker; unchecking returns to the details page.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {		
		// Set by getRecordButton; the unchecked cast requires an ItvTvAssetObject.
		ItvTvAssetObject schedule = (ItvTvAssetObject)buttonView.getTag(R.id.detailed_object);
		
		//If ToggleButton is checked, so show scheduling options, else, if unchecked, go back
		if(isChecked) {
			try {
				// Any state other than UNSCHEDULED, disabled ones included, opens the list of
				// existing schedules.
				Task recState = recordingsDataManager.getScheduledState(schedule);
				if(recState!=Task.UNSCHEDULED) {
					unscheduleForRecording(schedule);
				} else {
					scheduleForRecording(schedule);
				}
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
		} else {
			((ViewFlipper)previewDialog.findViewById(R.id.popup_switcher)).setDisplayedChild(0);
		}
		// Restyles the toggle after the page change; if this unchecks it, onCheckedChanged runs
		// again with false and only flips back to child 0.
		try {
			setRecordButtonStatus(schedule);
		} catch (InstantiationException e) {
		}
	}
	
	/**
	 * Implements OnClick callbacks for scheduling related UI elements
	 */
	private class ButtonOnClickListener implements View.OnClickListener {

		/**
		 * Handles a tap on an entry of the schedule list: an enabled task asks for confirmation
		 * and then unschedules it, while a disabled task is re-enabled through Record right away.
		 */
		@Override
		public void onClick(View v) {
			// Read from the tags of the tapped list view; both must be present for the casts and
			// the isEnabled call.
			ExtendedRecTask task = (ExtendedRecTask)v.getTag(R.id.recording_task);
			TvProgram details = (TvProgram)v.getTag(R.id.detailed_object);
			previewDialog.findViewById(R.id.preview_error).setVisibility(View.INVISIBLE);
			if (task.isEnabled()) {
				((ViewFlipper)previewDialog.findViewById(R.id.popup_switcher)).setDisplayedChild(3);
				// The yes and no listeners are replaced on every tap, so the confirmation always
				// acts on the most recently tapped task.
				previewDialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						previewDialog.findViewById(R.id.preview_content).setVisibility(View.INVISIBLE);
						previewDialog.findViewById(R.id.preview_progress).setVisibility(View.VISIBLE);
						// The spinner stays up until UnRecord.onPostExecute restores the content.
						new UnRecord(task).exec(details);
					}
				});
				// Declining returns to the schedule list on page 2.
				previewDialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ViewFlipper)previewDialog.findViewById(R.id.popup_switcher)).setDisplayedChild(2);
					}
				});
			} else {
				previewDialog.findViewById(R.id.preview_content).setVisibility(View.INVISIBLE);
				previewDialog.findViewById(R.id.preview_progress).setVisibility(View.VISIBLE);
				// The task constructor makes Record call enableRecording and not schedule anew.
				new Record(task).exec(details);
			}
		}
	}
	
	/**
	 * AsyncTask subclass to handle unscheduling.
	 */
	private class UnRecord extends ParallelTask<TvProgram, Void, TvProgram> {
		/**
		 * The schedule entry to remove, fixed at construction.
		 */
		private ExtendedRecTask mTask;
		/**
		 * Set only by a remote scheduler failure; null means onPostExecute takes the success path.
		 */
		private RemoteSchedulerException recordingException;
		/**
		 * Kept so that onPostExecute can restyle the toggle for the same program.
		 */
		private ItvTvAssetObject details;
		
		/**
		 * @param task Task to unschedule
		 */
		public UnRecord(ExtendedRecTask task) {
			mTask = task;
		}
		
		/**
		 * Cleared before each run.
		 */
		@Override
		protected void onPreExecute() {
			recordingException = null;
		}
				
		@Override
		protected TvProgram doInBackground(TvProgram... params) {
			try {
				// Requires the first parameter to be an ItvTvAssetObject.
				details =((ItvTvAssetObject)params[0]);		
				if(details!=null && recordingsDataManager!=null) {
					// The whole series is removed only for a master task not forced to single;
					// otherwise only this entry goes.
					recordingsDataManager.unscheduleForRecording(mTask, mTask.isMasterTask() && !mTask.isForcedToSingle());
				}
			} catch (RemoteSchedulerException rse) {
				this.recordingException = rse;
				ItvLog.w(TAG, rse.toString());
			} catch (InstantiationException iex) {
				ItvLog.w(TAG, iex.toString());
			}
			// The program is returned whether the call worked or not.
			return params[0];
		}
		
		@Override
		protected void onPostExecute(TvProgram result) {
			// On success the current fragment's layout is refreshed; a detached fragment is
			// skipped.
			if(recordingException==null) {
				try {
					((MainActivity)mContext.getBaseContext()).getCurrentFragment().notifyLayoutChanged(false);
				} catch (FragmentDetachedException ignore){
					
				}
				try {
					// If something is still scheduled the list is rebuilt, otherwise the flipper
					// returns to the details page.
					Task recState = setRecordButtonStatus(details);
					if(recState!=Task.UNSCHEDULED) {
						unscheduleForRecording((VideoDetails) result);
					}else{
						if(previewDialog!=null) {
							((ViewFlipper)previewDialog.findViewById(R.id.popup_switcher)).setDisplayedChild(0);
						}
					}
					// Called again so the toggle reflects any change made while the list was
					// rebuilt.
					setRecordButtonStatus(details);
				} catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				}
			} else {
				// On failure the current page stays as is and the generic error dialog appears.
				showRSError(recordingException);
			}
			// Always clears the spinner and shows the content again, whether or not the request
			// failed.
			if(previewDialog!=null) {
				previewDialog.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
				previewDialog.findViewById(R.id.preview_content).setVisibility(View.VISIBLE);				
				previewDialog.findViewById(R.id.preview_error).setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * AsyncTask subclass that handles scheduling.
	 */
	private class Record extends ParallelTask<TvProgram, Void, TvProgram> {
		/**
		 * Destination for a new schedule; null when an existing task is being enabled.
		 */
		private Dvr mDvr;
		/**
		 * Disabled task to re-enable; null for a new schedule.
		 */
		private RecTask mTask;
		private RemoteSchedulerException recordingException;
		/**
		 * Only read for new schedules.
		 */
		private boolean mSeriesRec;
		/**
		 * Picks which of the two data manager calls doInBackground makes.
		 */
		private boolean mEnableTask;

		/**
		 * Constructor used when we have the dvr and rec type
		 * @param dvr The dvr to record on
		 * @param seriesRec - if recording should be done as a series
		 */
		public Record(Dvr dvr, boolean seriesRec) {
			mDvr = dvr;
			mSeriesRec = seriesRec;
			mEnableTask = false;
		}

		/**
		 * Constructor used when we have a rec task (one that is disabled)
		 * @param task The rec task to be enabled for recording
		 */
		public Record(RecTask task) {
			mTask = task;
			mEnableTask = true;
		}

		/**
		 * Clears any earlier error and stores the chosen DVR's device id through AppUtils before
		 * the request starts.
		 */
		@Override
		protected void onPreExecute() {
			recordingException = null;
			// no dvr is given when an existing task gets enabled
			if (mDvr != null) {
				AppUtils.setLastSelectedDvr(mContext, mDvr.getRSDeviceId());
			}

		}

		@Override
		protected TvProgram doInBackground(TvProgram... params) {
			try {
				if (recordingsDataManager != null) {
					// Enabling uses the stored task; scheduling needs the first parameter to be an
					// ItvTvAssetObject.
					if (mEnableTask)
						recordingsDataManager.enableRecording(mTask);
					else
						recordingsDataManager.scheduleForRecording(mDvr,
								((ItvTvAssetObject) params[0]), mSeriesRec);
				}
			} catch (InstantiationException iex) {
				// Only a remote scheduler failure is treated as an error; an
				// InstantiationException leads to the success path.
				ItvLog.w(TAG, iex.toString());
			} catch (RemoteSchedulerException rse) {
				ItvLog.w(TAG, rse.toString());
				this.recordingException = rse;
			}
			return params[0];
		}

		/**
		 * On success, the toggle and page follow the new state, as in UnRecord; on failure the
		 * destination picker is rebuilt so another choice can be made, then the error is shown.
		 */
		@Override
		protected void onPostExecute(TvProgram result) {
			if (recordingException == null) {
				try {
					((MainActivity) mContext.getBaseContext())
							.getCurrentFragment().notifyLayoutChanged(false);
				} catch (FragmentDetachedException ignore) {

				}
				try {
					// A recorded program is not UNSCHEDULED, so the schedule list opens and shows
					// the new entry.
					Task recState = setRecordButtonStatus(result);
					if (recState != Task.UNSCHEDULED) {
						unscheduleForRecording((VideoDetails) result);
					} else {
						if (previewDialog != null) {
							((ViewFlipper) previewDialog.findViewById(R.id.popup_switcher))
									.setDisplayedChild(0);
						}
					}
					setRecordButtonStatus(result);
				} catch (InstantiationException iex) {
					ItvLog.w(TAG, iex.toString());
				}
			} else {
				try {
					// An InstantiationException while rebuilding the picker is ignored; the error
					// dialog still appears.
					scheduleForRecording((VideoDetails) result);
				} catch (InstantiationException iex) {
				}
				showRSError(recordingException);
			}
			if (previewDialog != null) {
				previewDialog.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
				previewDialog.findViewById(R.id.preview_content).setVisibility(View.VISIBLE);
				previewDialog.findViewById(R.id.preview_error).setVisibility(View.INVISIBLE);
			}
		}
	}

				
	/**
	 * AsyncTask subclass that handles purchase.
	 */
	private class Purchase extends ParallelTask<Purchasable, Void, Playable> {
		/**
		 * Set only for an edge communication failure; onCancelled checks its return code.
		 */
		EdgeCommException error = null;
		/**
		 * Start position handed to startPlaybackOf after the purchase.
		 */
		final int mPosition;
		/**
		 * What is actually played; for a bundle this is its first content item, which can differ
		 * from the returned value.
		 */
		Playable playable;

		Purchase(int position) {
			mPosition = position;
		}
		
		/**
		 * Shows the spinner, or cancels at once when the popup is gone, so doInBackground does not
		 * run.
		 */
		@Override
		protected void onPreExecute() {
			if (previewDialog != null) {
				showSpinner();
			} else {
				this.cancel(true);
			}
		}

		/**
		 * Returns the purchased item, used for the null check and analytics, and fills playable
		 * for playback; returns null on failure or with missing input.
		 */
		@Override
		protected Playable doInBackground(Purchasable... params) {
			VodDataManager dataManager = vodDataManager;
			Purchasable itvObject = params[0];
			
			if (dataManager != null && itvObject != null) {
				try {
					// Already purchased items skip the purchase call and only resolve the
					// playable.
					if (itvObject.isPurchased()) {
						//itvObject is already purchased
						playable = getPlayable((VideoDetails) itvObject, dataManager);
						return (Playable) itvObject;
					} else {
						// The purchase result replaces the input as the object played and
						// reported.
						VideoDetails result = dataManager.purchase(itvObject);
						playable = getPlayable(result, dataManager);
						return (Playable) result;
					}
				} catch (EdgeCommException e) {
					ItvLog.w(TAG, e.toString());
					// Edge errors are kept for onCancelled; cancelling means onPostExecute is not
					// called.
					error = e;
					this.cancel(true);
				} catch (IOException ie) {
					ItvLog.w(TAG, ie.toString());
					// IO failures cancel without storing an error, so onCancelled shows the
					// generic message.
					this.cancel(true);
				} catch (InstantiationException iex) {
					// Not cancelled, so null is returned and onPostExecute shows the communication
					// error.
					ItvLog.w(TAG, iex.toString());
				}
			} else {
				playable = null;
			}
			return null;
		}
		
		/**
		 * Returns the Playable asset, using the given arguments or first playable asset from Bundle.getContents()[0] 
		 * 
		 * @param details
		 * @param dataManager
		 * @return Selected playable asset, could be null
		 * @throws EdgeCommException
		 * @throws InstantiationException
		 * @throws IOException
		 */
		private Playable getPlayable(VideoDetails details, VodDataManager dataManager)
				throws EdgeCommException, InstantiationException, IOException {
			// Bundles resolve to their first content item fetched through the data manager; an
			// empty bundle, or a fetched item that is not Playable, gives null.
			if(details!=null && dataManager!=null) {
				if (details instanceof VodBundle) {
					List<CommonInfo> assets = ((VodBundle) details).getContents();
					if(!assets.isEmpty()) {
						CommonInfo firstAsset = assets.get(0);
						VideoDetails asset = dataManager.get(firstAsset);
						if(asset instanceof Playable) {
							return (Playable) asset;
						}
					}
				} else if(details instanceof Playable) {
					// Non-bundle items are played as they are when they implement Playable.
					return (Playable) details;
				}
			}
			return null;
		}

		/**
		 * Runs only when the task was not cancelled; the popup is dismissed first in every case.
		 */
		@Override
		protected void onPostExecute(Playable result) {
			ItvLog.d(TAG, "Purchased asset " + result);
			dismiss();
			// A null result means the purchase failed without cancelling.
			if (result == null) {
				displayError(R.string.comm_error);
			} else {
				((MainActivity) mContext.getBaseContext()).getAnalyticsListener().onVodPurchase(result);

				//playback of purchased asset
				((MainActivity) mContext.getBaseContext()).startPlaybackOf(playable,	false, mPosition);
			}
		}

		/**
		 * Reached for cancellation in onPreExecute, an edge error or an IO error.
		 */
		@Override
		protected void onCancelled(Playable result) {
			// Read before dismissing: a missing dialog here means onPreExecute cancelled the task,
			// not a failed request.
			boolean isCanceledOnPreExecute = (previewDialog == null);

			dismiss();

			// 1304: purchase limit exceeded
			if (error != null && error.getError() != null	&& error.getError().getReturnCode() == 1304) {
				// That return code gets its own short toast; other errors fall through to the
				// checks below.
				Toast.makeText(mContext, R.string.limit_exceeded, Toast.LENGTH_SHORT).show();
			} else if (!isCanceledOnPreExecute) {
				// Failed requests show the communication error; a cancel in onPreExecute is only
				// logged.
				displayError(R.string.comm_error);
			} else {
				ItvLog.d(TAG, "User cancelled purchase before onPreExecute() was called.");
			}
		}
	}
}
