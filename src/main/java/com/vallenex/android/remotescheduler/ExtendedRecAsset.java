/*
 * Adds UI grouping state to a recording asset: master, current and forced-single flags plus a list
 * of child items, all carried across Android parcels. writeToParcel appends the flags and children
 * after the parent's data, and the Parcel constructor reads them back in the same order. Because
 * of that shared order, the two must change together.
 */
package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.UIRecItem;

import java.util.ArrayList;

public class ExtendedRecAsset extends RecAsset implements UIRecItem, Parcelable {

	private boolean masterTask;
	private boolean currentTask;
	private boolean forceSingle;
	/**
	 * Stays null after the TvRecording constructor until setChildren supplies a list; addChild,
	 * hasChildren and getRecChildren all use it directly.
	 */
	private ArrayList<UIRecItem> mChildren;

	public static final Parcelable.Creator<ExtendedRecAsset> CREATOR = new Parcelable.Creator<ExtendedRecAsset>() {

		@Override
		public ExtendedRecAsset createFromParcel(Parcel in) {
			return new ExtendedRecAsset(in);
		}

		@Override
		public ExtendedRecAsset[] newArray(int size) {
			return new ExtendedRecAsset[size];
		}
	};

	public ExtendedRecAsset(TvRecording task) {
		super(task);
	}
	
	public ExtendedRecAsset(Parcel in) {
		super(in);
		masterTask = in.readByte() != 0;
		currentTask = in.readByte() != 0;
		forceSingle = in.readByte() != 0;
		// Uses the UIRecItem class loader so that parcelable items inside the list can be
		// recreated.
		mChildren = in.readArrayList(UIRecItem.class.getClassLoader());
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByte((byte)(masterTask ? 1 : 0));
		dest.writeByte((byte)(currentTask ? 1 : 0));
		dest.writeByte((byte)(forceSingle ? 1 : 0));
		dest.writeList(mChildren);
	}
	
	void setMasterTask(boolean masterTask) {
		this.masterTask = masterTask;
	}

	void setCurrentTask(boolean currentTask) {
		this.currentTask = currentTask;
	}

	void setForceSingle(boolean forceSingle) {
		this.forceSingle = forceSingle;
	}

	@Override
	public boolean isMasterTask() {
		return masterTask;
	}

	@Override
	public boolean isCurrentTask() {
		return currentTask;
	}

	@Override
	public boolean isForcedToSingle() {
		return forceSingle;
	}
	
	@Override
	public void addChild(UIRecItem recItem) {
		mChildren.add(recItem);
	}
	
	void setChildren(ArrayList<UIRecItem> mChildren) {
		this.mChildren = mChildren;
	}
	
	@Override
	public boolean hasChildren() {
		return mChildren.size() > 0;
	}

	@Override
	public ArrayList<UIRecItem> getRecChildren() {
		// Returns the live list, so a caller's changes alter this item's children.
		return mChildren;
	}

	@Override
	public boolean isMasterFor(TvRecording recItem) {
		// Only titles and channel ids are compared; a match needs both to be equal.
		return super.getTitle().equals(recItem.getTitle())
				&& super.getChannelId() == recItem.getChannelId();
	}

	@Override
	public boolean isRestricted() {
		// Restricted is the inverse of the parental permission the session reports for this item.
		return !ItvSession.getInstance().getParental()
				.getPermissions(this).isAllowed();
	}
	
	@Override
	public String toString() {
		return super.toString() + " ExtendedRecAsset [masterTask="
				+ masterTask + ", currentTask=" + currentTask + ", forceSingle="
				+ forceSingle + ", mChildren=" + mChildren + "]";
	}

}
