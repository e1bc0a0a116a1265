// Stand-in for the Cast companion library's CastConfiguration: only the builder calls this app makes.
package com.google.android.libraries.cast.companionlibrary.cast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Settings for VideoCastManager. The stand-in uses the application id, the namespaces and the
 * target activity; the other settings are only kept.
 */
public class CastConfiguration {

    private final String mApplicationId;
    private final List<String> mNamespaces;
    private final Class<?> mTargetActivity;

    private CastConfiguration(Builder builder) {
        mApplicationId = builder.mApplicationId;
        mNamespaces = Collections.unmodifiableList(new ArrayList<>(builder.mNamespaces));
        mTargetActivity = builder.mTargetActivity;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public List<String> getNamespaces() {
        return mNamespaces;
    }

    public Class<?> getTargetActivity() {
        return mTargetActivity;
    }

    public static class Builder {
        private final String mApplicationId;
        private final List<String> mNamespaces = new ArrayList<>();
        private final List<Integer> mNotificationActions = new ArrayList<>();
        private final List<Integer> mCompactActions = new ArrayList<>();
        private boolean mAutoReconnect;
        private boolean mCaptionManagement;
        private boolean mLockScreen;
        private boolean mNotification;
        private boolean mCastControllerImmersive = true;
        private boolean mRelaunchApp;
        private Locale mLocale;
        private int mNextPrevVisibilityPolicy;
        private Class<?> mTargetActivity;

        /** An empty id is accepted here; VideoCastManager.initialize rejects it. */
        public Builder(String applicationId) {
            mApplicationId = applicationId;
        }

        public Builder addNamespace(String namespace) {
            if (namespace != null && !namespace.isEmpty() && !mNamespaces.contains(namespace)) {
                mNamespaces.add(namespace);
            }
            return this;
        }

        public Builder addNotificationAction(int action, boolean showInCompactView) {
            mNotificationActions.add(action);
            if (showInCompactView) {
                mCompactActions.add(action);
            }
            return this;
        }

        public Builder enableAutoReconnect() {
            mAutoReconnect = true;
            return this;
        }

        public Builder enableCaptionManagement() {
            mCaptionManagement = true;
            return this;
        }

        public Builder enableLockScreen() {
            mLockScreen = true;
            return this;
        }

        public Builder enableNotification() {
            mNotification = true;
            return this;
        }

        public Builder setCastControllerImmersive(boolean immersive) {
            mCastControllerImmersive = immersive;
            return this;
        }

        public Builder setLaunchOptions(boolean relaunchIfRunning, Locale locale) {
            mRelaunchApp = relaunchIfRunning;
            mLocale = locale;
            return this;
        }

        public Builder setNextPrevVisibilityPolicy(int policy) {
            mNextPrevVisibilityPolicy = policy;
            return this;
        }

        public Builder setTargetActivity(Class<?> targetActivity) {
            mTargetActivity = targetActivity;
            return this;
        }

        public CastConfiguration build() {
            return new CastConfiguration(this);
        }
    }
}
