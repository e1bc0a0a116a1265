/*
 * Holds an episode's title, episode number and season number, and builds a season/episode label
 * through UIUtils only when first asked, caching it afterwards. The no-arg and JSON constructors
 * use the same defaults: title "", episode 0 and season -1. The cached label is parceled along
 * with the fields, so an unparceled copy keeps it. The copy constructor resets the cache so the
 * label is rebuilt.
 */
package com.vallenex.android.interfaces.impl;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.utils.UIUtils;

import org.json.JSONObject;

public class EpisodicImpl implements EpisodicUnit {

    public EpisodicImpl() {
        this.mEpisodeTitle = "";
        this.mEpisodeNumber = 0;
        this.mSeasonNumber = -1;
    }

    protected EpisodicImpl(Parcel in) {
        mEpisodeTitle = in.readString();
        mEpisodeNumber = in.readInt();
        mSeasonNumber = in.readInt();
        mSeasonEpisodeString = in.readString();
    }

    public EpisodicImpl(EpisodicUnit src) {
        this.mEpisodeTitle = src.getEpisodeTitle();
        this.mEpisodeNumber = src.getEpisodeNumber();
        this.mSeasonNumber = src.getSeasonNumber();
        this.mSeasonEpisodeString = null;
    }

    /**
     * mSeasonEpisodeString is not set here and keeps its initial null, so the label is built on
     * first request.
     */
    public EpisodicImpl(ResponseDataMapper mapper, ItvJSONParser<?> parser, JSONObject object) {
        mEpisodeTitle = mapper.valueFor(parser, object, "Episodic.episode_title", "");
        mEpisodeNumber = mapper.valueFor(parser, object, "Episodic.episode_number", 0).intValue();
        mSeasonNumber = mapper.valueFor(parser, object, "Episodic.season_number", -1).intValue();
    }

    @Override
    public String getSeasonEpisodeString(Context context) {
        if (this.mSeasonEpisodeString == null) {
            this.mSeasonEpisodeString = UIUtils.getSeasonEpisodeString(context, this.mSeasonNumber, this.mEpisodeNumber);
        }
        return this.mSeasonEpisodeString;
    }

    @Override
    public String getEpisodeTitle() {
        return this.mEpisodeTitle;
    }

    @Override
    public void setEpisodeTitle(String episodeTitle) {
        this.mEpisodeTitle = episodeTitle;
    }

    @Override
    public int getEpisodeNumber() {
        return this.mEpisodeNumber;
    }

    @Override
    public int getSeasonNumber() {
        return this.mSeasonNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEpisodeTitle);
        dest.writeInt(mEpisodeNumber);
        dest.writeInt(mSeasonNumber);
        // writeString accepts null, so an unbuilt cache travels as null and is rebuilt after
        // unparceling.
        dest.writeString(mSeasonEpisodeString);
    }

    public static final Parcelable.Creator<EpisodicImpl> CREATOR = new Parcelable.Creator<EpisodicImpl>() {
        @Override
        public EpisodicImpl createFromParcel(Parcel in) {
            return new EpisodicImpl(in);
        }

        @Override
        public EpisodicImpl[] newArray(int size) {
            return new EpisodicImpl[size];
        }
    };

    private String mEpisodeTitle;
    private int mEpisodeNumber;
    private int mSeasonNumber;
    private String mSeasonEpisodeString = null;
}
