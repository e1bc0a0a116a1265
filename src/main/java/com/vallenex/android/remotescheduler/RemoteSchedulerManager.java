/*
 * Talks to a remote recording-scheduler service over HTTP with JSON bodies: it logs in, lists
 * recorders, record tasks, recorded assets and channels, creates and removes schedules, deletes
 * assets, stores playback bookmarks and pages through asset search results. instantiate must run
 * first, because it builds the login body, registers the instance as a singleton and performs the
 * login that stores the base address and credentials every later URL and re-login depend on. Each
 * request goes through the shared communicator, and most write and list calls re-login once and
 * repeat the request when the server answers 413; setBookmark does the same on 403. List responses
 * are reduced to arrays by parseToJSONArray, which accepts either one object or an array under the
 * final key.
 */
package com.vallenex.android.remotescheduler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Recorder;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
class RemoteSchedulerManager extends RemoteScheduler {

	/**
	 * Appended to the service base address by getNdvrQuotaAddress; it already carries its query
	 * string, so the request needs no further parameters.
	 */
	public static final String NDVR_QUOTA_REQUEST_SERVICE = "ContentManager/GetQuotaInfo?deviceId=Network+DVR";
	protected static final String LOGIN_SERVICE = "UserManager/Login";
	protected static final String LIST_DVR_SERVICE = "UserManager/ListDVR";
	/**
	 * Already ends in a query string, so the per-device suffix below starts with '&' rather than
	 * '?'.
	 */
	protected static final String LIST_TASKS_SERVICE = "ScheduleManager/BrowseRecordTasks?requestedCount=1000&startingIndex=0";
	protected static final String LIST_TASKS_FOR_DEVICE = "&deviceId=";
	protected static final String LIST_ASSETS_SERVICE = "ContentManager/BrowseRecordedAssets?requestedCount=1000&startingIndex=0";
	protected static final String LIST_ASSETS_FOR_DEVICE = "&deviceId=";
	protected static final String LIST_CHANNELS_SERVICE = "UserManager/ListChannels";
	protected static final String CREATE_SCHEDULE_SERVICE = "ScheduleManager/CreateRecordSchedule";
	protected static final String REMOVE_SCHEDULE_SERVICE = "ScheduleManager/DeleteRecordTask";
	protected static final String REMOVE_SERIES_SERVICE = "ScheduleManager/DeleteRecordSchedule";
	protected static final String ENABLE_SCHEDULE_SERVICE = "ScheduleManager/EnableRecordTask";
	/**
	 * The two ##...## markers are replaced with URI-encoded ids by getDeleteAssetAddress; the
	 * asset is deleted through a GET on this address rather than through a JSON body.
	 */
	protected static final String DELETE_ASSET = "ContentManager/DeleteRecordedAsset?objectId=##OBJECT_ID##&deviceId=##DEVICE_ID##";
	protected static final String BOOKMARK = "ContentManager/UpdateRecordedAsset";
	protected static final String SEARCH = "ContentManager/SearchRecordedAssets";
	protected static final String SEARCH_PARAM = "?searchString=";
	protected static final String API_ADDRESS = "";

	private static final String TAG = RemoteSchedulerManager.class.getSimpleName();

	/**
	 * objectClass and additionalStatusInfo values sent when creating a schedule;
	 * getCreateScheduleJSON chooses the series pair or the single pair depending on whether a
	 * series id was given.
	 */
	private static final String SINGLE_SCHEDULE_CLASS = "OBJECT_RECORDSCHEDULE_QUERY_CONTENTNAME";
	private static final String SERIES_SCHEDULE_CLASS = "OBJECT_RECORDSCHEDULE_QUERY_CONTENTID";
	private static final String SINGLE_SCHEDULE_INFO = "SINGLE_PROGRAM";
	private static final String SERIES_SCHEDULE_INFO = "SERIES_PROGRAM";

	/**
	 * Base address and credentials stored by login before the request is sent, so reLogin and
	 * setBookmark can repeat the login later; every service address is built from mAddress.
	 */
	private String mAddress;
	private String mUser;
	private String mPassword;
	private String mAccountId;
	private RemoteSchedulerCommunicator mCommunicator;
	/**
	 * Login request body, built once in instantiate and posted unchanged on every login and
	 * re-login.
	 */
	private JSONObject mLoginJSON;
	/**
	 * Parsed login response, replaced on each successful login; getNdvrQuota reads it to decide
	 * whether quota can be requested.
	 */
	private RSUser mRSUser;

	/**
	 * Paging state for getNextSearchPage: searchIndex is the next page to hand out, and index 0
	 * means the next call runs a fresh query.
	 */
	private int searchIndex;
	private JSONArray[] paginatedSearchResults;

	protected RemoteSchedulerManager(Context applicationContext, int certificateRes) {
		// The communicator is built from the application context so that it does not hold on to
		// the caller's context.
		mCommunicator = RemoteSchedulerCommunicator.Builder.initialize(applicationContext.getApplicationContext(), certificateRes);
	}

