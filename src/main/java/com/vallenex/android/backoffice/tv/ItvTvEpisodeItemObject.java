/*
 * Wraps one TV episode entry parsed from a JSON object and exposes it through the CommonInfo,
 * NumberedItem and MultipleAvailableSources interfaces. The JSON constructor hands the same shared
 * response mapper, parser and JSON object to four unit objects, and each unit reads its own group
 * of fields. Almost every interface method simply forwards to one of those units. A few values are
 * fixed here instead: the default image usage, the external source type, and a unique id taken
 * from the URI. The object travels between components as a Parcelable, and each unit is written
 * and read in one fixed order.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.MultipleAvailableSourcesUnit;
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.NumberedItemUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.MultipleAvailableSourcesImpl;
import com.vallenex.android.interfaces.impl.NumberedItemImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ItvTvEpisodeItemObject extends ItvObject implements CommonInfo,
		NumberedItem, MultipleAvailableSources, Parcelable {

	private static final String TAG = ItvTvEpisodeItemObject.class.getSimpleName();

	/**
	 * Most interface methods forward to one of these four units, so replacing a unit through its
	 * setter changes what those methods return from then on.
	 */
	private ParentallyRestrictedUnit mParental;
	private CommonInfoUnit mCommonInfo;
	private MultipleAvailableSourcesUnit mAvailableSources;
	private NumberedItemUnit mNumberedItem;

	/**
	 * Shared by every instance: each key names a unit and one of its fields, and the value lists
	 * the JSON field names to read for it. Some entries list two names, such as "images" and
	 * "image", or "sources" and "source".
	 */
	private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
		@Override
		public void initResponseMap(HashMap<String, String[]> respMap) {
			// ParentallyRestricted fields
			respMap.put("ParentalyRestricted.rating_data",
					new String[]{"parentalLevel"});
			respMap.put("ParentalyRestricted.type", new String[]{"contentType"});
			// CommonInfoUnit fields
			respMap.put("CommonInfoUnit.uri", new String[]{"uri"});
			respMap.put("CommonInfoUnit.thumbnail", new String[]{"thumbnail"});
			respMap.put("CommonInfoUnit.images", new String[]{"images", "image"});
			respMap.put("CommonInfoUnit.title", new String[]{"title"});
			respMap.put("CommonInfoUnit.content_id", new String[]{"contentId"});
			respMap.put("CommonInfoUnit.reduced_description",
					new String[]{"reducedDescription"});
			respMap.put("CommonInfoUnit.description", new String[]{"description"});
			// MultipleAvailableSourcesUnit
			respMap.put("MultipleAvailableSourcesUnit.sources",
					new String[]{"sources", "source"});
			respMap.put("MultipleAvailableSourcesUnit.main_source_channel_id",
					new String[]{"channelId"});
			respMap.put("MultipleAvailableSourcesUnit.main_source_start_time",
					new String[]{"startDateTime"});
			// NumberedItemUnit
			respMap.put("NumberedItemUnit.number", new String[]{"number"});
		}
	};

	/**
	 * The unit constructors depend on nothing built before them, so their order here has no
	 * effect; each one reads only the mapper keys for its own unit from the same jsonObject.
	 */
	public ItvTvEpisodeItemObject(ItvJSONParser<?> parser, JSONObject jsonObject) {
		super(parser, jsonObject);

		mNumberedItem = new NumberedItemImpl(RESP_MAPPER, parser, jsonObject);
		mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, jsonObject);
		mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser,jsonObject);
		mAvailableSources = new MultipleAvailableSourcesImpl(RESP_MAPPER, parser, jsonObject);
	}

	/**
	 * Reads the units in the same order that writeToParcel writes them: parental, common info,
	 * sources, number. Changing the order in only one of the two methods would hand each unit
	 * another unit's bytes.
	 */
	protected ItvTvEpisodeItemObject(Parcel in) {
		mParental = in.readParcelable(ParentallyRestrictedUnit.class.getClassLoader());
		mCommonInfo = in.readParcelable(CommonInfoUnit.class.getClassLoader());
		mAvailableSources = in.readParcelable(MultipleAvailableSourcesUnit.class.getClassLoader());
		mNumberedItem = in.readParcelable(NumberedItemUnit.class.getClassLoader());
	}

	@Override
	public int getNumber() {
		return mNumberedItem.getNumber();
	}

	@Override
	public String getNumberAsString(String prefix, int digitsCount) {
		return mNumberedItem.getNumberAsString(prefix, digitsCount);
	}

	/**
	 * Relies on getTitle() returning a non-null string; an empty title counts as having no title.
	 */
	boolean hasTitle() {
		return !getTitle().isEmpty();
	}

	@Override
	public CommonInfoUnit getCommonInfoUnit() {
		return mCommonInfo;
	}

	@Override
	public void setCommonInfo(CommonInfoUnit commonInfo) {
		mCommonInfo = commonInfo;
	}

	@Override
	public String getUri() {
		return mCommonInfo.getUri();
	}

	@Override
	public String getThumbnail() {
		return mCommonInfo.getThumbnail();
	}

	@Override
	public ItvCommonObject.Image getImage(ImageUsage usage) {
		return mCommonInfo.getImage(usage);
	}

	@Override
	public String getTitle() {
		return mCommonInfo.getTitle();
	}

	@Override
	public String getContentId() {
		return mCommonInfo.getContentId();
	}

	/**
	 * Browse usage serves as the default: getImage() with no argument and hasDefaultImage() both
	 * ask for it.
	 */
	@Override
	public ImageUsage getDefaultImageUsage() {
		return ImageUsage.BROWSE;
	}

	@Override
	public String getDescription() {
		return mCommonInfo.getDescription();
	}

	@Override
	public ItvCommonObject.Image getImage() {
		return getImage(getDefaultImageUsage());
	}

	@Override
	public boolean hasImage(ImageUsage usage) {
		return mCommonInfo.hasImage(usage);
	}

	/**
	 * Returns true either when the common info holds a BROWSE image or when any thumbnail string
	 * is present, even without a BROWSE image. A thumbnail that is an empty string still counts.
	 */
	@Override
	public boolean hasDefaultImage() {
		return (hasImage(getDefaultImageUsage()) || (getThumbnail() != null));
	}

	@Override
	public String getChildren() {
		return mCommonInfo.getChildren();
	}

	@Override
	public String getAnalyticsSubObjectId() {
		return mCommonInfo.getAnalyticsSubObjectId();
	}

	/**
	 * Returns the same constant for every instance, whatever the parsed JSON contained.
	 */
	@Override
	public ExternalSourceType getExternalSourceType(){
		return ExternalSourceType.BACKOFFICE;
	}

	@Override
	public boolean isTechnicallyPlayable() {
		return mCommonInfo.isTechnicallyPlayable();
	}

	@Override
	public void setUri(String uri) {
		mCommonInfo.setUri(uri);
	}

	@Override
	public void setTitle(String title) {
		mCommonInfo.setTitle(title);
	}

	@Override
	public void setImages(List<ItvCommonObject.Image> images) {
		mCommonInfo.setImages(images);
	}

	@Override
	public List<ItvCommonObject.Image> getImages() {
		return mCommonInfo.getImages();
	}

	@Override
	public boolean isTranscoderAvailable() {
		return mCommonInfo.isTranscoderAvailable();
	}

	@Override
	public boolean isPlaybackDisabled() {
		return mCommonInfo.isPlaybackDisabled();
	}

	@Override
	public boolean isDecryptionDisabled() {
		return mCommonInfo.isDecryptionDisabled();
	}

	@Override
	public MultipleAvailableSourcesUnit getMultipleAvailableSourcesUnit() {
		return mAvailableSources;
	}

	@Override
	public void setMultipleAvailableSourcesUnit(MultipleAvailableSourcesUnit multipleAvailableSourcesUnit) {
		mAvailableSources = multipleAvailableSourcesUnit;
	}

	@Override
	public Source[] getAvailableSources() {
		return mAvailableSources.getAvailableSources();
	}

	@Override
	public MainSource getMainSource() {
		return mAvailableSources.getMainSource();
	}

	@Override
	public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
		return mParental;
	}

	@Override
	public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parentallyRestrictedUnit) {
		mParental = parentallyRestrictedUnit;
	}

	@Override
	public ParentalControlManager.AssetParentalData getRatingData() {
		return mParental.getRatingData();
	}

	@Override
	public ItvObjectType getType() {
		return mParental.getType();
	}

	@Override
	public ParentalControlManager.Response getParentalResponseObject() {
		return mParental.getParentalResponseObject();
	}

	@Override
	public boolean isRestricted() {
		return mParental.isRestricted();
	}

	@Override
	public int getAdult() {
		return mParental.getAdult();
	}

	@Override
	public boolean isMarkedAsRestricted() {
		return mParental.isMarkedAsRestricted();
	}

	@Override
	public String getRating() {
		return mParental.getRating();
	}

	/**
	 * The identity used by ItvObject is the URI, so two objects with the same URI share a unique
	 * id, and a call to setUri changes it.
	 */
	@Override
	protected String getUniqueId() {
		return getUri();
	}

	@Override
	public NumberedItemUnit getNumberedItemUnit() {
		return mNumberedItem;
	}

	@Override
	public void setNumberedItemUnit(NumberedItemUnit numberedItem) {
		mNumberedItem = numberedItem;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes only the four units, in the order the Parcel constructor reads them back. Subclasses
	 * call this first and then append their own fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mParental, flags);
		dest.writeParcelable(mCommonInfo, flags);
		dest.writeParcelable(mAvailableSources, flags);
		dest.writeParcelable(mNumberedItem, flags);
	}

	/**
	 * Rebuilds instances through the protected Parcel constructor; newArray only allocates an
	 * array of nulls.
	 */
	public static final Parcelable.Creator<ItvTvEpisodeItemObject> CREATOR = new Parcelable.Creator<ItvTvEpisodeItemObject>() {
		@Override
		public ItvTvEpisodeItemObject createFromParcel(Parcel in) {
			return new ItvTvEpisodeItemObject(in);
		}

		@Override
		public ItvTvEpisodeItemObject[] newArray(int size) {
			return new ItvTvEpisodeItemObject[size];
		}
	};
}
