package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;

import java.util.Collections;
import java.util.List;

/**
 * Custom recycler view adapter that encapsulates methods common to all data adapters. This includes
 * the parent ViewHolder, OnItemClickListener and additional methods to manipulate its contents
 *
 * @param <T> a CommonInfo extention to be utilized in the data model
 */
@SuppressWarnings({"deprecation"})
public abstract class RecyclerAdapter<T extends CommonInfo> extends RecyclerView.Adapter<RecyclerAdapter.RecyclerVH> implements View.OnClickListener {

    // Every view holder's click is routed to this adapter's onClick, which reads the row position
    // from the R.id.index tag.
    private static final String TAG = RecyclerAdapter.class.getSimpleName();

    private AdapterView.OnItemClickListener mClickListener;
    private RecyclerAdapter.OnDataPresentedListener mDataListener;

    private int prevPosition = 0;

    private RecyclerView recycler;
    protected int posterWidth;
    protected int posterHeight;
    protected final String mRestricted;

    // Highest position reported to mDataListener, so each position is announced at most once.
    private int lastNotifiedPresentedItem = -1;

    private boolean isLollipopOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    public RecyclerAdapter(Context context) {
        final Resources res = context.getResources();

        posterWidth = res.getDimensionPixelSize(R.dimen.poster_width);
        posterHeight = res.getDimensionPixelSize(R.dimen.poster_height);
        mRestricted = res.getString(R.string.restricted);
    }

    /**
     * Called when RecyclerView needs a new {@link RecyclerVH} of the given type to represent
     * an item.
     * <p>
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     * <p>
     * The new ViewHolder will be used to display items of the adapter using
     * {@link #onBindViewHolder(RecyclerVH, int)}. Since it will be re-used to display
     * different items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unnecessary {@link View#findViewById(int)} calls.
     */
    @Override
    public RecyclerAdapter.RecyclerVH onCreateViewHolder(ViewGroup viewGroup, int layoutRes) {
        // The parent is stored so the data-presented listener can be handed the RecyclerView. This
        // assumes the parent always is one.
        recycler = (RecyclerView) viewGroup;
        // attachToRoot is false because RecyclerView attaches the view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(layoutRes, viewGroup, false);
        // The view type is used as the layout resource id. Subclasses return layout ids from
        // getItemViewType.
        return createViewHolder(v, layoutRes);
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the {@link RecyclerVH#view} to reflect the item at the given
     * position.
     * <p>
     * Note that unlike {@link ListView}, RecyclerView will not call this method
     * again if the position of the item changes in the data set unless the item itself is
     * invalidated or the new position cannot be determined. For this reason, you should only
     * use the <code>position</code> parameter while acquiring the related data item inside
     * this method and should not keep a copy of it. If you need the position of an item later
     * on (e.g. in a click listener), use {@link RecyclerVH#getAdapterPosition()} which will
     * have the updated adapter position.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(RecyclerAdapter.RecyclerVH holder, int position) {
        T item = getItem(position);
        // Tags are set before presenting, so clicks still resolve even if presentItem throws.
        holder.setTag(item, position);
        try {
            holder.presentItem(item);
            // The listener fires only when a position beyond every earlier one is bound. Binding 0
            // to 9 and then 5 again gives no call, but binding 10 does.
            if (mDataListener != null && position > lastNotifiedPresentedItem) {
                lastNotifiedPresentedItem = position;
                mDataListener.onDataPresented(recycler, holder.view, position, getItemCount());
            }
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        } catch (Resources.NotFoundException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * Returns an unmodifiable view of this adapter's data as a {@link CommonInfo} list
     * @see Collections#unmodifiableList(List)
     * @return A list of type T that is unmodifiable
     */
    public final List<T> asList() {
        // Read-only view over the live data, so later changes to the backing list show through.
        return Collections.unmodifiableList(getData());
    }

    /**
     * Convenience method to wrap the data model of this adapter to a {@link List<T>}
     * @return An item data model of this adapter in the form of a {@link List<T>}
     */
    protected abstract List<T> getData();

    /**
     * Retrieve the item data model at the current position
     * @param position The current position in the data model collection
     * @return Returns the {@link T extends CommonInfo} data model at the current position
     */
    public abstract T getItem(int position);

    /**
     * Adds the given list of items to the data model collection of this adapter
     * @param data The item data model collection that is to be added to this adapter
     */
    public abstract void addAll(List<T> data);

    /**
     * Sets the {@link AdapterView.OnItemClickListener} for this adapter
     *
     * @param listener
     */
    public final void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mClickListener = listener;
    }

    public final void setOnDataPresentedListener(OnDataPresentedListener listener){mDataListener = listener;}

    /**
     * Abstract method encapsulating the logic to create the {@link RecyclerVH}
     * @param view The {@link View} to be placed in this view holder
     * @param layoutRes The current layout to be inflated
     * @return Returns a {@link RecyclerVH} that is populated with the data relevant to this position
     */
    public abstract RecyclerVH createViewHolder(View view, int layoutRes);

    @Override
    public final void onClick(View v) {
        if (mClickListener != null) {
            // The position is the one stored at bind time. The parent is passed as null and the id
            // as 0.
            mClickListener.onItemClick(null, v, (Integer) v.getTag(R.id.index), 0);
        }
    }


    public interface OnDataPresentedListener {
        void onDataPresented(RecyclerView recyclerView, View view, int position, int itemCount);
    }

    /**
     * RecyclerView.ViewHolder extension to include methods
     * relevant to the RecyclerAdapter
     *
     * @param <U> the CommonInfo extension to be used
     */
    public abstract class RecyclerVH<U> extends RecyclerView.ViewHolder {

        protected final View view;


        public RecyclerVH(View itemView) {
            super(itemView);
            view = itemView;
            // All holders share the adapter as click listener, so onClick must not depend on
            // holder state.
            view.setOnClickListener(RecyclerAdapter.this);
        }

        /**
         * Sets the given tag and its index to {@link R.id#index}
         *
         * @param data
         */
        protected void setTag(Object data, int position) {
            view.setTag(data);
            // The item goes in the plain tag and the position under R.id.index, so both are
            // available on click.
            view.setTag(R.id.index, position);
        }

        /**
         * Abstract method encapsulating the logic to present the item to the UI
         *
         * @param item
         */
        public abstract void presentItem(U item) throws InstantiationException;
    }

    public static class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable divider;

        public HorizontalDividerItemDecoration(Drawable divider) {
            // mutate() makes the bounds changes below affect only this drawable's state, not other
            // users of the same resource.
            this.divider = divider.mutate();
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int height = divider.getIntrinsicHeight();

            // One divider between each pair of visible children and none after the last. Zero or
            // one child draws nothing.
            final int dividersCount = parent.getChildCount() - 1;

            for (int i = 0; i < dividersCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Each divider sits directly under the child's bottom margin and is as tall as the
                // drawable's intrinsic height.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + height;

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    private void animate(RecyclerVH<CommonInfo> holder, boolean goesDown) {
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator animatorTranslateX = ObjectAnimator.ofFloat(holder.itemView, "translationX", goesDown ? 100 : 0, 0);
        animatorTranslateX.setDuration(300);

        ObjectAnimator animatorTranslateY = ObjectAnimator.ofFloat(holder.itemView, "translationY", (goesDown ? 100 : 0), 0);
        animatorTranslateY.setDuration(300);

        animatorSet.play(animatorTranslateX).with(animatorTranslateY);

        animatorSet.start();
    }
}
