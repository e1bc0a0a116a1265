package com.vallenex.android.backoffice.vod;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.LoadableCategory;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data Manager for VOD category.
 *
 */
public class VodDataManager extends AbsDataManager implements LoadableCategory {

    private static final String TAG = VodDataManager.class.getSimpleName();

    /**
     * Playable items per category, filled by getSubCategoriesFromList and extended by getNextPage.
     */
    private HashMap<CommonInfo, ItvList<CommonInfo>> categoriesDataPlayable;
    private HashMap<CommonInfo, ItvList<CommonInfo>> categoriesDataSubCategories;
    /**
     * Child to parent. Root categories map to rootObject.
     */
    private HashMap<CommonInfo, CommonInfo> upNavigationRootMap;
    private ItvList<CommonInfo> categoriesList;
    /**
     * True once no further page is expected, or after a failed load.
     */
    private HashMap<CommonInfo, Boolean> categoryEndReached;
    private ItvRootObject rootObject;
    private CommonInfo[] vodCategories;
	/**
	 * Categories queued or currently loading. It also serves as the lock for its own checks.
	 */
	private final ItvList<CommonInfo> scheduledForLoading = new ItvList<CommonInfo>();
    
    public VodDataManager(SessionDataManager session_, ItvEdgeManager edgeManager_) throws InstantiationException
    {
        super(edgeManager_);
        
        // The root comes from the session's edge manager, while all fetches use edgeManager_.
        rootObject = session_.getEdgeManager().getRoot(ItvObjectType.VOD);
	
		try {
			// On a fetch failure the manager is still built, with no root categories.
			vodCategories = (new ItvList<CommonInfo>()).parseFromJSONArray(edgeManager_.getAll(rootObject), ItvCommonObject.class).toArray();
		} catch (EdgeCommException ecExc) {
			ItvLog.w(TAG, ecExc.toString());
			vodCategories = (new ItvList<CommonInfo>()).toArray();
		} catch (IOException ioExc) {
			ItvLog.w(TAG, ioExc.toString());
			vodCategories = (new ItvList<CommonInfo>()).toArray();
		}

        // Starts with the root categories. Subcategories are appended as they are discovered, so
        // getCategoryByUri finds both.
        this.categoriesList = new ItvList<CommonInfo>(this.vodCategories);
        if (rootObject == null) throw new InstantiationException("Could not find VOD root object");
        categoriesDataPlayable = new HashMap<CommonInfo, ItvList<CommonInfo>>();
        categoriesDataSubCategories = new HashMap<CommonInfo, ItvList<CommonInfo>>();
        categoryEndReached = new HashMap<CommonInfo, Boolean>();
        upNavigationRootMap = new HashMap<CommonInfo, CommonInfo>();
	
        for(int i=0; i<vodCategories.length; i++)
        {
            // Every root category's parent is rootObject. isRootCategory relies on this mapping.
            upNavigationRootMap.put(vodCategories[i], rootObject);
        }
        // Called only after every map exists and the root categories are linked to the root.
        session_.onDataManagerInstantiated(rootObject);
    }

    @Override
    /* Schedules loading of the given categories, skipping those already fully loaded or already scheduled.
     */
    public void postLoadCategory(CommonInfo... categories) {
		
        // One id is shared by the whole batch. The last argument counts down from the batch size,
        // e.g. three categories get 3, 2, 1 in argument order.
        long id = System.currentTimeMillis();
        
		for (int i = 0; i < categories.length; i++) {
			CommonInfo category = categories[i];
			if(!isEndOfCategoryReached(category)){
				boolean loading = false;
			
				// Check and add under one lock, so a category is scheduled at most once until its
				// runnable removes it again.
				synchronized (scheduledForLoading) {
					loading = scheduledForLoading.contains(category);
					if (!loading)
						scheduledForLoading.add(category);
				}
				if (!loading) {
					execute(getLoadCategoryRunnable(category), id, categories.length - i);
				}
			}
		}
    }
    
