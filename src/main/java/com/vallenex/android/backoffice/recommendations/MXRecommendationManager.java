/*
 * Builds the recommendation stripes from a fixed template table. The stripes are ordered by the
 * stripes_ordering resource and kept only when the session has the stripe's feature and a URI is
 * configured for it. Each stripe's content is loaded on a background task from the edge manager.
 * Three maps and lists stay in step per stripe: the stripe list, its end-of-load flag and its
 * content. scheduledForLoading stops the same stripe from being queued twice. The flow is
 * postLoadCategory, then the runnable, then loadSubCategory, which fetches, parses, attaches EPG
 * channels, stores content and finally calls notifyForUpdate. RecommendationCategory carries each
 * stripe's template and computes when it is due for refresh.
 */
package com.vallenex.android.backoffice.recommendations;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.session.ServicePackage.Feature;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.LoadableCategory;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;
import com.vallenex.android.utils.async.Promise;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MXRecommendationManager extends AbsDataManager implements LoadableCategory {

    /**
     * Sentinel refresh interval. getRefreshDelay returns it unchanged, so callers receive -1
     * instead of a delay.
     */
    public static final long NO_REFRESH = -1L;
    /**
     * Set by every constructor call. RecommendationCategory.getTitle reads it, so titles can only
     * be resolved after a manager has been constructed.
     */
    private static Context applicationContext;
    /**
     * Used directly as the continue-watching stripe URI (see getUri) instead of as a key into the
     * recommendations JSON.
     */
    private static final String CONTINUE_WATCH_ROOT = "/api/user/bookmark/list?type=vod";
    private static final long MIN_REFRESH_PERIOD = TimeUnit.MINUTES.toMillis(5);
    private static final long MAX_REFRESH_PERIOD = TimeUnit.HOURS.toMillis(1);
    private static final String TAG = MXRecommendationManager.class.getSimpleName();
    /**
     * Sentinel parent category. loadSubCategory returns immediately for it, and getCategory
     * returns the stripe list for it.
     */
    public static final RecommendationCategory ROOT = new RecommendationCategory(new CategoryTemplate(TAG, 0, 0, Feature.RECOMMENDATIONS, NO_REFRESH), TAG);
    /**
     * The integers in the stripes_ordering resource are indexes into this array, so reordering
     * entries changes which stripe each index selects. EPG stripes refresh every 5 minutes, VOD
     * stripes every hour, and continue-watching never refreshes.
     */
    private static final CategoryTemplate[] STRIPES = new CategoryTemplate[]{
            new CategoryTemplate("livetvRecommendationsPath", R.string.stripe_livetv_recommendations, R.drawable.landingpage_recommendation_livetv, ServicePackage.Feature.EPG, MIN_REFRESH_PERIOD),
            new CategoryTemplate("livetvTrendingPath", R.string.stripe_livetv_trending, R.drawable.landingpage_trending_livetv, ServicePackage.Feature.EPG, MIN_REFRESH_PERIOD),
            new CategoryTemplate("vodRecommendationsPath", R.string.stripe_vod_recommendations, R.drawable.landingpage_recommendation_vod, ServicePackage.Feature.VOD, MAX_REFRESH_PERIOD),
            new CategoryTemplate("vodTrendingPath", R.string.stripe_vod_trending, R.drawable.landingpage_trending_vod, ServicePackage.Feature.VOD, MAX_REFRESH_PERIOD),
            new CategoryTemplate(CONTINUE_WATCH_ROOT, R.string.stripe_vod_continue_watch, R.drawable.landingpage_continue_watching_vod, ServicePackage.Feature.VOD, NO_REFRESH)//does not refresh
    };
    private int timeThreshold = 10;
    private ItvList<CommonInfo> categories = new ItvList<CommonInfo>();
    /**
     * Set to false when a stripe is added, and to true once a load finishes or fails.
     * postLoadCategory skips stripes already marked true.
     */
    private HashMap<CommonInfo, Boolean> endOfCategories = new HashMap<CommonInfo, Boolean>();
    /**
     * Content per stripe. loadSubCategory replaces the entry with an empty list before fetching,
     * so readers see an empty list while a load runs or after it fails.
     */
    private HashMap<CommonInfo, ItvList<CommonInfo>> categoriesContent = new HashMap<CommonInfo, ItvList<CommonInfo>>();

    /**
     * Stripes with a load task pending. Every access synchronizes on this list itself.
     */
    private final ItvList<CommonInfo> scheduledForLoading = new ItvList<CommonInfo>();
    private final SessionDataManager sessionDataManager;
    @Nullable
    private final EpgDataManager epgDataManager;

    protected MXRecommendationManager(Context context,
            JSONObject recommendationsUris, SessionDataManager sessionDataManager, ItvEdgeManager edgeManager, EpgDataManager epgDataManager) {
        super(edgeManager);
        this.sessionDataManager = sessionDataManager;
        this.epgDataManager = epgDataManager;
        applicationContext = context.getApplicationContext();
        if (recommendationsUris.has("timeThreshold")) {
            // Falls back to 10 if the key exists but is not an int.
            timeThreshold = recommendationsUris.optInt("timeThreshold", 10);
        }
        // A stripe is kept only if its feature appears here. With neither live TV nor VOD, no
        // stripe qualifies and instantiate returns null.
        List<Feature> featureList = new ArrayList<Feature>();
        if (sessionDataManager.hasLiveTv()) {
            featureList.add(Feature.EPG);
        }
        if (sessionDataManager.hasVod()) {
            featureList.add(Feature.VOD);
        }

        // Order stripes according to stripes_ordering
        final Resources resources = applicationContext.getResources();
        final TypedArray stripesArray = resources.obtainTypedArray(R.array.stripes_ordering);
        int[] stripesOrder = new int[stripesArray.length()];

        for (int i = 0; i < stripesArray.length(); i++) {
            // Entries that are not ints read as -1 and are skipped by the loop below.
            stripesOrder[i] = stripesArray.getInt(i, -1);
        }
        // The TypedArray is recycled right after its values are copied into stripesOrder.
        stripesArray.recycle();
        // Example: an ordering of [3, 0, 7] adds vodTrendingPath first, then
        // livetvRecommendationsPath. Index 7 is out of range and is skipped.
        for (int index : stripesOrder) {
            if (index == -1 || index >= STRIPES.length) {
                continue;
            }

            CategoryTemplate stripe = STRIPES[index];

            if (!featureList.contains(stripe.feature)) {
                continue;
            }

            // optString yields an empty string for a missing key, so a stripe with no configured
            // path is dropped by the check below.
            final String uri = getUri(recommendationsUris, stripe);
            if (uri.isEmpty()) {
                continue;
            }

            addRecommendation(new RecommendationCategory(stripe, uri));
        }
    }

    /**
     * Returns null when no stripe qualified, so callers must check the result before use.
     */
    public static MXRecommendationManager instantiate(Context app,
            JSONObject recoUris, SessionDataManager sessionDataManager, ItvEdgeManager edgeManager, EpgDataManager epgDataManager) {
        MXRecommendationManager instance = new MXRecommendationManager(app, recoUris, sessionDataManager, edgeManager, epgDataManager);
        if (instance.categories.size() <= 0) {
            instance = null;
        }
        return instance;
    }

    private String getUri(JSONObject recommendationsUris, CategoryTemplate stripe) {
        // The continue-watching stripe is recognised by its title resource and uses its fixed
        // path. All other stripes look up their path name as a key in the JSON.
        if (stripe.titleResourceId == R.string.stripe_vod_continue_watch) {
            return stripe.getPath();
        }
        return recommendationsUris.optString(stripe.getPath());
    }

    /**
     * Keeps all three structures in step, so every added stripe has an end flag and a content
     * list.
     */
    private void addRecommendation(RecommendationCategory recommendationCategory) {
        categories.add(recommendationCategory);
        endOfCategories.put(recommendationCategory, false);
        categoriesContent.put(recommendationCategory, new ItvList<CommonInfo>());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends CommonInfo> T get(CommonInfo parent) throws EdgeCommException, InstantiationException {
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends CommonInfo> T parse(JSONObject parent) throws EdgeCommException, InstantiationException {
        return null;
    }

    @Override
    public void postLoadCategory(CommonInfo... catRoots) {
        for (CommonInfo catRoot : catRoots) {
            // Because a failed load also marks the stripe as ended, this method does not retry it.
            if (isEndOfCategoryReached(catRoot)) {
                // category content is already fully loaded
                continue;
            }
            final boolean alreadyLoading;
            synchronized (scheduledForLoading) {
                alreadyLoading = scheduledForLoading.contains(catRoot);
                if (!alreadyLoading) {
                    scheduledForLoading.add(catRoot);
                }
            }
            if (!alreadyLoading) {
                execute(getLoadCategoryRunnable(catRoot), 0, 0);
            }
        }
    }

    private Runnable getLoadCategoryRunnable(final CommonInfo catRoot) {
        return new Runnable() {
            @Override
            public void run() {
                // A checked exception from loading is captured and handed to notifyForUpdate
                // rather than thrown.
                Exception ex = null;
                try {
                    loadSubCategory(catRoot);
                } catch (EdgeCommException e) {
                    e.printStackTrace();
                    ex = e;
                } catch (IOException e) {
                    e.printStackTrace();
                    ex = e;
                } catch (InstantiationException e) {
                    e.printStackTrace();
                    ex = e;
                }
                // The stripe is removed from the pending set before notifying, so a listener
                // reacting to the update can schedule it again.
                synchronized (scheduledForLoading) {
                    scheduledForLoading.remove(catRoot);
                }
                notifyForUpdate(catRoot, ex);
            }
        };
    }

    @Override
    public void loadSubCategory(CommonInfo object) throws EdgeCommException, IOException, InstantiationException {
        loadSubCategory(object, false);
    }

    /**
     * Replaces the stripe's content with a fresh page fetched through the edge manager, after
     * resetting that manager's paging for the stripe. On success the stripe is marked ended and
     * lastUpdated is stamped.
     */
    public void loadSubCategory(CommonInfo object, boolean filterRestricted) throws EdgeCommException, IOException, InstantiationException {
        ItvList<CommonInfo> page;
        // The object must be a RecommendationCategory, otherwise the cast throws
        // ClassCastException.
        RecommendationCategory subCategory = (RecommendationCategory) object;
        if (subCategory == ROOT) {
            return;
        }
        categoriesContent.put(subCategory, new ItvList<CommonInfo>());
        try {
            ItvLog.d(TAG, "loadSubCategory (title:" + object.getTitle().replaceAll("\\s", " "));
            edgeManager.resetPaging(subCategory);
            JSONArray content = edgeManager.getAll(subCategory, filterRestricted, false, 50);
            page = new ItvList<CommonInfo>().parseFromJSONArray(content);
            RecommendationCategory.setChannelForPrograms(page, epgDataManager);
            // Stamped only on success. getRefreshDelay counts from this value.
            subCategory.setLastUpdated(System.currentTimeMillis());
        } catch (EdgeCommException e) {
            ItvLog.e(TAG, e.toString());
            // A failure still marks the stripe as ended before rethrowing, leaving its content as
            // the empty list set above.
            endOfCategories.put(subCategory, true);
            throw e;
        } catch (IOException e) {
            ItvLog.e(TAG, e.toString());
            endOfCategories.put(subCategory, true);
            throw e;
        }
        // Appends the parsed page to the empty list stored at the start of the load.
        categoriesContent.get(subCategory).addAll(page, false);
        endOfCategories.put(subCategory, true);
    }

    /**
     * Runs the load synchronously inside the promise's callable, then resolves with the stored
     * content. filterRestricted only affects the fetch, not the returned list.
     */
    public Promise<List<CommonInfo>> promiseSubCategory(final RecommendationCategory category, final boolean filterRestricted) {
        return ItvSession.getInstance().makePromise("promiseSubCategory " + category.getTitle(), new Callable<Promise<List<CommonInfo>>>() {
            @Override
            public Promise<List<CommonInfo>> call() throws Exception {
                loadSubCategory(category, filterRestricted);
                return Promise.forValue(getCategory(category, false));
            }
        });
    }

    @Override
    public ItvList<CommonInfo> getAllSubCategories(CommonInfo rootCategory) {
        // Returns the same stripe list whatever root is passed.
        return categories;
    }

    @Override
    public CommonInfo getRootForCategory(CommonInfo category) {
        return category;
    }

    @Override
    public ItvList<CommonInfo> getCategoryPlayables(CommonInfo category, boolean filterRestricted) {
        return new ItvList<CommonInfo>();
    }

    @Override
    public boolean isEndOfCategoryReached(CommonInfo catRoot) {
        return endOfCategories.get(catRoot);
    }

    @Override
    public boolean isRootCategory(CommonInfo category) {
        return false;
    }

    @Override
    public ItvList<CommonInfo> getNextPage(CommonInfo category) throws EdgeCommException, IOException, InstantiationException {
        return new ItvList<CommonInfo>();
    }

    @Override
    public ItvList<CommonInfo> getCategory(CommonInfo itvObject, boolean filterRestricted) {
        ItvList<CommonInfo> category;
        if (itvObject == ROOT) {
            // For ROOT, the live stripe list is returned, not a copy.
            category = categories;
        } else {
            category = categoriesContent.get(itvObject);
            if (filterRestricted) {
                // Drops every item whose isRestricted() is true.
                category = (ItvList<CommonInfo>) ListUtils.filter(category, new Functions.F1<Boolean, CommonInfo>() {
                    @Override
                    public Boolean apply(CommonInfo obj) {
                        return !obj.isRestricted();
                    }
                });
            }
        }
        return category;
    }

    /**
     * Immutable description of one stripe. It is parcelled in this order: path, title resource,
     * drawable, feature ordinal, refresh interval.
     */
    private static class CategoryTemplate implements Parcelable {

        final String path;
        final int titleResourceId;
        final int drawable;
        final ServicePackage.Feature feature;
        final long refreshIntervalMillis;

        private CategoryTemplate(String path, int titleResourceId, int drawable, ServicePackage.Feature feature, long refreshPeriodMillis) {
            this.path = path;
            this.titleResourceId = titleResourceId;
            this.drawable = drawable;
            this.feature = feature;
            this.refreshIntervalMillis = refreshPeriodMillis;
        }

        public CategoryTemplate(Parcel in) {
            this.path = in.readString();
            this.titleResourceId = in.readInt();
            this.drawable = in.readInt();
            // The feature is restored by ordinal, so the Feature enum order must match on both
            // ends of the parcel.
            this.feature = ServicePackage.Feature.values()[in.readInt()];
            this.refreshIntervalMillis = in.readLong();
        }

        public String getPath() {
            return path;
        }

        public int getTitleResourceId() {
            return titleResourceId;
        }

        public int getDrawable() {
            return drawable;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(path);
            dest.writeInt(titleResourceId);
            dest.writeInt(drawable);
            dest.writeInt(feature.ordinal());
            dest.writeLong(refreshIntervalMillis);
        }

        public static final Parcelable.Creator<CategoryTemplate> CREATOR = new Parcelable.Creator<CategoryTemplate>() {

            @Override
            public CategoryTemplate createFromParcel(Parcel in) {
                return new CategoryTemplate(in);
            }

            @Override
            public CategoryTemplate[] newArray(int size) {
                return new CategoryTemplate[size];
            }
        };
    }

    /**
     * One stripe. children holds its URI and is also set as the object's URI. Parcel order is
     * superclass, children, lastUpdated, template, matching the reading constructor.
     */
    public static class RecommendationCategory extends ItvCommonObject implements Parcelable {

        private final CategoryTemplate template;

        private final String children;
        private long lastUpdated;

        private RecommendationCategory(CategoryTemplate template, String children) {
            this.template = template;
            this.children = children;
            setUri(children);
        }

        protected RecommendationCategory(Parcel in) {
            super(in);
            this.children = in.readString();
            this.lastUpdated = in.readLong();
            // The template is read inline because writeToParcel calls the template's writeToParcel
            // directly instead of writing it as a nested Parcelable.
            this.template = new CategoryTemplate(in);
            setUri(children);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(children);
            dest.writeLong(lastUpdated);
            this.template.writeToParcel(dest, flags);
        }

        /**
         * Attaches a channel to each TvProgram item in place. This does nothing when the EPG
         * manager is null.
         */
        public static void setChannelForPrograms(List<CommonInfo> items, @Nullable EpgDataManager epgDataManager) {
            if (epgDataManager != null) {
                for (CommonInfo item : items) {
                    if (item instanceof TvProgram) {
                        epgDataManager.setChannelForProgram((TvProgram) item);
                    }
                }
            }
        }

        /**
         * Works on a copy of the stripe's content. For EPG stripes it removes programs ending
         * before now plus the refresh interval. Example: at 12:00 with a 5 minute interval the
         * threshold is 12:05, so a program ending at 12:03 is removed and one ending at 12:10 is
         * kept.
         */
        public ItvList<CommonInfo> filterExpired(MXRecommendationManager manager) {
            ItvList<CommonInfo> items = new ItvList<CommonInfo>(manager.getCategory(this, false));
            final int oldSize = items.size();
            final long now = System.currentTimeMillis();
            if (getFeature() == Feature.EPG) {
                final long threshold = now + getRefreshIntervalMillis();

                for (Iterator<CommonInfo> iterator = items.iterator(); iterator.hasNext(); ) {
                    CommonInfo next = iterator.next();
                    if (next instanceof TvProgram) {
                        TvProgram tvProgram = (TvProgram) next;
                        if (tvProgram.getEndDateTime() < threshold) {
                            iterator.remove();
                        }
                    }
                }
            }
            // The stored content is replaced only when something was removed.
            if (items.size() != oldSize) {
                manager.categoriesContent.put(this, items);
            }
            // Always stamps lastUpdated, which restarts the refresh countdown even though nothing
            // was fetched.
            setLastUpdated(now);
            return items;
        }

        public long getRefreshIntervalMillis() {
            return template.refreshIntervalMillis;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public ServicePackage.Feature getFeature() {
            return template.feature;
        }

        @Override
        public String getChildren() {
            return children;
        }

        public int getDrawable() {
            return template.getDrawable();
        }

        @Override
        public String getTitle() {
            // Resolved through the static application context set by the manager's constructor.
            return applicationContext.getString(template.getTitleResourceId());
        }

        public long getLastUpdated() {
            return lastUpdated;
        }

        public void setLastUpdated(long lastUpdated) {
            this.lastUpdated = lastUpdated;
        }

        /**
         * Example: with a 300000 ms interval and lastUpdated 100000 ms ago, the delay is 200000.
         * When overdue it returns 0. For NO_REFRESH it returns -1.
         */
        public long getRefreshDelay() {
            long delay = getRefreshIntervalMillis();
            if (delay != NO_REFRESH) {
                long categoryDelay = lastUpdated + delay - System.currentTimeMillis();
                delay = Math.max(0, categoryDelay);
            }
            return delay;
        }

        @Override
        public String getContentId() {
            // For most stripes this is the JSON key name, not the URI. For continue-watching it is
            // the fixed URI path.
            return template.getPath();
        }

        public int getTitleResourceId() {
            return template.getTitleResourceId();
        }

        public static final Parcelable.Creator<RecommendationCategory> CREATOR = new Parcelable.Creator<RecommendationCategory>() {

            @Override
            public RecommendationCategory createFromParcel(Parcel in) {
                return new RecommendationCategory(in);
            }

            @Override
            public RecommendationCategory[] newArray(int size) {
                return new RecommendationCategory[size];
            }
        };
    }
}
