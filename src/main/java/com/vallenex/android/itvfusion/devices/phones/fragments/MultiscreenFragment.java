/*
 * Shows the multiscreen devices as a tappable list and keeps that list in step with screen-change
 * events. getContentView builds the list, fills it from the main activity's device list, and
 * registers the fragment as the StbManager singleton's screen-change listener. Add and remove
 * events edit the list adapter directly, while whole-list updates and companion checks are
 * forwarded to the main activity. Tapping a row makes that row's device the companion device and
 * dismisses the fragment. Adapter events are dropped until getContentView has created the adapter.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.ItvScreenAdapter;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

public class MultiscreenFragment extends ItvFragment<ItvScreenDevice>
        implements AdapterView.OnItemClickListener, OnItvScreenChangeListener {

    private static final String TAG = MultiscreenFragment.class.getSimpleName();

    private ItvScreenAdapter mAdapter;
    private ListView mseList;

    @Override public Bundle saveSettings() {
        return null;
    }

    @Override public void restoreState(Bundle state) {
    }

    /**
     * Inflates the frame layout and tints it with the branding background. It sets the
     * size-controller icon from the current fullscreen state and hands the layout to presentView
     * before returning it. If the fragment is detached, the error is logged and the icon keeps its
     * layout default.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentLayout remoteControlFragment = (FragmentLayout) inflater.inflate(R.layout.remote_fragment, container, false);
        remoteControlFragment.setBackgroundColor(brandingDataManager.getBackground());

        try {
            if (isFullscreen()) {
                ((ImageView) remoteControlFragment.findViewById(R.id.remote_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
            } else {
                ((ImageView) remoteControlFragment.findViewById(R.id.remote_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }

        presentView(remoteControlFragment);
        return remoteControlFragment;
    }

    @Override public void onStart() {
        super.onStart();
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.toString());
        }
    }

    @Override public ItvFragmentType getType() {
        return ItvFragmentType.MULTISCREEN;
    }

    @Override public Bundle saveState() {
        return null;
    }

    /**
     * Builds the device list as a plain ListView whose rows call onItemClick on this fragment. The
     * devices come from the main activity, or from getParentList when the fragment is detached, so
     * the adapter always gets a list to show.
     */
    @Override public View getContentView(ViewGroup parent) throws java.lang.InstantiationException {
        mseList = new ListView(getActivity());
        mseList.setOnItemClickListener(this);

        List<ItvScreenDevice> mseDevices;
        try {
            mseDevices = getMainActivity().getMseDevices();
        } catch (FragmentDetachedException e) {
            // Fall back to the parent list when detached from the activity
            mseDevices = getParentList();
        }

        mAdapter = new ItvScreenAdapter(getActivity(), R.layout.itv_screen, mseDevices, brandingDataManager);
        mseList.setAdapter(mAdapter);
        // Registration happens only when the StbManager singleton exists; otherwise this fragment
        // receives no screen-change callbacks.
        if (StbManager.getInstance() != null) {
            StbManager.getInstance().setOnItvScreenChangeListener(this);
        }
        return mseList;
    }

    @Override public View getTitleView(ViewGroup parent) throws Fragment.InstantiationException {
        return null;
    }

    /**
     * The tapped row's view tag is expected to hold its ItvScreenDevice, which becomes the
     * companion device before the fragment is dismissed.
     */
    @Override public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        try {
            getMainActivity().setCompanionDevice((ItvScreenDevice) v.getTag());
            getMainActivity().dismissFragment();
        } catch (FragmentDetachedException e) {
        }
    }

    /**
     * The null check drops events that arrive before getContentView has built the adapter; the
     * same guard applies to removals.
     */
    @Override public void itvScreenAdded(ItvScreenDevice itvScreen) {
        if (mAdapter != null) {
            ItvLog.d(TAG, "adding " + itvScreen.toString());
            mAdapter.add(itvScreen);
        }
    }

    /**
     * The device is taken out of the visible list first, then passed on so the activity can react
     * to its loss.
     */
    @Override public void itvScreenRemoved(ItvScreenDevice itvScreen) {
        if (mAdapter != null) {
            ItvLog.d(TAG, "removing " + itvScreen.toString());
            mAdapter.remove(itvScreen);
            try {
                getMainActivity().itvScreenRemoved(itvScreen);
            } catch (FragmentDetachedException e) {
            }
        }
    }

    /**
     * The whole new array goes to the activity through two calls, and the adapter here is not
     * refilled.
     */
    @Override public void itvScreenListUpdated(ItvScreenDevice[] list) {
        try {
            getMainActivity().onMultiscreenUpdate(list);
            getMainActivity().mseDevicesUpdated(list);
        } catch (FragmentDetachedException e) {
            e.printStackTrace();
        }
    }

    @Override public void itvScreenAddCompanionDeviceIfPresentedToList() {
        try {
            getMainActivity().changeCompanionDeviceIfNotPresented();
        } catch (FragmentDetachedException e) {
        }
    }
}