    /**
     * This method provides runnable task, which is defined for the particular item.
     * As the list in lazy loading manner, item content is logically divided into several chunks...
     * Every chunk of item content is loaded in one call of this Runnable...!
     * @param category Category to load
     * @return Runnable
     */
    private Runnable getLoadCategoryRunnable(final CommonInfo category) {
        return new Runnable() {
            @Override
            public void run() {
				Exception exception = null;
                try {
                    // Entered only when subcategories exist and more pages are expected. That
                    // entry is always written by loadSubCategory once the subcategory map holds
                    // this category. When the end is already reached, loadSubCategory is called
                    // again and does nothing, because the category is already in the subcategory
                    // map.
                    if(categoriesDataSubCategories.containsKey(category) && !categoryEndReached.get(category)){
                        // not first run for this item, only get next page.
                        getNextPage(category);
                    }else
                        // First run for this category, preload all items...
                        loadSubCategory(category);
                } catch (EdgeCommException comExc) {
					exception = comExc;
					comExc.printStackTrace();
                } catch (IOException excIO) {
					exception = excIO;
                    excIO.printStackTrace();
                } catch (InstantiationException insExc) {
					exception = insExc;
                    insExc.printStackTrace();
                }
				// Removal happens after any of the caught failures as well, so a failed load can
				// be posted again. A load that failed in loadSubCategory is marked as ended,
				// though, and postLoadCategory skips it.
				synchronized (scheduledForLoading) {
					scheduledForLoading.remove(category);
				}
				notifyForUpdate(category, exception);
            }
        };
    }

    @Override
	public void loadSubCategory(CommonInfo subCategory) throws EdgeCommException, IOException, InstantiationException {
        if(!categoriesDataSubCategories.containsKey(subCategory)) {
            ItvList<CommonInfo> itvObjectList = null;
			try {
				itvObjectList = (new ItvList<CommonInfo>()).parseFromJSONArray(edgeManager.getNextPage(subCategory), ItvCommonObject.class);
			}
			catch (EdgeCommException ecExc) {
				ItvLog.e(TAG, ecExc.toString());
                // Marking the end on failure stops postLoadCategory from scheduling this category
                // again. The exception is still passed on to the runnable.
                categoryEndReached.put(subCategory, true);
				throw ecExc;
			}
			catch (IOException ioExc) {
				ItvLog.e(TAG, ioExc.toString());
                categoryEndReached.put(subCategory, true);
				throw ioExc;
			}
			
            // Keeps reading pages while each one is a full page of 50 categories. itvObjectList
            // ends as the last page read.
            while(getSubCategoriesFromList(subCategory, itvObjectList)) {
				try {
					itvObjectList = (new ItvList<CommonInfo>()).parseFromJSONArray(edgeManager.getNextPage(subCategory), ItvCommonObject.class);
				}
				catch (EdgeCommException ecExc) {
					ItvLog.e(TAG, ecExc.toString());
                    categoryEndReached.put(subCategory, true);
					throw ecExc;
				}
				catch (IOException ioExc) {
					ItvLog.e(TAG, ioExc.toString());
                    categoryEndReached.put(subCategory, true);
					throw ioExc;
				}
            }
            //This is for support navigation in VOD section
            if(itvObjectList.size() < ItvEdgeManager.REQUEST_PAGE_SIZE){ //all items in the category already read.
                // we will use playable as the indicator:
                // look at the description in getSubCategoriesFromList() method.
                categoryEndReached.put(subCategory,true);

            } else {
                // A last page of exactly 50 items leaves the category open, so the next run
                // fetches more playables through getNextPage.
                categoryEndReached.put(subCategory,false);

            }
        }
    }

    /**
     * For the root categories we set the root of their tree to be the root object for this subsystem and we use this method to do it. It
	 * takes advantage of the fact that root object is set up in dm beforehand
     * @param rootCategory Category that's part of the root objects we got from the edgeManager for this subsystem
     */
    public void setAsRootCategory(CommonInfo rootCategory)
	{
		ItvLog.d(TAG, "Setting root mapping for " + rootCategory.getTitle() + " to " + rootObject.getTitle());
		upNavigationRootMap.put(rootCategory, rootObject);
    }

