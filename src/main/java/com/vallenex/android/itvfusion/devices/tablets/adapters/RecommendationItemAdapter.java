/*
 * Shows a recycler list of recommended titles, each bound from a CommonInfo item held in a list
 * the adapter changes in place. The RecommendationViewHolder finds its poster, title overlay, tint
 * and caption views once. Each bind then picks an image usage by item type and asks that type's
 * default data manager to load the thumbnail. It also sets the tint and the two title views from
 * the item's playable and restricted flags. addAll and replaceAll change the held list and send
 * the matching change notification so the list redraws.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;

import java.util.List;

/**
 * Adapter for recommendation items.
 */
public class RecommendationItemAdapter extends RecyclerAdapter<CommonInfo> {

    private static final String TAG = "RecommendationItemAdapter";

    private static final int VIEW_TYPE_COUNT = 1;
    private int resId;
    private List<CommonInfo> mDataset;

    private int unplayableTintColor = Color.WHITE;



    /**
     * The caller's list is held by reference, so later addAll and replaceAll calls change that
     * same list object; the unplayable tint colour is read from branding once, here.
     */
    public RecommendationItemAdapter(Context context, int layoutId, List<CommonInfo> myDataset, BrandingDataManager dm) {
        super(context);
        mDataset = myDataset;
        resId = layoutId;
        unplayableTintColor = dm.getUnplayableTintColor();
    }


    /**
     * Every position returns the layout id given to the constructor, so all rows share one view
     * type.
     */
    @Override
    public int getItemViewType(int position) {
        return resId;
    }

    @Override
    public CommonInfo getItem(int position) {
        return mDataset.get(position);
    }


    /**
     * The old size is read before appending because it is the first inserted position; for example
     * 5 held items plus 3 new ones gives notifyItemRangeInserted(5, 3).
     */
    public void addAll(List<CommonInfo> data){
        int dataStartIndex = mDataset.size();
        int dataSize = data.size();
        mDataset.addAll(data);
        notifyItemRangeInserted(dataStartIndex, dataSize);
    }

    protected List<CommonInfo> getData() {
        return mDataset;
    }


    /**
     * The held list is cleared before copying, so the argument must be a different list from the
     * one this adapter holds, or nothing is left to copy.
     */
    public void replaceAll(List<CommonInfo> data) {
        mDataset.clear();
        mDataset.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerVH createViewHolder(View itemView, int position) {
        return new RecommendationViewHolder(itemView);
    }

    // Return the size of the dataset
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Item ids come from CommonInfo.hashCode, so two items with equal hashes get the same id.
     */
    @Override
    public long getItemId(int i) {
        return getItem(i).hashCode();
    }


    /* ***************************************************************
     *  Recommendation view holder
     *  *************************************************************** */
    private class RecommendationViewHolder extends RecyclerVH<CommonInfo> {
        private final ImageView poster;
        private final TextView title;
        private final View tint;
        private final TextView titleBelowPoster;

        public RecommendationViewHolder(View v) {
            super(v);
            poster = (ImageView) v.findViewById(R.id.assets_item_poster);

            title = (TextView)v.findViewById(R.id.assets_subcat_title);
            tint = v.findViewById(R.id.assets_item_tint);
            // The tint colour is fixed when the holder is created, so a later branding change only
            // shows on newly created holders.
            tint.setBackgroundColor(unplayableTintColor);
            titleBelowPoster =  (TextView) v.findViewById(R.id.assets_title_below_poster);
        }

        /**
         * If getDefaultDataManager throws InstantiationException, the trace is printed and the
         * tint and titles keep whatever the reused view last showed.
         */
        public void presentItem(CommonInfo item) {
            try {
                ImageUsage imageUsage;
                // Assets load their DETAILS image and every other type loads its BROWSE image; the
                // same choice goes to putThumbnail below.
                if(item.getType() == ItvObjectType.ASSET)
                    imageUsage = ImageUsage.DETAILS;
                else
                    imageUsage = ImageUsage.BROWSE;
                ItvCommonObject.Image image = item.getImage(imageUsage);
                AbsDataManager dataManager = item.getType().getDefaultDataManager();
                dataManager.putThumbnail(item, imageUsage, posterWidth, posterHeight, poster);

                // The tint shows only when an item is neither technically playable nor restricted,
                // so restricted items never get the tint.
                tint.setVisibility(item.isTechnicallyPlayable() ? View.INVISIBLE
                                                                : item.isRestricted() ? View.INVISIBLE : View.VISIBLE);
                String titleText = item.isRestricted() ? mRestricted : item.getTitle();
                // When the image is direct, the overlay title is cleared and hidden; otherwise it
                // shows the title, or the restricted placeholder for restricted items.
                if (image != null && image.direct) {
                    title.setText("");
                    title.setVisibility(View.INVISIBLE);
                } else {
                    title.setText(titleText);
                    title.setVisibility(View.VISIBLE);
                }

                // Only assets show the caption below the poster, using the same title text as the
                // overlay.
                if(item.getType() == ItvObjectType.ASSET){
                    titleBelowPoster.setText(titleText);
                    titleBelowPoster.setVisibility(View.VISIBLE);
                }else{
                    titleBelowPoster.setVisibility(View.INVISIBLE);
                }


            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
    }
}
