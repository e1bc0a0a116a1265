/*
 * Stand-in for the operator's remote scheduler (the recording service behind followUp.mobileRs.endPoint:
 * UserManager, ScheduleManager and ContentManager of the network DVR and the set-top-box PVRs), on the
 * back-office listener under /rs/. Everything is computed from data/recordings.json, the EPG of the
 * back-office Catalog and its own state (sessions, record schedules, deleted or re-enabled tasks,
 * recorded assets and their bookmarks):
 *  - a schedule (one airing, or a series on a channel) yields one task per airing it matches; tasks are
 *    placed on the recorder's tuners in priority order (tasks the user re-enabled, latest first, then
 *    older schedules first); a task that finds no free tuner is at risk ("IDLE.ATRISK", disabled for
 *    the app) and lists its conflicts, which is how CreateRecordSchedule reports a conflict;
 *  - task states are those the app's ScheduleStatus parses: "IDLE.SCHEDULED" (pending),
 *    "ACTIVE.RECORDING" (airing now) and "IDLE.ATRISK" (disabled); an accepted task that has started
 *    becomes a recorded asset ("WRITABLE" while it records, "INGESTED" afterwards) with an HLS
 *    resource, kept after its task and schedule are gone; the quota is the sum of recorded durations;
 *  - every service but UserManager/Login answers 413 without a live session (the app then logs in
 *    again), except UpdateRecordedAsset, which answers 403 because that is what the app checks there;
 *  - tests can give an account a scheduler password of its own (setPassword: the automatic login is
 *    then refused with 410) and take the scheduler down (setDown: every request answers 503).
 */
package backoffice.stub;

