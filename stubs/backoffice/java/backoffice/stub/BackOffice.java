/*
 * Stand-in for the operator's back-office ("edge", xtv-ws-client) server, for tests and for running
 * the app without the real one. It listens on 127.0.0.1 only, over plain HTTP, and computes every
 * answer from the JSON files of its data folder (stubs/backoffice/data) and from its own state
 * (sessions, registered devices, rentals, bookmarks, playback statistics). It serves:
 *  - login: POST /xtv-ws-client/api/login/auth (session cookie), login/follow and
 *    user/device/subscribe (device registration and the follow-up built from the customer's
 *    package), resources/keepAlive.html, content/list (VOD and LIVE_TV roots),
 *    userdata/customerByMac/<MAC>, login/token, multirights/devices;
 *  - /dataservices/servlet/clientQuery: boot parameters and the purchase query (the rules of
 *    content/purchase);
 *  - live TV: channel line-up, schedules placed from a weekly template (time frames and pages),
 *    programme, channel, season, episode, movie and show details, the bulk list, the recording
 *    metadata lists (rs/rec_tasks/list, recording/list);
 *  - on demand: category tree (50 a page), asset, bundle and trailer details, content/purchase
 *    (refused with 0001-1304 past the customer's maxRentals paid rentals), bookmarks,
 *    recommendation paths with ratings;
 *  - search over the VOD and LIVE_TV roots; user/stats/ins (play time and the stream limit);
 *  - the branding zip at theme.themeURI and its .md5; the promo list at the follow-up's
 *    promo.promoURI (promos.json, for packages with the Rotating Static Banner feature); every /img/
 *    URL answers the file of that path under data/images, else a placeholder PNG.
 * Start it alone with main(port, dataDir) or in-process with start(port, dataDir); port 0 picks a
 * free port. The same listener also serves, through handle(String, HttpHandler): the remote
 * scheduler (/rs/, RemoteScheduler), analytics (/AnalyticsWS/, Analytics) and the multiscreen relay
 * (/mscs/, Relay) with one set-top box per customer on it (SetTopBox); the follow-up points the app
 * at them. Tests read their state through remoteScheduler(), analytics(), relay() and
 * setTopBox(customerId), and end the sessions (expireSessions), deactivate a device (setActive) or
 * remove it (removeDevice).
 */
package backoffice.stub;

