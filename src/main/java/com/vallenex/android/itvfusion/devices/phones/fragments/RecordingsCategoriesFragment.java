/*
 * Shows the recordings landing screen: a storage-quota bar, an optional increase-quota button and
 * four sort choices. onCreateView binds the quota views and fills them through updateQuota, and
 * refresh calls updateQuota again whenever the RecordingsDataManager reports a change. Picking a
 * sort choice writes the sort type into the shared ItvRecordingsRoot parent object. It then opens
 * RecordingsFragment on that same root, which reads the sort type back when it builds its view.
 * The quota views must be bound before updateQuota runs.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.remotescheduler.ItvRecordingsRoot;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.ItvLog;

public class RecordingsCategoriesFragment extends ItvFragment<ItvRecordingsRoot> implements View.OnClickListener {
    private static final String TAG = RecordingsCategoriesFragment.class.getSimpleName();

    /**
     * Format string resource that getQuotaString fills with the quota values, using the short hour
     * and minute units.
     */
    private static final int QUOTA_STRING_RES = R.string.ndvr_values;
    private View quotaView;
    private TextView quotaValues;
    private ProgressBar quotaProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds quotaView, quotaValues and quotaProgress before the first updateQuota call, which
        // writes to them. It also wires the size toggle and sets its icon from the fullscreen
        // state.
        FragmentLayout recordingsFragment = (FragmentLayout) inflater.inflate(R.layout.recordings_categories, container, false);
        recordingsFragment.setBackgroundColor(brandingDataManager.getBackground());

        quotaView = recordingsFragment.findViewById(R.id.quota);
        quotaValues = (TextView) recordingsFragment.findViewById(R.id.ndvr_quota_values);
        quotaProgress = (ProgressBar) recordingsFragment.findViewById(R.id.ndvr_quota_progress);
        recordingsFragment.findViewById(R.id.recordings_size_controller).setOnClickListener(sizeChangeClickListener);
        updateQuota();

        try {
            if (isFullscreen()) {
                ((ImageView) recordingsFragment.findViewById(R.id.recordings_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
            } else {
                ((ImageView) recordingsFragment.findViewById(R.id.recordings_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }
        initIncreaseQuotaBtn(recordingsFragment);

        presentView(recordingsFragment);

        return recordingsFragment;
    }

    /**
     * Inits Increase Quota button visibility and sets click listener.
     */

    private void initIncreaseQuotaBtn(FragmentLayout recordingsFragment) {
        Button increaseQuotaBtn = (Button) recordingsFragment.findViewById(R.id.btn_increase_quota);

        // The button is shown only when the link-out string resource is non-empty; with an empty
        // value it is removed from the layout entirely.
        final String linkOut = getString(R.string.ndvr_increase_quota_linkout);
        if (TextUtils.isEmpty(linkOut)) {
            increaseQuotaBtn.setVisibility(View.GONE);
        } else {
            increaseQuotaBtn.setVisibility(View.VISIBLE);

            increaseQuotaBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(linkOut)) {
                        AppUtils.goToExternalUrl(getActivity(), linkOut, getContext());
                    }
                }
            });
        }
    }

    /**
     * Toggles the fragment between its sizes. A detached fragment only logs the error, so the tap
     * has no effect.
     */
    private View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.toString());
        }
    }

    @Override
    public Bundle saveSettings() {
        return null;
    }

    @Override
    public void restoreState(Bundle state) {
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.RECORDINGS;
    }

    @Override
    public View getContentView(ViewGroup parent) throws java.lang.InstantiationException {
        // Each of the four sort rows routes its clicks to onClick, and their labels take the
        // branding title colour.
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.recordings_categories_content, parent, false);

        layout.findViewById(R.id.recordings_sort_title).setOnClickListener(this);
        layout.findViewById(R.id.recordings_sort_date).setOnClickListener(this);
        layout.findViewById(R.id.recordings_sort_channel).setOnClickListener(this);
        layout.findViewById(R.id.recordings_sort_device).setOnClickListener(this);
        int titleColor = brandingDataManager.getTitleTextColor();
        ((TextView)layout.findViewById(R.id.recordings_sort_title_text)).setTextColor(titleColor);
        ((TextView)layout.findViewById(R.id.recordings_sort_date_text)).setTextColor(titleColor);
        ((TextView)layout.findViewById(R.id.recordings_sort_channel_text)).setTextColor(titleColor);
        ((TextView)layout.findViewById(R.id.recordings_sort_device_text)).setTextColor(titleColor);
        return layout;
    }

    @Override
    public Bundle saveState() {
        return new Bundle();
    }

    @Override
    public View getTitleView(ViewGroup parent) {
        return null;
    }

    /**
     * Maps the tapped row to a sort category and stores it on the shared parent root. A view id
     * that matches none of the four leaves the previous sort type unchanged, but the recordings
     * list still opens.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.recordings_sort_title) {
            getParentObject().setSortType(ItvRecordingsRoot.SortCategories.TITLE);
        } else if (id == R.id.recordings_sort_date) {
            getParentObject().setSortType(ItvRecordingsRoot.SortCategories.DATE);
        } else if (id == R.id.recordings_sort_channel) {
            getParentObject().setSortType(ItvRecordingsRoot.SortCategories.CHANNEL);
        } else if (id == R.id.recordings_sort_device) {
            getParentObject().setSortType(ItvRecordingsRoot.SortCategories.DEVICE);
        }
        try {
            // The new RecordingsFragment receives the same root object, so it sees the sort type
            // just set. The sort type's name is passed alongside the fragment.
            getMainActivity().presentNewFragment(ItvFragment.newInstance(RecordingsFragment.class, getParentObject()).setActionBarTitle(getString(R.string.recordings)), getParentObject().getSortType().toString());
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public void refresh() {
        ItvLog.d(TAG, "View Refreshed");
        super.refresh();
        updateQuota();
    }

    /**
     * Fills the quota bar only when a pair exists, its first value is not negative and the manager
     * reports NDVR. In any other case the quota view keeps whatever visibility it already had.
     */
    private void updateQuota() {
        Pair<Long, Long> quotaPair = recordingsDataManager.getQuotaPair();
        if (quotaPair != null && quotaPair.first >= 0 && recordingsDataManager.hasNDVR()) {
            quotaView.setVisibility(View.VISIBLE);
            quotaValues.setText(recordingsDataManager.getQuotaString(getContext(),
                    QUOTA_STRING_RES,
                    R.string.hour_short,
                    R.string.minute_short));

            // Both values are divided by 60000 before the int cast. For example, first = 7,200,000
            // and second = 1,800,000 give max 120 and progress 30, a quarter-full bar.
            int max = (int) (quotaPair.first / 60000);
            int used = (int) (quotaPair.second / 60000);
            // When both scaled values are zero, they become 1 and 1, so the bar is drawn full
            // instead of using a zero maximum.
            if (max == 0 && used == 0) {
                max = 1;
                used = 1;
            }
            quotaProgress.setMax(max);
            quotaProgress.setProgress(used);
        }
    }

    @Override
    public void notifyDataChanged(AbsDataManager manager, CommonInfo root, Exception error) {
        super.notifyDataChanged(manager, root, error);

        // The exact class must match, so data-change events from other managers, including
        // subclasses, do not trigger a refresh.
        if (manager.getClass() == RecordingsDataManager.class) {
            refresh();
        }
    }
}
