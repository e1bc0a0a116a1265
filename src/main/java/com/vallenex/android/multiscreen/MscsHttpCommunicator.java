/*
 * Keeps one process-wide instance that exchanges multiscreen messages with a remote HTTP service
 * over two separate communicators, each driven by its own thread. The constructor must run on the
 * main thread, and instantiate starts both threads. The read thread first registers, which loads
 * the token and service address from the edge manager, then lists devices and long-polls the read
 * address. It hands each payload to the listener and refreshes the device list on code 350. The
 * write thread drains a queue filled by sendCommandDelayed and posts each message to the write
 * address. Threads read the shared mInstance, mToken and mRunning, so release clears the flags and
 * interrupts both threads before dropping the instance.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;
import android.os.Looper;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses MSCS web service to send and receive messages between devices.
 */
public class MscsHttpCommunicator extends AbsMseCommunicator {
	private static final String TAG = MscsHttpCommunicator.class
			.getSimpleName();

	/**
	 * notifyReadRejected reinstantiates only while retriesCounter stays at or below this, so after
	 * a reset one rejected read triggers one reinstantiation and a second rejection does not.
	 */
	private static final int MAX_RETRIES = 1;

	// Outgoing message for a recipient device
	private class MSEMessage {
		ItvScreenDevice mRecepient;
		String mPayload;

		public MSEMessage(ItvScreenDevice recepient, String payload) {
			mRecepient = recepient;
			mPayload = payload;
		}
	}

	// For sequential outgoing messages
	private class WriteThread extends Thread {
		/**
		 * Offers and polls happen inside a lock on the queue itself, which is also the monitor
		 * send notifies and run waits on.
		 */
		private Queue<MSEMessage> messageQueue = new ArrayDeque<MscsHttpCommunicator.MSEMessage>();

		public WriteThread(String name) {
			super(name);
		}

		/**
		 * Runs on the caller's thread; notifyAll wakes the write thread if it is blocked in wait.
		 */
		public void send(MSEMessage message) {
			synchronized (messageQueue) {
				messageQueue.offer(message);
				messageQueue.notifyAll();
			}
		}

		/**
		 * mRunning is checked at the top of each pass, so release, which clears it and then
		 * interrupts, ends the loop: the interrupt wakes the wait, an unregister is posted, and
		 * the next pass breaks.
		 */
		public void run() {
			for (;;) {
				if (mRunning == false) {
					break;
				}
				if (messageQueue.isEmpty()) { // wait until a message is queued
					try {
						synchronized (messageQueue) {
							// Re-checked under the lock so a message offered between the outer
							// check and taking the lock is not missed by waiting.
							if (messageQueue.isEmpty()) {
								messageQueue.wait();
							}
						}
					} catch (InterruptedException e) {
						// someone interrupted us, unregister
						try {

							// Make noise about going away
							ItvLog.d(TAG, "unregistering from MSCS");

							// Unregister carries only the token and device ID; a failure is logged
							// and the loop still continues to the running check.
							JSONObject unregisterPayload = new JSONObject();
							unregisterPayload.put("token", mToken);
							unregisterPayload.put("deviceID", ItvSession
									.getInstance().getSessionData()
									.getDeviceId());

							URL unregister = new URL(getUnregisterAddress());
							String payload = unregisterPayload.toString();
							Communicator.HttpResponse response = mWriteCommunicator.post(
									unregister, null, payload);
							response.read();
						} catch (JSONException e1) {
							ItvLog.w(TAG, e1.toString());
						} catch (UnsupportedEncodingException e1) {
							ItvLog.w(TAG, e1.toString());
						} catch (IOException e1) {
							ItvLog.w(TAG, e1.toString());
						} catch (IllegalArgumentException e1) {
							ItvLog.w(TAG, e1.toString());
						}
					}
				}

				// After an interrupt the queue may still be empty, so this is checked again rather
				// than assumed.
				if (!messageQueue.isEmpty()) {
					try {
						final MSEMessage message;
						synchronized (messageQueue) {
							// Only this thread polls, so a queue found non-empty above still holds
							// a message here.
							message = messageQueue.poll();
						}

						JSONObject data = new JSONObject();
						data.put("token", mToken);
						data.put("payload", message.mPayload);
						data.put("deviceID", ItvSession.getInstance()
								.getSessionData().getDeviceId());
						data.put("receiverDeviceID", message.mRecepient
								.getIdentifier());

						// Throws IllegalArgumentException if registration never set the service
						// address; it is caught below and the message is dropped.
						URL write = new URL(getWriteAddress());
						String payload = data.toString();
						ItvLog.d(TAG, "Sending " + payload);
						Communicator.HttpResponse response = mWriteCommunicator.post(write,
								null, payload);
						// The body and response code are not checked, so a rejected write is lost
						// rather than retried.
						final String ignored = response.read();
					} catch (JSONException e) {
						ItvLog.w(TAG, e.toString());
					} catch (UnsupportedEncodingException e) {
						ItvLog.w(TAG, e.toString());
					} catch (IOException e) {
						ItvLog.w(TAG, e.toString());
					} catch (IllegalArgumentException e) {
						ItvLog.w(TAG, e.toString());
					} catch (IllegalStateException e) {
						ItvLog.w(TAG, e.toString());
					}
				}
			}
		}
	}

