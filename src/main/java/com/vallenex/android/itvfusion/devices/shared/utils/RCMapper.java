package com.vallenex.android.itvfusion.devices.shared.utils;

import android.content.Context;
import android.support.annotation.StringRes;

import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * An instance of this class provides mapping between the {@link RemoteControlLayout.RCListener.Keys} keys and the {@link
 * ItvScreenRemoteKey} that we need to emit.
 */
public class RCMapper {

    /**
     * Application context used to resolve the string resources
     */
    private Context mContext;

    /**
     * String resources whose entry names and values define the Remote Control Keys Mapping
     */
    private
    @StringRes
    int[] remoteControlResMapper = new int[]{
            R.string.RED,
            R.string.GREEN,
            R.string.YELLOW,
            R.string.BLUE,
            R.string.CH_SWITCH,
            R.string.MUTE,
            R.string.REC,
            R.string.STOP,
            R.string.MENU,
            R.string.EPG,
            R.string.EXIT,
            R.string.KEYBOARD,
            R.string.DOUBLE_TAP,
            R.string.LONG_PRESS,
            R.string.DOWN,
            R.string.LEFT,
            R.string.RIGHT,
            R.string.UP,
            R.string.CENTER,
            R.string.PG_DOWN,
            R.string.PG_UP,
            R.string.VOLUME_DOWN,
            R.string.VOLUME_UP,
            R.string.SCROLL_DOWN,
            R.string.SCROLL_LEFT,
            R.string.SCROLL_RIGHT,
            R.string.SCROLL_UP,
            R.string.PINCH_IN,
            R.string.PINCH_OUT,
            R.string.KEY_DELETE,
            R.string.KEY_ENTER,
            R.string.KEY_NINE,
            R.string.KEY_EIGHT,
            R.string.KEY_SEVEN,
            R.string.KEY_SIX,
            R.string.KEY_FIVE,
            R.string.KEY_FOUR,
            R.string.KEY_THREE,
            R.string.KEY_TWO,
            R.string.KEY_ONE,
            R.string.KEY_ZERO,
    };


    /**
     * The map that holds the constant values for each of the {@link RemoteControlLayout.RCListener.Keys}
     */
    private final Map<RemoteControlLayout.RCListener.Keys, ItvScreenRemoteKey> remoteControllerKeysMap;


    /***
     * Simple constructor
     * @param context a context; its application context is kept
     */
    public RCMapper(Context context) {

        // Only the application context is held, so the passed context is not kept alive by this
        // mapper.
        mContext = context.getApplicationContext();
        remoteControllerKeysMap = new HashMap<>();
        // The map is filled once. Any Keys value not listed in remoteControlResMapper maps to
        // null.
        initMapper();

    }


    /**
     * Fills the RC key map
     */
    private void initMapper() {

        // Each resource gives both sides: its entry name names the Keys constant, and its string
        // value names the ItvScreenRemoteKey. A repeated entry name overwrites the earlier
        // mapping.
        for (@StringRes int stringRes : remoteControlResMapper) {
            remoteControllerKeysMap.put(getKeyFromRes(stringRes), getRemoteKeyFromResource(stringRes));
        }
    }


    /***
     * Map the {@link RemoteControlLayout.RCListener.Keys} to the corresponding {@link ItvScreenRemoteKey}
     * @param key the {@link RemoteControlLayout.RCListener.Keys} we use to map
     * @return the corresponding {@link com.vallenex.android.constants.ItvScreenRemoteKey} of the key
     */
    public ItvScreenRemoteKey getRemoteKey(final RemoteControlLayout.RCListener.Keys key) {
        // Returns null for an unlisted key, or for one whose string value is not a known
        // ItvScreenRemoteKey.
        return remoteControllerKeysMap.get(key);
    }


    /**
     * Similar to {@link RCMapper#getKeyFromRes(int)} but fetches us the {@link ItvScreenRemoteKey}
     *
     * @param stringRes the resource we use to map {@link ItvScreenRemoteKey}
     * @return the corresponding {@link ItvScreenRemoteKey}
     */
    private ItvScreenRemoteKey getRemoteKeyFromResource(@StringRes int stringRes) {
        String name = mContext.getString(stringRes);
        // An unknown name yields null instead of letting valueOf throw.
        return ItvScreenRemoteKey.containsKey(name) ? ItvScreenRemoteKey.valueOf(name) : null;
    }


    /**
     * Maps the {@link StringRes} to the {@link RemoteControlLayout.RCListener.Keys} by its entry name
     *
     * @param stringRes the resource we use to map {@link RemoteControlLayout.RCListener.Keys}
     * @return the corresponding {@link RemoteControlLayout.RCListener.Keys} for the given {@link StringRes}
     */
    private RemoteControlLayout.RCListener.Keys getKeyFromRes(@StringRes int stringRes) {
        String name = mContext.getResources().getResourceEntryName(stringRes);
        // The entry name must match a Keys constant exactly. Otherwise valueOf throws
        // IllegalArgumentException and construction fails.
        return RemoteControlLayout.RCListener.Keys.valueOf(name);
    }

}
