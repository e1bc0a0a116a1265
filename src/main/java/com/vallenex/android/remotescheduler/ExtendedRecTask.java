/*
 * Gives a recording task the same grouping state and parcel layout as ExtendedRecAsset. It adds
 * master, current and forced-single flags and a child list, written after the parent's parcel data
 * and read back in that order.
 */
package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.UIRecItem;

import java.util.ArrayList;

public class ExtendedRecTask extends RecTask implements UIRecItem, Parcelable {

	private boolean masterTask;
	private boolean currentTask;
	private boolean forceSingle;
	/**
	 * Stays null after the TvRecording constructor until setChildren runs, so addChild and
	 * hasChildren need a list set first.
	 */
	private ArrayList<UIRecItem> mChildren;

	public static final Parcelable.Creator<ExtendedRecTask> CREATOR = new Parcelable.Creator<ExtendedRecTask>() {

		@Override
		public ExtendedRecTask createFromParcel(Parcel in) {
			return new ExtendedRecTask(in);
		}

		@Override
		public ExtendedRecTask[] newArray(int size) {
			return new ExtendedRecTask[size];
		}
	};

	public ExtendedRecTask(TvRecording task) {
		super(task);
	}
	
	public ExtendedRecTask(Parcel in) {
		super(in);
		masterTask = in.readByte() != 0;
		currentTask = in.readByte() != 0;
		forceSingle = in.readByte() != 0;
		// Read last to match writeToParcel, which writes the list after the three flag bytes.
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
	public ArrayList<UIRecItem> getRecChildren() {
		// Returns the live list, so a caller's changes alter this task's children.
		return mChildren;
	}

	@Override
	public boolean hasChildren() {
		return mChildren.size() > 0;
	}

	@Override
	public boolean isMasterFor(TvRecording recItem) {
		// A match needs equal titles and equal channel ids, and nothing else is compared.
		return super.getTitle().equals(recItem.getTitle())
				&& super.getChannelId() == recItem.getChannelId();
	}

	@Override
	public boolean isRestricted() {
		// True when the session's parental control denies this task.
		return !ItvSession.getInstance().getParental().getPermissions(this).isAllowed();
	}

	@Override
	public int describeContents() {
		// Zero, because the parcel holds no file descriptors.
		return 0;
	}

}
