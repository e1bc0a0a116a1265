/*
 * Stand-in for the operator's analytics server (AnalyticsWS, followUp.analytics host/port), on the
 * back-office listener under /AnalyticsWS/eventApp/rest/processEvent/:
 *  - getUUID (GET, or POST for analytics 1.0) answers the server time in epoch seconds;
 *  - ingest (POST) checks the chk header against the MD5 (lower-case hex) of the analytics key of
 *    server.json followed by the token header, as the app computes it, refuses a wrong or missing
 *    checksum (403) or a body without eventHeader.event (400), keeps the batch and answers the
 *    server time again.
 * Tests read what was delivered through batches() and events().
 */
package backoffice.stub;

import static backoffice.stub.Json.arr;
import static backoffice.stub.Json.map;
import static backoffice.stub.Json.maps;
import static backoffice.stub.Json.obj;
import static backoffice.stub.Json.str;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Analytics implements HttpHandler {

    private static final String SERVICE = "/AnalyticsWS/eventApp/rest/processEvent/";

    private final BackOffice app;
    private final List<Map<String, Object>> batches = new ArrayList<Map<String, Object>>();

    Analytics(BackOffice app) {
        this.app = app;
    }

    /** Every accepted ingest: token, puid, the eventHeader keys ("1".."5") and its events. */
    public synchronized List<Map<String, Object>> batches() {
        return new ArrayList<Map<String, Object>>(batches);
    }

    /** Every accepted event, each with the device ("3"), customer ("4") and account ("5") of its batch. */
    public synchronized List<Map<String, Object>> events() {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> b : batches) {
            for (Map<String, Object> e : maps(b.get("event"))) {
                Map<String, Object> m = new LinkedHashMap<String, Object>(e);
                for (String k : new String[]{"3", "4", "5"}) if (b.containsKey(k)) m.put(k, b.get(k));
                out.add(m);
            }
        }
        return out;
    }

    private static long serverTime() {
        return System.currentTimeMillis() / 1000;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            BackOffice.Req r = app.new Req(ex);
            String p = r.path.startsWith(SERVICE) ? r.path.substring(SERVICE.length()) : "";
            if (p.equals("getUUID")) {
                BackOffice.text(ex, 200, String.valueOf(serverTime()));
            } else if (p.equals("ingest")) {
                if (!"POST".equals(r.method)) {
                    BackOffice.text(ex, 405, "POST only");
                    return;
                }
                ingest(r);
            } else {
                BackOffice.text(ex, 404, "Not found: " + r.path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            BackOffice.text(ex, 500, "Internal error: " + e);
        } finally {
            ex.close();
        }
    }

    private void ingest(BackOffice.Req r) throws IOException {
        String token = r.ex.getRequestHeaders().getFirst("token");
        String chk = r.ex.getRequestHeaders().getFirst("chk");
        String key = str(map(app.catalog().server.get("analytics")), "key", "");
        if (token == null || chk == null || !chk.equalsIgnoreCase(BackOffice.md5((key + token).getBytes(StandardCharsets.US_ASCII)))) {
            BackOffice.text(r.ex, 403, "Wrong checksum: chk must be the MD5 of the analytics key and the token");
            return;
        }
        Map<String, Object> header = map(Json.parseObject(r.body).get("eventHeader"));
        if (!(header.get("event") instanceof List)) {
            BackOffice.text(r.ex, 400, "No eventHeader.event list in the body");
            return;
        }
        Map<String, Object> batch = obj("token", token, "puid", r.ex.getRequestHeaders().getFirst("puid"),
                "received", System.currentTimeMillis());
        batch.putAll(header);
        batch.put("event", new ArrayList<Object>(arr(header.get("event"))));
        synchronized (this) {
            batches.add(batch);
        }
        BackOffice.text(r.ex, 200, String.valueOf(serverTime()));
    }
}
