/*
 * initialize must run first: it stores this screen's type, name and customer id in statics, and
 * instantiate refuses to build the manager until the type is set. start then registers the manager
 * as the shared command listener and brings up both communicators, whose threads call
 * onCommandReceived. Each command is posted to the main-thread handler and dispatched by
 * handleCommand, which may add or remove devices or call the player. Outgoing sends resolve the
 * caller's device to its listed instance, let it build the command text and hand it to its
 * communicator. Every access to the device list holds the list's own monitor.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayerCommunicator;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.multiscreen.capabilities.Capability;
import com.vallenex.android.multiscreen.messagefactory.JSONMessageFactory;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * Keeps the list of other screens of the customer, found on the LAN (LocalMseCommunicator) or
 * through the MSCS relay (MscsHttpCommunicator). Incoming protocol 2.0 commands are handled on
 * the main thread and passed to the PlayerCommunicator and the OnItvScreenChangeListener.
 * Outgoing commands are built by the recipient device and queued on its communicator.
 */
public class StbManager implements Singleton, OnCommandReceivedListener {
	private static final String TAG = StbManager.class.getSimpleName();

	/**
	 * Field of "ContentAvailable" holding the URL of the transcoded stream.
	 */
	public static final String PLAYBACK_URL_TAG = "PlaybackURL";

	/**
	 * Set by initialize and read when the manager is constructed: deviceType picks this screen's
	 * device class and deviceName becomes its name. customerId is not read in this class.
	 */
	public static String deviceName;
	public static String customerId;
	public static ItvScreenType deviceType;

	/**
	 * The live manager. Posted work and handleCommand compare themselves against it, so a manager
	 * that was released or replaced stops acting on late commands.
	 */
	private static StbManager mInstance;

	/**
	 * Thrown when a command is addressed to a device that is not in the list.
	 */
	public static class DeviceNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;
		private final ItvScreenDevice mDevice;

		/**
		 * getListedDevice passes a null device here too, in which case the message reads "null not
		 * found".
		 */
		public DeviceNotFoundException(ItvScreenDevice device) {
			super(device + " not found");
			mDevice = device;
		}

