/*
 * Holds a TV season as an array of numbered episodes, built from another season, from a JSON node,
 * or from a Parcel. The JSON path parses the episode list into ItvTvEpisodeItemObject instances
 * and fills empty episode titles with the season title. indexOfEpisode then finds an episode's
 * position by its number.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvSeasonUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class TvSeasonImpl implements TvSeasonUnit, Parcelable {

    private NumberedItem[] mEpisodes;

    public TvSeasonImpl(TvSeasonUnit season) {
        // Keeps the array reference the source returns without copying it, so both objects see the
        // same elements.
        mEpisodes = season.getEpisodes();
    }

    public TvSeasonImpl(ResponseDataMapper dataMapper, ItvJSONParser<?> parser, JSONObject nodeRef) {
        String seasonTitle = dataMapper.valueFor(parser, nodeRef, "TvSeasonUnit.title", "");
        // Falls back to ResponseDataMapper.DEFAULT_JSON_ARRAY when no episodes array is found.
        JSONArray episodesRef = dataMapper.valueFor(parser, nodeRef, "TvSeasonUnit.episodes", ResponseDataMapper.DEFAULT_JSON_ARRAY);

        ItvList<ItvTvEpisodeItemObject> episodeItems = new ItvList<ItvTvEpisodeItemObject>();
        episodeItems.parseFromJSONArray(episodesRef, ItvTvEpisodeItemObject.class);
        mEpisodes = episodeItems.toCastArray(ItvTvEpisodeItemObject.class);
        // episodes without their own title inherit the season title
        for (NumberedItem episode : mEpisodes) {
            // The cast holds because every element was parsed as ItvTvEpisodeItemObject.class just
            // above.
            ItvTvEpisodeItemObject episodeItem = (ItvTvEpisodeItemObject) episode;
            if (episodeItem.getTitle().isEmpty()) {
                episodeItem.setTitle(seasonTitle);
            }
        }
    }

    protected TvSeasonImpl(Parcel in) {
        // Reading always rebuilds ItvTvEpisodeItemObject instances through that class's CREATOR,
        // whatever NumberedItem classes were written.
        mEpisodes = in.createTypedArray(ItvTvEpisodeItemObject.CREATOR);
    }

    @Override
    public NumberedItem[] getEpisodes() {
        return mEpisodes;
    }

    @Override
    public int indexOfEpisode(int episodeNumber) {
        // Linear scan that returns the first matching index, or -1 if none matches. For episode
        // numbers 1, 2, 3, a request for 2 gives 1 and a request for 7 gives -1.
        int episodeIndex = -1;
        for (int i = 0; i < mEpisodes.length; ++i) {
            NumberedItem episode = mEpisodes[i];
            if (episode.getNumber() == episodeNumber) {
                episodeIndex = i;
                break;
            }
        }
        return episodeIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(mEpisodes, flags);
    }

    public static final Creator<TvSeasonImpl> CREATOR = new Creator<TvSeasonImpl>() {
        @Override
        public TvSeasonImpl createFromParcel(Parcel in) {
            return new TvSeasonImpl(in);
        }

        @Override
        public TvSeasonImpl[] newArray(int size) {
            return new TvSeasonImpl[size];
        }
    };
}
