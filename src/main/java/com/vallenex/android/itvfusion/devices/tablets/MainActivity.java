/*
 * The tablet main screen: it builds the action-bar tabs once startup work finishes, turns player
 * events into analytics, detail and layout changes, and sends multiscreen push, pull and
 * remote-key commands. It also keeps parental locking in force and animates the fragment holder
 * between a half-height and a full-height position. onCreate shows a progress dialog and starts
 * the Initialize task in the background. The tab setup in InitCompleteRunnable then runs exactly
 * once, from either that task's onPostExecute or the next onResume, whichever sees it first.
 * currentPlayable, fragmentFullScreen, companionDevice and the player fields come from SharedMain
 * and are shared by the listeners, the tabs and the layout code.
 */
package com.vallenex.android.itvfusion.devices.tablets;

import android.animation.Animator;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.analytics.AnalyticsEventListener;
import com.vallenex.android.analytics.AnalyticsManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.recommendations.MXRecommendationManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.App;
import com.vallenex.android.itvfusion.devices.shared.CastControllerActivity;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.handlers.DetailsHandler;
import com.vallenex.android.itvfusion.devices.shared.interfaces.AnalyticsEventListenerImpl;
import com.vallenex.android.itvfusion.devices.shared.interfaces.SizeChangedListener;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.views.MseFlipper;
import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlLayout;
import com.vallenex.android.itvfusion.devices.tablets.adapters.ItvScreenAdapter;
import com.vallenex.android.itvfusion.devices.tablets.fragments.AboutDialogFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.ItvFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.LiveTvFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.RecommendationsFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.RecordingsFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.SearchFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.VodFragment;
import com.vallenex.android.itvfusion.devices.tablets.handlers.AbsPreviewHandler;
import com.vallenex.android.itvfusion.devices.tablets.handlers.BasicPreviewHandler;
import com.vallenex.android.itvfusion.devices.tablets.views.OverlayHolder;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.ListUtils;
import com.vallenex.android.utils.UIUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SharedMain {
	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Audio focus is requested when playback starts and abandoned on pause, stop and finish,
	 * always with a null focus listener.
	 */
	private AudioManager audioManager;

	/**
	 * Created in Initialize.onPreExecute and filled in by doInBackground. It is run and then set
	 * to null by onPostExecute, or earlier by onResume once initTaskCompleted is true; the null
	 * check in both places keeps the tab setup from running twice.
	 */
	private InitCompleteRunnable initializationComplete;

	/**
	 * Light Holo dialog theme context used for the progress dialog, the unlock dialog and playback
	 * error dialogs.
	 */
	private ContextThemeWrapper mWrapper;
	private ProgressDialog pd;
	/**
	 * Set to false in onCreate and to true at the end of every onResume, so the resume-only block
	 * is skipped on the first resume after creation.
	 */
	private boolean resumingFromPause;

	/**
	 * Set when a tab that wants full-screen playback forces the fragment to expand; the next tab
	 * that does not want it shrinks the fragment back and clears the flag.
	 */
	private boolean shrinkFragmentOnExitFullScreen = false;

	// CAST
	private boolean castConnected = false;

	private MseFlipper mseFlipper;
	private RemoteControlLayout remoteControl;
	private OverlayHolder mseHolder;
	private OverlayHolder rcHolder;
	private ItvScreenAdapter mseAdapter;
	/**
	 * One listener per added tab, in the same order as the tabs, so onBackPressed can index it by
	 * the selected tab's position.
	 */
	private List<TabListener> tabListeners;
	private DetailsHandler detailsHandler;
	private AbsPreviewHandler previewPresenter;

	/**
	 * Maps each soft-remote key through the application's key mapper and sends it to the companion
	 * device; keys with no mapping are dropped.
	 */
	private RemoteControlLayout.RCListener rcListener = new RemoteControlLayout.RCListener() {

		@Override
		public void onRCKeyPressed(Keys pressedKey) {
			ItvScreenRemoteKey key = ((App) getApplication()).remoteContorlKeysMapper
					.getRemoteKey(pressedKey);
			// Keys are sent only when a companion is chosen and it is not this device; a companion
			// that has disappeared triggers the unavailable notice.
			if (companionDevice != null && companionDevice != THIS_SCREEN) {
				try {
					if (key != null)
						StbManager.getInstance().sendKeyCommand(companionDevice,
								key);
				} catch (StbManager.DeviceNotFoundException e) {
					showCompanionDeviceUnavailable();
				} catch (InstantiationException e) {
					ItvLog.d(TAG, e.toString());
				}
			}
		}
	};

	/**
	 * The clicked view's id selects the action and its tag carries the target device; a missing
	 * device makes push and pull do nothing.
	 */
	private View.OnClickListener mseActionListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int action = v.getId();
			ItvScreenDevice device = (ItvScreenDevice) v.getTag();
			if (action == R.id.mse_list_push) {
				if (device != null) {
					try {
						// Push sends whatever the local player currently holds together with its
						// position; if nothing is playing, no command is sent.
						Playable playable = playerManager.pullContent();
						if (playable != null)
							StbManager.getInstance().sendPushCommand(device,
								playable, playable.getPosition());
					} catch (InstantiationException e) {
						ItvLog.d(TAG, e.toString());
					} catch (StbManager.DeviceNotFoundException e) {
						ItvLog.d(TAG, e.getDevice() + " not found");
					}
				}
			} else if (action == R.id.mse_list_pull) {
				if (device != null) {
					try {
						// The id returned for the pull command is passed as arg1 of a
						// PULL_COMMAND_SENT message to the playback handler.
						int commandId = StbManager.getInstance()
								.sendPullCommand(device);
						playbackHandler.sendMessage(playbackHandler
								.obtainMessage(PlaybackHandler.PULL_COMMAND_SENT, commandId, 0));
					} catch (StbManager.DeviceNotFoundException e) {
						ItvLog.d(TAG, e.getDevice() + " not found");
					} catch (InstantiationException e) {
						ItvLog.d(TAG, e.toString());
					}
				}
			} else if (action == R.id.mse_list_companion) {
				setCompanionDevice(device);
			}

			// The overlay is hidden after every action, including failed or skipped ones.
			mseHolder.hide();
		}
	};

	/**
	 * Keeps mseAdapter in step with the devices reported by StbManager, and warns when the current
	 * companion leaves the list.
	 */
	private OnItvScreenChangeListener itvScreenChangeListener = new OnItvScreenChangeListener() {

		@Override
		public void itvScreenAdded(ItvScreenDevice itvScreen) {
			mseAdapter.add(itvScreen);
		}

		@Override
		public void itvScreenRemoved(ItvScreenDevice itvScreen) {
			mseAdapter.remove(itvScreen);
			if (itvScreen.equals(companionDevice)) {
				showCompanionDeviceUnavailable();
			}
		}

		@Override
		public void itvScreenListUpdated(ItvScreenDevice[] list) {
			// After a full list update, the MSE menu item is re-enabled or disabled from the
			// adapter's current devices.
			onMultiscreenUpdate(list);
			mseDevicesUpdated(mseAdapter.getAllDevices());
		}

		@Override
		public void itvScreenAddCompanionDeviceIfPresentedToList() {
			changeCompanionDeviceIfNotPresented();
		}
	};

	/**
	 * Turns player callbacks into analytics messages, detail-panel and layout updates, audio focus
	 * changes and recommendation prompts.
	 */
	class TabletPlayerListener implements PlayerListener {

		@Override
		public void onError(PlayableCopy playable, MinervaPlayer.PlayMode mode, int errorCode) {
			showPlaybackError(playable, detailsHandler, mode, mWrapper,
					errorCode);
		}

		@Override
		public void onFinish(PlayableCopy playable, final MinervaPlayer.PlayMode mode) {
			// Nothing happens without a player or a playable.
			if (mPlayer == null || playable == null)
				return;

			// A start event still waiting out its delay is dropped, so a stop without a prior
			// start can be reported; this stop event is queued with arg1 0, while onStop uses 1.
			playbackHandler.removeMessages(PlaybackHandler.SEND_START_PLAY_EVENT);
			playbackHandler.sendMessage(playbackHandler.obtainMessage(PlaybackHandler.SEND_STOP_PLAY_EVENT, 0, 0,
					new AnalyticsBundle(playable, detailsHandler
							.getDisplayedDetails(), mode.ordinal())));

			try {
				// Natural end of playback leaves full screen before the layout is refreshed.
				if (playerManager != null && playerManager.isFullScreen()) {
					playerManager.restoreSize();
				}
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
			currentPlayable = null;
			try {
				// Only finished ASSET items lead to recommendations; channels and other types do
				// not.
				if (playable.getType() == ItvObjectType.ASSET)
					showRecommendations(new ItvPlayableObject(playable),
							MainActivity.this);
			} catch (InstantiationException e) {
				ItvLog.d(TAG, e.toString());
			}
			audioManager.abandonAudioFocus(null);
			// AUTOTUNE is queued after focus is released, once the current playback has been
			// cleared.
			playbackHandler.sendMessage(playbackHandler
					.obtainMessage(PlaybackHandler.AUTOTUNE));
		}

		@Override
		public void onStop(PlayableCopy playable, final MinervaPlayer.PlayMode mode, boolean byParentalControl, boolean playbackIsChanging) {
			if (mPlayer == null || playable == null)
				return;
			ItvLog.d(TAG,
					"Listener notified of Stop at " + playable.getPosition());
			playbackHandler.removeMessages(PlaybackHandler.SEND_START_PLAY_EVENT);
			// Unlike onFinish, the stop event is handled at once through onMessageReceived instead
			// of being queued, so it runs before the details and currentPlayable below change.
			playbackHandler.onMessageReceived(MainActivity.this, playbackHandler.obtainMessage(PlaybackHandler.SEND_STOP_PLAY_EVENT, 1, 0,
							new AnalyticsBundle(playable, detailsHandler.getDisplayedDetails(), mode.ordinal())));

			//if stopping playback because playable has become restricted, do not display details
			if(byParentalControl){
				detailsHandler.refreshDetails();
			} else { //the user stopped the playback, so display details
				detailsHandler.displayDetails(null);
			}
			currentPlayable = null;
			// When another playback is about to replace this one, the player size and fragment
			// layout are left alone.
			if (!playbackIsChanging) {
				try {
					playerManager.restoreSize();
					//expand the fragment if not stopping because asset has been locked
					if (!byParentalControl)
						expandFragment(true);
				} catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				}
			}

			try {
				notifyFragmentForPlayable();
			} catch (FragmentDetachedException e) {
				ItvLog.d(TAG, e.toString());
			}
			try {
				if (playable.getType() == ItvObjectType.ASSET)
					showRecommendations(new ItvPlayableObject(playable),
							MainActivity.this);
			} catch (InstantiationException e) {
				ItvLog.d(TAG, e.toString());
			}
			audioManager.abandonAudioFocus(null);
			playbackHandler.sendMessage(playbackHandler
					.obtainMessage(PlaybackHandler.AUTOTUNE));
			playbackHandler.removeMessages(Integer.MAX_VALUE);
		}

		@Override
		public void onStartPlayback(PlayableCopy playable, MinervaPlayer.PlayMode mode) {
			if (playable == null)
				return;
			ItvLog.d(TAG,
					"Listener notified of Start at " + playable.getPosition());

			// Start events are delayed only for TV channels on analytics API level 1. For example,
			// tuning away after 10 s removes the pending message at 311 or in onStop, so no start
			// is reported for that channel; staying 30 s reports it.
			int analyticsDelay = 0;
			int version = analyticsDataManager.getApiLevel();
			if (version == 1 && playable.getType() == ItvObjectType.TV_CHANNEL) {
				analyticsDelay = 30000;
			}
			// Only one delayed start event is pending at a time; a newer playback replaces the
			// older one.
			playbackHandler.removeMessages(PlaybackHandler.SEND_START_PLAY_EVENT);
			playbackHandler.sendMessageDelayed(playbackHandler.obtainMessage(
					PlaybackHandler.SEND_START_PLAY_EVENT, new AnalyticsBundle(playable,
							detailsHandler.getDisplayedDetails(), mode
									.ordinal())), analyticsDelay);
			try {
				notifyFragmentForPlayable();
			} catch (FragmentDetachedException e) {
				ItvLog.d(TAG, e.toString());
			}
			audioManager.requestAudioFocus(null,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);

		}

		@Override
		public void onPause(PlayableCopy playback, MinervaPlayer.PlayMode mode) {
			if (playback == null)
				return;
			ItvLog.d(TAG,
					"Listener notified of Pause at " + playback.getPosition());
			// A pause is reported as a trickplay pause at the current position.
			getAnalyticsListener().onTrickplay(playback,
					detailsHandler.getDisplayedDetails(), mode.ordinal(),
					AnalyticsEventListener.TRICKPLAY_PAUSE,
					playback.getPosition());
			audioManager.abandonAudioFocus(null);
		}

		@Override
		public void onGesture(int gesture) {
			try {
				// Swipe-to-zap applies only in full screen, while a TV channel is playing and
				// channel data exists.
				if (playerManager.isFullScreen()
						&& currentPlayable != null
						&& currentPlayable.getType() == ItvObjectType.TV_CHANNEL
						&& epgDataManager != null) {
					int currentChannel = epgDataManager
							.findChannel((ItvChannelObject) currentPlayable);
					ItvLog.d(TAG, "Current channel: " + currentChannel);
					// depending on swipe direction, switch between channels
					// cyclically
					switch (gesture) {
					case View.FOCUS_UP:
						// FOCUS_UP tunes the next playable channel and FOCUS_DOWN the previous
						// one; the true argument asks for wrap-around, and any other gesture is
						// ignored.
						tuneToChannel(epgDataManager.getNextPlayableChannel(
								currentChannel, true));
						break;
					case View.FOCUS_DOWN:
						tuneToChannel(epgDataManager.getPrevPlayableChannel(
								currentChannel, true));
						break;
					default:
					}
				}
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}

		}

		@Override
		public void onSeek(PlayableCopy playback, MinervaPlayer.PlayMode mode, boolean ff,
				int duration) {
			ItvLog.d(TAG,
					"Listener notified of Seek at " + playback.getPosition());
			try {
				notifyFragmentForPlayable();
			} catch (FragmentDetachedException e) {
				ItvLog.d(TAG, e.toString());
			}
			// The ff flag chooses a fast-forward or rewind trickplay event, and duration is passed
			// as the event value.
			getAnalyticsListener().onTrickplay(playback,
					detailsHandler.getDisplayedDetails(), mode.ordinal(),
					ff ? AnalyticsEventListener.TRICKPLAY_FF : AnalyticsEventListener.TRICKPLAY_REW,
					duration);
		}
	}

	/**
	 * Adds this screen's layout changes to the shared full-screen logic. When a cast manager
	 * exists, it also switches the action bar between standard and tab navigation and hides or
	 * shows the options group and search item.
	 */
	private PlayerManager playerManager = new AbsPlayerManager() {

		@Override
		public void goFullScreen() throws InstantiationException {
			super.goFullScreen();
			// Details and both overlays are hidden so the player can cover them.
			findViewById(R.id.main_details).setVisibility(View.INVISIBLE);
			mseHolder.hide();
			rcHolder.hide();
			if (mCastManager != null) {
				ActionBar actionBar = getSupportActionBar();
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				if (menuHandle != null) {
					menuHandle.setGroupVisible(R.id.options_menu_group, false);
				}
				setMenuItemVisible(false, R.id.menu_search);
				actionBar.setDisplayShowHomeEnabled(false);
			}
		}

		@Override
		public void restoreSize() throws InstantiationException {
			super.restoreSize();
			// On leaving full screen, the parental lock is checked again before the details and
			// device list are shown.
			checkIfShouldLockAndProceed();

			findViewById(R.id.main_details).setVisibility(View.VISIBLE);
			findViewById(R.id.main_itvscreen_list).setVisibility(View.VISIBLE);
			if (mCastManager != null) {
				ActionBar actionBar = getSupportActionBar();
				actionBar
						.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				actionBar.setDisplayShowHomeEnabled(true);
				if (menuHandle != null) {
					menuHandle.setGroupVisible(R.id.options_menu_group, true);
				}
				setMenuItemVisible(true, R.id.menu_search);
			}
			try {
				// Tells the current fragment whether it is at full height; a detached fragment is
				// only logged.
				getCurrentFragment().notifyLayoutChanged(fragmentFullScreen);
			} catch (FragmentDetachedException e) {
				ItvLog.w(TAG, e.toString());
			}
		}

		@Override
		public boolean pushContent(ItvScreenDevice itvScreen, int commandId,
				String uri, int position, String source) {
			ItvLog.d(TAG, uri);
			ItvLog.d(TAG, "" + position);

			// Incoming pushes only refresh the device list; playback itself is started through the
			// handler below.
			setItvScreenDevice(itvScreen);

			// The pushed URI and its source type are wrapped in an ItvCommonObject, then queued as
			// START_PLAYBACK with the command id as arg1, the position as arg2 and an MseBundle as
			// the message object.
			ItvCommonObject receivedContent = new ItvCommonObject();
			receivedContent.setUri(uri);
			receivedContent.setExternalSourceType(ExternalSourceType.parse(source));
			MseBundle bundle = new MseBundle(receivedContent, position, itvScreen,
					commandId);
			playbackHandler.sendMessage(playbackHandler.obtainMessage(PlaybackHandler.START_PLAYBACK,
					commandId, position, bundle));

			return false;
		}

		@Override
		public boolean isHalfscreenSupported() {
			// Half-screen playback is allowed only when the current fragment does not want
			// full-screen playback; with no attached fragment the answer is false.
			boolean allowHalfScreen = false;
			try {
				allowHalfScreen = !getCurrentFragment()
						.wantsFullscreenPlayback();
			} catch (FragmentDetachedException e) {
			}
			return allowHalfScreen;
		}

		@Override
		public void onStoppingPlayback() {
			checkIfShouldLockAndProceed();
		}
	};

	/**
	 * Returns this activity; notifyFragmentForPlayable casts it back to Activity to reach its
	 * private preferences.
	 */
	private Context getContext() {
		return this;
	}

	public void presentFragment(ItvFragment fragment) {
		presentFragment(fragment, false);
	}

	/**
	 * Adds the fragment on top of the one already in the holder. The back-stack entry is named
	 * after the URI of the first item of its parent list, so that list must not be empty. If
	 * commit throws IllegalStateException, the error is logged and the fragment is not shown.
	 */
	public void presentFragment(ItvFragment fragment, boolean replace) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.main_fragment_holder, fragment);
		ft.addToBackStack(fragment.getParentList().get(0).getUri());
		try {
			ft.commit();
		} catch (IllegalStateException e){ //could not commit transaction, likely due to a stopped activity
			ItvLog.w(TAG, "could not commit transaction", e);
		}
	}

	@Nullable
	private SearchView getSearchView() {
		if (menuHandle != null) {
			MenuItem searchItem = menuHandle.findItem(R.id.menu_search);
			if (searchItem != null) {
				return (SearchView) searchItem.getActionView();
			}
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With emergencyRelease set, all of this screen's own setup is skipped after the shared
		// setup.
		if (emergencyRelease)
			return;

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		ItvSession itvSession = ItvSession.getInstance();
		SessionDataManager session = itvSession.getSessionData();
		setAnalyticsEventListener(new AnalyticsEventListenerImpl(
				analyticsDataManager));
		mWrapper = new ContextThemeWrapper(this,
				android.R.style.Theme_Holo_Light_Dialog);
		this.playerListener = new TabletPlayerListener();

		View remoteControlView = findViewById(R.id.main_remote_control);
		if (remoteControlView != null) {
			// One-shot pre-draw hook: it pads the remote by the bottom system-bar inset, removes
			// itself, hides the remote and returns false to skip that frame.
			remoteControlView.getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {

						@Override
						public boolean onPreDraw() {
							// keep the remote clear of the system bar, then hide it
							View remote = findViewById(R.id.main_remote_control);
							remote.setPadding(
									0,
									0,
									0,
									UIUtils.getSystemUiInsets(
											MainActivity.this.getWindow()).bottom);
							remote.getViewTreeObserver()
									.removeOnPreDrawListener(this);
							remote.setVisibility(View.GONE);
							return false;
						}
					});
		}

		mseFlipper = (MseFlipper) findViewById(R.id.main_mse_flipper);
		mseHolder = (OverlayHolder) findViewById(R.id.mse_overlay_holder);

		remoteControl = (RemoteControlLayout) findViewById(R.id.main_remote_control);
		rcHolder = (OverlayHolder) findViewById(R.id.rc_overlay_holder);

		// The MSE flipper actions, the remote overlay and the key listener are wired only for
		// sessions with multiscreen.
		if (session.hasMultiScreen()) {
			mseHolder.hold(R.id.main_mse_flipper);
			mseFlipper.addAction(R.string.mse_action_set_companion,
					R.id.mse_list_companion, true, mseActionListener);
			mseFlipper.addAction(R.string.mse_action_pull, R.id.mse_list_pull,
					false, mseActionListener);
			mseFlipper.addAction(R.string.mse_action_push, R.id.mse_list_push,
					false, mseActionListener);

			rcHolder.hold(R.id.main_remote_control);
			remoteControl.setRCLister(rcListener);
			// Opaque dark grey background.
			remoteControl.setBackgroundColor(0xff3f3f3f);
		}
		if (session.hasAnalytics()) {
			AnalyticsManager.startWorkerThread();
		}
		detailsHandler = new DetailsHandler(this,
				(FrameLayout) findViewById(R.id.main_details), itvSession);
		// Replaced later by whatever present returns in previewDetails.
		previewPresenter = new BasicPreviewHandler(this,
				sessionDataManager, edgeManager, epgDataManager, vodDataManager, recordingsDataManager);

		ActionBar actionBar = getSupportActionBar();
		resumingFromPause = false;
		actionBar.setDisplayShowTitleEnabled(false);

		actionBar
				.addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
					@Override
					public void onMenuVisibilityChanged(boolean isVisible) {
						mseHolder.hide();
						rcHolder.hide();
					}
				});
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		// Uses the operator logo bitmap when branding supplies one, otherwise the bundled logo.
		if (brandingDataManager.getOperatorLogo() != null) {
			actionBar.setLogo(new BitmapDrawable(getResources(),
					brandingDataManager.getOperatorLogo()));
		} else {
			actionBar.setLogo(R.drawable.logo_itvfusion);
		}

		// set full-screen
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// This is null on devices without NFC; every later NFC call checks for that.
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		// Create a PendingIntent object so the Android system can
		// populate it with the details of the tag when it is scanned.
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		// Declare intent filters to handle the intents that the NFC
		// adapter will dispatch to us
		IntentFilter ndef = new IntentFilter(
				NfcAdapter.ACTION_NDEF_DISCOVERED);
		try {
			// A malformed MIME type is only logged, and the filter is still registered.
			ndef.addDataType("application/com.vallenex.android.itvfusion.devices");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			ItvLog.w(TAG, e.toString());
		}
		intentFiltersArray = new IntentFilter[] { ndef };
		// tech list for NfcF tags
		techListsArray = new String[][] { new String[] { NfcF.class.getName() } };

		// Indeterminate progress dialog, dismissed at the end of InitCompleteRunnable.run.
		pd = ProgressDialog.show(mWrapper, null, getResources().getText(
				R.string.initializing), false);

		// The player must exist before the tabs are set up, because InitCompleteRunnable wires it
		// by reading mPlayer.
		ensurePlayer();

		cacheFragmentLayout();

		if (mAdapter != null)
			mAdapter.setNdefPushMessageCallback(this, this);

		// Background startup: it resolves the last-played channel and logs in analytics, then
		// hands both to InitCompleteRunnable.
		new Initialize().exec();
	}

	/**
	 * Runs the blocking channel lookup off the UI thread while a wake lock is held, from
	 * onPreExecute to onPostExecute.
	 */
	private class Initialize extends ParallelTask<Void, Void, Void> {

		TvChannel currentChannelObject = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The runnable is created on the UI thread before doInBackground writes into it.
			initializationComplete = new InitCompleteRunnable();
			((ItvFusionApp) getApplication()).acquireWakeLock();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// load up last-played channel
			if (epgDataManager != null) {
				try {
					// The saved index is clamped to the lineup. For example, a saved value of 12
					// with 10 channels, or a value of -1, falls back to channel 0.
					int currentChannel = getPreferences(MODE_PRIVATE).getInt(
							"LAST_PLAYED_CHANNEL", 0);
					if (currentChannel < 0
							|| currentChannel >= epgDataManager
									.getChannelLineup().length)
						currentChannel = 0;
					// An empty lineup, or a failed fetch, leaves currentChannelObject null, so
					// nothing is auto-tuned.
					if (epgDataManager.getChannelLineup().length != 0) {
						try {
							currentChannelObject = (TvChannel) epgDataManager
									.get(epgDataManager
											.getChannel(currentChannel));
						} catch (EdgeCommException e) {
							ItvLog.w(TAG, e.toString());
						} catch (IOException e) {
							ItvLog.w(TAG, e.toString());
						}
					}
				} catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				}
			}

			// ANALYTICS
			getAnalyticsListener().onLogin();

			// The channel is written before the flag; both fields are volatile, so onResume sees
			// the channel once it sees the flag set.
			initializationComplete.currentChannelObject = currentChannelObject;
			initializationComplete.initTaskCompleted = true;
			return null;
		}

		@Override
		protected void onPostExecute(Void arg) {
			((ItvFusionApp) getApplication()).releaseWakeLock();
			// This is null when onResume has already run the setup.
			if (initializationComplete != null) {
				initializationComplete.run();
				initializationComplete = null;
			}
		}
	};

	/**
	 * Builds the tabs, connects the player and starts the first playback; it must run on the UI
	 * thread, after doInBackground has finished.
	 */
	private class InitCompleteRunnable implements Runnable {

		public volatile boolean initTaskCompleted = false;
		public volatile TvChannel currentChannelObject = null;

		@Override
		public void run() {
			// Parental control starts out locked.
			lockParental();

			// Set up tabs
			ActionBar actionBar = getSupportActionBar();
			actionBar
					.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			tabListeners = new ArrayList<TabListener>();
			List<ItvRootObject> searchables = new ItvList<ItvRootObject>();

			// A landing page exists only with a recommendation manager; it becomes the first tab
			// and also stops live TV from starting automatically.
			boolean hasLandingPage = mxRecommendationManager != null;
			if (hasLandingPage) {
				TabListener landingPageTabListener = new TabListener(
						ItvFragment.newInstance(RecommendationsFragment.class,
								MXRecommendationManager.ROOT));
				tabListeners.add(landingPageTabListener);
				actionBar.addTab(actionBar.newTab()
						.setText(R.string.landing_page_title)
						.setIcon(R.drawable.ic_home)
						.setTabListener(landingPageTabListener)
						.setContentDescription("Home"));
			}

			// handle Live TV and channels requests. Prepare searchable if allowed (either LiveTV or LiveChannels)
			if (sessionDataManager.hasLiveTv()
					&& epgDataManager != null
					&& epgDataManager.getChannelLineup().length != 0) {
				// The guide tab shows both the live TV root and the channels root. It is added
				// only when live TV is enabled and the lineup has channels.
				ItvRootObject liveTvRoot = edgeManager
						.getRoot(ItvObjectType.LIVE_TV);
				ItvRootObject tvChannelsRoot = EpgDataManager.LIVE_CHANNELS_ROOT;
				ItvList<ItvRootObject> liveTabRoot = new ItvList<ItvRootObject>();
				liveTabRoot.add(liveTvRoot);
				liveTabRoot.add(tvChannelsRoot);
				TabListener liveTvTabListener = new TabListener(
						ItvFragment.newListInstance(
								LiveTvFragment.class, liveTabRoot),
						new Bundle(), epgDataManager.getRoot());
				tabListeners.add(liveTvTabListener);

				actionBar.addTab(actionBar.newTab().setText(R.string.guide)
						.setIcon(R.drawable.ic_livetv)
						.setTabListener(liveTvTabListener)
						.setContentDescription("Guide"));
				if (liveTvRoot.isSearchable()) {
					searchables.add(liveTvRoot);
				}
				// The channels root is always added here; the filter at 777 drops it if it is not
				// searchable.
				searchables.add(EpgDataManager.LIVE_CHANNELS_ROOT);

			}
			// handle vod requests. Prepare searchable if allowed.
			if (sessionDataManager.hasVod() && vodDataManager != null
					&& vodDataManager.getAllRootCategories().length != 0) {
				ItvRootObject vodRoot = edgeManager
						.getRoot(ItvObjectType.VOD);
				// The VOD tab opens the recommendations root when recommendations exist, otherwise
				// the first root category; the length check above makes index 0 valid.
				CommonInfo info = recommendationsDataManager != null
						? recommendationsDataManager.getVodRecommendationsRoot()
						: vodDataManager.getAllRootCategories()[0];
				TabListener vodTabListener = new TabListener(ItvFragment
						.newInstance(VodFragment.class, info),
						new Bundle(), vodDataManager.getRoot());
				tabListeners.add(vodTabListener);

				actionBar.addTab(actionBar.newTab()
						.setText(R.string.on_demand)
						.setIcon(R.drawable.ic_vod)
						.setTabListener(vodTabListener)
						.setContentDescription("On Demand"));
				if (vodRoot.isSearchable()) {
					searchables.add(vodRoot);
				}
			}

			if (recordingsDataManager != null) {
				ItvRootObject recordingsRoot = recordingsDataManager.getRoot();
				TabListener recordingsTabListener = new TabListener(
						ItvFragment.newInstance(
								RecordingsFragment.class, recordingsRoot),
						new Bundle(), recordingsRoot
				);
				tabListeners.add(recordingsTabListener);
				actionBar.addTab(actionBar.newTab().setText(R.string.recordings)
						.setIcon(R.drawable.ic_dvr)
						.setTabListener(recordingsTabListener)
						.setContentDescription("Recordings"));
				if (recordingsRoot.isSearchable()) {
					searchables.add(recordingsRoot);
				}
			}

			if (searchables.size() > 0) {
				// Search scopes are ordered VOD, live TV, DVR, then live channels, and only
				// searchable ones are kept; a search tab is added only if at least one remains.
				searchables = ListUtils.sortListByType(searchables,
						ItvObjectType.VOD, ItvObjectType.LIVE_TV,
						ItvObjectType.DVR, ItvObjectType.LIVE_CHANNEL);
				searchables = ListUtils.filter(searchables,
						new Functions.F1<Boolean, ItvRootObject>() {
							@Override
							public Boolean apply(ItvRootObject arg) {
								return arg
										.isSearchable();
							}
						});
				if (searchables.size() > 0) {
					TabListener searchTabListener = new TabListener(
							ItvFragment.newListInstance(
									SearchFragment.class, searchables)) {

						@Override
						public void onTabSelected(ActionBar.Tab tab,
								FragmentTransaction ft) {
							super.onTabSelected(tab, ft);
							// The search field is expanded 100 ms after the tab is selected,
							// through the playback handler; nothing happens if the menu has no
							// search view.
							playbackHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									SearchView searchView = getSearchView();
									if (searchView != null) {
										searchView.setIconified(false);
									}
								}
							}, 100);
						}

					};
					tabListeners.add(searchTabListener);
					actionBar.addTab(actionBar.newTab()
							.setText(R.string.search)
							.setIcon(R.drawable.ic_search)
							.setTabListener(searchTabListener)
							.setContentDescription("Search"));
				}
			}

			// Without a player, no full-screen manager, listener or details overlay is attached.
			if (mPlayer != null) {
				mPlayer.setFullScreenManager(playerManager);
				mPlayer.setPlayerListener(playerListener);
				detailsHandler.setDetailsOverlay(mPlayer.getDetailsOverlay());
			}
			// if launched with NFC Push, play corresponding file

			if (getIntent().getStringExtra("NFC_URI") != null) {
				// An NFC launch plays the passed URI at once. NFC_POSITION must also be present
				// and be a decimal integer, because Integer.valueOf parses it.
				currentPlayable = new ItvCommonObject();
				currentPlayable.setUri(getIntent()
						.getStringExtra("NFC_URI"));
				int currentPlayablePosition = Integer.valueOf(getIntent().getStringExtra("NFC_POSITION"));
				startPlaybackOf(currentPlayable, true, currentPlayablePosition);
			} else if (!hasLandingPage && currentChannelObject != null) { // live TV is not started when a landing page exists
				startPlaybackOf(currentChannelObject, true);

			}
			ensureStbManager();

			// The fragment holder keeps its current pixel height, placed between the player holder
			// and the cast controller.
			RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					findViewById(R.id.main_fragment_holder).getHeight());
			fullScreenParams
					.addRule(RelativeLayout.BELOW, R.id.main_player_holder);
			fullScreenParams.addRule(RelativeLayout.ABOVE, R.id.cast_controller);
			findViewById(R.id.main_fragment_holder).setLayoutParams(
					fullScreenParams);


			pd.dismiss();
			// With no player, there is nothing to show above the fragment, so it expands on the
			// next layout pass.
			if (mPlayer == null) {
				findViewById(R.id.main_fragment_holder).post(new Runnable() {

					@Override
					public void run() {
						expandFragment(true);
					}
				});
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Data updates are routed to this activity every time it resumes.
		AbsDataManager.setDataUpdateListener(this);
		ItvLog.d(TAG, "onResume() called");

		// Covers the case where the background work finished but onPostExecute has not run the
		// setup yet.
		if (initializationComplete != null
				&& initializationComplete.initTaskCompleted) {
			initializationComplete.run();
			initializationComplete = null;
		}

		// take care of analytics on resume
		analyticsDataManager.resume();
		ensureTrackingDataManager();

		ensureStbManager();

		LayoutUtils.initialize(this, this.getResources().getDisplayMetrics(),
				isTablet);

		if (mAdapter != null) {
			mAdapter.enableForegroundDispatch(this, pendingIntent,
					intentFiltersArray, techListsArray);
		}

		// retrieve list of external devices
		List<ItvScreenDevice> mseList = new ArrayList<ItvScreenDevice>();
		// The device list always starts with this screen, reusing THIS_SCREEN when it is set.
		if (recommendationsDataManager != null) {
			recommendationsDataManager.initializeLastSeenAsset(this);
		}
		if (THIS_SCREEN != null) {
			mseList.add(THIS_SCREEN);
		} else {
			mseList.add(createCurrentDevice());
		}
		try {
			// With multiscreen, the adapter is rebuilt on every resume from devices able to push,
			// pull or take remote keys. StbManager is then pointed at this player manager and this
			// change listener.
			if (sessionDataManager.hasMultiScreen()) {
				mseList.addAll(StbManager.getInstance()
						.getDevicesWithAnyCapability(
								ItvScreenDevice.ItvScreenCapability.PUSH,
								ItvScreenDevice.ItvScreenCapability.PULL,
								ItvScreenDevice.ItvScreenCapability.REMOTE));
				mseAdapter = new ItvScreenAdapter(this, R.layout.itv_screen,
						mseList);
				mseFlipper.setListAdapter(mseAdapter);
				StbManager.getInstance()
						.setPlayerCommunicator(playerManager);
				StbManager.getInstance().setOnItvScreenChangeListener(
						itvScreenChangeListener);
				mseDevicesUpdated(mseAdapter.getAllDevices());
			}
		} catch (InstantiationException e) {
			ItvLog.d(TAG, e.toString());
		}

		// Everything in this block runs only when coming back from a pause, not on the first
		// resume after onCreate.
		if (resumingFromPause) {

			castConnected = mCastManager != null
					&& mCastManager.isConnected();

			// An active cast session expands the fragment at once, without animation.
			if (castConnected && !fragmentFullScreen) {
				expandFragment(false);
			}

			// The earlier lock state is kept so the fragment is told only when it changes.
			boolean parentalWasLocked = parentalControlManager
					.isLocked();

			// Returning from outside the app relocks parental control, and closes an open preview
			// whose content is restricted.
			if (!isResumingFromInAppActivity() && !parentalControlManager.isLocked()) {
				// lock on resume.
				parentalControlManager.lock();

				// check if opened asset is blocked.
				if (previewPresenter != null && previewPresenter.getCommonInfo() != null && previewPresenter.getCommonInfo().isRestricted()
						&& parentalControlManager.isLocked()) {
					previewPresenter.dismiss();
				}
			}

			try {
				if (parentalWasLocked != parentalControlManager
						.isLocked()) {
					getCurrentFragment().notifyParentalLockChanged();
				}
				notifyFragmentForPlayable();
			} catch (FragmentDetachedException e) {
				ItvLog.d(TAG, e.toString());
			}

			setParentalIconState();

			if (recordingsDataManager != null) {
				recordingsDataManager.resume();
			}
			// A playable saved on pause restarts at its saved position.
			if (resumePlayable != null) {
				startPlaybackOf(resumePlayable, true,
						resumePlayable.getPosition());
			}
		}
		resumingFromPause = true;

		// Pending cast media opens the cast controller once; the field is cleared first so later
		// resumes do not reopen it.
		if (mCastMedia != null) {
			Intent castControl = new Intent(this,
					CastControllerActivity.class);
			castControl.putExtra("media", mCastMedia);
			mCastMedia = null;
			startActivity(castControl);
		}
		// The flag covers only this one resume.
		setResumingFromInAppActivity(false);
	}

	/**
	 * Enables the MSE menu item only when a device other than this screen exists. For example,
	 * [THIS_SCREEN] or an empty list disables it, while [THIS_SCREEN, box] enables it. This does
	 * nothing before the menu is created, and onCreateOptionsMenu calls it again.
	 */
	private void mseDevicesUpdated(ItvScreenDevice[] devices) {
		if (menuHandle != null) {
			boolean hasDevices = (devices != null && devices.length != 0);
			// disable the corresponding button if there are no external devices;
			// nothing to transfer if only one exists
			boolean onlyThisDevice = devices != null && devices.length == 1
					&& devices[0] == THIS_SCREEN;
			boolean mseEnabled = hasDevices && !onlyThisDevice;
			ItvLog.d(TAG, "mse devices updated, has devices " + hasDevices
					+ " only this screen " + onlyThisDevice);
			MenuItem mseMenu = menuHandle.findItem(R.id.menu_mse);
			setMenuItemEnabled(mseMenu, mseEnabled);
		}
	}

	/**
	 * Set by TabListener.onTabSelected to the type of the selected tab's root fragment; null until
	 * the first tab is selected.
	 */
	private ItvFragmentType mFragmentType = null;

	public ItvFragmentType getRootFragmentType() {
		return mFragmentType;
	}

	public void setItvScreenDevice(ItvScreenDevice device) {
		// Refreshes the on-screen device list through runOnUiThread, so the call can come from any
		// thread; the passed device is not stored here.
		@SuppressWarnings("unchecked")
		final ArrayAdapter<ItvScreenDevice> adapter = (ArrayAdapter<ItvScreenDevice>) ((ListView) findViewById(R.id.main_itvscreen_list))
				.getAdapter();
		if (adapter != null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Per-tab state: its root fragment, the state saved when leaving the tab, and descriptors of
	 * the fragments pushed on top of the tab.
	 */
	private class TabListener implements ActionBar.TabListener {

		private Bundle savedState = new Bundle();
		/**
		 * Descriptors in push order; onTabSelected re-adds them in that order, and popBackstack
		 * removes the last one.
		 */
		private List<FragmentDescriptor> stack = new ArrayList<FragmentDescriptor>();
		private ItvFragment mFragment;

		/**
		 * The class and parent list are all ItvFragment.newListInstance needs to rebuild a pushed
		 * fragment.
		 */
		private class FragmentDescriptor {
			private final Class<? extends ItvFragment> clazz;
			private final List<? extends CommonInfo> parentList;

			public FragmentDescriptor(Class<? extends ItvFragment> clazz,
					List<? extends CommonInfo> parentList) {
				super();
				this.clazz = clazz;
				this.parentList = parentList;
			}
		}

		public TabListener(Fragment tab) {
			mFragment = (ItvFragment) tab;
		}

		public TabListener(Fragment tab, CommonInfo rootObj) {
			this(tab);
		}

		/**
		 * The given bundle becomes the state restored on the first selection.
		 */
		public TabListener(Fragment tab, Bundle params, CommonInfo rootObj) {
			this(tab, rootObj);
			savedState = params;
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			mseHolder.hide();
			rcHolder.hide();
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			mseHolder.hide();
			rcHolder.hide();

			// The fragment gets its saved state and the current playback before it is attached.
			mFragmentType = mFragment.getType();
			mFragment.restoreState(savedState);
			mFragment.notifyPlaybackChanged(getCurrentPlayback());
			FragmentManager fm = getSupportFragmentManager();

			// pop every fragment presented on top of the previous tab
			int presentedFragments = fm.getBackStackEntryCount();
			for (int i = 0; i < presentedFragments; i++) {
				fm.popBackStack();
			}
			fm.beginTransaction()
					.replace(R.id.main_fragment_holder, mFragment)
					.disallowAddToBackStack().commit();

			// restore anything from the stack
			for (FragmentDescriptor fd : stack) {
				fm.beginTransaction()
						.add(R.id.main_fragment_holder,
								ItvFragment.newListInstance(fd.clazz,
										fd.parentList))
						.addToBackStack(fd.parentList.get(0).getUri()).commit();
			}

			getAnalyticsListener().onTabEnter(mFragment.getType().ordinal());

			// Expanding for a full-screen tab marks the fragment to shrink later; leaving for a
			// normal tab shrinks it only if this tab's logic expanded it.
			if (mFragment.wantsFullscreenPlayback()) {
				if (!fragmentFullScreen) {
					shrinkFragmentOnExitFullScreen = true;
					expandFragment(false);
				}
			} else if (shrinkFragmentOnExitFullScreen) {
				shrinkFragmentOnExitFullScreen = false;
				shrinkFragment(false);
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// The state is saved here and restored the next time the tab is selected.
			savedState = mFragment.saveState();
			getAnalyticsListener().onTabExit(mFragment.getType().ordinal());
		}

		/**
		 * Search fragments are never recorded, so they are not rebuilt when the tab is selected
		 * again.
		 */
		private void addToBackstack(ItvFragment fragment) {
			if (!(fragment instanceof SearchFragment))
				stack.add(new FragmentDescriptor(fragment.getClass(), fragment
						.getParentList()));
		}

		/**
		 * Removes the most recent descriptor and returns false only when the stack was already
		 * empty.
		 */
		private boolean popBackstack() {
			int size = stack.size();
			if (size > 0)
				stack.remove(size - 1);
			return size != 0;
		}
	}

	/**
	 * Restricted items are shown only after the unlock dialog succeeds; unrestricted items are
	 * shown at once.
	 */
	public void previewDetails(final CommonInfo itvObject) {

		Runnable preview = new Runnable() {

			@Override
			public void run() {

				try {
					// present returns the handler to keep, which may be a different instance.
					previewPresenter = previewPresenter.present(itvObject);
				} catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				}
			}
		};

		if (itvObject.isRestricted()) {
			showUnlockDialog(preview);
		} else {
			preview.run();
		}
	}

	@Override
	protected PlayerManager getPlayerManager() {
		return playerManager;
	}

	public CommonInfo getCurrentPlayback() {
		return currentPlayable;
	}

	/**
	 * Back first closes overlays, then leaves full screen, then pops fragments, and finally exits.
	 */
	@Override
	public void onBackPressed() {
		// hide overlays:
		if (!mseHolder.isHidden()) {
			// From the action view, back returns to the device list instead of closing the
			// overlay.
			if (mseFlipper.isShowingActions()) {
				mseFlipper.showList(companionDevice, currentPlayable);
			} else {
				mseHolder.hide();
			}
		}
		// close remote control
		else if (!rcHolder.isHidden()) {
			rcHolder.hide();
		} else {
			// leave full-scr
			try {
				if (mPlayer != null && playerManager.isFullScreen()) {
					// on the recommendations tab, stop playback instead of
					// leaving full screen
					if (getCurrentFragment().getType() == ItvFragmentType.RECOMMENDATIONS) {
						mPlayer.stop();
						return;
					}
					mPlayer.goFullScreen(false);
					return;
				}
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			} catch (FragmentDetachedException e) {
				e.printStackTrace();
			}
			// go to the parent fragment, or exit the app if at root:
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				super.onBackPressed();
				ActionBar actionBar = getSupportActionBar();
				tabListeners.get(actionBar.getSelectedTab().getPosition())
						.popBackstack();
			} else {
				super.onBackPressed();
			}
		}
	}

	/** ************************ OPTIONS MENU *************** */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The main menu and the custom add-on menu are inflated into the same menu.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.main_menu, menu);
		menuInflater.inflate(R.menu.custom_menu_addon, menu);
		menuHandle = menu;

		MenuItem menuMse = menuHandle.findItem(R.id.menu_mse);
		MenuItem menuRemote = menuHandle.findItem(R.id.menu_remote);

		// hide MSE if no multiscreen capability
		if (sessionDataManager.hasMultiScreen()) {
			// This uses mseAdapter, which onResume builds for multiscreen sessions, to set the MSE
			// item's enabled state.
			setCompanionDevice(companionDevice);
			menuMse.setVisible(true);
			mseDevicesUpdated(mseAdapter.getAllDevices());

			if (sessionDataManager.hasSoftRemote()) {
				menuRemote.setVisible(true);
			} else {
				menuHandle.removeItem(menuRemote.getItemId());
			}
		} else {
			menuHandle.removeItem(menuMse.getItemId());
			menuHandle.removeItem(menuRemote.getItemId());
		}

		// disable the soft remote menu item if no acceptable companion device
		// available
		if (hasRemoteControlledCompanion()) {
			setMenuItemEnabled(menuRemote, true);
		} else {
			setMenuItemEnabled(menuRemote, false);
		}

		// lock/unlock
		setParentalIconState();

		MenuItem manageDevices = menuHandle.findItem(R.id.menu_manage_devices);
		if (manageDevices != null) {
			// An empty URL resource removes the matching item.
			if (getString(R.string.url_manage_devices).isEmpty()) {
				menuHandle.removeItem(manageDevices.getItemId());
			} else {
				manageDevices.setVisible(true);
			}
		}

		// Switching users needs the resource flag, available accounts and more than one account;
		// with a single account the item is removed.
		boolean canSwitchUsers = getResources().getBoolean(R.bool.support_subaccounts)
				&& ItvSession.getInstance().getUsers().areAccountsAvailable()
				&& ItvSession.getInstance().getUsers().getAccounts().size() > 1;

		if (!canSwitchUsers) {
			menuHandle.removeItem(R.id.menu_switch_users);
		}

		MenuItem manageAccount = menuHandle.findItem(R.id.menu_manage_account);
		if (manageAccount != null) {
			if (getString(R.string.url_manage_account).isEmpty()) {
				menuHandle.removeItem(manageAccount.getItemId());
			} else {
				manageAccount.setVisible(true);
			}
		}

		MenuItem menuCastMse = menuHandle.findItem(R.id.menu_switch_cast_mse);

		initSwitchCastMse(menuCastMse);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected CommonInfo getDisplayedDetails() {
		return detailsHandler.getDisplayedDetails();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		// Hidden states are read before both overlays are closed, so choosing MSE or the remote
		// while it is open just closes it.
		boolean mseHolderWasHidden = mseHolder.isHidden();
		boolean rcWasHidden = rcHolder.isHidden();
		mseHolder.hide();
		rcHolder.hide();

		ItvLog.d(TAG, "menu " + itemId);
		switch (itemId) {
		case R.id.menu_about:
			String playerVersion = null, drmVersion = null;
			if (mPlayer != null) {
				playerVersion = mPlayer.getPlayerVersion();
				drmVersion = mPlayer.getDrmVersion();
			}
			AboutDialogFragment dialogFragment = AboutDialogFragment.newInstance(
					new Pair<String, String>(playerVersion, drmVersion));

			dialogFragment.show(getFragmentManager(), "aboutFragment");
			break;
		case R.id.menu_mse:
			if (mseHolderWasHidden) {
				mseFlipper.showList(companionDevice, currentPlayable);
				mseHolder.show();
			}
			break;
		case R.id.menu_remote:
			// The remote replaces the MSE list instead of stacking on it.
			mseFlipper.hide();
			if (rcWasHidden) {
				rcHolder.show();
			}
			break;
		case R.id.menu_unlock:
			// The same item toggles the lock: when locked it asks for the PIN, otherwise it locks
			// again.
			if (parentalControlManager.isLocked()) {
				showUnlockDialog(null);
			} else {
				lockParental();
			}
			break;
		case R.id.menu_logout:
			logout();
			break;
		case R.id.menu_switch_users:
			switchUsers();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public Context getThemedContext() {
		return mWrapper;
	}

	@Override
	public void lockParental(boolean isParentalTimedout) {
		super.lockParental(isParentalTimedout);
		try {
			getCurrentFragment().notifyParentalLockChanged();
			notifyFragmentForPlayable();
			if (!parentalControlManager.getPermissions(previewPresenter.getCommonInfo()).isAllowed()) {
				previewPresenter.dismiss();
			}
		} catch (FragmentDetachedException e) {
			ItvLog.d(TAG, e.toString());
		}

	}

	@Override
	public void showUnlockDialog(final Runnable runOnUnlock) {
		// Without an unlock string, or with parental control disabled, the action runs at once and
		// no dialog is shown.
		if (sessionDataManager.getParentalUnlockString() == null
				|| parentalControlManager.isDisabled()) {
			if (runOnUnlock != null) {
				runOnUnlock.run();
			}
			return;
		}

		// Focus moves to the action bar before the dialog opens.
		findViewById(R.id.main_action_bar).requestFocus();
		AlertDialog.Builder builder = new AlertDialog.Builder(mWrapper);
		builder.setTitle(R.string.unlock_title);

		final EditText edit = new EditText(mWrapper);
		// Servers at SERVER_60 or above ask for a PIN, older ones for a password.
		edit.setHint(ItvEdgeManager.getApiLevel() >= ItvEdgeManager.SERVER_60 ? R.string.pin_hint
				: R.string.password_hint);
		edit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
				| InputType.TYPE_CLASS_TEXT);
		edit.setTextColor(getResources().getColor(android.R.color.white));
		builder.setView(edit);

		// Null button listeners are replaced in OnShow, so a wrong PIN clears the field and the
		// dialog stays open instead of closing.
		builder.setPositiveButton(R.string.unlock, null);
		builder.setNegativeButton(R.string.cancel, null);
		final AlertDialog dialog = builder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			public void onShow(DialogInterface d) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						String pin = edit.getEditableText().toString();

						// The entered text and the pending action both go to tryToUnlockParental;
						// the dialog closes only on success.
						boolean unlocked = tryToUnlockParental(pin, runOnUnlock);
						if (unlocked) {
							dialog.dismiss();
						} else {
							// wrong, clear view and display hint
							edit.setHint(ItvEdgeManager.getApiLevel() >= ItvEdgeManager.SERVER_60 ? R.string.wrong_pin : R.string.wrong_password);
							edit.setText("");
						}
					}
				});

			}

		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	// CAST////////////////

	private void cacheFragmentLayout() {
	}

	/**
	 * Makes the host fragment full-screen.
	 */
	@Override
	protected void expandFragment(boolean animated) {
		// Does nothing when the fragment is already full height.
		if (fragmentFullScreen) {
			return;
		}
		if (mPlayer != null) {
			mPlayer.hide();
		}
		final View fragmentHolder = findViewById(R.id.main_fragment_holder);
		// The new height is the holder plus the details panel. For example, 600 px plus 200 px
		// gives 800 px. The holder starts translated to the bottom of the details panel and then
		// moves up to the bottom of the action bar.
		int height = fragmentHolder.getHeight()
				+ findViewById(R.id.main_details).getHeight();
		RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, height);
		fragmentHolder.setLayoutParams(fullScreenParams);
		fragmentHolder.setTranslationY(findViewById(R.id.main_details)
				.getBottom());
		// The flag is set before the animation ends, so a second call during the animation does
		// nothing.
		fragmentFullScreen = true;
		if (animated) {
			fragmentHolder
					.animate()
					.translationY(
							findViewById(R.id.main_action_bar).getBottom())
					.setInterpolator(interpolator)
					.setListener(expandListener);
		} else {
			// Without animation, the final offset is applied on the next layout pass, then the end
			// listener is called directly with null.
			fragmentHolder.post(new Runnable() {

				@Override
				public void run() {

					fragmentHolder.setTranslationY(findViewById(
							R.id.main_action_bar).getBottom());
					expandListener.onAnimationEnd(null);
				}
			});
		}
	}

	/**
	 * Shrink end: places the holder below the details and above the cast controller, re-registers
	 * the size listener and shows an active player again.
	 */
	private final Animator.AnimatorListener shrinkListener = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			try {
				getCurrentFragment().setSizeChangedListener(sizeListener);
			} catch (FragmentDetachedException e) {
				ItvLog.w(TAG, e.toString());
			}
			// update size of holders to wrap properly above the cast controller
			RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			fullScreenParams.addRule(RelativeLayout.BELOW, R.id.main_details);
			fullScreenParams.addRule(RelativeLayout.ABOVE, R.id.cast_controller);
			// The holder overlaps the cast controller by 5 dp only while the controller is shown.
			// For example, a density of 2.0 gives a bottom margin of -10 px.
			fullScreenParams.bottomMargin =
					findViewById(R.id.cast_controller).isShown() ? -(int) (5 * getResources()
					.getDisplayMetrics().density) : 0;
			findViewById(R.id.main_fragment_holder).setLayoutParams(
					fullScreenParams);

			findViewById(R.id.main_fragment_holder).setTranslationY(0);
			if (mPlayer != null && mPlayer.isActive()) {
				mPlayer.show();
			}
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}
	};

	/**
	 * Expand end: places the holder below the action bar and above the cast controller, always
	 * with a -5 dp bottom margin.
	 */
	private final Animator.AnimatorListener expandListener = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			try {
				getCurrentFragment().setSizeChangedListener(sizeListener);
			} catch (FragmentDetachedException e) {
				ItvLog.w(TAG, e.toString());
			}
			// update size of holders to wrap properly above the cast controller
			RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			fullScreenParams.addRule(RelativeLayout.BELOW,
					R.id.main_action_bar);
			fullScreenParams.addRule(RelativeLayout.ABOVE, R.id.cast_controller);
			fullScreenParams.bottomMargin = -(int) (5 * getResources()
					.getDisplayMetrics().density);
			findViewById(R.id.main_fragment_holder).setLayoutParams(
					fullScreenParams);

			findViewById(R.id.main_fragment_holder).setTranslationY(0);
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}
	};

	/**
	 * Restores host fragment's original height
	 */
	private void shrinkFragment(boolean animated) {
		// Shrinking is skipped while cast is connected or connecting.
		castConnected = mCastManager != null
				&& (mCastManager.isConnected() || mCastManager
						.isConnecting());
		if (castConnected) {
			return;
		}

		// Shrinking also requires full height, playback support and an active player; otherwise
		// the layout is left as it is.
		if (!fragmentFullScreen || !sessionDataManager.hasPlayback()
				|| mPlayer == null || !mPlayer.isActive()) {
			return;
		}
		fragmentFullScreen = false;
		final View detailsHolder = findViewById(R.id.main_details);
		final View fragmentHolder = findViewById(R.id.main_fragment_holder);
		// The holder moves down by the details height, and shrinkListener finishes the layout
		// change.
		if (animated) {
			fragmentHolder.animate().translationY(detailsHolder.getHeight())
					.setInterpolator(interpolator)
					.setListener(shrinkListener);
		} else {
			fragmentHolder.setTranslationY(detailsHolder.getHeight());
			shrinkListener.onAnimationEnd(null);
		}
	}

	@Override
	public void switchFragmentSize() {
		// Toggles between the two heights, always animated.
		if (fragmentFullScreen) {
			shrinkFragment(true);
		} else {
			expandFragment(true);
		}
	}

	// CAST end>

	private SizeChangedListener sizeListener = new SizeChangedListener() {

		// Each size change passes the current full-height flag on to the fragment.
		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			try {
				getCurrentFragment().notifyLayoutChanged(fragmentFullScreen);
			} catch (FragmentDetachedException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
	};

	public void onEdgeCommError() {
		// Any edge communication error logs the user out with the comm_error message.
		logout(getResources().getString(R.string.comm_error), false);
	}

	@Override
	protected CommonInfo setDisplayedDetails(CommonInfo details) {
		return this.detailsHandler.displayDetails(details);		
	}

	@Override
	public void setCompanionDevice(ItvScreenDevice device) {
		super.setCompanionDevice(device);
		if (this.mseFlipper != null) {
			this.mseFlipper.update();
		}
	}

	@Override
	protected void notifyFragmentForPlayable(MseBundle bundle,
			CommonInfo playable) throws FragmentDetachedException {
		// After the shared handling, the layout follows the fragment's preference: full-screen
		// playback, or a shrink to make room for the player.
		super.notifyFragmentForPlayable(bundle, playable);
		if (playable != null) {
			try {
				if (!playerManager.isFullScreen()) {
					if (getCurrentFragment().wantsFullscreenPlayback()) {
						try {
							playerManager
									.goFullScreen();
						} catch (InstantiationException ex) {
							ItvLog.w(TAG, ex.toString());
						}
					} else {
						shrinkFragment(true);
					}
				}
			} catch (InstantiationException ex) {
				ItvLog.w(TAG, ex.toString());
			}
			// memorize last-played channel
			if (epgDataManager != null
					&& playable.getType() == ItvObjectType.TV_CHANNEL) {
				SharedPreferences.Editor edit = ((Activity) getContext())
						.getPreferences(MODE_PRIVATE).edit();
				// Stores the lineup index of the playing channel, found by its URI, which
				// Initialize reads and clamps on the next launch.
				edit.putInt("LAST_PLAYED_CHANNEL", epgDataManager
						.findChannel(epgDataManager
								.getChannelByUri(playable.getUri())));
				// commit writes synchronously, so the index is stored before this method returns.
				edit.commit();
			}
		}


	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A focused or expanded search view is collapsed on any touch outside its bounds; the
		// event is still dispatched as usual.
		SearchView searchView = getSearchView();
		if (searchView != null
				&& (searchView.isFocused() || (!searchView.isIconified() && !isSearchViewClicked(ev, searchView)))) {
				searchView
						.setIconified(true); // close keyboard and hide non-empty field
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Bounds are inclusive screen coordinates. For example, a 200×40 view at (100, 50) accepts raw
	 * x from 100 to 300 and raw y from 50 to 90.
	 */
	private boolean isSearchViewClicked(MotionEvent ev, SearchView sv) {
		int[] svPoint = new int[2];
		sv.getLocationOnScreen(svPoint);
		// X is within the bounds of the view
		return ev.getRawX() >= svPoint[0] &&
				ev.getRawX() <= svPoint[0] + sv.getWidth() &&
				// Y as well
				ev.getRawY() >= svPoint[1] &&
				ev.getRawY() <= svPoint[1] + sv.getHeight();
	}
}
