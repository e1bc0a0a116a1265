/*
 * Feeds an expandable list whose groups take one of two forms, chosen from the runtime type of the
 * array passed to the constructor. If the array is numbered episodes or seasons, each one is a
 * group and its child rows are the TvProgram sources loaded for it. Otherwise the array is stored
 * as one flat program list under key 0. Callers mark a group with setLoading, which adds one
 * placeholder child, and later call setSources with the episode's sources, which also activates
 * that group. Helpers turn a program's times into "aired on", "left" or "starts in" text, and pick
 * a source icon for the current theme.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.util.TypedValue;
import android.widget.BaseExpandableListAdapter;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvSeason;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public abstract class BaseMultipleSourcesAdapter extends BaseExpandableListAdapter {

    private static final String TAG = BaseMultipleSourcesAdapter.class.getSimpleName();

    /**
     * The single null entry gives a loading group exactly one child; getChildType detects it by
     * identity, and getChild returns null for it, which makes the child unselectable.
     */
    protected static final TvProgram[] LOADING_SOURCES = {null};
    /**
     * Shared default for groups with no entry in mSources, so such groups report zero children.
     */
    protected static final TvProgram[] VOID_SOURCES = new TvProgram[0];

    protected final Context mContext;
    /**
     * Null in flat mode, where the programs are held under key 0 of mSources.
     */
    protected final CommonInfo[] mEpisodes;
    /**
     * Keyed by group index; each value is that group's child sources, or LOADING_SOURCES while
     * they are loading.
     */
    protected final SparseArray<TvProgram[]> mSources;
    protected final EpgDataManager epgDataManager;
    protected final DetailedInfoProvider mInfoProvider;

    private final Date mSourceStartDate;
    private final Calendar mCalendar;
    /**
     * The current year, captured once, so getFormattedDate can leave the year out of dates in that
     * year.
     */
    private final int mYear;

    protected final String airedOn;
    protected final String left;
    protected final String startsIn;
    protected final int channelLogoSize;

    /**
     * A value of -1 means no group (or child) is activated.
     */
    protected int mActivatedGroup = -1;
    protected int mActivatedChild = -1;

    private final boolean mLightTheme;
    private final DetailedInfoProvider.Formatter dateFormater;

    public BaseMultipleSourcesAdapter(
            Context context,
            CommonInfo[] episodes,
            SessionDataManager sessionDataManager,
            ItvEdgeManager edgeManager,
            EpgDataManager epgDataManager) {
        mContext = context;
        this.epgDataManager = epgDataManager;

        mSources = new SparseArray<>();
        // In flat mode the array must really be a TvProgram[] at runtime, or the cast below throws
        // ClassCastException.
        if (isInstanceOfNumberedItemArr(episodes)) {
            mEpisodes = episodes;
        } else {
            mEpisodes = null;
            mSources.put(0, (TvProgram[]) episodes);
        }

        mInfoProvider = sessionDataManager.getInfoProvider();

        mSourceStartDate = new Date();
        mCalendar = GregorianCalendar.getInstance();
        mYear = mCalendar.get(Calendar.YEAR);

        airedOn = mContext.getResources().getString(R.string.aired_on);
        left = mContext.getResources().getString(R.string.left);
        startsIn = mContext.getResources().getString(R.string.starts_in);

        channelLogoSize = context.getResources().getDimensionPixelSize(R.dimen.preview_source_item_channel_dimen);

        TypedValue tVal = new TypedValue();
        // Defaults to false when the theme does not define the attribute; a nonzero data value
        // means true.
        mLightTheme = context.getTheme().resolveAttribute(R.attr.isLightTheme, tVal, true)?
                tVal.data != 0: false;

        dateFormater = sessionDataManager.getInfoProvider().getNewFormatter(context);
    }

    @SuppressWarnings({"SuspiciousMethodCalls", "RedundantIfStatement"})
    protected boolean isInstanceOfNumberedItemArr(CommonInfo[] episodes) {
        // Only the array's runtime component type is tested, not its elements; a CommonInfo[] that
        // holds episodes still fails every check.
        if (episodes instanceof ItvTvSeasonObject[]
                || episodes instanceof ItvTvSeasonItemObject[]
                || episodes instanceof TvSeason[]
                || episodes instanceof ItvTvEpisodeItemObject[]
                || episodes instanceof TvEpisode[]
                || episodes instanceof NumberedItem[])
            return true;
        else
            return false;
    }

    /**
     * Reuses the shared calendar. A timestamp in the captured year is formatted with datePattern,
     * and any other year uses dateYearTimePattern.
     */
    protected String getFormattedDate(long timestamp) {
        mCalendar.setTimeInMillis(timestamp);
        int year = mCalendar.get(Calendar.YEAR);
        mSourceStartDate.setTime(timestamp);
        return year == mYear
                ? dateFormater.formatStartTime(timestamp, dateFormater.datePattern)
                : dateFormater.formatStartTime(mCalendar.getTimeInMillis(), dateFormater.dateYearTimePattern);
    }

    protected String getSourceTiming(TvProgram source) {
        // Chooses by comparing the program times with now. A program that has ended shows its
        // start date. One that is running shows the time left until its end. One in the future
        // shows the time until its start.
        long time = System.currentTimeMillis();
        StringBuilder result = new StringBuilder();
        if (source.getEndDateTime() < time) {
            result.append(airedOn).append(" ").append(getFormattedDate(source.getStartDateTime()));
        } else if (source.getStartDateTime() < time) {
            // Whole seconds; for example, an end 90500 ms away gives 90.
            int delta = (int)((source.getEndDateTime() - time) / 1000);
            String timing = mInfoProvider.formatDuration(delta, 0);
            result.append(timing).append(" ").append(left);
        } else {
            int delta = (int)((source.getStartDateTime() - time) / 1000);
            String timing = mInfoProvider.formatDuration(delta);
            result.append(startsIn).append(" ").append(timing);
        }

        return result.toString();
    }

    /**
     * notifyDataSetInvalidated makes the list rebuild so the placeholder row appears.
     */
    public void setLoading(int index) {
        mSources.put(index, LOADING_SOURCES);
        notifyDataSetInvalidated();
    }

    /**
     * Requires episode mode. The first group equal to the episode receives the episode's own
     * sources and becomes activated. If no group matches, nothing changes and -1 is returned.
     */
    public int setSources(TvEpisode episode) {
        for (int i = 0 ; i < mEpisodes.length ; i++) {
            if (mEpisodes[i].equals(episode)) {
                TvProgram[] sources = episode.getSources();
                mSources.put(i, sources);
                mActivatedGroup = i;
                notifyDataSetInvalidated();
                return i;
            }
        }
        return -1;
    }

    public void setActivatedItem(int groupIndex, int childIndex) {
        mActivatedGroup = groupIndex;
        mActivatedChild = childIndex;
        notifyDataSetInvalidated();
    }

    @Override
    public int getGroupCount() {
        // In flat mode the group count is the length of the program list under key 0.
        return mEpisodes != null ? mEpisodes.length : mSources.get(0, BaseMultipleSourcesAdapter.VOID_SOURCES).length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        TvProgram[] sources = mSources.get(groupPosition, VOID_SOURCES);
        return sources.length;
    }

    @Override
    public CommonInfo getGroup(int groupPosition) {
        CommonInfo info;
        if (mEpisodes != null) {
            info = mEpisodes[groupPosition];
        } else {
            CommonInfo[] sources = mSources.get(0, VOID_SOURCES);
            // Out-of-range positions give null in flat mode; in episode mode the array access
            // throws instead.
            info = sources.length > groupPosition ? sources[groupPosition] : null;
        }
        return info;
    }

    @Override
    public TvProgram getChild(int groupPosition, int childPosition) {
        TvProgram[] sources = mSources.get(groupPosition, VOID_SOURCES);
        return sources.length > childPosition ? sources[childPosition] : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // All ids are 0 and hasStableIds is false, so the list cannot match rows by id across data
        // changes.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // A null child comes from the loading placeholder or from an index past the loaded
        // sources.
        return getChild(groupPosition, childPosition) != null;
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Type 1 marks the loading placeholder row and 0 any loaded source, matching the two types
        // declared above.
        return mSources.get(groupPosition, VOID_SOURCES) == LOADING_SOURCES ? 1 : 0;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public int getGroupType(int groupPosition) {
        ItvLog.d(TAG, "requested group type "+groupPosition);
        // Episode groups are type 0 and every other object type is type 1.
        return getGroup(groupPosition).getType() == ItvObjectType.EPISODE? 0: 1;
    }

    protected int getSourceIconRes(MultipleAvailableSources.Source source) {
        return getSourceIconRes(source, mLightTheme);
    }

    public static int getSourceIconRes(MultipleAvailableSources.Source source, boolean isLightTheme) {
        // A null source, or one not listed below, returns 0, meaning no icon. When isLightTheme is
        // true, the drawable without the _light suffix is chosen.
        if (source != null) {
            switch (source) {
                case CATCHUP_TV:
                    return isLightTheme ? R.drawable.source_catchup : R.drawable.source_catchup_light;
                case LIVE_TV:
                    return isLightTheme ? R.drawable.source_livetv : R.drawable.source_livetv_light;
                case RECORDINGS:
                    return isLightTheme ? R.drawable.source_recording : R.drawable.source_recording_light;
                case FUTURE_LIVE_TV:
                    return isLightTheme ? R.drawable.source_upcoming : R.drawable.source_upcoming_light;
            }
        }

        return 0;
    }
}
