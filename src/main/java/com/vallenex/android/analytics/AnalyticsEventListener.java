/*
 * Declares integer codes grouped by prefix, together with callbacks for tab changes, purchases,
 * searches, playback, trickplay and login or logout. An implementation receives these calls and
 * can pass the codes as event parameter values.
 */
package com.vallenex.android.analytics;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;

public interface AnalyticsEventListener {

	/**
	 * Log level codes, numbered 1 through 5.
	 */
	int LOG_LEVEL_ERROR = 1;
	int LOG_LEVEL_WARNING = 2;
	int LOG_LEVEL_INFO = 3;
	int LOG_LEVEL_FATAL = 4;
	int LOG_LEVEL_DEBUG = 5;

	/**
	 * Trickplay kinds, passed to onTrickplay as its trickplay type.
	 */
	int TRICKPLAY_FF = 1;
	int TRICKPLAY_REW = 2;
	int TRICKPLAY_SKIP = 3;
	int TRICKPLAY_PAUSE = 4;

	/**
	 * Object type codes that identify the kind of content an event refers to.
	 */
	int OBJ_TYPE_LIVE = 1;
	int OBJ_TYPE_PPV = 2;
	int OBJ_TYPE_CUTV = 3;
	int OBJ_TYPE_YUOTUBE = 4;
	int OBJ_TYPE_PICASA = 5;
	int OBJ_TYPE_METACHANNELS = 6;
	int OBJ_TYPE_VOD = 7;
	int OBJ_TYPE_NDVR = 8;
	int OBJ_TYPE_LDVR = 9;
	int OBJ_TYPE_DLNA = 10;
	int OBJ_TYPE_WIDGET = 11;
	int OBJ_TYPE_RESTART_TV = 12;
	int OBJ_TYPE_TRAILER = 13;

	/**
	 * Protocol codes, passed to onStartPlayback as its protocol type.
	 */
	int PROTOCOL_HTTP = 1;
	int PROTOCOL_HLS = 2;
	int PROTOCOL_RTSP = 3;
	int PROTOCOL_DVBT = 4;
	int PROTOCOL_DVBC = 5;
	int PROTOCOL_DVBS = 6;
	int PROTOCOL_DVBS2 = 7;
	int PROTOCOL_ATSC = 8;
	int PROTOCOL_SS = 9;
	int PROTOCOL_DLNA = 10;
	int PROTOCOL_MULTICAST = 11;

	/**
	 * Player status codes, passed to onStopPlayback as its status.
	 */
	int PLAYER_STATUS_EOF = 1;
	int PLAYER_STATUS_USER_COMMAND = 2;

	int SYSTEM_TYPE_CLIENT = 1;
	int SYSTEM_TYPE_SERVER = 2;

	public void onTabEnter(final int tabType);

	public void onTabExit(final int tabType);

	public void onVodPurchase(final Playable purchasedAsset);

	public void onSearch(final int entityType, final String query);

	public void onStartPlayback(final PlayableCopy asset, final CommonInfo sourceInfo, final int protocolType);

	public void onStopPlayback(final PlayableCopy asset, final CommonInfo sourceInfo, final int status, final boolean successPlayBack);

	public void onTrickplay(final Playable playable, final CommonInfo sourceInfo, final int trickplayType, final int speed, final int pos);

	public void onLogin();

	public void onLogout();

}
