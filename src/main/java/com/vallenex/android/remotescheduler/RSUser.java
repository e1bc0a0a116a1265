/*
 * Holds a remote scheduler user's account settings and service flags, filled through
 * package-private setters and carried across Android parcels. writeToParcel and the Parcel
 * constructor use one fixed field order. A field added to one must be added at the same place in
 * the other. isNdvrQuotaSupported combines the RSDVR flag, apiLevel and the optional ndvr version
 * to decide whether quota features apply.
 */
package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.VersionNumber;

import org.json.JSONException;
import org.json.JSONObject;

public class RSUser implements Parcelable {
	/**
	 * The raw user JSON crosses parcels in its string form and is parsed again in the Parcel
	 * constructor.
	 */
	private JSONObject userData;
	private int accountId;
	private String pin;
	private boolean active;
	private String customerId;
	private String timeZone;
	private int utcOffset;
	private String timeStyle;
	private boolean rsdvrServiceEnabled;
	private boolean whdvrServiceEnabled;
	private boolean ppvServiceEnabled;
	private boolean promoChannelServiceEnabled;
	private String email;
	private String username;

	/**
	 * Public and set directly. isNdvrQuotaSupported compares it with REMOTE_SCHEDULER_23 using >=,
	 * so the numeric order of these constants matters.
	 */
	public int apiLevel;
	public static final int REMOTE_SCHEDULER_10 = 1;
	public static final int REMOTE_SCHEDULER_20 = 2;
	public static final int REMOTE_SCHEDULER_23 = 3;
	
	public static final String TAG = RSUser.class.getSimpleName();
	
	/**
	 * Written to the parcel in its string form, so a copy rebuilt from a Parcel keeps the same version.
	 */
	private VersionNumber ndvrVersion;	// versionNumber of the remote scheduler service to provide Quota support
	private static final VersionNumber NDVR_23 = new VersionNumber("2.3");	//scheduler service 2.3 provides quota support

	public static final Parcelable.Creator<RSUser> CREATOR = new Parcelable.Creator<RSUser>() {

		@Override
		public RSUser createFromParcel(Parcel in) {
			return new RSUser(in);
		}

		@Override
		public RSUser[] newArray(int size) {
			return new RSUser[size];
		}
	};
	
	/**
	 * Leaves every field at its default: userData is null, apiLevel is 0 and ndvrVersion is null.
	 */
	public RSUser() {}
	
	public RSUser(Parcel in) {
		try {
			// If the string fails to parse, the error is logged and userData stays null, while the
			// remaining fields are still read in order.
			this.userData = new JSONObject(in.readString());
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		this.accountId = in.readInt();
		this.pin = in.readString();
		// Each boolean takes one byte, 1 for true and 0 for false, and any nonzero byte reads back
		// as true.
		this.active = in.readByte() != 0;
		this.customerId = in.readString();
		this.timeZone = in.readString();
		this.utcOffset = in.readInt();
		this.timeStyle = in.readString();
		this.rsdvrServiceEnabled = in.readByte() != 0;
		this.whdvrServiceEnabled = in.readByte() != 0;
		this.ppvServiceEnabled = in.readByte() != 0;
		this.promoChannelServiceEnabled = in.readByte() != 0;
		this.email = in.readString();
		this.username = in.readString();
		this.apiLevel = in.readInt();
		String ndvr = in.readString();
		// A null written for a missing version reads back as a null ndvrVersion rather than a
		// parsed one.
		this.ndvrVersion = ndvr != null ? new VersionNumber(ndvr) : null;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userData.toString());
		dest.writeInt(accountId);
		dest.writeString(pin);
		dest.writeByte((byte)(active ? 1 : 0));
		dest.writeString(customerId);
		dest.writeString(timeZone);
		dest.writeInt(utcOffset);
		dest.writeString(timeStyle);
		dest.writeByte((byte)(rsdvrServiceEnabled ? 1 : 0));
		dest.writeByte((byte)(whdvrServiceEnabled ? 1 : 0));
		dest.writeByte((byte)(ppvServiceEnabled ? 1 : 0));
		dest.writeByte((byte)(promoChannelServiceEnabled ? 1 : 0));
		dest.writeString(email);
		dest.writeString(username);
		dest.writeInt(apiLevel);
		dest.writeString(ndvrVersion != null ? ndvrVersion.toString() : null);
	}
	
