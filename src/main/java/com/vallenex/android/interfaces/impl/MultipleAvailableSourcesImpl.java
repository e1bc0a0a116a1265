/*
 * Holds the source types an item is available from, together with its main source, and carries
 * both through a Parcel. The JSON constructor maps each entry's "type" string to a Source
 * constant, marking anything unreadable as UNKNOWN, and always creates a MainSourceImpl. In a
 * Parcel, the array is written as a count followed by constant ordinals (with -1 for a null
 * array), then the main source as a nested Parcelable. The writer and reader must agree on the
 * same Source enum ordering.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.MultipleAvailableSourcesUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.utils.ItvLog;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultipleAvailableSourcesImpl implements MultipleAvailableSourcesUnit, Parcelable {

    /**
     * Keeps the source's array and main-source references as returned, without creating new ones.
     */
    public MultipleAvailableSourcesImpl(MultipleAvailableSourcesUnit info) {
        this.mAvailableSources = info.getAvailableSources();
        this.mMainSource = info.getMainSource();
    }

    public MultipleAvailableSourcesImpl(ResponseDataMapper mapper, ItvJSONParser<?> parser, JSONObject object) {
        JSONArray typeSrcJsonArray = mapper.valueFor(parser, object, "MultipleAvailableSourcesUnit.sources", ResponseDataMapper.DEFAULT_JSON_ARRAY);
        int srcUnitCount = typeSrcJsonArray.length();
        mAvailableSources = new MultipleAvailableSources.Source[srcUnitCount];
        // This is a reference comparison. When the shared default array itself comes back, the
        // array keeps that length and is not filled.
        if (typeSrcJsonArray != ResponseDataMapper.DEFAULT_JSON_ARRAY) {
            // Pre-filling means any entry that is not an object, lacks "type", or names no
            // constant ends up UNKNOWN. For example, [{"type":"nonsense"}, 5] gives [UNKNOWN,
            // UNKNOWN].
            Arrays.fill(mAvailableSources, MultipleAvailableSources.Source.UNKNOWN);
            for (int i = 0; i < srcUnitCount; ++i) {
                JSONObject sourceJson = typeSrcJsonArray.optJSONObject(i);
                if (sourceJson != null) {
                    // Returns null only when the key is absent, which triggers the "missing source
                    // type" warning.
                    String type = sourceJson.optString("type", null);
                    if (type != null) {
                        try {
                            // valueOf needs the exact, case-sensitive constant name.
                            mAvailableSources[i] = MultipleAvailableSources.Source.valueOf(type);
                        } catch (IllegalArgumentException ex) {
                            ItvLog.w(getClass().getSimpleName(), "unknown source type " + type);
                        }
                    } else {
                        ItvLog.w(getClass().getSimpleName(), "missing source type");
                    }
                }
            }
        }

        // Missing values fall back to channel -1 and start time 0, so mMainSource is non-null
        // after this constructor.
        int mainSourceChannelId = mapper.valueFor(parser, object, "MultipleAvailableSourcesUnit.main_source_channel_id", -1).intValue();
        long mainSourceStartTime = mapper.valueFor(parser, object, "MultipleAvailableSourcesUnit.main_source_start_time", 0L).longValue();
        mMainSource = new MainSourceImpl(mainSourceChannelId, mainSourceStartTime);
    }

    protected MultipleAvailableSourcesImpl(Parcel in) {
        // A negative count marks a null source array
        int count = in.readInt();
        if (count >= 0) {
            mAvailableSources = new MultipleAvailableSources.Source[count];
            for (int i = 0; i < count; ++i) {
                // Each int is a position in Source.values(), so reordering or removing constants
                // changes what previously written data decodes to.
                mAvailableSources[i] = MultipleAvailableSources.Source.values()[in.readInt()];
            }
        } else {
            mAvailableSources = null;
        }
        mMainSource = in.readParcelable(MultipleAvailableSources.MainSource.class.getClassLoader());
    }

    @Override
    public MultipleAvailableSources.Source[] getAvailableSources() {
        return mAvailableSources;
    }

    @Override
    public MultipleAvailableSources.MainSource getMainSource() {
        return mMainSource;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the count and then each constant's ordinal, or -1 alone for a null array, which
        // the Parcel constructor reads back as null.
        if (mAvailableSources != null) {
            int count = mAvailableSources.length;
            dest.writeInt(count);
            for (int i = 0; i < count; ++i) {
                dest.writeInt(mAvailableSources[i].ordinal());
            }
        } else {
            dest.writeInt(-1);
        }
        // The main source is written last, so the Parcel constructor reads it after the array.
        dest.writeParcelable(mMainSource, flags);
    }

    @SuppressWarnings("unused")
    public static final Creator<MultipleAvailableSourcesImpl> CREATOR = new Creator<MultipleAvailableSourcesImpl>() {
        @Override
        public MultipleAvailableSourcesImpl createFromParcel(Parcel in) {
            return new MultipleAvailableSourcesImpl(in);
        }

        @Override
        public MultipleAvailableSourcesImpl[] newArray(int size) {
            return new MultipleAvailableSourcesImpl[size];
        }
    };

    private MultipleAvailableSources.Source[] mAvailableSources;
    private MultipleAvailableSources.MainSource mMainSource;
}