	@Override
	public RSUser getRSUser() {
		return mRSUser;
	}

	/**
	 * Creates the RemoteSchedulerManager singleton and logs in to the Remote Scheduler.
	 *
	 * @param appContext reference to android Context
	 * @param certificateRes resource id of the certificate
	 * @param remoteSchedulerData container for the Remote Scheduler params
	 * @param userStbId used as the accountId when remoteSchedulerData has no accountId
	 * @return the RemoteSchedulerManager instance
	 * @throws RemoteSchedulerCommException when the login request is rejected by the server
	 * @throws InstantiationException when remoteSchedulerData is missing or the login fails
	 * @throws org.json.JSONException when the endPoint is missing or the login JSON cannot be built
	 */
	@NonNull
	public static RemoteScheduler instantiate(final Context appContext, final int certificateRes,
			final JSONObject remoteSchedulerData, final String userStbId)
			throws RemoteSchedulerCommException, InstantiationException, JSONException {

		if (remoteSchedulerData == null) {
			throw new InstantiationException("Missing remoteScheduler data");
		}

		// The instance is registered before login is attempted and is released again below if
		// login fails, so a failed instantiate leaves no registered instance behind.
		RemoteSchedulerManager instance = new RemoteSchedulerManager(appContext, certificateRes);
		ItvFusionApp.onSingletonInstantiated(instance);

		// userName and password may be absent, but a missing endPoint makes getString throw
		// JSONException, before any request is sent.
		String userName = remoteSchedulerData.optString("userName");
		String password = remoteSchedulerData.optString("password");
		String baseAddress = remoteSchedulerData.getString("endPoint");
		String boAccountId = remoteSchedulerData.optString("accountId", null);

		instance.mLoginJSON = new JSONObject();
		JSONObject user = new JSONObject();
		// With no accountId in the data, the body carries user name, password and the set-top-box
		// id as accountId; with one, it carries only that accountId and the password under
		// accountPassword.
		if (boAccountId == null) { // this is regular scheduler
			user.put("username", userName);
			user.put("password", password);
			user.put("accountId", userStbId);
		} else {// this is backoffice scheduler
			user.put("accountId", boAccountId);
			user.put("accountPassword", password);
		}
		instance.mLoginJSON.put("user", user);

		ItvLog.d(TAG, "login request prepared");

		// login needs mLoginJSON, so the body must be built before this call. The user name and
		// password passed here are only kept for reLogin; the request itself sends mLoginJSON.
		if (!instance.login(baseAddress, userName, password, userStbId)) {
			ItvLog.w(TAG, "login failed, clearing singleton");
			// A non-200 answer makes login throw RemoteSchedulerCommException instead of returning
			// false, so that case leaves instantiate without reaching this release.
			ItvFusionApp.release(instance.hashClass());
			throw new InstantiationException("Unable to login to Remote Scheduler");
		}
		return instance;
	}

	private String getServiceAddress() {
		return API_ADDRESS + mAddress;
	}
	
	private String getLoginAddress() {
		return getServiceAddress() + RemoteSchedulerManager.LOGIN_SERVICE;
	}
	
	private String getListDVRAddress() {
		return getServiceAddress() + RemoteSchedulerManager.LIST_DVR_SERVICE;
	}

	private String getListTasksAddress() {
		return getServiceAddress() + RemoteSchedulerManager.LIST_TASKS_SERVICE;
	}

	private String getListTasksAddress(final String forDeviceId) {
    // Example: device id "a b" gives the task-list address followed by "&deviceId=a%20b", because
    // the id is URI-encoded before it is appended.
    return getListTasksAddress() + RemoteSchedulerManager.LIST_TASKS_FOR_DEVICE + Uri.encode(forDeviceId);
  }

	private String getListAssetsAddress() {
		return getServiceAddress() + RemoteSchedulerManager.LIST_ASSETS_SERVICE;
	}
	
	private String getListAssetsAddress(final String forDeviceId) {
		return getListAssetsAddress() + RemoteSchedulerManager.LIST_ASSETS_FOR_DEVICE + Uri.encode(forDeviceId);
	}

	private String getListChannelsAddress() {
		return getServiceAddress() + RemoteSchedulerManager.LIST_CHANNELS_SERVICE;
	}

	private String getCreateScheduleAddress() {
		return getServiceAddress() + RemoteSchedulerManager.CREATE_SCHEDULE_SERVICE;
	}

	private String getRemoveScheduleAddress() {
		return getServiceAddress() + RemoteSchedulerManager.REMOVE_SCHEDULE_SERVICE;
	}

	private String getRemoveSeriesAddress() {
		return getServiceAddress() + RemoteSchedulerManager.REMOVE_SERIES_SERVICE;
	}
	
	private String getEnableScheduleAddress() {
		return getServiceAddress() + RemoteSchedulerManager.ENABLE_SCHEDULE_SERVICE;
	}

