/*
 * Lists remote-control and keyboard keys whose numeric codes are their positions in the
 * declaration, so the order of the constants is the numeric code: adding, removing or reordering
 * one shifts every later code. Codes convert both ways through getKeyCode or getRemoteKey and
 * getByKeyCode. Android key events are mapped only for the two volume keys, and containsKey checks
 * a name against the constants.
 */
package com.vallenex.android.constants;

import android.view.KeyEvent;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("HardCodedStringLiteral")
public enum ItvScreenRemoteKey {
    THINK_KEY_GUIDE,
    THINK_KEY_INFO,
    THINK_KEY_MENU,
    THINK_KEY_EXIT,
    THINK_KEY_PLAY,
    THINK_KEY_STOP,
    THINK_KEY_PAUSE,
    THINK_KEY_REW,
    THINK_KEY_FFWD,
    THINK_KEY_RECORD,
    THINK_KEY_CH_UP,
    THINK_KEY_CH_DOWN,
    THINK_KEY_ENTER,
    THINK_KEY_EPG_FWD_DAY,
    THINK_KEY_EPG_REV_DAY,
    THINK_KEY_EPG_PAGE_FWD,
    THINK_KEY_EPG_PAGE_REV,
    THINK_KEY_SHOW_MESSAGE,
    THINK_KEY_BACK,
    THINK_KEY_LEFT,
    THINK_KEY_UP,
    THINK_KEY_RIGHT,
    THINK_KEY_DOWN,
    THINK_KEY_SELECT,
    THINK_KEY_CHANNEL_JUMP,
    THINK_KEY_STANDBY,
    THINK_KEY_BROWSER_HOME,
    THINK_KEY_PVR,
    THINK_KEY_TV,
    THINK_KEY_VOD,
    THINK_KEY_CALLER_ID,
    THINK_KEY_MOD,
    THINK_KEY_VAULT,
    THINK_KEY_SPECIAL,
    THINK_KEY_USERPROFILE,
    THINK_KEY_TVSEARCH,
    THINK_KEY_LOGOFF,
    THINK_KEY_WEB,
    THINK_KEY_EMAIL,
    THINK_KEY_LIVETV,
    THINK_KEY_CLEAR_ALL,
    THINK_KEY_DONE,
    THINK_KEY_SAP,
    THINK_KEY_FRAME_FORMAT,
    THINK_KEY_KB_GUIDE,
    THINK_KEY_KB_INFO,
    THINK_KEY_KB_MENU,
    THINK_KEY_KB_EXIT,
    THINK_KEY_ZERO,
    THINK_KEY_ONE,
    THINK_KEY_TWO,
    THINK_KEY_THREE,
    THINK_KEY_FOUR,
    THINK_KEY_FIVE,
    THINK_KEY_SIX,
    THINK_KEY_SEVEN,
    THINK_KEY_EIGHT,
    THINK_KEY_NINE,
    THINK_KEY_KB_PLAY,
    THINK_KEY_KB_STOP,
    THINK_KEY_KB_PAUSE,
    THINK_KEY_KB_REW,
    THINK_KEY_KB_FFWD,
    THINK_KEY_KB_RECORD,
    THINK_KEY_KB_CH_UP,
    THINK_KEY_KB_CH_DOWN,
    THINK_KEY_KB_ENTER,
    THINK_KEY_KB_LEFT,
    THINK_KEY_KB_UP,
    THINK_KEY_KB_RIGHT,
    THINK_KEY_KB_DOWN,
    THINK_KEY_KB_SELECT,
    THINK_KEY_KB_EPG_PAGE_FWD,
    THINK_KEY_KB_EPG_PAGE_REV,
    THINK_KEY_KB_SHOW_MESSAGE,
    THINK_KEY_KB_BACK,
    THINK_KEY_KB_CHANNEL_JUMP,
    THINK_KEY_KB_STANDBY,
    THNK_KEY_SOFT_KEYBOARD,
    THINK_KEY_KB_BROWSER_HOME,
    THINK_KEY_KB_MOD,
    THINK_KEY_KB_VAULT,
    THINK_KEY_KB_SPECIAL,
    THINK_KEY_KB_USERPROFILE,
    THINK_KEY_KB_TVSEARCH,
    THINK_KEY_KB_LOGOFF,
    THINK_KEY_KB_WEB,
    THINK_KEY_KB_EMAIL,
    THINK_KEY_RED,
    THINK_KEY_GREEN,
    THINK_KEY_YELLOW,
    THINK_KEY_BLUE,
    THINK_KEY_VOLUME_UP,
    THINK_KEY_VOLUME_DOWN,
    THINK_KEY_VOLUME_MUTE,
    THINK_KEY_KP_CLEAR_ALL,
    THINK_KEY_KP_DONE,
    THINK_KEY_KP_AA,
    THINK_KEY_KP_SYM,
    THINK_KEY_KP_ABC,
    THINK_KEY_IGNORE_1,
    THINK_KEY_IGNORE_2,
    THINK_KEY_IGNORE_3,
    THINK_KEY_IGNORE_4,
    THINK_KEY_IGNORE_5,
    THINK_KEY_KP_LANG;

    /**
     * Linear search that gives the same result as ordinal() for any constant, so THINK_KEY_INFO
     * gives 1; -1 comes back only for a null key.
     */
    public static int getKeyCode(ItvScreenRemoteKey key) {
        for (int i = 0; i < values().length; i++) {
            if (key == values()[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Indexes the array directly, so keyCode must be in 0 to values().length - 1; a negative or
     * larger code throws ArrayIndexOutOfBoundsException rather than returning null.
     */
    public static ItvScreenRemoteKey getByKeyCode(int keyCode) {
        return values()[keyCode];
    }

    /**
     * Every other Android key code yields null, including media and navigation keys that have a
     * matching constant, so callers must handle null.
     */
    public static ItvScreenRemoteKey getByKeyEvent(KeyEvent event) {
        ItvScreenRemoteKey result;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                result = THINK_KEY_VOLUME_DOWN;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                result = THINK_KEY_VOLUME_UP;
                break;
            default:
                result = null;
        }
        return result;
    }

    public int getRemoteKey() {
        return ordinal();
    }

    /**
     * Name set built on the first containsKey call and kept for the life of the class.
     */
    private static Set<String> valuesSet;

    /**
     * Exact, case-sensitive match on constant names, so "THINK_KEY_UP" is true and "think_key_up"
     * is false.
     */
    public static boolean containsKey(String name) {
        if (valuesSet == null) {
            valuesSet = new HashSet<>();
            for (ItvScreenRemoteKey item : values()) {
                valuesSet.add(item.name());
            }
        }
        return valuesSet.contains(name);
    }
}
