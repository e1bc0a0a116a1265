/*
 * Feeds a RecyclerView with the video-on-demand list on phones, showing root categories,
 * sub-categories and assets (or bundles) as three different row layouts. The constructor reads
 * poster and row sizes from resources, then works out the colors and default icon from the
 * branding of the list's root category. getItemViewType picks a layout per item, createViewHolder
 * maps that layout to a holder, and each holder's presentItem binds one item. Sub-category and
 * asset holders apply the shared colors and icon once, when they are created; root-category rows
 * look up their own branding on every bind.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.LoadableCategory;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;

import java.util.List;

/**
 * The backing list is the caller's own List object, so addAll and replaceAll change that list
 * directly.
 */
public class VodListAdapter extends RecyclerAdapter<CommonInfo> {

    private static final String TAG = VodListAdapter.class.getSimpleName();
    private final List<CommonInfo> list;
    /**
     * Colors start at -1 and categoryTitleColor at null. They keep these values if initBranding
     * fails before assigning them.
     */
    private int titleColor = -1;
    private int rowHeight;
    private Bitmap categoryIcon;
    private ColorStateList categoryTitleColor = null;
    private int contentColor = -1;
    private int unplayableTintColor = -1;
    /**
     * Supplies the root category and root checks, and is cast to AbsDataManager to load
     * thumbnails.
     */
    private final LoadableCategory vodDataManager;
    private final BrandingDataManager branding;
    private final Context mContext;

    public VodListAdapter(Context context, List<CommonInfo> objects, CommonInfo category, LoadableCategory vodDataManager, BrandingDataManager brandingDataManager) {
        super(context);
        this.mContext = context;
        this.list = objects;
        this.vodDataManager = vodDataManager;
        this.branding = brandingDataManager;
        // Sizes must be read before any holder binds, because putThumbnail and the asset row
        // heights use them.
        createPosterLayoutParams(context);
        // If initBranding throws InstantiationException, the adapter is still built and any field
        // not yet set keeps its initial value.
        try {
            initBranding(category);
        } catch (InstantiationException ignored) {
        }
    }

    private void createPosterLayoutParams(Context context) {
        Resources res = context.getResources();
        this.posterWidth = (int) res.getDimension(R.dimen.poster_list_width);
        this.posterHeight = (int) res.getDimension(R.dimen.poster_list_height);
        rowHeight = (int) res.getDimension(R.dimen.vod_list_row_height);
    }