	private String getDeleteAssetAddress(final String deviceId, final String id) {
		// Both ids are URI-encoded before replacing their markers, so ids containing '&' or '='
		// cannot split the query string.
		return getServiceAddress()
				 + RemoteSchedulerManager.DELETE_ASSET.replace("##OBJECT_ID##", Uri.encode(id)).replace("##DEVICE_ID##", Uri.encode(deviceId));
	}
	
	private String getNdvrQuotaAddress() { return getServiceAddress() + NDVR_QUOTA_REQUEST_SERVICE; }

	/**
	 * Attempt to login to Remote Scheduler using the previously used credentials.
	 * Will fail and return false if no previous call to login() was made.
	 * @return true if successful, false otherwise
	 * @throws RemoteSchedulerCommException if the login request is rejected by the server.
	 */
	private boolean reLogin() throws RemoteSchedulerCommException {
		// Returns false before any request when login has never stored an address, user or
		// password.
		if (mAddress == null || mUser == null || mPassword == null) return false;
		return login(mAddress, mUser, mPassword, mAccountId);
	}

	private boolean login(final String address, final String user, final String password, final String accountId)
			throws RemoteSchedulerCommException {
		// The credentials are stored before the request, so they are kept even when this attempt
		// fails and a later reLogin can retry with them.
		mAddress = address;
		mUser = user;
		mPassword = password;
		mAccountId = accountId;
		try {

			URL url = new URL(getLoginAddress());
			Map<String, String> headers = new HashMap<>();
			headers.put("Content-Type", "application/json;charset=UTF-8");
			headers.put("Accept", "application/json;charset=UTF-8");
			String content = mLoginJSON.toString();
			ItvLog.d(TAG, "sending login request");
			Communicator.HttpResponse result = mCommunicator.post(url, headers, content);
			ItvLog.d(TAG, "login code " + result.code);

			String resultString = result.read();
			ItvLog.dJson(TAG, "Remote Scheduler login response", resultString);

			// The body is read and logged before the status check, so a rejected login still has
			// its response text in the log.
			if (result.code != 200) {
				ItvLog.d(TAG, result.toString());
				// This exception is not one of those caught below, so it reaches the caller; only
				// encoding, I/O, JSON and illegal-argument failures turn into a false return.
				throw new RemoteSchedulerCommException(result.code);
			}

			// mRSUser is replaced only after a 200 answer whose body parses, so a failed re-login
			// keeps the previous user.
			mRSUser = RecFactory.createRSUser(resultString);
			return true;

		} catch (UnsupportedEncodingException e) {
			ItvLog.w(TAG, "login()", e);
		} catch (IOException e) {
			ItvLog.w(TAG, "login()", e);
		} catch (JSONException e) {
			ItvLog.w(TAG, "login()", e);
		} catch (IllegalArgumentException e) {
			ItvLog.w(TAG, "login()", e);
		}
		return false;
	}

	@Override
	public Pair<Long, Long> getNdvrQuota() {
		// Returns null without a request when no login has succeeded or the logged-in user does
		// not support quota; it also returns null after an I/O or JSON failure.
		if (mRSUser != null && mRSUser.isNdvrQuotaSupported()) {
			try {
				long total = 0, used = 0;
				URL url = new URL(getNdvrQuotaAddress());
				Map<String, String> headers = new HashMap<>();
				headers.put("Accept", "application/json;charset=UTF-8");

				Communicator.HttpResponse result = mCommunicator.get(url, headers);
				// A non-200 status is reported as the pair (-1, -1), which callers can tell apart
				// from null (not requested or failed) and from (0, 0) (no quotaInfo in the body).
				if (result.code != 200) return new Pair<>(-1L, -1L);

				String dvrs = result.read();
				ItvLog.d(TAG, "DVR: " + dvrs);

				JSONObject jDvrs = new JSONObject(dvrs);
				if (jDvrs.has("quotaInfo")) {
					JSONObject quotaInfoObject = jDvrs.getJSONObject("quotaInfo");
					total = quotaInfoObject.optLong("total", 0);
					used = quotaInfoObject.optLong("used", 0);
				}
				// used is never reported above total
				if (used > total) used = total;

				return new Pair<>(total, used);
			}
			catch (IOException eThrown) { ItvLog.w(TAG, eThrown.toString()); }
			catch (JSONException eThrown) { ItvLog.w(TAG, eThrown.toString()); }
		}
		return null;
	}

	@Override
	public JSONArray listDVRs() {
		try {
			final URL url = new URL(getListDVRAddress());
			final Map<String, String> headers = new HashMap<>();
			headers.put("Accept", "application/json;charset=UTF-8");

			// No status check and no re-login happen here; an error body that does not parse as
			// the expected JSON ends in the JSONException branch and a null result.
			final Communicator.HttpResponse result = mCommunicator.get(url, headers);

			final String res;
			res = result.read();
			ItvLog.d(TAG, "DVR: " + res);

			JSONObject jDvrs = new JSONObject(res);
			// Descends into "stBs" and returns its "stb" entry as an array, whether the server
			// sent one recorder object or several.
			return parseToJSONArray(jDvrs, "stBs", "stb");

		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		}
		return null;
	}

