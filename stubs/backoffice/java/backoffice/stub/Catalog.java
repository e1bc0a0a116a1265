/*
 * The content side of the back-office stand-in: reads the data files and builds every content JSON
 * object the app parses (channels, programmes placed from the weekly template, series metadata,
 * the VOD tree, search results and recommendations), for the account of the request.
 */
package backoffice.stub;

import static backoffice.stub.Json.arr;
import static backoffice.stub.Json.bool;
import static backoffice.stub.Json.dbl;
import static backoffice.stub.Json.list;
import static backoffice.stub.Json.map;
import static backoffice.stub.Json.maps;
import static backoffice.stub.Json.num;
import static backoffice.stub.Json.obj;
import static backoffice.stub.Json.str;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Catalog {

    private static final String[] DAYS = {"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};

    final BackOffice app;
    final Map<String, Object> server;
    final List<Map<String, Object>> customers, accounts, packages, channels, series, programmes;
    final List<Map<String, Object>> categories, assets, bundles, trailers;
    final Map<String, Object> template, promos;
    final ZoneId zone;
    final List<Object> tvRatings, movieRatings;

    Catalog(BackOffice app, File dir) throws IOException {
        this.app = app;
        server = map(read(dir, "server.json"));
        customers = maps(read(dir, "customers.json"));
        accounts = maps(read(dir, "accounts.json"));
        packages = maps(read(dir, "packages.json"));
        channels = maps(read(dir, "channels.json"));
        series = maps(read(dir, "series.json"));
        Map<String, Object> progs = map(read(dir, "programmes.json"));
        programmes = maps(progs.get("programmes"));
        template = map(progs.get("template"));
        Map<String, Object> vod = map(read(dir, "vod.json"));
        categories = maps(vod.get("categories"));
        assets = maps(vod.get("assets"));
        bundles = maps(vod.get("bundles"));
        trailers = maps(vod.get("trailers"));
        promos = map(read(dir, "promos.json"));
        zone = ZoneId.of(str(server, "timeZone", "UTC"));
        tvRatings = arr(server.get("tvRatings"));
        movieRatings = arr(server.get("movieRatings"));
    }

    private static Object read(File dir, String name) throws IOException {
        return Json.parse(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    static Map<String, Object> find(List<Map<String, Object>> list, String key, Object id) {
        if (id == null) return null;
        for (Map<String, Object> m : list) {
            if (String.valueOf(id).equals(String.valueOf(m.get(key)))) return m;
        }
        return null;
    }

    int setting(String key, int def) {
        return (int) num(server, key, def);
    }

    // ------------------------------------------------------------------------ package and rights

    Map<String, Object> packageOf(Map<String, Object> customer) {
        Map<String, Object> p = find(packages, "name", customer == null ? null : customer.get("package"));
        return p != null ? p : new LinkedHashMap<String, Object>();
    }

    boolean hasFeature(Map<String, Object> pkg, String feature) {
        return find(maps(pkg.get("features")), "name", feature) != null;
    }

    boolean service(Map<String, Object> pkg, String name) {
        return bool(map(pkg.get("services")), name, false);
    }

    /** The channels of the customer's package, in line-up order. */
    List<Map<String, Object>> lineup(BackOffice.Req r) {
        List<Object> ids = arr(packageOf(r.customer()).get("channels"));
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> ch : channels) {
            for (Object id : ids) {
                if (String.valueOf(num(ch, "channelId", -1)).equals(String.valueOf(id))) out.add(ch);
            }
        }
        return out;
    }

    Map<String, Object> channel(BackOffice.Req r, String id) {
        return find(lineup(r), "channelId", id);
    }

    // ------------------------------------------------------------------------ common JSON parts

    /** parentalLevel for a rating, restricted when it is above the account's limit. */
    Map<String, Object> parental(BackOffice.Req r, String rating, boolean channel) {
        int tv = tvRatings.indexOf(rating) + 1;
        int movie = movieRatings.indexOf(rating) + 1;
        String type = movie > 0 && tv == 0 ? "MOVIE" : "TV";
        if (channel) type = "CHANNEL_" + type;
        Map<String, Object> acc = r.account();
        Map<String, Object> limits = map(acc.get("parental"));
        boolean restricted = bool(acc, "parentalControl", true)
                && ((tv > 0 && tv > num(limits, "tvRating", 99)) || (movie > 0 && movie > num(limits, "movieRating", 99)));
        return obj("rating", rating, "ratingType", type, "restricted", restricted,
                "tvRatingId", tv, "movieRatingId", movie,
                "violence", false, "fantasyViolence", false, "sexRating", false, "language", false, "suggestiveDialog", false);
    }

    /**
     * images.image[]: every URL under /img/ answers the placeholder PNG. The browse pictures fill
     * tiles that need the title to be told apart, so they are "default" images, over which the app
     * shows the title; the app keeps no "default" image at all, so the logos and details pictures
     * stay direct ones.
     */
    static Map<String, Object> images(BackOffice.Req r, String key, String... usages) {
        List<Object> l = new ArrayList<Object>();
        for (String usage : usages) {
            String suffix = usage.toLowerCase(Locale.US);
            l.add(obj("URLprefix", r.base + "/img/" + key, "URLsuffix", suffix, "usage", usage,
                    "imageSource", "BROWSE".equals(usage) ? "default" : "operator", "format", "png", "url", r.base + "/img/" + key + "/" + suffix + ".png"));
        }
        return obj("image", l);
    }

    static Map<String, Object> genres(Map<String, Object> item) {
        List<Object> l = new ArrayList<Object>();
        for (Object g : arr(item.get("genres"))) l.add(obj("name", g));
        return obj("genre", l);
    }

    static Map<String, Object> credits(Map<String, Object> item) {
        List<Object> actors = new ArrayList<Object>(), directors = new ArrayList<Object>();
        for (Object a : arr(item.get("actors"))) actors.add(obj("name", a));
        for (Object d : arr(item.get("directors"))) directors.add(obj("name", d));
        return obj("actors", obj("actor", actors), "directors", obj("director", directors));
    }

    static boolean restricted(Map<String, Object> item) {
        return bool(map(item.get("parentalLevel")), "restricted", false);
    }

    /** Applies the restricted / showAdultContent hints and the page / size paging of a list call. */
    static List<Map<String, Object>> page(BackOffice.Req r, List<Map<String, Object>> items, boolean adultHint) {
        List<Map<String, Object>> kept = new ArrayList<Map<String, Object>>();
        boolean dropRestricted = "true".equalsIgnoreCase(r.q.get("restricted"));
        boolean dropAdult = adultHint && "false".equalsIgnoreCase(r.q.get("showAdultContent"));
        for (Map<String, Object> m : items) {
            if (dropRestricted && restricted(m)) continue;
            if (dropAdult && bool(m, "adult", false)) continue;
            kept.add(m);
        }
        int size = (int) Math.max(1, r.qnum("size", 2000));
        int page = (int) Math.max(0, r.qnum("page", 0));
        long from = (long) page * size;
        if (from >= kept.size()) return new ArrayList<Map<String, Object>>();
        return new ArrayList<Map<String, Object>>(kept.subList((int) from, (int) Math.min(kept.size(), from + size)));
    }

    // ------------------------------------------------------------------------------- live TV

    Map<String, Object> channelJson(BackOffice.Req r, Map<String, Object> ch) {
        long id = num(ch, "channelId", -1);
        return obj("contentType", "TV_CHANNEL", "uri", "/api/channel/" + id, "contentId", String.valueOf(id),
                "title", ch.get("title"), "description", ch.get("description"),
                "number", ch.get("number"), "callSign", ch.get("callSign"),
                "channelRules", obj("catchupTv", bool(ch, "catchupTv", false), "networkRecordable", bool(ch, "networkRecordable", false)),
                "hlsUrl", bool(ch, "hls", true) ? r.base + "/media/live/" + id + ".m3u8" : null, "encrypted", false,
                "adult", bool(ch, "adult", false), "hd", bool(ch, "hd", false),
                "children", "/api/channel/" + id + "/schedules",
                "parentalLevel", parental(r, str(ch, "rating", ""), true),
                "images", images(r, "channel/" + id, "CH_LOGO", "BROWSE"));
    }

    /** One programme on a channel, placed from the weekly template. */
    static final class Airing {
        final Map<String, Object> ch, prog, show, episode;
        final int season;
        final long start, end;

        Airing(Map<String, Object> ch, Map<String, Object> prog, Map<String, Object> show, Map<String, Object> episode,
               int season, long start, long end) {
            this.ch = ch;
            this.prog = prog;
            this.show = show;
            this.episode = episode;
            this.season = season;
            this.start = start;
            this.end = end;
        }

        String id() {
            return num(ch, "channelId", -1) + "-" + (start / 60000L);
        }

        String programId() {
            return episode != null ? str(episode, "episodeId", "") : str(prog, "programId", "");
        }

        Map<String, Object> meta() {
            return show != null ? show : prog;
        }
    }

    /** [start, end) of the EPG the server knows: reverse EPG / catch-up days back, futureEpg days on. */
    long[] horizon() {
        LocalDate today = LocalDate.now(zone);
        int back = Math.max(setting("reverseEpgDays", 0), (setting("catchupHours", 0) + 23) / 24);
        return new long[]{today.minusDays(back).atStartOfDay(zone).toInstant().toEpochMilli(),
                today.plusDays(setting("futureEpgDays", 7) + 1).atStartOfDay(zone).toInstant().toEpochMilli()};
    }

    /** Every programme of the channel overlapping [from, to), sorted by start. */
    List<Airing> airings(Map<String, Object> ch, long from, long to) {
        List<Airing> out = new ArrayList<Airing>();
        long[] h = horizon();
        from = Math.max(from, h[0]);
        to = Math.min(to, h[1]);
        if (ch == null || from >= to) return out;
        List<Map<String, Object>> slots = maps(template.get(String.valueOf(num(ch, "channelId", -1))));
        LocalDate last = Instant.ofEpochMilli(to).atZone(zone).toLocalDate();
        for (LocalDate d = Instant.ofEpochMilli(from).atZone(zone).toLocalDate().minusDays(1); !d.isAfter(last); d = d.plusDays(1)) {
            int dow = d.getDayOfWeek().getValue() - 1;
            List<Map<String, Object>> day = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> s : slots) {
                if (s.get("days") == null || arr(s.get("days")).contains(DAYS[dow])) day.add(s);
            }
            Collections.sort(day, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    return str(a, "start", "").compareTo(str(b, "start", ""));
                }
            });
            Map<String, Integer> seen = new LinkedHashMap<String, Integer>();
            for (Map<String, Object> s : day) {
                long start = d.atTime(LocalTime.parse(str(s, "start", "00:00"))).atZone(zone).toInstant().toEpochMilli();
                long end = start + num(s, "minutes", 30) * 60000L;
                Map<String, Object> show = find(series, "seriesId", s.get("series"));
                Map<String, Object> episode = null;
                int season = -1;
                if (show != null) {
                    // the week repeats: the day of week picks the episode, later slots the ones after it
                    Integer k = seen.get(str(show, "seriesId", ""));
                    seen.put(str(show, "seriesId", ""), k == null ? 1 : k + 1);
                    List<Object[]> eps = episodes(show);
                    if (eps.isEmpty()) continue;
                    Object[] e = eps.get((dow + (k == null ? 0 : k)) % eps.size());
                    season = (int) num(map(e[0]), "number", 1);
                    episode = map(e[1]);
                }
                if (end <= from || start >= to) continue;
                Map<String, Object> prog = show == null ? find(programmes, "programId", s.get("programId")) : null;
                if (show == null && prog == null) continue;
                out.add(new Airing(ch, prog, show, episode, season, start, end));
            }
        }
        Collections.sort(out, new Comparator<Airing>() {
            @Override
            public int compare(Airing a, Airing b) {
                return Long.compare(a.start, b.start);
            }
        });
        return out;
    }

    static List<Object[]> episodes(Map<String, Object> show) {
        List<Object[]> l = new ArrayList<Object[]>();
        for (Map<String, Object> season : maps(show.get("seasons"))) {
            for (Map<String, Object> e : maps(season.get("episodes"))) l.add(new Object[]{season, e});
        }
        return l;
    }

    /** Resolves a programme id "channelId-startMinute" back to its airing. */
    Airing airing(BackOffice.Req r, String id) {
        int dash = id.indexOf('-');
        if (dash <= 0) return null;
        Map<String, Object> ch = channel(r, id.substring(0, dash));
        try {
            long start = Long.parseLong(id.substring(dash + 1)) * 60000L;
            for (Airing a : airings(ch, start, start + 1)) if (a.start == start) return a;
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    /** The airing running on the channel at the given time. */
    Airing airingAt(BackOffice.Req r, String channelId, long time) {
        for (Airing a : airings(channel(r, channelId), time, time + 1)) return a;
        return null;
    }

    boolean catchupAvailable(Airing a, long now) {
        return bool(a.ch, "catchupTv", false) && a.end <= now && now - a.start <= setting("catchupHours", 0) * 3600000L;
    }

    Map<String, Object> airingJson(BackOffice.Req r, Airing a, boolean details) {
        Map<String, Object> meta = a.meta();
        boolean catchup = bool(a.ch, "catchupTv", false);
        Map<String, Object> m = obj("contentType", "TV_SCHEDULE", "uri", "/api/schedule/" + a.id(), "contentId", a.id(),
                "title", meta.get("title"),
                "description", a.episode != null ? a.episode.get("description") : meta.get("description"),
                "channelId", num(a.ch, "channelId", -1),
                "startDateTime", a.start, "endDateTime", a.end, "duration", (a.end - a.start) / 1000,
                "catchupTv", catchup, "restartTV", bool(a.ch, "restartTv", false),
                "catchupTvExpire", catchup ? (long) setting("catchupHours", 0) * 3600 : null,
                "hd", bool(a.ch, "hd", false), "closedCaptioning", false, "releasedYear", meta.get("year"),
                "episodeTitle", a.episode != null ? a.episode.get("title") : null,
                "episodeNumber", a.episode != null ? a.episode.get("number") : null,
                "seasonNumber", a.episode != null ? (Object) a.season : null,
                "genres", genres(meta),
                "parentalLevel", parental(r, str(meta, "rating", ""), false),
                "images", images(r, "programme/" + a.programId(), "BROWSE", "DETAILS"),
                "adult", bool(a.ch, "adult", false));
        if (details) {
            m.put("programId", a.programId());
            m.put("episodic", a.show != null);
            m.put("showType", a.show != null ? "SE" : str(meta, "showType", "OT"));
            if (a.show != null) {
                m.put("seriesId", a.show.get("seriesId"));
                m.put("seasonUri", "/api/season/" + a.show.get("seriesId") + "/" + a.season);
            }
            m.put("ndvrAllowed", bool(a.ch, "networkRecordable", false));
            m.put("bookmarkPosition", app.bookmarkPosition(r, "tv_schedule", a.id()));
            long now = System.currentTimeMillis();
            if (catchupAvailable(a, now)) {
                m.put("playbackResources", obj("resource", list(obj("protocol", "HLS",
                        "url", r.base + "/media/catchup/" + a.id() + ".m3u8", "encryption", "None"))));
            } else if (bool(a.ch, "restartTv", false) && a.start <= now && now < a.end) {
                // restart: the running programme from its start
                m.put("playbackResources", obj("resource", list(obj("protocol", "HLS",
                        "url", r.base + "/media/restart/" + a.id() + ".m3u8", "encryption", "None"))));
            }
            m.put("credits", credits(meta));
        }
        return m;
    }

    /** GET <channel.children>: a dateFrom/dateTo time frame, or pages of `size` from dateFrom on. */
    List<Map<String, Object>> schedules(BackOffice.Req r, Map<String, Object> ch) {
        long[] h = horizon();
        long from = r.qnum("dateFrom", System.currentTimeMillis());
        long to = r.q.containsKey("dateTo") ? r.qnum("dateTo", h[1]) : h[1];
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Airing a : airings(ch, from, to)) out.add(airingJson(r, a, false));
        if (!r.q.containsKey("page") && r.q.containsKey("dateTo")) {
            // time frame: size is the frame's length in minutes, at most that many programmes
            int size = (int) Math.max(1, r.qnum("size", out.size()));
            List<Map<String, Object>> kept = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> m : out) if (!("true".equalsIgnoreCase(r.q.get("restricted")) && restricted(m))) kept.add(m);
            return kept.size() > size ? new ArrayList<Map<String, Object>>(kept.subList(0, size)) : kept;
        }
        return page(r, out, false);
    }

    /** All airings of the line-up inside the horizon (for sources, search and recommendations). */
    List<Airing> allAirings(BackOffice.Req r, long from, long to) {
        List<Airing> all = new ArrayList<Airing>();
        for (Map<String, Object> ch : lineup(r)) all.addAll(airings(ch, from, to));
        Collections.sort(all, new Comparator<Airing>() {
            @Override
            public int compare(Airing a, Airing b) {
                return a.start != b.start ? Long.compare(a.start, b.start) : a.id().compareTo(b.id());
            }
        });
        return all;
    }

    String sourceType(Airing a, long now) {
        if (a.start > now) return "FUTURE_LIVE_TV";
        if (a.end > now) return "LIVE_TV";
        return catchupAvailable(a, now) ? "CATCHUP_TV" : null;
    }

    /** sources.source[]{type, content[]} of the given airings, plus the main source (first live or future one). */
    void putSources(BackOffice.Req r, Map<String, Object> m, List<Airing> airings) {
        long now = System.currentTimeMillis();
        Map<String, List<Object>> byType = new LinkedHashMap<String, List<Object>>();
        Airing main = null;
        for (Airing a : airings) {
            String type = sourceType(a, now);
            if (type == null) continue;
            if (!byType.containsKey(type)) byType.put(type, new ArrayList<Object>());
            byType.get(type).add(airingJson(r, a, false));
            if (main == null && a.end > now) main = a;
        }
        List<Object> sources = new ArrayList<Object>();
        for (Map.Entry<String, List<Object>> e : byType.entrySet()) sources.add(obj("type", e.getKey(), "content", e.getValue()));
        m.put("sources", obj("source", sources));
        if (main != null) {
            m.put("channelId", num(main.ch, "channelId", -1));
            m.put("startDateTime", main.start);
        }
    }

    private List<Airing> airingsOf(BackOffice.Req r, String programId, String seriesId) {
        long[] h = horizon();
        List<Airing> out = new ArrayList<Airing>();
        for (Airing a : allAirings(r, h[0], h[1])) {
            if (programId != null && programId.equals(a.programId())) out.add(a);
            else if (seriesId != null && a.show != null && seriesId.equals(a.show.get("seriesId"))) out.add(a);
        }
        return out;
    }

    Map<String, Object> episodeItem(BackOffice.Req r, Map<String, Object> show, Map<String, Object> season,
                                    Map<String, Object> e, boolean details) {
        String id = str(e, "episodeId", "");
        Map<String, Object> m = obj("contentType", "EPISODE", "uri", "/api/episode/" + id, "contentId", id,
                "title", e.get("title"), "description", e.get("description"), "number", e.get("number"),
                "parentalLevel", parental(r, str(show, "rating", ""), false),
                "images", images(r, "programme/" + id, "BROWSE", "DETAILS"));
        List<Airing> airings = airingsOf(r, id, null);
        putSources(r, m, airings);
        if (details) {
            if (!airings.isEmpty()) m.put("duration", (airings.get(0).end - airings.get(0).start) / 1000);
            m.put("productionYear", show.get("year"));
            m.put("season", obj("uri", "/api/season/" + show.get("seriesId") + "/" + season.get("number"),
                    "title", show.get("title"), "number", season.get("number")));
            m.put("genres", genres(show));
            m.put("credits", credits(show));
        } else {
            // list entries only say which kinds of source exist
            List<Object> types = new ArrayList<Object>();
            for (Map<String, Object> s : maps(map(m.get("sources")).get("source"))) types.add(obj("type", s.get("type")));
            m.put("sources", obj("source", types));
        }
        return m;
    }

    Map<String, Object> episodeJson(BackOffice.Req r, String episodeId) {
        for (Map<String, Object> show : series) {
            for (Object[] e : episodes(show)) {
                if (episodeId.equals(map(e[1]).get("episodeId"))) return episodeItem(r, show, map(e[0]), map(e[1]), true);
            }
        }
        return null;
    }

    Map<String, Object> seasonJson(BackOffice.Req r, String seriesId, String number) {
        Map<String, Object> show = find(series, "seriesId", seriesId);
        Map<String, Object> season = show == null ? null : find(maps(show.get("seasons")), "number", number);
        if (season == null) return null;
        List<Object> eps = new ArrayList<Object>();
        for (Map<String, Object> e : maps(season.get("episodes"))) eps.add(episodeItem(r, show, season, e, false));
        return obj("contentType", "SEASON", "uri", "/api/season/" + seriesId + "/" + number, "contentId", seriesId + "-" + number,
                "title", show.get("title"), "description", show.get("description"), "number", season.get("number"),
                "parentalLevel", parental(r, str(show, "rating", ""), false),
                "images", images(r, "series/" + seriesId, "BROWSE", "DETAILS"),
                "episodes", obj("episode", eps), "genres", genres(show), "credits", credits(show));
    }

    /** MOVIE / SHOW details: a TV movie or one-off programme, or a whole series (SHOW), with its sources. */
    Map<String, Object> movieJson(BackOffice.Req r, String id, boolean list) {
        Map<String, Object> prog = find(programmes, "programId", id);
        Map<String, Object> show = prog == null ? find(series, "seriesId", id) : null;
        Map<String, Object> meta = prog != null ? prog : show;
        if (meta == null) return null;
        String type = prog != null && "MO".equals(prog.get("showType")) ? "MOVIE" : "SHOW";
        Map<String, Object> m = obj("contentType", type, "uri", (prog != null ? "/api/movie/" : "/api/show/") + id,
                "contentId", id, "title", meta.get("title"), "description", meta.get("description"),
                "parentalLevel", parental(r, str(meta, "rating", ""), false),
                "images", images(r, (prog != null ? "programme/" : "series/") + id, "BROWSE", "DETAILS"));
        if (list) return m;
        List<Airing> airings = prog != null ? airingsOf(r, id, null) : airingsOf(r, null, id);
        putSources(r, m, airings);
        if (!airings.isEmpty()) m.put("duration", (airings.get(0).end - airings.get(0).start) / 1000);
        m.put("productionYear", meta.get("year"));
        m.put("genres", genres(meta));
        m.put("credits", credits(meta));
        return m;
    }

    // -------------------------------------------------------------------------------- on demand

    Map<String, Object> categoryJson(BackOffice.Req r, Map<String, Object> c) {
        String id = str(c, "id", "");
        return obj("contentType", "CATEGORY", "uri", "/api/vod/category/" + id, "contentId", id,
                "title", c.get("title"), "description", c.get("description"),
                "children", "/api/vod/category/" + id + "/items",
                "images", images(r, "category/" + id, "BROWSE"));
    }

    List<Map<String, Object>> rootCategories(BackOffice.Req r) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> c : categories) if (c.get("parent") == null) out.add(categoryJson(r, c));
        return out;
    }

    /** A category's children: its sub-categories first, then its assets and bundles. */
    List<Map<String, Object>> categoryItems(BackOffice.Req r, String id) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> c : categories) if (id.equals(c.get("parent"))) out.add(categoryJson(r, c));
        for (Map<String, Object> a : assets) if (arr(a.get("categories")).contains(id)) out.add(assetJson(r, a));
        for (Map<String, Object> b : bundles) if (arr(b.get("categories")).contains(id)) out.add(bundleJson(r, b));
        return out;
    }

    Map<String, Object> assetJson(BackOffice.Req r, Map<String, Object> a) {
        String id = str(a, "id", "");
        BackOffice.Rental rent = app.rentalFor(r, id);
        int position = app.bookmarkPosition(r, "vod", id);
        Map<String, Object> resource = obj("vsFile", r.base + "/media/vod/" + id + ".m3u8", "encrypted", false,
                "rentId", rent != null ? rent.rentId : null, "dueDate", rent != null ? (Object) rent.dueDate : null,
                "bookmarkPosition", position);
        return obj("contentType", "ASSET", "uri", "/api/vod/asset/" + id, "contentId", id,
                "title", a.get("title"), "episodeTitle", a.get("episodeTitle"), "description", a.get("description"),
                "images", images(r, "asset/" + id, "BROWSE", "DETAILS"),
                "parentalLevel", parental(r, str(a, "rating", ""), false),
                "protocol", "HLS", "releasedYear", a.get("year"), "runtime", num(a, "runtime", 0),
                "hd", bool(a, "hd", false), "closedCaptioning", bool(a, "cc", false),
                "trailerUri", a.get("trailer") != null ? "/api/vod/trailer/" + a.get("trailer") : null,
                "price", dbl(a, "price", 0), "rentTime", num(a, "rentTime", 0),
                "resource", resource, "bookmarkPosition", position, "resourceId", "res-" + id,
                "playback_blocking_rule", blockingRule(a),
                "genres", genres(a), "credits", credits(a));
    }

    /** The platforms an item's rights leave out ("deniedPlatforms": phone, tablet, STB), or null. */
    static List<Object> blockingRule(Map<String, Object> item) {
        List<Object> l = new ArrayList<Object>();
        for (Object platform : arr(item.get("deniedPlatforms"))) l.add(obj("device_type", platform));
        return l.isEmpty() ? null : l;
    }

    Map<String, Object> bundleJson(BackOffice.Req r, Map<String, Object> b) {
        String id = str(b, "id", "");
        BackOffice.Rental rent = app.rentalFor(r, id);
        List<Object> vods = new ArrayList<Object>();
        long runtime = 0;
        Map<String, Object> strictest = null;
        for (Object assetId : arr(b.get("assets"))) {
            Map<String, Object> a = find(assets, "id", assetId);
            if (a == null) continue;
            vods.add(obj("resourceId", "res-" + assetId));
            runtime += num(a, "runtime", 0);
            Map<String, Object> p = parental(r, str(a, "rating", ""), false);
            if (strictest == null || (restricted(obj("parentalLevel", p)) && !bool(strictest, "restricted", false))) strictest = p;
        }
        return obj("contentType", "BUNDLE", "uri", "/api/vod/bundle/" + id, "contentId", id,
                "title", b.get("title"), "description", b.get("description"),
                "children", "/api/vod/bundle/" + id + "/items",
                "images", images(r, "bundle/" + id, "BROWSE", "DETAILS"),
                "parentalLevel", strictest != null ? strictest : parental(r, "", false),
                "protocol", "HLS", "runtime", runtime, "price", dbl(b, "price", 0), "rentTime", num(b, "rentTime", 0),
                "vods", vods, "resource", obj("rentId", rent != null ? rent.rentId : null, "dueDate", rent != null ? (Object) rent.dueDate : null));
    }

    List<Map<String, Object>> bundleItems(BackOffice.Req r, Map<String, Object> b) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Object assetId : arr(b.get("assets"))) {
            Map<String, Object> a = find(assets, "id", assetId);
            if (a != null) out.add(assetJson(r, a));
        }
        return out;
    }

    Map<String, Object> trailerJson(BackOffice.Req r, Map<String, Object> t) {
        String id = str(t, "id", "");
        return obj("contentType", "TRAILER", "uri", "/api/vod/trailer/" + id, "contentId", id, "title", t.get("title"),
                "images", images(r, "trailer/" + id, "BROWSE", "DETAILS"),
                "parentalLevel", parental(r, str(t, "rating", ""), false),
                "protocol", "HLS", "trickPlay", true, "runtime", num(t, "runtime", 0),
                "resource", obj("vsFile", r.base + "/media/trailer/" + id + ".m3u8", "encrypted", false));
    }

    /** The asset or bundle an app URI names, or null. */
    Map<String, Object> purchasable(String uri) {
        if (uri == null) return null;
        if (uri.startsWith("/api/vod/asset/")) return find(assets, "id", uri.substring("/api/vod/asset/".length()));
        if (uri.startsWith("/api/vod/bundle/")) return find(bundles, "id", uri.substring("/api/vod/bundle/".length()));
        return null;
    }

    // ----------------------------------------------------------------------------- details by URI

    /** The content object a detail URI answers (GET <uri> and the bulk list), or null when unknown. */
    Map<String, Object> details(BackOffice.Req r, String uri) {
        String[] p = uri.replaceAll("^/+", "").split("/");
        if (p.length < 3 || !"api".equals(p[0])) return null;
        if (p.length == 4 && "vod".equals(p[1])) {
            if ("asset".equals(p[2])) {
                Map<String, Object> a = find(assets, "id", p[3]);
                return a == null ? null : assetJson(r, a);
            }
            if ("bundle".equals(p[2])) {
                Map<String, Object> b = find(bundles, "id", p[3]);
                return b == null ? null : bundleJson(r, b);
            }
            if ("trailer".equals(p[2])) {
                Map<String, Object> t = find(trailers, "id", p[3]);
                return t == null ? null : trailerJson(r, t);
            }
            if ("category".equals(p[2])) {
                Map<String, Object> c = find(categories, "id", p[3]);
                return c == null ? null : categoryJson(r, c);
            }
            return null;
        }
        if (p.length == 3 && "channel".equals(p[1])) {
            Map<String, Object> ch = channel(r, p[2]);
            return ch == null ? null : channelJson(r, ch);
        }
        if (p.length == 3 && "schedule".equals(p[1])) {
            Airing a = airing(r, p[2]);
            return a == null ? null : airingJson(r, a, true);
        }
        if (p.length == 4 && "season".equals(p[1])) return seasonJson(r, p[2], p[3]);
        if (p.length == 3 && "episode".equals(p[1])) return episodeJson(r, p[2]);
        if (p.length == 3 && ("movie".equals(p[1]) || "show".equals(p[1]))) return movieJson(r, p[2], false);
        if (p.length == 5 && "content".equals(p[1]) && "item".equals(p[2])) {
            // the app builds these from a programme's programId and showType
            if ("episode".equals(p[3])) return episodeJson(r, p[4]);
            if ("movie".equals(p[3])) return movieJson(r, p[4], false);
        }
        return null;
    }

    // ---------------------------------------------------------------------------------- search

    private static boolean matches(Object text, String q) {
        return text != null && String.valueOf(text).toLowerCase(Locale.ROOT).contains(q);
    }

    List<Map<String, Object>> searchVod(BackOffice.Req r) {
        String q = r.q.containsKey("searchText") ? r.q.get("searchText").toLowerCase(Locale.ROOT) : "";
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> a : assets) {
            if (matches(a.get("title"), q) || matches(a.get("episodeTitle"), q)) out.add(assetJson(r, a));
        }
        for (Map<String, Object> b : bundles) if (matches(b.get("title"), q)) out.add(bundleJson(r, b));
        return page(r, out, true);
    }

    /**
     * LIVE_TV search: series and TV films, then programmes from dateFrom on (or with catch-up). No
     * channels: the app finds those in its own line-up (the live-channels search root) and binds
     * every TV_CHANNEL result as a channel with its current programme.
     */
    List<Map<String, Object>> searchLive(BackOffice.Req r) {
        String q = r.q.containsKey("searchText") ? r.q.get("searchText").toLowerCase(Locale.ROOT) : "";
        long now = System.currentTimeMillis();
        long from = r.qnum("dateFrom", now);
        boolean withCatchup = r.q.containsKey("ctvDateFrom");
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> s : series) {
            if (matches(s.get("title"), q)) out.add(movieJson(r, str(s, "seriesId", ""), true));
        }
        for (Map<String, Object> p : programmes) {
            if ("MO".equals(p.get("showType")) && matches(p.get("title"), q)) out.add(movieJson(r, str(p, "programId", ""), true));
        }
        long[] h = horizon();
        for (Airing a : allAirings(r, h[0], h[1])) {
            boolean inTime = a.end > from || (withCatchup && catchupAvailable(a, now));
            String title = str(a.meta(), "title", "");
            if (inTime && (matches(title, q) || (a.episode != null && matches(a.episode.get("title"), q)))) {
                out.add(airingJson(r, a, false));
            }
        }
        return page(r, out, true);
    }

    // ------------------------------------------------------------------------- recommendations

    private static void rate(Map<String, Object> m, double stars) {
        m.put("relatedRatings", obj("stars", stars));
    }

    private static void sortByStars(List<Map<String, Object>> l) {
        Collections.sort(l, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Double.compare(dbl(map(b.get("relatedRatings")), "stars", 0), dbl(map(a.get("relatedRatings")), "stars", 0));
            }
        });
    }

    /**
     * /api/recommendations/vod/list (all assets by rating), vod/<assetId> (assets sharing a category
     * with it), vod/trending (most rented and bookmarked), livetv/list (programmes starting in the next
     * three hours by rating), livetv/trending (programmes on now by rating).
     */
    List<Map<String, Object>> recommendations(BackOffice.Req r, String kind, String what) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        if ("vod".equals(kind)) {
            Map<String, Object> seed = find(assets, "id", what);
            for (Map<String, Object> a : assets) {
                double stars = dbl(a, "stars", 0);
                if ("trending".equals(what)) {
                    int uses = app.popularity(str(a, "id", ""));
                    if (uses == 0) continue;
                    stars = uses;
                } else if (!"list".equals(what)) {
                    if (seed == null || seed == a || Collections.disjoint(arr(seed.get("categories")), arr(a.get("categories")))) continue;
                }
                Map<String, Object> m = assetJson(r, a);
                rate(m, stars);
                out.add(m);
            }
        } else if ("livetv".equals(kind)) {
            long now = System.currentTimeMillis();
            boolean trending = "trending".equals(what);
            for (Airing a : allAirings(r, now, now + (trending ? 1 : 3 * 3600000L))) {
                if (!trending && a.start <= now) continue;
                Map<String, Object> m = airingJson(r, a, false);
                rate(m, dbl(a.meta(), "stars", 0));
                out.add(m);
            }
        }
        sortByStars(out);
        return page(r, out, true);
    }
}
