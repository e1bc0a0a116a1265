/*
 * Stand-in for a customer's set-top box as the multiscreen relay sees it: a plain device (one per
 * customer, settopbox.json) that answers the protocol 2.0 commands the app's JSONMessageFactory
 * writes, in the form the app's StbManager reads:
 *  - PullContent: a PushContent of what it shows (URI, ContentType, Position, the pull's RandomNum);
 *    in standby a Notification STANDBY (1);
 *  - PushContent: switches to that content when the back office (or, for PERSONAL_RECORDING, the
 *    remote scheduler) knows it for the customer's primary account, and answers a Notification with
 *    PlayStatus OK (0, playing) or NO_CONTENT (5), PARENTAL (2) or NOT_PURCHASED (3);
 *  - GetContent: a ContentAvailable with a PlaybackURL for content it knows, else NO_CONTENT;
 *  - RemoteKey: keeps the key (by name, from keyCodes) and acts on it: channel up/down and digits
 *    (then ENTER or SELECT) zap through the line-up, PLAY/PAUSE/STOP, STANDBY, volume and mute.
 * All its messages carry its own DeviceID and the customer's CustomerID. Tests read its state
 * (showing(), channelId(), keys(), ...) through BackOffice.setTopBox(customerId).
 */
package backoffice.stub;