    /**
     * Method to set the parent of a category
     *
     * @param category   Category whose parent should be set
     * @param categoryParent Parent category
     */
    public void setParentForCategory(CommonInfo category, CommonInfo categoryParent)
	{
        ItvLog.d(TAG, "Setting root mapping for " + category.getTitle() + " to " + categoryParent.getTitle());
		upNavigationRootMap.put(category, categoryParent);
    }

    /**
     * Method to get the parent for a category
     *
     * @param category Category to get the parent for
     * @return Parent category for param category
     */
    public CommonInfo getParentForCategory(CommonInfo category)
	{
        return upNavigationRootMap.get(category);
    }

    /**
     * Gets a category by its uri
     *
     * @param uri The uri
     * @return The category with the uri
     */
    public CommonInfo getCategoryByUri (String uri) {
        CommonInfo toRet = null;
        // Linear search that returns the first match, or null if no URI matches.
        for (CommonInfo info : categoriesList) {
            if (info.getUri().equals(uri)) {
                toRet = info;
                break;
            }
        }
        return toRet;
    }

    /**
     * Method to get the root category for a category. Using NULL for the lack of root
     *
     * @param category Category we need the root for
     * @return The root category for specified category
     */
    @Override
    public CommonInfo getRootForCategory(CommonInfo category)
	{
        // Walks parent links upward. The result is null if the chain breaks or reaches rootObject
        // before a root category. A root category returns itself.
        CommonInfo toReturn = category;
        while(!isRootCategory(toReturn))
		{
            toReturn = getParentForCategory(toReturn);

            if(toReturn == null || toReturn == rootObject)
			{
                toReturn = null;
                break;
            }
        }
        return toReturn;
    }

    /**
     * Method to check if category is root
     *
     * @param category Category to check if it is root
     * @return true if category is root false otherwise
     */
    @Override
    public boolean isRootCategory(CommonInfo category)
	{
        // The containsKey guard keeps an unmapped category from calling equals on a null parent.
        return upNavigationRootMap.containsKey(category) && getParentForCategory(category).equals(rootObject);
    }

    /**
     * Method to get and map sub categories based on root category
     *
     * @param rootCategory  Root category we need to add subcategories to and we need to know the sub categories as well
     * @param commonObjects list containing CommonObjects for root
     * @return flag that signal if there are more categories for specified root
     */
    private boolean getSubCategoriesFromList(CommonInfo rootCategory, ItvList<CommonInfo> commonObjects)
	{
        int index = 0;
        ItvList<CommonInfo> categories = new ItvList<CommonInfo>();

        // Only the leading run of CATEGORY items counts as subcategories. A category that appears
        // after any other item is kept with the playables.
        while (commonObjects.size() > index && commonObjects.get(index).getType() == ItvObjectType.CATEGORY)
		{
            categoriesList.add(commonObjects.get(index));
            upNavigationRootMap.put(commonObjects.get(index), rootCategory);
            categories.add(commonObjects.get(index));
            index++;
        }

        if (!categoriesDataSubCategories.containsKey(rootCategory))
		{
            categoriesDataSubCategories.put(rootCategory, new ItvList<CommonInfo>());
        }

        ItvList<CommonInfo> subcats = categoriesDataSubCategories.get(rootCategory);
        subcats.addAll(categories);
        categoriesDataSubCategories.put(rootCategory, subcats);

		boolean more = false;
        // A page made up entirely of categories stores no playables and asks the caller for
        // another page. Example: 12 categories followed by 30 assets gives 12 subcategories and 30
        // playables, and the loop stops.
        if(index == ItvEdgeManager.REQUEST_PAGE_SIZE){
			//A full page of 50 categories: assume there are more to read.
			more = true;
        } else {
			//Everything after the leading categories is treated as playable content of this category.
			ItvList<CommonInfo> playables = new ItvList<CommonInfo>(commonObjects.subList(index, commonObjects.size()));
			ItvLog.d(TAG, "Adding " + playables.size() + " playables to " + rootCategory.getTitle());
			// Replaces any playable list stored earlier for this category rather than appending to
			// it.
			categoriesDataPlayable.put(rootCategory, playables);

        }
        return more;
    }