	@Override
	public JSONArray listTasks() {
		ItvLog.d(TAG, "Listing tasks for WHDVR");
		try {
			URL url = new URL(getListTasksAddress());
			Map<String, String> headers = new HashMap<>();
			headers.put("Accept", "application/json;charset=UTF-8");

			Communicator.HttpResponse result = mCommunicator.get(url, headers);

			String tasks = result.read();
			// On 413 the request is repeated once after a successful re-login. If re-login returns
			// false, the original 413 body is parsed below; if it throws, the method returns null.
			if (result.code == 413) { // fail = 413, try to re-login
				if (reLogin()) {
					result = mCommunicator.get(url, headers);
					tasks = result.read();
				}
			}
			ItvLog.dFull(TAG, "Tasks for WHDVR: ", tasks);

			JSONObject jTasks = new JSONObject(tasks);
			JSONObject recordTasks = jTasks.optJSONObject("recordTasks");
			// A response without "recordTasks" falls through to the null return, the same result
			// as a failure.
			if (recordTasks != null) return parseToJSONArray(recordTasks, "recordTask");
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException e) {
			ItvLog.w(TAG, e.toString());
		}
		return null;
	}

	@Override
	public JSONArray listTasks(final String deviceId) {
		ItvLog.d(TAG, "Listing tasks for " + deviceId);
		try {
			URL url = new URL(getListTasksAddress(deviceId));
			Map<String, String> headers = new HashMap<>();
			headers.put("Accept", "application/json;charset=UTF-8");

			Communicator.HttpResponse result = mCommunicator.get(url, headers);

			String tasks = result.read();
			// Same single re-login and retry on 413 as the variant without a device, but the
			// device id is part of the URL, so the retry asks for the same device.
			if (result.code == 413) { // fail = 413, try to re-login
				if (reLogin()) {
					result = mCommunicator.get(url, headers);
					tasks = result.read();
				}
			}
			ItvLog.dFull(TAG, "Tasks for " + deviceId + ": ", tasks);

			JSONObject jTasks = new JSONObject(tasks);
			JSONObject recordTasks = jTasks.optJSONObject("recordTasks");
			if (recordTasks != null) return parseToJSONArray(recordTasks, "recordTask");
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException e) {
			ItvLog.w(TAG, e.toString());
		}
		return null;
	}

	@Override
	public JSONArray listAssets() {
		ItvLog.d(TAG, "Listing assets for WHDVR");
		try {
			URL url = new URL(getListAssetsAddress());
			Map<String, String> headers = new HashMap<>();
			headers.put("Accept", "application/json;charset=UTF-8");

			Communicator.HttpResponse result = mCommunicator.get(url, headers);

			String assets = result.read();
			// On 413 the request is repeated once after a successful re-login; a response without
			// "recordings" falls through to a null return.
			if (result.code == 413) { // fail = 413, try to re-login
				if (reLogin()) {
					result = mCommunicator.get(url, headers);
					assets = result.read();
				}
			}
			ItvLog.dFull(TAG, "Assets for WHDVR: ", assets);

			JSONObject jAssets = new JSONObject(assets);
			JSONObject recordings = jAssets.optJSONObject("recordings");
			if (recordings != null) return parseToJSONArray(recordings, "recording");
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException e) {
			ItvLog.w(TAG, e.toString());
		}
		return null;
	}

	@Override
	public JSONArray listAssets(final String deviceId) {
		ItvLog.d(TAG, "Listing assets for " + deviceId);
		try {
			URL url = new URL(getListAssetsAddress(deviceId));
			Map<String, String> headers = new HashMap<>();
			headers.put("Accept", "application/json;charset=UTF-8");

			Communicator.HttpResponse result = mCommunicator.get(url, headers);

			String assets = result.read();
			// Same 413 handling as listAssets(), restricted to one device through the encoded
			// deviceId query parameter.
			if (result.code == 413) { // fail = 413, try to re-login
				if (reLogin()) {
					result = mCommunicator.get(url, headers);
					assets = result.read();
				}
			}
			ItvLog.dFull(TAG, "Assets for " + deviceId + ": ", assets);

			JSONObject jAssets = new JSONObject(assets);
			JSONObject recordings = jAssets.optJSONObject("recordings");
			if (recordings != null) return parseToJSONArray(recordings, "recording");
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException e) {
			ItvLog.w(TAG, e.toString());
		}
		return null;
	}

	@Override
	public JSONArray listChannels() {
		try {
			URL url = new URL(getListChannelsAddress());
			Map<String, String> headers = new HashMap<>();
			headers.put("Accept", "application/json;charset=UTF-8");

			// Like listDVRs, no status check or re-login is done; the channel list is read from
			// "channels"."channel", as an array or a single object.
			Communicator.HttpResponse result = mCommunicator.get(url, headers);

			String channels = result.read();
			ItvLog.d(TAG, "Channels: " + channels);

			JSONObject jChannels = new JSONObject(channels);
			return parseToJSONArray(jChannels, "channels", "channel");

		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		}
		return null;
	}