import static backoffice.stub.Json.arr;
import static backoffice.stub.Json.bool;
import static backoffice.stub.Json.list;
import static backoffice.stub.Json.map;
import static backoffice.stub.Json.maps;
import static backoffice.stub.Json.num;
import static backoffice.stub.Json.obj;
import static backoffice.stub.Json.str;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RemoteScheduler implements HttpHandler {

    public static final String COOKIE = "RSSESSIONID";
    public static final String NETWORK_DVR = "Network DVR";
    private static final String PREFIX = "/rs/";
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT)
            .withZone(ZoneOffset.UTC);

    private final BackOffice app;
    private final Catalog catalog;
    private final Map<String, Object> data;
    private final Map<String, BackOffice.Session> sessions = new ConcurrentHashMap<String, BackOffice.Session>();

    // state, guarded by this
    private final List<Schedule> schedules = new ArrayList<Schedule>();
    private final Map<String, Asset> assets = new LinkedHashMap<String, Asset>();
    private final Set<String> deletedTasks = new HashSet<String>(), deletedAssets = new HashSet<String>();
    private final Map<String, Long> enabledAt = new HashMap<String, Long>();
    private int counter = 1000;
    private long clock;
    private final Map<String, String> ownPasswords = new ConcurrentHashMap<String, String>();
    private volatile boolean down;

    /** A record schedule: one airing (start) or a series (seriesId) on a channel, on one recorder. */
    static final class Schedule {
        final String id, customerId, deviceId, seriesId;
        final long channelId, start, created;
        final int order;

        Schedule(String id, String customerId, String deviceId, String seriesId, long channelId, long start, long created, int order) {
            this.id = id;
            this.customerId = customerId;
            this.deviceId = deviceId;
            this.seriesId = seriesId;
            this.channelId = channelId;
            this.start = start;
            this.created = created;
            this.order = order;
        }
    }

    /** One airing a schedule records (computed, never stored). */
    final class Task {
        final Schedule s;
        final Catalog.Airing a;
        final String id;
        boolean atRisk;
        final List<Task> conflicts = new ArrayList<Task>();

        Task(Schedule s, Catalog.Airing a) {
            this.s = s;
            this.a = a;
            id = s.id + "-" + a.id();
        }

        /** When it records from: the airing's start, or later when the schedule or its re-enabling came later. */
        long from() {
            Long enabled = enabledAt.get(id);
            return Math.max(Math.max(a.start, s.created), enabled != null ? enabled : 0);
        }
    }

    /** A recording made from a task: it outlives the task and its schedule. */
    static final class Asset {
        final String id, customerId, deviceId, scheduleId, taskId;
        final boolean series;
        final Catalog.Airing a;
        final long recStart;
        long recEnd;
        int position;

        Asset(Task t, long recStart) {
            id = "A" + t.id;
            customerId = t.s.customerId;
            deviceId = t.s.deviceId;
            scheduleId = t.s.id;
            taskId = t.id;
            series = t.s.seriesId != null;
            a = t.a;
            this.recStart = recStart;
            recEnd = t.a.end;
        }

        long recorded(long now) {
            return Math.max(0, Math.min(now, recEnd) - recStart);
        }
    }

    RemoteScheduler(BackOffice app, File dataDir) throws IOException {
        this.app = app;
        this.catalog = app.catalog();
        data = Json.parseObject(new String(Files.readAllBytes(new File(dataDir, "recordings.json").toPath()), StandardCharsets.UTF_8));
        seed();
    }

    /** The schedules of recordings.json, made sinceDays ago. */
    private synchronized void seed() {
        long now = System.currentTimeMillis();
        for (Map<String, Object> c : maps(data.get("customers"))) {
            String customerId = str(c, "customerId", "");
            for (Map<String, Object> s : maps(c.get("schedules"))) {
                Map<String, Object> rec = Catalog.find(maps(c.get("recorders")), "name", s.get("recorder"));
                Map<String, Object> ch = Catalog.find(catalog.channels, "channelId", s.get("channelId"));
                if (rec == null || ch == null) continue;
                long created = now - num(s, "sinceDays", 0) * 86400000L;
                long start = 0;
                if (s.get("series") == null) {
                    LocalDate day = LocalDate.now(catalog.zone).plusDays(num(s, "dayOffset", 0));
                    long from = day.atStartOfDay(catalog.zone).toInstant().toEpochMilli();
                    for (Catalog.Airing a : catalog.airings(ch, from, from + 86400000L)) {
                        if (a.start >= from && str(s, "programId", "").equals(a.programId())) {
                            start = a.start;
                            break;
                        }
                    }
                    if (start == 0) continue;
                }
                schedules.add(new Schedule("S" + (++counter), customerId, deviceId(rec), str(s, "series", null),
                        num(ch, "channelId", -1), start, Math.min(created, start == 0 ? created : start), counter));
            }
        }
    }

    // ------------------------------------------------------------------------------- for tests

    /** Forgets every scheduler session, so the app's next call gets 413 and logs in again. */
    public void expireSessions() {
        sessions.clear();
    }

    /**
     * Gives an account a scheduler password of its own: its automatic login with the back-office
     * password is then refused (410), and the scheduler login form takes this one. Null gives
     * the back-office password back.
     */
    public void setPassword(String accountId, String password) {
        if (password == null) ownPasswords.remove(accountId);
        else ownPasswords.put(accountId, password);
    }

    /** While the scheduler is down, every request answers 503. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** Sets the quota of a customer's recorder, in hours, as the operator would change it. */
    public synchronized void setQuotaHours(String customerId, String deviceId, long hours) {
        Map<String, Object> rec = recorder(customerId, deviceId);
        if (rec != null) rec.put("quotaHours", hours);
    }

    /** The customer's current and future tasks, as BrowseRecordTasks sends them. */
    public synchronized List<Map<String, Object>> tasks(String customerId) {
        BackOffice.Req r = request(customerId);
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        long now = System.currentTimeMillis();
        settle(customerId, now);
        for (Task t : tasks(customerId, now)) if (t.a.end > now) out.add(taskJson(r, t, now));
        return out;
    }

    /** The customer's recorded assets, as BrowseRecordedAssets sends them. */
    public synchronized List<Map<String, Object>> assets(String customerId) {
        BackOffice.Req r = request(customerId);
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        long now = System.currentTimeMillis();
        settle(customerId, now);
        for (Asset x : assets.values()) if (x.customerId.equals(customerId)) out.add(assetJson(r, x, now));
        return out;
    }

    /** A recorded asset of the customer, by recorder and id (the set-top box plays these), or null. */
    synchronized Map<String, Object> asset(String customerId, String deviceId, String id) {
        settle(customerId, System.currentTimeMillis());
        Asset x = assets.get(id);
        return x != null && x.customerId.equals(customerId) && x.deviceId.equals(deviceId)
                ? assetJson(request(customerId), x, System.currentTimeMillis()) : null;
    }

    private BackOffice.Req request(String customerId) {
        Map<String, Object> customer = Catalog.find(catalog.customers, "customerId", customerId);
        Map<String, Object> account = customer == null ? null : app.account(str(customer, "primaryAccountId", ""));
        return app.new Req(new BackOffice.Session("rs", account != null ? account : new LinkedHashMap<String, Object>(),
                customer != null ? customer : new LinkedHashMap<String, Object>()), app.address());
    }

    // -------------------------------------------------------------------------------- requests

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            BackOffice.Req r = app.new Req(ex);
            if (down) {
                BackOffice.text(ex, 503, "Remote scheduler unavailable");
                return;
            }
            String p = r.path.startsWith(PREFIX) ? r.path.substring(PREFIX.length()) : r.path;
            if (p.equals("UserManager/Login")) {
                if (need(r, "POST")) login(r);
                return;
            }
            r.session = session(ex);
            if (r.session == null) {
                // the app re-logs in on 413, but on 403 for the bookmark update
                BackOffice.text(ex, p.equals("ContentManager/UpdateRecordedAsset") ? 403 : 413,
                        "No remote scheduler session: log in with UserManager/Login");
                return;
            }
            r.session.lastSeen = System.currentTimeMillis();
            synchronized (this) {
                serve(r, p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            BackOffice.text(ex, 500, "Internal error: " + e);
        } finally {
            ex.close();
        }
    }

    private void serve(BackOffice.Req r, String p) throws IOException {
        String customerId = str(r.customer(), "customerId", "");
        long now = System.currentTimeMillis();
        settle(customerId, now);
        if (p.equals("UserManager/ListDVR")) {
            if (need(r, "GET")) listDvr(r);
        } else if (p.equals("UserManager/ListChannels")) {
            if (need(r, "GET")) listChannels(r);
        } else if (p.equals("ScheduleManager/BrowseRecordTasks")) {
            if (!need(r, "GET")) return;
            List<Object> l = new ArrayList<Object>();
            for (Task t : tasks(customerId, now)) {
                if (t.a.end > now && matchesDevice(r, t.s.deviceId)) l.add(taskJson(r, t, now));
            }
            BackOffice.json(r.ex, 200, obj("recordTasks", obj("recordTask", window(r, l))));
        } else if (p.equals("ContentManager/BrowseRecordedAssets")) {
            if (!need(r, "GET")) return;
            List<Object> l = new ArrayList<Object>();
            for (Asset x : sortedAssets(customerId)) if (matchesDevice(r, x.deviceId)) l.add(assetJson(r, x, now));
            BackOffice.json(r.ex, 200, obj("recordings", obj("recording", window(r, l))));
        } else if (p.equals("ScheduleManager/CreateRecordSchedule")) {
            if (need(r, "POST")) create(r, now);
        } else if (p.equals("ScheduleManager/DeleteRecordTask")) {
            if (need(r, "POST")) deleteTask(r, now);
        } else if (p.equals("ScheduleManager/DeleteRecordSchedule")) {
            if (need(r, "POST")) deleteSchedule(r, now);
        } else if (p.equals("ScheduleManager/EnableRecordTask")) {
            if (need(r, "POST")) enableTask(r, now);
        } else if (p.equals("ContentManager/DeleteRecordedAsset")) {
            if (need(r, "GET")) deleteAsset(r);
        } else if (p.equals("ContentManager/UpdateRecordedAsset")) {
            if (need(r, "POST")) updateAsset(r, now);
        } else if (p.equals("ContentManager/GetQuotaInfo")) {
            if (need(r, "GET")) quota(r, now);
        } else if (p.equals("ContentManager/SearchRecordedAssets")) {
            if (need(r, "GET")) search(r, now);
        } else {
            BackOffice.text(r.ex, 404, "Unknown remote scheduler service " + p);
        }
    }

    private BackOffice.Session session(HttpExchange ex) {
        String id = BackOffice.cookie(ex, COOKIE);
        BackOffice.Session s = id == null ? null : sessions.get(id);
        if (s != null && System.currentTimeMillis() - s.lastSeen > num(data, "sessionMinutes", 240) * 60000L) {
            sessions.remove(id);
            s = null;
        }
        return s;
    }

    // ---------------------------------------------------------------------------------- users

    private Map<String, Object> customerData(String customerId) {
        return Catalog.find(maps(data.get("customers")), "customerId", customerId);
    }

    private List<Map<String, Object>> recorders(String customerId) {
        return maps(map(customerData(customerId)).get("recorders"));
    }

    static String deviceId(Map<String, Object> recorder) {
        String name = str(recorder, "name", "");
        return NETWORK_DVR.equals(name) ? name : str(recorder, "ip", "") + ":" + str(recorder, "port", "");
    }

    private Map<String, Object> recorder(String customerId, String deviceId) {
        for (Map<String, Object> rec : recorders(customerId)) if (deviceId(rec).equals(deviceId)) return rec;
        return null;
    }

    /**
     * {"user":{"accountId","accountPassword"}} (automatic, with the back-office account's password) or
     * {"user":{"username","password","accountId"}} (the app's scheduler login form; the user name is the
     * account id or its login name). A refused automatic login answers 410, which makes the app show
     * that form; a refused form login answers 401.
     */
    private void login(BackOffice.Req r) throws IOException {
        Map<String, Object> u = map(Json.parseObject(r.body).get("user"));
        boolean auto = u.containsKey("accountPassword");
        Map<String, Object> acc = null;
        if (auto) {
            acc = app.account(str(u, "accountId", ""));
        } else {
            String name = str(u, "username", "");
            for (Map<String, Object> a : catalog.accounts) {
                if (name.equals(a.get("accountId")) || name.equalsIgnoreCase(str(a, "login", ""))) acc = a;
            }
            if (acc == null && name.isEmpty()) acc = app.account(str(u, "accountId", ""));
        }
        String password = str(u, auto ? "accountPassword" : "password", null);
        Object expected = acc == null ? null
                : ownPasswords.containsKey(str(acc, "accountId", "")) ? ownPasswords.get(str(acc, "accountId", "")) : acc.get("password");
        if (acc == null || password == null || !password.equals(expected)) {
            BackOffice.text(r.ex, auto ? 410 : 401, "Remote scheduler login failed: unknown user or wrong password");
            return;
        }
        String customerId = str(acc, "customerId", "");
        Map<String, Object> customer = Catalog.find(catalog.customers, "customerId", customerId);
        if (customerData(customerId) == null || !catalog.service(catalog.packageOf(customer), "remoteScheduler")) {
            BackOffice.text(r.ex, 403, "Remote scheduling is not in the package of customer " + customerId);
            return;
        }
        BackOffice.Session s = new BackOffice.Session(UUID.randomUUID().toString().replace("-", ""), acc, customer);
        sessions.put(s.id, s);
        r.ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + s.id + "; Path=" + PREFIX + "; HttpOnly");
        long accountId;
        try {
            accountId = Long.parseLong(str(acc, "accountId", ""));
        } catch (NumberFormatException e) {
            accountId = -1;
        }
        boolean ndvr = recorder(customerId, NETWORK_DVR) != null;
        BackOffice.json(r.ex, 200, obj("user", obj("accountId", accountId, "username", acc.get("accountId"),
                "email", acc.get("email"),
                "serverData", obj("version", str(data, "serverVersion", "2.3"), "ndvrVersion", data.get("ndvrVersion")),
                "customerData", obj("pin", acc.get("pin"), "active", true, "customerId", customerId,
                        "timeZone", catalog.zone.getId(),
                        "utcOffset", catalog.zone.getRules().getOffset(Instant.now()).getTotalSeconds() / 60,
                        "timeStyle", "24H", "isRSDVRServiceEnabled", ndvr,
                        "isWHDVRServiceEnabled", bool(customerData(customerId), "wholeHome", false),
                        "isPPVServiceEnabled", false, "isPromoChannelServiceEnabled", false))));
    }

    private void listDvr(BackOffice.Req r) throws IOException {
        List<Object> l = new ArrayList<Object>();
        for (Map<String, Object> rec : recorders(str(r.customer(), "customerId", ""))) {
            boolean ndvr = NETWORK_DVR.equals(rec.get("name"));
            l.add(obj("name", rec.get("name"), "state", str(rec, "state", "RUNNING"),
                    "xtvDeviceId", ndvr ? NETWORK_DVR : rec.get("xtvDeviceId"), "isPVREnabled", !ndvr && bool(rec, "pvr", true),
                    "rsDeviceIp", ndvr ? null : rec.get("ip"), "rsDevicePort", ndvr ? null : rec.get("port")));
        }
        BackOffice.json(r.ex, 200, obj("stBs", obj("stb", l)));
    }

    private void listChannels(BackOffice.Req r) throws IOException {
        List<Object> l = new ArrayList<Object>();
        for (Map<String, Object> ch : catalog.lineup(r)) {
            long id = num(ch, "channelId", -1);
            l.add(obj("channelId", id, "name", ch.get("title"), "callSign", ch.get("callSign"),
                    "channelNumber", ch.get("number"), "isDVREnabled", bool(ch, "networkRecordable", false),
                    "hlsUrl", r.base + "/media/live/" + id + ".m3u8"));
        }
        BackOffice.json(r.ex, 200, obj("channels", obj("channel", l)));
    }

    // ---------------------------------------------------------------------- tasks and assets

    /** Every task of the customer's schedules (deleted ones left out), placed on the tuners, by start. */
    private List<Task> tasks(String customerId, long now) {
        List<Task> all = new ArrayList<Task>();
        long horizonEnd = catalog.horizon()[1];
        Set<String> seen = new HashSet<String>();
        List<Schedule> own = new ArrayList<Schedule>();
        for (Schedule s : schedules) if (s.customerId.equals(customerId)) own.add(s);
        Collections.sort(own, new Comparator<Schedule>() {
            @Override
            public int compare(Schedule a, Schedule b) {
                return a.order - b.order;
            }
        });
        for (Schedule s : own) {
            Map<String, Object> ch = Catalog.find(catalog.channels, "channelId", s.channelId);
            List<Catalog.Airing> airings = s.seriesId != null ? catalog.airings(ch, s.created, horizonEnd) : catalog.airings(ch, s.start, s.start + 1);
            for (Catalog.Airing a : airings) {
                boolean match = s.seriesId != null ? a.show != null && s.seriesId.equals(a.show.get("seriesId")) : a.start == s.start;
                // the same airing on the same recorder is recorded once, by the oldest schedule
                if (!match || a.end <= s.created || !seen.add(s.deviceId + "|" + a.id())) continue;
                Task t = new Task(s, a);
                if (!deletedTasks.contains(t.id)) all.add(t);
            }
        }
        List<Task> ranked = new ArrayList<Task>(all);
        Collections.sort(ranked, new Comparator<Task>() {
            @Override
            public int compare(Task x, Task y) {
                Long ex = enabledAt.get(x.id), ey = enabledAt.get(y.id);
                if (ex != null || ey != null) {
                    if (ex == null) return 1;
                    if (ey == null) return -1;
                    return Long.compare(ey, ex);
                }
                return x.s.order != y.s.order ? x.s.order - y.s.order : Long.compare(x.a.start, y.a.start);
            }
        });
        List<Task> accepted = new ArrayList<Task>();
        for (Task t : ranked) {
            List<Task> overlapping = new ArrayList<Task>();
            for (Task o : accepted) {
                if (o.s.deviceId.equals(t.s.deviceId) && o.from() < t.a.end && o.a.end > t.from()) overlapping.add(o);
            }
            if (peak(overlapping) >= num(recorder(customerId, t.s.deviceId), "tuners", 1)) {
                t.atRisk = true;
                t.conflicts.addAll(overlapping);
            } else {
                accepted.add(t);
            }
        }
        Collections.sort(all, new Comparator<Task>() {
            @Override
            public int compare(Task x, Task y) {
                return x.a.start != y.a.start ? Long.compare(x.a.start, y.a.start) : x.id.compareTo(y.id);
            }
        });
        return all;
    }

    /** The largest number of the given recordings running at one time. */
    private static int peak(List<Task> ts) {
        int max = 0;
        for (Task x : ts) {
            int n = 0;
            for (Task y : ts) if (y.from() <= x.from() && y.a.end > x.from()) n++;
            max = Math.max(max, n);
        }
        return max;
    }

    /** Turns started, accepted tasks into assets, and stops recordings whose task lost its tuner. */
    private void settle(String customerId, long now) {
        Map<String, Task> byId = new HashMap<String, Task>();
        for (Task t : tasks(customerId, now)) {
            byId.put(t.id, t);
            String assetId = "A" + t.id;
            if (!t.atRisk && t.from() < now && t.from() < t.a.end && !assets.containsKey(assetId) && !deletedAssets.contains(assetId)) {
                assets.put(assetId, new Asset(t, t.from()));
            }
        }
        for (Asset x : assets.values()) {
            Task t = byId.get(x.taskId);
            if (x.customerId.equals(customerId) && x.recEnd > now && t != null && t.atRisk) x.recEnd = now;
        }
    }

    private void stopRecording(String taskId, long now) {
        for (Asset x : assets.values()) if (x.taskId.equals(taskId) && x.recEnd > now) x.recEnd = now;
    }

    private List<Asset> sortedAssets(String customerId) {
        List<Asset> l = new ArrayList<Asset>();
        for (Asset x : assets.values()) if (x.customerId.equals(customerId)) l.add(x);
        Collections.sort(l, new Comparator<Asset>() {
            @Override
            public int compare(Asset a, Asset b) {
                return Long.compare(a.recStart, b.recStart);
            }
        });
        return l;
    }

    private Task findTask(String customerId, String deviceId, String id, long now) {
        for (Task t : tasks(customerId, now)) {
            if (t.id.equals(id) && (deviceId == null || deviceId.isEmpty() || t.s.deviceId.equals(deviceId))) return t;
        }
        return null;
    }

    private static boolean matchesDevice(BackOffice.Req r, String deviceId) {
        String wanted = r.q.get("deviceId");
        return wanted == null || wanted.isEmpty() || wanted.equals(deviceId);
    }

    /** startingIndex / requestedCount paging of a browse call. */
    private static List<Object> window(BackOffice.Req r, List<Object> l) {
        int from = (int) Math.max(0, r.qnum("startingIndex", 0));
        int count = (int) Math.max(0, r.qnum("requestedCount", l.size()));
        if (from >= l.size()) return new ArrayList<Object>();
        return new ArrayList<Object>(l.subList(from, Math.min(l.size(), from + count)));
    }

    private static String join(Object values) {
        StringBuilder sb = new StringBuilder();
        for (Object v : arr(values)) sb.append(sb.length() > 0 ? ", " : "").append(v);
        return sb.toString();
    }

    static String iso(long time) {
        return ISO.format(Instant.ofEpochMilli(time));
    }

    /** The programme keys tasks and assets share. */
    private Map<String, Object> programme(BackOffice.Req r, Catalog.Airing a) {
        Map<String, Object> meta = a.meta();
        return obj("programId", a.programId(), "title", meta.get("title"),
                "description", a.episode != null ? a.episode.get("description") : meta.get("description"),
                "epizodeTitle", a.episode != null ? a.episode.get("title") : null,
                "seriesId", a.show != null ? a.show.get("seriesId") : null, "year", meta.get("year"),
                "parentalLevel", catalog.parental(r, str(meta, "rating", ""), false));
    }

    Map<String, Object> taskJson(BackOffice.Req r, Task t, long now) {
        Map<String, Object> meta = t.a.meta();
        Map<String, Object> m = obj("id", t.id, "deviceId", t.s.deviceId, "recordScheduleID", t.s.id,
                "additionalStatusInfo", t.s.seriesId != null ? "SERIES_PROGRAM" : "SINGLE_PROGRAM",
                "state", t.atRisk ? "IDLE.ATRISK" : now >= t.from() ? "ACTIVE.RECORDING" : "IDLE.SCHEDULED",
                "taskChannelId", num(t.a.ch, "channelId", -1));
        m.putAll(programme(r, t.a));
        m.put("taskDuration", t.a.end - t.a.start);
        m.put("taskStartDateTime", iso(t.a.start));
        m.put("scheduledStartTime", iso(t.a.start));
        m.put("genreList", join(meta.get("genres")));
        m.put("directorList", join(meta.get("directors")));
        m.put("castList", join(meta.get("actors")));
        if (t.atRisk) {
            List<Object> c = new ArrayList<Object>();
            for (Task o : t.conflicts) {
                c.add(obj("id", o.id, "recordScheduleID", o.s.id, "title", o.a.meta().get("title"),
                        "taskStartDateTime", iso(o.a.start), "taskChannelId", num(o.a.ch, "channelId", -1)));
            }
            m.put("conflicts", obj("conflict", c));
        }
        return m;
    }

    Map<String, Object> assetJson(BackOffice.Req r, Asset x, long now) {
        Map<String, Object> meta = x.a.meta();
        Map<String, Object> m = obj("id", x.id, "deviceID", x.deviceId, "recordScheduleID", x.scheduleId,
                "additionalStatusInfo", x.series ? "SERIES_PROGRAM" : "SINGLE_PROGRAM",
                "state", now < x.recEnd ? "RECORDING" : "RECORDED",
                "writeStatus", now < x.recEnd ? "WRITABLE" : "INGESTED",
                "srsRecordTaskID", x.taskId, "scheduledChannelId", obj("id", num(x.a.ch, "channelId", -1)));
        m.putAll(programme(r, x.a));
        m.put("recordedDuration", x.recorded(now) / 1000);
        m.put("startTime", iso(x.recStart));
        m.put("scheduledStartTime", iso(x.a.start));
        m.put("memorizedEpgId", x.a.id());
        m.put("lastPlaybackPosition", String.format(Locale.ROOT, "%02d:%02d:%02d", x.position / 3600, x.position / 60 % 60, x.position % 60));
        m.put("resources", list(obj("url", r.base + "/media/recording/" + x.id + ".m3u8",
                "protocolInfo", "http-get:*:application/vnd.apple.mpegurl:*", "encrypted", false, "relatedAssetId", x.id)));
        m.put("genreList", join(meta.get("genres")));
        m.put("director", join(meta.get("directors")));
        m.put("actor", join(meta.get("actors")));
        return m;
    }

    // ----------------------------------------------------------------------- state changes

    private static long parseTime(String s) {
        if (s == null) return -1;
        try {
            return Instant.parse(s).toEpochMilli();
        } catch (Exception ignored) {
            // try the other forms
        }
        try {
            return OffsetDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT)).toInstant().toEpochMilli();
        } catch (Exception ignored) {
            // try the other forms
        }
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (Exception ignored) {
            // try a number
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * CreateRecordSchedule: the airing that starts on the channel at matchingStartDateTimeRanges.start,
     * with the title and duration asked for; with matchingId, every airing of that series on the channel
     * from there on. Answers the new schedule's tasks; a task without a free tuner carries "conflicts".
     */
    private void create(BackOffice.Req r, long now) throws IOException {
        Map<String, Object> rs = map(Json.parseObject(r.body).get("recordSchedule"));
        String customerId = str(r.customer(), "customerId", "");
        long channelId = num(map(rs.get("matchingChannelIds")), "id", -1);
        Map<String, Object> ch = catalog.channel(r, String.valueOf(channelId));
        if (ch == null) {
            BackOffice.text(r.ex, 404, "Channel " + channelId + " is not in the customer's line-up");
            return;
        }
        String deviceId = str(rs, "deviceId", null);
        if (deviceId == null && bool(customerData(customerId), "wholeHome", false)) {
            for (Map<String, Object> rec : recorders(customerId)) {
                boolean ndvr = NETWORK_DVR.equals(rec.get("name"));
                if (deviceId == null && (ndvr ? bool(ch, "networkRecordable", false) : bool(rec, "pvr", true))) deviceId = deviceId(rec);
            }
        }
        Map<String, Object> rec = deviceId == null ? null : recorder(customerId, deviceId);
        if (rec == null) {
            BackOffice.text(r.ex, 404, "Unknown recorder " + deviceId);
            return;
        }
        if (NETWORK_DVR.equals(deviceId) && !bool(ch, "networkRecordable", false)) {
            BackOffice.text(r.ex, 403, "Channel " + channelId + " cannot be recorded on the network DVR");
            return;
        }
        long start = parseTime(str(map(rs.get("matchingStartDateTimeRanges")), "start", null));
        Catalog.Airing airing = null;
        for (Catalog.Airing a : catalog.airings(ch, start, start + 1)) if (a.start == start) airing = a;
        String name = str(map(rs.get("matchingName")), "name", str(rs, "title", ""));
        long duration = num(map(rs.get("matchingDurationRanges")), "start", -1);
        if (airing == null || !name.equalsIgnoreCase(str(airing.meta(), "title", ""))
                || (duration >= 0 && duration != airing.end - airing.start)) {
            BackOffice.text(r.ex, 404, "No programme \"" + name + "\" of " + duration + " ms starts on channel " + channelId
                    + " at " + str(map(rs.get("matchingStartDateTimeRanges")), "start", "?"));
            return;
        }
        if (airing.end <= now) {
            BackOffice.text(r.ex, 409, "The programme has already ended");
            return;
        }
        String seriesId = null;
        if (rs.get("matchingId") != null || "SERIES_PROGRAM".equals(rs.get("additionalStatusInfo"))) {
            seriesId = str(map(rs.get("matchingId")), "id", "");
            if (airing.show == null || !seriesId.equals(airing.show.get("seriesId"))) {
                BackOffice.text(r.ex, 404, "The programme is not an episode of series " + seriesId);
                return;
            }
        }
        // the same request again (or a single airing a schedule already records there) answers what exists
        Schedule schedule = null;
        for (Schedule s : schedules) {
            if (s.customerId.equals(customerId) && s.deviceId.equals(deviceId) && s.channelId == channelId
                    && (seriesId != null ? seriesId.equals(s.seriesId) : s.seriesId == null && s.start == airing.start)) schedule = s;
        }
        if (seriesId == null) {
            for (Task t : tasks(customerId, now)) if (t.s.deviceId.equals(deviceId) && t.a.id().equals(airing.id())) schedule = t.s;
        }
        if (schedule == null) {
            // it records from now on: an airing already running is recorded from the middle
            schedule = new Schedule("S" + (++counter), customerId, deviceId, seriesId, channelId, seriesId != null ? 0 : airing.start,
                    now, counter);
            schedules.add(schedule);
        }
        List<Object> l = new ArrayList<Object>();
        for (Task t : tasks(customerId, now)) {
            if (t.a.end > now && (t.s == schedule || (t.s.deviceId.equals(deviceId) && t.a.id().equals(airing.id())))) l.add(taskJson(r, t, now));
        }
        settle(customerId, now);
        BackOffice.json(r.ex, 200, obj("recordSchedule", obj("id", schedule.id, "deviceId", deviceId,
                "additionalStatusInfo", seriesId != null ? "SERIES_PROGRAM" : "SINGLE_PROGRAM"),
                "recordTasks", obj("recordTask", l)));
    }

    /** DeleteRecordTask: drops one airing (the whole schedule when it records only that one). */
    private void deleteTask(BackOffice.Req r, long now) throws IOException {
        Map<String, Object> rt = map(Json.parseObject(r.body).get("recordTask"));
        String customerId = str(r.customer(), "customerId", "");
        Task t = findTask(customerId, str(rt, "deviceId", null), str(rt, "id", ""), now);
        if (t == null || t.a.end <= now) {
            BackOffice.text(r.ex, 404, "No record task " + rt.get("id"));
            return;
        }
        deletedTasks.add(t.id);
        if (t.s.seriesId == null) schedules.remove(t.s);
        stopRecording(t.id, now);
        BackOffice.json(r.ex, 200, obj("recordTask", obj("id", t.id, "deviceId", t.s.deviceId, "recordScheduleID", t.s.id)));
    }

    /** DeleteRecordSchedule: drops the schedule and its coming tasks; what was recorded stays. */
    private void deleteSchedule(BackOffice.Req r, long now) throws IOException {
        Map<String, Object> rs = map(Json.parseObject(r.body).get("recordSchedule"));
        String customerId = str(r.customer(), "customerId", ""), id = str(rs, "id", ""), deviceId = str(rs, "deviceId", "");
        Schedule found = null;
        for (Schedule s : schedules) {
            if (s.customerId.equals(customerId) && s.id.equals(id) && (deviceId.isEmpty() || s.deviceId.equals(deviceId))) found = s;
        }
        if (found == null) {
            BackOffice.text(r.ex, 404, "No record schedule " + id);
            return;
        }
        for (Task t : tasks(customerId, now)) if (t.s == found) stopRecording(t.id, now);
        schedules.remove(found);
        BackOffice.json(r.ex, 200, obj("recordSchedule", obj("id", id, "deviceId", found.deviceId)));
    }

    /** EnableRecordTask: the task gets a tuner, ahead of the tasks it conflicted with. */
    private void enableTask(BackOffice.Req r, long now) throws IOException {
        Map<String, Object> rt = map(Json.parseObject(r.body).get("recordTask"));
        String customerId = str(r.customer(), "customerId", "");
        Task t = findTask(customerId, str(rt, "deviceId", null), str(rt, "id", ""), now);
        if (t == null || t.a.end <= now) {
            BackOffice.text(r.ex, 404, "No record task " + rt.get("id"));
            return;
        }
        if (t.atRisk) {
            clock = Math.max(clock + 1, now);
            enabledAt.put(t.id, clock);
        }
        settle(customerId, now);
        Task after = findTask(customerId, t.s.deviceId, t.id, now);
        BackOffice.json(r.ex, 200, obj("recordTask", taskJson(r, after != null ? after : t, now)));
    }

    private void deleteAsset(BackOffice.Req r) throws IOException {
        Asset x = assets.get(r.q.containsKey("objectId") ? r.q.get("objectId") : "");
        String deviceId = r.q.get("deviceId");
        if (x == null || !x.customerId.equals(str(r.customer(), "customerId", "")) || (deviceId != null && !deviceId.equals(x.deviceId))) {
            BackOffice.text(r.ex, 404, "No recorded asset " + r.q.get("objectId"));
            return;
        }
        assets.remove(x.id);
        deletedAssets.add(x.id);
        BackOffice.text(r.ex, 200, "Deleted " + x.id);
    }

    /** UpdateRecordedAsset: newRecording[].lastPlaybackPosition ("HH:mm:ss") becomes the bookmark. */
    private void updateAsset(BackOffice.Req r, long now) throws IOException {
        Map<String, Object> recs = map(Json.parseObject(r.body).get("recordings"));
        String customerId = str(r.customer(), "customerId", "");
        List<Object> out = new ArrayList<Object>();
        List<Map<String, Object>> updates = maps(recs.get("newRecording"));
        if (updates.isEmpty()) {
            BackOffice.text(r.ex, 400, "No newRecording in the request");
            return;
        }
        for (Map<String, Object> u : updates) {
            Asset x = assets.get(str(u, "id", ""));
            if (x == null || !x.customerId.equals(customerId) || !x.deviceId.equals(str(u, "deviceID", x.deviceId))) {
                BackOffice.text(r.ex, 404, "No recorded asset " + u.get("id"));
                return;
            }
            String[] hms = str(u, "lastPlaybackPosition", "").split(":");
            int seconds;
            try {
                seconds = Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
            } catch (Exception e) {
                seconds = -1;
            }
            if (seconds < 0 || seconds > x.recorded(now) / 1000) {
                BackOffice.text(r.ex, 400, "Position " + u.get("lastPlaybackPosition") + " is not inside the recording");
                return;
            }
            x.position = seconds;
            out.add(assetJson(r, x, now));
        }
        BackOffice.json(r.ex, 200, obj("recordings", obj("recording", out)));
    }

    /** GetQuotaInfo: the recorder's quota and the recorded time on it, both in ms. */
    private void quota(BackOffice.Req r, long now) throws IOException {
        String customerId = str(r.customer(), "customerId", "");
        String deviceId = r.q.containsKey("deviceId") ? r.q.get("deviceId") : NETWORK_DVR;
        Map<String, Object> rec = recorder(customerId, deviceId);
        if (rec == null || rec.get("quotaHours") == null) {
            BackOffice.text(r.ex, 404, "No quota for recorder " + deviceId);
            return;
        }
        long used = 0;
        for (Asset x : assets.values()) if (x.customerId.equals(customerId) && x.deviceId.equals(deviceId)) used += x.recorded(now);
        BackOffice.json(r.ex, 200, obj("quotaInfo", obj("total", num(rec, "quotaHours", 0) * 3600000L, "used", used)));
    }

    /** SearchRecordedAssets: tasks and assets whose title, episode title or description has the text. */
    private void search(BackOffice.Req r, long now) throws IOException {
        String q = r.q.containsKey("searchString") ? r.q.get("searchString").toLowerCase(Locale.ROOT) : "";
        String customerId = str(r.customer(), "customerId", "");
        List<Object> out = new ArrayList<Object>();
        for (Task t : tasks(customerId, now)) {
            if (t.a.end > now && matches(programme(r, t.a), q)) out.add(taskJson(r, t, now));
        }
        for (Asset x : sortedAssets(customerId)) if (matches(programme(r, x.a), q)) out.add(assetJson(r, x, now));
        BackOffice.json(r.ex, 200, obj("recordings", obj("recording", out)));
    }

    private static boolean matches(Map<String, Object> m, String q) {
        for (String key : new String[]{"title", "epizodeTitle", "description"}) {
            if (str(m, key, "").toLowerCase(Locale.ROOT).contains(q)) return true;
        }
        return false;
    }

    private static boolean need(BackOffice.Req r, String method) throws IOException {
        if (method.equals(r.method)) return true;
        r.ex.getResponseHeaders().add("Allow", method);
        BackOffice.text(r.ex, 405, "Method " + r.method + " not allowed on " + r.path);
        return false;
    }
}
