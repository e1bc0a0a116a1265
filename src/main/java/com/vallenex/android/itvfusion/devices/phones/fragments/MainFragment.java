/*
 * Builds the phone home screen: a branded background, a rotating promo image, and tiles for live
 * TV, on-demand, recordings and the app library, each shown only when its data is available and
 * each opening its own fragment when tapped. getContentView decides which tiles are visible,
 * attaches the shared click listener to them, and passes the roots of the visible sections, sorted
 * by type and filtered to searchable ones, to the main activity as search providers. PromoHandler
 * drives the promo rotation through its message queue: a Promoted message asks the image manager
 * to load that picture, and the Bitmap or null reply shows it and schedules the next promo after
 * the current one's duration. saveState stops the rotation and drops the handler, and each
 * getContentView call with promoted items creates and starts a new one.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.recommendations.PromoDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;

import java.util.List;

public class MainFragment extends ItvFragment<ItvRootObject> {

    private static final String TAG = MainFragment.class.getSimpleName();

    private PromoHandler promoHandler;
    /**
     * One listener serves all four tiles and picks the destination from the tapped view's id. Only
     * the live TV and on-demand cases report a tab entry to the analytics listener.
     * getMainActivity throws FragmentDetachedException once the fragment is detached, so a tap
     * that arrives then is logged and otherwise ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                    case R.id.main_content_live_tv:
                        getMainActivity().getAnalyticsListener().onTabEnter(ItvFragmentType.LIVE_TV.ordinal());
                        getMainActivity().presentNewFragment(ItvFragment.newInstance(LiveTvFragment.class, epgDataManager.getRoot())
                                .setActionBarTitle(getString(R.string.guide)).setAnalyticsNavigationEnabled(true), ItvFragmentType.LIVE_TV.name());
                        break;
                    case R.id.main_content_vod:
                        getMainActivity().getAnalyticsListener().onTabEnter(ItvFragmentType.VOD.ordinal());
                        getMainActivity().presentNewFragment(ItvFragment.newInstance(VodPhoneFragment.class, vodDataManager.getRoot()).
                                setActionBarTitle(getString(R.string.on_demand)).setAnalyticsNavigationEnabled(true), ItvFragmentType.VOD.name());
                        break;
                    case R.id.main_content_dvr:
                        getMainActivity().presentNewFragment(ItvFragment.newInstance(RecordingsCategoriesFragment.class, recordingsDataManager.getRoot())
                                .setActionBarTitle(getString(R.string.recordings)).setAnalyticsNavigationEnabled(true), ItvFragmentType.VOD.name());
                        break;
                    case R.id.main_content_app_library:
                        getMainActivity().presentNewFragment(ItvFragment.newInstance(AppLibraryFragment.class, null)
                                .setActionBarTitle(getString(R.string.app_library)).setAnalyticsNavigationEnabled(true), ItvFragmentType.APP_LIBRARY.name());
                        break;
                }
            } catch (FragmentDetachedException e) {
                ItvLog.d(TAG, e.getMessage());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Only the outer shell is inflated here; the tiles come from getContentView, and the
        // background color comes from branding rather than from the layout.
        RelativeLayout mainFragment = (RelativeLayout) inflater.inflate(R.layout.main_fragment, parent, false);

        mainFragment.setBackgroundColor(brandingDataManager.getBackground());

        presentView(mainFragment);

        return mainFragment;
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
        return ItvFragmentType.MAIN;
    }

    @Override
    public Bundle saveState() {
        // The handler exists only when there were promoted items, hence the null check. Stopping
        // it cancels the queued next step and makes any late image reply a no-op, so the rotation
        // does not keep running after the screen is saved. The returned bundle is empty because
        // restoreState has nothing to restore.
        if (promoHandler != null) promoHandler.stop();
        promoHandler = null;
        return new Bundle();
    }

    @Override
    public View getContentView(ViewGroup parent) throws InstantiationException {

        View mainContentView = LayoutInflater.from(getActivity()).inflate(R.layout.main_content, parent, false);

        // With at least one promoted item the rotation starts. With none, the branding logo is
        // shown if there is one; otherwise the promo view keeps whatever the layout gives it.
        if (promoDataManager.getPromoted().length > 0) {
            promoHandler = new PromoHandler((ImageView) mainContentView.findViewById(R.id.main_content_promo), promoDataManager.getPromoted(), edgeManager, brandingDataManager);
            promoHandler.start();
        } else if (brandingDataManager.getMainScreenLogo() != null) {
            // display the main screen logo in the event there are no promoted items
            ((ImageView) mainContentView.findViewById(R.id.main_content_promo)).setImageBitmap(brandingDataManager.getMainScreenLogo());
        }

        // Collects the root of every section whose tile ends up visible; these become the search
        // providers further down.
        List<ItvRootObject> searchables = new ItvList<ItvRootObject>();

        ItvRootObject liveTvRoot = edgeManager.getRoot(ItvObjectType.LIVE_TV);
        ItvRootObject vodRoot = edgeManager.getRoot(ItvObjectType.VOD);

        // All four conditions must hold for the live TV tile: the session offers live TV, the
        // parent list holds the live TV root, the EPG manager exists and its lineup is not empty.
        // The null check comes before getChannelLineup, so a missing manager hides the tile
        // instead of throwing. A visible tile adds both the live TV root and the live channels
        // root.
        if (sessionDataManager.hasLiveTv() && getParentList().contains(liveTvRoot) && epgDataManager != null && epgDataManager.getChannelLineup().length != 0) {
            mainContentView.findViewById(R.id.main_content_live_tv).setOnClickListener(clickListener);
            searchables.add(liveTvRoot);
            searchables.add(EpgDataManager.LIVE_CHANNELS_ROOT);
        } else {
            mainContentView.findViewById(R.id.main_content_live_tv).setVisibility(View.GONE);
        }

        // Same rule as live TV: entitlement, presence in the parent list, a non-null manager and
        // at least one root category. Otherwise the tile is hidden and no VOD root is searchable.
        if (sessionDataManager.hasVod() && getParentList().contains(vodRoot) && vodDataManager != null && vodDataManager.getAllRootCategories().length != 0) {
            mainContentView.findViewById(R.id.main_content_vod).setOnClickListener(clickListener);
            searchables.add(vodRoot);
        } else {
            mainContentView.findViewById(R.id.main_content_vod).setVisibility(View.GONE);
        }

        // Recordings need only a non-null manager; there is no entitlement or emptiness check.
        if (recordingsDataManager != null) {
            mainContentView.findViewById(R.id.main_content_dvr).setOnClickListener(clickListener);
            searchables.add(recordingsDataManager.getRoot());
        } else {
            mainContentView.findViewById(R.id.main_content_dvr).setVisibility(View.GONE);
        }

        // The app library tile is switched by a boolean resource and never adds a search provider.
        if (getContext().getResources().getBoolean(R.bool.enable_app_library)) {
            mainContentView.findViewById(R.id.main_content_app_library).setOnClickListener(clickListener);
        } else {
            mainContentView.findViewById(R.id.main_content_app_library).setVisibility(View.GONE);
        }

        // Sorts into the order VOD, LIVE_TV, LIVE_CHANNEL, DVR, then keeps only roots whose
        // isSearchable is true. An empty list skips both steps and is still handed to the activity
        // below.
        if (searchables.size() > 0) {
            searchables = ListUtils.sortListByType(searchables, ItvObjectType.VOD, ItvObjectType.LIVE_TV, ItvObjectType.LIVE_CHANNEL, ItvObjectType.DVR);
            searchables = ListUtils.filter(searchables, new Functions.F1<Boolean, ItvRootObject>() {
                @Override
                public Boolean apply(ItvRootObject arg) {
                    return arg.isSearchable();
                }
            });
        }

        try {
            getMainActivity().setSearchProviders(searchables);
        } catch (FragmentDetachedException e) {
            // If detached at this point, we aren't going to do anything with search providers
        }

        // The title color goes on all three tiles, hidden ones included, which has no visible
        // effect on tiles that are gone.
        int brandingTitleTextColor = brandingDataManager.getTitleTextColor();

        ((TextView) mainContentView.findViewById(R.id.main_content_live_tv_title)).setTextColor(brandingTitleTextColor);
        ((TextView) mainContentView.findViewById(R.id.main_content_vod_title)).setTextColor(brandingTitleTextColor);
        ((TextView) mainContentView.findViewById(R.id.main_content_dvr_title)).setTextColor(brandingTitleTextColor);

        // Branding icons replace the layout's thumbnails only when branding supplies one; a null
        // icon leaves the default image.
        if (brandingDataManager.getLiveTvIcon() != null) {
            ((ImageView) mainContentView.findViewById(R.id.main_content_live_tv_thumb)).setImageBitmap(brandingDataManager.getLiveTvIcon());
        }

        if (brandingDataManager.getVodIcon() != null) {
            ((ImageView) mainContentView.findViewById(R.id.main_content_vod_thumb)).setImageBitmap(brandingDataManager.getVodIcon());
        }

        if (brandingDataManager.getRecordingsIcon() != null) {
            ((ImageView) mainContentView.findViewById(R.id.main_content_dvr_thumb)).setImageBitmap(brandingDataManager.getRecordingsIcon());
        }

        return mainContentView;
    }

    @Override
    public View getTitleView(ViewGroup parent) throws InstantiationException {
        return null;
    }

    @Override
    public boolean isHomeEnabled() {
        return false;
    }


    /**
     * Static, so it holds no reference to the fragment, only to the views and managers passed in.
     * Every message it sends uses what 0, which lets removeMessages(0) in stop cancel any queued
     * step. mIndex is the promo currently on show, and mActive gates all message handling.
     */
    private static class PromoHandler extends Handler {

        private final ImageView mPromoView;
        private final ItvEdgeManager edgeManager;
        private final BrandingDataManager brandingDataManager;
        private final PromoDataManager.Promoted[] mPromos;
        private int mIndex;
        private boolean mActive;

        /**
         * The rotation stays inactive until start is called; mIndex begins at the first promo.
         */
        private PromoHandler(ImageView promoView, PromoDataManager.Promoted[] promos, ItvEdgeManager edgeManager, BrandingDataManager brandingDataManager) {
            super();
            this.mPromoView = promoView;
            this.mPromoView.setScaleType(ImageView.ScaleType.FIT_XY);
            this.mPromos = promos;
            this.edgeManager = edgeManager;
            this.brandingDataManager = brandingDataManager;
            this.mIndex = 0;
            this.mActive = false;
        }

        /**
         * The first step is posted through the view, so it runs once the view is attached and laid
         * out: the image manager drops a request for a view without a size.
         */
        private void start() {
            // Guards against an empty array, which would make mPromos[mIndex] throw;
            // getContentView only builds the handler when there is at least one promo.
            if (mPromos.length > 0) {
                this.mActive = true;
                final Message firstMessage = obtainMessage(0, mPromos[mIndex]);
                mPromoView.post(new Runnable() {
                    @Override
                    public void run() {
                        sendMessage(firstMessage);
                    }
                });
            }
        }

        /**
         * Clearing mActive matters as much as removing messages: a reply the image manager sends
         * later is still delivered, and handleMessage then drops it.
         */
        private void stop() {
            ItvLog.d(TAG, "Stopping promo handler");
            this.mActive = false;
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after stop are ignored, so nothing reschedules and the rotation
            // ends.
            if (mActive) {
                if (msg.obj instanceof PromoDataManager.Promoted) {
                    PromoDataManager.Promoted thisPromo = (PromoDataManager.Promoted) msg.obj;
                    // This message goes to the image manager. Only the Bitmap and null branches
                    // below schedule the next promo, so the rotation continues only if obj comes
                    // back as a Bitmap or as null.
                    Message loadImageMessage = obtainMessage(0, 0, 1, thisPromo.getUrl());

                    // Load the scaled image bitmap through the image manager.
                    ItvSession.getInstance().getImageManager().displayImage(thisPromo.getUrl(), mPromoView.getWidth(), mPromoView.getHeight(), loadImageMessage);
                } else if (msg.obj instanceof Bitmap) {
                    // A loaded image is shown stretched to the view, then the next promo is
                    // queued.
                    Bitmap promoImage = (Bitmap) msg.obj;
                    mPromoView.setScaleType(ImageView.ScaleType.FIT_XY);
                    if (promoImage != null) {
                        mPromoView.setImageBitmap(promoImage);
                    }
                    // The promo on show (mIndex) stays up for its own duration, read before
                    // mIndex moves on to the next one.
                    long duration = mPromos[mIndex].getDuration();
                    // Wraps to the start. With 3 promos and mIndex 2, ++mIndex gives 3, which is ≥
                    // 3, so mIndex becomes 0 and the first promo follows.
                    if (++mIndex >= mPromos.length) {
                        mIndex = 0;
                    }
                    PromoDataManager.Promoted nextPromo = mPromos[mIndex];
                    Message nextPromoMessage = obtainMessage(0, nextPromo);
                    sendMessageDelayed(nextPromoMessage, duration);
                } else if (msg.obj == null) {
                    // display branding logo when no promo image is available
                    Bitmap brandedLogo = brandingDataManager.getMainScreenLogo();
                    // A null reply means no image for this promo. The branding logo is shown
                    // centered, or the bundled logo if branding has none, and the rotation still
                    // moves on so a failed image does not stall it.
                    mPromoView.setScaleType(ImageView.ScaleType.CENTER);
                    if (brandedLogo != null) {
                        mPromoView.setImageBitmap(brandedLogo);
                    } else {
                        mPromoView.setImageResource(R.drawable.mm_logo);
                    }

                    // Same advance-and-wrap as the Bitmap branch: the duration of the failed promo
                    // sets the wait before the next one.
                    long duration = mPromos[mIndex].getDuration();
                    if (++mIndex >= mPromos.length) {
                        mIndex = 0;
                    }
                    PromoDataManager.Promoted nextPromo = mPromos[mIndex];
                    Message nextPromoMessage = obtainMessage(0, nextPromo);
                    sendMessageDelayed(nextPromoMessage, duration);
                }
            }
        }
    }
}