	@Override
	public boolean createSchedule(final String deviceId, int channelId, String channelType, String scheduleName,
			String scheduleStartDate, long scheduleDuration, String seriesId) throws RemoteSchedulerException {
		try {
			// getCreateScheduleJSON calls equals on seriesId, so a null series id leaves here as a
			// NullPointerException, which none of the catch blocks below handle.
			JSONObject schedule = getCreateScheduleJSON(deviceId, channelId, channelType, seriesId, scheduleName,
					scheduleStartDate, scheduleDuration);
			URL rUrl = new URL(getCreateScheduleAddress());
			Map<String, String> headers = new HashMap<>();
			headers.put("Content-Type", "application/json;charset=UTF-8");
			headers.put("Accept", "application/json;charset=UTF-8");
			String content = schedule.toString();
			ItvLog.d(TAG, "sending rec schedule to " + deviceId + " containing " + schedule.toString());
			Communicator.HttpResponse result = mCommunicator.post(rUrl, headers, content);

			String create = result.read();
			// On 413 the same body is posted once more after a successful re-login; if re-login
			// returns false, a RemoteSchedulerException with code 413 is raised instead.
			if (result.code == 413) { // fail = 413, try to re-login
				if (reLogin()) {
					result = mCommunicator.post(rUrl, headers, content);
					create = result.read();
				} else {
					throw new RemoteSchedulerException(RemoteSchedulerException.Service.CREATE_SCHEDULE, 413);
				}
			}

			// After the optional retry, any status other than 200, including a second 413, is
			// raised with that status code.
			if (result.code != 200) {
				throw new RemoteSchedulerException(RemoteSchedulerException.Service.CREATE_SCHEDULE, result.code);
			}
			ItvLog.d(TAG, "Scheduled task for " + deviceId + ": " + create);

			JSONObject jCreate = new JSONObject(create);
			JSONArray recordTask = parseToJSONArray(jCreate, "recordTasks", "recordTask");
			// The schedule counts as created only when no returned task has a "conflicts" entry.
			// The first task with one raises code 1000 carrying a Conflict; the request has still
			// been sent at that point.
			for (int i = 0, l = recordTask.length(); i < l; i++) {
				JSONObject curr = recordTask.getJSONObject(i);
				if (curr.has("conflicts")) {
					throw new RemoteSchedulerException(RemoteSchedulerException.Service.CREATE_SCHEDULE, 1000,
							new RemoteScheduler.Conflict());
				}
			}
			// Encoding, I/O, JSON and comm failures are only logged and give false, so false means
			// the outcome is unknown, while a rejection arrives as an exception.
			return true;
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException e) {
			ItvLog.w(TAG, e.toString());
		}
		return false;
	}
	
	private JSONObject getCreateScheduleJSON(String deviceId, int channelId, String channelType, String seriesId,
			String scheduleName, String scheduleStartDate, long scheduleDuration)
			throws JSONException {
		JSONObject schedule = new JSONObject();
		// deviceId is optional: when null the key is left out of the schedule instead of being
		// sent as null.
		if(deviceId != null) schedule.put("deviceId", deviceId);
		
		JSONObject matchingChannelIds = new JSONObject();
		matchingChannelIds.put("id", channelId);
		matchingChannelIds.put("type", channelType);
		schedule.put("matchingChannelIds", matchingChannelIds);
		
		JSONObject matchingDurationRanges = new JSONObject();
		// Start and end of both ranges get the same value, so the schedule matches only that exact
		// duration and that exact start time. Example: duration 3600 gives
		// {"start":3600,"end":3600}.
		matchingDurationRanges.put("start", scheduleDuration);
		matchingDurationRanges.put("end", scheduleDuration);
		schedule.put("matchingDurationRanges", matchingDurationRanges);
		schedule.put("title", scheduleName);
		
		JSONObject matchingName = new JSONObject();
		// subStringMatch false asks for a whole-name match on scheduleName, which is also sent as
		// the title.
		matchingName.put("subStringMatch", false);
		matchingName.put("type", "PROGRAM");
		matchingName.put("name", scheduleName);
		schedule.put("matchingName", matchingName);
		
		JSONObject matchingStartDateTimeRanges = new JSONObject();
		matchingStartDateTimeRanges.put("start", scheduleStartDate);
		matchingStartDateTimeRanges.put("end", scheduleStartDate);
		schedule.put("matchingStartDateTimeRanges", matchingStartDateTimeRanges);
		
		// A non-empty series id adds matchingId of type TRIBUNE together with the series class and
		// info pair; an empty one produces a single-program schedule with no matchingId.
		if (!seriesId.equals("")) {
			JSONObject matchingId = new JSONObject();
			matchingId.put("id", seriesId);
			matchingId.put("type", "TRIBUNE");
			schedule.put("matchingId", matchingId);
			schedule.put("additionalStatusInfo", SERIES_SCHEDULE_INFO);
			schedule.put("objectClass", SERIES_SCHEDULE_CLASS);
		} else {
			schedule.put("additionalStatusInfo", SINGLE_SCHEDULE_INFO);
			schedule.put("objectClass", SINGLE_SCHEDULE_CLASS);
		}
		
		JSONObject r = new JSONObject();
		// The server expects the schedule wrapped under a single "recordSchedule" key.
		r.put("recordSchedule", schedule);
		
		return r;
	}

