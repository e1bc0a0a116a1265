/*
 * Holds, for each value of the MultipleAvailableSources.Source enum, an array of
 * ItvSourcedProgramObject, kept in an EnumMap. The map is filled in one of three ways: from
 * another MultipleSourcesUnit, from a JSON array of typed entries, or from a Parcel. Callers read
 * it back through getSources, which merges the arrays for any number of source types into one new
 * array. setCommonSourcesFields writes shared display data into the stored program objects
 * themselves, so later getSources results carry it. Parcelling writes each key by ordinal, so the
 * writing and reading sides must declare the enum constants in the same order.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.tv.ItvSourcedProgramObject;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.MultipleSourcesUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.utils.ItvLog;

import java.util.EnumMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultipleSourcesImpl implements MultipleSourcesUnit, Parcelable {

    /**
     * Reads a count, then that many pairs of source ordinal and program array, in the order
     * writeToParcel writes them. mSources is already set up here because field initializers run
     * before any constructor body, even though the field is declared below.
     */
    protected MultipleSourcesImpl(Parcel in) {
        int sourcesCount = in.readInt();

        for (int i = 0; i < sourcesCount; i++) {
            // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
            MultipleAvailableSources.Source source = MultipleAvailableSources.Source.values()[in.readInt()];
            ItvSourcedProgramObject[] programs = in.createTypedArray(ItvSourcedProgramObject.CREATOR);
            mSources.put(source, programs);
        }
    }

    public static final Parcelable.Creator<MultipleSourcesImpl> CREATOR = new Parcelable.Creator<MultipleSourcesImpl>() {
        @Override
        public MultipleSourcesImpl createFromParcel(Parcel in) {
            return new MultipleSourcesImpl(in);
        }

        @Override
        public MultipleSourcesImpl[] newArray(int size) {
            return new MultipleSourcesImpl[size];
        }
    };

    /**
     * EnumMap iterates its keys in enum declaration order. A source with no key is treated by
     * getSources the same as one whose value is null.
     */
    private EnumMap<MultipleAvailableSources.Source, ItvSourcedProgramObject[]> mSources = new EnumMap<>(MultipleAvailableSources.Source.class);

    /**
     * Puts a key for every enum constant, each filled by asking the copied unit for that single
     * type, so this copy has no missing keys even where the array is empty.
     */
    public MultipleSourcesImpl(MultipleSourcesUnit unit) {
        for (MultipleAvailableSources.Source source : MultipleAvailableSources.Source.values()) {
            mSources.put(source, unit.getSources(source));
        }
    }

    /**
     * Creates an instance for the MultipleSourcesUnit interface.
     *
     * @param mapper   the ResponseDataMapper instance used to extract the data from the JSON.
     * @param builder  the ItvJSONParser instance which should be used to extract the data.
     * @param jsonData the source JSONObject instance.
     */
    public MultipleSourcesImpl(ResponseDataMapper mapper, ItvJSONParser<?> builder, JSONObject jsonData) {
        JSONArray sources = mapper.valueFor(builder, jsonData, "MultipleSourcesUnit.sources", ResponseDataMapper.DEFAULT_JSON_ARRAY);
        // The mapper returns the DEFAULT_JSON_ARRAY instance itself when the key is absent, so
        // only that identity means there is nothing to parse. A real but empty array passes this
        // check and simply loops zero times.
        if (sources != ResponseDataMapper.DEFAULT_JSON_ARRAY) { // yes, compare references
            for (int i = 0, sourceCount = sources.length(); i < sourceCount; i++) {
                // Entries that are not JSON objects give null and are skipped without a log entry.
                JSONObject source = sources.optJSONObject(i);
                if (source != null) {
                    String sourceType = source.optString("type", null);
                    if (sourceType != null) {
                        try {
                            // valueOf throws IllegalArgumentException for a name that is not an
                            // enum constant, and the catch below logs it. A type that appears
                            // twice is stored twice through put, so the later entry replaces the
                            // earlier one.
                            MultipleAvailableSources.Source type = MultipleAvailableSources.Source.valueOf(sourceType);
                            JSONArray sourcesArray = builder.getJSONArray(source, "content");

                            ItvList<ItvSourcedProgramObject> sourcesList = new ItvList<ItvSourcedProgramObject>();
                            sourcesList.parseFromJSONArray(sourcesArray, ItvSourcedProgramObject.class);
                            mSources.put(type, sourcesList.toCastArray(ItvSourcedProgramObject.class));
                        } catch (IllegalArgumentException e) {
                            ItvLog.w(getClass().getSimpleName(), "unknown source type " + sourceType);
                        }
                    } else {
                        ItvLog.w(getClass().getSimpleName(), "missing source type");
                    }
                }
            }
        }
    }

    /**
     * Copies the title and images onto every source and tags each one with its source type.
     */
    @Override
    public void setCommonSourcesFields(String title, List<ItvCommonObject.Image> images) {
        // Walks every enum constant and skips those without an array. Because the arrays are the
        // stored ones, the changes reach all later callers.
        for (MultipleAvailableSources.Source type : MultipleAvailableSources.Source.values()) {
            ItvSourcedProgramObject[] sources = mSources.get(type);
            if (sources != null) {
                for (ItvSourcedProgramObject source : sources) {
                    source.setTitle(title);
                    source.setImages(images);
                    source.setSource(type);
                }
            }
        }
    }

    @Override
    public ItvSourcedProgramObject[] getSources(MultipleAvailableSources.Source... types) {
        // A new list is built on each call. The merged array is fresh, but its elements are the
        // stored objects.
        ItvList<ItvSourcedProgramObject> result = new ItvList<ItvSourcedProgramObject>();
        if (types != null) {
            // The result follows the order of the arguments, and a repeated type adds its programs
            // again. For example, with two programs stored for type A and none for type B,
            // getSources(B, A, A) returns four elements. A null or empty argument returns an empty
            // array.
            for (MultipleAvailableSources.Source type : types) {
                ItvSourcedProgramObject[] sources = mSources.get(type);
                if (sources != null) {
                    for (ItvSourcedProgramObject source : sources) {
                        result.add(source);
                    }
                }
            }
        }

        return result.toCastArray(ItvSourcedProgramObject.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The key count is written first so the Parcel constructor knows how many ordinal and
        // array pairs to read.
        Set<MultipleAvailableSources.Source> sources = mSources.keySet();

        dest.writeInt(sources.size());
        for (MultipleAvailableSources.Source source : sources) {
            ItvSourcedProgramObject[] programs = mSources.get(source);

            dest.writeInt(source.ordinal());
            dest.writeTypedArray(programs, 0);
        }
    }
}