    @Override
    public ItvList<CommonInfo> getAllSubCategories(CommonInfo rootCategory)
	{
        return categoriesDataSubCategories.get(rootCategory);
    }

    @Override
    public ItvList<CommonInfo> getCategory(CommonInfo itvObject, boolean removeRestricted)
	{
        // Subcategories come first, then playables. The result is empty if the category was never
        // loaded.
        ItvList<CommonInfo> toReturn = new ItvList<CommonInfo>();
        if(categoriesDataSubCategories.containsKey(itvObject))
            toReturn.addAll(getAllSubCategories(itvObject));

        if(categoriesDataPlayable.containsKey(itvObject))
            toReturn.addAll(getCategoryPlayables(itvObject, removeRestricted));

        return toReturn;
    }

    @Override
    public ItvList<CommonInfo> getNextPage(CommonInfo itvObject)
		throws EdgeCommException, IOException, InstantiationException
	{
        ItvList<CommonInfo> items = (new ItvList<CommonInfo>()).parseFromJSONArray(edgeManager.getNextPage(itvObject), ItvCommonObject.class);

        // Needs the playable list stored by loadSubCategory. The runnable only calls this after
        // that first load ended with fewer than 50 leading categories.
        ItvList<CommonInfo> itvObjects =categoriesDataPlayable.get(itvObject);
		itvObjects.addAll(items);
		categoriesDataPlayable.put(itvObject, itvObjects);

        if(items.size() < ItvEdgeManager.REQUEST_PAGE_SIZE){ //all items in the category already read.
            categoryEndReached.put(itvObject, true);
            
        }
        else
        {
            categoryEndReached.put(itvObject,false);
        }
        return items;
    }

    @Override
    public boolean isEndOfCategoryReached(CommonInfo catRoot) {
        // An unknown category counts as not ended, so it can be loaded.
        if(categoryEndReached.containsKey(catRoot)) return categoryEndReached.get(catRoot);
        return false;
    }
	
    /**
     * Method to get a list containing all VOD categories (root)
     * 
     * @return list containing all VOD categories (root)
     */
	public CommonInfo[] getAllRootCategories() {
		return vodCategories;
	}

    @Override
    public void cleanup() {
        rootObject = null;
        // An empty array rather than null, so callers of getAllRootCategories can still iterate.
        vodCategories = new ItvCommonObject[0];
        categoriesDataPlayable.clear();
        categoriesDataSubCategories.clear();
        categoryEndReached.clear();
        upNavigationRootMap.clear();
        categoriesList.clear();
    }

    @Override
    public ItvList<CommonInfo> getCategoryPlayables(CommonInfo category, boolean removeRestriction) {
        ItvList<CommonInfo> toReturn = new ItvList<CommonInfo>();
        ItvList<CommonInfo> fromMap = categoriesDataPlayable.get(category);
        // Never returns null. An unloaded category gives an empty list.
        if(fromMap != null)
        {
            if(removeRestriction)
                toReturn.addAll(fromMap.getAllNonRestricted());
            else
                toReturn.addAll(fromMap);
        }
        return toReturn;
    }

    /**
     * Gets a detailed video asset
     *
     * @param detailed The video asset
     * @return Details of the video asset
     * @throws EdgeCommException Exception for communication with {@link ItvEdgeManager}
     * @throws IOException       Exception for {@link IOException}
     * @throws InstantiationException Exception if could not instantiate root
     */
    private VideoDetails getDetailedAsset(CommonInfo detailed) throws EdgeCommException, IOException, InstantiationException
	{
        VideoDetails toReturn = null;
        try {
            // The concrete class comes from the item's own type. A reflection failure is logged
            // and yields null.
            toReturn = (VideoDetails) ItvJSONParser.parse(detailed.getType().getDefaultClass(), edgeManager.getDetails(detailed));

			// Bundles need two further server calls for their contents and first playable. If
			// parsing that playable fails, the bundle is returned without it.
			if(toReturn instanceof VodBundle)
			{
				((VodBundle) toReturn).setContents(getBundleContents(toReturn));
                ((VodBundle) toReturn).setPlayable(ItvJSONParser.parse(ItvVodAssetObject.class, edgeManager.getFirstPlayable(toReturn)));
			}
			
        } 		
		catch (NoSuchMethodException nsmExc) {
            ItvLog.w(TAG, nsmExc.toString());
        } 
		catch (IllegalAccessException iaExc) {
            ItvLog.w(TAG, iaExc.toString());
        }
		catch (IllegalArgumentException iaExc) {
            ItvLog.w(TAG, iaExc.toString());
        }
		catch (InvocationTargetException itExc) {
			ItvLog.w(TAG, itExc.toString());
		}

        return toReturn;
    }

