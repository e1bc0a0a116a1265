package com.vallenex.android.remotescheduler;

import android.os.Parcel;

import com.vallenex.android.ItvRootObject;
import com.vallenex.android.constants.ItvObjectType;

/**
 * Root object of the recordings. It also carries the sort order chosen for the recordings list.
 */
public class ItvRecordingsRoot extends ItvRootObject {

	private boolean searchable;
	private SortCategories sortType = SortCategories.TITLE;

	public ItvRecordingsRoot(ItvObjectType type) {
		super(type);
	}

	/**
	 * Reads the fields after the superclass's own, in the order writeToParcel writes them.
	 */
	protected ItvRecordingsRoot(Parcel in) {
		super(in);
		searchable = in.readByte() != 0;
		sortType = SortCategories.values()[in.readInt()];
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByte((byte) (searchable ? 1 : 0));
		dest.writeInt(sortType.ordinal());
	}

	public static final Creator<ItvRecordingsRoot> CREATOR = new Creator<ItvRecordingsRoot>() {
		@Override
		public ItvRecordingsRoot createFromParcel(Parcel in) {
			return new ItvRecordingsRoot(in);
		}

		@Override
		public ItvRecordingsRoot[] newArray(int size) {
			return new ItvRecordingsRoot[size];
		}
	};

	public void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}

	@Override
	public boolean isSearchable() {
		return searchable;
	}

	public SortCategories getSortType() {
		return sortType;
	}

	public void setSortType(SortCategories sortType) {
		this.sortType = sortType;
	}

	public enum SortCategories {
		TITLE,
		DATE,
		CHANNEL,
		DEVICE
	}
}
