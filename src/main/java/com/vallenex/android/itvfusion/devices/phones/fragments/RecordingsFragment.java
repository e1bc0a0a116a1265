/*
 * Lists recordings as expandable groups sorted by the category stored on the shared
 * ItvRecordingsRoot, with controls to expand, remove, enable and open details. getContentView
 * loads all recordings for the current time and expands them into child lists. It then sorts a
 * copy of the groups and hands both lists to RecordingsAdapter. Remove and enable requests go to
 * the RecordingsDataManager while a blocking progress dialog is shown. Its later data-change
 * callback refreshes the list and decides when that dialog closes and whether an error is shown.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.UIRecItem;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.RecordingsAdapter;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.remotescheduler.ItvRecordingsRoot;
import com.vallenex.android.remotescheduler.RSUser;
import com.vallenex.android.remotescheduler.RecTask;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Calendar;

public class RecordingsFragment extends ItvFragment<ItvRecordingsRoot> {
    private static final String TAG = RecordingsFragment.class.getSimpleName();

    private ExpandableListView expandbleList;
    /**
     * Read once from the parent root in onCreateView; it decides the sort order for every later
     * sortAfterListReorder call.
     */
    private ItvRecordingsRoot.SortCategories sortType;
    private RecordingsAdapter adapter;
    private ArrayList<UIRecItem> groups;
    private ArrayList<ArrayList<UIRecItem>> children;
    /**
     * At most one blocking progress dialog exists at a time. It is set by showProgressDialog and
     * cleared when it is dismissed or taken over by notifyDataChanged.
     */
    private ProgressDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The sort type must already be set on the parent root, as the categories screen does
        // before opening this fragment.
        sortType = getParentObject().getSortType();
        FragmentLayout recordingsFragment = (FragmentLayout) inflater.inflate(R.layout.recordings, container, false);
        recordingsFragment.setBackgroundColor(brandingDataManager.getBackground());

        recordingsFragment.findViewById(R.id.recordings_size_controller).setOnClickListener(sizeChangeClickListener);

        try {
            if (isFullscreen()) {
                ((ImageView) recordingsFragment.findViewById(R.id.recordings_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
            } else {
                ((ImageView) recordingsFragment.findViewById(R.id.recordings_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }

        presentView(recordingsFragment);
        return recordingsFragment;
    }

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
            // Resuming the data manager on start lets it deliver changes to notifyDataChanged
            // while this screen is visible.
            if (recordingsDataManager != null) {
                recordingsDataManager.resume();
            }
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
    public void notifyDataChanged(AbsDataManager manager, CommonInfo root, Exception error) {
        super.notifyDataChanged(manager, root, error);

        // Only exact RecordingsDataManager events are handled. A TvRecording root marks the end of
        // a pending request: the dialog is closed, and a remote-scheduler error is shown only if a
        // dialog was open.
        if (manager.getClass() == RecordingsDataManager.class) {
            ProgressDialog pending = null;
            if (root instanceof TvRecording) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                    if (error instanceof RemoteSchedulerException) {
                        showRSError((RemoteSchedulerException) error);
                    }
                }
            } else {
                pending = dialog;
                dialog = null;
            }
            refresh();
            if (pending != null) {
                dialog = pending;
            }
        }
    }

    /**
     * Shared click handler that the adapter attaches to row controls; the view id decides the
     * action.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.recordings_item_tree:
                    // The tree control's tag holds its group position as an Integer, so the tap
                    // toggles that group open or closed.
                    int pos = (Integer) view.getTag();
                    if (expandbleList.isGroupExpanded(pos)) {
                        expandbleList.collapseGroup(pos);
                    } else {
                        expandbleList.expandGroup(pos);
                    }
                    break;
                case R.id.recordings_item_management_btn:
                    // An enabled item asks for confirmation and is then removed. A disabled item
                    // is enabled at once, and the code requires such items to be RecTask instances
                    // for the cast to succeed.
                    UIRecItem item = (UIRecItem) view.getTag();
                    if (item.isEnabled()) {
                        removeItem(item);
                    } else {
                        showProgressDialog();
                        recordingsDataManager.postEnableRecording((RecTask) item);
                    }
                    break;
            }
        }
    };

    /**
     * Does nothing when the fragment has no activity or a dialog is already showing, so repeated
     * requests share one dialog. The dialog cannot be cancelled by the user and closes only
     * through code.
     */
    private void showProgressDialog() {
        Activity context = getActivity();
        if (context != null && dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setTitle(R.string.purchase_dialog_message);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            // Clears the field on any dismissal, so the next request can open a new dialog.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    RecordingsFragment.this.dialog = null;
                }
            });
            dialog.show();
        }
    }

    /**
     * Shows a generic unhandled-error alert, which can be closed by tapping outside it; nothing is
     * shown when the fragment has no activity.
     */
    private void showRSError(RemoteSchedulerException exception) {
        Activity context = getActivity();
        if (context != null) {
            exception.getService().ordinal();
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle(R.string.error);
            dialogBuilder.setMessage(R.string.recording_unhandled_error);
            dialogBuilder.setPositiveButton(android.R.string.ok, null);
            AlertDialog dialog = dialogBuilder.show();
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Removal happens only after the user confirms with Yes, which shows the progress dialog and
     * posts the request. No just closes the confirmation.
     */
    private void removeItem(final UIRecItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.confirm).setMessage(R.string.remove_recording)
                .setPositiveButton(getActivity().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showProgressDialog();
                                recordingsDataManager.postRemoveItem(item);
                            }
                        })
                .setNegativeButton(getActivity().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sorts a copy, so groups keeps the order getAllRecordings returned. The children are rebuilt
     * from the sorted copy so that groups and children line up in the adapter.
     */
    private void sortAfterListReorder() {
        ArrayList<UIRecItem> recordingsCopy = (ArrayList<UIRecItem>) groups.clone();

        // Every category sorts ascending; the default branch leaves the copy unsorted.
        switch (sortType) {
            case TITLE:
                RecordingsDataManager.sortScheduleGroupsByTitle(recordingsCopy, "asc");
                break;
            case CHANNEL:
                RecordingsDataManager.sortScheduleGroupsByChannel(recordingsCopy, "asc");
                break;
            case DATE:
                RecordingsDataManager.sortScheduleGroupsByDate(recordingsCopy, "asc");
                break;
            case DEVICE:
                RecordingsDataManager.sortScheduleGroupsByDevice(recordingsCopy, "asc");
                break;
            default:
                break;
        }

        children = RecordingsDataManager.expandRecordings(recordingsCopy);
        adapter.changeListsAndNotifyDataSet(recordingsCopy, children);
    }

    /**
     * Returns true only when the details screen was presented. A null item or a detached fragment
     * gives false, which lets group clicks fall back to the list's default handling.
     */
    private boolean openDetails(UIRecItem recItem) {
        if (recItem != null) {
            try {
                DetailsFragment fragment = ItvFragment.newInstance(DetailsFragment.class, recItem);
                fragment.setActionBarTitle(getString(R.string.details));
                getMainActivity().presentNewFragment(fragment);
                return true;
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
        return false;
    }

    @Override
    public View getContentView(ViewGroup parent) throws java.lang.InstantiationException {
        FrameLayout recordingsContent = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.recordings_content, parent, false);
        expandbleList = (ExpandableListView) recordingsContent.findViewById(android.R.id.list);
        TextView emptyView = new TextView(getActivity());
        emptyView.setText("Empty recordings list");
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        expandbleList.setEmptyView(emptyView);
        expandbleList.setDividerHeight(2);
        expandbleList.setGroupIndicator(null);
        expandbleList.setChildIndicator(null);
        expandbleList.setClickable(false);
        // A group opens details only at scheduler API level REMOTE_SCHEDULER_20 or higher and when
        // its item is forced to single. In every other case it returns false, so the group expands
        // or collapses as usual.
        expandbleList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int position, long id) {
                final UIRecItem recItem = (UIRecItem) view.getTag();
                return recItem != null && recordingsDataManager.getApiLevel() >= RSUser.REMOTE_SCHEDULER_20
                        && recItem.isForcedToSingle() ? openDetails(recItem) : false;
            }
        });
        // Child rows open details only at the same API level; below it, no child click listener is
        // set.
        if (recordingsDataManager.getApiLevel() >= RSUser.REMOTE_SCHEDULER_20) {
            expandbleList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                    final UIRecItem recItem = (UIRecItem) view.getTag();
                    if (recItem == null) {
                        return false;
                    }
                    openDetails(recItem);
                    return true;
                }
            });
        }

        // Recordings are fetched relative to the current time in milliseconds, and each group is
        // expanded into its child list.
        long currDate = Calendar.getInstance().getTimeInMillis();
        groups = recordingsDataManager.getAllRecordings(currDate);
        children = RecordingsDataManager.expandRecordings(groups);

        adapter = new RecordingsAdapter(getActivity(), groups, children, listener, brandingDataManager);
        expandbleList.setAdapter(adapter);
        // The layout's own empty view is the one used when the list has no groups.
        expandbleList.setEmptyView(recordingsContent.findViewById(android.R.id.empty));
        // Applies the stored sort before the view is returned, so the first display is already
        // ordered.
        sortAfterListReorder();
        return recordingsContent;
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
     * Re-reads the recordings at the current time and sorts them into the adapter, which requires
     * getContentView to have created the adapter.
     */
    @Override
    public void refresh() {
        long currDate = Calendar.getInstance().getTimeInMillis();
        groups = recordingsDataManager.getAllRecordings(currDate);
        sortAfterListReorder();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Closes a showing progress dialog; notifyDataChanged takes the dialog aside first when a
        // request is still pending.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