    /**
     * Method to get the bundle contents
     *
     * @param bundle Bundle to get contents for
     * @return ItvList containing bundle contents
     * @throws EdgeCommException Exception for communication with {@link ItvEdgeManager}
     * @throws IOException {@link IOException}
     * @throws InstantiationException Exception if could not instantiate root
     */
    public ItvList<CommonInfo> getBundleContents(CommonInfo bundle) throws EdgeCommException, IOException, InstantiationException
	{
		return (new ItvList<CommonInfo>()).parseFromJSONArray(edgeManager.getAll(bundle), ItvCommonObject.class);
    }

    /**
     * Purchases a video asset
     * 
     * @param asset Asset to purchase
     * @return Details of the purchased asset, or null if the purchase failed
     * @throws EdgeCommException Exception for communication with {@link ItvEdgeManager}
     * @throws IOException {@link IOException}
     * @throws InstantiationException Exception if could not instantiate root
     */
    public VideoDetails purchase(Purchasable asset)
		throws EdgeCommException, IOException, InstantiationException 
	{
        CommonInfo itvObject = (CommonInfo) asset;
        VideoDetails details = null;
        // A null asset or a missing or empty URI returns null without contacting the server.
        if (itvObject == null || itvObject.getUri() == null || itvObject.getUri().equals(""))
		{
            details = null;
        }
		else 
		{
            JSONObject purchaseObject = null;
            
			try 
			{
                purchaseObject = new JSONObject();
                JSONObject contentJsonObject = new JSONObject();
                contentJsonObject.put("content", itvObject.getUri());
                // The price is sent as a string.
                contentJsonObject.put("price", String.valueOf(asset.getPrice()));
                contentJsonObject.put("share", ItvSession.getInstance().getSessionData().isVodPurchaseShared());
                purchaseObject.put("purchase", contentJsonObject);
            }
			catch (Exception e)
			{
                ItvLog.d(TAG, e.toString());
            }
            
			if (purchaseObject == null) 
			{
                details = null;
            }
			else
			{
                // CHECK IF PURCHASING IS SUCCESSFUL
                String purchaseResponse = edgeManager.purchase(purchaseObject, itvObject.getType(), asset.getPlayableId(), false, asset.getPrice());
                ItvLog.d(TAG, purchaseResponse);
                // an "already purchased" error message still counts as success
                
				try 
				{
                    JSONObject root = new JSONObject(purchaseResponse);

                    // Any response without an errorMessage counts as success. Fresh details are
                    // fetched for the asset.
                    if (!root.has("errorMessage")) 
					{
                    	details = get(itvObject); 
                    }
					else 
					{
                        JSONObject errorObject = root.getJSONObject("errorMessage");
                        String message = errorObject.getString("message");
                        
						// The comparison ignores case.
						if (message.equalsIgnoreCase("ContentItem already purchased")) 
						{
                            details = get(itvObject);
                        }
						else 
						{
							// something else went wrong
                            details = null;
                        }
                    }
                }
				catch (JSONException e) 
				{
                    // Covers an unparseable response and an errorMessage that is not an object or
                    // has no message.
                    ItvLog.e(TAG, "Purchasing failed " + e.toString());
                    details = null;
                }
            }
        }
		
        return details;
    }

