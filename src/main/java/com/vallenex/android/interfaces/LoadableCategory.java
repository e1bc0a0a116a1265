package com.vallenex.android.interfaces;

import com.vallenex.android.ItvList;
import com.vallenex.android.throwables.EdgeCommException;

import java.io.IOException;

/**
 * A category goes through several steps here. postLoadCategory may swap it for an enriched copy
 * with extra data or artwork, and getRootForCategory maps such a processed category back to its
 * root. loadSubCategory fills the category, and getNextPage fetches the following page for lazy
 * loading, with isEndOfCategoryReached telling the caller when to stop asking. The loading calls
 * can fail with InstantiationException, IOException or EdgeCommException, so callers have to
 * handle all three.
 */
public interface LoadableCategory
{

    /**
     * Post-process CommonInfo categories. This can be used to give a new category
     * that contains additional data or artwork (i.e. poster, logo, logo_dim).
     * @param category CommonInfo - Category to post process
     */
    void postLoadCategory(CommonInfo... category);

    /**
     * Get content objects for category
     * @param category CommonInfo - category to get content list for
     * @return ItvList list of requested category content objects
     */
    ItvList<CommonInfo> getCategory(CommonInfo category, boolean append);

    /**
     * Get all playables for category
     * @param category CommonInfo - category to get playable list for
     * @return ItvList list of requested category playable objects (i.e. channels, vod assets)
     */
    ItvList<CommonInfo> getCategoryPlayables(CommonInfo category, boolean append);

    /**
     * Get all subcategories for category
     * @param category CommonInfo - category to get subcategories for
     * @return ItvList list of subcategories
     */
    ItvList<CommonInfo> getAllSubCategories(CommonInfo category);

    /**
     * Is given category considered a root category
     * @param category CommonInfo object to check if it's a root category
     * @return boolean True if it is a root category, false otherwise
     */
    boolean isRootCategory(CommonInfo category);

    /**
     * Check if we reached the end of the category. This is helpful for
     * determining if the application needs to lazy load more
     * @param category CommonInfo to be checked
     * @return boolean true if it is reached, false otherwise
     */
    boolean isEndOfCategoryReached(CommonInfo category);

    /**
     * Get root category for a category that went thru 'post' process.
     * @param category CommonInfo category to get root category for
     * @return CommonInfo root category
     */
    CommonInfo getRootForCategory(CommonInfo category);

    /**
     * Load data for the provided category.
     *
     * @param category category to load
     * @throws InstantiationException Failure to create a new iterable category instance
     * @throws IOException Failure to load the category
     * @throws EdgeCommException Failure to load the category
     */
    void loadSubCategory(CommonInfo category) throws InstantiationException, IOException, EdgeCommException;

    /**
     * Lazy load more/next items for a category
     * @param category CommonInfo - sub category to lazy load next items for
     * @return the loaded items list
     * @throws InstantiationException Failure to create a new iterable category instance
     * @throws IOException Failure to load the next items
     * @throws EdgeCommException Failure to load the next items
     */
    ItvList<CommonInfo> getNextPage(CommonInfo category) throws InstantiationException, IOException, EdgeCommException;
}