	/**
	 * For long polls to MSCS
	 */
	private static class ReadThread extends Thread {

		/**
		 * Caps the doubling: sleeps run 2, 4, 8, 16, 32, 64, then 100 seconds repeatedly.
		 */
		private static final long MAX_BACK_OFF_SLEEP_SECONDS = 100;
		/**
		 * Separate from the outer mRunning; set in start before the thread runs so run's loop sees
		 * it true.
		 */
		private boolean running = false;
		private long backOffSleepSeconds = 0;

		public ReadThread(String name) {
			super(name);
		}

		@Override
		public synchronized void start() {
			this.running = true;
			super.start();
		}

		private void backOff() {
			// increase the back-off for exponential back-off
			backOffSleepSeconds = backOffSleepSeconds != 0 ? Math.min(
					MAX_BACK_OFF_SLEEP_SECONDS, backOffSleepSeconds * 2) : 2;

			// back off
			try {
				// An interrupted sleep is swallowed; the loop then re-checks running, which
				// release clears before interrupting.
				Thread.sleep(backOffSleepSeconds * 1000);
			} catch (InterruptedException ignored) {
			}
		}

		/**
		 * Order matters: register sets mToken and the service address that listing and every read
		 * depend on.
		 */
		public void run() {
			try {
				if (!getInstance().doRegister()) {
					ItvLog.w(TAG, "register failed");
					// Stops the whole instance, not only this thread, since polling is useless
					// without registration.
					release();
					return;
				}

				getInstance().doListDevices();
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
				release();
				return;
			}

			// Built once and reused for every poll, so the token from registration is sent
			// unchanged on each read.
			JSONObject readPayload = new JSONObject();
			try {
				readPayload.put("token", getInstance().mToken);
				readPayload.put("deviceID", ItvSession.getInstance()
						.getSessionData().getDeviceId());
			} catch (JSONException ignored) {
				// keys are constant, so put is not expected to fail
			} catch (InstantiationException e1) {
				running = false;
				return;
			}

			while (running) {
				try {
					ItvLog.d(TAG, "Opening MSCS read request");
					URL readRequest = new URL(getInstance().getReadAddress());
					Communicator.HttpResponse response = null;
					String payload = readPayload.toString();
					ItvLog.d(TAG, "Read payload: " + payload);

					// The read command is a long poll
					response = getInstance().mReadCommunicator.post(
							readRequest, null, payload);
					String body = response.read();

					ItvLog.d(TAG, "MSCS read returned " + response.code);
					// A 200 response may carry several entries, each with its own code deciding
					// how it is handled.
					if (response.code == HttpURLConnection.HTTP_OK) {
						if (!body.isEmpty()) {
							ItvLog.d(TAG, "MSCS read request payload " + body);
							JSONObject read = new JSONObject(body);
							JSONArray list = read.getJSONArray("payloadList");

							int length = list.length();
							for (int ix = 0; ix != length; ++ix) {
								JSONObject serverCommand = (JSONObject) list
										.get(ix);
								int code = serverCommand.getInt("code");
								switch (code) {
								// Entry code 200 forwards the payload string to the weakly held
								// listener, with no sending device attached.
								case HttpURLConnection.HTTP_OK:
									String command = serverCommand
											.getString("payload");
									if (mListenerRef != null) {
										OnCommandReceivedListener listener = mListenerRef
												.get();
										if (listener != null) {
											listener.onCommandReceived(null,
													command,
													MscsHttpCommunicator.class);
										}
									}
									break;
								// Code 350 re-runs the device listing, which sends Hello and
								// ByeBye commands for the differences.
								case 350:
									// device list changed
									getInstance().doListDevices();
									break;
								default:
									ItvLog.w(TAG, "MSCS returned unknown code "
											+ code);
									break;
								}
							}
						} else {
							ItvLog.i(TAG,
									"read returned empty, pretty normal for no messages");
						}

						// A successful read resets back-off, so the next IO failure sleeps 2
						// seconds again.
						backOffSleepSeconds = 0;

					} else {
						int httpStatusCode = response.code;
						ItvLog.w(TAG, "MSCS returned " + httpStatusCode);

						// Any non-200 status stops polling, and clearing mRunning makes the write
						// thread exit on its next pass.
						running = false;

						getInstance().mRunning = false;
						// Passes this thread so a rejection from a thread of an older instance can
						// be ignored.
						mInstance.notifyReadRejected(httpStatusCode, this);

						break;
					}
				} catch (IOException e) {
					// Only IO failures back off; JSON and argument errors retry the read
					// immediately.
					backOff();
					ItvLog.w(TAG, e.toString());
				} catch (JSONException e) {
					ItvLog.w(TAG, e.toString());
				} catch (IllegalArgumentException e1) {
					ItvLog.w(TAG, e1.toString());
				} catch (IllegalStateException e2) {
					ItvLog.w(TAG, e2.toString());
				} catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
					// getInstance failed because the instance was released, so polling ends.
					break;
				}
			}
		}
	};

	/**
	 * Replaced by every instantiate call and nulled by release.
	 */
	private static MscsHttpCommunicator mInstance;

	private final MscsCommunicator mReadCommunicator;
	private final MscsCommunicator mWriteCommunicator;
	private final ReadThread mReadThread;
	private final WriteThread mWriteThread;

	private String mToken;
	private String mServiceAddress;
	private boolean mRunning;

	/**
	 * Static so the count survives reinstantiation; that is how the retry limit spans instances.
	 */
	private static int retriesCounter = 0;

	public static boolean isInstantiated() {
		return (mInstance != null);
	}

	/**
	 * Passing resetCounter false keeps the count of earlier rejections. Threads start only after
	 * mInstance is assigned, because their code reaches the instance through getInstance.
	 */
	public static void instantiate(final Context context, final int certificateRes, final boolean resetCounter, final SessionDataManager sessionDataManager, final ItvEdgeManager edgeManager) throws InstantiationException {
		try {

			if (resetCounter == true) {
				retriesCounter = 0;
			}
			
			mInstance = new MscsHttpCommunicator(context, certificateRes, sessionDataManager, edgeManager);
			mInstance.mReadThread.start();
			mInstance.mWriteThread.start();
			ItvFusionApp.onSingletonInstantiated(mInstance);
		} catch (JSONException e) {
			// Only JSONException is mapped here; an InstantiationException from the constructor
			// propagates unchanged.
			mInstance = null;
			throw new InstantiationException("Unknown JSON Format");
		}
	}
	
	/**
	 * Must be instantiated on the main thread.
	 */
	protected MscsHttpCommunicator(final Context context,
			final int certificateRes, final SessionDataManager sessionDataManager, final ItvEdgeManager edgeManager) throws JSONException,
			InstantiationException {

		final Context appContext = context.getApplicationContext();

		// Off the main thread no communicators or threads are built and the exception reaches
		// instantiate's caller.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			this.sessionDataManager = sessionDataManager;
			this.edgeManager = edgeManager;
			// Separate communicators let a long-poll read stay open while register, list and write
			// posts go through the other.
			mReadCommunicator = MscsCommunicator.Builder.newInstance(appContext, certificateRes);
			mWriteCommunicator = MscsCommunicator.Builder.newInstance(appContext, certificateRes);
			mRunning = true;
			mReadThread = new ReadThread("MSCS Read Thread");
			mWriteThread = new WriteThread("MSCS Write Thread");
		} else {
			throw new InstantiationException(MscsHttpCommunicator.class
					.getSimpleName() + " must be intantiated on the main thread");
		}
	}

	/**
	 * Threads treat the thrown exception as a sign the instance was released and stop.
	 */
	public static MscsHttpCommunicator getInstance()
			throws InstantiationException {
		if (mInstance == null) {
			throw new InstantiationException(MscsHttpCommunicator.class
					.getSimpleName() + " not instantiated");
		}
		return mInstance;
	}

	@Override
	public void cleanup() {
	}

	private String getServiceAddress() throws IllegalArgumentException {
		// mServiceAddress is set only by doRegister, so every address getter throws until
		// registration has read it.
		if (mServiceAddress == null) {
			throw new IllegalArgumentException("No service address set");
		}
		return mServiceAddress;
	}

	private String getRegisterAddress() throws IllegalArgumentException {
		// Plain concatenation: a stored address of the form X/ yields X/register/, so the stored
		// value must end with a separator.
		return getServiceAddress() + "register/";
	}
 
	private String getUnregisterAddress() throws IllegalArgumentException {
		return getServiceAddress() + "unregister/";
	}

	private String getListAddress() throws IllegalArgumentException {
		return getServiceAddress() + "list/";
	}

	private String getReadAddress() throws IllegalArgumentException {
		return getServiceAddress() + "read/";
	}

	private String getWriteAddress() throws IllegalArgumentException {
		return getServiceAddress() + "write/";
	}

	/**
	 * Registers the local device in MSCS
	 * @return true if the registration succeeded
	 */
	private boolean doRegister() throws InstantiationException {
		try {
			ItvLog.d(TAG, "Registering in MSCS");
			JSONObject registerPayload = new JSONObject();
			// Fetches fresh service data into the session; null data throws out of doRegister to
			// run, which releases the instance.
			sessionDataManager.setMscsData(edgeManager.getMSCSToken());
			if (sessionDataManager.getMscsData() == null) {
				throw new InstantiationException("MSCS Data invalid");
			}
			// A missing key throws JSONException, which is logged and makes registration return
			// false.
			mServiceAddress = sessionDataManager.getMscsData().getString(
					"multiScreenAddress");
			mToken = sessionDataManager.getMscsData().getString("token");
			registerPayload.put("token", mToken);
			registerPayload.put("deviceID", sessionDataManager.getDeviceId());
			registerPayload.put("customerID",
					sessionDataManager.getCustomerId());
			registerPayload.put("deviceName", StbManager.deviceName);
			registerPayload
					.put("deviceType", StbManager.deviceType.name());

			String payload = registerPayload.toString();
			ItvLog.d(TAG, payload);

			final URL register = new URL(getRegisterAddress());

			final Communicator.HttpResponse response = mWriteCommunicator.post(register, null,
					payload);
			final String ignored = response.read();
			ItvLog.d(TAG, "Register retuned " + response.code);
			// Any status but 200 falls through to the failure return.
			if (response.code == HttpURLConnection.HTTP_OK)
			{
				ItvLog.d(TAG, "MSCS register successful");
				return true;
			}
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IllegalArgumentException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IllegalStateException  e) {
			ItvLog.w(TAG, e.toString());
		}
		
		ItvLog.d(TAG, "MSCS register failed");
		return false;
	}

	/**
	 * Posts this device's identity to the list address, compares the returned deviceIDList with
	 * devices StbManager holds for this class, and feeds synthetic ByeBye and Hello commands to
	 * the listener as if received.
	 */
	private void doListDevices() throws InstantiationException {
		final SessionDataManager sessionDataManager = ItvSession.getInstance()
				.getSessionData();
		StbManager stbManager = ItvFusionApp.getInstance(StbManager.class);
		try {
			JSONObject registerPayload = new JSONObject();
			registerPayload.put("token", mToken);
			registerPayload.put("deviceID", sessionDataManager.getDeviceId());
			registerPayload.put("customerID",
					sessionDataManager.getCustomerId());
			registerPayload.put("deviceName", StbManager.deviceName);
			registerPayload.put("deviceType", StbManager.deviceType
					.name());

			URL register = new URL(getListAddress());
			String payload = registerPayload.toString();
			Communicator.HttpResponse response = mWriteCommunicator.post(register, null,
					payload);
			String body = response.read();

			if (response.code == HttpURLConnection.HTTP_OK) {
				ItvLog.d(TAG, body);
				try {
					JSONObject list = new JSONObject(body);
					JSONArray devices = list.getJSONArray("deviceIDList");

					int length = devices.length();

					// add new device to screen
					ArrayList<JSONObject> newDevicesFromMSCS = new ArrayList<JSONObject>();
					// mark for remove devices no longer reported
					ArrayList<ItvScreenDevice> alreadyHaveDevices = new ArrayList<ItvScreenDevice>();
					// Starts as every known device; matched ones are removed below. For example,
					// known A and B with server list B and C give matched B, new C, and removal A.
					ArrayList<ItvScreenDevice> list2Remove = stbManager
							.getAllDevicesFrom(MscsHttpCommunicator.class);

					for (int x = 0; x < length; ++x) {
						JSONObject device = (JSONObject) devices.get(x);
						boolean alreadyHaveDevice = false;
						for (ItvScreenDevice listedDevice : list2Remove) {
							if (device.getString("deviceID").equals(
									listedDevice.getIdentifier())) {
								alreadyHaveDevices.add(listedDevice);
								alreadyHaveDevice = true;
								break;
							}
						}
						if (!alreadyHaveDevice) {
							newDevicesFromMSCS.add(device);
						}
					}

					/*
					 * remove our devices from our list of devices to be removed
					 */
					list2Remove.removeAll(alreadyHaveDevices);

					// Each device no longer reported gets a ByeBye carrying only its ID.
					for (ItvScreenDevice screenDevice : list2Remove) {
						JSONObject byeRemDev = new JSONObject();
						byeRemDev.put("Command", "ByeBye");
						byeRemDev.put("CustomerID",
								sessionDataManager.getCustomerId());
						byeRemDev.put("DeviceID",
								screenDevice.getIdentifier());
						byeRemDev.put("ProtocolVersion", "2.0");

						if (mListenerRef != null) {
							OnCommandReceivedListener listener = mListenerRef
									.get();
							if (listener != null) {
								listener.onCommandReceived(null,
										byeRemDev.toString(),
										MscsHttpCommunicator.class);
							}
						}
					}

					// New devices get a Hello built from the name and type the server reported.
					for (JSONObject device : newDevicesFromMSCS) {
						JSONObject handshake = new JSONObject();
						handshake.put("Command", "Hello");
						handshake.put("CustomerID",
								sessionDataManager.getCustomerId());
						handshake.put("Type", device.getString("deviceType"));
						handshake.put("DeviceID",
								device.getString("deviceID"));
						handshake.put("DeviceName",
								device.getString("deviceName"));
						handshake.put("ProtocolVersion", "2.0");

						ItvLog.d(TAG, "Device received from MSCS: "
								+ handshake.toString());
						if (mListenerRef != null) {
							OnCommandReceivedListener listener = mListenerRef
									.get();
							if (listener != null) {
								listener.onCommandReceived(null,
										handshake.toString(),
										MscsHttpCommunicator.class);
							}
						}
					}
				} catch (JSONException e) {
					// A malformed list body is logged and no devices are added or removed.
					ItvLog.w(TAG, e.toString());
				}
			}
		} catch (JSONException e1) {
			ItvLog.w(TAG, e1.toString());
		} catch (UnsupportedEncodingException e1) {
			ItvLog.w(TAG, e1.toString());
		} catch (IOException e1) {
			ItvLog.w(TAG, e1.toString());
		} catch (IllegalArgumentException e1) {
			ItvLog.w(TAG, e1.toString());
		}
	}

	/**
	 * Injected through the constructor and used by doRegister; doListDevices reads session data
	 * through ItvSession instead.
	 */
	private final SessionDataManager sessionDataManager;
	private final ItvEdgeManager edgeManager;

	/**
	 * Rejected read from MSCS. Asks StbManager to re-instantiate the
	 * communicator, at most MAX_RETRIES times.
	 */
	private void notifyReadRejected(int httpStatusCode, final Thread readThread) throws InstantiationException {

		// If it was the real read thread that has been rejected, continue
		if (readThread == mReadThread) {
			ItvLog.d(TAG, "Read returned " + httpStatusCode + ". Handle it!");
			// Example: counter 0 becomes 1, which is at most 1, so reinstantiate runs; a later
			// rejection without a reset makes it 2 and the communicator stays stopped.
			retriesCounter++;
			if (retriesCounter <= MAX_RETRIES) {
				ItvFusionApp.getInstance(StbManager.class).reInstantiate(getClass());
			}
		} else {
			ItvLog.d(TAG, "Read returned " + httpStatusCode + ". Not my read, do not care!");
		}
	}

	/**
	 * Flags are cleared before the interrupts so the woken threads exit; finally nulls the
	 * instance even if teardown throws.
	 */
	public static void release() {
		try {
			if (mInstance != null) {
				mInstance.mRunning = false;
				mInstance.mReadThread.running = false;
				mInstance.mReadThread.interrupt();
				mInstance.mWriteThread.interrupt();
			}
		} catch (Exception e) {

		} finally {
			mInstance = null;
		}
	}

	@Override
	public void sendCommandDelayed(ItvScreenDevice recipient, String command,
			boolean waitForResponse, int delay) {
		// delay and waitForResponse are not used; the message is queued for the write thread at
		// once.
		if (mWriteThread != null) {
			final MSEMessage message = new MSEMessage(recipient,
					command);
			mWriteThread.send(message);
		}
	}
}
