/*
 * Builds and owns the per-login set of TV service data managers, and decides whether playback uses
 * the software or hardware decoder. The constructor reads fixed settings from app resources and
 * creates the managers that need no server. login() creates a fresh SessionDataManager and edge
 * manager, logs in on the bus's network pipeline, loads user accounts, and then starts the
 * remaining managers as a group of promises whose joint result is the final LoginData. Some of
 * these promises are chained because they depend on each other. EPG waits for the base step that
 * creates the parental manager, and recommendations and the remote scheduler wait for EPG.
 * shutdown() later tears everything down on the main thread.
 */
package com.vallenex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.recommendations.MXRecommendationManager;
import com.vallenex.android.backoffice.recommendations.PromoDataManager;
import com.vallenex.android.backoffice.recommendations.RecommendationsDataManager;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.DeviceFollowData.DeviceType;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.session.ServicePackage.Feature;
import com.vallenex.android.backoffice.session.ServicePackage.FeatureList;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager.UsernameType;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.remotescheduler.RemoteScheduler;
import com.vallenex.android.remotescheduler.RemoteScheduler.RemoteSchedulerCommException;
import com.vallenex.android.utils.CommonFunc;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ItvSession {

	private static final String TAG = "ItvSession";

	/**
	 * Process-wide holder filled only through setInstance(); getInstance() returns null until some
	 * caller stores a session.
	 */
	private static ItvSession sInstance;

	private final Context mContext;
	/**
	 * Bound to the main looper, so runnables posted through postOnUIThread run on the UI thread
	 * whatever thread calls it.
	 */
	private final Handler mHandler;
	private final Bus mBus;
	private final BrandingDataManager mBranding;
	private final PromoDataManager mPromo;
	private final AnalyticsDataManager mAnalytics;
	private final UsersDataManager mUsers;

	@NonNull
	private final ImageCacher mImageManager;

	private final DeviceType mDeviceType;
	/**
	 * Never null after construction, because a null argument is replaced with an empty
	 * FeatureList.
	 */
	private final FeatureList mRequestFeatures;
	/**
	 * Features read from the itv_disabled_features array; after every login each of them is
	 * requested as off, whichever feature mode is in use.
	 */
	private final FeatureList mDisabledFeatures;
	/**
	 * When true, the requested features are pushed to the session before login; when false, each
	 * one is requested individually after login.
	 */
	private final boolean mRequestFeaturesOverridesServerFeatures;
	private final int mDefaultReverseEpgDays;
	private final int mCertificateResource;
	private final int mRecommendationsTitleRes;
	private final int mRecommendationForLastSeenRes;
	private final boolean mCasEnabled;
	private final boolean mAllowAdultChannels;
	private final boolean mHlsFilterEnabled;
	private final String mClentCasId;
	@NonNull
	private final List<EpgDataManager.ChannelFilter> filters;
	/**
	 * Starts as an empty list and is replaced by the app library task only when enable_app_library
	 * is set, so callers never get null from the getter.
	 */
	private List<CommonInfo> mAppLibraryItemsList;

	private SessionDataManager mSessionManager;
	private ItvEdgeManager mEdge;
	private ParentalControlManager mParental;
	private SearchDataManager mSearchManager;
	private VodDataManager mVod;
	private EpgDataManager mEpg;
	private RemoteScheduler mRemoteScheduler;
	private RecordingsDataManager mRecordings;
	private RecommendationsDataManager mRecommendations;
	private MXRecommendationManager mMXRecommendationManager;

	/**
	 * The user's or stored choice; isSoftwareDecoderEnabled() also returns true whenever the
	 * decoder is forced, whatever this holds.
	 */
	private boolean isSoftwareDecoderEnabled;
	/**
	 * Set only by the decoder task. Once true it is never set back to false, because the fallback
	 * computation runs only while it is still false.
	 */
	private boolean forceSoftwareDecoder;
	/**
	 * Stays 0 until a remote scheduler login throws RemoteSchedulerCommException, then keeps that
	 * exception's code.
	 */
	private int rsLoginFailedCode;

	public static final String DECODER_TYPE_HARDWARE = "decoder_type_hardware";
	public static final String DECODER_TYPE_SOFTWARE = "decoder_type_software";
	public static final String KEY_DECODER_TYPE = "pref_player_decoder_type";

	public static final String KEY_APP_VERSION = "pref_app_version";

	public static void setInstance(ItvSession session) {
		ItvSession.sInstance = session;
	}

	public static ItvSession getInstance() {
		return ItvSession.sInstance;
	}
	
	/**
	 * @param context
	 *            your application context
	 * @param dataSource
	 *            type of the device this session is created for
	 */
	public ItvSession(Context context, DeviceType dataSource, FeatureList requestFeatures, boolean requestFeaturesOverridesServerFeatures) {
		this(context, dataSource, requestFeatures, requestFeaturesOverridesServerFeatures, null);
	}

	/**
	 * Keeps only the application context, so the session does not hold on to the Activity or other
	 * component that created it.
	 */
	public ItvSession(Context context, DeviceType dataSource, FeatureList requestFeatures, boolean requestFeaturesOverridesServerFeatures, String clientCasId) {
		Context appContext = context.getApplicationContext();
		Resources res = appContext.getResources();

		mContext = appContext;
		mHandler = new Handler(Looper.getMainLooper());
		mDeviceType = dataSource;
		// Normalising to an empty list lets later contains() calls and loops run without null
		// checks.
		mRequestFeatures = requestFeatures == null ? new FeatureList() : requestFeatures;
		mRequestFeaturesOverridesServerFeatures = requestFeaturesOverridesServerFeatures;
		mDefaultReverseEpgDays = res.getInteger(R.integer.reverse_epg_days);
		mCertificateResource = R.raw.edgekeystore;
		mRecommendationsTitleRes = R.string.recommendations_title;
		mRecommendationForLastSeenRes = R.string.recommendation_for_last_seen;
		mCasEnabled = res.getBoolean(R.bool.cas_enabled);
		mAllowAdultChannels = res.getBoolean(R.bool.allow_adult_channels);
		mHlsFilterEnabled = res.getBoolean(R.bool.hls_filter_enabled);
		mClentCasId = clientCasId;
		mAppLibraryItemsList = new ArrayList<>();

		TypedArray taDisabledFeatures = res.obtainTypedArray(R.array.itv_disabled_features);
		mDisabledFeatures = new FeatureList();
		// Walks the array from the end and inserts each entry at index 0, so the list ends up in
		// resource order; for entries A, B, C it inserts C, then B, then A.
		for (int i = taDisabledFeatures.length(); --i >= 0; )
			mDisabledFeatures.add(0, ServicePackage.Feature.valueOf(taDisabledFeatures.getString(i)));
		taDisabledFeatures.recycle();

		// The bus is created before the image cacher because the cacher reuses the bus's HTTP
		// client.
		mBus = new Bus(mContext, mCertificateResource);
		mUsers = new UsersDataManager(mContext);

		// Promo and branding managers exist only when their feature is requested; the login tasks
		// check for null before scheduling their loaders.
		if (mRequestFeatures.contains(Feature.PROMO))
			mPromo = new PromoDataManager();
		else
			mPromo = null;

		mAnalytics = new AnalyticsDataManager(mContext, mCertificateResource, dataSource);

		if (mRequestFeatures.contains(Feature.BRANDING))
			mBranding = new BrandingDataManager(mContext, mBus);
		else
			mBranding = null;

		mImageManager = new ImageCacher(mContext, mBus.http);

		// Resource ids are copied out first so the TypedArray can be recycled before the ids are
		// mapped to filters.
		TypedArray typedArray = mContext.getResources().obtainTypedArray(R.array.channel_filters);
		int[] order = new int[typedArray.length()];
		for (int i=0; i<typedArray.length(); ++i) {
			order[i] = typedArray.getResourceId(i, 0);
		}
		typedArray.recycle();

		filters = new ArrayList<>();

		// Maps each configured id to a channel filter in array order; ids other than the three
		// known ones are dropped, so an array of all, unknown, cutv yields ALL then
		// CATCHUP_ENABLED.
		for (int item : order) {
			EpgDataManager.ChannelFilter filter = null;
			if (item == R.id.filter_all) {
				filter = EpgDataManager.ChannelFilter.ALL;
			} else if (item == R.id.filter_hls) {
				filter = EpgDataManager.ChannelFilter.HLS_CHANNELS;
			} else if (item == R.id.filter_cutv) {
				filter = EpgDataManager.ChannelFilter.CATCHUP_ENABLED;
			}
			if (filter != null) {
				filters.add(filter);
			}
		}
	}

	/**
	 * Checks if CAS is intended to be used from startup
	 * @return true if CAS is enabled even before login from xml boolean
	 */
	public boolean isCasEnabled() {
		return mCasEnabled;
	}

	public Bus getBus() {
		return mBus;
	}

	/**
	 * @return this session's remote branding
	 */
	public BrandingDataManager getBranding() {
		return mBranding;
	}

	/**
	 * @return this session's users manager
	 */
	public UsersDataManager getUsers() {
		return mUsers;
	}

	/**
	 * @return this session's promo manager
	 */
	public PromoDataManager getPromo() {
		return mPromo;
	}

	/**
	 * @return this session's analytics manager
	 */
	public AnalyticsDataManager getAnalytics() {
		return mAnalytics;
	}

	/**
	 * @return session manager for this session
	 */
	public SessionDataManager getSessionData() {
		return mSessionManager;
	}

	/**
	 * @return Edge Manager
	 */
	public ItvEdgeManager getEdgeManager() {
		return mEdge;
	}

	/**
	 * @return parental control manager for this session
	 */
	public ParentalControlManager getParental() {
		return mParental;
	}

	/**
	 * @return search manager for this session
	 */
	public SearchDataManager getSearchManager() {
		return mSearchManager;
	}

	/**
	 * @return VOD data manager for this session
	 */
	@Nullable
	public VodDataManager getVod() {
		return mVod;
	}

	/**
	 * @return EPG data manager for this session
	 */
	@Nullable
	public EpgDataManager getEpg() {
		return mEpg;
	}

	/**
	 * @return Remote scheduler data manager for this session
	 */
	@Nullable
	public RemoteScheduler getRemoteScheduler() {
		return mRemoteScheduler;
	}

	/**
	 * @return Recordings data manager for this session
	 */
	@Nullable
	public RecordingsDataManager getRecordings() {
		return mRecordings;
	}

	/**
	 * @return Recommendations data manager for this session
	 */
	@Nullable
	public RecommendationsDataManager getRecommendations() {
		return mRecommendations;
	}

	/**
	 * @return MX Recommendations data manager for this session
	 */
	@Nullable
    public MXRecommendationManager getMxRecommendations() {
        return mMXRecommendationManager;
    }

	@Nullable @SuppressWarnings("unchecked")
	public <T extends AbsDataManager> T get(@NonNull Class<T> _class) {
		// Checks run in this order and use isAssignableFrom, so any class that EpgDataManager can
		// be assigned to matches the first branch and returns the EPG manager; a class matching
		// none of the four returns null.
		return (_class.isAssignableFrom( EpgDataManager.class        ) ? (T) getEpg()                       :
		       (_class.isAssignableFrom( VodDataManager.class        ) ? (T) getVod()                       :
		       (_class.isAssignableFrom( RecordingsDataManager.class ) ? (T) getRecordings()                :
		       (_class.isAssignableFrom( MXRecommendationManager.class ) ? (T) getMxRecommendations() :
		       null))));
	}

	/**
	 * <p>Try current settings to login to Edge and call Follow.</p>
	 * 
	 * @param data
	 *            settings to use to log in
	 * 
	 * @return promise for {@link com.vallenex.android.ItvSession.LoginData}
	 */
	public Promise<LoginData> login(final LoginData data) {
		ItvLog.d(TAG, "login()");

		// Every login replaces the session and edge managers, so earlier references to them no
		// longer match what the getters return.
		mSessionManager = new SessionDataManager(mContext, data.address, data.port, data.https, ItvSession.this);
		mEdge = mSessionManager.getEdgeManager();

		// The login-and-follow callable runs on the bus's network pipeline, and onFollowComplete
		// is chained after it to load accounts and the other modules.
		return makePromise("SessionDataManager.login()", loginAndFollow(data))
				.also(new Functions.F1<Promise<LoginData>, Void>() {

					@Override
					public Promise<LoginData> apply(Void result) {
						return onFollowComplete(data);
					}

				});
	}
	
	/**
	 * This call is used where application is closing to
	 * {@link #doShutdown()} all modules' data.
	 */
	public void shutdown() {
		ItvLog.d(TAG, "shutdown()");

		// Nothing is posted if no login ever created a session manager, so doShutdown can rely on
		// it being non-null.
		if (mSessionManager != null) {
			final SessionDataManager oldSessionData = mSessionManager;

			postOnUIThread(new Runnable() {

				@Override
				public void run() {
					// Compares identity with the manager captured at call time, so if login()
					// installed a new session before the posted runnable runs, that new session is
					// left intact.
					if (oldSessionData == mSessionManager)
						doShutdown();
				}

			});
		}
	}

	/**
	 * Posts runnable on UI thread
	 * @param runnable runnable to post
	 */
	public void postOnUIThread(Runnable runnable) {
		mHandler.post(runnable);
	}

	public ImageCacher getImageManager() {
		return mImageManager;
	}

	/**
	 * <p>Clear all modules and image manager cache
	 * and shut down underlying clients of this session</p>
	 * 
	 * <p>This also means this session is lost and you have to recreate
	 * it if you wish to continue using ItvLib (logout/switch domains)</p>
	 */
	@SuppressWarnings("ConstantConditions")
	private void doShutdown() {
		ItvLog.d(TAG, "doShutdown()");
		
		// Relies on mSessionManager and mEdge being set, which login() does together and
		// shutdown() checks before posting.
		mSessionManager.cleanup();

		mImageManager.purgeCache();

		mEdge.cleanup();
		if (mParental != null) mParental.cleanup();
		if (mSearchManager != null) mSearchManager.cleanup();

		mAnalytics.stopSession();
		
		if (mVod != null) mVod.cleanup();
		if (mEpg != null) mEpg.cleanup();
		if (mRemoteScheduler != null) mRemoteScheduler.cleanup();
		if (mRecordings != null) mRecordings.cleanup();
		if (mRecommendations != null) mRecommendations.cleanup();
		if (mMXRecommendationManager != null) mMXRecommendationManager.cleanup();

		// After this every per-login getter returns null until the next login.
		mSessionManager = null;
		mEdge = null;
		mParental = null;
		mSearchManager = null;
		mVod = null;
		mEpg = null;
		mRemoteScheduler = null;
		mRecordings = null;
		mRecommendations = null;
		mMXRecommendationManager = null;
	}

	private Callable<Promise<Void>> loginAndFollow(final LoginData data) {
		return new Callable<Promise<Void>>() {

			@Override
			public Promise<Void> call() throws Exception {
				// only an account id login without auto provisioning skips provisioning
				boolean autoProvision = data.type != UsernameType.ACCOUNT_ID || data.autoProvision;

				// Server features are overridden before the login call so the session already
				// holds the requested set when it logs in.
				if (mRequestFeaturesOverridesServerFeatures)
					mSessionManager.setFeatures(mRequestFeatures.toArray(new Feature[mRequestFeatures.size()]));

				mSessionManager.setReverseEpgDays(mDefaultReverseEpgDays);

				// getFollowData throws IOException when no device UUID is available, which makes
				// this callable, and so the login promise, fail.
				mSessionManager.login(data.username, data.password, data.type,
						getFollowData(data), autoProvision);

				// In the non-override mode each requested feature is turned on only after login
				// has completed.
				if (!mRequestFeaturesOverridesServerFeatures) {
					for (Feature feature : mRequestFeatures)
						mSessionManager.requestFeature(feature, true);
				}

				// Runs last, so a feature that is both requested and disabled ends up requested as
				// off.
				for (Feature feature : mDisabledFeatures)
					mSessionManager.requestFeature(feature, false);

				return null;
			}
		};
	}

	/**
	 * Decides whether the software decoder is forced on this device, first from the item list in
	 * assets/device.xml and then from CPU checks, and then applies the stored or default decoder
	 * choice.
	 */
	private final Callable<Promise<Void>> getDecoderType = new Callable<Promise<Void>>() {
		@Override
		public Promise<Void> call() throws Exception {

			// The asset stream is closed in the finally block below whether parsing ends normally,
			// breaks early or throws.
			InputStream in_s = mContext.getAssets().open("device.xml");
			try {

			XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			XmlPullParser parser = parserFactory.newPullParser();
			parser.setInput(new InputStreamReader(in_s));

			int eventType = parser.getEventType();

			// Build values and the board platform property are read once and compared against
			// every item in the file.
			String currentCpuModel = Build.MODEL;
			String currentCpuRelease = Build.VERSION.RELEASE;
			String currentCpuPlatform = getSystemProperty("ro.board.platform");

			String cpuModel = null;
			String cpuRelease = null;
			String cpuPlatform = null;
			String codecSolution = null;

			// Tag texts are collected into the four locals until the enclosing item closes, and
			// the whole item is then tested.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						//do nothing
						break;

					case XmlPullParser.START_TAG:
						String currentName = parser.getName();
						switch (currentName) {
							case "Model":
								cpuModel = parser.nextText();
								break;
							case "Release":
								cpuRelease = parser.nextText();
								break;
							case "Platform":
								cpuPlatform = parser.nextText();
								break;
							case "CodecSolution":
								codecSolution = parser.nextText();
								break;
						}
						break;

					case XmlPullParser.END_TAG:
						// An entry field matches when it is empty or when it starts with this
						// device's value; for example, an entry Model of "ABC-10" matches a device
						// model of "ABC".
						if (parser.getName().equalsIgnoreCase("item")) {
							boolean modelEq = isEmptyOrStartsWith(cpuModel, currentCpuModel);
							boolean releaseEq = isEmptyOrStartsWith(cpuRelease, currentCpuRelease);
							boolean platformEq = isEmptyOrStartsWith(cpuPlatform, currentCpuPlatform);
							// The CodecSolution field must be empty or begin with "None" for the
							// item to force software decoding.
							boolean codecSolutionEq = isEmptyOrStartsWith(codecSolution, "None");

							if(modelEq && releaseEq && platformEq && codecSolutionEq) {
								forceSoftwareDecoder = true;
							}

							// Clearing the fields stops a tag from one item being applied to the
							// next one.
							cpuModel = null;
							cpuRelease = null;
							cpuPlatform = null;
							codecSolution = null;
						}
						break;

					default:
						//do nothing
				}
				// Stops reading at the first matching item, because further items cannot undo a
				// match.
				if (isSoftwareDecoderForced()) {
					break;
				}
				eventType = parser.next();
			}
			} finally {
				in_s.close();
			}

			if (!isSoftwareDecoderForced()) {
				// Since && binds tighter than ||, decoding is forced when the CPU has no "neon" in
				// cpuinfo and its ABI is not x86, or when the force_software_decoder resource is
				// true.
				forceSoftwareDecoder = (!hasNeon()) && !Build.CPU_ABI.toLowerCase(Locale.US).contains("x86") || mContext.getResources().getBoolean(R.bool.force_software_decoder);
			}

			String decoderType = getDecoderTypeValue(isSoftwareDecoderForced());
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
			// A decoder type already saved by the user takes precedence over the computed default;
			// the computed value is used only when nothing is stored.
			decoderType = sharedPref.getString(KEY_DECODER_TYPE, decoderType);

			PreferenceManager.setDefaultValues(mContext, R.xml.preferences, false);

			// When the decoder is forced this call changes nothing, and isSoftwareDecoderEnabled()
			// still reports true.
			setSoftwareDecoderEnabled(DECODER_TYPE_SOFTWARE.equals(decoderType), true);
			deleteVerimatrixCacheOnUpdate(sharedPref);

			return null;
		}
	};

	/**
	 * Resets branding and applies the copy bundled in assets, so a basic look is in place before
	 * the remote branding arrives.
	 */
	private final Callable<Promise<Void>> applyBranding = new Callable<Promise<Void>>() {
		@Override
		public Promise<Void> call() throws Exception {
			mBranding.resetBranding();
			/* Apply basic branding right away and then obtain the actual remote one. */
			mBranding.applyBrandingFromAssets(mContext);

			String brandingUrl;
			// A branding URI from the session takes precedence; without one, the default address
			// is built from the session's region id.
			if (mSessionManager.getBrandingUri() != null) {
				brandingUrl = mEdge.getBrandingAddress(mSessionManager.getBrandingUri());
			} else {
				brandingUrl = mEdge.getDefaultBrandingAddress(
						mSessionManager.getResgionId());
			}

			ItvLog.d(TAG, "Requesting branding from url " + brandingUrl);
			mBranding.applyBranding(mSessionManager.getBrandingVersion(), brandingUrl);
			return null;
		}
	};

	/**
	 * Fetches the accounts through the logged-in session manager and returns the stored list as an
	 * already resolved promise.
	 */
	private Callable<Promise<List<UserAccountObject>>> initUserAcounts = new Callable<Promise<List<UserAccountObject>>>() {

		@Override
		public Promise<List<UserAccountObject>> call() throws Exception {
			mUsers.retrieveAndStoreAccounts(mSessionManager);
			return Promise.forValue(mUsers.getAccounts());
		}
	};

	private Callable<Promise<Void>> loadPromo = new Callable<Promise<Void>>() {
		@Override
		public Promise<Void> call() throws Exception {
			// Uses the session's promo URI when it has one, and the edge manager's default promo
			// address otherwise.
			String sessionUri = mSessionManager.getPromoUri();
			final String promoUrl;
			if (sessionUri != null) {
				promoUrl = mEdge.getPromoAddress(sessionUri);
			}else{
				promoUrl = mEdge.getDefaultPromoAddress(sessionUri);
			}
			mPromo.load(promoUrl, mEdge);
			return null;
		}
	};

	private Callable<Promise<Void>> loadVod = new Callable<Promise<Void>>() {
		@Override
		public Promise<Void> call() throws Exception {
			ItvLog.i(TAG, "Initialiazing VOD");
			// A failed construction is only logged, so mVod stays null and the login still
			// completes without VOD.
			try {
				mVod = new VodDataManager(mSessionManager, mEdge);
			} catch (InstantiationException e) {
				ItvLog.w(TAG, "VOD initialization failed", e);
			}
			return null;
		}
	};

	private Callable<Promise<Void>> loadEpg = new Callable<Promise<Void>>() {
		@Override
		public Promise<Void> call() throws Exception {
			ItvLog.i(TAG, "Initializing Live Tv");
			try {
				// Takes mParental, which the base task creates; this is why the EPG promise is
				// chained after the base promise.
				mEpg = new EpgDataManager(mContext, mSessionManager, mEdge, mParental);
			} catch (InstantiationException e) {
				ItvLog.w(TAG, "EPG initialization failed", e);
			}
			return null;
		}
	};

	private Callable<Promise<Void>> appLibrary = new Callable<Promise<Void>>() {
		@Override
		public Promise<Void> call() throws Exception {
			ItvLog.i(TAG,"Initializing App Library List");
			// Replaces the empty list created in the constructor with the items read from the
			// context.
			mAppLibraryItemsList = AppLibraryItem.getAppLibraryList(mContext);
			return null;
		}
	};

	private Callable<Promise<Void>> loadAnalytics = new Callable<Promise<Void>>() {

		@Override
		public Promise<Void> call() throws Exception {
			// Analytics is started with the device, customer and account ids from the logged-in
			// session.
			final SessionDataManager s = mSessionManager;

			mAnalytics.startSession(s.getAnalyticsData(), s.getDeviceId(),
					s.getCustomerId(), s.getAccountId());

			return null;
		}

	};

	private Callable<Promise<Void>> initRecommendatations = new Callable<Promise<Void>>() {

		@Override
		public Promise<Void> call() throws Exception {
			JSONObject reco = mSessionManager.getRecommendationsData();

			mRecommendations = new RecommendationsDataManager(reco,
					mContext.getString(mRecommendationsTitleRes),
					mContext.getString(mRecommendationForLastSeenRes),
					mEdge);
			// MX recommendations are created only when that feature was requested and the edge API
			// level is 4 or higher; they receive mEpg, which is why this task is ordered after the
			// EPG load.
			if(mRequestFeatures.contains(Feature.MXRECOMMENDATIONS)) {
				if(ItvEdgeManager.getApiLevel() >= 4) {
					mMXRecommendationManager = MXRecommendationManager.instantiate(mContext, reco,
							mSessionManager, mEdge, mEpg);
				}
			}
			return null;
		}
	};

	/**
	 * Holds the connection and credential settings for one login; the server string is split into
	 * scheme, host and port once, in the constructor.
	 */
	public static class LoginData {
		public final boolean https;
		public final String port;
		public final String address;
		public final String username;
		public final String password;
		public final String device;
		public final boolean remember;
		public final boolean autoProvision;
		public final boolean subAccountsEnabled;
		public final boolean isOnlyForLoginAndGettingAccounts;
		public final UsernameType type;

		public LoginData(String server, String username, String password, String device,
				UsernameType type, boolean remember, boolean autoProvision, boolean subAccountsEnabled) {
			this(server, username, password, device, type, remember,
					autoProvision, subAccountsEnabled, false);
		}

		public LoginData(String server, String username, String password, String device,
				UsernameType type, boolean remember, boolean autoProvision, boolean subAccountsEnabled, boolean isOnlyForLoginAndGettingAccounts) {
			// Only a server starting with "http" but not "https" counts as plain HTTP; any other
			// string, including one with no scheme, sets https to true.
			boolean isHttp = server.startsWith("http") && !server.startsWith("https");
			https = !isHttp;
			int indexOfLastSlash = server.lastIndexOf("/");
			int indexOfLastColon = server.lastIndexOf(":");
			if (indexOfLastColon < indexOfLastSlash) {
				indexOfLastColon = -1;
			}

			// With a port, as in "host:8443", the address is the text after the last slash (index
			// -1 + 1 = 0) up to the colon, giving "host" and "8443".
			if (indexOfLastColon != -1) {
				port = server.substring(indexOfLastColon + 1);
				address = server.substring(indexOfLastSlash + 1, indexOfLastColon);
			} else {
				// Without a port the default is 7780 for plain HTTP and 4446 otherwise; the
				// address is still everything after the last slash.
				if (isHttp) {
					port = String.valueOf(7780);
					address = server.substring(indexOfLastSlash + 1);
				} else {
					port = String.valueOf(4446);
					address = server.substring(indexOfLastSlash + 1);
				}
			}
			
			this.username = username;
			this.password = password;
			this.device = device;
			this.type = type;
			this.remember = remember;
			this.autoProvision = autoProvision;
			this.subAccountsEnabled = subAccountsEnabled;
			this.isOnlyForLoginAndGettingAccounts = isOnlyForLoginAndGettingAccounts;
		}
	}

	/**
	 * <p>Convenience method to create promise from callable via network pipeline</p>
	 * 
	 * @param tag tag for debug
	 * @param callable callable argument
	 * @param <T> promise type
	 * @return resulting promise
	 */
	public <T> Promise<T> makePromise(String tag, Callable<Promise<T>> callable) {
		// Wraps the callable in a promise on the bus's network pipeline; the promise is returned
		// to the caller and poked or chained by the login code.
		return mBus.network.makePromise(callable);
	}

	public String getSystemProperty(String propertyKey) {
		String propertyValue = null;

		try {
			// Reads a system property through reflection on android.os.SystemProperties; any
			// failure is printed and null is returned.
			Class<?> systemProperties = Class.forName("android.os.SystemProperties");
			Method getMethod = systemProperties.getMethod("get", String.class);
			propertyValue = (String) getMethod.invoke(null, propertyKey);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return propertyValue;
	}

	/**
	 * An empty or null value counts as a match, so fields missing from a device.xml item act as
	 * wildcards.
	 */
	private boolean isEmptyOrStartsWith(String value, String prefix) {
		return TextUtils.isEmpty(value) || value.startsWith(prefix);
	}

	private void deleteVerimatrixCacheOnUpdate(SharedPreferences sharedPref) {

		// The stored int defaults to 0 and is compared with -1; on the first run it differs, so -1
		// is saved and the vstore.dat file under the user path is deleted, and on later runs the
		// values are equal and nothing happens.
		int previousVersionCode = sharedPref.getInt(KEY_APP_VERSION, 0);
		int versionCode = -1;

		if (previousVersionCode != versionCode) {
			sharedPref.edit().putInt(KEY_APP_VERSION, versionCode).apply();
			File verimatrixCacheFile = new File(CommonFunc.getUserPath(mContext) + "/vstore.dat");
			if (verimatrixCacheFile.exists()) {
				boolean wasDeleted = verimatrixCacheFile.delete();
				ItvLog.d(TAG, "vstore.dat file '" + verimatrixCacheFile.getAbsolutePath() + "' " + (wasDeleted ?
						"deleted successfully!" : "delete failed"));
			}
		}
	}

	private Callable<Promise<Void>> initRemoteScheduler(final LoginData data) {
		return new Callable<Promise<Void>>() {

			@Override
			public Promise<Void> call() throws Exception {
				// Uses the account the session actually logged into, which may be a sub-account
				// and not the username that was typed.
				final String accountId = mSessionManager.getAccountId();

				final String password;

				final UserAccountObject loggedUser = mUsers
						.getCurrentAccount(accountId);

				// A stored account's password takes precedence; without a stored account, the
				// password from the login data is used.
				if (loggedUser != null) {
					password = loggedUser.getPassword();
				} else
					password = data.password;

				try {
					// Serialising and parsing again gives a fresh JSONObject, so adding accountId
					// and password does not change the session's own remote scheduler data.
					JSONObject rsData = new JSONObject(
							mSessionManager.getRemoteSchedulerData().toString());
					rsData.put("accountId", accountId);

					initRemoteScheduler(rsData, accountId, password);
				} catch (RemoteSchedulerCommException e) {
					// Stores the failure code for getRsLoginFailedCode(); the login itself still
					// completes, without a remote scheduler or recordings.
					rsLoginFailedCode = e.getCode();
					ItvLog.d(TAG, "Autologin Remote Scheduler failed", e);

				} catch (JSONException e) {
					ItvLog.d(TAG, "Autologin Remote Scheduler failed", e);
				} catch (InstantiationException e) {
					ItvLog.d(TAG, "Autologin Remote Scheduler failed", e);
				}
				return null;
			}
		};
	}

	private DeviceFollowData getFollowData(LoginData data) throws IOException {
		DeviceFollowData ret = new DeviceFollowData(mContext, mDeviceType);

		// A device without a UUID cannot follow, so login is aborted here with an IOException.
		if (ret.getUuid() == null)
			throw new IOException("no uuid can be set, wifi possibly off?");

		ret.setCasId(mClentCasId);
		ret.setDeviceName(data.device);
		// The CAS id comes from the constructor and may be null when the four-argument constructor
		// was used.
		ret.setIpAddress(StbManager.getIpAddress(mContext));

		return ret;
	}

	private Promise<LoginData> onFollowComplete(final LoginData data) {
		Promise<List<UserAccountObject>> initUsers = makePromise(
				"initUserAcounts", initUserAcounts);

		// Account loading gets CRITICAL priority on the pipeline, because every later step of the
		// login waits for it.
		initUsers.poke(Pipeline.Priority.CRITICAL);

		return initUsers.also(new Functions.F1<Promise<LoginData>, List<UserAccountObject>>() {
			@Override
			public Promise<LoginData> apply(List<UserAccountObject> result) {
				Promise<LoginData> ret;

				// A caller that only wants the account list gets the data back unchanged when
				// there are zero or several accounts, for example 3, so it can let the user
				// choose; with exactly 1 account the full login continues anyway.
				if (result.size() != 1 && data.isOnlyForLoginAndGettingAccounts) {
					ret = Promise.forValue(data);
				} else {

					// Rebuilds the login data from the parsed address, port and scheme with
					// isOnlyForLoginAndGettingAccounts cleared, so the later steps run as a full
					// login.
					final LoginData changedLoginData = new LoginData(
							ItvEdgeManager.makeAddress(data.address, data.port, data.https),
							data.username,
							data.password,
							data.device,
							data.type,
							data.remember,
							data.autoProvision,
							data.subAccountsEnabled,
							false);

					ret = onInitUsersComplete(changedLoginData);
				}

				return ret;
			}
		}, makePromise("onInitUsersFailed", new Callable<Promise<LoginData>>() {

			@Override
			public Promise<LoginData> call() throws Exception {
				return onInitUsersComplete(data);
			}
		}));
	}

	/**
	 * Collects one promise per module to start and joins them in a PromiseGroup; the resulting
	 * LoginData is built only after every collected task has finished.
	 */
	private Promise<LoginData> onInitUsersComplete(final LoginData data) {
		List<Promise<Void>> tasks = new ArrayList<>();

		Callable<Promise<Void>> initBase = new Callable<Promise<Void>>() {

			@Override
			public Promise<Void> call() throws Exception {
				// The STB manager is initialised only when LayoutUtils has a device type; the
				// parental manager is created either way.
				if (LayoutUtils.deviceType != null)
					StbManager.initialize(
							mContext,
							mSessionManager,
							LayoutUtils.deviceType, data.device);

				mParental = new ParentalControlManager(mSessionManager, mAllowAdultChannels);
				return null;
			}

		};

		// Kept in its own variable because the EPG load is chained after it.
		Promise<Void> basePromise = makePromise("initBase", initBase);
		tasks.add(basePromise);

		tasks.add(makePromise("Decoder type", getDecoderType));

		if (mBranding != null)
			tasks.add(makePromise("applyBranding", applyBranding));

		if (mPromo != null)
			tasks.add(makePromise("loadPromo", loadPromo));

		// VOD is loaded only when the edge has a VOD root and the session package includes VOD.
		if (mEdge.getRoot(ItvObjectType.VOD) != null && mSessionManager.hasVod()) {
			tasks.add(makePromise("loadVod", loadVod));
		}

		Promise<Void> epgPromise = null;

		if (mEdge.getRoot(ItvObjectType.LIVE_TV) != null && mSessionManager.hasLiveTv()) {
			// Ordered after the base task so mParental exists, and given CRITICAL priority because
			// recommendations and the remote scheduler wait on it.
			epgPromise = basePromise.also(makePromise("loadEpg", loadEpg), null);
			tasks.add(epgPromise);
			epgPromise.poke(Pipeline.Priority.CRITICAL);
		}

		if (mSessionManager.hasRecommendations()) {
			Promise<Void> init = makePromise("initRecommendations", initRecommendatations);
			if (epgPromise != null) {
				// Without live TV the recommendations task runs on its own; with live TV it is
				// chained after the EPG promise so mEpg is set first.
				init = epgPromise.also(init, init);
			}
			tasks.add(init);
		}

		if (mContext.getResources().getBoolean(R.bool.enable_app_library)) {
			tasks.add(makePromise("appLibrary", appLibrary));
		}

		// Analytics is poked but not added to the task list, so the login result does not wait for
		// it.
		if (mSessionManager.hasAnalytics())
			makePromise("loadAnalytics", loadAnalytics).poke();

		if (mSessionManager.hasRS()
				&& mSessionManager.getRemoteSchedulerData() != null) {
			Promise<Void> rsPromise = makePromise("initRemoteScheduler", initRemoteScheduler(data));

			// The remote scheduler also needs mEpg for its recordings and search managers, so it
			// is ordered after the EPG load when there is one.
			if (epgPromise == null) {
				tasks.add(rsPromise);
			} else {
				tasks.add(epgPromise.also(rsPromise, rsPromise));
			}
		}

		// The results of the individual tasks are ignored; the group only waits for all of them
		// and then returns prepareLoginResult.
		return new PromiseGroup<>(new Functions.FN<Future<LoginData>, Future<Void>>() {

			@SuppressWarnings("unchecked")
			@Override
			public Future<LoginData> apply(Future<Void>... args) {
				return new Present<>(prepareLoginResult(data));
			}

		}, tasks);
	}

	private LoginData prepareLoginResult(LoginData data) {
		// Creates a search manager without a remote scheduler only when the remote scheduler step
		// did not already create one, because this runs after all tasks have finished.
		if (!data.isOnlyForLoginAndGettingAccounts && mSearchManager == null) {
			/*
			 * remote scheduler is null in the case when it isn't included in
			 * package
			 */
			mSearchManager = new SearchDataManager(mEdge, mEpg, null);
		}

		// change credentials with selected account credentials
		final UserAccountObject loggedUser = mUsers
				.getCurrentAccount(mSessionManager.getAccountId());

		String username = data.username;
		String password = data.password;

		// With sub-accounts enabled and a stored account for the logged-in id, the returned
		// credentials are that account's id and password in place of the typed ones.
		if (data.subAccountsEnabled) {
			if (loggedUser != null) {
				// sub account
				username = loggedUser.getAccountId();
				password = loggedUser.getPassword();
			}
		}

		return new LoginData(
				ItvEdgeManager.makeAddress(data.address, data.port, data.https),
				username,
				password,
				data.device,
				data.type,
				data.remember,
				data.autoProvision,
				data.subAccountsEnabled,
				data.isOnlyForLoginAndGettingAccounts);
	}

	public void initRemoteScheduler(JSONObject rsData, String accountId,
			String password) throws JSONException,
			RemoteSchedulerCommException, InstantiationException {
		// The password is added to the given JSON, so the caller's object is changed; the
		// session's login task passes a fresh copy.
		rsData.put("password", password);

		ItvLog.d(TAG, "trying to autologin in RS with account " + accountId);

		// Any of the three declared exceptions thrown by the calls below leaves the later fields
		// unassigned.
		mRemoteScheduler = RemoteScheduler.instantiate(mContext,
				mCertificateResource, rsData, accountId);

		// Recordings are built on the current mEpg, which can be null when there is no live TV or
		// the EPG failed to initialise.
		mRecordings = new RecordingsDataManager(mSessionManager, mEdge, mEpg, mRemoteScheduler);
		mRecordings.resume();

		// Replaces any earlier search manager with one that can also search the remote scheduler.
		mSearchManager = new SearchDataManager(mEdge, mEpg, mRemoteScheduler);

		ItvLog.d(TAG, "autologin in RS succeded");
	}

	public int getRsLoginFailedCode() {
		return rsLoginFailedCode;
	}

	public boolean isHlsFilterEnabled() {
		return mHlsFilterEnabled;
	}

	@NonNull
	public List<EpgDataManager.ChannelFilter> getFilters() {
		return filters;
	}

	public List<CommonInfo> getAppLibraryItemsList() {
		return mAppLibraryItemsList;
	}

	/**
	 * A forced software decoder always reports true, whatever the stored user choice.
	 */
	public boolean isSoftwareDecoderEnabled() {
		return isSoftwareDecoderEnabled || isSoftwareDecoderForced();
	}

	public void setSoftwareDecoderEnabled(boolean softwareEnabled, boolean saveInPrefs) {
		// While software decoding is forced, neither the flag nor the saved preference changes.
		if (!isSoftwareDecoderForced()) {
			isSoftwareDecoderEnabled = softwareEnabled;
			String decoderType = getDecoderTypeValue(softwareEnabled);

			ItvLog.d(TAG, "Switch app to: " + decoderType);

			if (saveInPrefs) {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
				sharedPref.edit().putString(KEY_DECODER_TYPE, decoderType).apply();
			}
		}
	}

	private boolean isSoftwareDecoderForced() {
		return forceSoftwareDecoder;
	}

	private String getDecoderTypeValue(boolean softwareEnabled) {
		return softwareEnabled ? DECODER_TYPE_SOFTWARE : DECODER_TYPE_HARDWARE;
	}

	public boolean isDecoderPreferenceEnabled() {
		// The decoder setting is offered only when decoding is not forced and the
		// enable_decoder_preference_setting resource allows it.
		return !isSoftwareDecoderForced() && mContext.getResources().getBoolean(R.bool.enable_decoder_preference_setting);
	}

	public void restoreDefaultMediaDecoder() {
		// Resets to the device default: when decoding is not forced this selects hardware and
		// saves it, and when it is forced the call changes nothing.
		setSoftwareDecoderEnabled(isSoftwareDecoderForced(), true);
	}

	/**
	 * Reports whether /proc/cpuinfo mentions "neon"; a missing file or a read error gives false,
	 * which the decoder task counts toward forcing software decoding.
	 */
	private boolean hasNeon() {
		boolean neon = false;
		File cpuInfo = new File("/proc", "cpuinfo");
		// check whether file exists
		if (cpuInfo.exists()) {
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(cpuInfo));

				String stream = "";
				byte buffer[] = new byte[1024];

				while (in.read(buffer) != -1) {
					stream += new String(buffer);
				}

				neon = stream.contains("neon");

			} catch (FileNotFoundException e) {
				ItvLog.w(TAG, e.toString());
			} catch (IOException e) {
				ItvLog.w(TAG, e.toString());

			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						ItvLog.w(TAG, e.toString());
					}
				}
			}
		} else {
			ItvLog.w(TAG, "CPU INFO file not found");
		}
		return neon;
	}
}
