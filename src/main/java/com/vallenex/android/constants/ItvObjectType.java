/*
 * Classifies content objects by kind and, for each kind, names the class used when browsing it,
 * the data manager from the current ItvSession that serves it, and the class to instantiate by
 * default. Kinds without their own browse class fall back to ItvCommonObject. Only some kinds have
 * a manager or a default class, so callers get an exception or null for the rest.
 */
package com.vallenex.android.constants;

import android.support.annotation.NonNull;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieItemObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonObject;
import com.vallenex.android.backoffice.tv.ItvTvShowItemObject;
import com.vallenex.android.backoffice.tv.ItvTvShowObject;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodBundleObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.ItvLog;

public enum ItvObjectType {
    USER_ACCOUNT,
    GENERIC,
    VOD,
    LIVE_TV,
    LIVE_CHANNEL,
    RECORDING,
    TV_SCHEDULE(ItvProgramObject.class),
    SEASON(ItvTvSeasonItemObject.class),
    EPISODE(ItvTvEpisodeItemObject.class),
    MOVIE(ItvTvMovieItemObject.class),
    SHOW(ItvTvShowItemObject.class),
    TV_CHANNEL(ItvChannelObject.class),
    ASSET,
    CATEGORY,
    BUNDLE,
    TRAILER,
    DVR,
    FAVORITES,
    RECOMMENDATION;

    /**
     * Never null, because constants declared without an argument get ItvCommonObject through the
     * no-argument constructor.
     */
    public final Class<? extends CommonInfo> browseClass;


    ItvObjectType() {
        this(ItvCommonObject.class);
    }

    ItvObjectType(Class<? extends CommonInfo> browseClass) {
        this.browseClass = browseClass;
    }

    private static final String TAG = ItvObjectType.class.getSimpleName();

    /**
     * Looks a constant up by name without throwing on a bad name: an unknown name is logged at
     * debug level and becomes GENERIC. Only IllegalArgumentException is caught, so a null name
     * still throws NullPointerException from valueOf.
     */
    public static ItvObjectType valueOfOpt(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            ItvLog.d(TAG, e.toString());
            return GENERIC;
        }
    }

    /**
     * Fetches the manager from the ItvSession singleton on each call; for example ASSET, BUNDLE,
     * TRAILER and CATEGORY share the VOD manager, while SHOW and MOVIE use the search manager.
     */
    @NonNull
    public AbsDataManager getDefaultDataManager() throws InstantiationException {
        AbsDataManager result = null;
        ItvSession session = ItvSession.getInstance();
        switch (this) {
            case ASSET:
            case BUNDLE:
            case TRAILER:
            case CATEGORY:
                result = session.getVod();
                break;
            case EPISODE:
            case SEASON:
            case SHOW:
            case MOVIE:
                result = session.getSearchManager();
                break;
            case TV_SCHEDULE:
            case TV_CHANNEL:
                result = session.getEpg();
                break;
            case RECORDING:
                result = session.getRecordings();
                break;
            case RECOMMENDATION:
                result = session.getRecommendations();
                break;
        }
        // Kinds with no case above (USER_ACCOUNT, GENERIC, VOD, LIVE_TV, LIVE_CHANNEL, DVR,
        // FAVORITES) and kinds whose session manager is null both end here, which is what keeps
        // the @NonNull promise.
        if (result == null) {
            throw new InstantiationException("Manager not instantiated for type " + this);
        }
        return result;
    }

    /**
     * Returns null for kinds not listed, including RECORDING and RECOMMENDATION even though they
     * have a manager; TV_SCHEDULE browses as ItvProgramObject but defaults to ItvTvAssetObject.
     */
    public Class<? extends CommonInfo> getDefaultClass() {
        Class<? extends CommonInfo> result = null;
        switch (this) {
            case ASSET:
                result = ItvVodAssetObject.class;
                break;
            case BUNDLE:
                result = ItvVodBundleObject.class;
                break;
            case TRAILER:
                result = ItvTrailerObject.class;
                break;
            case CATEGORY:
                result = ItvCommonObject.class;
                break;
            case EPISODE:
                result = ItvTvEpisodeObject.class;
                break;
            case SEASON:
                result = ItvTvSeasonObject.class;
                break;
            case SHOW:
                result = ItvTvShowObject.class;
                break;
            case MOVIE:
                result = ItvTvMovieObject.class;
                break;
            case TV_SCHEDULE:
                result = ItvTvAssetObject.class;
                break;
            case TV_CHANNEL:
                result = ItvChannelObject.class;
                break;
        }
        return result;
    }
}
