/*
 * Runs one text query across several searchable roots (live TV, on-demand, DVR recordings and live
 * channels), fetching results page by page and accumulating them in a list per root. A search
 * first sets the current query and resets every root's paging, result list and end flag under the
 * results lock, then fetches a first non-empty page for each root, either one after another
 * (search) or on background tasks that notify per root (postParallelSearchQuery). getNextPageIter
 * is the single fetch step: it picks a backend by root type, marks the root finished when a page
 * is short, removes adult live-TV items, and appends the page only if its query is still current.
 * get loads full details for seasons, episodes, movies and shows.
 */
package com.vallenex.android;

import android.text.TextUtils;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonObject;
import com.vallenex.android.backoffice.tv.ItvTvShowObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.remotescheduler.RemoteScheduler;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDataManager extends AbsDataManager {

    private static final String TAG = SearchDataManager.class.getSimpleName();

    /**
     * Volatile because background tasks and the paging loop read it without the lock to detect
     * that a newer query has replaced theirs; null after clear.
     */
    private volatile String currentQuery;

    private EpgDataManager epg;

    /**
     * Filled once in the constructor. resetSearch walks only these roots, so roots passed to
     * search or paging must come from here, because their end flags are unboxed.
     */
    private ItvList<ItvRootObject> rootObjectList;

    /**
     * Per-root accumulated results. The map itself is also the lock that guards query changes,
     * result lists and end flags; the field is assigned once, so every block locks the same
     * object.
     */
    private HashMap<ItvRootObject, ItvList<CommonInfo>> results;

    /**
     * True once a root returned a page of fewer than 50 items, or its one-shot channel search ran,
     * for the current query; getNextPageIter then skips that backend until the next reset.
     */
    private HashMap<ItvRootObject, Boolean> endOfResultsReached;

    private RemoteScheduler remoteScheduler;

    /**
     * remoteScheduler may be null, and then no DVR roots are registered; if it throws
     * InstantiationException, the error is logged and construction goes on without its roots.
     */
    public SearchDataManager(ItvEdgeManager edgeManager, EpgDataManager epg,
                                    RemoteScheduler remoteScheduler) {
        super(edgeManager);
        this.epg = epg;
        this.remoteScheduler = remoteScheduler;

        rootObjectList = new ItvList<>();
        rootObjectList.addAll(edgeManager.getRootSearchables());
        if (remoteScheduler != null) {
            try {
                rootObjectList.addAll(remoteScheduler.getRootSearchables());
            } catch (InstantiationException ex) {
                ItvLog.w(TAG, ex.toString());

            }
        }


        // The live-channel root is always added and is searched through the EPG rather than a
        // paged backend.
        rootObjectList.add(EpgDataManager.LIVE_CHANNELS_ROOT);
        results = new HashMap<>();
        endOfResultsReached = new HashMap<>();

        // Seeding every root means getters and isEndOfResultsReached find an entry before the
        // first search.
        for (ItvRootObject rootObject : rootObjectList) {
            results.put(rootObject, new ItvList<CommonInfo>());
            endOfResultsReached.put(rootObject, false);
        }
    }

    /**
     * Rewinds the server-side paging cursors for LIVE_TV/VOD and DVR roots; live channels have no
     * cursor. Result lists are replaced rather than cleared, so a list obtained earlier from
     * peekSearchResults keeps its old items. Callers hold the results lock.
     */
    private void resetSearch() throws InstantiationException {
        ItvLog.d(TAG, "Search reset requested");
        for (ItvRootObject rootObject : rootObjectList) {

            switch (rootObject.getType()) {
                case LIVE_TV:
                case VOD:
                    edgeManager.resetPagingForSearch(rootObject);
                    break;

                case DVR:
                    remoteScheduler.resetPagingForSearch(rootObject);
                    break;
            }

            results.put(rootObject, new ItvList<CommonInfo>());
            endOfResultsReached.put(rootObject, false);
        }
    }

    public void clear() throws InstantiationException {
        synchronized (results) {
            resetSearch();
            currentQuery = null;
        }
    }

    /**
     * Searches every registered root.
     */
    public HashMap<ItvRootObject, ItvList<CommonInfo>> search(String query) throws InstantiationException {
        return search(query, rootObjectList);
    }

    /**
     * A null first argument selects all registered roots; otherwise only the given roots are
     * searched.
     */
    public HashMap<ItvRootObject, ItvList<CommonInfo>> search(String query, ItvRootObject... list) throws InstantiationException {
        return list[0] == null ? search(query, rootObjectList) : search(query, new ItvList<>(list));
    }
    /**
     * Sets the query and resets under the lock, then starts one task per root through execute, so
     * the call returns before any results arrive. Each task fetches a first non-empty page and
     * calls notifyForUpdate with any error. Example: after "ab" and then "abc", tasks still
     * running for "ab" find currentQuery is "abc" and skip their notification.
     */
    public void postParallelSearchQuery(final String query, List<ItvRootObject> list) throws InstantiationException {
        synchronized (results) {
            currentQuery = query;

            resetSearch();
        }

        for(final ItvRootObject rootObject : list) {
            execute(new Runnable() {
                @Override
                public void run() {
                    ItvLog.d(TAG, "New result added " + rootObject.getTitle());
                    boolean queryNotChanged = true;
                    Exception ex = null;
                    try {
                        getNextPage(query, rootObject);

                        // Checked after the fetch because a newer query can be posted while the
                        // network call runs; a null query never notifies.
                        if(query == null || !query.equals(currentQuery)) {
                            queryNotChanged = false;
                        }
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                        ex = e;
                    }
                    if (queryNotChanged) {
                        notifyForUpdate(rootObject, ex);
                    } else {
                        ItvLog.d(TAG, "query has changed, skipping notification");
                    }
                }
            });
        }
    }
    /**
     * Wraps the blocking search in a Callable given to the session bus's network makePromise; the
     * callable returns null instead of a nested promise.
     */
    public Promise<Void> searchPromise(final String query, final List<ItvRootObject> list) {
        return ItvSession.getInstance().getBus().network.makePromise(new Callable<Promise<Void>>() {

            @Override
            public Promise<Void> call() throws Exception {
                search(query, list);
                return null;
            }
        });
    }

    /**
     * Sequential version: each root's first non-empty page is fetched in turn and then stored as
     * that root's entry, replacing the list getNextPageIter appended to. The returned map is the
     * manager's own live results map.
     */
    public HashMap<ItvRootObject, ItvList<CommonInfo>> search(String query, List<ItvRootObject> list) throws InstantiationException {
        synchronized (results) {
            currentQuery = query;

            resetSearch();
        }

        for(ItvRootObject rootObject : list) {
            ItvLog.d(TAG, "New result added " + rootObject.getTitle());
            results.put(rootObject, getNextPage(query, rootObject));
        }

        return results;
    }

    /**
     * Reads through getSearchResults, so an unregistered root fails there rather than returning
     * true.
     */
    public boolean isEmpty(ItvRootObject rootObject) {
        return  getSearchResults(rootObject).isEmpty();
    }

    public String getQuery() {
        return currentQuery;
    }

    /**
     * Returns the stored list itself, which later pages keep growing; null for a root that has no
     * entry.
     */
    public ItvList<? extends CommonInfo> peekSearchResults(ItvRootObject rootObject) {
        return results.get(rootObject);
    }

    /**
     * Wraps the stored list in a new ItvList instead of handing out the stored one.
     */
    public ItvList<CommonInfo> getSearchResults(ItvRootObject rootObject) {
        return new ItvList<>(results.get(rootObject));
    }

    /**
     * Fetches one more page for every root with results, using the current query, and returns only
     * the new pages, not the accumulated lists.
     */
    public HashMap<ItvRootObject, ItvList<CommonInfo>> getNextPage() throws InstantiationException {
        HashMap<ItvRootObject, ItvList<CommonInfo>> result = new HashMap<>();

        for (ItvRootObject rootObject : results.keySet())
            result.put(rootObject, getNextPage(rootObject));

        return result;
    }

    public ItvList<CommonInfo> getNextPage(ItvRootObject rootObject) throws InstantiationException {
        return getNextPage(currentQuery, rootObject);
    }

    /**
     * An empty or null query yields an empty page with no backend call.
     */
    public ItvList<CommonInfo> getNextPage(String query, ItvRootObject rootObject) throws InstantiationException {
        ItvList<CommonInfo> nextPage;

        if (TextUtils.isEmpty(query))
            nextPage = new ItvList<>();
        else {
            // keep fetching until a non-empty page arrives, the query changes or the results run out
            nextPage = getNextPageIter(query, rootObject);
            // Any page below 50 items already sets the end flag, so this loop repeats mainly when
            // filtering emptied a full page. Example: 50 live-TV items that are all adult pass the
            // size check, are all removed, and leave the flag false, so the next page is fetched.
            while (query.equals(currentQuery)
                    && nextPage.size() == 0
                    && !endOfResultsReached.get(rootObject))
                nextPage = getNextPageIter(query, rootObject);
        }

        return nextPage;
    }

    /**
     * Performs one backend call for one root and records the outcome. If the root is already
     * finished, or the call fails, the page is treated as empty.
     */
    private ItvList<CommonInfo> getNextPageIter(String query, ItvRootObject rootObject) throws InstantiationException {
        ItvList<CommonInfo> nextPage = null;

        if (!isEndOfResultsReached(rootObject)) {
            try {
                switch (rootObject.getType()) {
                    case LIVE_TV:
                        // Live-TV results are plain JSON; each TvProgram is linked to its channel
                        // through the EPG when one was supplied.
                        nextPage = new ItvList<CommonInfo>().parseFromJSONArray(edgeManager.getNextSearchPage(query, rootObject));
                        if (epg != null) {
                            for (CommonInfo item : nextPage) {
                                if (item instanceof TvProgram) {
                                    epg.setChannelForProgram((TvProgram) item);
                                }
                            }
                        }
                        break;
                    case VOD:
                        // On-demand results are parsed as ItvCommonObject items.
                        nextPage = new ItvList<CommonInfo>().parseFromJSONArray(edgeManager.getNextSearchPage(query, rootObject), ItvCommonObject.class);
                        break;
                    case DVR:
                        // The DVR search returns only recording ids; the items come from the
                        // session's recordings manager, so with no manager the page stays empty
                        // and the root ends.
                        RecordingsDataManager recordingsDataManager = ItvSession.getInstance().getRecordings();
                        if (recordingsDataManager != null) {
                            JSONArray searchResult = remoteScheduler.getNextSearchPage(query, rootObject);
                            int count = searchResult.length();
                            nextPage = new ItvList<>();
                            List<String> recordingIds = new ArrayList<>(count);

                            for (int index = 0; index < count; index++) {
                                try {
                                    JSONObject obj = searchResult.getJSONObject(index);
                                    if (obj != null) {
                                        // An entry without an id contributes "-1", which is passed
                                        // to getMatching like any other id.
                                        recordingIds.add(obj.optString("id", "-1"));
                                    }
                                } catch (JSONException e) {
                                    // A malformed entry is skipped and the rest of the page is
                                    // still used.
                                    e.printStackTrace();
                                }
                            }

                            nextPage.addAll(recordingsDataManager.getMatching(recordingIds));
                        }
                        break;
                    case LIVE_CHANNEL:
                        // The whole channel match comes from the EPG in one call, with no paging.
                        nextPage = epg.searchChannels(query);

                        // Channel search is one-shot, so it is marked finished while the query
                        // is current.
                        synchronized (results) {
                            if (TextUtils.equals(query, currentQuery))
                                endOfResultsReached.put(rootObject, true);
                        }
                        break;
                }
            } catch (IOException ex) {
                ItvLog.w(TAG, ex.toString());
            } catch (EdgeCommException ex) {
                ItvLog.w(TAG, ex.toString());
                URI failedURI = ex.getUri();
                if (failedURI != null) {
                    ItvLog.d(TAG, "failed " + failedURI.toString());
                }
            }
        } else
            ItvLog.i(TAG, "seems results for " + rootObject.getTitle() + " are finished, skipping execution of the service...");
        if (nextPage == null)
            nextPage = new ItvList<>();
        else
            ItvLog.d(TAG, "received " + nextPage.size() + " results");

        // The query check, end flag, filtering and append all happen under one lock, so a
        // concurrent reset cannot interleave with them.
        synchronized (results) {
        // A stale page is neither counted nor stored, but is still returned to the caller.
        if (TextUtils.equals(query, currentQuery)) {
            // 50 is the page size that counts as full: 50 items leaves paging open, 49 ends it.
            // The check runs before adult filtering, so removed items do not end paging early.
            if(nextPage.size() < 50) {
                endOfResultsReached.put(rootObject, true);
            }

            ParentalControlManager parental = ItvSession.getInstance().getParental();

            // Only live-TV results are filtered through parental control here.
            if(rootObject.getType() == ItvObjectType.LIVE_TV) {
                Iterator<CommonInfo> iter = nextPage.iterator();

                while(iter.hasNext()) {
                    CommonInfo obj = iter.next();
                    if(parental.isAdult(obj)) {
                        iter.remove();
                    }
                }
            }

            if (results.containsKey(rootObject))
                results.get(rootObject).addAll(nextPage);
            else
                results.put(rootObject, nextPage);
        } else
            ItvLog.d(TAG, "query changed from " + query + " to " + currentQuery + " results are invalid");
        }

        return nextPage;
    }

    /**
     * Unboxes the stored flag, so the root must be one seeded in the constructor.
     */
    public boolean isEndOfResultsReached(ItvRootObject rootObject) {
        return endOfResultsReached.get(rootObject);
    }

    /**
     * True as soon as one given root is searchable; an empty list gives false.
     */
    public boolean isAnySearchable(List<ItvRootObject> rootObjectList) {
        for (ItvRootObject rootObject : rootObjectList) {
            if (rootObject.isSearchable()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Chooses a parser by item type and fetches details from the edge manager. Parse and IO errors
     * are logged and leave the result null, while an EdgeCommException from getDetails propagates.
     * The unchecked cast to T assumes the caller asks for the matching type.
     */
    @Override
    public <T extends CommonInfo> T get(CommonInfo source) throws InstantiationException, IOException, EdgeCommException {
        T result = null;

        switch (source.getType()) {
            // Seasons are parsed without linking sources to channels.
            case SEASON:
                try {
                    result = (T) ItvJSONParser.parse(ItvTvSeasonObject.class, edgeManager.getDetails((source)));
                } catch (NoSuchMethodException ex) {
                    ItvLog.e(TAG, ex.toString());
                } catch (IllegalAccessException ex) {
                    ItvLog.e(TAG, ex.toString());
                } catch (IllegalArgumentException ex) {
                    ItvLog.e(TAG, ex.toString());
                } catch (InvocationTargetException ex) {
                    ItvLog.e(TAG, ex.toString());
                } catch (IOException ex) {
                    ItvLog.e(TAG, ex.toString());
                }
                break;
            case EPISODE:
                try {
                    T parsed = (T) ItvJSONParser.parse(ItvTvEpisodeObject.class, edgeManager.getDetails(source));
                    // Episode sources are linked to their EPG channels before the result is
                    // returned.
                    epg.setChannelForProgram(((TvEpisode) parsed).getSources());
                    result = parsed;
                } catch (NoSuchMethodException ex) {
                    ItvLog.e(TAG, ex.toString());
                } catch (IllegalAccessException ex) {
                    ItvLog.e(TAG, ex.toString());
                } catch (IllegalArgumentException ex) {
                    ItvLog.e(TAG, ex.toString());
                } catch (InvocationTargetException ex) {
                    ItvLog.e(TAG, ex.toString());
                } catch (IOException ex) {
                    ItvLog.e(TAG, ex.toString());
                }
                break;
            case MOVIE:
                try {
                    T parsed = (T) ItvJSONParser.parse(ItvTvMovieObject.class, edgeManager.getDetails(source));
                    // Movies and shows link their sources the same way through MultipleSources.
                    epg.setChannelForProgram(((MultipleSources) parsed).getSources());
                    result = parsed;
                } catch (NoSuchMethodException ex) {
                    ItvLog.e(TAG, ex.toString());
                } catch (IllegalAccessException ex) {
                    ItvLog.e(TAG, ex.toString());
                } catch (IllegalArgumentException ex) {
                    ItvLog.e(TAG, ex.toString());
                } catch (InvocationTargetException ex) {
                    ItvLog.e(TAG, ex.toString());
                } catch (IOException ex) {
                    ItvLog.e(TAG, ex.toString());
                }
                break;
            case SHOW:
                try {
                    T parsed = (T) ItvJSONParser.parse(ItvTvShowObject.class, edgeManager.getDetails((source)));
                    epg.setChannelForProgram(((MultipleSources) parsed).getSources());
                    result = parsed;
                } catch (NoSuchMethodException ex) {
                    ItvLog.e(TAG, ex.toString());
                } catch (IllegalAccessException ex) {
                    ItvLog.e(TAG, ex.toString());
                } catch (IllegalArgumentException ex) {
                    ItvLog.e(TAG, ex.toString());
                } catch (InvocationTargetException ex) {
                    ItvLog.e(TAG, ex.toString());
                } catch (IOException ex) {
                    ItvLog.e(TAG, ex.toString());
                }
                break;

            // Other types are passed to their type's own default data manager.
            default:
                result = (T) source.getType()
                        .getDefaultDataManager()
                        .get(source);
                break;
        }

        return result;
    }


    /**
     * Always returns null; this manager builds its items in getNextPageIter and get instead.
     */
    @Override
    public <T extends CommonInfo> T parse(JSONObject jSource) {
        return null;
    }

    /**
     * Leaves the results, end flags and query untouched; clear is what resets them.
     */
    @Override
    public void cleanup() {
        super.cleanup();
    }
}