import static backoffice.stub.Json.bool;
import static backoffice.stub.Json.dbl;
import static backoffice.stub.Json.map;
import static backoffice.stub.Json.num;
import static backoffice.stub.Json.obj;
import static backoffice.stub.Json.str;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SetTopBox {

    public static final String BACKOFFICE = "BACKOFFICE", RECORDING = "PERSONAL_RECORDING";
    // PlayStatus values of the protocol
    static final int OK = 0, STANDBY = 1, PARENTAL = 2, NOT_PURCHASED = 3, NO_CONTENT = 5;

    private final BackOffice app;
    private final Relay relay;
    private final String customerId, deviceId, name;
    private final List<String> keyCodes;

    // state, guarded by this
    private long channelId;
    private String uri, contentType = BACKOFFICE;
    private int startPosition;
    private long since = System.currentTimeMillis();
    private String playState = "PLAYING";
    private boolean standby, muted;
    private int volume = 50;
    private String digits = "";
    private final List<String> keys = new ArrayList<String>();
    private final List<String> commands = new ArrayList<String>();

    SetTopBox(BackOffice app, Relay relay, Map<String, Object> data, List<String> keyCodes) {
        this.app = app;
        this.relay = relay;
        this.customerId = str(data, "customerId", "");
        this.deviceId = str(data, "deviceId", customerId + "-STB");
        this.name = str(data, "name", "Set-top box");
        this.keyCodes = keyCodes;
        tune(num(data, "channelId", -1));
    }

    public String customerId() {
        return customerId;
    }

    public String deviceId() {
        return deviceId;
    }

    public String name() {
        return name;
    }

    /** The URI of what it shows: "/api/channel/<id>" for live TV, else the pushed content's URI. */
    public synchronized String showing() {
        return uri;
    }

    /** The channel it is tuned to (the last one, when it shows other content). */
    public synchronized long channelId() {
        return channelId;
    }

    public synchronized String contentType() {
        return contentType;
    }

    /** Seconds into what it shows (0 for live TV), counting while it plays. */
    public synchronized int position() {
        boolean live = uri != null && uri.startsWith("/api/channel/");
        if (live) return 0;
        return startPosition + ("PLAYING".equals(playState) ? (int) ((System.currentTimeMillis() - since) / 1000) : 0);
    }

    /** PLAYING, PAUSED or STOPPED. */
    public synchronized String playState() {
        return playState;
    }

    public synchronized boolean standby() {
        return standby;
    }

    public synchronized int volume() {
        return volume;
    }

    public synchronized boolean muted() {
        return muted;
    }

    /** The keys it got, by name (CH_UP, KB_CH_DOWN, FIVE...), oldest first. */
    public synchronized List<String> keys() {
        return new ArrayList<String>(keys);
    }

    /** The Command of every message it got, oldest first. */
    public synchronized List<String> commands() {
        return new ArrayList<String>(commands);
    }

    // ---------------------------------------------------------------------------------- protocol

    /** A payload written to the box by a device of its customer. */
    void receive(String from, String payload) {
        Map<String, Object> m = Json.parseObject(payload);
        String command = str(m, "Command", "");
        String random = str(m, "RandomNum", "0");
        Map<String, Object> reply = null;
        synchronized (this) {
            commands.add(command);
            if ("PullContent".equals(command)) {
                reply = standby ? notification(STANDBY, random)
                        : message("PushContent", "ContentType", contentType, "URI", uri,
                        "Position", String.valueOf(position()), "RandomNum", random);
            } else if ("PushContent".equals(command)) {
                int status = play(str(m, "URI", null), str(m, "ContentType", null), (int) num(m, "Position", 0));
                reply = notification(status, random);
            } else if ("GetContent".equals(command)) {
                String url = playbackUrl(str(m, "URI", null), str(m, "ContentType", null));
                reply = url == null ? notification(NO_CONTENT, random)
                        : message("ContentAvailable", "URI", m.get("URI"), "PlaybackURL", url, "RandomNum", random);
            } else if ("RemoteKey".equals(command)) {
                key((int) num(m, "KeyCode", -1));
            } else if ("StopContent".equals(command)) {
                pause("STOPPED");
            }
        }
        if (reply != null) relay.deliver(from, Json.write(reply));
    }

    private Map<String, Object> message(String command, Object... kv) {
        Map<String, Object> m = obj("Command", command, "ProtocolVersion", "2.0", "CustomerID", customerId, "DeviceID", deviceId);
        m.putAll(obj(kv));
        return m;
    }

    private Map<String, Object> notification(int status, String random) {
        return message("Notification", "PlayStatus", String.valueOf(status), "RandomNum", random);
    }

    /** A request as the customer's primary account, for the catalog and the scheduler. */
    private BackOffice.Req request() {
        Map<String, Object> customer = Catalog.find(app.catalog().customers, "customerId", customerId);
        Map<String, Object> account = customer == null ? null : app.account(str(customer, "primaryAccountId", ""));
        return app.new Req(new BackOffice.Session("box-" + deviceId, account != null ? account : new LinkedHashMap<String, Object>(),
                customer != null ? customer : new LinkedHashMap<String, Object>()), app.address());
    }

    /** Switches to pushed content; answers the PlayStatus of the attempt. */
    private int play(String pushed, String type, int position) {
        if (pushed == null) return NO_CONTENT;
        if (RECORDING.equals(type) || pushed.startsWith("[")) {
            int close = pushed.indexOf(']');
            if (close < 0 || app.remoteScheduler().asset(customerId, pushed.substring(1, close), pushed.substring(close + 1)) == null) {
                return NO_CONTENT;
            }
            show(pushed, RECORDING, position);
            return OK;
        }
        BackOffice.Req r = request();
        Map<String, Object> item = app.catalog().details(r, pushed);
        if (item == null) return NO_CONTENT;
        if (Catalog.restricted(item)) return PARENTAL;
        String kind = str(item, "contentType", "");
        if ("TV_CHANNEL".equals(kind)) {
            tune(num(item, "contentId", -1));
            return OK;
        }
        long now = System.currentTimeMillis();
        if ("TV_SCHEDULE".equals(kind) && num(item, "startDateTime", 0) <= now && num(item, "endDateTime", 0) > now) {
            tune(num(item, "channelId", -1)); // on now: live on its channel
            return OK;
        }
        if ("TV_SCHEDULE".equals(kind) && map(item.get("playbackResources")).isEmpty()) return NO_CONTENT;
        if (("ASSET".equals(kind) || "BUNDLE".equals(kind)) && dbl(item, "price", 0) > 0
                && str(map(item.get("resource")), "rentId", "").isEmpty()) {
            return NOT_PURCHASED;
        }
        show(pushed, type != null ? type : BACKOFFICE, position);
        return OK;
    }

    private String playbackUrl(String content, String type) {
        if (content == null) return null;
        String base = app.address() + "/media/transcoded/";
        if (RECORDING.equals(type) || content.startsWith("[")) {
            int close = content.indexOf(']');
            return close > 0 && app.remoteScheduler().asset(customerId, content.substring(1, close), content.substring(close + 1)) != null
                    ? base + "recording/" + content.substring(close + 1) + ".m3u8" : null;
        }
        Map<String, Object> item = app.catalog().details(request(), content);
        return item == null ? null : base + str(item, "contentType", "").toLowerCase() + "/" + str(item, "contentId", "") + ".m3u8";
    }

    private void show(String content, String type, int position) {
        uri = content;
        contentType = type;
        startPosition = Math.max(0, position);
        since = System.currentTimeMillis();
        playState = "PLAYING";
        standby = false;
    }

    private void tune(long channel) {
        channelId = channel;
        show("/api/channel/" + channel, BACKOFFICE, 0);
    }

    private void pause(String state) {
        if ("PLAYING".equals(playState)) startPosition = position();
        playState = state;
        since = System.currentTimeMillis();
    }

    /** The customer's line-up without adult channels, by channel number. */
    private List<Map<String, Object>> zappable() {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> ch : app.catalog().lineup(request())) if (!bool(ch, "adult", false)) l.add(ch);
        Collections.sort(l, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Double.compare(dbl(a, "number", 0), dbl(b, "number", 0));
            }
        });
        return l;
    }

    private void zap(int step) {
        List<Map<String, Object>> l = zappable();
        if (l.isEmpty()) return;
        int at = l.indexOf(Catalog.find(l, "channelId", channelId));
        int next = at < 0 ? 0 : ((at + step) % l.size() + l.size()) % l.size();
        tune(num(l.get(next), "channelId", -1));
    }

    /** Tunes to the channel whose number was typed once no longer number can follow (or on ENTER). */
    private void jump(boolean force) {
        List<Map<String, Object>> l = zappable();
        Map<String, Object> exact = Catalog.find(l, "number", digits);
        boolean longer = false;
        for (Map<String, Object> ch : l) longer |= str(ch, "number", "").startsWith(digits) && !digits.equals(ch.get("number"));
        if (exact != null && (force || !longer)) tune(num(exact, "channelId", -1));
        if (force || !longer) digits = "";
    }

    private void key(int code) {
        String key = code >= 0 && code < keyCodes.size() ? keyCodes.get(code) : "KEY_" + code;
        keys.add(key);
        String k = key.startsWith("KB_") ? key.substring(3) : key;
        if (standby && !"STANDBY".equals(k)) return;
        int digit = Arrays.asList("ZERO", "ONE", "TWO", "THREE", "FOUR", "FIVE", "SIX", "SEVEN", "EIGHT", "NINE").indexOf(k);
        if (digit >= 0) {
            digits += digit;
            jump(false);
            return;
        }
        if ("CH_UP".equals(k)) {
            zap(1);
        } else if ("CH_DOWN".equals(k)) {
            zap(-1);
        } else if ("ENTER".equals(k) || "SELECT".equals(k) || "CHANNEL_JUMP".equals(k)) {
            if (!digits.isEmpty()) jump(true);
        } else if ("TV".equals(k) || "LIVETV".equals(k)) {
            tune(channelId);
        } else if ("PLAY".equals(k)) {
            if (!"PLAYING".equals(playState)) {
                playState = "PLAYING";
                since = System.currentTimeMillis();
            }
        } else if ("PAUSE".equals(k)) {
            if ("PLAYING".equals(playState)) pause("PAUSED");
            else if ("PAUSED".equals(playState)) {
                playState = "PLAYING";
                since = System.currentTimeMillis();
            }
        } else if ("STOP".equals(k)) {
            pause("STOPPED");
        } else if ("STANDBY".equals(k)) {
            standby = !standby;
        } else if ("VOLUME_UP".equals(k)) {
            volume = Math.min(100, volume + 5);
            muted = false;
        } else if ("VOLUME_DOWN".equals(k)) {
            volume = Math.max(0, volume - 5);
        } else if ("VOLUME_MUTE".equals(k)) {
            muted = !muted;
        }
    }
}
