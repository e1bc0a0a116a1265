package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsMediaController;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;

import java.util.ArrayList;

/**
 * The Class MseScroller.
 */
public class MseScroller extends RelativeLayout implements View.OnClickListener {
	
	/** The player. */
	private MinervaPlayer player;
	
	/** The button. */
	private View mButton;
	
	/** The scroller. */
	private LinearLayout mScroller;
	
	/** The devices bin. */
	private ArrayList<View> mDevicesBin;
	
	/** The visibility listener. */
	private HlsMediaController.OnVisibilityChangeListener mVisibilityListener;
	
	/** The shown. */
	private boolean mShown;

	/**
	 * Instantiates a new mse scroller.
	 *
	 * @param context the context
	 */
	public MseScroller(Context context) {
		super(context);
		initMseScroller(context);
	}

	/**
	 * Inits the mse scroller.
	 *
	 * @param context the context
	 */
	private void initMseScroller(Context context) {
		mDevicesBin = new ArrayList<>();
	}

	/**
	 * Instantiates a new mse scroller.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public MseScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMseScroller(context);
	}

	/**
	 * Instantiates a new mse scroller.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 * @param defStyle the def style
	 */
	public MseScroller(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initMseScroller(context);
	}

	/**
	 * Sets the on visibility change listener.
	 *
	 * @param listener the new on visibility change listener
	 */
	public void setOnVisibilityChangeListener(HlsMediaController.OnVisibilityChangeListener listener) {
		mVisibilityListener = listener;
	}

	/**
	 * Sets the player.
	 *
	 * @param p the new player
	 */
	public void setPlayer(MinervaPlayer p) {
		player = p;
	}

	/**
	 * Show.
	 *
	 * @param devices the devices
	 */
	public void show(ArrayList<ItvScreenDevice> devices) {
		// mShown is set first because isShown() reports it rather than the real visibility.
		mShown = true;
		setDevices(devices);
		showMseList();
		setVisibility(VISIBLE);
		// Raises this view above its siblings so the list is not covered.
		getParent().bringChildToFront(this);
		if (mVisibilityListener != null) {
			mVisibilityListener.onVisibilityChange(View.VISIBLE);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// These children come from the inflated content, so they are looked up on attach; show()
		// and hide() rely on them being set.
		mButton = findViewById(R.id.mse_toggle);
		mButton.setOnClickListener(this);
		mScroller = (LinearLayout) findViewById(R.id.mse_scroller);
	}

	/* (non-Javadoc)
	 * @see android.view.View#isShown()
	 */
	@Override
	public boolean isShown() {
		// Reflects only show() and hide() calls. A hide caused by setEnabled(false) leaves it
		// unchanged.
		return mShown;
	}

	/**
	 * Hide.
	 */
	public void hide() {
		mShown = false;
		clearDevices();
		// The view becomes INVISIBLE, but the listener is told GONE.
		setVisibility(INVISIBLE);
		if (mVisibilityListener != null) {
			mVisibilityListener.onVisibilityChange(View.GONE);
		}
	}

	/**
	 * Sets the devices.
	 *
	 * @param devices the new devices
	 */
	private void setDevices(ArrayList<ItvScreenDevice> devices) {
		for (ItvScreenDevice device : devices) {
			mScroller.addView(getDeviceView(device));
		}
	}

	/**
	 * Clear devices.
	 */
	private void clearDevices() {
		// Removed rows go to the bin so getDeviceView can reuse them.
		while (mScroller.getChildCount() > 0) {
			View child = mScroller.getChildAt(0);
			mDevicesBin.add(child);
			mScroller.removeView(child);
		}
	}

	/**
	 * Gets the device view.
	 *
	 * @param device the device
	 * @return the device view
	 */
	private View getDeviceView(ItvScreenDevice device) {
		View result;
		// New rows get the click listener once; recycled rows already have it.
		if (mDevicesBin.isEmpty()) {
			result = LayoutInflater.from(getContext()).inflate(R.layout.mse_device, mScroller, false);
			result.setOnClickListener(this);
		} else {
			// Rows are reused in the order they were removed.
			result = mDevicesBin.remove(0);
		}
		// A recycled row already showing an equal device is not rebound.
		if (!device.equals(result.getTag())) {
			((ImageView) result.findViewById(R.id.mse_device_icon)).setImageResource(device.getPushIconRes());
			((TextView) result.findViewById(R.id.mse_device_name)).setText(device.getName());
			result.setTag(device);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see android.view.View#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// Hiding happens while still enabled so the exit animation runs. Once disabled,
		// setVisibility does nothing.
		if (!enabled) setVisibility(View.GONE);
		super.setEnabled(enabled);
	}

	/* (non-Javadoc)
	 * @see android.view.View#setVisibility(int)
	 */
	@Override
	public void setVisibility(int visibility) {
		// While disabled, every visibility change is ignored.
		if (isEnabled()) {
			// VISIBLE slides in from the right; INVISIBLE and GONE both slide out to the right.
			int animRes = (visibility == VISIBLE)
					? R.anim.fragment_enter_from_right
					: R.anim.fragment_exit_to_right ;
			Animation animation = AnimationUtils.loadAnimation(getContext(), animRes);
			super.setVisibility(visibility);
			super.startAnimation(animation);
		}
	}

	/**
	 * Show mse list.
	 */
	private void showMseList() {
		TextView title = (TextView) mButton.findViewById(R.id.mse_device_name);
		title.setText(R.string.mse_list_phone_title);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		mScroller.setVisibility(VISIBLE);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (player != null) {
			// Clicks on views with no device tag do nothing.
			ItvScreenDevice device = (ItvScreenDevice) v.getTag();
			if (device != null) {
				try {
					// The current playable is pulled from the local player and pushed to the
					// device at the same position. If either exception occurs, nothing is sent.
					ItvPlayableObject playable = player.pullPlayable();
					StbManager.getInstance().sendPushCommand(device, playable, playable.getPosition());
				} catch (InstantiationException | StbManager.DeviceNotFoundException ignore) {
				}
			}
		}
	}
}