    /**
     * Picks the first match in this order: the branded icon, then the recommended-category
     * drawable when the content id is the literal "-1", then the generic category drawable. A null
     * category with no branded icon falls through to the generic drawable.
     */
    private Bitmap getIconForCategory(CommonInfo category, BrandingDataManager.VodCategoryBranding categoryBranding) {
        Bitmap icon;
        if (categoryBranding != null && categoryBranding.hasIcon()) {
            icon = categoryBranding.getIcon();
        } else if (category != null && "-1".equals(category.getContentId())) {
            icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.vod_category_recommended_icon);
        } else {
            icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.vod_category_icon);
        }
        return icon;
    }

    /**
     * Branding comes from the root of the given category, so every sub-category list under one
     * root shares the same colors. The title color falls back to the global branding, and the cell
     * text color falls back to that title color. The selected text color always comes from the
     * category branding.
     */
    private void initBranding(CommonInfo category) throws InstantiationException {
        CommonInfo rootCategory = vodDataManager.getRootForCategory(category);
        BrandingDataManager.VodCategoryBranding categoryBranding = branding.getBrandingForCategory(rootCategory);
        titleColor = categoryBranding.hasTitleTextColor() ? categoryBranding.getTitleTextColor() : branding.getTitleTextColor();
        int categoryTitleColorNormal;
        if (categoryBranding.hasCellTextColor()) {
            categoryTitleColorNormal = categoryBranding.getCellTextColor();
        } else {
            categoryTitleColorNormal = titleColor;
        }
        categoryTitleColor = AppUtils.makeColorSelector(mContext, categoryTitleColorNormal, categoryBranding.getCellTextSelectedColor());
        contentColor = categoryBranding.hasContentTextColor() ? categoryBranding.getContentTextColor() : branding.getContenetTextColor();
        categoryIcon = getIconForCategory(category, categoryBranding);
        unplayableTintColor = branding.getUnplayableTintColor();
    }

    @Override
    public int getItemViewType(int position) {
        // The root-category layout is the default. It covers RECOMMENDATION items and CATEGORY
        // items for which isRootCategory is true. For example, a non-root CATEGORY gives
        // vod_phone_sub_category, and an ASSET gives vod_phone_asset.
        int result = R.layout.vod_phone_root_category;
        CommonInfo item = getItem(position);
        switch (item.getType()) {
            case ASSET:
            case BUNDLE:
                result = R.layout.vod_phone_asset;
                break;
            case CATEGORY:
                if (!vodDataManager.isRootCategory(item)) {
                    result = R.layout.vod_phone_sub_category;
                }
                break;
            case RECOMMENDATION:
                break;
            default:
                // Any other item type fails here, before a holder is created.
                throw new IllegalArgumentException("Can't display item of type " + item.getType());
        }
        return result;
    }

    @Override
    public CommonInfo getItem(int position) {
        return list.get(position);
    }

    @Override
    public void addAll(List<CommonInfo> next) {
        list.addAll(next);
    }

    /**
     * Clears and refills the same list object, so the reference held in list stays valid.
     */
    public void replaceAll(List<CommonInfo> all) {
        list.clear();
        list.addAll(all);
    }

    @Override
    protected List<CommonInfo> getData() {
        return list;
    }

    @Override
    public RecyclerVH createViewHolder(View view, int layoutRes) {
        RecyclerVH viewHolder;
        switch (layoutRes) {
            case R.layout.vod_phone_asset:
                viewHolder = new VodAssetVH(view);
                break;
            case R.layout.vod_phone_sub_category:
                viewHolder = new SubCategoryVH(view);
                break;
            case R.layout.vod_phone_root_category:
                viewHolder = new RootCategoryVH(view);
                break;
            default:
                viewHolder = null;
                break;
        }
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Builds a drawable that switches between the normal and selected background colors of the
     * category branding.
     */
    private Drawable getBackground(BrandingDataManager.VodCategoryBranding categoryBranding) {
        return AppUtils.makeSelector(mContext, categoryBranding.getCellBackgroundColor(), categoryBranding.getCellBackgroundSelectedColor());
    }

    private class RootCategoryVH extends RecyclerAdapter<CommonInfo>.RecyclerVH<CommonInfo> {

        final ImageView icon;
        final TextView title;
        final Drawable defaultBackground;

        public RootCategoryVH(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.vod_phone_root_category_icon);
            title = (TextView) itemView.findViewById(R.id.vod_phone_root_category_title);
            // The inflated background is kept so that a recycled row can go back to it when the
            // next item has no branded background.
            defaultBackground = itemView.getBackground();
        }

        /**
         * Each root category uses its own branding rather than the adapter-wide one. Both branches
         * set the background, so a recycled row never keeps the previous item's styling.
         */
        @Override
        public void presentItem(CommonInfo item) throws InstantiationException {
            BrandingDataManager.VodCategoryBranding categoryBranding = branding.getBrandingForCategory(item);
            // Starts from the adapter-wide selector and is replaced only when this category
            // defines its own cell text color.
            ColorStateList titleColor = categoryTitleColor;
            if (categoryBranding.hasCellBackgroundColor())
                view.setBackgroundDrawable(getBackground(categoryBranding));
            else
                view.setBackgroundDrawable(defaultBackground);
            icon.setImageBitmap(getIconForCategory(item, categoryBranding));
            icon.setVisibility(View.VISIBLE);
            if (categoryBranding.hasCellTextColor()) {
                titleColor = AppUtils.makeColorSelector(mContext, categoryBranding.getCellTextColor(), categoryBranding.getCellTextSelectedColor());
            }
            title.setText(item.getTitle());
            title.setTextColor(titleColor);
        }
    }

    private class VodAssetVH extends RecyclerAdapter<CommonInfo>.RecyclerVH<CommonInfo> {

        private ImageView poster;
        private TextView title;
        private TextView description;
        private View tint;

        /**
         * Colors are set once here, from values computed in the constructor. Binding only changes
         * text, the poster, visibility and height.
         */
        public VodAssetVH(View itemView) {
            super(itemView);
            poster = (ImageView) itemView.findViewById(R.id.vod_phone_asset_poster);
            title = (TextView) itemView.findViewById(R.id.vod_phone_asset_title);
            description = (TextView) itemView.findViewById(R.id.vod_phone_asset_description);
            tint = itemView.findViewById(R.id.vod_phone_asset_tint);
            title.setTextColor(titleColor);
            description.setTextColor(contentColor);
            tint.setBackgroundColor(unplayableTintColor);
        }

        @Override
        public void presentItem(CommonInfo item) throws InstantiationException {
            ((AbsDataManager) vodDataManager).putThumbnail(item, ImageUsage.DETAILS, posterWidth, posterHeight, poster);
            int tintVisibility = View.GONE;
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // A restricted row shows the inherited mRestricted text with no description, and
            // shrinks to the poster height. Other rows use vod_list_row_height.
            if (item.isRestricted()) {
                title.setText(mRestricted);
                description.setText("");
                description.setVisibility(View.GONE);
                layoutParams.height = posterHeight;
            } else {
                title.setText(item.getTitle());
                description.setText(item.getDescription());
                description.setVisibility(View.VISIBLE);
                // The unplayable tint overlay appears only for unrestricted items that are not
                // technically playable.
                if (!item.isTechnicallyPlayable())
                    tintVisibility = View.VISIBLE;
                layoutParams.height = rowHeight;
            }
            tint.setVisibility(tintVisibility);
            // The layout params are reassigned so the height change is applied to the row.
            view.setLayoutParams(layoutParams);
        }
    }

    private class SubCategoryVH extends RecyclerAdapter<CommonInfo>.RecyclerVH<CommonInfo> {

        ImageView poster;
        TextView title;

        public SubCategoryVH(View itemView) {
            super(itemView);
            poster = (ImageView) itemView.findViewById(R.id.vod_phone_sub_category_poster);
            title = (TextView) itemView.findViewById(R.id.vod_phone_sub_category_title);
            // Every sub-category row shows the same category icon as a placeholder until
            // putThumbnail loads the item's own image.
            poster.setImageBitmap(categoryIcon);
            title.setTextColor(categoryTitleColor);
        }

        @Override
        public void presentItem(CommonInfo item) throws InstantiationException {
            ((AbsDataManager) vodDataManager).putThumbnail(item, posterWidth, posterHeight, poster);
            title.setText(item.getTitle());
        }
    }
}
