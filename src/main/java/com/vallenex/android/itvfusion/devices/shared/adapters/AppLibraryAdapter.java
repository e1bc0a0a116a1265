/*
 * Displays a list of application entries in a RecyclerView, one per item, and shows each entry as
 * a background image on a title view. The drawable is looked up by the name the item carries.
 * Every row uses the single layout resource given to the constructor. addAll appends to the held
 * list and reports the inserted range, so the list can grow without a full refresh.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;

import java.util.List;

/**
 * Custom adapter for the applications library
 */
public class AppLibraryAdapter extends RecyclerAdapter<CommonInfo>{

    /**
     * The list passed to the constructor is kept as given, so items appended through addAll also
     * appear in the caller's list.
     */
    private final List<CommonInfo> mDataSet;
    private final Context context;
    private final int resId;

    public AppLibraryAdapter(Context context, int resourceId, List<CommonInfo> objects) {
        super(context);
        mDataSet = objects;
        this.resId = resourceId;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the same view type, and the base adapter inflates the view type
        // as a layout resource, so every row is built from resId.
        return resId;
    }

    @Override
    public CommonInfo getItem(int position) {
        return mDataSet.get(position);
    }

    @Override
    public void addAll(List<CommonInfo> next) {
        // The start is read before appending; for example, with 5 existing items and 3 new ones,
        // the inserted range starts at 5 and spans 3.
        int positionStart = mDataSet.size();
        int itemCount = next.size();
        mDataSet.addAll(next);
        notifyItemRangeInserted(positionStart, itemCount);
    }

    @Override
    protected List<CommonInfo> getData() {
        return mDataSet;
    }

    @Override
    public RecyclerVH createViewHolder(View view, int layoutRes) {
        return new AppLibraryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).hashCode();
    }

    private class AppLibraryViewHolder extends RecyclerVH<CommonInfo> {
        private final TextView title;

        private AppLibraryViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.vod_expanded_single_gallery_title);
        }

        /**
         * Items must be AppLibraryItem instances, or the cast below throws ClassCastException.
         */
        @Override
        public void presentItem(CommonInfo item)  {
            // Set the background image of the application we want to start. This image is found
            // in the drawable resources under the name given by the item.
            String imageName = ((AppLibraryItem) item).getAppImage();

            //get the correct id
            int imageResourceId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());

            // getIdentifier returns 0 when no drawable has that name, and a resource of 0 clears
            // the background instead of failing.
            title.setBackgroundResource(imageResourceId);
        }
    }
}
