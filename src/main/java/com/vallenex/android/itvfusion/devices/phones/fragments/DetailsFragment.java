/*
 * Shows the details of one item (a TV recording, a TV program, a VOD bundle or a VOD asset) on a
 * phone screen, with a column of action buttons that fits the item's type and state. A refresh
 * runs the PresentDetails task on the parent object; its result inflates the details stub once,
 * and displayDetails fills the text views from the DetailedInfoProvider and then, after layout,
 * loads the poster and builds the buttons. Each button carries its data in view tags that onClick
 * reads back to start playback, a purchase, a sources or episodes list, or the schedules screen.
 * Purchases run in the Purchase task, behind an optional PIN or buy prompt. The branding colors
 * and mInfoProvider are state shared by all these paths; -1 in a color field means it is not set
 * yet.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.interfaces.ViewVisibilityListener;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.VideoDetailsTask;
import com.vallenex.android.multiscreen.CompanionScreenType;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

import java.io.IOException;
import java.util.List;

/**
 * Listens both to its own buttons (onClick) and to visibility changes of the activity's cast
 * controller, which decide whether the expiration and unplayable lines are shown.
 */
@SuppressWarnings({"FieldCanBeLocal", "UnusedParameters", "UnusedDeclaration"})
public class DetailsFragment extends ItvFragment<CommonInfo>
        implements View.OnClickListener, ViewVisibilityListener {
    private static final String TAG = DetailsFragment.class.getSimpleName();
    // Divisor for the height of each button in getButtonLayoutParams, so each button gets at most
    // a quarter of the bar's height. A TV program can add four buttons; the other types add two or
    // three.
    private static final int MAX_BUTTON_COUNT = 4;
    // Chooses between the two lookups in getSourcesButton: with true, the lookup also requires the
    // metadata to be a SEASON.
    private static final boolean EPISODES_BUTTON_FOR_SCHEDULES_ONLY = false;

    // Color ints are ARGB, so -1 is also opaque white; a category branding color of exactly opaque
    // white therefore counts as unset here.
    private int titleColor = -1;
    private int contentColor = -1;
    private int backgroundColor = -1;

    // Source of every text, flag and progress value shown. Set in onAttach and replaced again in
    // PresentDetails.onPreExecute before each load.
    private DetailedInfoProvider mInfoProvider;

    // Fragments must keep a public no-argument constructor so the framework can re-create them.
    public DetailsFragment() {

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mInfoProvider = sessionDataManager.getInfoProvider();
        ((MainActivity) activity).addCastControllerVisibilityListener(this);
    }

    @Override
    public void onDetach() {
        try {
            getMainActivity().removeCastControllerVisibilityListener(this);
        } catch (FragmentDetachedException e) {
            e.printStackTrace();
        }
        super.onDetach();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        RelativeLayout detailsFragment = (RelativeLayout) inflater.inflate(R.layout.main_fragment, parent, false);
        applyBrandingDefaults();
        detailsFragment.setBackgroundColor(backgroundColor);
        presentView(detailsFragment);
        return detailsFragment;
    }

    // Overrides colors one by one: a null branding changes nothing, and any color equal to -1 is
    // skipped. For example, a category with background 0xFF202020 and title color -1 replaces only
    // the background. The background is applied only in onCreateView, so this must be called
    // before the view is created. Title and content colors take effect on the next displayDetails.
    public void setVodCategoryBranding(BrandingDataManager.VodCategoryBranding branding) {
        if (branding != null) {
            int categoryBackground = branding.getBackgroundColor();
            if (categoryBackground != -1) {
                backgroundColor = categoryBackground;
            }
            int categoryTitleColor = branding.getTitleTextColor();
            if (categoryTitleColor != -1) {
                titleColor = categoryTitleColor;
            }
            int categoryContentColor = branding.getContentTextColor();
            if (categoryContentColor != -1) {
                contentColor = categoryContentColor;
            }
        }
    }

    // Fills only slots still at -1, so category colors set earlier win over the global ones, and
    // repeated calls change nothing once every slot is set.
    private void applyBrandingDefaults() {
        BrandingDataManager branding = brandingDataManager;
        if (titleColor == -1) {
            titleColor = branding.getDetailsTitleTextColor();
        }
        if (backgroundColor == -1) {
            backgroundColor = branding.getBackground();
        }
        if (contentColor == -1) {
            contentColor = branding.getContenetTextColor();
        }
    }

    @Override
    public Bundle saveSettings() {
        return null;
    }

    @Override
    public void restoreState(Bundle coreState) {}

    @NonNull
    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.DETAILS;
    }

    @Override
    public View getContentView(ViewGroup parent) throws java.lang.InstantiationException {
        return LayoutInflater.from(getActivity()).inflate(R.layout.details_flipper, parent, false);
    }

    // Passes the live cast connection state, so the same item can count as playable while casting
    // and not when local, or the reverse, as the provider decides.
    private boolean isTechnicallyPlayable(Playable obj) {
        return mInfoProvider.isCompanionDeviceCapableOfPlaying(obj, VideoCastManager.isCastConnected());
    }

    // With no current account this reports through onCommError and shows nothing. Otherwise it
    // opens a masked PIN dialog whose OK button starts a Purchase at the given position only when
    // the PIN matches the account's PIN.
    private void showPinPurchaseDialog(final Purchasable asset, final int position) {
        if (sessionDataManager.getCurrentAccount() == null) {
            try {
                onCommError();
            } catch (FragmentDetachedException ignored) {
                // fragment is detached, nothing to report
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirm_purchase);
            final EditText edit = new EditText(getActivity());
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            edit.setHint(R.string.pin_hint);
            builder.setView(edit);
            // The positive button gets no listener here; the real one is attached in onShow. An
            // AlertDialog button click with a builder listener always dismisses the dialog, and
            // that would close it on a wrong PIN.
            builder.setPositiveButton(R.string.ok, null);
            builder.setNegativeButton(R.string.cancel, null);
            final AlertDialog dialog = builder.create();
            // Forces the soft keyboard open as soon as the PIN field gains focus, so the user can
            // type at once.
            edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });

            // Dialog buttons only exist once the dialog is shown, so getButton is called from
            // onShow. The asset rides in the button tag and is read back from the clicked view.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTag(asset);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String enteredPin = edit.getEditableText().toString();
                            // The account is fetched again at click time, and its PIN is compared
                            // with the typed text as an exact string.
                            boolean pinIsRight = enteredPin.equals(sessionDataManager.getCurrentAccount().getPIN());
                            if (pinIsRight) {
                                new Purchase(position).exec((Purchasable) view.getTag());
                                dialog.dismiss();
                            } else {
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

    @Override
    public void onVisibilityChanged(View view, int oldVisibility, int newVisibility) {
        View fragment = getView();
        if (fragment != null) {
            View detailed = fragment.findViewById(R.id.details_loaded);
            if (detailed != null && !(detailed instanceof ViewStub)) {
                VideoDetails details = (VideoDetails) detailed.getTag();
                if (details != null) {
                    displayDetails(details, detailed);
                }
            }
        }

    }

    @Override
    public Bundle saveState() {
        return new Bundle();
    }

    @Override
    public View getTitleView(ViewGroup parent) throws Fragment.InstantiationException {
        return null;
    }

    @Override
    public void notifyPlayableUpdated() {
        ItvLog.d(TAG, "playable updated");
    }

    @Override
    public void refresh() {
        View view = getView();

        MainActivity activity = null;
        try {
            activity = getMainActivity();
        } catch (FragmentDetachedException ignored) {
            // fragment is detached, nothing to refresh
        }
        if (activity == null || view == null) {
            return;
        }
        if (activity.getLastRequestedOrientation() == Configuration.ORIENTATION_PORTRAIT && view.getWidth() > view.getHeight()) {
            ItvLog.d(TAG, "postRefresh delayed");
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            }, 100);
        } else {
            ItvLog.d(TAG, "refreshing");
            super.refresh();
            new PresentDetails().exec(getParentObject());
        }

    }


    // Stores details as the view's tag, the value onVisibilityChanged reads back later. It colors
    // c0 with the title color and c1 to c10 with the content color; c11 keeps its layout color.
    // Texts come from the provider; images and buttons wait until after layout.
    private void displayDetails(final VideoDetails details, final View view) {
        view.setTag(details);
        TextView c0 = (TextView) view.findViewById(R.id.details_c0);
        TextView c1 = (TextView) view.findViewById(R.id.details_c1);
        TextView c2 = (TextView) view.findViewById(R.id.details_c2);
        TextView c3 = (TextView) view.findViewById(R.id.details_c3);
        TextView c4 = (TextView) view.findViewById(R.id.details_c4);
        TextView c5 = (TextView) view.findViewById(R.id.details_c5);
        TextView c6 = (TextView) view.findViewById(R.id.details_c6);
        TextView c7 = (TextView) view.findViewById(R.id.details_c7);
        TextView c8 = (TextView) view.findViewById(R.id.details_c8);
        TextView c9 = (TextView) view.findViewById(R.id.details_c9);
        TextView c10 = (TextView) view.findViewById(R.id.details_c10);
        TextView c11 = (TextView) view.findViewById(R.id.details_c11);
        final LinearLayout buttons = (LinearLayout) view.findViewById(R.id.details_buttons);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.details_c6_bar);

        c0.setTextColor(titleColor);
        c1.setTextColor(contentColor);
        c2.setTextColor(contentColor);
        c3.setTextColor(contentColor);
        c4.setTextColor(contentColor);
        c5.setTextColor(contentColor);
        c6.setTextColor(contentColor);
        c7.setTextColor(contentColor);
        c8.setTextColor(contentColor);
        c9.setTextColor(contentColor);
        c10.setTextColor(contentColor);

        String primaryTitle = mInfoProvider.getTitle(details);
        String secondaryTitle = mInfoProvider.getSecondaryTitle(details);
        Spannable seasonDuration = mInfoProvider.getSeasonDurationSpannable(details);
        Spannable ratingGenre = mInfoProvider.getRatingGenreSpannable(details);
        Spannable channelNumberCallSign = mInfoProvider.getChannelNumberCallSign(details);
        String timingString = mInfoProvider.getTimingString(details);
        SharedMain activity = (SharedMain) getActivity();
        // The activity can be gone by now; the playback time then falls back to -1, and that value
        // goes into both the timing text and the progress.
        Long currPlayTime = activity != null ? activity.getCurrentPlaybackDateTime() : -1L;
        String timingValue = mInfoProvider.getTimingValue(details, currPlayTime);
        String cast = mInfoProvider.getCast(details);
        String director = mInfoProvider.getDirector(details);
        String description = mInfoProvider.getDescription(details);
        String expiration = mInfoProvider.getExpiration(details);
        boolean cutvIconVisible = mInfoProvider.shouldShowCutvIcon(details);

        c0.setText(primaryTitle);
        c1.setText(secondaryTitle);
        c2.setText(seasonDuration);
        c3.setText(ratingGenre);
        c4.setText(channelNumberCallSign);
        c5.setText(timingString);
        c6.setText(timingValue);
        // Cast, director and description go through UIUtils.setTextOrGone instead of a direct
        // setText.
        UIUtils.setTextOrGone(c7, cast);
        UIUtils.setTextOrGone(c8, director);
        UIUtils.setTextOrGone(c9, description);

        // The icon is only switched on here; its hidden state comes from the layout.
        if (cutvIconVisible) {
            view.findViewById(R.id.details_c10_icon).setVisibility(View.VISIBLE);
        }
        // An empty expiration leaves c10's text as it was, while a null expiration passes this
        // check and is set.
        if (!"".equals(expiration)) {
            c10.setText(expiration);
        }

        view.requestLayout();
        // Posted so it runs after the requestLayout pass. putThumbnail needs the poster's measured
        // width and height, and addButtons divides the measured bar height, both 0 before layout.
        // The getActivity check skips the work if the fragment detached meanwhile.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    ImageView poster = (ImageView) view.findViewById(R.id.details_poster);
                    try {
                        details.getType().getDefaultDataManager().putThumbnail(details, poster.getWidth(), poster.getHeight(), poster);
                    } catch (java.lang.InstantiationException e) {
                        e.printStackTrace();
                    }
                    addButtons(details, buttons);
                }
            }
        });
        c11.setText(mInfoProvider.getUnplayableMessage(details));

        // Expiration and unplayable lines are hidden while the cast controller is visible and
        // shown otherwise; onVisibilityChanged re-runs this check whenever that changes.
        if (getActivity().findViewById(R.id.cast_controller).getVisibility() == View.VISIBLE) {
            c10.setVisibility(View.GONE);
            c11.setVisibility(View.GONE);
        } else {
            c10.setVisibility(View.VISIBLE);
            c11.setVisibility(View.VISIBLE);
        }


        // With a progress bar, c6 is pinned to the parent's end and the bar is filled from the
        // provider's max and current values; without one, c6 sits at the end of the poster.
        // Start/end rules need API 17; older versions use the right-based rules.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) c6.getLayoutParams();
        if (mInfoProvider.shouldShowProgressBar(details)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            progress.setVisibility(View.VISIBLE);
            progress.setMax(mInfoProvider.getMaxProgressValue(details));
            progress.setProgress(mInfoProvider.getCurrentProgressValue(details, currPlayTime));

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.addRule(RelativeLayout.END_OF, R.id.details_poster);
            } else {
                layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.details_poster);
            }
        }
    }

    // Clears the bar and adds buttons by the first matching type, checked in this order:
    // TvRecording, TvAsset, VodBundle, VodAsset. Any other type leaves the bar empty. Disabled
    // buttons are DisappearingButtons and so become GONE, leaving only usable actions visible.
    private void addButtons(final VideoDetails details, final LinearLayout buttonBar) {
        buttonBar.removeAllViews();
        int height = buttonBar.getHeight();
        // A recording plays itself when it is Playable; otherwise both buttons get null and
        // disable themselves.
        if (details instanceof TvRecording) {
            Playable playable;
            if (details instanceof Playable) {
                playable = (Playable) details;
            } else {
                playable = null;
            }
            buttonBar.addView(getPlayButton(details, playable), getButtonLayoutParams(height, MAX_BUTTON_COUNT));
            buttonBar.addView(getResumeButton(details, playable), getButtonLayoutParams(height, MAX_BUTTON_COUNT));
        } else if (details instanceof TvAsset) {
            TvAsset tvProgram = (TvAsset) details;
            Playable channel;
            // The live channel is offered only while the program runs, so a future program gets no
            // usable play button.
            if (tvProgram.isCurrentlyRunning()) {
                channel = tvProgram.getChannel();
            } else {
                channel = null;
            }
            Playable program = null;
            // For an ended program, play and resume use the program itself when catch-up is open
            // now, else its recording if the provider finds a Playable one. For a running program
            // from 20:00 to 21:00 at 20:30, play tunes the channel and restart replays the
            // program. At 21:30 with catch-up, play and resume use the program.
            if (tvProgram.getEndDateTime() < System.currentTimeMillis()) {
                if (tvProgram.isCatchupEnabled(System.currentTimeMillis())) {
                    program = (Playable) tvProgram;
                } else if (recordingsDataManager != null) {
                    TvRecording recorded = mInfoProvider.getRecording(tvProgram);
                    if (recorded instanceof Playable) {
                        program = (Playable) recorded;
                    }
                }
                buttonBar.addView(getPlayButton(details, program), getButtonLayoutParams(height, MAX_BUTTON_COUNT));
                buttonBar.addView(getResumeButton(details, program), getButtonLayoutParams(height, MAX_BUTTON_COUNT));
            } else {
                if (tvProgram.isCurrentlyRunning()) {
                    program = (Playable) tvProgram;
                }
                buttonBar.addView(getPlayButton(details, channel), getButtonLayoutParams(height, MAX_BUTTON_COUNT));
                buttonBar.addView(getRestartButton(details, program), getButtonLayoutParams(height, MAX_BUTTON_COUNT));
            }
            // Every TV program gets a record button; getRecordButton hides it when recording is
            // not possible.
            buttonBar.addView(getRecordButton(details, tvProgram), getButtonLayoutParams(height, MAX_BUTTON_COUNT));

            CommonInfo season = tvProgram.getSeasonObject();
            CommonInfo metadata = tvProgram.getMetadataObject();

            // The sources button prefers the season object and falls back to metadata; with
            // neither, no button is added.
            if (season != null) {
                buttonBar.addView(getSourcesButton(season, tvProgram), getButtonLayoutParams(height, MAX_BUTTON_COUNT));
            } else if (metadata != null) {
                buttonBar.addView(getSourcesButton(metadata, tvProgram), getButtonLayoutParams(height, MAX_BUTTON_COUNT));
            }
        } else if (details instanceof VodBundle) {
            Playable playable = ((VodBundle) details).getPlayable();
            Purchasable purchasable = (Purchasable) details;
            // A purchased bundle plays its own playable. A free unpurchased bundle plays itself as
            // a Playable. Otherwise the rent button replaces play. Resume always uses the bundle's
            // playable.
            if (purchasable.isPurchased()) {
                buttonBar.addView(getPlayButton(details, playable), getButtonLayoutParams(height, MAX_BUTTON_COUNT));
            } else {
                if (purchasable.isFree()) {
                    buttonBar.addView(getPlayButton(details, (Playable) details), getButtonLayoutParams(height, MAX_BUTTON_COUNT));
                } else {
                    buttonBar.addView(getRentButton(purchasable, playable), getButtonLayoutParams(height, MAX_BUTTON_COUNT));
                }
            }
            buttonBar.addView(getResumeButton(details, playable), getButtonLayoutParams(height, MAX_BUTTON_COUNT));
        } else if (details instanceof VodAsset) {
            Playable playable = (Playable) details;
            Playable trailer = ((VodAsset) details).getTrailerPlayable();
            Purchasable purchasable = (Purchasable) details;
            // A free or purchased asset gets play, else rent, followed by resume and trailer, so
            // at most three buttons.
            if (purchasable.isFree() || purchasable.isPurchased()) {
                buttonBar.addView(getPlayButton(details, playable), getButtonLayoutParams(height, MAX_BUTTON_COUNT));
            } else {
                buttonBar.addView(getRentButton(purchasable, playable), getButtonLayoutParams(height, MAX_BUTTON_COUNT));
            }

            buttonBar.addView(getResumeButton(details, playable), getButtonLayoutParams(height, MAX_BUTTON_COUNT));
            buttonBar.addView(getTrailerButton(playable, trailer), getButtonLayoutParams(height, MAX_BUTTON_COUNT));
        }

    }

    // Each button's height is the bar height divided by buttonCount, capped at the fourty_eight_dp
    // dimension. For example, a 240 px bar gives 240 / 4 = 60 px; with a cap of 96 px the result
    // is 60. A bar not laid out yet has height 0, so every button gets height 0. Width always
    // matches the parent.
    private LinearLayout.LayoutParams getButtonLayoutParams(final int barHeight, final int buttonCount) {
        int buttonMaxSize = getResources().getDimensionPixelSize(R.dimen.fourty_eight_dp);
        int buttonSize = barHeight / buttonCount;
        int height = Math.min(buttonSize, buttonMaxSize);
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
    }

    // The label is episodes for a SEASON and sources otherwise. The default tag holds the metadata
    // and the detailed_object tag holds the schedule; onClick reads both. The button is always
    // enabled, so it always shows.
    private Button getSourcesButton(CommonInfo metadata, TvAsset schedule) {
        Button all = new DisappearingButton(getActivity());
        all.setId(R.id.details_all_episodes_btn);
        all.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_details_sources, 0, 0, 0);
        all.setTextSize(14);
        all.setText(metadata.getType() == ItvObjectType.SEASON ? getString(R.string.episodes) : getString(R.string.sources));
        all.setTag(metadata);
        all.setTag(R.id.detailed_object, schedule);
        all.setOnClickListener(this);
        String seasonUri = metadata.getUri();
        boolean hasMoreEpisodes;
        if (EPISODES_BUTTON_FOR_SCHEDULES_ONLY) {
            hasMoreEpisodes = metadata.getType() == ItvObjectType.SEASON && getFragmentManager().findFragmentByTag(seasonUri) != null;
        } else {
            hasMoreEpisodes = getFragmentManager().findFragmentByTag(seasonUri) != null;
        }
        all.setEnabled(true);
        return all;
    }

    private Button getRentButton(Purchasable purchasable, Playable playable) {
        Button rent = new DisappearingButton(getActivity());
        rent.setId(R.id.details_rent_btn);
        rent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_details_rent, 0, 0, 0);
        rent.setTextSize(14);
        rent.setText(R.string.rent_btn);

        // Renting is hidden when purchases are turned off for the whole app, the item is
        // restricted, or the provider denies the platform for the playable. The rent button sets
        // no playback_position tag, so onClick falls back to -1.
        if (!ItvEdgeManager.PURCHASE_ALLOWED || ((CommonInfo) purchasable).isRestricted()
                || (mInfoProvider.isPlaybackPlatformDenied(playable))) {
            rent.setEnabled(false);
        } else {
            rent.setEnabled(true);
            rent.setTag(R.id.detailed_object, purchasable);
            rent.setTag(R.id.playback_object, purchasable);
            rent.setOnClickListener(this);
        }
        return rent;
    }

    // A TvChannel is labeled watch_btn; any other playable gets play_btn. A recording that is
    // still a task is disabled outright. Otherwise the button is enabled only with a non-null,
    // technically playable target and unrestricted details. Position 0 starts from the beginning.
    private Button getPlayButton(final VideoDetails details, final Playable playable) {

        Button watch = new DisappearingButton(getActivity());
        watch.setId(R.id.details_play_btn);
        watch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_details_play, 0, 0, 0);
        watch.setTextSize(14);
        if (playable instanceof TvChannel) {
            watch.setText(R.string.watch_btn);
        } else if (playable instanceof Purchasable && !((Purchasable) playable).isPurchased()
                && !(((Purchasable) playable).isFree())) {
            watch.setText(R.string.play_btn);
        } else {
            watch.setText(R.string.play_btn);
        }

        if (details instanceof TvRecording && ((TvRecording) details).isTask()) {
            watch.setEnabled(false);
        } else {
            // detailed_object is tagged even when the button ends up disabled.
            watch.setTag(R.id.detailed_object, details);
            if (playable != null && isTechnicallyPlayable(playable)) {
                watch.setEnabled(true);
                watch.setTag(R.id.playback_position, 0);
                watch.setTag(R.id.playback_object, playable);
                watch.setOnClickListener(this);
                if (details.isRestricted()) {
                    watch.setEnabled(false);
                }
            } else {
                watch.setEnabled(false);
            }
        }
        return watch;
    }


    // Like play, but it also needs a saved position above 0. It tags position -1 rather than the 0
    // used by play and restart, which is also the value onClick uses when no position tag exists.
    private Button getResumeButton(final VideoDetails details, final Playable playable) {
        Button resume = new DisappearingButton(getActivity());
        resume.setId(R.id.details_resume_btn);
        resume.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_details_continue, 0, 0, 0);
        resume.setText(R.string.resume_btn);
        resume.setTextSize(14);

        if (details instanceof TvRecording && ((TvRecording) details).isTask()) {
            resume.setEnabled(false);
        } else {
            resume.setTag(R.id.detailed_object, details);
            if (playable != null && isTechnicallyPlayable(playable) && playable.getPosition() > 0) {
                resume.setEnabled(true);
                resume.setTag(R.id.playback_position, -1);
                resume.setTag(R.id.playback_object, playable);
                resume.setOnClickListener(this);
                if (details.isRestricted()) {
                    resume.setEnabled(false);
                }
            } else {
                resume.setEnabled(false);
            }
        }


        return resume;
    }

    // Restart is possible only for a TvProgram whose isRestartEnabled is true, with a playable
    // that passes the technical check and unrestricted details. It starts at position 0.
    // addButtons passes a non-null playable here only for a running program.
    private Button getRestartButton(final VideoDetails details, final Playable playable) {
        Button restart = new DisappearingButton(getActivity());
        restart.setId(R.id.details_restart_btn);
        restart.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_details_restart, 0, 0, 0);
        restart.setText(R.string.restart_btn);
        restart.setTextSize(14);


        if (details instanceof TvRecording && ((TvRecording) details).isTask()) {
            restart.setEnabled(false);
        } else {
            boolean restartable = false;
            if (details instanceof TvProgram) {
                restartable = ((TvProgram) details).isRestartEnabled();
            }
            restart.setTag(R.id.detailed_object, details);
            if (playable != null && isTechnicallyPlayable(playable) && restartable) {
                restart.setEnabled(true);
                restart.setTag(R.id.playback_position, 0);
                restart.setTag(R.id.playback_object, playable);
                restart.setOnClickListener(this);
                if (details.isRestricted()) {
                    restart.setEnabled(false);
                }
            } else {
                restart.setEnabled(false);
            }
        }
        return restart;
    }

    // The first argument is the main asset, not the trailer. Platform denial, restriction and the
    // task check use the asset, while the technical check uses the trailer.
    private Button getTrailerButton(final Playable details, final Playable playable) {
        Button trailer = new DisappearingButton(getActivity());
        trailer.setId(R.id.details_trailer_btn);
        trailer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_details_trailer, 0, 0, 0);
        trailer.setText(R.string.trailer);
        trailer.setTextSize(14);

        if (details instanceof TvRecording && ((TvRecording) details).isTask()) {
            trailer.setEnabled(false);
        } else {
            trailer.setTag(R.id.detailed_object, details);
            if (playable != null && isTechnicallyPlayable(playable) && !mInfoProvider.isPlaybackPlatformDenied(details)) {
                trailer.setEnabled(true);
                trailer.setTag(R.id.playback_position, 0);
                trailer.setTag(R.id.playback_object, playable);
                trailer.setOnClickListener(this);
                if (details.isRestricted()) {
                    trailer.setEnabled(false);
                }
            } else {
                trailer.setEnabled(false);
            }
        }
        return trailer;
    }

    // Disabled, and so hidden, when there is no recordings manager, the program is not recordable,
    // or the check throws. Otherwise setRecordButtonStatus styles it and sets enabled from the end
    // time, and restriction can still disable it. Clicks open the schedules screen for the
    // detailed_object tag.
    private Button getRecordButton(VideoDetails details, TvProgram program) {
        Button record = new DisappearingButton(getActivity());
        record.setId(R.id.details_record_btn);
        record.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_details_rec, 0, 0, 0);
        record.setText(R.string.record);
        record.setTextSize(14);
        record.setTag(R.id.detailed_object, details);

        try {
            if (recordingsDataManager == null || !recordingsDataManager.isRecordable(program)) {
                record.setEnabled(false);
            } else {
                setRecordButtonStatus(record, program);
                record.setOnClickListener(this);
                if (details.isRestricted()) {
                    record.setEnabled(false);
                }
            }
        } catch (java.lang.InstantiationException e) {
            record.setEnabled(false);
        }

        return record;
    }

    // Maps the program's scheduled state to icon, text color, label and background. Each recording
    // state shows the cancel_recording label on the red background, and UNSCHEDULED shows the
    // record label on the normal one. Any other state leaves the label null and keeps the current
    // icon and color. It returns the state, or null when there is no manager or no program.
    private Task setRecordButtonStatus(Button recButton, TvProgram details) throws java.lang.InstantiationException {
        int recBacground = R.drawable.btn_minerva;
        int recBtnColor;
        int compoundDrawable;
        String recString = null;
        Resources.Theme theme = null;

        // Read before setBackgroundResource because a new background drawable can replace the
        // view's padding with its own. The right padding is put back on both sides, with vertical
        // padding 0.
        int padding = recButton.getPaddingRight();

        if (recordingsDataManager != null) {
            if (details != null) {
                if (getActivity() != null) {
                    theme = getActivity().getTheme();
                }
                Task scheduledState = recordingsDataManager.getScheduledState(details);
                recBtnColor = -1;
                compoundDrawable = -1;
                switch (scheduledState) {
                    case CONFLICTING_RECORDING:
                        compoundDrawable = R.drawable.ic_details_war_rec;
                        recBtnColor = R.color.button_red_text_color;
                        recString = getActivity().getString(R.string.cancel_recording);
                        recBacground = R.drawable.btn_minerva_red;
                        break;
                    case SERIES_RECORDING:
                        compoundDrawable = R.drawable.ic_details_ser_rec;
                        recBtnColor = R.color.button_red_text_color;
                        recString = getActivity().getString(R.string.cancel_recording);
                        recBacground = R.drawable.btn_minerva_red;
                        break;
                    case SERIES_RECORDING_DISABLED:
                        compoundDrawable = R.drawable.ic_details_ser_rec;
                        recBtnColor = R.color.button_red_text_color;
                        recString = getActivity().getString(R.string.cancel_recording);
                        compoundDrawable = R.drawable.ic_details_ser_rec;
                        recBacground = R.drawable.btn_minerva_red;
                        break;
                    case SINGLE_RECORDING:
                        compoundDrawable = R.drawable.ic_details_single_rec;
                        recBtnColor = R.color.button_red_text_color;
                        recString = getActivity().getString(R.string.cancel_recording);
                        recBacground = R.drawable.btn_minerva_red;
                        break;
                    case SINGLE_RECORDING_DISABLED:
                        recBtnColor = R.color.button_red_text_color;
                        compoundDrawable = R.drawable.ic_details_single_rec;
                        recString = getActivity().getString(R.string.cancel_recording);
                        recBacground = R.drawable.btn_minerva_red;
                        break;
                    case UNSCHEDULED:
                        compoundDrawable = R.drawable.ic_details_rec;
                        recBtnColor = -1;
                        recString = getActivity().getString(R.string.record);
                        recBacground = R.drawable.btn_minerva;
                        break;
                    default:
                        recBtnColor = -1;
                        compoundDrawable = -1;
                }

                // Resource ids are positive, so -1 means "keep the current value". The themed
                // getColorStateList overload exists only from API 23.
                if (recBtnColor > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        recButton.setTextColor(getResources().getColorStateList(recBtnColor, theme));
                    } else {
                        recButton.setTextColor(getResources().getColorStateList(recBtnColor));
                    }
                }

                if (compoundDrawable > 0) {
                    recButton.setCompoundDrawablesWithIntrinsicBounds(compoundDrawable, 0, 0, 0);
                }

                recButton.setText(recString);
                recButton.setBackgroundResource(recBacground);
                // The default tag is set to the program; onClick uses the separate detailed_object
                // tag.
                recButton.setTag(details);
                recButton.setPadding(padding, 0, padding, 0);
            /* enable only if the current program has still not ended */
                recButton.setEnabled(details.getEndDateTime() > System.currentTimeMillis());

                return scheduledState;
            }
        } else {
            recButton.setEnabled(false);
        }
        return null;
    }

    // For a technically playable item: free and unpurchased runs Purchase at once; paid and
    // unpurchased goes through the PIN dialog when the session requires a PIN, else the provider's
    // buy prompt; purchased and free re-runs Purchase to resolve the playable. onClick, the one
    // caller here, passes only unpurchased items.
    private void purchaseAndPlay(final Purchasable details, final int position) {
        Playable playable = (Playable) details;
        if (isTechnicallyPlayable(playable)) {
            if (details.isFree() && !(details.isPurchased())) {
                new Purchase(position).exec(details);
            } else if (!details.isPurchased()) {
                if (sessionDataManager.isPinRequired() && !details.isFree()) {

                    showPinPurchaseDialog(details, position);

                } else {
                    promptPurchase(details, position);
                }
            } else if (details.isFree()) {
                new Purchase(position).exec(details);
            }
        } else {
            // For a non-playable item, a video_not_hls dialog comes first. OK goes on to the PIN
            // dialog when one is required, otherwise straight to Purchase without a free check.
            // Cancel just dismisses.
            final AlertDialog notHLS = new AlertDialog.Builder(getActivity()).create();
            notHLS.setTitle("");
            notHLS.setMessage(getActivity().getResources().getString(R.string.video_not_hls));
            notHLS.setButton(DialogInterface.BUTTON_POSITIVE,
                    getActivity().getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (sessionDataManager.isPinRequired()) {
                                showPinPurchaseDialog(details, position);
                            } else {
                                new Purchase(position).exec(details);
                            }
                            notHLS.dismiss();
                        }
                    }
            );
            notHLS.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    getActivity().getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
            notHLS.show();
        }
    }

    // The provider builds the dialog; only the positive button starts a Purchase, and any other
    // button does nothing here.
    private void promptPurchase(final Purchasable details, final int position) {
        mInfoProvider.createBuyPromptDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    new Purchase(position).exec(new Purchasable[]{details});
                }
            }
        }, getActivity());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.details_all_episodes_btn:
                CommonInfo source = (CommonInfo) v.getTag();
                CommonInfo schedule = (CommonInfo) v.getTag(R.id.detailed_object);
                try {
                    String title = source.getType() == ItvObjectType.SEASON ? getString(R.string.episodes) : getString(R.string.sources);
                    // The title matches the button's own label. The new fragment is registered
                    // under the source URI, the same tag getSourcesButton looks up.
                    MultipleSourcesFragment fragment = (MultipleSourcesFragment) ItvFragment.newInstance(MultipleSourcesFragment.class, source).setActionBarTitle(title);
                    fragment.setSelected(schedule);
                    getMainActivity().presentNewFragment(fragment, source.getUri());
                } catch (FragmentDetachedException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.details_play_btn:
            case R.id.details_rent_btn:
            case R.id.details_restart_btn:
            case R.id.details_resume_btn:
            case R.id.details_trailer_btn:
                VideoDetails details = (VideoDetails) v.getTag(R.id.detailed_object);
                CommonInfo playable = (CommonInfo) v.getTag(R.id.playback_object);
                // Buttons without a position tag, such as rent, fall back to -1.
                Integer position = (Integer) v.getTag(R.id.playback_position);
                if (position == null) {
                    position = -1;
                }
                // A purchasable playback target whose details are not yet purchased goes through
                // the purchase flow; everything else plays directly.
                if (playable instanceof Purchasable && !((Purchasable) details).isPurchased()) {
                    purchaseAndPlay((Purchasable) details, position);
                } else {
                    // Bundles play their first content item, or null when the bundle is empty,
                    // instead of the tagged playable.
                    if (details instanceof VodBundle) {
                        playable = null;
                        List<CommonInfo> assetList = ((VodBundle) details).getContents();
                        if (!assetList.isEmpty()) {
                            playable = assetList.get(0);
                        }
                    }
                    try {
                        getMainActivity().startPlaybackOf(playable, false, position);
                    } catch (FragmentDetachedException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.details_record_btn:
                showSchedulesFragment(v);
                break;
        }
    }

    private void showSchedulesFragment(View v) {
        // The detailed_object tag holds the details, cast here to TvProgram; addButtons creates
        // record buttons only in its TvAsset branch.
        TvProgram program = (TvProgram) v.getTag(R.id.detailed_object);

        try {
            getMainActivity().presentNewFragment(ItvFragment.newInstance(SchedulesFragment.class, program));
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    // Ties visibility to the enabled state, so every setEnabled(false) in the builders also
    // removes the button from the layout. The look comes from the disappearingButtonStyle theme
    // attribute.
    private static class DisappearingButton extends Button {
        public DisappearingButton(Context context) {
            super(context, null, R.attr.disappearingButtonStyle);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            setVisibility(enabled ? VISIBLE : GONE);
        }
    }

    // Loads the VideoDetails for the parent object through the edge manager and presents them.
    private class PresentDetails extends VideoDetailsTask {
        protected PresentDetails() {
            super(DetailsFragment.this.edgeManager);
        }


        @Override
        protected void onPreExecute() {
            // Refetches the provider and gives it the activity's current companion device, so the
            // playability checks in the buttons match the device in use.
            mInfoProvider = sessionDataManager.getInfoProvider();
            mInfoProvider.setCompanionDevice(((MainActivity) getActivity()).getCompanionDevice());
        }

        @Override
        protected void onPostExecute(VideoDetails details) {
            // A missing view drops the result. The first result inflates the stub with
            // phone_details; later ones reuse the view already inflated. Loading is set INVISIBLE,
            // not GONE, so it keeps its space in the layout.
            View fragment = getView();
            if (fragment != null) {
                ItvLog.d(TAG, "got " + details.toString());

                View detailed = fragment.findViewById(R.id.details_loaded);

                if (detailed instanceof ViewStub) {
                    ((ViewStub) detailed).setLayoutResource(R.layout.phone_details);
                    detailed = ((ViewStub) detailed).inflate();

                }

                displayDetails(details, detailed);
                fragment.findViewById(R.id.details_loaded).setVisibility(View.VISIBLE);
                fragment.findViewById(R.id.details_loading).setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                onCommError();
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }


    }


    // Purchases, or for owned items just resolves, one Purchasable. Its result is the asset used
    // for analytics and checks. The playable field is what actually plays, and for a bundle that
    // is the first content item. error keeps an EdgeCommException for onCancelled, and mPosition
    // is the start position passed to playback.
    private class Purchase extends ParallelTask<Purchasable, Void, Playable> {
        ProgressDialog pd;
        EdgeCommException error = null;
        Playable playable = null;
        private final int mPosition;

        Purchase(int position) {
            mPosition = position;
        }

        @Override
        public void onPreExecute() {
            // Shows an indeterminate progress dialog that the user can cancel.
            pd = ProgressDialog.show(
                    getActivity(),
                    null,
                    getActivity().getText(R.string.purchase_dialog_message),
                    true,
                    true
            );

        }

        /**
         * Only params[0] is used. An owned item skips the purchase call; otherwise
         * manager.purchase returns the details. An EdgeCommException is stored and cancels the
         * task. An IOException cancels it with no stored error, so onCancelled reports it through
         * onCommError. An InstantiationException is only logged, and the task returns what it had.
         * A null manager or item returns null without cancelling.
         */
        @Override
        protected Playable doInBackground(Purchasable... params) {
            Playable playable = null;
            Purchasable purchasable = params[0];
            try {
                VodDataManager manager = vodDataManager;
                if (manager != null && purchasable != null) {
                    if (purchasable.isPurchased()) {
                        this.playable = getPlayable((VideoDetails) purchasable, manager);
                        playable = (Playable) purchasable;
                    } else {
                        VideoDetails asset = manager.purchase(purchasable);
                        this.playable = getPlayable(asset, manager);
                        playable = (Playable) asset;
                    }
                } else {
                    this.playable = null;
                }
            } catch (EdgeCommException e) {
                ItvLog.w(TAG, e.toString());
                e.printStackTrace();
                error = e;
                cancel(true);
            } catch (IOException e) {
                ItvLog.w(TAG, e.toString());
                cancel(true);
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
            return playable;
        }

        /**
         * For a bundle, fetches the details of its first content item and keeps them only if
         * Playable; an empty bundle gives null. Any other Playable returns itself, and anything
         * else returns null.
         */
        private Playable getPlayable(VideoDetails details, VodDataManager manager) throws EdgeCommException, java.lang.InstantiationException, IOException {
            Playable result;
            if (details != null && manager != null) {
                result = null;
                if (details instanceof VodBundle) {
                    List<CommonInfo> assetList = ((VodBundle) details).getContents();
                    if (!assetList.isEmpty()) {
                        CommonInfo firstAsset = assetList.get(0);
                        VideoDetails assetDetails = manager.get(firstAsset);
                        if (assetDetails instanceof Playable) {
                            result = (Playable) assetDetails;
                        }
                    }
                } else if (details instanceof Playable) {
                    result = (Playable) details;
                }
            } else {
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Playable asset) {
            pd.dismiss();
            MainActivity mainActivity = (MainActivity) getActivity();
            if (asset != null && mainActivity != null) {
                mainActivity.getAnalyticsListener().onVodPurchase(asset);
                if (sessionDataManager.hasPlayback()) {
                    mainActivity.startPlaybackOf(playable, false, mPosition);
                }
                if (mainActivity.isConnectedOrConnectingToGoogleCast()
                        || !isTechnicallyPlayable(asset)
                        || mainActivity.getCompanionScreenType() != CompanionScreenType.LOCAL) {
                    refresh();
                }
            }
        }

        @Override
        protected void onCancelled(Playable param) {
            pd.dismiss();
            // A stored error with return code 1304 shows the limit_exceeded toast. Every other
            // cancellation, including an IOException with no stored error, goes to onCommError.
            if (error != null && error.getError() != null && error.getError().getReturnCode() == 1304) {
                Toast.makeText(getActivity(), R.string.limit_exceeded, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    onCommError();
                } catch (FragmentDetachedException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        }

    }
}