		public ItvScreenDevice getDevice() {
			return mDevice;
		}
	}

	/**
	 * STB and iOS screens, created from the Hello type.
	 */
	private static class OtherDevice extends ItvScreenDevice {
		private final ItvScreenType mType;
		private final Capability[] mCapabilities;

		/**
		 * newDevice supplies the capabilities: three or four for an STB, two for any other type.
		 */
		OtherDevice(ItvScreenType type, Capability[] capabilities) {
			mType = type;
			mCapabilities = capabilities;
		}

		@Override
		public ItvScreenType getType() {
			return mType;
		}

		@Override
		public Capability[] getCapabilities() {
			return mCapabilities;
		}

		@Override
		public int getIconRes() {
			// STB gets its own icons and IPAD the tablet ones; every other type that reaches this
			// class falls back to the phone icons. The two methods below repeat the same mapping.
			switch (mType) {
			case STB:
				return R.drawable.mse_stb;
			case IPAD:
				return R.drawable.mse_tablet;
			default:
				return R.drawable.mse_phone;
			}
		}

		@Override
		public int getHighlightedIconRes() {
			switch (mType) {
			case STB:
				return R.drawable.mse_stb_highlighted;
			case IPAD:
				return R.drawable.mse_tablet_highlighted;
			default:
				return R.drawable.mse_phone_highlighted;
			}
		}

		@Override
		public int getActionBarIconRes() {
			switch (mType) {
			case STB:
				return R.drawable.mse_stb_actionbar;
			case IPAD:
				return R.drawable.mse_tablet_actionbar;
			default:
				return R.drawable.mse_phone_actionbar;
			}
		}

		@Override
		public int getPullIconRes() {
			return R.drawable.mse_pull;
		}

		@Override
		public int getPushIconRes() {
			return R.drawable.mse_push;
		}
	}

	private final SessionDataManager mSessionDataManager;
	private final ItvEdgeManager mEdgeManager;
	/**
	 * Bound to the main looper: incoming commands and communicator restarts both run there, and
	 * cleanup drops whatever is still queued.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Source of command ids; see newCommandId.
	 */
	private final Random mRandom = new Random();
	/**
	 * Other screens only. Guarded by its own monitor, since the MSCS read thread reads it.
	 */
	private final ArrayList<ItvScreenDevice> mDevices = new ArrayList<ItvScreenDevice>();
	/**
	 * Built in the constructor from the static identity; addDevice compares each announced device
	 * against it to keep this screen out of the list.
	 */
	private final ItvScreenDevice mThisDevice;

	/**
	 * Starts as the app passed to instantiate and is replaced in start by the application context;
	 * reInstantiate reuses it.
	 */
	private Context mContext;
	/**
	 * Saved by start so reInstantiate can rebuild the MSCS communicator with the same certificate.
	 */
	private int mCertificateRes;
	/**
	 * Receives pushes, pulls, stops, notifications and available content. While it is null, those
	 * commands are parsed and then dropped.
	 */
	private PlayerCommunicator mPlayerCommunicator;
	/**
	 * Told of each device added or removed; cleanup clears it together with the player.
	 */
	private OnItvScreenChangeListener mOnItvScreenChangeListener;

	/**
	 * Called at login. Sets what this screen announces to the others.
	 */
	public static void initialize(Context context, SessionDataManager sessionDataManager, ItvScreenType type, String name) {
		// instantiate checks deviceType and the constructor reads deviceType and deviceName, so
		// this has to run before instantiate.
		deviceType = type;
		deviceName = name;
		customerId = sessionDataManager.getCustomerId();
	}

	public static void instantiate(ItvFusionApp app, SessionDataManager sessionDataManager, ItvEdgeManager edgeManager) throws InstantiationException {
		// Without a type the constructor could not pick this screen's device class, so
		// instantiation fails until initialize has run.
		if (deviceType == null) {
			throw new InstantiationException(TAG + " not initialized");
		}
		mInstance = new StbManager(app, sessionDataManager, edgeManager);
		ItvFusionApp.onSingletonInstantiated(mInstance);
	}

	public static boolean isInstantiated() {
		return mInstance != null;
	}

	public static StbManager getInstance() throws InstantiationException {
		if (mInstance == null) {
			throw new InstantiationException(TAG + " not instantiated");
		}
		return mInstance;
	}

	/**
	 * Stops the communicators and forgets the devices. cleanup() does the work.
	 */
	public static void release() {
		if (mInstance != null) {
			// cleanup runs here only when ItvFusionApp.release returns false; in both cases the
			// static reference is cleared afterwards.
			if (!ItvFusionApp.release(StbManager.class)) {
				mInstance.cleanup();
			}
			mInstance = null;
		}
	}

	/**
	 * @return the Wi-Fi IPv4 address, or null without Wi-Fi
	 */
	public static String getIpAddress(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
		// An address of 0 means none is assigned; a missing WifiManager or connection info is
		// treated the same way.
		if (info == null || info.getIpAddress() == 0) {
			return null;
		}
		// The int holds the address in little-endian order.
		int ip = info.getIpAddress();
		return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
	}

	private StbManager(Context context, SessionDataManager sessionDataManager, ItvEdgeManager edgeManager) {
		mContext = context;
		mSessionDataManager = sessionDataManager;
		mEdgeManager = edgeManager;
		// Only ANDROID_TABLET gives a tablet device; any other type gives a phone.
		mThisDevice = deviceType == ItvScreenType.ANDROID_TABLET ? new ItvAndroidTabDevice() : new ItvAndroidPhoneDevice();
		// The session's device id becomes this screen's identifier, which addDevice uses through
		// matches to reject announcements of this screen.
		mThisDevice.setIdentifier(sessionDataManager.getDeviceId());
		mThisDevice.setName(deviceName);
		mThisDevice.setCommunicator(LocalMseCommunicator.class);
	}

	/**
	 * Starts the LAN and MSCS communicators and listens to both. Must run on the main thread.
	 */
	public void start(Context context, int certificateRes) throws InstantiationException {
		// The application context is kept because this object lives in a static field beyond any
		// one activity.
		mContext = context.getApplicationContext();
		mCertificateRes = certificateRes;
		// Set before the communicators start, so a command read right away already has a listener.
		// The reference is weak, so the communicators alone do not keep this manager alive.
		AbsMseCommunicator.mListenerRef = new WeakReference<OnCommandReceivedListener>(this);
		LocalMseCommunicator.instantiate();
		MscsHttpCommunicator.instantiate(mContext, certificateRes, true, mSessionDataManager, mEdgeManager);
	}

	/**
	 * Restarts one communicator, e.g. after MSCS rejected a read. May be called from any thread.
	 */
	public void reInstantiate(final Class<? extends AbsMseCommunicator> communicator) {
		// Posted so the restart always happens on the main thread, whatever thread reported the
		// failure.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// A request queued by a manager that has since been released or replaced is
				// dropped.
				if (mInstance != StbManager.this) {
					return;
				}
				ItvLog.d(TAG, "re-instantiating " + communicator.getSimpleName());
				if (MscsHttpCommunicator.class.equals(communicator)) {
					// The old MSCS instance is released before a new one is built. If instantiate
					// then fails, the failure is only logged and no retry is scheduled here.
					MscsHttpCommunicator.release();
					try {
						MscsHttpCommunicator.instantiate(mContext, mCertificateRes, false, mSessionDataManager, mEdgeManager);
					} catch (InstantiationException e) {
						ItvLog.w(TAG, e.toString());
					}
				} else if (LocalMseCommunicator.class.equals(communicator)) {
					// The LAN restart declares no exception; a class other than these two
					// communicators does nothing.
					LocalMseCommunicator.release();
					LocalMseCommunicator.instantiate();
				}
			}
		});
	}

	@Override
	public Class<? extends Singleton> hashClass() {
		return StbManager.class;
	}

	@Override
	public void cleanup() {
		// Queued commands and restarts are removed first, so none of them runs against a
		// half-cleaned manager.
		mHandler.removeCallbacksAndMessages(null);
		// Cleared only while it still points here, so a newer manager's registration survives this
		// cleanup.
		if (AbsMseCommunicator.mListenerRef != null && AbsMseCommunicator.mListenerRef.get() == this) {
			AbsMseCommunicator.mListenerRef = null;
		}
		MscsHttpCommunicator.release();
		LocalMseCommunicator.release();
		synchronized (mDevices) {
			mDevices.clear();
		}
		mPlayerCommunicator = null;
		mOnItvScreenChangeListener = null;
		// Clears the static instance only if it is still this one, for the same reason.
		if (mInstance == this) {
			mInstance = null;
		}
	}

	public void setPlayerCommunicator(PlayerCommunicator playerCommunicator) {
		mPlayerCommunicator = playerCommunicator;
	}

	/**
	 * The listener is asked at once to give back its companion device, so a recreated manager
	 * keeps it listed until the communicators report it gone.
	 */
	public void setOnItvScreenChangeListener(OnItvScreenChangeListener listener) {
		mOnItvScreenChangeListener = listener;
		if (listener != null) {
			listener.itvScreenAddCompanionDeviceIfPresentedToList();
		}
	}

	/**
	 * Adds a device known to the UI. Null and devices already listed are ignored.
	 */
	public void add(ItvScreenDevice device) {
		if (device != null) {
			addDevice(device);
		}
	}

	public ArrayList<ItvScreenDevice> getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability capability) {
		ArrayList<ItvScreenDevice> result = new ArrayList<ItvScreenDevice>();
		// The list is copied under the monitor, so callers can iterate or change the result while
		// the read threads add and remove devices.
		synchronized (mDevices) {
			for (ItvScreenDevice device : mDevices) {
				if (device.hasCapability(capability)) {
					result.add(device);
				}
			}
		}
		return result;
	}

	/**
	 * Same snapshot as above, keeping devices that have at least one of the given capabilities.
	 */
	public ArrayList<ItvScreenDevice> getDevicesWithAnyCapability(ItvScreenDevice.ItvScreenCapability... capabilities) {
		ArrayList<ItvScreenDevice> result = new ArrayList<ItvScreenDevice>();
		synchronized (mDevices) {
			for (ItvScreenDevice device : mDevices) {
				if (device.hasAnyCapability(capabilities)) {
					result.add(device);
				}
			}
		}
		return result;
	}

	/**
	 * @return a new list, which the caller may change
	 */
	public ArrayList<ItvScreenDevice> getAllDevicesFrom(Class<? extends AbsMseCommunicator> communicator) {
		ArrayList<ItvScreenDevice> result = new ArrayList<ItvScreenDevice>();
		synchronized (mDevices) {
			for (ItvScreenDevice device : mDevices) {
				// Compares against the communicator class set on each device, which for announced
				// devices is the transport their Hello arrived on.
				if (communicator.equals(device.getCommunicatorClass())) {
					result.add(device);
				}
			}
		}
		return result;
	}

	/**
	 * @return the command id, which the answering push carries
	 */
	public int sendPullCommand(ItvScreenDevice device) throws DeviceNotFoundException {
		// The listed instance, not the argument, builds and receives the command, so it goes out
		// through the communicator recorded on the listed device.
		final ItvScreenDevice recipient = getListedDevice(device);
		final int commandId = newCommandId();
		send(recipient, recipient.createPullCommand(commandId));
		return commandId;
	}

	public void sendPushCommand(ItvScreenDevice device, CommonInfo content, int position) throws DeviceNotFoundException {
		// A fresh id for pushes started here; the private overload takes an id so that a push
		// answering a pull can reuse the pull's id.
		sendPushCommand(device, content, position, newCommandId());
	}

	public void sendKeyCommand(ItvScreenDevice device, ItvScreenRemoteKey key) throws DeviceNotFoundException {
		final ItvScreenDevice recipient = getListedDevice(device);
		send(recipient, recipient.createRemoteKeyCommand(key, newCommandId()));
	}

	public void sendTranscodeCommand(ItvScreenDevice device, String uri, ExternalSourceType source) throws DeviceNotFoundException {
		final ItvScreenDevice recipient = getListedDevice(device);
		send(recipient, recipient.createTranscodeCommand(uri, source, newCommandId()));
	}

	/**
	 * Answers the command commandId of device with a PlayStatus value.
	 */
	public void sendStatusUpdate(ItvScreenDevice device, int playStatusValue, Integer commandId) throws DeviceNotFoundException {
		// commandId is passed through unchanged, including null, to the recipient's message
		// builder.
		final ItvScreenDevice recipient = getListedDevice(device);
		send(recipient, recipient.createNotificationMessage(playStatusValue, commandId));
	}

	/**
	 * Called by the communicators on their own threads. The command is handled on the main
	 * thread.
	 */
	@Override
	public void onCommandReceived(final InetAddress sender, final String command, final Class<? extends AbsMseCommunicator> source) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				handleCommand(sender, command, source);
			}
		});
	}

	private void sendPushCommand(ItvScreenDevice device, CommonInfo content, int position, int commandId) throws DeviceNotFoundException {
		final ItvScreenDevice recipient = getListedDevice(device);
		final ExternalSourceType source = content.getExternalSourceType();
		// Content without an external source type sends a null content type.
		send(recipient, recipient.createPushCommand(content.getUri(), position, commandId, source != null ? source.getType() : null));
	}

	/**
	 * nextInt(Integer.MAX_VALUE - 1) yields 0 to Integer.MAX_VALUE - 2, so Integer.MAX_VALUE - 1
	 * is never produced either, while 0 can be.
	 */
	private int newCommandId() {
		// Integer.MAX_VALUE is kept out: the UI uses it for its parental recheck.
		return mRandom.nextInt(Integer.MAX_VALUE - 1);
	}

	private ItvScreenDevice getListedDevice(ItvScreenDevice device) throws DeviceNotFoundException {
		if (device != null) {
			synchronized (mDevices) {
				// indexOf uses equals, so an equal copy held by the UI resolves to the listed
				// object; a null or unlisted device ends in DeviceNotFoundException.
				int index = mDevices.indexOf(device);
				if (index >= 0) {
					return mDevices.get(index);
				}
			}
		}
		throw new DeviceNotFoundException(device);
	}

	private void send(ItvScreenDevice recipient, String command) throws DeviceNotFoundException {
		// A null or empty command is logged and dropped; the caller gets no exception and, for a
		// pull, still receives a command id.
		if (command == null || command.isEmpty()) {
			ItvLog.w(TAG, "No command to send to " + recipient);
			return;
		}
		try {
			// Sent at once, without waiting for a response.
			recipient.getCommunicator().sendCommandDelayed(recipient, command, false, 0);
		} catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
			// A communicator that is not instantiated is reported to callers as if the device were
			// missing.
			throw new DeviceNotFoundException(recipient);
		}
	}

	/**
	 * Used while handling incoming commands, where an unknown or vanished sender must not stop
	 * handling, so not-found is only logged.
	 */
	private void reply(ItvScreenDevice device, PlayStatus status, int commandId) {
		try {
			sendStatusUpdate(device, status.getValue(), commandId);
		} catch (DeviceNotFoundException e) {
			ItvLog.d(TAG, e.getMessage());
		}
	}

	/**
	 * The identifier is either the sender's InetAddress or a DeviceID string from handleCommand;
	 * the first listed device whose identifier equals it is returned, or null if none does.
	 */
	private ItvScreenDevice findDevice(Object identifier) {
		if (identifier != null) {
			synchronized (mDevices) {
				for (ItvScreenDevice device : mDevices) {
					if (identifier.equals(device.getIdentifier())) {
						return device;
					}
				}
			}
		}
		return null;
	}

	private ItvScreenDevice[] getDeviceArray() {
		synchronized (mDevices) {
			// A snapshot handed to the listener, so it never sees the live list.
			return mDevices.toArray(new ItvScreenDevice[mDevices.size()]);
		}
	}

	/**
	 * This screen, and a device matching a listed one (same address or device id), are not added.
	 */
	private void addDevice(ItvScreenDevice device) {
		// A device matching this screen is dropped before the lock is taken.
		if (mThisDevice.matches(device)) {
			return;
		}
		// The duplicate check and the add share one lock, so two threads announcing the same
		// device cannot both add it.
		synchronized (mDevices) {
			for (ItvScreenDevice known : mDevices) {
				if (known.matches(device)) {
					return;
				}
			}
			mDevices.add(device);
		}
		ItvLog.d(TAG, "added " + device);
		// Listener calls run outside the lock: first for the single device, then with a snapshot
		// of the whole list.
		if (mOnItvScreenChangeListener != null) {
			mOnItvScreenChangeListener.itvScreenAdded(device);
			mOnItvScreenChangeListener.itvScreenListUpdated(getDeviceArray());
		}
	}

	private void removeDevice(ItvScreenDevice device) {
		synchronized (mDevices) {
			// remove uses equals; a device that is not listed triggers no callbacks.
			if (!mDevices.remove(device)) {
				return;
			}
		}
		ItvLog.d(TAG, "removed " + device);
		if (mOnItvScreenChangeListener != null) {
			mOnItvScreenChangeListener.itvScreenRemoved(device);
			mOnItvScreenChangeListener.itvScreenListUpdated(getDeviceArray());
		}
	}

	/**
	 * Builds the device announced by a Hello. Unknown types give null.
	 */
	private ItvScreenDevice newDevice(String type, boolean transcoder) {
		final ItvScreenType screenType;
		try {
			// valueOf throws IllegalArgumentException for an unknown name and NullPointerException
			// when the Hello had no Type, so both cases give null.
			screenType = ItvScreenType.valueOf(type);
		} catch (IllegalArgumentException e) {
			return null;
		} catch (NullPointerException e) {
			return null;
		}
		switch (screenType) {
		case ANDROID_PHONE:
			return new ItvAndroidPhoneDevice();
		case ANDROID_TABLET:
			return new ItvAndroidTabDevice();
		// An STB gets PUSH, PULL and REMOTE, plus TRANSCODING when its Hello declared the
		// transcoding capability; a Hello with Type STB and that capability thus yields four
		// capabilities.
		case STB:
			final ArrayList<Capability> capabilities = new ArrayList<Capability>();
			capabilities.add(new Capability(ItvScreenDevice.ItvScreenCapability.PUSH));
			capabilities.add(new Capability(ItvScreenDevice.ItvScreenCapability.PULL));
			capabilities.add(new Capability(ItvScreenDevice.ItvScreenCapability.REMOTE));
			if (transcoder) {
				capabilities.add(new Capability(ItvScreenDevice.ItvScreenCapability.TRANSCODING));
			}
			return new OtherDevice(screenType, capabilities.toArray(new Capability[capabilities.size()]));
		// Any other known type, such as IPAD, becomes an OtherDevice with PUSH and PULL only.
		default:
			return new OtherDevice(screenType, new Capability[] {
					new Capability(ItvScreenDevice.ItvScreenCapability.PUSH),
					new Capability(ItvScreenDevice.ItvScreenCapability.PULL) });
		}
	}

	/**
	 * Handles one protocol 2.0 command. The sending device is found by the LAN address, or by the
	 * DeviceID of the command.
	 */
	private void handleCommand(InetAddress sender, String command, Class<? extends AbsMseCommunicator> source) {
		// Runs on the main thread after a post; a manager released or replaced in the meantime
		// ignores the command.
		if (mInstance != this) {
			return;
		}
		ItvLog.d(TAG, "Command from " + source.getSimpleName() + ": " + command);
		final JSONObject json;
		try {
			// Text that is not a JSON object is logged and dropped.
			json = new JSONObject(command);
		} catch (JSONException e) {
			ItvLog.w(TAG, "Unsupported command " + command);
			return;
		}

		final String deviceId = json.optString(JSONMessageFactory.DEVICE_ID_TAG, null);
		// The LAN address wins when present, otherwise the DeviceID is used; with both absent,
		// findDevice gets null and returns null. A missing or unparsable RandomNum gives a command
		// id of 0.
		final ItvScreenDevice device = findDevice(sender != null ? sender : deviceId);
		// RandomNum and the numeric fields arrive as text; optInt parses them.
		final int commandId = json.optInt(JSONMessageFactory.RANDOM_NUM_TAG, 0);

		try {
			// optString gives an empty string when Command is absent, which lands in the default
			// branch.
			switch (json.optString(JSONMessageFactory.COMMAND_TAG)) {
			case "Hello":
				// A known sender only refreshes its name; without DeviceName the old name is kept.
				if (device != null) {
					device.setName(json.optString("DeviceName", device.getName()));
					break;
				}
				// Without an address or a DeviceID the new device could never be found again, so
				// it is not added.
				if (sender == null && deviceId == null) {
					break;
				}
				final ItvScreenDevice newDevice = newDevice(json.optString("Type", null),
						JSONMessageFactory.TRANSCODING_CAPABILITY.equals(json.optString(JSONMessageFactory.RESPONDING_CAPABILITY_TAG)));
				if (newDevice == null) {
					ItvLog.w(TAG, "Unknown device type in " + command);
					break;
				}
				// The identifier is the same key findDevice looked up, so later commands from this
				// sender resolve to this device.
				newDevice.setIdentifier(sender != null ? sender : deviceId);
				newDevice.setName(json.optString("DeviceName", null));
				// The transport the Hello arrived on is recorded, so commands to this device go
				// back the same way.
				newDevice.setCommunicator(source);
				addDevice(newDevice);
				break;
			case "ByeBye":
				// A ByeBye from an unlisted sender changes nothing.
				if (device != null) {
					removeDevice(device);
				}
				break;
			case "PushContent":
				if (mPlayerCommunicator != null) {
					// device is null when the sender is not listed, and is passed on as such.
					mPlayerCommunicator.pushContent(device, commandId,
							json.optString(JSONMessageFactory.URI_TAG, null),
							json.optInt(JSONMessageFactory.POSITION_TAG, 0),
							json.optString(JSONMessageFactory.CONTENT_TYPE_TAG, null));
				}
				break;
			case "PullContent":
				// Answered with a push carrying the pull's command id, or NO_CONTENT.
				if (mPlayerCommunicator != null) {
					final Playable playable = mPlayerCommunicator.pullContent();
					if (playable == null) {
						// With an unlisted sender the reply fails in getListedDevice and is only
						// logged.
						reply(device, PlayStatus.NO_CONTENT, commandId);
					} else {
						try {
							// The pull's own command id is reused, so the puller can match the
							// answering push.
							sendPushCommand(device, playable, playable.getPosition(), commandId);
						} catch (DeviceNotFoundException e) {
							ItvLog.d(TAG, e.getMessage());
						}
					}
				}
				break;
			case "StopContent":
				if (mPlayerCommunicator != null) {
					// Only the command id is passed on; the sending device is not.
					mPlayerCommunicator.stopPlayback(commandId);
				}
				break;
			case "Notification":
				if (mPlayerCommunicator != null) {
					// A missing PlayStatus falls back to the value of UNKNOWN_ERROR before
					// parsing.
					mPlayerCommunicator.onNotificationReceived(device, commandId,
							PlayStatus.parse(json.optInt(JSONMessageFactory.PLAY_STATUS_TAG, PlayStatus.UNKNOWN_ERROR.getValue())));
				}
				break;
			case "ContentAvailable":
				if (mPlayerCommunicator != null) {
					mPlayerCommunicator.availableContent(device, commandId,
							json.optString(JSONMessageFactory.URI_TAG, null),
							json.optString(PLAYBACK_URL_TAG, null));
				}
				break;
			default:
				// RemoteKey and GetContent are for set-top boxes.
				ItvLog.d(TAG, "Ignoring command " + command);
				break;
			}
		} catch (InstantiationException e) {
			// An InstantiationException from any call in the switch is logged and ends the
			// handling of this one command.
			ItvLog.w(TAG, e.toString());
		}
	}
}