import static backoffice.stub.Json.arr;
import static backoffice.stub.Json.bool;
import static backoffice.stub.Json.dbl;
import static backoffice.stub.Json.map;
import static backoffice.stub.Json.maps;
import static backoffice.stub.Json.num;
import static backoffice.stub.Json.obj;
import static backoffice.stub.Json.str;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BackOffice {

    public static final String SESSION_COOKIE = "XTVSESSIONID";
    /** The data folder, relative to the project folder (where Maven runs the tests). */
    public static final String DEFAULT_DATA_DIR = "stubs/backoffice/data";
    private static final String SERVICE = "/xtv-ws-client";

    private final File dataDir;
    private final Catalog catalog;
    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger counter = new AtomicInteger(1000);

    // state
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final List<Device> devices = Collections.synchronizedList(new ArrayList<Device>());
    private final List<Rental> rentals = Collections.synchronizedList(new ArrayList<Rental>());
    private final Map<String, Map<String, Bookmark>> bookmarks = new ConcurrentHashMap<String, Map<String, Bookmark>>();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    // the other services on this listener (set by start)
    private RemoteScheduler remoteScheduler;
    private Analytics analytics;
    private Relay relay;

    /** A logged-in session, keyed by its cookie value. */
    public static final class Session {
        public final String id;
        public final Map<String, Object> account, customer;
        public volatile Device device;
        volatile long lastSeen = System.currentTimeMillis();

        Session(String id, Map<String, Object> account, Map<String, Object> customer) {
            this.id = id;
            this.account = account;
            this.customer = customer;
        }
    }

    /** A device registered to a customer by follow / subscribe. */
    public static final class Device {
        public final String id, mac, customerId;
        public volatile String name = "", type = "", uuid = "", ip = "", clientCasId = "", vuId = "";
        volatile long playTime, playCount, lastReport;
        volatile boolean streaming;
        volatile boolean active = true;
        volatile int streamRequests;

        Device(String id, String mac, String customerId) {
            this.id = id;
            this.mac = mac;
            this.customerId = customerId;
        }

        /** How many of this device's user/stats/ins reports asked to stream. */
        public int streamRequests() {
            return streamRequests;
        }
    }

    /** A rental made by content/purchase or the purchase query. */
    static final class Rental {
        final String rentId, contentId, accountId, customerId;
        final boolean shared;
        final long dueDate;

        Rental(String rentId, String contentId, String accountId, String customerId, boolean shared, long dueDate) {
            this.rentId = rentId;
            this.contentId = contentId;
            this.accountId = accountId;
            this.customerId = customerId;
            this.shared = shared;
            this.dueDate = dueDate;
        }
    }

    static final class Bookmark {
        final String type, contentId, uri;
        final int position;
        final long time = System.currentTimeMillis();

        Bookmark(String type, String contentId, String uri, int position) {
            this.type = type;
            this.contentId = contentId;
            this.uri = uri;
            this.position = position;
        }
    }

    private BackOffice(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.catalog = new Catalog(this, dataDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backoffice-stub");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port) with the data of dataDir. */
    public static BackOffice start(int port, File dataDir) throws IOException {
        BackOffice bo = new BackOffice(port, dataDir);
        bo.remoteScheduler = new RemoteScheduler(bo, dataDir);
        bo.handle("/rs/", bo.remoteScheduler);
        bo.analytics = new Analytics(bo);
        bo.handle("/AnalyticsWS/", bo.analytics);
        bo.relay = new Relay(bo, dataDir);
        bo.handle("/mscs/", bo.relay);
        bo.server.start();
        return bo;
    }

    /** Usage: BackOffice [port (default 7780, 0 = any free)] [data folder (default stubs/backoffice/data)] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7780;
        File data = new File(args.length > 1 ? args[1] : DEFAULT_DATA_DIR);
        BackOffice bo = start(port, data);
        System.out.println("Back-office stand-in on " + bo.address() + " (data " + data.getAbsolutePath() + ")");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** What the login form takes: http://127.0.0.1:<port>. */
    public String address() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        relay.close();
        server.stop(0);
        executor.shutdownNow();
    }

    /** Adds another service (remote scheduler, analytics, relay...) to this same server. */
    public void handle(String pathPrefix, HttpHandler handler) {
        server.createContext(pathPrefix, handler);
    }

    /** The live session an exchange's cookie names, or null. */
    public Session session(HttpExchange ex) {
        String id = cookie(ex, SESSION_COOKIE);
        Session s = id == null ? null : sessions.get(id);
        long timeout = catalog.setting("sessionTimeoutMinutes", 480) * 60000L;
        if (s != null && System.currentTimeMillis() - s.lastSeen > timeout) {
            sessions.remove(id);
            s = null;
        }
        return s;
    }

    public Map<String, Object> account(String accountId) {
        return Catalog.find(catalog.accounts, "accountId", accountId);
    }

    public Device device(String deviceId) {
        synchronized (devices) {
            for (Device d : devices) if (d.id.equals(deviceId)) return d;
        }
        return null;
    }

    /** The device a multiscreen token from login/token was issued to, or null. */
    public Device deviceForToken(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : device(id);
    }

    /** Gives a channel an HLS stream or none (then its line-up entry has no playable resource). */
    public void setChannelHls(int channelId, boolean hls) {
        for (Map<String, Object> ch : catalog.channels) {
            if (Json.num(ch, "channelId", -1) == channelId) ch.put("hls", hls);
        }
    }

    /** Ends every back-office session, as a server restart or timeout does: the next call gets 403. */
    public void expireSessions() {
        sessions.clear();
    }

    /** Removes a registered device from its customer, as the operator's device management does. */
    public void removeDevice(String deviceId) {
        devices.remove(device(deviceId));
    }

    /** Deactivates or reactivates a registered device; the follow of an inactive one is refused (0003-1111). */
    public void setActive(String deviceId, boolean active) {
        Device d = device(deviceId);
        if (d != null) d.active = active;
    }

    public RemoteScheduler remoteScheduler() {
        return remoteScheduler;
    }

    public Analytics analytics() {
        return analytics;
    }

    public Relay relay() {
        return relay;
    }

    /** The set-top box stand-in of a customer (what it shows, the keys it got), or null. */
    public SetTopBox setTopBox(String customerId) {
        return relay.box(customerId);
    }

    Catalog catalog() {
        return catalog;
    }

    // ------------------------------------------------------------------------------ requests

    /** One request: method, path, query, body, session, and the base URL the client used. */
    final class Req {
        final HttpExchange ex;
        final String method, path, body, base, host;
        final Map<String, String> q = new LinkedHashMap<String, String>();
        Session session;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            path = ex.getRequestURI().getRawPath();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) q.putAll(form(raw));
            body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String h = ex.getRequestHeaders().getFirst("Host");
            if (h == null || h.isEmpty()) h = "127.0.0.1:" + port();
            base = "http://" + h;
            host = h.startsWith("[") ? h.substring(0, h.indexOf(']') + 1) : (h.contains(":") ? h.substring(0, h.lastIndexOf(':')) : h);
        }

        long qnum(String key, long def) {
            try {
                return q.containsKey(key) ? Long.parseLong(q.get(key).trim()) : def;
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** A request made by a service of this server itself (no exchange), for the session's account. */
        Req(Session session, String base) {
            ex = null;
            method = "GET";
            path = "";
            body = "";
            this.base = base;
            String h = base.substring(base.indexOf("//") + 2);
            host = h.contains(":") ? h.substring(0, h.lastIndexOf(':')) : h;
            this.session = session;
        }

        Map<String, Object> account() {
            return session != null ? session.account : new LinkedHashMap<String, Object>();
        }

        Map<String, Object> customer() {
            return session != null ? session.customer : new LinkedHashMap<String, Object>();
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            if (r.path.startsWith(SERVICE + "/")) {
                edge(r, r.path.substring(SERVICE.length()));
            } else if (r.path.equals("/dataservices/servlet/clientQuery")) {
                dataservices(r);
            } else if (r.path.startsWith("/img/")) {
                File image = new File(new File(dataDir, "images"), decode(r.path.substring("/img/".length())));
                if (r.path.contains("..") || !image.isFile()) image = new File(dataDir, "placeholder.png");
                send(ex, 200, "image/png", Files.readAllBytes(image.toPath()));
            } else {
                text(ex, 404, "Not found: " + r.path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            text(ex, 500, "Internal error: " + e);
        } finally {
            ex.close();
        }
    }

    private static final Pattern BOOKMARK_SET = Pattern.compile("/api/user/bookmark/([^/]+)/(-?\\d+)");

    private void edge(Req r, String p) throws IOException {
        if (p.equals("/api/login/auth")) {
            if (!need(r, "POST")) return;
            login(r);
            return;
        }
        if (p.startsWith("/branding/")) {
            branding(r, p);
            return;
        }
        r.session = session(r.ex);
        if (r.session == null) {
            text(r.ex, 403, "Forbidden: no live session, log in first");
            return;
        }
        r.session.lastSeen = System.currentTimeMillis();
        String[] s = p.substring(1).split("/");
        Map<String, Object> item;
        Matcher bm;

        if (p.equals("/api/login/follow")) {
            if (need(r, "POST")) follow(r);
        } else if (p.equals("/api/user/device/subscribe")) {
            if (need(r, "POST")) subscribe(r);
        } else if (p.equals("/resources/keepAlive.html")) {
            send(r.ex, 200, "text/html; charset=UTF-8", "<html><body>alive</body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (p.equals("/api/content/list")) {
            roots(r);
        } else if (p.startsWith("/api/userdata/customerByMac/")) {
            customerByMac(r, p.substring("/api/userdata/customerByMac/".length()));
        } else if (p.equals("/api/login/token")) {
            if (need(r, "POST")) token(r);
        } else if (p.equals("/api/multirights/devices")) {
            if (need(r, "POST")) vuId(r);
        } else if (p.equals("/api/user/stats/ins")) {
            if (need(r, "POST")) stats(r);
        } else if (p.equals("/api/content/purchase")) {
            if (need(r, "POST")) purchase(r);
        } else if (p.equals("/api/user/bookmark/list")) {
            bookmarkList(r);
        } else if ((bm = BOOKMARK_SET.matcher(p)).matches()) {
            if (need(r, "POST")) setBookmark(r, decode(bm.group(1)), Integer.parseInt(bm.group(2)));
        } else if (p.startsWith("/api/user/bookmark/") && s.length == 4) {
            getBookmark(r, decode(s[3]));
        } else if (p.equals("/api/rs/rec_tasks/list")) {
            if (need(r, "POST")) recTasks(r);
        } else if (p.equals("/api/recording/list")) {
            if (need(r, "POST")) recordings(r);
        } else if (p.equals("/api/vod/categories")) {
            list(r, Catalog.page(r, catalog.rootCategories(r), true));
        } else if (p.equals("/api/vod/search")) {
            list(r, catalog.searchVod(r));
        } else if (p.equals("/api/livetv/channels")) {
            List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> ch : catalog.lineup(r)) l.add(catalog.channelJson(r, ch));
            list(r, Catalog.page(r, l, true));
        } else if (p.equals("/api/livetv/search")) {
            list(r, catalog.searchLive(r));
        } else if (p.equals("/api/livetv/bulk")) {
            if (need(r, "POST")) bulk(r);
        } else if (s.length == 5 && p.startsWith("/api/vod/category/") && "items".equals(s[4])) {
            if (Catalog.find(catalog.categories, "id", decode(s[3])) == null) notFound(r);
            else list(r, Catalog.page(r, catalog.categoryItems(r, decode(s[3])), true));
        } else if (s.length == 5 && p.startsWith("/api/vod/bundle/") && "items".equals(s[4])) {
            item = Catalog.find(catalog.bundles, "id", decode(s[3]));
            if (item == null) notFound(r);
            else list(r, Catalog.page(r, catalog.bundleItems(r, item), true));
        } else if (s.length == 4 && p.startsWith("/api/channel/") && "schedules".equals(s[3])) {
            item = catalog.channel(r, decode(s[2]));
            if (item == null) notFound(r);
            else list(r, catalog.schedules(r, item));
        } else if (s.length == 3 && "promoted".equals(s[0]) && "promoted.json".equals(s[2])) {
            promoted(r, decode(s[1]));
        } else if (s.length == 4 && "recommendations".equals(s[1])) {
            list(r, catalog.recommendations(r, s[2], decode(s[3])));
        } else if ("GET".equals(r.method) && (item = catalog.details(r, decode(p))) != null) {
            json(r.ex, 200, obj("content", item));
        } else {
            notFound(r);
        }
    }

    // ------------------------------------------------------------------------ login and follow

    private void login(Req r) throws IOException {
        Map<String, String> f = form(r.body);
        String id = f.get("accountId"), password = f.get("password"), type = f.get("type");
        Map<String, Object> acc = null;
        if ("customerid".equalsIgnoreCase(type)) {
            Map<String, Object> c = Catalog.find(catalog.customers, "customerId", id);
            if (c != null) acc = account(str(c, "primaryAccountId", ""));
        }
        if (acc == null && id != null) acc = account(id);
        if (acc == null && id != null) {
            for (Map<String, Object> a : catalog.accounts) if (id.equalsIgnoreCase(str(a, "login", ""))) acc = a;
        }
        if (acc == null || password == null || !password.equals(str(acc, "password", null))) {
            text(r.ex, 401, "Login failed: unknown account or wrong password");
            return;
        }
        Map<String, Object> customer = Catalog.find(catalog.customers, "customerId", acc.get("customerId"));
        Session s = new Session(newId(), acc, customer);
        sessions.put(s.id, s);
        r.ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + s.id + "; Path=/; HttpOnly");
        json(r.ex, 200, obj("login", obj("accountId", acc.get("accountId"), "customerId", acc.get("customerId"))));
    }

    private Device findDevice(String customerId, String mac) {
        synchronized (devices) {
            for (Device d : devices) if (d.mac.equals(mac) && (customerId == null || d.customerId.equals(customerId))) return d;
        }
        return null;
    }

    private static String macOf(Map<String, Object> device) {
        return str(device, "MACAddress", "").replace(":", "").toUpperCase(Locale.US);
    }

    private void follow(Req r) throws IOException {
        Map<String, Object> dev = map(Json.parseObject(r.body).get("device"));
        String mac = macOf(dev);
        if (mac.isEmpty()) {
            minerva(r, 400, "0002-1100", "No device MAC address in the request");
            return;
        }
        String customerId = str(r.session.customer, "customerId", "");
        Device d = findDevice(customerId, mac);
        if (d == null) {
            minerva(r, 412, "0002-1109", "Device " + mac + " is not subscribed for customer " + customerId);
            return;
        }
        if (!d.active) {
            minerva(r, 403, "0003-1111", "Device " + d.id + " is inactive");
            return;
        }
        d.name = str(dev, "deviceName", d.name);
        d.type = str(dev, "deviceType", d.type);
        d.uuid = str(dev, "uuid", d.uuid);
        d.clientCasId = str(dev, "clientCasId", d.clientCasId);
        d.ip = str(dev, "IPAddress", r.ex.getRemoteAddress().getAddress().getHostAddress());
        r.session.device = d;
        json(r.ex, 200, followUp(r, d));
    }

    private void subscribe(Req r) throws IOException {
        Map<String, Object> dev = map(Json.parseObject(r.body).get("device"));
        String mac = macOf(dev);
        String customerId = str(r.session.customer, "customerId", "");
        if (mac.isEmpty()) {
            minerva(r, 400, "0002-1100", "No device MAC address in the request");
            return;
        }
        Device d = findDevice(customerId, mac);
        if (d == null) {
            synchronized (devices) {
                int count = 0;
                for (Device x : devices) if (x.customerId.equals(customerId)) count++;
                if (count >= num(r.session.customer, "maxDevices", 1)) {
                    minerva(r, 412, "0002-1108", "Maximum number of devices (" + count + ") reached for customer " + customerId);
                    return;
                }
                d = new Device(customerId + "-D" + counter.incrementAndGet(), mac, customerId);
                d.name = str(dev, "deviceName", "");
                d.type = str(dev, "deviceType", "");
                devices.add(d);
            }
        }
        json(r.ex, 200, obj("device", obj("deviceId", d.id, "customerId", customerId, "MACAddress", d.mac)));
    }

    private Map<String, Object> followUp(Req r, Device d) {
        Map<String, Object> acc = r.session.account, cust = r.session.customer, pkg = catalog.packageOf(cust);
        Map<String, Object> limits = map(acc.get("parental"));
        List<Object> audio = arr(acc.get("audioLanguages")), subs = arr(acc.get("subtitleLanguages"));
        List<Object> features = new ArrayList<Object>();
        for (Map<String, Object> f : maps(pkg.get("features"))) features.add(obj("name", f.get("name"), "parameter", str(f, "parameter", "")));
        String region = str(cust, "regionId", "default");
        String port = r.base.substring(r.base.lastIndexOf(':') + 1);
        Map<String, Object> analytics = map(catalog.server.get("analytics"));
        Map<String, Object> fu = obj(
                "serverversion", str(catalog.server, "serverVersion", "6.0"),
                "device", obj("customerId", d.customerId, "deviceId", d.id, "IPAddress", d.ip, "uuid", d.uuid,
                        "MACAddress", d.mac, "clientCasId", d.clientCasId),
                "localization", obj("currencyCharCode", cust.get("currency"), "decimalStyle", cust.get("decimalStyle"),
                        "currencyPrefixed", bool(cust, "currencyPrefixed", false)),
                "nDVRQuotaWarningPercentage", catalog.setting("nDVRQuotaWarningPercentage", 90),
                "userData", obj("accountId", acc.get("accountId"),
                        "hasVOD", bool(acc, "hasVOD", false) && catalog.hasFeature(pkg, "VOD Catalog"),
                        "parentalData", obj("unlockTimeout", num(limits, "unlockTimeout", -1), "violence", false,
                                "blockUnrated", bool(limits, "blockUnrated", false), "fantasyViolence", false,
                                "sexRating", false, "language", false, "suggestiveDialog", false,
                                "tvRating", num(limits, "tvRating", 6), "movieRating", num(limits, "movieRating", 5)),
                        "parentalControlDefault", bool(acc, "parentalControl", true),
                        "localizationId", region, "pin", acc.get("pin"),
                        "requiresPin", bool(acc, "requiresPin", true), "recordPrivate", bool(acc, "recordPrivate", true),
                        "currentSessionDevice", obj("vuId", d.vuId),
                        "primaryAudioLanguage", audio.size() > 0 ? audio.get(0) : null,
                        "secondaryAudioLanguage", audio.size() > 1 ? audio.get(1) : null,
                        "primarySubtitleLanguage", subs.size() > 0 ? subs.get(0) : null,
                        "secondarySubtitleLanguage", subs.size() > 1 ? subs.get(1) : null),
                "theme", obj("themeURI", "/branding/" + region + "/Android_Theme.zip", "themeVersion", md5(brandingZip())),
                "promo", catalog.hasFeature(pkg, "Rotating Static Banner") && catalog.promos.containsKey(region)
                        ? obj("promoURI", "/promoted/" + region + "/promoted.json") : null,
                "mobileRs", catalog.service(pkg, "remoteScheduler")
                        ? obj("endPoint", r.base + "/rs/", "userName", acc.get("accountId")) : null,
                "analytics", catalog.service(pkg, "analytics")
                        ? obj("host", r.host, "port", port, "serviceProviderId", analytics.get("serviceProviderId"),
                        "version", str(analytics, "version", "2.0"), "timeout", num(analytics, "timeout", 5),
                        "key", analytics.get("key"), "maxEvents", num(analytics, "maxEvents", 20)) : null,
                "multiscreenData", obj("multiscreenFlag", catalog.service(pkg, "multiscreen")),
                "servicePackages", obj("activePackage", pkg.get("name"), "packages",
                        obj("package", Json.list(obj("name", pkg.get("name"), "features", obj("feature", features))))),
                "deviceRecordData", catalog.service(pkg, "deviceTracking")
                        ? obj("maxStreams", num(cust, "maxStreams", 0), "playTime", d.playTime, "counter", d.playCount,
                        "timeInterval", catalog.setting("trackingIntervalSeconds", 60)) : null,
                "recommendations", catalog.service(pkg, "recommendations")
                        ? obj("vodRecommendationsPath", "/api/recommendations/vod/list",
                        "timeThreshold", catalog.setting("recommendationThresholdSeconds", 300),
                        "livetvRecommendationsPath", "/api/recommendations/livetv/list",
                        "livetvTrendingPath", "/api/recommendations/livetv/trending",
                        "vodTrendingPath", "/api/recommendations/vod/trending") : null,
                "futureEpg", catalog.setting("futureEpgDays", 7),
                "reverseEpg", catalog.setting("reverseEpgDays", 0));
        return obj("followUp", fu);
    }

    private void roots(Req r) throws IOException {
        Map<String, Object> pkg = catalog.packageOf(r.session.customer);
        List<Map<String, Object>> roots = new ArrayList<Map<String, Object>>();
        if (catalog.hasFeature(pkg, "VOD Catalog")) {
            roots.add(obj("contentType", "VOD", "uri", "/api/vod", "title", "On demand", "contentId", "VOD",
                    "children", "/api/vod/categories", "search", "/api/vod/search"));
        }
        if (catalog.hasFeature(pkg, "EPG")) {
            roots.add(obj("contentType", "LIVE_TV", "uri", "/api/livetv", "title", "Live TV", "contentId", "LIVE_TV",
                    "children", "/api/livetv/channels", "search", "/api/livetv/search", "listBulk", "/api/livetv/bulk"));
        }
        list(r, roots);
    }

    private void customerByMac(Req r, String mac) throws IOException {
        Device d = findDevice(str(r.session.customer, "customerId", ""), mac.replace(":", "").toUpperCase(Locale.US));
        if (d == null) {
            text(r.ex, 404, "No device " + mac + " registered for this customer");
            return;
        }
        List<Object> l = new ArrayList<Object>();
        for (Map<String, Object> a : catalog.accounts) {
            if (d.customerId.equals(a.get("customerId"))) {
                l.add(obj("accountId", a.get("accountId"), "login", a.get("login"), "password", a.get("password"),
                        "pin", a.get("pin"), "imageIdUnfocused", a.get("avatar")));
            }
        }
        json(r.ex, 200, obj("customerInfo", obj("customerId", d.customerId,
                "primaryAccountId", r.session.customer.get("primaryAccountId"), "accountList", obj("account", l))));
    }

    private void token(Req r) throws IOException {
        Device d = findDevice(str(r.session.customer, "customerId", ""), macOf(map(Json.parseObject(r.body).get("device"))));
        if (d == null) {
            minerva(r, 412, "0002-1109", "Device is not subscribed");
            return;
        }
        String token = newId();
        tokens.put(token, d.id);
        json(r.ex, 200, obj("followUp", obj("multiscreenData", obj("multiscreenFlag",
                catalog.service(catalog.packageOf(r.session.customer), "multiscreen"),
                "multiScreenAddress", r.base + "/mscs/", "token", token))));
    }

    private void vuId(Req r) throws IOException {
        Map<String, Object> b = Json.parseObject(r.body);
        Device d = device(str(b, "deviceId", ""));
        if (d == null || !d.customerId.equals(r.session.customer.get("customerId"))) {
            minerva(r, 404, "0003-1113", "Unknown device");
            return;
        }
        if (d.vuId.isEmpty()) d.vuId = "VU" + Integer.toHexString((d.id + "|" + str(b, "castDeviceId", "")).hashCode()).toUpperCase(Locale.US);
        json(r.ex, 200, obj("device", obj("deviceId", d.id, "castDeviceId", b.get("castDeviceId"), "vuId", d.vuId)));
    }

    // ------------------------------------------------------------------------ playback statistics

    private void stats(Req r) throws IOException {
        Map<String, Object> data = map(Json.parseObject(r.body).get("DeviceRecordRequestData"));
        Device d = device(str(data, "deviceID", ""));
        String customerId = str(r.session.customer, "customerId", "");
        if (d == null || !d.customerId.equals(customerId)) {
            minerva(r, 404, "0003-1113", "Unknown device");
            return;
        }
        long now = System.currentTimeMillis();
        long maxAge = (2L * catalog.setting("trackingIntervalSeconds", 60) + 30) * 1000L;
        int maxStreams = (int) num(r.session.customer, "maxStreams", 0);
        boolean wants = "streaming".equalsIgnoreCase(str(data, "playbackStatus", ""));
        List<Object> others = new ArrayList<Object>();
        synchronized (devices) {
            for (Device x : devices) {
                if (x != d && x.customerId.equals(customerId) && x.streaming && now - x.lastReport <= maxAge) {
                    others.add(obj("id", x.id, "name", x.name));
                }
            }
        }
        boolean allowed = !wants || maxStreams <= 0 || others.size() < maxStreams;
        if (wants) d.streamRequests++;
        d.playTime = num(data, "playTime", d.playTime);
        d.playCount = num(data, "counter", d.playCount);
        d.streaming = wants && allowed;
        d.lastReport = now;
        List<Object> streaming = new ArrayList<Object>(others);
        if (d.streaming) streaming.add(obj("id", d.id, "name", d.name));
        json(r.ex, 200, obj("playbackSession", obj("allowed", allowed, "maxStreams", maxStreams,
                "playTime", d.playTime, "counter", d.playCount,
                "deviceList", obj("device", allowed ? streaming : others))));
    }

    // ---------------------------------------------------------------------- rentals and bookmarks

    /** The active rental that opens contentId to the request's account (directly or through a bundle). */
    Rental rentalFor(Req r, String contentId) {
        long now = System.currentTimeMillis();
        String accountId = str(r.account(), "accountId", ""), customerId = str(r.customer(), "customerId", "");
        synchronized (rentals) {
            for (Rental x : rentals) {
                if (x.dueDate <= now || !x.customerId.equals(customerId) || !(x.shared || x.accountId.equals(accountId))) continue;
                if (x.contentId.equals(contentId)) return x;
                Map<String, Object> bundle = Catalog.find(catalog.bundles, "id", x.contentId);
                if (bundle != null && arr(bundle.get("assets")).contains(contentId)) return x;
            }
        }
        return null;
    }

    /** Rents an asset or bundle; null when it is already open to the account. */
    private Rental rent(Req r, Map<String, Object> item, boolean share) {
        String id = str(item, "id", "");
        if (rentalFor(r, id) != null) return null;
        long days = Math.max(1, num(item, "rentTime", 1));
        Rental x = new Rental("R" + counter.incrementAndGet(), id, str(r.account(), "accountId", ""),
                str(r.customer(), "customerId", ""), share, System.currentTimeMillis() + days * 86400000L);
        rentals.add(x);
        return x;
    }

    /** A new paid rental over the customer's maxRentals (active paid rentals; none set = no limit). */
    private boolean paidRentalLimitReached(Req r, Map<String, Object> item) {
        long max = num(r.customer(), "maxRentals", 0), now = System.currentTimeMillis();
        if (max <= 0 || dbl(item, "price", 0) <= 0 || rentalFor(r, str(item, "id", "")) != null) return false;
        int paid = 0;
        synchronized (rentals) {
            for (Rental x : rentals) {
                Map<String, Object> rented = Catalog.find(catalog.assets, "id", x.contentId);
                if (rented == null) rented = Catalog.find(catalog.bundles, "id", x.contentId);
                if (x.dueDate > now && x.customerId.equals(str(r.customer(), "customerId", "")) && rented != null && dbl(rented, "price", 0) > 0) paid++;
            }
        }
        return paid >= max;
    }

    private String vodRefusal(Req r, Map<String, Object> item, double price) {
        if (item == null) return "Unknown content";
        if (!bool(r.account(), "hasVOD", false) || !catalog.hasFeature(catalog.packageOf(r.customer()), "VOD Catalog")) {
            return "On demand is not in this account's package";
        }
        if (Math.abs(price - dbl(item, "price", 0)) > 0.005) return "Price " + price + " does not match " + dbl(item, "price", 0);
        return null;
    }

    private void purchase(Req r) throws IOException {
        Map<String, Object> p = map(Json.parseObject(r.body).get("purchase"));
        Map<String, Object> item = catalog.purchasable(str(p, "content", null));
        String refusal = vodRefusal(r, item, dbl(p, "price", -1));
        if (refusal != null) {
            minerva(r, item == null ? 404 : 409, "0001-1301", refusal);
            return;
        }
        if (paidRentalLimitReached(r, item)) {
            minerva(r, 409, "0001-1304", "The household already has " + num(r.customer(), "maxRentals", 0) + " paid rentals running");
            return;
        }
        Rental x = rent(r, item, bool(p, "share", false));
        if (x == null) {
            json(r.ex, 200, obj("errorMessage", obj("message", "ContentItem already purchased")));
            return;
        }
        json(r.ex, 200, obj("purchase", obj("content", p.get("content"), "rentId", x.rentId, "dueDate", x.dueDate,
                "price", dbl(item, "price", 0))));
    }

    int bookmarkPosition(Req r, String type, String contentId) {
        Map<String, Bookmark> m = bookmarks.get(str(r.account(), "accountId", ""));
        Bookmark b = m == null ? null : m.get(type + "/" + contentId);
        return b == null ? 0 : b.position;
    }

    /** Rentals plus bookmarks of a VOD item over all accounts (vod/trending). */
    int popularity(String contentId) {
        int n = 0;
        synchronized (rentals) {
            for (Rental x : rentals) {
                Map<String, Object> bundle = Catalog.find(catalog.bundles, "id", x.contentId);
                if (x.contentId.equals(contentId) || (bundle != null && arr(bundle.get("assets")).contains(contentId))) n++;
            }
        }
        for (Map<String, Bookmark> m : bookmarks.values()) if (m.containsKey("vod/" + contentId)) n++;
        return n;
    }

    private void setBookmark(Req r, String contentId, int position) throws IOException {
        String type = r.q.containsKey("type") ? r.q.get("type") : "vod";
        Matcher m = Pattern.compile("<content>(.*?)</content>").matcher(r.body);
        String uri = m.find() ? m.group(1) : null;
        String accountId = str(r.account(), "accountId", "");
        bookmarks.putIfAbsent(accountId, new ConcurrentHashMap<String, Bookmark>());
        bookmarks.get(accountId).put(type + "/" + contentId, new Bookmark(type, contentId, uri, position));
        json(r.ex, 200, obj("bookmark", obj("contentId", contentId, "type", type, "position", position)));
    }

    private void getBookmark(Req r, String contentId) throws IOException {
        String type = r.q.containsKey("type") ? r.q.get("type") : "vod";
        Map<String, Bookmark> m = bookmarks.get(str(r.account(), "accountId", ""));
        Bookmark b = m == null ? null : m.get(type + "/" + contentId);
        if (b == null) {
            text(r.ex, 404, "No bookmark for " + type + " " + contentId);
            return;
        }
        json(r.ex, 200, obj("bookmark", obj("contentId", contentId, "type", type, "position", b.position)));
    }

    /** Continue watching: the account's bookmarked items of the given type, latest first. */
    private void bookmarkList(Req r) throws IOException {
        String type = r.q.containsKey("type") ? r.q.get("type") : "vod";
        Map<String, Bookmark> m = bookmarks.get(str(r.account(), "accountId", ""));
        List<Bookmark> l = m == null ? new ArrayList<Bookmark>() : new ArrayList<Bookmark>(m.values());
        Collections.sort(l, new Comparator<Bookmark>() {
            @Override
            public int compare(Bookmark a, Bookmark b) {
                return Long.compare(b.time, a.time);
            }
        });
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        for (Bookmark b : l) {
            if (!b.type.equals(type) || b.position <= 0) continue;
            Map<String, Object> item = "vod".equals(type)
                    ? catalog.details(r, "/api/vod/asset/" + b.contentId)
                    : catalog.details(r, b.uri != null ? b.uri : "/api/schedule/" + b.contentId);
            if (item != null) items.add(item);
        }
        list(r, Catalog.page(r, items, true));
    }

    // --------------------------------------------------------------------------- bulk and RS lists

    private void bulk(Req r) throws IOException {
        Map<String, Object> mb = map(Json.parseObject(r.body).get("multibrowse"));
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Object uri : arr(map(mb.get("urilist")).get("uri"))) {
            Map<String, Object> item = catalog.details(r, String.valueOf(uri));
            if (item != null) out.add(item);
        }
        list(r, out);
    }

    /** Programme metadata of the remote scheduler's tasks, matched by channel and start time. */
    private void recTasks(Req r) throws IOException {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> s : maps(map(Json.parseObject(r.body).get("request")).get("schedules"))) {
            for (Map<String, Object> t : maps(s.get("rec_tasks"))) {
                Catalog.Airing a = catalog.airingAt(r, str(t, "channelId", ""), num(t, "startDateTime", 0));
                if (a != null) out.add(catalog.airingJson(r, a, true));
            }
        }
        list(r, out);
    }

    /** Programme metadata of recordings, by the programme id the recording memorised. */
    private void recordings(Req r) throws IOException {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Object uuid : arr(map(Json.parseObject(r.body).get("recordings")).get("uuids"))) {
            Catalog.Airing a = catalog.airing(r, String.valueOf(uuid));
            if (a != null) out.add(catalog.airingJson(r, a, true));
        }
        list(r, out);
    }

    // ------------------------------------------------------------------------------ dataservices

    private void dataservices(Req r) throws IOException {
        String action = r.q.containsKey("action") ? r.q.get("action") : "";
        if ("GetBootParameters".equals(action)) {
            // the app reads "-tag=value" runs and needs a closing quote after the last value
            StringBuilder sb = new StringBuilder("\"");
            for (Map.Entry<String, Object> e : map(catalog.server.get("bootParameters")).entrySet()) {
                if (sb.length() > 1) sb.append(' ');
                sb.append('-').append(e.getKey()).append('=').append(e.getValue());
            }
            text(r.ex, 200, sb.append('"').toString());
        } else if ("PurchaseVOD".equals(action) || "PurchaseVODBundle".equals(action)) {
            r.session = session(r.ex);
            if (r.session == null) {
                text(r.ex, 403, "status=failure reason=no-session");
                return;
            }
            String assetId = r.q.get("AssetID");
            Map<String, Object> item = "PurchaseVOD".equals(action)
                    ? Catalog.find(catalog.assets, "id", assetId) : Catalog.find(catalog.bundles, "id", assetId);
            double price;
            try {
                price = Double.parseDouble(r.q.get("Price"));
            } catch (Exception e) {
                price = -1;
            }
            String refusal = vodRefusal(r, item, price);
            if (refusal == null && !str(r.account(), "accountId", "").equals(r.q.get("AccountID"))) refusal = "AccountID is not the session's";
            if (refusal == null && paidRentalLimitReached(r, item)) refusal = "paid rental limit reached";
            if (refusal != null) {
                text(r.ex, 200, "status=failure reason=" + refusal.replace(' ', '_'));
                return;
            }
            Rental x = rent(r, item, "Y".equalsIgnoreCase(r.q.get("ShareFlag")));
            text(r.ex, 200, x == null ? "status=success already=purchased" : "status=success rentId=" + x.rentId + " dueDate=" + x.dueDate);
        } else {
            text(r.ex, 400, "Unknown action " + action);
        }
    }

    // ------------------------------------------------------------------------------------ promo

    /** The rotating banner of a region: absolute image URLs on this server and their durations. */
    private void promoted(Req r, String region) throws IOException {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> p : maps(catalog.promos.get(region))) {
            out.add(obj("uri", r.base + "/img/" + str(p, "image", ""), "duration", num(p, "duration", 50)));
        }
        list(r, out);
    }

    // ---------------------------------------------------------------------------------- branding

    /** The branding zip, built from data/branding (sorted entries, fixed times, so its MD5 is stable). */
    private byte[] brandingZip() {
        try {
            File dir = new File(dataDir, "branding");
            String[] names = dir.list();
            if (names == null) names = new String[0];
            Arrays.sort(names);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            for (String name : names) {
                File f = new File(dir, name);
                if (!f.isFile()) continue;
                ZipEntry e = new ZipEntry(name);
                e.setTime(315532800000L);
                zip.putNextEntry(e);
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void branding(Req r, String p) throws IOException {
        if (!p.matches("/branding/[^/]+/Android_Theme\\.zip(\\.md5)?")) {
            notFound(r);
        } else if (p.endsWith(".md5")) {
            text(r.ex, 200, md5(brandingZip()));
        } else {
            send(r.ex, 200, "application/zip", brandingZip());
        }
    }

    // ----------------------------------------------------------------------------------- helpers

    private String newId() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                m.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception ignored) {
                // skip a malformed pair
            }
        }
        return m;
    }

    static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String h : headers) {
            for (String part : h.split(";")) {
                String p = part.trim();
                if (p.startsWith(name + "=")) return p.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private boolean need(Req r, String method) throws IOException {
        if (method.equals(r.method)) return true;
        r.ex.getResponseHeaders().add("Allow", method);
        text(r.ex, 405, "Method " + r.method + " not allowed on " + r.path);
        return false;
    }

    private void notFound(Req r) throws IOException {
        text(r.ex, 404, "Not found: " + r.path);
    }

    /** Errors the app turns into its error codes: {"MinervaError":{"code","message","name"}}. */
    private void minerva(Req r, int status, String code, String message) throws IOException {
        json(r.ex, status, obj("MinervaError", obj("code", code, "message", message, "name", "BackOfficeError",
                "additionalMessage", "")));
    }

    private void list(Req r, List<Map<String, Object>> items) throws IOException {
        json(r.ex, 200, obj("contents", obj("content", items)));
    }

    static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    static void text(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every answer closes its connection: with kept-alive connections the JDK server now and then
     * resets one that the JDK client reuses for a POST (about 1 in 200 under mixed load), which the
     * app's POSTs (fixed-length, never retried) turn into silent failures.
     */
    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
