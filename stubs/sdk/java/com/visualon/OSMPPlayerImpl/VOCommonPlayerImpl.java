// Stand-in for VisualOn OSMP+ VOCommonPlayerImpl: a renderer stand-in that keeps the app's settings and fails its licence check.
package com.visualon.OSMPPlayerImpl;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.visualon.OSMPPlayer.VOCommonPlayer;
import com.visualon.OSMPPlayer.VOCommonPlayerListener;
import com.visualon.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.visualon.OSMPPlayer.VOOSMPInitParam;
import com.visualon.OSMPPlayer.VOOSMPOpenParam;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_ASPECT_RATIO;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_MODULE_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.visualon.OSMPPlayer.VOOSMPVerificationInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what the app sets and answers from it; decodes and draws nothing.
 * <p>
 * The licence check stays in force: the stand-in cannot verify the licence content or the
 * pre-agreed key it is handed (it decodes neither), so every open ends, asynchronously, in
 * VO_OSMP_CB_LICENSE_FAIL (param1 = VO_OSMP_ERR_LICENSE). No source ever becomes playable, so
 * start, pause, seeking and track selection answer VO_OSMP_ERR_STATUS and positions, durations
 * and track counts are 0.
 * <p>
 * Events are delivered on the main thread; stop, close, open and destroy drop any event not yet
 * delivered. open() detaches any earlier source itself; close() detaches it, stop() leaves it.
 * <p>
 * Every URL opened on any player is kept in order (openedUrls()), so a test sees what the app
 * handed the SDK. The refusal comes at once unless licenceCheckMillis is set: then it comes that
 * long (on the main looper's clock) after open, as a licence check that takes time would.
 */
public class VOCommonPlayerImpl implements VOCommonPlayer {

    private static final List<String> OPENED = new ArrayList<String>();

    /** How long the licence check takes before it refuses; 0 refuses at once. */
    public static volatile long licenceCheckMillis;

    /** The URLs opened so far, on any player, oldest first. */
    public static List<String> openedUrls() {
        synchronized (OPENED) {
            return new ArrayList<String>(OPENED);
        }
    }

    private enum State {
        /** Created; init not called yet. */
        NEW,
        /** Initialised; a source is attached while {@code url} is set. */
        READY,
        DESTROYED
    }

    private static final VOOSMPAssetProperty NO_PROPERTIES = new VOOSMPAssetProperty() {
        @Override
        public int getPropertyCount() {
            return 0;
        }

        @Override
        public Object getValue(int index) {
            return null;
        }
    };

    private static final VOOSMPAssetIndex NOTHING_PLAYING = new VOOSMPAssetIndex() {
        @Override
        public int getAudioIndex() {
            return -1;
        }

        @Override
        public int getSubtitleIndex() {
            return -1;
        }
    };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private State state = State.NEW;
    private VOCommonPlayerListener listener;

    // What the app has set.
    private VO_OSMP_PLAYER_ENGINE engine;
    private VOOSMPInitParam initParam;
    private View view;
    private int viewWidth;
    private int viewHeight;
    private VO_OSMP_ASPECT_RATIO aspectRatio = VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_AUTO;
    private boolean deblock = true;
    private String capabilityFile;
    private String drmLibName;
    private String drmApiName;
    private String drmFilePath;
    private String drmUniqueId;
    private VOOSMPVerificationInfo drmVerificationInfo;
    private byte[] licenseContent;
    private String preAgreedLicense;
    private int initialBitrate;
    private int initialBufferingMs;
    private int playbackBufferingMs;
    private int maxBufferingMs;
    private String[] preferredAudio;
    private String[] preferredSubtitles;
    private boolean subtitlesEnabled;

    // The source.
    private String url;
    private VOOSMPOpenParam openParam;

    public VOCommonPlayerImpl() {
    }

    /** ERR_STATUS before init or after destroy, else ERR_ARGUMENT unless {@code argumentOk}. */
    private VO_OSMP_RETURN_CODE check(boolean argumentOk) {
        if (state == State.NEW || state == State.DESTROYED) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        return argumentOk ? VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE : VO_OSMP_RETURN_CODE.VO_OSMP_ERR_ARGUMENT;
    }

    private static boolean ok(VO_OSMP_RETURN_CODE code) {
        return code == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    private void post(final VO_OSMP_CB_EVENT_ID id, final int param1, final int param2, long delayMillis) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVOEvent(id, param1, param2, null);
                }
            }
        }, delayMillis);
    }

    private void dropPendingEvents() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public VO_OSMP_RETURN_CODE init(VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam param) {
        if (state != State.NEW) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        if (engine == null || param == null) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_ARGUMENT;
        }
        this.engine = engine;
        this.initParam = param;
        state = State.READY;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE destroy() {
        if (state == State.DESTROYED) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        dropPendingEvents();
        listener = null;
        view = null;
        url = null;
        openParam = null;
        state = State.DESTROYED;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    // Settings

    @Override
    public VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener) {
        VO_OSMP_RETURN_CODE rc = check(true);
        if (ok(rc)) {
            this.listener = listener;
        }
        return rc;
    }

    /** {@code null} detaches the player from its view. */
    @Override
    public VO_OSMP_RETURN_CODE setView(View view) {
        VO_OSMP_RETURN_CODE rc = check(true);
        if (ok(rc)) {
            this.view = view;
        }
        return rc;
    }

    @Override
    public VO_OSMP_RETURN_CODE setViewSize(int width, int height) {
        VO_OSMP_RETURN_CODE rc = check(width >= 0 && height >= 0);
        if (ok(rc)) {
            viewWidth = width;
            viewHeight = height;
        }
        return rc;
    }

    @Override
    public VO_OSMP_RETURN_CODE setSurfaceChangeFinished() {
        return check(true);
    }

    @Override
    public VO_OSMP_RETURN_CODE setVideoAspectRatio(VO_OSMP_ASPECT_RATIO ratio) {
        VO_OSMP_RETURN_CODE rc = check(ratio != null);
        if (ok(rc)) {
            aspectRatio = ratio;
        }
        return rc;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableDeblock(boolean enable) {
        VO_OSMP_RETURN_CODE rc = check(true);
        if (ok(rc)) {
            deblock = enable;
        }
        return rc;
    }

    /** Fails with ERR_ARGUMENT when the file does not exist. */
    @Override
    public VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String path) {
        VO_OSMP_RETURN_CODE rc = check(path != null && new File(path).isFile());
        if (ok(rc)) {
            capabilityFile = path;
        }
        return rc;
    }

    /** Records the names; the stand-in loads no DRM library. */
    @Override
    public VO_OSMP_RETURN_CODE setDRMLibrary(String libName, String apiName) {
        VO_OSMP_RETURN_CODE rc = check(libName != null && apiName != null);
        if (ok(rc)) {
            drmLibName = libName;
            drmApiName = apiName;
        }
        return rc;
    }

    @Override
    public VO_OSMP_RETURN_CODE setDRMFilePath(String path) {
        VO_OSMP_RETURN_CODE rc = check(path != null);
        if (ok(rc)) {
            drmFilePath = path;
        }
        return rc;
    }

    @Override
    public VO_OSMP_RETURN_CODE setDRMUniqueIdentifier(String id) {
        VO_OSMP_RETURN_CODE rc = check(id != null);
        if (ok(rc)) {
            drmUniqueId = id;
        }
        return rc;
    }

    @Override
    public VO_OSMP_RETURN_CODE setDRMVerificationInfo(VOOSMPVerificationInfo info) {
        VO_OSMP_RETURN_CODE rc = check(info != null);
        if (ok(rc)) {
            drmVerificationInfo = info;
        }
        return rc;
    }

    /** Kept as given; never decoded or verified. */
    @Override
    public VO_OSMP_RETURN_CODE setLicenseContent(byte[] content) {
        VO_OSMP_RETURN_CODE rc = check(content != null);
        if (ok(rc)) {
            licenseContent = content.clone();
        }
        return rc;
    }

    /** Kept as given; never decoded or verified. */
    @Override
    public VO_OSMP_RETURN_CODE setPreAgreedLicense(String key) {
        VO_OSMP_RETURN_CODE rc = check(key != null);
        if (ok(rc)) {
            preAgreedLicense = key;
        }
        return rc;
    }

    @Override
    public VO_OSMP_RETURN_CODE setInitialBitrate(int bitrate) {
        VO_OSMP_RETURN_CODE rc = check(bitrate >= 0);
        if (ok(rc)) {
            initialBitrate = bitrate;
        }
        return rc;
    }

    @Override
    public VO_OSMP_RETURN_CODE setInitialBufferingTime(int ms) {
        VO_OSMP_RETURN_CODE rc = check(ms >= 0);
        if (ok(rc)) {
            initialBufferingMs = ms;
        }
        return rc;
    }

    @Override
    public VO_OSMP_RETURN_CODE setPlaybackBufferingTime(int ms) {
        VO_OSMP_RETURN_CODE rc = check(ms >= 0);
        if (ok(rc)) {
            playbackBufferingMs = ms;
        }
        return rc;
    }

    @Override
    public VO_OSMP_RETURN_CODE setMaxBufferingTime(int ms) {
        VO_OSMP_RETURN_CODE rc = check(ms >= 0);
        if (ok(rc)) {
            maxBufferingMs = ms;
        }
        return rc;
    }

    @Override
    public VO_OSMP_RETURN_CODE setPreferredAudioLanguage(String[] languages) {
        VO_OSMP_RETURN_CODE rc = check(languages != null);
        if (ok(rc)) {
            preferredAudio = languages.clone();
        }
        return rc;
    }

    @Override
    public VO_OSMP_RETURN_CODE setPreferredSubtitleLanguage(String[] languages) {
        VO_OSMP_RETURN_CODE rc = check(languages != null);
        if (ok(rc)) {
            preferredSubtitles = languages.clone();
        }
        return rc;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableSubtitle(boolean enable) {
        VO_OSMP_RETURN_CODE rc = check(true);
        if (ok(rc)) {
            subtitlesEnabled = enable;
        }
        return rc;
    }

    // Playback

    /**
     * Attaches the source (detaching any earlier one) and returns ERR_NONE; the licence check then
     * fails and VO_OSMP_CB_LICENSE_FAIL is posted. No VO_OSMP_SRC_CB_OPEN_FINISHED follows.
     */
    @Override
    public VO_OSMP_RETURN_CODE open(String url, VO_OSMP_SRC_FLAG flag, VO_OSMP_SRC_FORMAT format,
                                    VOOSMPOpenParam param) {
        VO_OSMP_RETURN_CODE rc = check(url != null && !url.isEmpty() && flag != null && format != null);
        if (!ok(rc)) {
            return rc;
        }
        dropPendingEvents();
        this.url = url;
        this.openParam = param;
        synchronized (OPENED) {
            OPENED.add(url);
        }
        post(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_LICENSE_FAIL, VO_OSMP_RETURN_CODE.VO_OSMP_ERR_LICENSE.getValue(), 0,
                licenceCheckMillis);
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /** Nothing can play without a licence. */
    @Override
    public VO_OSMP_RETURN_CODE start() {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
    }

    /** Nothing plays, so nothing pauses. */
    @Override
    public VO_OSMP_RETURN_CODE pause() {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
    }

    @Override
    public VO_OSMP_RETURN_CODE stop() {
        VO_OSMP_RETURN_CODE rc = check(true);
        if (ok(rc)) {
            dropPendingEvents();
        }
        return rc;
    }

    @Override
    public VO_OSMP_RETURN_CODE close() {
        VO_OSMP_RETURN_CODE rc = check(true);
        if (ok(rc)) {
            dropPendingEvents();
            url = null;
            openParam = null;
        }
        return rc;
    }

    /** No source is ever seekable here. */
    @Override
    public long setPosition(long ms) {
        return -1;
    }

    // Queries: no source ever becomes playable, so there is no position, range or duration.

    @Override
    public long getPosition() {
        return 0;
    }

    @Override
    public long getMinPosition() {
        return 0;
    }

    @Override
    public long getMaxPosition() {
        return 0;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public boolean isLiveStreaming() {
        return false;
    }

    @Override
    public String getVersion(VO_OSMP_MODULE_TYPE module) {
        if (module == null) {
            return null;
        }
        switch (module) {
            case VO_OSMP_MODULE_TYPE_SDK:
                return "stand-in, not the OSMP+ SDK";
            case VO_OSMP_MODULE_TYPE_DRM_VENDOR_A:
                return "stand-in, no DRM module";
            default:
                return null;
        }
    }

    // Tracks: no source plays, so there are none.

    @Override
    public int getAudioCount() {
        return 0;
    }

    @Override
    public int getSubtitleCount() {
        return 0;
    }

    @Override
    public VOOSMPAssetProperty getAudioProperty(int index) {
        return NO_PROPERTIES;
    }

    @Override
    public VOOSMPAssetProperty getSubtitleProperty(int index) {
        return NO_PROPERTIES;
    }

    @Override
    public VOOSMPAssetIndex getPlayingAsset() {
        return NOTHING_PLAYING;
    }

    @Override
    public VO_OSMP_RETURN_CODE selectAudio(int index) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
    }

    @Override
    public VO_OSMP_RETURN_CODE selectSubtitle(int index) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
    }

    @Override
    public VO_OSMP_RETURN_CODE commitSelection() {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
    }
}
