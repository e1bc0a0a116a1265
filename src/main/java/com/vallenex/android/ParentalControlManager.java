/*
 * Decides whether content may be shown under parental control from three inputs: user settings
 * parsed from session data, an unlock state changed by PIN, and an adult-content policy fixed at
 * construction. getPermissions switches on an item's type and writes the verdict and an expiry
 * time into the item's own Response. isAdult resolves adult status for programs that leave it
 * unknown by looking at their channel, or at the EPG if the program has no channel.
 * AssetParentalData carries per-item rating data parsed from JSON and passed through Parcels. The
 * manager starts unlocked, so restricted items pass until lock is called, and disable turns lock
 * and unlock into no-ops.
 */
package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ParentalControlManager implements Singleton {
    private static final String TAG = ParentalControlManager.class.getSimpleName();

    private final SessionDataManager sessionDataManager;
	private final boolean mAllowAdultChannels;
	private boolean mParentalUnlocked;
    private boolean mDisabled;
	private UserParentalData userRating;

    public ParentalControlManager(SessionDataManager sessionDataManager, boolean allowAdultChannels) {
		this.sessionDataManager = sessionDataManager;
	    this.mAllowAdultChannels = allowAdultChannels;

        // With default parental control off, blockUnrated is forced false whatever the JSON says.
        userRating = new UserParentalData(sessionDataManager.isDefaultParentalControl(), sessionDataManager.getParentalData());
	    mParentalUnlocked = true;
	    if (!sessionDataManager.isDefaultParentalControl()) {
		    ItvLog.i(TAG, "parental control is disabled");
            disable();
	    }
	}

    @Override
    public Class<? extends Singleton> hashClass() {
        return this.getClass();
    }

    public boolean isNotRatedAllowed() {
		return !userRating.blockUnrated;
	}

    public void disable() {
        this.mDisabled = true;
        this.mParentalUnlocked = true;
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    /**
     * For a null item only unrated blocking and the lock state count, and a new Response is
     * returned. Any other item gets its own Response object overwritten, so a caller holding that
     * object sees the new verdict. An expireTime of -1 means the verdict does not expire.
     */
    public Response getPermissions(ParentallyRestrictedUnit itvObject) {
        boolean allowed;
        long expireTime;

        if (itvObject == null) {
            allowed = !userRating.blockUnrated || mParentalUnlocked;
            expireTime = -1;

            return new Response(allowed, expireTime);
        }

        switch (itvObject.getType()) {
            case TV_SCHEDULE:
                allowed = !itvObject.getRatingData().isRestricted() || mParentalUnlocked;
	            // The adult check applies even when unlocked, unless adult channels are allowed
	            // too; in that case isAdult returns false.
	            allowed = allowed && !isAdult(itvObject);
                // Duration is multiplied by 1000 to match the start time's unit. For example,
                // start 1000000 with duration 1800 gives an expiry of 2800000. A TV_SCHEDULE item
                // that is not a TvProgram gets -1.
                expireTime = itvObject instanceof TvProgram ? ((TvProgram) itvObject).getStartDateTime() + ((TvProgram) itvObject).getDuration() * 1000 : -1;
                break;
            case RECORDING:
                allowed = !itvObject.getRatingData().isRestricted() || mParentalUnlocked;
                allowed = allowed && !isAdult(itvObject);
                expireTime = -1;
                break;
            case TV_CHANNEL:
	            // Channels ignore both rating and lock state; a channel is blocked only when it is
	            // marked adult and adult channels are disallowed.
	            allowed = !(!mAllowAdultChannels && itvObject.getAdult() == ParentallyRestrictedUnit.IS_ADULT);
                expireTime = -1;
                break;
            case BUNDLE:
            case ASSET:
                // These types are judged by the restricted flag and the lock state alone, with no
                // adult check.
                allowed = !itvObject.getRatingData().isRestricted() || mParentalUnlocked;
                expireTime = -1;
                break;
            case MOVIE:
            case EPISODE:
            case SEASON:
                allowed = !itvObject.getRatingData().isRestricted() || mParentalUnlocked;
                expireTime = -1;
                break;
            default:
                // Any other type is always allowed.
                allowed = true;
                expireTime = -1;
        }

        Response response = itvObject.getParentalResponseObject();
        response.allowed = allowed;
        response.expireTime = expireTime;

        return response;
    }

	/**
	 * Returns false whenever adult channels are allowed and the manager is unlocked. Otherwise an
	 * explicit IS_ADULT mark counts, and a TvProgram marked UNKNOWN inherits its channel's mark.
	 * Any other value, or a program whose channel cannot be found, is treated as not adult.
	 */
	public boolean isAdult(ParentallyRestrictedUnit itvObject) {
		boolean isAdultContent = false;

		if (!mAllowAdultChannels || isLocked()) {
			if (itvObject.getAdult() == ParentallyRestrictedUnit.IS_ADULT) {
				isAdultContent = true;
			} else if (itvObject.getAdult() == ParentallyRestrictedUnit.UNKNOWN && itvObject instanceof TvProgram) {
				TvChannel channel = ((TvProgram) itvObject).getChannel();
				if (null == channel) {
					// The EPG lookup by channel id is the fallback for programs that carry no
					// channel object.
					EpgDataManager epgDataManager = ItvSession.getInstance().getEpg();
					if (null != epgDataManager) {
						channel = epgDataManager.getChannelWithId(((TvProgram) itvObject).getChannelId());
					}
				}

				if (null != channel) {
					if (channel.getAdult() == ParentallyRestrictedUnit.IS_ADULT) {
						isAdultContent = true;
					} else {
						isAdultContent = false;
					}
				}
			}
		}

		return isAdultContent;
	}

	/**
	 * When disabled, the PIN is not checked and the result is true. A wrong PIN leaves the state
	 * unchanged, so it still returns true if already unlocked. A null PIN throws
	 * NullPointerException.
	 */
	public boolean unlock(String parentsPIN) {
        if (mDisabled) {
            ItvLog.i(TAG, "disabled");
            return true;
        }

		if (parentsPIN.equals(sessionDataManager.getParentalUnlockString())) {
			mParentalUnlocked = true;
		}

		ItvLog.d(TAG, mParentalUnlocked ? "unlock successful" : "wrong PIN, locked");

		return mParentalUnlocked;
	}

    public void lock() {
        // While disabled, the manager stays unlocked because lock is ignored.
        if (mDisabled) ItvLog.i(TAG, "disabled"); else {
            mParentalUnlocked = false;
            ItvLog.d(TAG, "explicitly locked");
        }
    }

    public boolean isLocked() {
        return !mParentalUnlocked;
    }

    @Override
    public void cleanup() {
        // NTD
    }

    /**
     * This is -1 when the session JSON has no unlockTimeout.
     */
    public int getUnlockTimeout() {
		return userRating.unlockTimeout;
	}

	public boolean isAdultChannelsAllowed() {
		return mAllowAdultChannels;
	}

	public static class UserParentalData {
		private int unlockTimeout;
		private boolean violence;
        private boolean blockUnrated;
		private boolean fantasyViolence;
		private boolean sexRating;
		private boolean language;
		private boolean suggestiveDialog;
		private int tvRating;
		private int movieRating;

        /**
         * jsonObject must be non-null. Missing booleans read as false and missing ints as 0,
         * except blockUnrated, which defaults to true but only takes effect under default parental
         * control.
         */
        protected UserParentalData(boolean parentalControlDefault, JSONObject jsonObject) {
            unlockTimeout = jsonObject.optInt("unlockTimeout", -1);
            violence = jsonObject.optBoolean("violence");
            blockUnrated = parentalControlDefault && jsonObject.optBoolean("blockUnrated", true);
            fantasyViolence = jsonObject.optBoolean("fantasyViolence");
            sexRating = jsonObject.optBoolean("sexRating");
            language = jsonObject.optBoolean("language");
            suggestiveDialog = jsonObject.optBoolean("suggestiveDialog");
            tvRating = jsonObject.optInt("tvRating");
            movieRating = jsonObject.optInt("movieRating");
        }

		@Override
		public String toString() {
            JSONObject object = new JSONObject();
			// If put fails, the warning is logged and whatever was added so far is still printed.
			try {
				object.put("violence", violence);
				object.put("blockUnrated", blockUnrated);
				object.put("fantasyViolence", fantasyViolence);
				object.put("sexRating", sexRating);
				object.put("language", language);
				object.put("suggestiveDialog", suggestiveDialog);
				object.put("tvRating", tvRating);
				object.put("movieRating", movieRating);
				object.put("unlockTimeout", unlockTimeout);
			} catch (JSONException e) {
				ItvLog.w(ParentalControlManager.TAG, "Cannot construct string for user parental data");
        	}
            return "UserParentalData: " + object.toString();
		}
	}

	public static class AssetParentalData implements Parcelable {
		private enum RatingType {
			TV,
			MOVIE,
			CHANNEL_TV,
			CHANNEL_MOVIE
		}

		private boolean violence;
		private boolean fantasyViolence;
		private boolean sexRating;
		private boolean language;
		private boolean suggestiveDialog;
		private boolean restricted;

		private int tvRating;
		private int movieRating;

		private RatingType ratingType = RatingType.MOVIE;

		private String flags = "";
		@SuppressWarnings("FieldCanBeLocal")
		private String rating;

		/**
		 * A null JSON leaves defaults: not restricted, MOVIE type, empty flags and a null rating.
		 * An unknown ratingType name makes valueOf throw IllegalArgumentException.
		 */
		public AssetParentalData(JSONObject jsonObject) {
			if (jsonObject != null) {
				violence = jsonObject.optBoolean("violence");
				fantasyViolence = jsonObject.optBoolean("fantasyViolence");
				sexRating = jsonObject.optBoolean("sexRating");
				language = jsonObject.optBoolean("language");
				suggestiveDialog = jsonObject.optBoolean("suggestiveDialog");
				tvRating = jsonObject.optInt("tvRatingId");
				movieRating = jsonObject.optInt("movieRatingId");
				restricted = jsonObject.optBoolean("restricted", false);
				ratingType = RatingType.valueOf(jsonObject.optString("ratingType", RatingType.MOVIE.toString()));

				// Flags are built only for TV rating types, in the order S, L, V, F, D. For
				// example, sexRating and violence give "SV", and a rating "X" then becomes "X SV".
				if (ratingType == RatingType.TV || ratingType == RatingType.CHANNEL_TV) {
					flags += sexRating ? "S" : "";
					flags += language ? "L" : "";
					flags += violence ? "V" : "";
					flags += fantasyViolence ? "F" : "";
					flags += suggestiveDialog ? "D" : "";
				}

				rating = jsonObject.optString("rating");

				if (hasFlags()) {
					rating += " " + flags;
				}
			}
		}

        /**
         * Reads fields in exactly the order writeToParcel writes them. rating is not in the
         * parcel, so getRating returns null on a copy rebuilt from a Parcel.
         */
        public AssetParentalData(Parcel in) {
            violence = (in.readByte() != 0);
            fantasyViolence = (in.readByte() != 0);
            sexRating = (in.readByte() != 0);
            language = (in.readByte() != 0);
            suggestiveDialog = (in.readByte() != 0);
			restricted = in.readByte() != 0;
            tvRating = in.readInt();
            movieRating = in.readInt();
			flags = in.readString();
	        // The enum is stored by ordinal, so reordering RatingType changes how stored values
	        // decode.
	        ratingType = RatingType.values()[in.readInt()];
        }

        public boolean isRestricted() {
			return restricted;
		}

		public boolean hasFlags() {
			return !flags.equals("");
		}

		public String getFlags() {
			return flags;
		}

		public String getRating() {
			return rating;
		}

		@Override
		public String toString() {
            JSONObject object = new JSONObject();
			try {
				object.put("violence", this.violence);
				object.put("fantasyViolence", this.fantasyViolence);
				object.put("sexRating", this.sexRating);
				object.put("language", this.language);
				object.put("suggestiveDialog", this.suggestiveDialog);
				object.put("tvRating", this.tvRating);
				object.put("movieRating", this.movieRating);
				object.put("restricted", this.restricted);
			} catch (JSONException e) {
				ItvLog.w(ParentalControlManager.TAG, "Cannot construct string for asset parental data");
        	}
            return "AssetParentalData: " + object.toString();
		}

		@Override
        public int describeContents() {
            return 0;
        }

	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
		    dest.writeByte((byte) (violence ? 1 : 0));
		    dest.writeByte((byte) (fantasyViolence ? 1 : 0));
		    dest.writeByte((byte) (sexRating ? 1 : 0));
		    dest.writeByte((byte) (language ? 1 : 0));
		    dest.writeByte((byte) (suggestiveDialog ? 1 : 0));
		    dest.writeByte((byte) (restricted ? 1 : 0));
		    dest.writeInt(tvRating);
		    dest.writeInt(movieRating);
		    dest.writeString(this.flags);
		    dest.writeInt(ratingType.ordinal());
	    }

        public static final Parcelable.Creator<AssetParentalData> CREATOR
            = new Parcelable.Creator<AssetParentalData>() {

            public AssetParentalData createFromParcel(Parcel in) {
                return new AssetParentalData(in);
            }

            public AssetParentalData[] newArray(int size) {
                return new AssetParentalData[size];
            }
        };
    }

    public static class Response implements Parcelable {
        private boolean allowed;
        private long expireTime;

        public Response(boolean allowed, long expireTime) {
            this.allowed = allowed;
            this.expireTime = expireTime;
        }

        public Response(Parcel in) {
            // Reads match writeToParcel's order: one byte for allowed, then the long expiry.
            allowed = in.readByte() != 0;
            expireTime = in.readLong();
        }

        public static final Creator<Response> CREATOR = new Creator<Response>() {
            @Override
            public Response createFromParcel(Parcel in) {
                return new Response(in);
            }

            @Override
            public Response[] newArray(int size) {
                return new Response[size];
            }
        };

        public boolean isAllowed() {
            return allowed;
        }

        public long getExpireTime() {
            return expireTime;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (allowed ? 0x01 : 0x00));
            dest.writeLong(expireTime);
        }
    }
}