	public JSONObject getUserData() {
		return userData;
	}
	
	/**
	 * Package-private setters limit writes to code in this package, while other callers can only
	 * read.
	 */
	void setUserData(JSONObject userData) {
		this.userData = userData;
	}
	
	public int getAccountId() {
		return accountId;
	}
	
	void setAccountId(int accountId) {
		this.accountId = accountId;
	}
	
	public String getPin() {
		return pin;
	}
	
	void setPin(String pin) {
		this.pin = pin;
	}
	
	public boolean isActive() {
		return active;
	}
	
	void setActive(boolean active) {
		this.active = active;
	}
	
	public String getCustomerId() {
		return customerId;
	}
	
	void setCustomerId(String customerId) {
		this.customerId = customerId;
	}
	
	public String getTimeZone() {
		return timeZone;
	}
	
	void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
	
	public int getUtcOffset() {
		return utcOffset;
	}
	
	void setUtcOffset(int utcOffset) {
		this.utcOffset = utcOffset;
	}
	
	public String getTimeStyle() {
		return timeStyle;
	}
	
	void setTimeStyle(String timeStyle) {
		this.timeStyle = timeStyle;
	}
	
	public boolean isRSDVRServiceEnabled() {
		return rsdvrServiceEnabled;
	}
	
	void setRSDVRServiceEnabled(boolean rsdvrServiceEnabled) {
		this.rsdvrServiceEnabled = rsdvrServiceEnabled;
	}
	
	void setNdvrVersion(VersionNumber ndvrVersion) {
		ItvLog.d(TAG, "setNdvrVersion() " + ndvrVersion);
		this.ndvrVersion = ndvrVersion;
	}
	
	public boolean isNdvrQuotaSupported() {
		boolean quotaSupported = false;
		// Quota needs the RSDVR service enabled and an apiLevel of at least 3; otherwise the
		// result is false whatever the version. With apiLevel 2, for example, the result is false.
		if (isRSDVRServiceEnabled() && apiLevel >= REMOTE_SCHEDULER_23) {
			// When a version is known, quota holds only at 2.3 or above, so 2.2 gives false and
			// 2.3 gives true. When no version is known, quota is assumed.
			if (null != ndvrVersion) {
				quotaSupported = ndvrVersion.equalOrGreaterThan(NDVR_23);
			}
			else {
				ItvLog.d(TAG, "ndvrVersion is not provided, assume NDVR quota is enabled");
				quotaSupported = true;
			}
		}
		return quotaSupported;
	}

	public boolean isWHDVRServiceEnabled() {
		return whdvrServiceEnabled;
	}

	void setWHDVRServiceEnabled(boolean whdvrServiceEnabled) {
		this.whdvrServiceEnabled = whdvrServiceEnabled;
	}

	public boolean ispPVServiceEnabled() {
		return ppvServiceEnabled;
	}

	void setPPVServiceEnabled(boolean ppvServiceEnabled) {
		this.ppvServiceEnabled = ppvServiceEnabled;
	}

	public boolean isPromoChannelServiceEnabled() {
		return promoChannelServiceEnabled;
	}

	void setPromoChannelServiceEnabled(boolean promoChannelServiceEnabled) {
		this.promoChannelServiceEnabled = promoChannelServiceEnabled;
	}
	
	public String getEmail() {
		return email;
	}
	
	void setEmail(String email) {
		this.email = email;
	}

	public String getUsername() {
		return username;
	}

	void setUsername(String username) {
		this.username = username;
	}
	
}
