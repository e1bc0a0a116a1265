/*
 * Application base that builds the session on start, keeps a process-wide registry of service
 * objects keyed by class, and watches activity lifecycles. Registry entries arrive through
 * onSingletonInstantiated, are fetched with getInstance, and leave through release or cleanup;
 * entries that are replaced or released have cleanup() called on them. Lifecycle callbacks keep
 * weak references to the latest resumed MinervaActivity and DataUpdateListener, so
 * emergencyRelease can reach the main activity without keeping it alive. A flag tells the main
 * activity whether it is returning from an in-app screen, and a dim-screen wake lock is toggled on
 * request.
 */
package com.vallenex.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.interfaces.InAppNavigation;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ItvFusionApp extends Application
        implements Application.ActivityLifecycleCallbacks {
	private static final String TAG = ItvFusionApp.class.getSimpleName();
	protected static ItvFusionApp INSTANCE;
    private static HashMap<Class<? extends Singleton>, Singleton> singletons = new HashMap<Class<? extends Singleton>, Singleton>();
    /**
     * Entries of these classes survive cleanup() and leave only through an explicit release or the
     * reset in onCreate.
     */
    private static List<Class<? extends Singleton>> protectedSingletonClasses = Arrays.asList(BrandingDataManager.class, AnalyticsDataManager.class);
    protected ItvSession mSession;
    private static WeakReference<MinervaActivity> mActivityReference = new WeakReference<MinervaActivity>(null);
    private static WeakReference<DataUpdateListener> mDataUpdaterReference = new WeakReference<DataUpdateListener>(null);

    private PowerManager.WakeLock wakeLock;

    /**
     * Set when an InAppNavigation activity pauses, and cleared on the next resume of any activity.
     */
    private boolean navigatingBackToMain = false;
    
    protected abstract ItvSession createSession();

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;

        registerActivityLifecycleCallbacks(this);
        final PowerManager pMan = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pMan.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "com.vallenex.android"); 

        // The registry is static, so it is emptied before the new session is created and published
        // through ItvSession.setInstance. Entries dropped by this reset do not get cleanup()
        // called.
        singletons.clear();
        mSession = createSession();
        ItvSession.setInstance(mSession);
    }

    public boolean acquireWakeLock() {
    	// The lock is acquired only when it is not already held, so repeated calls take it at most
    	// once. The return value says whether this call changed the lock's state.
    	if (!wakeLock.isHeld()) {
    		wakeLock.acquire();
    		return true;
    	}
    	
    	return false;
    }

    public boolean releaseWakeLock() {
    	if (wakeLock.isHeld()) {
    		wakeLock.release();
    		return true;
    	}
    	
    	return false;
    }

    public static void onSingletonInstantiated(Singleton singleton) {
        onSingletonInstantiated(singleton.hashClass(), singleton);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Singleton> void onSingletonInstantiated(Class<T> hashClass, Singleton singleton) {
        // The key class must match the instance. A previous instance under the same key is cleaned
        // up only after the new one has been stored.
        if (!hashClass.isInstance(singleton))
            throw new ClassCastException(singleton.getClass().getSimpleName() + " does not extend " + hashClass.getName());
        ItvLog.d(TAG, "instantiated " + singleton.toString());
        Singleton replacedInstance = singletons.put(hashClass, singleton);
        if(replacedInstance != null) {
            ItvLog.d(TAG, "clearing " + replacedInstance.toString());
            replacedInstance.cleanup();
        }
    }

    public static <T extends Singleton> boolean release(Class<T> clazz) {
        Singleton s = singletons.remove(clazz);
        if(s != null) {
            s.cleanup();
            return true;
        }
        return false;
    }

    public static <T extends Singleton> boolean isInstantiated(Class<T> clazz) {
        return singletons.containsKey(clazz);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Singleton> T getInstance(Class<T> clazz)
            throws InstantiationException {
        try {
            T res = clazz.cast(singletons.get(clazz));
            // A missing entry and a wrong-typed entry both surface as InstantiationException, so
            // callers handle a single checked exception.
            if(res == null) throw new InstantiationException(clazz.getSimpleName() + " is not instantiated");
            return res;
        } catch (ClassCastException e) {
            throw new InstantiationException(e.toString() +" attempting to get "+ clazz.getSimpleName());
        }
    }

    public static ItvFusionApp getInstance() {
        return INSTANCE;
    }

    /**
     * Releases all instantiated singletons except the protected ones.
     */
    public static void cleanup() {
        // Keys are copied first because release removes entries from the map during iteration. For
        // example, with BrandingDataManager and one other class registered, only the other class
        // is released.
        Set<Class<? extends Singleton>> keys = new HashSet<Class<? extends Singleton>>(singletons.keySet());
        for(Class<? extends Singleton> clazz : keys) {
            if(!protectedSingletonClasses.contains(clazz)) {
                release(clazz);
            }
        }
    }

    public static void emergencyRelease() {
        final MinervaActivity activity = mActivityReference.get();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The reference is read again on the UI thread because the activity may be
                    // gone by the time the runnable runs. Clearing it afterwards makes later calls
                    // do nothing until a MinervaActivity resumes again.
                    MinervaActivity a = mActivityReference.get();
                    if(a != null) {
                        ItvLog.d(TAG, "Calling release() of " + a);
                        a.release();
                        mActivityReference.clear();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(android.app.Activity activity, Bundle savedInstanceState) {
        ItvLog.d(TAG, activity.getLocalClassName() + " created");
    }

    @Override
    public void onActivityStarted(android.app.Activity activity) {
        ItvLog.d(TAG, activity.getLocalClassName() + " started");
    }

    @Override
    public void onActivityResumed(android.app.Activity activity){
        ItvLog.d(TAG, activity.getLocalClassName() + " resumed");
        if(activity instanceof DataUpdateListener) {
            DataUpdateListener updater = (DataUpdateListener)activity;
            mDataUpdaterReference = new WeakReference<DataUpdateListener>(updater);
        }
        if(activity instanceof MinervaActivity){
            MinervaActivity mainActivity = (MinervaActivity)activity;
            mActivityReference = new WeakReference<MinervaActivity>(mainActivity);
            // For example, an InAppNavigation screen pauses and sets the flag, then the main
            // activity resumes and is told true. The flag is then reset, so a later plain resume
            // reports false.
            mainActivity.setResumingFromInAppActivity(navigatingBackToMain);

        }
        navigatingBackToMain = false;
    }

    @Override
    public void onActivityPaused(android.app.Activity activity) {
        ItvLog.d(TAG, activity.getLocalClassName() + " paused");
        if (activity instanceof InAppNavigation) {
            navigatingBackToMain = true;
        }
    }

    @Override
    public void onActivityStopped(android.app.Activity activity) {
        ItvLog.d(TAG, activity.getLocalClassName() + " stopped");
    }

    @Override
    public void onActivitySaveInstanceState(android.app.Activity activity, Bundle outState) {
        ItvLog.d(TAG, activity.getLocalClassName() + " saveInstance");
    }

    @Override
    public void onActivityDestroyed(android.app.Activity activity){
        ItvLog.d(TAG, activity.getLocalClassName() + " destroyed");
        // The data updater reference is cleared whatever it holds, which may be a newer activity
        // resumed after this one; the activity reference only when it still holds this activity.
        if(activity instanceof DataUpdateListener) {
            mDataUpdaterReference.clear();
        }
        if(activity instanceof MinervaActivity && mActivityReference.get() == activity){
            mActivityReference.clear();
        }
    }
}
