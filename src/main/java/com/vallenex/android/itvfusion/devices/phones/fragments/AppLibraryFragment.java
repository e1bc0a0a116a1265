/*
 * Shows the installed-app library as a grid inside the shared vod fragment layout, and launches an
 * app when its tile is clicked. onCreateView inflates the frame, applies the branded background
 * and calls presentView. presentView then fills the content area from getContentView, and because
 * getTitleView returns null, the title controller stays hidden. Items come from the ItvSession app
 * library list when the content view is built.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.adapters.AppLibraryAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.ItemOffsetDecoration;

import java.util.List;

public class AppLibraryFragment extends ItvFragment {

    /**
     * Number of columns in the grid.
     */
    private static final int GRID_SPAN_COUNT = 3;

    /**
     * The clicked tile's tag holds its item, which is cast to AppLibraryItem to get the launch
     * URL. The tile is marked activated for 200 ms as press feedback. The reset is posted on the
     * child view itself, so it runs on the UI thread after the launch call returns.
     */
    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View child, int position, long id) {
            CommonInfo itvObject = (CommonInfo) child.getTag();
            child.setActivated(true);
            AppUtils.startApplication(getContext(), ((AppLibraryItem)itvObject).getAppUrl());
            child.postDelayed(new Runnable() {
                @Override
                public void run() {
                    child.setActivated(false);
                }
            }, 200);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        FragmentLayout vodFragment = (FragmentLayout) inflater.inflate(R.layout.vod, parent, false);

        vodFragment.setBackgroundColor(brandingDataManager.getBackground());
        View controller = vodFragment.findViewById(R.id.fragment_controller);
        // Hidden up front; presentView also hides it, because this fragment has no title view.
        controller.setVisibility(View.GONE);
        this.presentView(vodFragment);

        return vodFragment;
    }

    @Override
    protected View getContentView(ViewGroup parent) throws InstantiationException {
        View vodContent = LayoutInflater.from(getActivity()).inflate(R.layout.app_library, parent, false);

        RecyclerView contentView = (RecyclerView) vodContent.findViewById(R.id.app_library_content_view);
        // A grid with GRID_SPAN_COUNT columns, spaced by the app_library_vod_asset_margin
        // dimension.
        contentView.setLayoutManager(new GridLayoutManager(getContext(), GRID_SPAN_COUNT));
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getContext(), R.dimen.app_library_vod_asset_margin);
        contentView.addItemDecoration(itemDecoration);
        TextView emptyCategoryMessageView = (TextView) vodContent.findViewById(R.id.error_message_content);

        ItvSession session = ItvSession.getInstance();

        List<CommonInfo> content = session.getAppLibraryItemsList();

        // An empty list shows the error message view instead of the grid, and no adapter is set.
        if (content.isEmpty()) {
            contentView.setVisibility(View.GONE);
            emptyCategoryMessageView.setVisibility(View.VISIBLE);
        } else {
            AppLibraryAdapter contentAdapter = new AppLibraryAdapter(getActivity(), R.layout.app_library_list_item, content);
            contentAdapter.setOnItemClickListener(onItemClickListener);
            contentView.setAdapter(contentAdapter);
            contentView.setVisibility(View.VISIBLE);
            emptyCategoryMessageView.setVisibility(View.GONE);
        }

        return vodContent;
    }

    @Override
    public Bundle saveSettings() {
        return null;
    }

    @Override
    public void restoreState(Bundle savedState) {

    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.APP_LIBRARY;
    }

    @Override
    protected View getTitleView(ViewGroup parent) throws InstantiationException {
        return null;
    }

}
