/*
 * Turns app callbacks (login and logout, tab entry and exit, searches, playback start and stop,
 * trickplay and VOD purchases) into analytics JSON events and passes them to the
 * AnalyticsDataManager given at construction. Each callback picks a factory event kind and, for
 * playback, maps the playable's type to a numeric object type id plus its ids. It fills an EnumMap
 * of parameters, builds the JSON with AnalyticsEventFactory and queues it through addEvent. The
 * only shared state, mPlaybackStarted, pairs starts with stops: a start is reported only while no
 * playback is flagged and a stop only while one is, so a stop reaches analytics only after a
 * start. A WrongParameterException from the factory is logged as a warning and that one event is
 * dropped; it is not rethrown.
 */
package com.vallenex.android.itvfusion.devices.shared.interfaces;

import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.analytics.AnalyticsEventFactory;
import com.vallenex.android.analytics.AnalyticsEventFactory.WrongParameterException;
import com.vallenex.android.analytics.AnalyticsEventListener;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.utils.ItvLog;

import java.util.EnumMap;

import org.json.JSONObject;

public final class AnalyticsEventListenerImpl implements AnalyticsEventListener
{
    private static final String TAG = AnalyticsEventListenerImpl.class.getSimpleName();
    // Set on the first start event and cleared on stop, so each playback is reported once
    private        boolean            mPlaybackStarted = false;
    /**
     * Sink for every event this listener builds; set once in the constructor and only reached
     * through addEvent.
     */
    private final AnalyticsDataManager mAnalytics;

    public AnalyticsEventListenerImpl(AnalyticsDataManager analytics)
    {
        mAnalytics = analytics;
    }

    /**
     * Logs the full JSON at debug level before queueing it, so every event sent to analytics also
     * shows up in the debug log.
     */
    private void addEvent(JSONObject event)
    {
        ItvLog.d(TAG, event.toString());
        mAnalytics.addEvent(event);
    }

