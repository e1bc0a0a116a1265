/*
 * Stand-in for the multiscreen relay (MSCS, login/token's multiScreenAddress), on the back-office
 * listener under /mscs/. Devices of one customer register with the token login/token gave them and
 * pass protocol 2.0 command strings to each other:
 *  - register/ {token, deviceID, customerID, deviceName, deviceType}: the token must be the device's;
 *  - list/ (same body): the customer's other devices, {"deviceIDList":[{deviceID, deviceName, deviceType}]};
 *  - read/ {token, deviceID}: a long poll of at most readWaitSeconds (settopbox.json), answering 200
 *    with an empty body, or {"payloadList":[{"code":200,"payload":"..."}, {"code":350}]} where 350
 *    means the device list changed (a device registered, unregistered or went silent);
 *  - write/ {token, payload, deviceID, receiverDeviceID}: queues the payload for the receiver;
 *  - unregister/ {token, deviceID}.
 * Bodies are JSON whatever their Content-Type. A call with an unknown device or a token that is not
 * the device's current one answers 401, so the app registers again. Each customer's set-top box
 * (SetTopBox) is a device on the relay from the start; writes to it are handed to it, and it answers
 * through the relay like any device.
 */
package backoffice.stub;

import static backoffice.stub.Json.arr;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Relay implements HttpHandler {

    private static final String PREFIX = "/mscs/";

    private final BackOffice app;
    private final long readWait, idle;
    private final Map<String, Member> members = new LinkedHashMap<String, Member>();
    private final Map<String, SetTopBox> boxes = new LinkedHashMap<String, SetTopBox>();
    private volatile boolean closed;

    /** A device on the relay and what waits for it. */
    static final class Member {
        final String id, customerId;
        String name, type, token;
        final List<Map<String, Object>> queue = new ArrayList<Map<String, Object>>();
        long lastSeen = System.currentTimeMillis();
        int reading;
        SetTopBox box;

        Member(String id, String customerId) {
            this.id = id;
            this.customerId = customerId;
        }
    }

    Relay(BackOffice app, File dataDir) throws IOException {
        this.app = app;
        Map<String, Object> data = Json.parseObject(new String(Files.readAllBytes(new File(dataDir, "settopbox.json").toPath()),
                StandardCharsets.UTF_8));
        readWait = num(data, "readWaitSeconds", 3) * 1000L;
        idle = num(data, "deviceIdleSeconds", 120) * 1000L;
        List<String> keyCodes = new ArrayList<String>();
        for (Object k : arr(data.get("keyCodes"))) keyCodes.add(String.valueOf(k));
        for (Map<String, Object> b : maps(data.get("boxes"))) {
            SetTopBox box = new SetTopBox(app, this, b, keyCodes);
            Member m = new Member(box.deviceId(), box.customerId());
            m.name = box.name();
            m.type = "STB";
            m.box = box;
            members.put(m.id, m);
            boxes.put(box.customerId(), box);
        }
    }

    SetTopBox box(String customerId) {
        return boxes.get(customerId);
    }

    /** The devices registered now, as {deviceID, customerID, deviceName, deviceType}. */
    public synchronized List<Map<String, Object>> devices() {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Member m : members.values()) {
            out.add(obj("deviceID", m.id, "customerID", m.customerId, "deviceName", m.name, "deviceType", m.type));
        }
        return out;
    }

    /** Wakes every waiting read (the server is stopping). */
    void close() {
        closed = true;
        synchronized (this) {
            notifyAll();
        }
    }

    /** Queues a payload for a device (used by the set-top boxes); false when it is not on the relay. */
    synchronized boolean deliver(String deviceId, String payload) {
        Member m = members.get(deviceId);
        if (m == null || m.box != null) return false;
        m.queue.add(obj("code", 200, "payload", payload));
        notifyAll();
        return true;
    }

    /** Tells the customer's other devices that the list changed (one pending 350 each). */
    private void listChanged(String customerId, String except) {
        for (Member m : members.values()) {
            if (m.box != null || !m.customerId.equals(customerId) || m.id.equals(except)) continue;
            boolean pending = false;
            for (Map<String, Object> e : m.queue) pending |= num(e, "code", 0) == 350;
            if (!pending) m.queue.add(obj("code", 350));
        }
        notifyAll();
    }

    /** Drops devices that neither poll nor call any more. */
    private void dropSilent(long now) {
        for (Iterator<Member> it = members.values().iterator(); it.hasNext(); ) {
            Member m = it.next();
            if (m.box == null && m.reading == 0 && now - m.lastSeen > idle) {
                it.remove();
                listChanged(m.customerId, m.id);
            }
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            BackOffice.Req r = app.new Req(ex);
            String p = r.path.startsWith(PREFIX) ? r.path.substring(PREFIX.length()) : r.path;
            if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
            if (!"POST".equals(r.method)) {
                BackOffice.text(ex, 405, "POST only");
                return;
            }
            Map<String, Object> b = Json.parseObject(r.body);
            if (p.equals("register")) {
                register(r, b);
            } else if (p.equals("list")) {
                list(r, b);
            } else if (p.equals("read")) {
                read(r, b);
            } else if (p.equals("write")) {
                write(r, b);
            } else if (p.equals("unregister")) {
                unregister(r, b);
            } else {
                BackOffice.text(ex, 404, "Unknown relay call " + p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            BackOffice.text(ex, 500, "Internal error: " + e);
        } finally {
            ex.close();
        }
    }

    private void register(BackOffice.Req r, Map<String, Object> b) throws IOException {
        String token = str(b, "token", null), deviceId = str(b, "deviceID", "");
        BackOffice.Device d = app.deviceForToken(token);
        if (d == null || !d.id.equals(deviceId) || !d.customerId.equals(str(b, "customerID", d.customerId))) {
            BackOffice.text(r.ex, 401, "The token was not issued to device " + deviceId);
            return;
        }
        synchronized (this) {
            long now = System.currentTimeMillis();
            dropSilent(now);
            Member m = members.get(deviceId);
            boolean added = m == null;
            if (added) {
                m = new Member(deviceId, d.customerId);
                members.put(deviceId, m);
            }
            m.token = token;
            m.name = str(b, "deviceName", d.name);
            m.type = str(b, "deviceType", "ANDROID_PHONE");
            m.lastSeen = now;
            if (added) listChanged(d.customerId, deviceId);
        }
        BackOffice.json(r.ex, 200, obj("status", "registered", "deviceID", deviceId));
    }

    /** The caller, when its token is its current one; otherwise answers 401 and gives null. */
    private Member caller(BackOffice.Req r, Map<String, Object> b) throws IOException {
        Member m = members.get(str(b, "deviceID", ""));
        if (m == null || m.box != null || m.token == null || !m.token.equals(b.get("token"))) {
            BackOffice.text(r.ex, 401, "Device " + b.get("deviceID") + " is not registered with this token");
            return null;
        }
        m.lastSeen = System.currentTimeMillis();
        return m;
    }

    private void list(BackOffice.Req r, Map<String, Object> b) throws IOException {
        List<Object> l = new ArrayList<Object>();
        synchronized (this) {
            dropSilent(System.currentTimeMillis());
            Member me = caller(r, b);
            if (me == null) return;
            for (Member m : members.values()) {
                if (m != me && m.customerId.equals(me.customerId)) l.add(obj("deviceID", m.id, "deviceName", m.name, "deviceType", m.type));
            }
        }
        BackOffice.json(r.ex, 200, obj("deviceIDList", l));
    }

    private void read(BackOffice.Req r, Map<String, Object> b) throws IOException {
        List<Object> out = new ArrayList<Object>();
        synchronized (this) {
            Member me = caller(r, b);
            if (me == null) return;
            long until = System.currentTimeMillis() + readWait;
            me.reading++;
            try {
                while (me.queue.isEmpty() && !closed && members.get(me.id) == me) {
                    long left = until - System.currentTimeMillis();
                    if (left <= 0) break;
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            } finally {
                me.reading--;
                me.lastSeen = System.currentTimeMillis();
            }
            out.addAll(me.queue);
            me.queue.clear();
        }
        if (out.isEmpty()) BackOffice.text(r.ex, 200, "");
        else BackOffice.json(r.ex, 200, obj("payloadList", out));
    }

    private void write(BackOffice.Req r, Map<String, Object> b) throws IOException {
        String payload = str(b, "payload", null), to = str(b, "receiverDeviceID", "");
        SetTopBox box;
        String from;
        synchronized (this) {
            Member me = caller(r, b);
            if (me == null) return;
            Member receiver = members.get(to);
            if (receiver == null || !receiver.customerId.equals(me.customerId) || payload == null) {
                BackOffice.text(r.ex, 404, "No device " + to + " of customer " + me.customerId + " on the relay");
                return;
            }
            box = receiver.box;
            from = me.id;
            if (box == null) {
                receiver.queue.add(obj("code", 200, "payload", payload));
                notifyAll();
            }
        }
        // the box answers through deliver(), outside this lock
        if (box != null) box.receive(from, payload);
        BackOffice.json(r.ex, 200, obj("status", "delivered"));
    }

    private void unregister(BackOffice.Req r, Map<String, Object> b) throws IOException {
        synchronized (this) {
            Member me = caller(r, b);
            if (me == null) return;
            members.remove(me.id);
            listChanged(me.customerId, me.id);
        }
        BackOffice.json(r.ex, 200, obj("status", "unregistered"));
    }
}
