/*
 * Static factory for recording-server objects: assets, tasks and channels from JSON, copies of
 * recordings and channels, and the user record. Asset and task parsing follow one path: look up
 * the recorder by the JSON device id, parse the object reflectively, attach the EPG channel when
 * the session has an EPG, then attach the recorder. Any failure along that path is rethrown as a
 * ParseException.
 */
package com.vallenex.android.remotescheduler;

import android.annotation.SuppressLint;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.Recorder;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.VersionNumber;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecFactory
{

	private final static String TAG = "RecFactory";

    static final JSONObject DEFAULT_PARENTAL = new JSONObject();
    static
    {
        try
        {
            // put returns the same JSONObject, so the six false flags chain; put with a boolean
            // declares JSONException, hence the empty catch.
            DEFAULT_PARENTAL.put("violence", false).put("blockUnrated", false).put("fantasyViolence", false).put("sexRating", false).put("suggestiveDialog", false).put("restricted", false);
        }
        catch (JSONException e)
        {
        }
    }

    public static RecAsset createAsset(RecAsset asset)
    {
        return new RecAsset(asset);
    }

    @SuppressLint("SimpleDateFormat")
    public static RecAsset createAsset(JSONObject json, RecordingsDataManager recordingsDataManager) throws ParseException, InstantiationException
    {
        try
        {
            // Assets use the key deviceID with upper-case ID, while tasks use deviceId; optString
            // returns a default rather than throwing when the key is absent.
            Recorder dvr = recordingsDataManager.getDVRById(json.optString("deviceID"));
            RecAsset asset = ItvJSONParser.parse(RecAsset.class, json);
			EpgDataManager epgDataManager = ItvSession.getInstance().getEpg();
			// Without a session EPG the asset keeps the channel that parsing gave it; with one,
			// the channel is replaced by the EPG lookup on the asset's channel id.
			if(epgDataManager != null)
			{
				TvChannel channel = epgDataManager.getChannelWithId(asset.getChannelId());
				asset.setChannel(channel);
			}
            asset.setRecorder(dvr);

            return asset;
        }
        catch (Exception e)
        {
            // Wraps any failure (recorder lookup, parsing or EPG access) with error offset 0 and a
            // message holding the whole JSON and the cause text.
            throw new ParseException("unable to parse " + json.toString() + " thrown " + e.toString(), 0);
        }
    }

    public static RecTask createTask(TvRecording task)
    {
        return new RecTask(task);
    }

    public static RecTask createTask(JSONObject json, RecordingsDataManager recordingsDataManager) throws ParseException
    {
        try
        {
            Recorder dvr = recordingsDataManager.getDVRById(json.optString("deviceId"));
            RecTask task = ItvJSONParser.parse(RecTask.class, json);
			EpgDataManager epgDataManager = ItvSession.getInstance().getEpg();
			if(epgDataManager != null)
			{
				TvChannel channel = epgDataManager.getChannelWithId(task.getChannelId());
				task.setChannel(channel);
			}
            task.setRecorder(dvr);

            return task;
        }
        catch (Exception e)
        {
            throw new ParseException("unable to parse " + json.toString() + " thrown " + e.toString(), 0);
        }
    }

	public static TvChannel createChannel(JSONObject json)
	{
		// Only the four reflective exceptions are caught; each prints its stack trace and the
		// method returns null, so callers must check for null.
		try
		{
			return ItvJSONParser.parse(RecChannel.class, json);
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}

		return null;

	}

	public static TvChannel createChannel(TvChannel channel)
	{
		// Fills all four units that the no-arg constructor leaves null, so every delegating method
		// works; the result equals a RecChannel source because both read the URI from the same
		// common-info unit.
		TvChannel clone = new RecChannel();
		clone.setCommonInfo(channel.getCommonInfoUnit());
		clone.setParentallyRestrictedUnit(channel.getParentallyRestrictedUnit());
		clone.setTvChannelUnit(channel.getTvChannelUnit());
		clone.setPlayableUnit(channel.getPlayableUnit());
		return clone;

	}

	public static RSUser createRSUser(String userJson) throws JSONException
	{
		RSUser clone = new RSUser();
		// Requires a user object and, inside it, customerData; getJSONObject throws JSONException
		// when either is missing, as does getString when serverData has no version.
		JSONObject json = new JSONObject(userJson);
		json = json.getJSONObject("user");
		JSONObject serverData = json.optJSONObject("serverData");
		if(serverData != null)
		{
			// The API level follows the recording server version
			final VersionNumber serverVersion = new VersionNumber(serverData.getString("version"));
			// Checked highest first: for example, version 2.3 or above gives REMOTE_SCHEDULER_23,
			// 2.1 gives REMOTE_SCHEDULER_20 and 1.9 gives REMOTE_SCHEDULER_10.
			if(serverVersion.equalOrGreaterThan(new VersionNumber("2.3")))
				clone.apiLevel = RSUser.REMOTE_SCHEDULER_23;
			else if(serverVersion.equalOrGreaterThan(new VersionNumber("2")))
				clone.apiLevel = RSUser.REMOTE_SCHEDULER_20;
			else
				clone.apiLevel = RSUser.REMOTE_SCHEDULER_10;
			String ndvrVersion = serverData.optString("ndvrVersion", null);
			if(ndvrVersion != null) {
				try {
					clone.setNdvrVersion(new VersionNumber(ndvrVersion));
				} catch (NumberFormatException e) {
					ItvLog.w(TAG, "Error parsing ndvr version", e);
				}
			}
		}
		else
			clone.apiLevel = RSUser.REMOTE_SCHEDULER_10;
		JSONObject customerData = json.getJSONObject("customerData");
		// accountId, email and username come from the user object and the rest from customerData;
		// missing ints default to -1, strings to null and flags to false.
		clone.setAccountId(json.optInt("accountId", -1));
		clone.setPin(customerData.optString("pin", null));
		clone.setActive(customerData.optBoolean("active", false));
		clone.setCustomerId(customerData.optString("customerId", null));
		clone.setTimeZone(customerData.optString("timeZone", null));
		clone.setUtcOffset(customerData.optInt("utcOffset", -1));
		clone.setTimeStyle(customerData.optString("timeStyle", null));
		clone.setRSDVRServiceEnabled(customerData.optBoolean("isRSDVRServiceEnabled", false));
		clone.setWHDVRServiceEnabled(customerData.optBoolean("isWHDVRServiceEnabled", false));
		clone.setPPVServiceEnabled(customerData.optBoolean("isPPVServiceEnabled", false));
		clone.setPromoChannelServiceEnabled(customerData.optBoolean("isPromoChannelServiceEnabled", false));
		clone.setEmail(json.optString("email", null));
		clone.setUsername(json.optString("username", null));
		return clone;

	}

    public static ExtendedRecTask createExtendedRecTask(TvRecording task)
    {
        // Resets the new entry to standalone: not master, not current, not forced single, with its
        // own fresh empty children list.
        ExtendedRecTask clone = new ExtendedRecTask(task);
        clone.setMasterTask(false);
        clone.setCurrentTask(false);
        clone.setForceSingle(false);
        clone.setChildren(new ArrayList<>());
        return clone;
    }

    public static ExtendedRecAsset createExtendedRecAsset(TvRecording asset)
    {
        // Applies the same standalone reset as createExtendedRecTask to an asset.
        ExtendedRecAsset clone = new ExtendedRecAsset(asset);
        clone.setMasterTask(false);
        clone.setCurrentTask(false);
        clone.setForceSingle(false);
        clone.setChildren(new ArrayList<>());
        return clone;
    }
}