    /**
     * Sends a parameterless LOGIN event; if the factory rejects it, only a warning is logged and
     * nothing is queued.
     */
    public void onLogin()
    {
        try
        {
            ItvLog.d(TAG, "Adding analytics event LOGIN");
            JSONObject loginEvent = AnalyticsEventFactory.createEvent(AnalyticsEventFactory.Event.LOGIN);
            addEvent(loginEvent);
        }
        catch (WrongParameterException e)
        {
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * The logout callback reports the factory's LOG_OFF event, not an event named LOGOUT.
     */
    public void onLogout()
    {
        try
        {
            ItvLog.d(TAG, "Adding analytics event LOGOUT");
            JSONObject logoutEvent = AnalyticsEventFactory.createEvent(AnalyticsEventFactory.Event.LOG_OFF);
            addEvent(logoutEvent);
        }
        catch (WrongParameterException e)
        {
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * Reports a start only if no start is currently flagged, so repeated start calls without a
     * stop in between produce one event. playable is dereferenced with no null check here, unlike
     * in onStopPlayback, so callers must pass a non-null one.
     */
    @SuppressWarnings("ConstantConditions")
    @Override public void onStartPlayback(PlayableCopy playable, CommonInfo subObject, int playMode)
    {
        if (!mPlaybackStarted)
        {
            AnalyticsEventFactory.Event event = null;
            EnumMap<AnalyticsEventFactory.Param, Object> params
                    = new EnumMap<AnalyticsEventFactory.Param, Object>(
                    AnalyticsEventFactory.Param.class);
            // Log level 3 and protocol type 2 are the same for every start event. objectTypeId -1
            // and objectId null survive only when the switch matches no case, and then event is
            // also still null, so nothing is sent.
            int logLevelId = 3;
            int objectTypeId = -1;
            String objectId = null;
            int protocolTypeId = 2;
            // AnalyticsEventFactory.NULL is the placeholder kept when there is no sub object or it
            // has no id; it is replaced only when both are non-null.
            Object subObjectId = AnalyticsEventFactory.NULL;
            switch (playable.getType())
            {
                case TV_CHANNEL:
                    event = AnalyticsEventFactory.Event.TUNE_IN;
                    objectTypeId = 1;
                    objectId = playable.getAnalyticsObjectId();
                    if (null != subObject && null != subObject.getAnalyticsSubObjectId())
                    {
                        subObjectId = subObject.getAnalyticsSubObjectId();
                    }
                    break;

                case TV_SCHEDULE:
                    event = AnalyticsEventFactory.Event.START_PLAYING;
                    // playMode is an ordinal into MinervaPlayer.PlayMode; an out-of-range value
                    // throws ArrayIndexOutOfBoundsException, which the WrongParameterException
                    // handler below does not catch. Example: passing RESTART_TV.ordinal() gives
                    // object type 12, and any other mode gives 3.
                    if (MinervaPlayer.PlayMode.values()[playMode] == MinervaPlayer.PlayMode.RESTART_TV)
                    {
                        objectTypeId = 12;
                    }
                    else
                    {
                        objectTypeId = 3;
                    }
                    objectId = playable.getAnalyticsObjectId();
                    if (null != subObject && null != subObject.getAnalyticsSubObjectId())
                    {
                        subObjectId = subObject.getAnalyticsSubObjectId();
                    }
                    break;

                case ASSET:
                    event = AnalyticsEventFactory.Event.START_PLAYING;
                    objectTypeId = 7;
                    objectId = playable.getAnalyticsObjectId();
                    if (null != subObject && null != subObject.getAnalyticsSubObjectId())
                    {
                        subObjectId = subObject.getAnalyticsSubObjectId();
                    }
                    break;

                case RECORDING:
                    event = AnalyticsEventFactory.Event.START_PLAYING;
                    // Recordings whose external source type is NETWORK_RECORDING are type 8; any
                    // other source type, including null, falls to 9.
                    if (playable.getExternalSourceType() == ExternalSourceType.NETWORK_RECORDING)
                    {
                        objectTypeId = 8;
                    }
                    else
                    {
                        objectTypeId = 9;
                    }
                    objectId = playable.getAnalyticsObjectId();
                    if (null != subObject && null != subObject.getAnalyticsSubObjectId())
                    {
                        subObjectId = subObject.getAnalyticsSubObjectId();
                    }
                    break;

                // Trailers never read subObject, so their SUB_OBJECT_ID always stays the NULL
                // placeholder.
                case TRAILER:
                    event = AnalyticsEventFactory.Event.START_PLAYING;
                    objectTypeId = 13;
                    objectId = playable.getAnalyticsObjectId();
                    break;
            }
            // Types with no case above leave event null and send nothing, yet the flag below is
            // still set.
            if (event != null)
            {
                ItvLog.d(TAG, "adding " + event.name());
                try
                {
                    params.put(AnalyticsEventFactory.Param.LOG_LEVEL_ID, logLevelId);
                    params.put(AnalyticsEventFactory.Param.OBJECT_TYPE_ID, objectTypeId);
                    params.put(AnalyticsEventFactory.Param.OBJECT_ID, objectId);
                    params.put(AnalyticsEventFactory.Param.SUB_OBJECT_ID, subObjectId);
                    params.put(AnalyticsEventFactory.Param.PROTOCOL_TYPE_ID, protocolTypeId);
                    JSONObject startEvent = AnalyticsEventFactory.createEvent(event, params);
                    addEvent(startEvent);
                }
                catch (WrongParameterException e)
                {
                    ItvLog.w(TAG, e.toString());
                }
            }
            // Set outside the event and try blocks, so a start that failed to build or had an
            // unmapped type still blocks further starts until onStopPlayback clears it.
            mPlaybackStarted = true;
        }
    }

    /**
     * typeOrdinal indexes ItvFragmentType.values(); an out-of-range ordinal throws. Only LIVE_TV
     * and VOD map to an event; any other tab is ignored without logging.
     */
    @Override public void onTabEnter(int typeOrdinal)
    {
        ItvFragmentType type = ItvFragmentType.values()[typeOrdinal];
        AnalyticsEventFactory.Event event = null;
        switch (type)
        {
            case LIVE_TV:
                event = AnalyticsEventFactory.Event.ENTER_EPG;
                break;
            case VOD:
                event = AnalyticsEventFactory.Event.ENTER_WEB_VOD;
                break;
        }
        if (event != null)
        {
            ItvLog.d(TAG, "adding " + event.name());
            try
            {
                JSONObject enterEvent = AnalyticsEventFactory.createEvent(event);
                addEvent(enterEvent);
            }
            catch (WrongParameterException e)
            {
                ItvLog.w(TAG, e.toString());
            }
        }
    }

    /**
     * Like the tab callbacks this takes an ItvFragmentType ordinal, but SEARCH also maps here, to
     * the federated search event. The query string is stored unchanged under EVENT_VLAUE along
     * with log level 3.
     */
    @Override public void onSearch(int ordinal, String query)
    {
        ItvFragmentType type = ItvFragmentType.values()[ordinal];
        AnalyticsEventFactory.Event event = null;
        // Built before the switch, so it is simply discarded when the tab type maps to no event.
        EnumMap<AnalyticsEventFactory.Param, Object> params
                = new EnumMap<AnalyticsEventFactory.Param, Object>(AnalyticsEventFactory.Param.class);
        int logLevelId = 3;
        switch (type)
        {
            case LIVE_TV:
                event = AnalyticsEventFactory.Event.SEARCH_EPG;
                break;
            case VOD:
                event = AnalyticsEventFactory.Event.SEARCH_VOD;
                break;
            case SEARCH:
                event = AnalyticsEventFactory.Event.SEARCH_FEDERATED;
                break;
        }
        if (event != null)
        {
            ItvLog.d(TAG, "adding " + event.name());
            try
            {
                params.put(AnalyticsEventFactory.Param.LOG_LEVEL_ID, logLevelId);
                params.put(AnalyticsEventFactory.Param.EVENT_VLAUE, query);
                JSONObject searchEvent = AnalyticsEventFactory.createEvent(event, params);
                addEvent(searchEvent);
            }
            catch (WrongParameterException e)
            {
                ItvLog.w(TAG, e.toString());
            }
        }
    }

    /**
     * Does nothing for a null playable or when no start is flagged, so a stop without a preceding
     * start, or a second stop, is not reported.
     */
    @Override
    public void onStopPlayback(PlayableCopy playable, CommonInfo subObject, int playMode, boolean finishedPlayback)
    {
        if (playable != null && mPlaybackStarted)
        {
            AnalyticsEventFactory.Event event = null;
            EnumMap<AnalyticsEventFactory.Param, Object> params
                    = new EnumMap<AnalyticsEventFactory.Param, Object>(AnalyticsEventFactory.Param.class);
            int logLevelId = 3;
            int objectTypeId = -1;
            String objectId = null;
            int protocolTypeId = 2;
            Object subObjectId = AnalyticsEventFactory.NULL;
            // Both stay as NULL placeholders for live channels, which report neither a player
            // status nor a position. For every other type they are filled in below.
            Object playerStatusId = AnalyticsEventFactory.NULL;
            Object duration = AnalyticsEventFactory.NULL;
            switch (playable.getType())
            {
                case TV_CHANNEL:
                    event = AnalyticsEventFactory.Event.TUNE_OUT;
                    objectTypeId = 1;
                    objectId = playable.getAnalyticsObjectId();
                    if (null != subObject && null != subObject.getAnalyticsSubObjectId())
                    {
                        subObjectId = subObject.getAnalyticsSubObjectId();
                    }
                    // Live channels report how long they were watched via getPlaybackDuration,
                    // while the other types report the current position under the same DURATION
                    // key.
                    duration = playable.getPlaybackDuration();
                    break;

                case TV_SCHEDULE:
                    event = AnalyticsEventFactory.Event.STOP_PLAYING;
                    if (MinervaPlayer.PlayMode.values()[playMode] == MinervaPlayer.PlayMode.RESTART_TV)
                    {
                        objectTypeId = 12;
                    }
                    else
                    {
                        objectTypeId = 3;
                    }
                    objectId = playable.getAnalyticsObjectId();
                    if (null != subObject && null != subObject.getAnalyticsSubObjectId())
                    {
                        subObjectId = subObject.getAnalyticsSubObjectId();
                    }
                    duration = playable.getPosition();
                    // Status 1 means the caller said playback finished and 2 that it stopped
                    // early. Example: a VOD asset stopped midway with finishedPlayback false sends
                    // PLAYER_STATUS_ID 2 and its position as DURATION.
                    playerStatusId = finishedPlayback ? 1 : 2;
                    break;

                case ASSET:
                    event = AnalyticsEventFactory.Event.STOP_PLAYING;
                    objectTypeId = 7;
                    objectId = playable.getAnalyticsObjectId();
                    if (null != subObject && null != subObject.getAnalyticsSubObjectId())
                    {
                        subObjectId = subObject.getAnalyticsSubObjectId();
                    }
                    duration = playable.getPosition();
                    playerStatusId = finishedPlayback ? 1 : 2;
                    break;

                case RECORDING:
                    event = AnalyticsEventFactory.Event.STOP_PLAYING;
                    if (playable.getExternalSourceType() == ExternalSourceType.NETWORK_RECORDING)
                    {
                        objectTypeId = 8;
                    }
                    else
                    {
                        objectTypeId = 9;
                    }
                    objectId = playable.getAnalyticsObjectId();
                    if (null != subObject && null != subObject.getAnalyticsSubObjectId())
                    {
                        subObjectId = subObject.getAnalyticsSubObjectId();
                    }
                    duration = playable.getPosition();
                    playerStatusId = finishedPlayback ? 1 : 2;
                    break;

                case TRAILER:
                    event = AnalyticsEventFactory.Event.STOP_PLAYING;
                    objectTypeId = 13;
                    objectId = playable.getAnalyticsObjectId();
                    duration = playable.getPosition();
                    playerStatusId = finishedPlayback ? 1 : 2;
                    break;
            }
            // Unlike the start event, this map also carries PLAYER_STATUS_ID and DURATION, which
            // are sent even when they are still the NULL placeholder.
            if (event != null)
            {
                ItvLog.d(TAG, "adding " + event.name());
                try
                {
                    params.put(AnalyticsEventFactory.Param.LOG_LEVEL_ID, logLevelId);
                    params.put(AnalyticsEventFactory.Param.OBJECT_TYPE_ID, objectTypeId);
                    params.put(AnalyticsEventFactory.Param.OBJECT_ID, objectId);
                    params.put(AnalyticsEventFactory.Param.PROTOCOL_TYPE_ID, protocolTypeId);
                    params.put(AnalyticsEventFactory.Param.SUB_OBJECT_ID, subObjectId);
                    params.put(AnalyticsEventFactory.Param.PLAYER_STATUS_ID, playerStatusId);
                    params.put(AnalyticsEventFactory.Param.DURATION, duration);
                    JSONObject stopPlayingEvent = AnalyticsEventFactory.createEvent(event, params);
                    addEvent(stopPlayingEvent);
                }
                catch (WrongParameterException e)
                {
                    ItvLog.w(TAG, e.toString());
                }
            }
            // Cleared even when the stop event could not be built, so the next start is reported
            // again.
            mPlaybackStarted = false;
        }
    }

    /**
     * Mirrors onTabEnter with the exit events; only LIVE_TV and VOD are reported, and a bad
     * ordinal throws.
     */
    @Override public void onTabExit(int typeOrdinal)
    {
        ItvFragmentType type = ItvFragmentType.values()[typeOrdinal];
        AnalyticsEventFactory.Event event = null;
        switch (type)
        {
            case LIVE_TV:
                event = AnalyticsEventFactory.Event.EXIT_EPG;
                break;
            case VOD:
                event = AnalyticsEventFactory.Event.EXIT_WEB_VOD;
                break;
        }
        if (event != null)
        {
            ItvLog.d(TAG, "adding " + event.name());
            try
            {
                JSONObject exitEvent = AnalyticsEventFactory.createEvent(event);
                addEvent(exitEvent);
            }
            catch (WrongParameterException e)
            {
                ItvLog.w(TAG, e.toString());
            }
        }
    }

    /**
     * Independent of mPlaybackStarted: every non-null playable with a mapped type produces an
     * event, even outside a reported start/stop pair. Live channels send LIVE_TRICKPLAY and every
     * other mapped type sends ASSET_TRICKPLAY.
     */
    @Override public void onTrickplay(Playable playable, CommonInfo subObject, int playMode, int trickplayType,
            int trickplayDuration)
    {
        if (playable != null)
        {
            AnalyticsEventFactory.Event event = null;
            EnumMap<AnalyticsEventFactory.Param, Object> params
                    = new EnumMap<AnalyticsEventFactory.Param, Object>(AnalyticsEventFactory.Param.class);
            int logLevelId = 3;
            int objectTypeId = -1;
            String objectId = null;
            int protocolTypeId = 2;
            Object subObjectId = AnalyticsEventFactory.NULL;
            switch (playable.getType())
            {
                case TV_CHANNEL:
                    event = AnalyticsEventFactory.Event.LIVE_TRICKPLAY;
                    objectTypeId = 1;
                    objectId = playable.getAnalyticsObjectId();
                    if (null != subObject && null != subObject.getAnalyticsSubObjectId())
                    {
                        subObjectId = subObject.getAnalyticsSubObjectId();
                    }
                    // For live channels the caller's trickplayDuration is kept as given.
                    break;

                case TV_SCHEDULE:
                    event = AnalyticsEventFactory.Event.ASSET_TRICKPLAY;
                    if (MinervaPlayer.PlayMode.values()[playMode] == MinervaPlayer.PlayMode.RESTART_TV)
                    {
                        objectTypeId = 12;
                    }
                    else
                    {
                        objectTypeId = 3;
                    }
                    objectId = playable.getAnalyticsObjectId();
                    // For every non-channel type the caller's trickplayDuration parameter is
                    // overwritten with the current playback position, so DURATION carries that
                    // position instead. Example: a caller passing 5 while the asset is at 120
                    // sends DURATION 120.
                    trickplayDuration = playable.getPosition();
                    if (null != subObject && null != subObject.getAnalyticsSubObjectId())
                    {
                        subObjectId = subObject.getAnalyticsSubObjectId();
                    }
                    break;

                case ASSET:
                    event = AnalyticsEventFactory.Event.ASSET_TRICKPLAY;
                    objectTypeId = 7;
                    objectId = playable.getAnalyticsObjectId();
                    trickplayDuration = playable.getPosition();
                    if (null != subObject && null != subObject.getAnalyticsSubObjectId())
                    {
                        subObjectId = subObject.getAnalyticsSubObjectId();
                    }
                    break;

                case RECORDING:
                    event = AnalyticsEventFactory.Event.ASSET_TRICKPLAY;
                    if (playable.getExternalSourceType() == ExternalSourceType.NETWORK_RECORDING)
                    {
                        objectTypeId = 8;
                    }
                    else
                    {
                        objectTypeId = 9;
                    }
                    objectId = playable.getAnalyticsObjectId();
                    trickplayDuration = playable.getPosition();
                    if (null != subObject && null != subObject.getAnalyticsSubObjectId())
                    {
                        subObjectId = subObject.getAnalyticsSubObjectId();
                    }
                    break;

                // As in the other playback events, trailers skip the sub object, so SUB_OBJECT_ID
                // stays the NULL placeholder.
                case TRAILER:
                    event = AnalyticsEventFactory.Event.ASSET_TRICKPLAY;
                    objectTypeId = 13;
                    objectId = playable.getAnalyticsObjectId();
                    trickplayDuration = playable.getPosition();
                    break;
            }
            if (event != null)
            {
                ItvLog.d(TAG, "adding " + event.name());
                try
                {
                    params.put(AnalyticsEventFactory.Param.LOG_LEVEL_ID, logLevelId);
                    params.put(AnalyticsEventFactory.Param.OBJECT_TYPE_ID, objectTypeId);
                    params.put(AnalyticsEventFactory.Param.OBJECT_ID, objectId);
                    params.put(AnalyticsEventFactory.Param.PROTOCOL_TYPE_ID, protocolTypeId);
                    params.put(AnalyticsEventFactory.Param.SUB_OBJECT_ID, subObjectId);
                    params.put(AnalyticsEventFactory.Param.DURATION, trickplayDuration);
                    // trickplayType is passed through exactly as the caller gave it; nothing here
                    // checks its range.
                    params.put(AnalyticsEventFactory.Param.TRICKPLAY_TYPE, trickplayType);
                    JSONObject assetTrickplayEvent = AnalyticsEventFactory.createEvent(event, params);
                    addEvent(assetTrickplayEvent);
                }
                catch (WrongParameterException e)
                {
                    ItvLog.w(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Ignores a null asset and any asset that is neither a VodBundle nor a VodAsset. In both
     * branches the asset is cast to Purchasable for its price, so it must implement that
     * interface; a ClassCastException is not caught here.
     */
    @Override
    public void onVodPurchase(Playable asset)
    {
        if(asset != null)
        {
            try
            {
                // VodBundle is tested first, so an object that is both a VodBundle and a VodAsset
                // is reported as a bundle purchase.
                if (asset instanceof VodBundle)
                {
                    ItvLog.d(TAG, "Adding analytics event PURCHASE VOD BUNDLE");
                    EnumMap<AnalyticsEventFactory.Param, Object> params
                            = new EnumMap<AnalyticsEventFactory.Param, Object>(AnalyticsEventFactory.Param.class);
                    params.put(AnalyticsEventFactory.Param.LOG_LEVEL_ID, 3);
                    // Bundles use object type 14 and include a sub-object id, but no protocol
                    // type.
                    params.put(AnalyticsEventFactory.Param.OBJECT_TYPE_ID, 14);
                    params.put(AnalyticsEventFactory.Param.OBJECT_ID, asset.getAnalyticsObjectId());
                    params.put(AnalyticsEventFactory.Param.SUB_OBJECT_ID, asset.getAnalyticsSubObjectId());
                    params.put(AnalyticsEventFactory.Param.EVENT_VLAUE, ((Purchasable)asset).getPrice());
                    JSONObject purchaseVodBundle = AnalyticsEventFactory.createEvent(AnalyticsEventFactory.Event.PURCHASE_VOD_BUNDLE, params);
                    addEvent(purchaseVodBundle);
                }
                else if (asset instanceof VodAsset)
                {
                    ItvLog.d(TAG, "Adding analytics event PURCHASE VOD ASSET");
                    EnumMap<AnalyticsEventFactory.Param, Object> params
                            = new EnumMap<AnalyticsEventFactory.Param, Object>(AnalyticsEventFactory.Param.class);
                    params.put(AnalyticsEventFactory.Param.LOG_LEVEL_ID, 3);
                    // Single assets reuse object type 7, the same as ASSET playback, and carry no
                    // sub-object id.
                    params.put(AnalyticsEventFactory.Param.OBJECT_TYPE_ID, 7);
                    params.put(AnalyticsEventFactory.Param.OBJECT_ID, asset.getAnalyticsObjectId());
                    // Protocol type 2 is used when the asset reports itself technically playable
                    // and 3 otherwise, unlike playback events, where it is fixed at 2.
                    params.put(AnalyticsEventFactory.Param.PROTOCOL_TYPE_ID, asset.isTechnicallyPlayable() ? 2 : 3);
                    params.put(AnalyticsEventFactory.Param.EVENT_VLAUE, ((Purchasable)asset).getPrice());
                    JSONObject purchaseVodAsset = AnalyticsEventFactory.createEvent(AnalyticsEventFactory.Event.PURCHASE_VOD, params);
                    addEvent(purchaseVodAsset);
                }
            }
            catch(WrongParameterException e)
            {
                ItvLog.w(TAG, e.toString());
            }
        }
    }
}