	@Override
	public void removeSchedule(final String deviceId, final String id, final String scheduleId, final String additioanlInfo)
			throws RemoteSchedulerException {
		try {
			// additioanlInfo is sent as additionalStatusInfo and scheduleId as recordScheduleID
			// inside a "recordTask" wrapper built by getRemoveScheduleJSON.
			JSONObject schedule = getRemoveScheduleJSON(deviceId, id, scheduleId, additioanlInfo);
			URL rUrl = new URL(getRemoveScheduleAddress());
			Map<String, String> headers = new HashMap<>();
			headers.put("Content-Type", "application/json;charset=UTF-8");
			headers.put("Accept", "application/json;charset=UTF-8");
			String content = schedule.toString();
			ItvLog.d(TAG, "deleting rec schedule on " + deviceId + " containing " + content);
			Communicator.HttpResponse result = mCommunicator.post(rUrl, headers, content);
			result.read();
			// On 413 the delete is posted once more after a successful re-login; otherwise code
			// 413 is raised. Other non-200 codes are raised after the retry.
			if (result.code == 413) { // fail = 413, try to re-login
				if (reLogin()) {
					result = mCommunicator.post(rUrl, headers, content);
					result.read();
				} else {
					throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, 413);
				}
			}

			if (result.code != 200) {
				throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, result.code);
			}
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException e) {
			ItvLog.w(TAG, e.toString());
		}
	}

		private JSONObject getRemoveScheduleJSON(String deviceId, String id, String scheduleId, String additionalInfo)
				throws JSONException {
			// Body shape:
			// {"recordTask":{"deviceId","id","additionalStatusInfo","recordScheduleID"}}, with
			// each value placed under its key unchanged.
			JSONObject recordTask = new JSONObject();
			recordTask.put("deviceId", deviceId);
			recordTask.put("id", id);
			recordTask.put("additionalStatusInfo", additionalInfo);
			recordTask.put("recordScheduleID", scheduleId);

			JSONObject r = new JSONObject();
			r.put("recordTask", recordTask);

			return r;
		}

	@Override
	public synchronized boolean setBookmark(final String deviceId, final String contentId, final String position, final String oldPosition)
			throws EdgeCommException {
		int status = 0;
		try {
			JSONObject record = new JSONObject();

			// The body holds the previous position under "recording" and the new one under
			// "newRecording", each as a one-element array with the same device and content id.
			JSONArray old = new JSONArray();
			JSONObject oldRec = new JSONObject();
			oldRec.put("deviceID", deviceId);
			oldRec.put("id", contentId);
			oldRec.put("lastPlaybackPosition", oldPosition);
			old.put(0, oldRec);
			record.put("recording", old);

			JSONArray newRec = new JSONArray();
			JSONObject newRecording = new JSONObject();
			newRecording.put("deviceID", deviceId);
			newRecording.put("id", contentId);
			newRecording.put("lastPlaybackPosition", position);
			newRec.put(0, newRecording);
			record.put("newRecording", newRec);

			JSONObject recJson = new JSONObject();
			recJson.put("recordings", record);
			ItvLog.d(TAG, "sending bookmark " + recJson.toString());

			// The URL does not depend on the arguments here; contentId and position travel only in
			// the JSON body.
			URL url = new URL(getBookmarkUrl(contentId, position));
			Map<String, String> headers = new HashMap<>();
			headers.put("Content-Type", "application/json;charset=UTF-8");
			headers.put("Accept", "application/json;charset=UTF-8");
			String content = recJson.toString();
			Communicator.HttpResponse response = mCommunicator.post(url, headers, content);
			response.read();
			status = response.code;

			// Unlike the other calls this retries on 403, and it calls login directly with the
			// stored fields instead of going through reLogin, so it does not first check for
			// missing credentials.
			if (status == 403) {
				if (login(mAddress, mUser, mPassword, mAccountId)) {
					response = mCommunicator.post(url, headers, content);
					response.read();
				}
			}

			status = response.code;
			// Any status from 400 upward after the optional retry raises EdgeCommException; a
			// status below 400 other than 200, such as 204, raises nothing but still makes the
			// method return false.
			if (status >= 400) {
				ItvLog.d(TAG, "sending bookmark failed with " + response.toString());
				throw new EdgeCommException(response.toString());
			}
			ItvLog.d(TAG, "setBookmark " + status);
		} catch (UnsupportedEncodingException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException e) {
			ItvLog.w(TAG, e.toString());
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		}
		// status holds the last code assigned. If the retry fails with an I/O error, the first
		// code (403) stays in status and the result is false.
		return status == 200;
	}

	@Override
	Class<? extends TvRecording> getRecTaskClass() {
		return RecTask.class;
	}

	@Override
	Class<? extends TvRecording> getRecAssetClass() {
		return RecAsset.class;
	}

	@Override
	Class<? extends TvChannel> getRecChannelClass() {
		return RecChannel.class;
	}

	@Override
	Class<? extends Recorder> getRecorderClass() {
		return Dvr.class;
	}

	protected String getBookmarkUrl(String contentId, String position) {
		// Service base address plus the bookmark path; protected so another class can supply a
		// different address.
		return getServiceAddress() + BOOKMARK;
	}

	@Override
	public synchronized String getSearchAddress() {
		return getServiceAddress() + SEARCH;
	}

	@Override
	public synchronized JSONArray getNextSearchPage(String query, ItvRootObject rootObject)
			throws EdgeCommException {
		// Only the first call after a reset sends a request; later calls hand out stored pages and
		// ignore the query argument.
		if (searchIndex == 0) {
			String rUrl = getSearchAddress();
			rUrl += SEARCH_PARAM + Uri.encode(query);
			// Pages are reset to an empty array before the request, so a failure below leaves zero
			// stored pages and later calls receive empty arrays until the paging is reset.
			paginatedSearchResults = new JSONArray[0];
			try {
				URL url = new URL(rUrl);

				Map<String, String> headers = new HashMap<>();
				headers.put("Accept", "application/json;charset=UTF-8");

				Communicator.HttpResponse result = mCommunicator.get(url, headers);

				String search = result.read();
				// Statuses from 400 upward raise EdgeCommException; there is no re-login for
				// search.
				if (result.code >= 400) {
					throw new EdgeCommException(result.toString());
				}
				ItvLog.d(TAG, "Search results for " + query + ": " + search);

				JSONObject jSearch = new JSONObject(search);
				JSONObject recordings = jSearch.optJSONObject("recordings");
				// When no "recordings" object is returned, searchIndex stays 0, so the next call
				// runs the query again.
				if (recordings == null) return new JSONArray();

				JSONArray jArr = parseToJSONArray(recordings, "recording");
				int l = jArr.length();

				final int PAGE_SIZE = 50;
				// Example: 120 results give ceil(120 / 50.0) = 3 pages holding 50, 50 and 20
				// items; 0 results give no pages and the first call returns an empty array.
				paginatedSearchResults = new JSONArray[(int) Math.ceil(l / (PAGE_SIZE * 1.0))];
				for (int j = 0; j < paginatedSearchResults.length; j++) {
					JSONArray paginatedSearchResult = new JSONArray();
					for (int k = 0; k < PAGE_SIZE; k++) {
						int i = j * PAGE_SIZE + k;
						// Stops filling the last page once the index passes the result count,
						// which leaves that page shorter than PAGE_SIZE.
						if (i >= l) break;
						JSONObject obj = jArr.getJSONObject(i);
						paginatedSearchResult.put(obj);
					}
					paginatedSearchResults[j] = paginatedSearchResult;
				}

			} catch (UnsupportedEncodingException e) {
				ItvLog.w(TAG, e.toString());
				return new JSONArray();
			} catch (IOException e) {
				ItvLog.w(TAG, e.toString());
				return new JSONArray();
			} catch (JSONException e) {
				ItvLog.w(TAG, e.toString());
				return new JSONArray();
			}

		}
		// Returns the current page and advances searchIndex; once every page has been handed out,
		// each further call returns an empty array until resetPagingForSearch runs.
		return searchIndex < paginatedSearchResults.length ? paginatedSearchResults[searchIndex++] : new JSONArray();
	}

	@Override
	public void resetPagingForSearch() {
		// Setting the index back to 0 makes the next getNextSearchPage call run a new query
		// instead of reading stored pages.
		searchIndex = 0;
	}

	@Override
	public void resetPagingForSearch(ItvRootObject rootObject) {
		// The root object is not used here; this behaves like the reset without arguments.
		resetPagingForSearch();
	}

	@Override
	public void removeSeries(final String deviceId, final String scheduleId) throws RemoteSchedulerException {
		try {
			// The series is identified only by device id and schedule id, under a "recordSchedule"
			// key, and posted to the schedule-delete service.
			JSONObject schedule = getRemoveSeriesJSON(deviceId, scheduleId);
			URL rUrl = new URL(getRemoveSeriesAddress());
			Map<String, String> headers = new HashMap<>();
			headers.put("Content-Type", "application/json;charset=UTF-8");
			headers.put("Accept", "application/json;charset=UTF-8");
			String content = schedule.toString();
			ItvLog.d(TAG, "deleting rec schedule on " + deviceId + " containing " + content);
			Communicator.HttpResponse result = mCommunicator.post(rUrl, headers, content);
			result.read();
			// On 413 the delete is posted once more after a successful re-login; otherwise code
			// 413 is raised, and any other non-200 code after the retry is raised as well.
			if (result.code == 413) { // fail = 413, try to re-login
				if (reLogin()) {
					result = mCommunicator.post(rUrl, headers, content);
					result.read();
				} else {
					throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, 413);
				}
			}

			if (result.code != 200) {
				throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, result.code);
			}
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException e) {
			ItvLog.w(TAG, e.toString());
		}
	}

	private JSONObject getRemoveSeriesJSON(String deviceId, String scheduleId)
			throws JSONException {
		JSONObject recordSchedule = new JSONObject();
		recordSchedule.put("deviceId", deviceId);
		recordSchedule.put("id", scheduleId);

		JSONObject r = new JSONObject();
		r.put("recordSchedule", recordSchedule);

		return r;
	}

	@Override
	public void removeAsset(final String deviceId, final String id) throws RemoteSchedulerException {
		try {
			// The device and asset ids are sent as encoded query parameters of a GET request;
			// there is no request body.
			URL rUrl = new URL(getDeleteAssetAddress(deviceId, id));
			Map<String, String> headers = new HashMap<>();
			headers.put("Accept", "*/*;charset=UTF-8");
			ItvLog.d(TAG, "deleting rec asset on " + deviceId);
			Communicator.HttpResponse result = mCommunicator.get(rUrl, headers);
			String asset = result.read();
			ItvLog.d(TAG, asset);
			// The first response body is logged before the 413 check; the body of the retried
			// request is read but not logged.
			if (result.code == 413) { // fail = 413, try to re-login
				if (reLogin()) {
					result = mCommunicator.get(rUrl, headers);
					result.read();
				} else {
					throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, 413);
				}
			}

			// A non-200 status after the optional retry is logged and raised with that code; I/O
			// and comm failures are only logged.
			if (result.code != 200) {
				ItvLog.d(TAG, result.toString());
				throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, result.code);
			}
		} catch (UnsupportedEncodingException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException e) {
			ItvLog.w(TAG, e.toString());
		}
	}

	@Override
	public void enableSchedule(final String deviceId, final String id) throws RemoteSchedulerException {
		try {
			// The body is {"recordTask":{"deviceId","id"}}, the same shape getEnableScheduleJSON
			// builds, posted to the enable service.
			JSONObject enableScheduleJSON = getEnableScheduleJSON(deviceId, id);
			URL rUrl = new URL(getEnableScheduleAddress());
			Map<String, String> headers = new HashMap<>();
			headers.put("Content-Type", "application/json;charset=UTF-8");
			headers.put("Accept", "application/json;charset=UTF-8");
			String content = enableScheduleJSON.toString();
			ItvLog.d(TAG, "deleting rec schedule on " + deviceId + " containing " + content);
			Communicator.HttpResponse result = mCommunicator.post(rUrl, headers, content);
			String rec = result.read();
			ItvLog.d(TAG, rec);
			// On 413 the request is posted once more after a successful re-login; otherwise 413 is
			// raised, and any other non-200 code after the retry is raised as well.
			if (result.code == 413) { // fail = 413, try to re-login
				if (reLogin()) {
					result = mCommunicator.post(rUrl, headers, content);
					result.read();
				} else {
					throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, 413);
				}
			}

			if (result.code != 200) {
				throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, result.code);
			}
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException e) {
			ItvLog.w(TAG, e.toString());
		}
	}
	
	private JSONObject getEnableScheduleJSON(String deviceId, String id) throws JSONException {
		JSONObject recordTask = new JSONObject();
		recordTask.put("deviceId", deviceId);
		recordTask.put("id", id);
		
		JSONObject r = new JSONObject();
		r.put("recordTask", recordTask);
		
		return r;
	}

	// this method can safely return a JSONArray even if the result is a single
	// JSONObject, so each case is handled the same way
	private JSONArray parseToJSONArray(JSONObject json, String... keysAndLastIsObjectOrArray) throws JSONException {
		// Every key except the last names a nested object that must exist, or getJSONObject throws
		// JSONException. The last key may hold an array, which is returned as it is, or a single
		// object, which is wrapped in a new one-element array.
		int keysCount = keysAndLastIsObjectOrArray.length;
		JSONObject temp = json;
		for (int i = 0; i < keysCount - 1; i++) {
			temp = temp.getJSONObject(keysAndLastIsObjectOrArray[i]);
		}
		// Example: keys ("recordTasks", "recordTask") on {"recordTasks":{"recordTask":{...}}} give
		// a one-element array; if "recordTask" held an array of 3 items, that array would be
		// returned with all 3.
		JSONArray jsonArr = temp.optJSONArray(keysAndLastIsObjectOrArray[keysCount - 1]);
		if (jsonArr == null) {
			jsonArr = new JSONArray();
			// If the last key is missing or holds neither an array nor an object, getJSONObject
			// throws JSONException; callers treat that as a failure, not as an empty list.
			JSONObject singleRecord = temp.getJSONObject(keysAndLastIsObjectOrArray[keysCount - 1]);
			jsonArr.put(singleRecord);
		}
		return jsonArr;
	}

	@Override
	public void cleanup() {
		// left empty
	}
}
