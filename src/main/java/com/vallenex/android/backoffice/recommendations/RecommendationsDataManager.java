/*
 * Exposes video recommendations as a browsable category tree: a root category whose URI comes from
 * the config JSON, an optional last-seen-asset sub-category kept at index 0 of
 * vodRecoSubCategories, and per-asset recommendation lists. postLoadCategory queues one background
 * runnable per category, and scheduledForLoading stops the same category from being queued twice
 * at once. The runnable calls loadSubCategory, which fetches everything through
 * edgeManager.getAll, stores the parsed list and sets the endOfCategoryReached flag so later posts
 * skip that category; notifyForUpdate then reports the result. getCategory and
 * getCategoryPlayables copy the stored lists into fresh ItvList instances, and loadRecommendations
 * is a separate synchronous path that fills the same per-asset map.
 */
package com.vallenex.android.backoffice.recommendations;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.LoadableCategory;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.throwables.EdgeCommException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendationsDataManager extends AbsDataManager implements LoadableCategory
{
	private static final String TAG = RecommendationsDataManager.class.getSimpleName();
	/**
	 * JSON template for a category object: both URI placeholders take the same value and the title
	 * placeholder is filled or blanked before parsing, so the parsed object's uri and children
	 * match and its contentId is "-1".
	 */
	private static final String RECO_ROOT = "{\"uri\":\"##RECOMENDATIONS_URI##\", \"contentType\":\"RECOMMENDATION\",\"children\":\"##RECOMENDATIONS_URI##\",\"title\":\"##RECOMENDATIONS_TITLE##\", \"contentId\":\"-1\"}";
	
	/**
	 * Built once in the constructor; isRootCategory compares against it by identity, while
	 * loadSubCategory and getCategoryPlayables use equals.
	 */
	private final ItvCommonObject ROOT_VOD_RECOMMENDATIONS;
	/**
	 * Directory prefix of the configured path, ending in "/", to which an asset id is appended to
	 * form per-asset recommendation URIs.
	 */
	private String mRecommendationsUri;
	/**
	 * Read from the config key "timeThreshold" and only handed out through getTimeThreshold.
	 */
	private int timeThreshold;

	/**
	 * Null until the root category has loaded once; while it is null, getCategoryPlayables falls
	 * back to the map lookup.
	 */
	private ItvList<ItvRatedObject> vodRecommendations;
	/**
	 * Keyed by CommonInfo equals/hashCode; loadSubCategory stores under the sub-category,
	 * loadRecommendations under the Playable itself.
	 */
	private HashMap<CommonInfo, ItvList<ItvRatedObject>> assetRecommendations = new HashMap<CommonInfo, ItvList<ItvRatedObject>>();

	private ItvList<CommonInfo> vodRecoSubCategories;

	/**
	 * Starts as a bare placeholder; createDummyCategory replaces it and keeps index 0 of
	 * vodRecoSubCategories pointing at the same object.
	 */
	private ItvRatedObject dummyCategory;
	/**
	 * A missing entry counts as not finished; an entry becomes true only after a successful load.
	 */
	private HashMap<CommonInfo, Boolean> endOfCategoryReached = new HashMap<CommonInfo, Boolean>();

	
    private String categoryTitle;
    /**
     * Decides whether dummyCategory is exposed by getAllSubCategories and getCategory.
     */
    private boolean lastSeenAssetSet = false;
    
    /**
     * 	Sub-categories that are scheduled for loading.
     */
    private final ItvList<CommonInfo> scheduledForLoading = new ItvList<CommonInfo>();

	
	public RecommendationsDataManager(final JSONObject recoRoot, String recoTitle, String categoryTitle,       
            final ItvEdgeManager itvEdgeManager) throws InstantiationException
	{
	    super(itvEdgeManager);
		try 
		{
			mRecommendationsUri= recoRoot.getString("vodRecommendationsPath");
			timeThreshold = recoRoot.getInt("timeThreshold");
			// The path is cut after its last slash, e.g. "reco/vod/list" becomes "reco/vod/"; with
			// no slash, or only one at index 0, it stays unchanged.
			int lastSlash = mRecommendationsUri.lastIndexOf("/");
			
			if (lastSlash > 0)
				mRecommendationsUri = mRecommendationsUri.substring(0, lastSlash + 1);
			
	        // The root keeps the full, untrimmed path, and it is registered as not finished so the
	        // first postLoadCategory loads it.
	        ROOT_VOD_RECOMMENDATIONS = ItvJSONParser.parse(ItvCommonObject.class, new JSONObject(RECO_ROOT.replaceAll("##RECOMENDATIONS_URI##", recoRoot.getString("vodRecommendationsPath")).replace("##RECOMENDATIONS_TITLE##", recoTitle)));
			endOfCategoryReached.put(ROOT_VOD_RECOMMENDATIONS, false);
		}
		catch (JSONException ex)
		{
			// Every JSON or reflective parse failure is rethrown as InstantiationException, so a
			// bad config aborts construction.
			throw new InstantiationException(TAG + " could not be instantiated: " + ex.toString());
		}
		catch (NoSuchMethodException ex)
		{
			throw new InstantiationException(TAG + " could not be instantiated: " + ex.toString());
		}
		catch (IllegalAccessException ex)
		{
			throw new InstantiationException(TAG + " could not be instantiated: " + ex.toString());
		}
		catch (IllegalArgumentException ex)
		{
			throw new InstantiationException(TAG + " could not be instantiated: " + ex.toString());
		}
		catch (InvocationTargetException ex)
		{
			throw new InstantiationException(TAG + " could not be instantiated: " + ex.toString());
		}
				
		vodRecoSubCategories = new ItvList<CommonInfo>();
		this.categoryTitle = categoryTitle;
		// The placeholder keeps index 0 occupied so createDummyCategory can always use set(0,
		// ...).
		dummyCategory = new ItvRatedObject(ItvObjectType.RECOMMENDATION);
		vodRecoSubCategories.add(dummyCategory);
		endOfCategoryReached.put(dummyCategory, false);
	}
	
	
	/**
	 * The URI is mRecommendationsUri plus id and the title is categoryTitle, a space and the asset
	 * title; e.g. prefix "reco/vod/", id "42", categoryTitle "More like" and title "Heat" give URI
	 * "reco/vod/42" and title "More like Heat". A parse failure surfaces as JSONException before
	 * any field changes; on success the new object is marked not finished and lastSeenAssetSet
	 * turns on.
	 */
	private void createDummyCategory(String title, String id) throws JSONException
	{
		try 
		{
			dummyCategory = ItvJSONParser.parse(ItvRatedObject.class, new JSONObject(RECO_ROOT.replaceAll("##RECOMENDATIONS_URI##", mRecommendationsUri + id).replace("##RECOMENDATIONS_TITLE##", "")).put("title", categoryTitle + " " + title));
		} 
		catch (NoSuchMethodException ex) 
		{
			throw new JSONException(ex.toString());
		} 
		catch (InstantiationException ex) 
		{
			throw new JSONException(ex.toString());
		} 
		catch (IllegalAccessException ex) 
		{
			throw new JSONException(ex.toString());
		} 
		catch (IllegalArgumentException ex) 
		{
			throw new JSONException(ex.toString());
		} 
		catch (InvocationTargetException ex) 
		{
			throw new JSONException(ex.toString());
		}
		
		vodRecoSubCategories.set(0, dummyCategory);
		endOfCategoryReached.put(dummyCategory, false);
		lastSeenAssetSet = true;
	}
	
	
	
	/**
	 * Both the title and the id must be stored in the default SharedPreferences, otherwise nothing
	 * changes; unlike setLastSeenAsset no load is queued, and a JSON failure is ignored.
	 */
	public void initializeLastSeenAsset(Context ctx)
	{
		String title, id;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		title = pref.getString("LAST_SEEN_ASSET_TITLE", null);
		id = pref.getString("LAST_SEEN_ASSET_ID_STRING", null);
		
		if (title == null || id == null)
			return;
		
		try
		{
			createDummyCategory(title, id);
		}
		catch (JSONException ex)
		{
			return;
		}
	}
	
	
	/**
	 * A null asset or a build failure leaves the current state unchanged; otherwise the rebuilt
	 * category is queued for loading at once.
	 */
	public void setLastSeenAsset(ItvPlayableObject asset)
	{
		if (asset != null)
		{
			try
			{
				createDummyCategory(asset.getTitle(), asset.getPlayableId());
				postLoadCategory(dummyCategory);
			}
			catch (JSONException ex)
			{
				return;
			}
		}
	}
	
	
	
	public CommonInfo getVodRecommendationsRoot()
	{
		return ROOT_VOD_RECOMMENDATIONS;
	}

	@Override
	public void postLoadCategory(final CommonInfo... categories) 
	{
		for (final CommonInfo category : categories) 
		{
			
			// Categories already loaded are skipped; this check runs outside the lock.
			if (isEndOfCategoryReached(category))
				continue;
			
			boolean alreadyLoading;
			
			// scheduledForLoading is also the lock guarding itself; contains-then-add inside it
			// means two threads posting the same category at once queue just one load.
			synchronized (scheduledForLoading) 
			{
				alreadyLoading = scheduledForLoading.contains(category);
				
				if (!alreadyLoading)
					scheduledForLoading.add(category);
			}
			
			if (alreadyLoading)
				continue;
			
			execute(getLoadCategoryRunnable(category), 0, 0);
		}
	}
	
	
	private Runnable getLoadCategoryRunnable(final CommonInfo category)
	{
		return new Runnable() 
		{
			@Override
			public void run()
			{
				// Stays null on success; otherwise notifyForUpdate receives the caught
				// EdgeCommException or IOException.
				Exception ex = null;
				
				try 
				{
					loadSubCategory(category);
				}
				catch (final EdgeCommException e) 
				{
					e.printStackTrace();
					ex = e;
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					ex = e;
				}
				
				// Removal happens after success and failure alike, so a failed category, whose end
				// flag is still false, can be posted again.
				synchronized (scheduledForLoading)
				{
					scheduledForLoading.remove(category);
				}
				
				notifyForUpdate(category, ex);
			}
		};
		
	}

	/**
	 * Root results go to vodRecommendations, any other category to assetRecommendations; the end
	 * flag is set only after the fetch and parse succeed, so an exception leaves the category
	 * loadable.
	 */
	@Override
	public void loadSubCategory(CommonInfo subCategory) throws EdgeCommException, IOException 
	{
		
		if (subCategory.equals(ROOT_VOD_RECOMMENDATIONS))
		{
			vodRecommendations = new ItvList<ItvRatedObject>().parseFromJSONArray(edgeManager.getAll(subCategory), ItvRatedObject.class);
		}
		else
		{
			ItvList<ItvRatedObject> content = new ItvList<ItvRatedObject>().parseFromJSONArray(edgeManager.getAll(subCategory), ItvRatedObject.class);
			assetRecommendations.put(subCategory, content);
		}
		
		endOfCategoryReached.put(subCategory, true);
	}
	
	
	

	@Override
	public ItvList<CommonInfo> getAllSubCategories(CommonInfo rootCategory) 
	{
		// rootCategory is ignored; until a last-seen asset is set the caller gets an empty list
		// instead of the placeholder.
		return lastSeenAssetSet ? vodRecoSubCategories : new ItvList<CommonInfo>();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public ItvList<CommonInfo> getCategoryPlayables(CommonInfo category, boolean filterRestricted) 
	{
		// A new list on every call, and filterRestricted is not used; an unloaded root falls
		// through to the map lookup, and an unknown category gives an empty list.
		ItvList<CommonInfo> result = new ItvList<CommonInfo>();
		
		if (category.equals(ROOT_VOD_RECOMMENDATIONS) && vodRecommendations != null)
		{
			result.addAll(vodRecommendations);
		}
		else
		{
			ItvList<ItvRatedObject> content = assetRecommendations.get(category);
			
			if (content != null)
			    result.addAll(content);
		}

		return result;
	}

	@Override
	public boolean isEndOfCategoryReached(CommonInfo catRoot) 
	{
		// Identity comparison works because the stored values are autoboxed literals, which map to
		// the cached Boolean.TRUE; a missing key gives null and so false.
		return endOfCategoryReached.get(catRoot) == Boolean.TRUE;
	}

	@Override
	public boolean isRootCategory(CommonInfo category) 
	{
		return category == ROOT_VOD_RECOMMENDATIONS ;
	}
	
	/**
	 * Runs on the caller's thread and fetches only page 0 for URI mRecommendationsUri plus the
	 * playable id, storing the result under the Playable itself; the temporary category object
	 * only carries URI and title to edgeManager. JSON and reflective failures are rethrown as
	 * EdgeCommException.
	 */
	public void loadRecommendations(Playable itvObject) throws EdgeCommException,IOException 
	{		
		try 
		{
			ItvCommonObject recomendations = ItvJSONParser.parse(ItvCommonObject.class,new JSONObject(RECO_ROOT.replace("##RECOMENDATIONS_URI##", mRecommendationsUri + itvObject.getPlayableId()).replace("##RECOMENDATIONS_TITLE##", "")).put("title", itvObject.getTitle()));			
			ItvList<ItvRatedObject> content = new ItvList<ItvRatedObject>().parseFromJSONArray(edgeManager.getPage(recomendations, 0), ItvRatedObject.class);
			assetRecommendations.put(itvObject, content);
		} 
		catch (JSONException e) 
		{
			throw new EdgeCommException(e);
		} 
		catch (InstantiationException e)
		{
			throw new EdgeCommException(e);
		} 
		catch (NoSuchMethodException e) 
		{
			throw new EdgeCommException(e);
		} 
		catch (IllegalAccessException e)
		{
			throw new EdgeCommException(e);
		} 
		catch (IllegalArgumentException e) 
		{
			throw new EdgeCommException(e);
		} 
		catch (InvocationTargetException e)
		{
			throw new EdgeCommException(e);
		}
	}
	
	public ItvList<ItvRatedObject> getRecommendations(Playable itvObject) 
	{
		// Null until loadRecommendations, or a load keyed by an equal object, has stored a list.
		return assetRecommendations.get(itvObject);
	}

	@Override
	public CommonInfo getRootForCategory(CommonInfo category) 
	{
		// Every category is treated as its own root.
		return category;
	}

	public int getTimeThreshold()
	{
		return this.timeThreshold;
	}
	
	@Override
	public <T extends CommonInfo> T get(CommonInfo parent) throws EdgeCommException {

        return null;
	}

	@Override
	public <T extends CommonInfo> T parse(JSONObject parent) throws EdgeCommException {

        return null;
	}

	@Override
	public ItvList<CommonInfo> getNextPage(CommonInfo cat) {
		
		return new ItvList<CommonInfo>();
	}

	@Override
	public ItvList<CommonInfo> getCategory(CommonInfo itvObject, boolean filterRestricted) {
		
		// For the root with a last-seen asset set and three loaded recommendations, the result is
		// [dummyCategory, r1, r2, r3]; other categories yield only their playables.
		ItvList<CommonInfo> categoryAndPlayables = new ItvList<CommonInfo>();
		
		if (lastSeenAssetSet && itvObject == ROOT_VOD_RECOMMENDATIONS)
			categoryAndPlayables.add(dummyCategory);
		
		categoryAndPlayables.addAll(getCategoryPlayables(itvObject, filterRestricted));
		
		return categoryAndPlayables;
	}
	
    @Override
    public void cleanup()
    {   
        super.cleanup();
    }
}
