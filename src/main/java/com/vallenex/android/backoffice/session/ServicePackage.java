/*
 * Holds the feature set of the active service package as a static single instance, parsed from
 * JSON that lists named packages and an activePackage name. The constructor builds a FeatureList
 * per package, copies the active package's list into the current set, and restores each feature's
 * shared parameter from that package. instantiate replaces the instance and can override the
 * parsed set. has reads the set; add, remove and setFeatures change it, and each of them re-runs
 * filterDependencies so SOFT_REMOTE is dropped whenever MSE is missing.
 */
package com.vallenex.android.backoffice.session;

import android.text.TextUtils;

import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServicePackage {

    private static final String HADRCODED_FEATURE_SET = "_hardcoded_feature_set";

    private static final String TAG = ServicePackage.class.getSimpleName();

    /**
     * Shared by all callers; each instantiate call replaces it.
     */
    private static ServicePackage mInstance;

    private FeatureList mCurrentFeatureSet;

    private String mActivePackageName;

    /**
     * Features whose add call requires a non-empty parameter; only CAST is listed.
     */
    private static final FeatureList FEATURES_WITH_PARAMETERS = new FeatureList();

    static {
        FEATURES_WITH_PARAMETERS.add(Feature.CAST);
    }

    /**
     * A list of features plus a per-list map of their parameters. The map is filled only through
     * add(Feature, String); the inherited add and addAll leave it untouched.
     */
    public static class FeatureList extends ArrayList<Feature> {

        private static final long serialVersionUID = 1L;

        /**
         * Transient, so it is not part of the list's serialized form.
         */
        private transient HashMap<Feature, String> mParameters = new HashMap<Feature, String>();

        public FeatureList() {
            super();
        }

        public FeatureList(final int capacity) {
            super(capacity);
        }

        /**
         * Copies the features only; the new list starts with an empty parameter map.
         */
        public FeatureList(final FeatureList list) {
            super(list);
        }

        /**
         * Order-insensitive and ignores parameters: two lists are equal when the sums of their
         * members' hash codes match, so [EPG, VOD] equals [VOD, EPG].
         */
        @Override
        public boolean equals(final Object object) {
            return object != null && object instanceof FeatureList && hashCode() == object.hashCode();
        }

        @Override
        public int hashCode() {
            int sum = 0;
            for (Feature feature : this) {
                sum += feature.hashCode();
            }
            return sum;
        }

        /** since feature parameter only makes sense with some of them,
         *  rejects feature if required parameter is empty **/
        public void add(final Feature feature, final String parameter) {
            if (FEATURES_WITH_PARAMETERS.contains(feature) && TextUtils.isEmpty(parameter)) {
                ItvLog.e(TAG, "Feature " + feature + " is missing required parameter");
            } else {
                // The parameter is stored on the shared enum constant. Every list holding this
                // feature sees the last parameter given; each list also keeps its own copy.
                feature.mParameter = parameter;
                mParameters.put(feature, parameter);
                super.add(feature);
            }
        }
    }

    public enum Feature {
        EPG ("EPG"),
        VOD ("VOD Catalog"),
        REMOTE_SCHEDULER ("Remote Scheduling Mobile"),
        PLAYBACK ("Video playback"),
        MSE ("Multiscreen Experience"),
        SOFT_REMOTE ("Soft Remote Control"),
        RECOMMENDATIONS ("Recommendations"),
        CATCHUP_TV ("Mobile CatchUp TV"),
        RESTART_TV ("Mobile Restart TV"),
        REVERSE_EPG ("Mobile Reverse EPG"),
        CAST ("OTT Chromecast"),
        MXRECOMMENDATIONS ("MXRecommendations"),
        BRANDING ("Runtime Branding"),
        PROMO ("Rotating Static Banner");

        /**
         * Matched exactly against the feature name given in the package JSON.
         */
        private String mKey;

        /**
         * Mutable state on the shared constant. The constructor and FeatureList.add overwrite it,
         * so it holds the last value assigned through any list.
         */
        private String mParameter;

        private Feature(final String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }

        public String getParameter() {
            return mParameter;
        }

        /**
         * Linear, case-sensitive scan of the keys; returns null for an unknown or null key.
         */
        public static Feature getByKey(final String key) {
            for (final Feature feature : Feature.values()) {
                if (feature.getKey().equals(key)) {
                    return feature;
                }
            }
            return null;
        }
    }

    /**
     * Expects packages.package entries, each with a name and features.feature entries, plus an
     * activePackage name. A single object in place of either array is accepted.
     */
    protected ServicePackage(final JSONObject object) {
        final HashMap<String, FeatureList> packages = new HashMap<String, FeatureList>();

        final JSONObject packagesJsonObject = object.optJSONObject("packages");
        if (packagesJsonObject != null) {
            JSONArray packageJsonArray = packagesJsonObject.optJSONArray("package");
            if (packageJsonArray == null) { // single package and not an array
                final JSONObject initialPackageObject = packagesJsonObject.optJSONObject("package");
                if (initialPackageObject != null) {
                    packageJsonArray = new JSONArray();
                    packageJsonArray.put(initialPackageObject);
                }
            }

            if (packageJsonArray != null) {
                final int packagesLength = packageJsonArray.length();
                JSONObject tempJsonObject;
                // Entries that are not objects or lack a name are skipped, and a later package
                // with the same name replaces an earlier one in the map.
                for (int i = 0; i < packagesLength; ++i) {
                    tempJsonObject = packageJsonArray.optJSONObject(i);
                    if (tempJsonObject != null) {
                        final String packageName = tempJsonObject.optString("name", null);
                        if (packageName != null) {
                            final FeatureList featureList = new FeatureList();

                            final JSONObject featuresObject = tempJsonObject.optJSONObject("features");
                            if (featuresObject != null) {
                                JSONArray featureArray = featuresObject.optJSONArray("feature");
                                if (featureArray == null) { // single feature and not an array
                                    featureArray = new JSONArray();
                                    final JSONObject initialFeatureObject = featuresObject.optJSONObject("feature");
                                    if (initialFeatureObject != null) {
                                        featureArray.put(initialFeatureObject);
                                    }
                                }

                                final int featuresLength = featureArray.length();
                                for (int j = 0; j < featuresLength; ++j) {
                                    tempJsonObject = featureArray.optJSONObject(j);
                                    if (tempJsonObject != null) {
                                        final String name = tempJsonObject.optString("name");
                                        if (name != null) {
                                            // Unknown names are logged and dropped. The parameter
                                            // is "" when absent, so such a CAST entry is rejected
                                            // by add.
                                            final Feature feature = Feature.getByKey(name);
                                            if (feature != null) {
                                                featureList.add(feature, tempJsonObject.optString("parameter"));
                                            } else {
                                                ItvLog.d(TAG, "Unknown feature " + name);
                                            }
                                        }
                                    }
                                }
                            }
                            packages.put(packageName, featureList);
                        }
                    }
                }
            }
        }

        // no active package means no features
        mActivePackageName = object.optString("activePackage", null);

        // A missing or unknown activePackage looks up null, which setFeatures turns into an empty
        // set.
        final FeatureList activePackageFeatureSet = packages.get(mActivePackageName);
        if (activePackageFeatureSet != null) {
            // Parsing every package wrote each feature's shared parameter in turn, so the active
            // package's values are restored here. For example, CAST listed in packages A and B
            // ends with A's parameter when A is active.
            for (final Feature feature : activePackageFeatureSet) {
                feature.mParameter = activePackageFeatureSet.mParameters.get(feature);
            }
        }
        setFeatures(activePackageFeatureSet);

        ItvLog.d(TAG, mCurrentFeatureSet.toString());
    }

    /**
     * A non-null features array replaces the set parsed from jsonObject with exactly those
     * features, filtered again for dependencies.
     */
    public static void instantiate(final JSONObject jsonObject, final Feature ... features) {
        mInstance = new ServicePackage(jsonObject);
        if (features != null) {
            mInstance.setFeatures(features);
        }
    }

    /**
     * True once instantiate has run, since the constructor always leaves a non-null feature set.
     */
    public static boolean isInstantiated() {
        return mInstance != null && mInstance.mCurrentFeatureSet != null;
    }

    /**
     * Throws the checked InstantiationException rather than returning null before instantiate.
     */
    static ServicePackage getInstance() throws InstantiationException {
        if (mInstance != null) {
            return mInstance;
        }
        throw new InstantiationException(ServicePackage.class.getSimpleName() + " is not instantiated");
    }

    /**
     * The nested remove call re-enters this method once and stops there, because SOFT_REMOTE is
     * then already gone.
     */
    private void filterDependencies() {
        if (!has(Feature.MSE)) { // soft remote depends on the multiscreen experience
            remove(Feature.SOFT_REMOTE);
        }
    }

    boolean has(final Feature feature) {
        return mCurrentFeatureSet.contains(feature);
    }

    /**
     * Removing MSE also drops SOFT_REMOTE through filterDependencies.
     */
    boolean remove(final Feature feature) {
        if (mCurrentFeatureSet.remove(feature)) {
            filterDependencies();
            return true;
        }
        return false;
    }

    /**
     * Returns true even when filtering removes the feature again: add(SOFT_REMOTE) without MSE
     * returns true yet leaves the set unchanged.
     */
    boolean add(final Feature feature) {
        if (!has(feature)) {
            mCurrentFeatureSet.add(feature);
            filterDependencies();
            return true;
        }
        return false;
    }

    /**
     * Copies into a new list, so later changes to the argument do not reach the current set; null
     * yields an empty set. The new list's parameter map stays empty.
     */
    FeatureList setFeatures(List<Feature> features) {
        if (features == null) {
            features = new FeatureList();
        }
        mCurrentFeatureSet = new FeatureList(features.size());
        mCurrentFeatureSet.addAll(features);
        filterDependencies();
        return mCurrentFeatureSet;
    }

    /**
     * Wraps the array with Arrays.asList and delegates to the List overload.
     */
    public FeatureList setFeatures(final Feature ... newFeatures) {
        return setFeatures(Arrays.asList(newFeatures));
    }

    /**
     * Returns a copy of the assigned features.
     * **/
    public FeatureList getAssignedFeatures() {
        // Changes to the returned list leave the current set unchanged, and its parameter map
        // starts empty.
        return new FeatureList(mCurrentFeatureSet);
    }
}