    /**
     * Gets {@link ItvTrailerObject} for a video asset
     * 
     * @param asset Asset to get the trailer for
     * @return The parsed trailer, or an empty trailer if parsing failed
     * @throws EdgeCommException Exception for communication with {@link ItvEdgeManager}
     * @throws IOException {@link IOException}
     * @throws InstantiationException Exception if could not instantiate root
     */
	private ItvTrailerObject getTrailerObject(ItvVodAssetObject asset) throws EdgeCommException, IOException, InstantiationException 
	{
		try {
			return ItvJSONParser.parse(ItvTrailerObject.class, edgeManager.getTrailer(asset));
		} 
		catch (NoSuchMethodException nsmExc) {
			ItvLog.w(TAG, nsmExc.toString());
		} 
		catch (IllegalAccessException iaExc) {
			ItvLog.w(TAG, iaExc.toString());
		}
		catch (IllegalArgumentException iaExc) {
			ItvLog.w(TAG, iaExc.toString());
		}
		catch (InvocationTargetException itExc) {
			ItvLog.w(TAG, itExc.toString());
		}
		
        // Reflection failures give an empty trailer, so getTrailer returns null only for a null
        // asset.
        return new ItvTrailerObject();
    }

	/**
     * Method to get a trailer for a video asset
     * 
     * @param asset Asset to get the trailer for
     * @return The trailer, or null if asset is null
     * @throws EdgeCommException Exception for communication with {@link ItvEdgeManager}
     * @throws IOException {@link IOException}
     * @throws InstantiationException Exception if could not instantiate root
     */
    public ItvTrailerObject getTrailer(ItvVodAssetObject asset)
		throws EdgeCommException, IOException, InstantiationException 
	{ 
        return (null != asset ? getTrailerObject(asset) : null);
    }

    /**
     * Method to get the root for this data manager
     * 
     * @return The VOD root object
     */
    public ItvRootObject getRoot()
	{
        return rootObject;
    }

    @Override
    public VideoDetails get(CommonInfo detailed) throws EdgeCommException, IOException, InstantiationException
	{
        return (detailed != null ? getDetailedAsset(detailed) : null);
    }

    @Override
    public CommonInfo parse(JSONObject jsonObject) throws EdgeCommException, InstantiationException
	{
        CommonInfo toReturn = null;
		
		try {
			// A missing contentType is logged and yields null.
			String typeString = jsonObject.getString("contentType");
			// An unknown type name throws IllegalArgumentException, which is caught below, so the
			// result is null.
			ItvObjectType type = ItvObjectType.valueOf(typeString);
			
			switch (type)
			{
			case ASSET:
			    toReturn = ItvJSONParser.parse(ItvVodAssetObject.class, jsonObject);
				break;
			case BUNDLE:
			    toReturn = ItvJSONParser.parse(ItvVodBundleObject.class, jsonObject);
			    ((VodBundle)toReturn).setContents(getBundleContents(toReturn));
			    ((VodBundle)toReturn).setPlayable(ItvJSONParser.parse(ItvVodAssetObject.class, edgeManager.getFirstPlayable(toReturn)));
			    break;
			case TRAILER:
			    toReturn = ItvJSONParser.parse(ItvTrailerObject.class, jsonObject);
				break;
			// Any other content type, such as a category, yields null.
			default:
				break;
			}
		} 
		catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		}
		catch (NoSuchMethodException nsmExc) {
			ItvLog.w(TAG, nsmExc.toString());
		} 
		catch (IllegalAccessException iaExc) {
			ItvLog.w(TAG, iaExc.toString());
		}
		catch (IllegalArgumentException iaExc) {
			ItvLog.w(TAG, iaExc.toString());
		}
		catch (InvocationTargetException itExc) {
			ItvLog.w(TAG, itExc.toString());
		}
		catch (IOException ioExc) {
			ItvLog.w(TAG, ioExc.toString());
			// This method does not declare IOException, so bundle fetch failures are passed on as
			// EdgeCommException.
			throw new EdgeCommException(ioExc);
		}

        return toReturn;
    }
}
