/*
 * Binds a list of VOD items to RecyclerView rows that all use one layout. Every position reports
 * the constructor's layout as its view type, and createViewHolder always builds a VodItemsVH,
 * whose presentItem loads the poster through the VodDataManager and sets the tint and both titles.
 * The caller's list is held by reference and changed in place by addAll and replaceAll. Stable ids
 * come from the items' hash codes.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

public class VodAssetsAdapter extends RecyclerAdapter<CommonInfo> {

    private static final String TAG = VodAssetsAdapter.class.getSimpleName();

    private final List<CommonInfo> mDataset;
    private final int resId;
    private final VodDataManager vodDataManager;
    private int unplayableTintColor = -1;

    public VodAssetsAdapter(Context context, int textViewResourceId, List<CommonInfo> objects, VodDataManager vodDataManager,
                            BrandingDataManager branding) {
        super(context);
        resId = textViewResourceId;
        mDataset = objects;
        this.vodDataManager = vodDataManager;
        unplayableTintColor = branding.getUnplayableTintColor();
        // Stable ids let RecyclerView match rows across data changes by getItemId rather than by
        // position.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Two items with equal hashCode values get the same id.
        return getItem( position ).hashCode();
    }

    @Override
    public CommonInfo getItem(int position) {
        return mDataset.get(position);
    }

    @Override
    public void addAll(List<CommonInfo> next) {
        mDataset.addAll(next);
    }

    /**
     * Clears and refills the caller's own list. Passing that same list empties it, because clear
     * runs first.
     */
    public void replaceAll( List<CommonInfo> all ) {
        mDataset.clear();
        mDataset.addAll( all );
    }

    @Override
    protected List<CommonInfo> getData() {
        return mDataset;
    }

    @Override
    public int getItemViewType(int position) {
        return resId;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public RecyclerVH createViewHolder(View view, int type ) {
        return new VodItemsVH( view );
    }

    private class VodItemsVH extends RecyclerVH<CommonInfo> {

        private final ImageView poster;
        private final TextView title;
        private final View tint;
        private final TextView titleBelowPoster;

        public VodItemsVH(View itemView) {
            super(itemView);

            poster = (ImageView) itemView.findViewById( R.id.assets_item_poster );
            title = (TextView) itemView.findViewById( R.id.assets_subcat_title );

            tint = itemView.findViewById(R.id.assets_item_tint);
            titleBelowPoster = (TextView) itemView.findViewById( R.id.assets_title_below_poster );
            tint.setBackgroundColor(unplayableTintColor);
        }

        @Override
        public void presentItem( CommonInfo item ) throws InstantiationException {
            //reset current image
            poster.setVisibility(View.INVISIBLE);

            // Hides the poster so a recycled row does not show the previous item. The tint is
            // visible only for items that are neither technically playable nor restricted.
            tint.setVisibility(item.isTechnicallyPlayable() ? View.INVISIBLE : (item.isRestricted() ? View.INVISIBLE
                    : View.VISIBLE));

            // A missing resource while loading the thumbnail is logged as a warning, and the
            // titles are still bound.
            try {
                vodDataManager.putThumbnail(item, ImageUsage.DETAILS, posterWidth, posterHeight, poster);
            } catch (Resources.NotFoundException nfe) {
                ItvLog.w(TAG, nfe.toString());
            }

            // The overlay title appears only without a default image, and a restricted item shows
            // the restricted string instead of its title.
            if (!item.hasDefaultImage()) {
                this.title.setVisibility(View.VISIBLE);
                String title = item.getTitle();
                if (!item.isRestricted()) {
                    this.title.setText(title);
                } else {
                    this.title.setText(R.string.restricted);
                }
            } else {
                this.title.setVisibility(View.INVISIBLE);
            }

            // The title below the poster is shown only for ASSET and BUNDLE items; other types
            // hide it but keep its space.
            if (item.getType() == ItvObjectType.ASSET || item.getType() == ItvObjectType.BUNDLE) {
                titleBelowPoster.setVisibility(View.VISIBLE);
                if (item.isRestricted()) {
                    titleBelowPoster.setText(R.string.restricted);
                } else {
                    titleBelowPoster.setText(item.getTitle());
                }
            } else {
                titleBelowPoster.setVisibility(View.INVISIBLE);
            }
        }
    }
}
