package com.vallenex.android.itvfusion.devices.tablets.handlers;

import android.widget.FrameLayout;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;

/**
 * The preview popup of a single item (asset, TV schedule, bundle or recording): one pane with the
 * item's details, built by BasicPreviewHandler inside a plain frame.
 */
public class SinglePanePreviewHandler extends BasicPreviewHandler {

    protected SinglePanePreviewHandler(AbsPreviewHandler handler, CommonInfo itvObject) {
        super(handler, itvObject);
    }

    @Override
    protected int getDialogContentLayoutResource() {
        return R.layout.single_pane_preview;
    }

    @Override
    protected FrameLayout.LayoutParams getDialogLayoutParams() {
        return new FrameLayout.LayoutParams(
                mContext.getResources().getDimensionPixelSize(R.dimen.single_pane_preview_width),
                mContext.getResources().getDimensionPixelSize(R.dimen.preview_height));
    }
}
