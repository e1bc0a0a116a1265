/*
 * Holds a root entry's bulk and search endpoints, filled from a JSON object through the shared
 * parser, from empty defaults, or from a Parcel. The Parcel constructor reads fields in exactly
 * the order writeToParcel writes them, after the superclass fields, so the two must change
 * together. Its own type field shadows the superclass value, and getType returns this field.
 */
package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.RootAccessInfo;

import org.json.JSONObject;

public class ItvRootObject extends ItvCommonObject implements RootAccessInfo,Parcelable {

    private String itemBulk ;
    private String listBulk;
    private String search;
    private boolean searchable;
    private ItvObjectType type;


    public ItvRootObject(ItvJSONParser<?> parser,JSONObject itvObject){
        super(parser,itvObject);
        type =super.getType();
        itemBulk =parser.getString(itvObject,"itemBulk");
        listBulk =parser.getString(itvObject,"listBulk");
        // Searchable depends only on whether the search key exists, so a key with an empty value
        // still counts as searchable.
        searchable=itvObject.has("search");
        search = parser.getString(itvObject,"search");


    }

    /**
     * Type is left null here, so getType returns null for objects built this way.
     */
    public ItvRootObject(){

        this.itemBulk = "";
        this.listBulk = "";
        this.search = "";
        this.searchable = false;
    }

    public ItvRootObject(ItvObjectType type) {
        super(type);
        this.type = type;
        this.itemBulk = "";
        this.listBulk = "";
        this.search = "";
        this.searchable = false;
    }


    protected ItvRootObject(Parcel in) {
        super(in);
        int typeOrdinal = in.readInt();
        // A stored -1 means null. Any other value indexes ItvObjectType.values(), so reordering
        // the enum changes how earlier parcels read back.
        type = typeOrdinal < 0 ? null : ItvObjectType.values()[typeOrdinal];
        itemBulk = in.readString();
        listBulk = in.readString();
        search=in.readString();
        searchable=in.readByte()!=0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Writes -1 for a null type because enum ordinals start at 0.
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeString(itemBulk);
        dest.writeString(listBulk);
        dest.writeString(search);
        dest.writeByte((byte)(searchable?1:0));

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ItvRootObject> CREATOR = new Creator<ItvRootObject>() {
        @Override
        public ItvRootObject createFromParcel(Parcel in) {
            return new ItvRootObject(in);
        }

        @Override
        public ItvRootObject[] newArray(int size) {
            return new ItvRootObject[size];
        }
    };


    @Override
    public String getItemBulk() {
        return itemBulk;
    }

    @Override
    public String getListBulk() {
        return listBulk;
    }

    @Override
    public String getSearch() {
        return search;
    }

    @Override
    public boolean isSearchable() {
        return searchable;
    }

    @Override
    public ItvObjectType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "ItvRootObject [itemBulk=" + itemBulk + ", listBulk=" + listBulk + ", search=" + search + ", searchable=" + searchable + "]";
    }
}
