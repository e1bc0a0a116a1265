/*
 * Shows a remote-control keypad for the set-top box given as the fragment's parent object and
 * forwards each key press to it. onCreateView builds the black frame and sets the size-control
 * icon from the fullscreen state. getContentView inflates the RemoteControlLayout and registers
 * this fragment as its listener. onRCKeyPressed then translates the pressed key through the
 * application's key mapper and sends it through the StbManager singleton. No state is saved or
 * restored.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.App;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlLayout;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;

public class RemoteControlFragment extends ItvFragment<ItvScreenDevice> implements RemoteControlLayout.RCListener{

	/** The logging tag */
	private final static String TAG = RemoteControlFragment.class.getSimpleName();

	@Override
	public Bundle saveSettings() {
		return null;
	}

	@Override
	public void restoreState(Bundle oState) {}
	
	@Override
	public View onCreateView(LayoutInflater oInflater, ViewGroup oParent, Bundle oSavedInstanceState) {
		FragmentLayout oFragment = (FragmentLayout)oInflater.inflate(R.layout.remote_fragment, oParent, false);
		oFragment.setBackgroundColor(Color.BLACK);
		
		try {
			// The icon is "dn" when fullscreen and "up" otherwise. If isFullscreen throws because
			// the fragment is detached, the icon is left as inflated and the frame is still
			// returned.
			if( isFullscreen() )
				((ImageView)oFragment.findViewById( R.id.remote_size_controller )).setImageResource(R.drawable.btn_fullscreen_dn);
			else
				((ImageView)oFragment.findViewById( R.id.remote_size_controller )).setImageResource(R.drawable.btn_fullscreen_up);
		} catch (FragmentDetachedException e) {
			ItvLog.e(TAG, e.getMessage());
		}
		
		return oFragment;
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// When the fragment is detached, the failure is only logged and up navigation stays as
			// it was.
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (FragmentDetachedException e1) {
			ItvLog.e(TAG, e1.toString());
		}
	}

	@Override
	public ItvFragmentType getType() {
		return ItvFragmentType.REMOTE;
	}

	@Override
	public Bundle saveState() {
		return null;
	}

	@Override
	public View getContentView(ViewGroup oParent) {
		RemoteControlLayout oRemote = (RemoteControlLayout)LayoutInflater.from(getActivity()).inflate( R.layout.remote_control, oParent, false );
		// Without this registration the layout's key presses never reach onRCKeyPressed.
		oRemote.setRCLister( this );
		return oRemote;
	}

	@Override
	public View getTitleView(ViewGroup oParent) {return null;}

	@Override
	public void onRCKeyPressed(RemoteControlLayout.RCListener.Keys oPressedKey) {
		ItvLog.d(TAG, oPressedKey.toString());
		
		// Needs an attached activity. A key the mapper returns null for, or a fragment without a
		// device, sends nothing.
		ItvScreenRemoteKey oKey = ((App)getActivity().getApplication()).remoteContorlKeysMapper.getRemoteKey(oPressedKey);
		ItvScreenDevice oStb = getParentObject();
		
		ItvLog.d(TAG, oKey + " " + oStb);
		if( oKey != null && oStb != null ){
			try {
				// Send failures are swallowed: a missing device and an
				// InstantiationException are only logged, so the user sees nothing.
				StbManager.getInstance().sendKeyCommand(oStb, oKey);
			} catch (StbManager.DeviceNotFoundException e) {
				ItvLog.d(TAG, e.getDevice() + " not found");
			} catch (java.lang.InstantiationException e1) {
				ItvLog.e(TAG, e1.toString());
			}
		}
	}
}
