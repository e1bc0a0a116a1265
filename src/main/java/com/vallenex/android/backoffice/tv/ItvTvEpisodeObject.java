/*
 * Extends the episode item with the data that the episode detail view needs: season data,
 * description, rating, duration, production year, credits, genre, and program objects grouped by
 * source type. The JSON constructor first lets the parent build its units, then reads these extra
 * fields, then replaces the common title with the series title. Only after that does it stamp each
 * sourced program with the source type, series title, episode title and images. Parcelling appends
 * this class's fields after the parent's, and the Parcel constructor reads them back in the same
 * order. The season/episode label is computed lazily and then cached.
 */
package com.vallenex.android.backoffice.tv;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.MultipleSourcesUnit;
import com.vallenex.android.interfaces.NumberedItemUnit;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.NumberedItemImpl;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

import java.util.EnumMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItvTvEpisodeObject extends ItvTvEpisodeItemObject implements
		TvEpisode, VideoDetails, Parcelable {

	private static final String TAG = ItvTvEpisodeObject.class.getName();

	/**
	 * Holds program objects keyed by source type. It is filled from the JSON "sources" entries,
	 * and a type is present only when its entry parsed. getSources reads from it.
	 */
	private EnumMap<MultipleAvailableSources.Source, ItvSourcedProgramObject[]> mSources;
	/**
	 * Holds the episode's own "title". The common title is overwritten with the series title, so
	 * this field is the only place the episode title stays.
	 */
	private String mEpisodeTitle;

	private final String mSeasonUri;
	private final String mDescription;
	private final String mRating;
	private final String mSeriesTitle;
	private final int mDuration;
	private final String mProductionYear;
	private final int mSeasonNumber;
	/**
	 * Wraps the season number in a NumberedItemUnit; getSeasonEpisodeString reads the season from
	 * here and the episode from the parent's unit.
	 */
	private final NumberedItemUnit _numberedSeason;
	/**
	 * Caches the label built on the first call to getSeasonEpisodeString. Later calls return it
	 * unchanged, even when they pass a different Context. The cache is also written to the parcel.
	 */
	private String mSeasonEpisodeNumber;

	private CreditsUnit mCredits;
	private GenreUnit mGenre;

	/**
	 * The parent reads its units first. Then come a count of source types and, for each type, an
	 * ordinal followed by a typed array, and then the scalar fields. This order must match
	 * writeToParcel exactly.
	 */
	protected ItvTvEpisodeObject(Parcel in) {
		super(in);
		mSources = new EnumMap<MultipleAvailableSources.Source, ItvSourcedProgramObject[]>(MultipleAvailableSources.Source.class);
		int numOfSourceTypes = in.readInt();
		for(int i=0; i<numOfSourceTypes; i++) {
			// The ordinal is turned back into a constant through values(), so the Source enum must
			// keep the same constant order on both the writing and the reading side.
			MultipleAvailableSources.Source source = MultipleAvailableSources.Source.values()[in.readInt()];
			ItvSourcedProgramObject[] programObjects = in.createTypedArray(ItvSourcedProgramObject.CREATOR);
			mSources.put(source, programObjects);
		}
		mEpisodeTitle = in.readString();
		mSeasonUri = in.readString();
		mDescription = in.readString();
		mRating = in.readString();
		mSeriesTitle = in.readString();
		mDuration = in.readInt();
		mProductionYear =in.readString();
		mSeasonNumber = in.readInt();
		_numberedSeason = in.readParcelable(NumberedItemUnit.class.getClassLoader());
		mSeasonEpisodeNumber = in.readString();
		mCredits = in.readParcelable(CreditsUnit.class.getClassLoader());
		mGenre = in.readParcelable(GenreUnit.class.getClassLoader());
	}

	/**
	 * A worked example: a season of {uri:"u", title:"Show", number:2} sets mSeasonUri to "u",
	 * mSeriesTitle to "Show" and mSeasonNumber to 2. With no season object at all, they become
	 * null, "" and -1.
	 */
	public ItvTvEpisodeObject(ItvJSONParser<?> parser, JSONObject jsonObject) {
		super(parser, jsonObject);
		mDescription = parser.getString(jsonObject, "description");
		mRating = parser.getString(jsonObject, "parentalLevel", "rating");
		mEpisodeTitle = parser.getString(jsonObject, "title");
		mDuration = parser.getInt(jsonObject, "duration");
		mProductionYear = parser.getString(jsonObject, "productionYear");
		JSONObject seasonJson = jsonObject.optJSONObject("season");
		if (seasonJson != null) {

			mSeasonUri = parser.getString(seasonJson, "uri");
			mSeriesTitle = parser.getString(seasonJson, "title");
			mSeasonNumber = parser.getInt(seasonJson, "number");
		} else {
			mSeasonUri = null;
			mSeriesTitle = "";
			mSeasonNumber = -1;
		}
		_numberedSeason = new NumberedItemImpl(mSeasonNumber);
		// After this call, getTitle() and hasTitle() report the series title, not the episode
		// title; with no season object the title becomes "".
		setTitle(mSeriesTitle);

		mCredits = CreditsFactory.newUnit(parser, jsonObject);
		mGenre = GenreFactory.newUnit(parser, jsonObject);

		mSources = new EnumMap<MultipleAvailableSources.Source, ItvSourcedProgramObject[]>(MultipleAvailableSources.Source.class);

		// Entries that are not JSON objects are skipped without a log message. Entries with no
		// "type" are logged and skipped.
		JSONArray sourcesArray = parser.getJSONArray(jsonObject, "sources", "source");
		int length = sourcesArray.length();

		for (int i = 0; i < length; i++) {
			JSONObject jsonObj = sourcesArray.optJSONObject(i);
			if (jsonObj != null) {

				String type = jsonObj.optString("type", null);
				if (type != null) {
					try {
						// The type string must match a Source constant name exactly. Any other
						// value makes valueOf throw IllegalArgumentException, and the catch below
						// logs it and skips the entry.
						MultipleAvailableSources.Source source = MultipleAvailableSources.Source.valueOf(type);
						JSONArray jsonArray = parser.getJSONArray(jsonObj, "content");
						ItvList<ItvSourcedProgramObject> list = new ItvList<ItvSourcedProgramObject>();
						list.parseFromJSONArray(jsonArray, ItvSourcedProgramObject.class);
						// Because EnumMap keeps one value per key, a later entry with the same
						// type replaces the earlier one.
						mSources.put(
								source,
								list.toCastArray(ItvSourcedProgramObject.class));
					} catch (IllegalArgumentException e) {
						ItvLog.w(TAG, "unknown source type " + type);
					}
				} else {
					ItvLog.w(TAG, "missing source type");
				}
			}
		}
		// Must run after setTitle and after the map is filled, so that every program receives the
		// series title, the episode title and the current images.
		setCommonSourcesFields();
	}

	/**
	 * Writes the parent's units first. Then it writes the count of source types and an (ordinal,
	 * array) pair for each. For example, with two types it writes 2 followed by two such pairs,
	 * and after that the scalar and unit fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		Set<MultipleAvailableSources.Source> keySet = mSources.keySet();
		int size = keySet.size();
		dest.writeInt(size);
		for(MultipleAvailableSources.Source source: keySet) {
			ItvSourcedProgramObject[] programObjects = mSources.get(source);
			dest.writeInt(source.ordinal());
			dest.writeTypedArray(programObjects, 0);
		}
		dest.writeString(mEpisodeTitle);
		dest.writeString(mSeasonUri);
		dest.writeString(mDescription);
		dest.writeString(mRating);
		dest.writeString(mSeriesTitle);
		dest.writeInt(mDuration);
		dest.writeString(mProductionYear);
		dest.writeInt(mSeasonNumber);
		dest.writeParcelable(_numberedSeason, flags);
		dest.writeString(mSeasonEpisodeNumber);
		dest.writeParcelable(mCredits, flags);
		dest.writeParcelable(mGenre, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Walks the types in enum order and updates each program that the map holds. Types missing
	 * from the map are skipped. getTitle() here returns the series title, not the episode title.
	 */
	private void setCommonSourcesFields() {
		for (MultipleAvailableSources.Source type : MultipleAvailableSources.Source.values()) {
			ItvSourcedProgramObject[] sources = mSources.get(type);
			if (sources != null) {
				for (ItvSourcedProgramObject program : sources) {
					program.setSource(type);
					program.setTitle(getTitle());
					program.setEpisodeTitle(mEpisodeTitle);
					program.setImages(getImages());
				}
			}
		}
	}


	/**
	 * When no types are given, it falls back to the types reported by the sources unit rather than
	 * the keys of mSources. Types missing from the map contribute nothing, and programs appear in
	 * the order of the requested types. A type listed twice adds its programs twice. The result
	 * may be an empty array.
	 */
	@Override
	public ItvSourcedProgramObject[] getSources(MultipleAvailableSources.Source... types) {
		if (types == null || types.length == 0) {
			types = getAvailableSources();
		}
		ItvList<ItvSourcedProgramObject> list = new ItvList<ItvSourcedProgramObject>();
		for (MultipleAvailableSources.Source type : types) {
			ItvSourcedProgramObject[] sourcedPrograms = mSources.get(type);
			if (sourcedPrograms != null) {
				for (ItvSourcedProgramObject program : sourcedPrograms) {
					list.add(program);
				}
			}
		}
		return list.toCastArray(ItvSourcedProgramObject.class);
	}

	@Override
	public void setCommonSourcesFields(String title, List<ItvCommonObject.Image> images) {

	}

	@Override
	public String getSeasonUri() {
		return mSeasonUri;
	}

	@Override
	public int getDuration() {
		return mDuration;
	}

	@Override
	public String getGenre() {
		return mGenre.getGenre();
	}

	@Override
	public String getDirector() {
		return mCredits.getDirector();
	}

	@Override
	public String getCast() {
		return mCredits.getCast();
	}

	@Override
	public String getActors() {
		return mCredits.getActors();
	}

	@Override
	public String getHosts() {
		return mCredits.getHosts();
	}

	@Override
	public boolean isHD() {
		return false;
	}

	@Override
	public boolean isCC() {
		return false;
	}

	/**
	 * Overrides the parental unit's rating with the string read from "parentalLevel"/"rating" in
	 * the constructor.
	 */
	@Override
	public String getRating() {
		return mRating;
	}

	@Override
	public String getYear() {
		return mProductionYear;
	}

	@Override
	public boolean hasTrailer() {
		return false;
	}

	@Override
	public String getTrailer() {
		return null;
	}

	/**
	 * Returns the value this class parsed itself, not the common info unit's description.
	 */
	@Override
	public String getDescription() {
		return mDescription;
	}

	@Override
	public String getEpisodeTitle() {
		return mEpisodeTitle;
	}

	@Override
	public void setEpisodeTitle(String episodeTitle) {
		mEpisodeTitle = episodeTitle;
	}

	@Override
	public void setHosts(List<ItvPersonObject> hosts) {
		mCredits.setHosts(hosts);
	}

	@Override
	public void setDirectors(List<ItvPersonObject> directors) {
		mCredits.setDirectors(directors);
	}

	@Override
	public void setActors(List<ItvPersonObject> actors) {
		mCredits.setActors(actors);
	}

	@Override
	public void setCastString(String cast) {
		mCredits.setCastString(cast);
	}

	@Override
	public void setActorString(String actors) {
		mCredits.setActorString(actors);
	}

	@Override
	public void setHostString(String hosts) {
		mCredits.setHostString(hosts);
	}

	@Override
	public void setDirectorString(String directors) {
		mCredits.setDirectorString(directors);
	}

	@Override
	public void setGenre(String genre) {
		mGenre.setGenre(genre);
	}

	/**
	 * The season number is -1 when the JSON had no season object; whatever UIUtils produces for
	 * that value is what gets cached.
	 */
	@Override
	public String getSeasonEpisodeString(Context context) {
		if (mSeasonEpisodeNumber == null) {
			mSeasonEpisodeNumber = UIUtils.getSeasonEpisodeString(context,
					_numberedSeason.getNumber(), getNumber());
		}
		return mSeasonEpisodeNumber;
	}

	/**
	 * Returns the parent's numbered-item value, which is the "number" field of the episode JSON.
	 */
	@Override
	public int getEpisodeNumber() {
		return super.getNumber();
	}

	@Override
	public int getSeasonNumber() {
		return mSeasonNumber;
	}

	@Override
	public EpisodicUnit getEpisodicUnit() {
		return null;
	}

	@Override
	public void setEpisodicUnit(EpisodicUnit unit) {

	}

	@Override
	public VideoDetailsUnit getVideoDetailsUnit() {
		return null;
	}

	@Override
	public void setVideoDetailsUnit(VideoDetailsUnit videoDetailsUnit) {

	}

	@Override
	public CreditsUnit getCreditsUnit() {
		return null;
	}

	@Override
	public void setCreditsUnit(CreditsUnit unit) {

	}

	@Override
	public GenreUnit getGenreUnit() {
		return null;
	}

	@Override
	public void setGenreUnit(GenreUnit unit) {

	}

	@Override
	public MultipleSourcesUnit getMultipleSourcesUnit() {
		return null;
	}

	@Override
	public void setMultipleSourcesUnit(MultipleSourcesUnit unit) {

	}

	/**
	 * Rebuilds instances through this class's Parcel constructor, which reads both the parent's
	 * fields and this class's own fields.
	 */
	public static final Parcelable.Creator<ItvTvEpisodeObject> CREATOR = new Parcelable.Creator<ItvTvEpisodeObject>() {
		@Override
		public ItvTvEpisodeObject createFromParcel(Parcel in) {
			return new ItvTvEpisodeObject(in);
		}

		@Override
		public ItvTvEpisodeObject[] newArray(int size) {
			return new ItvTvEpisodeObject[size];
		}
	};
}
