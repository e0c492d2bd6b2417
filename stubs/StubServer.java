/*
 * StubServer: a plain stand-in for the app's server, which in real life drives the switches and
 * cameras of a site network and is not part of this project. It answers every /api/v1 call of Api
 * over HTTP on 127.0.0.1 only, from a made-up site kept in stubs/site.txt (users, switches and
 * their ports, the core switch's ARP table, hosts that answer ping/TCP, cameras), and contacts no
 * other machine. JDK only: `java stubs/StubServer.java [port]` from the project root, or
 * StubServer.start(port) in-process (0 takes a free port; the port is returned).
 *
 * Errors are {"error":{"code","message"}} with 401 only for a bad login or a missing/unknown token,
 * 403 not allowed, 404 not found, 409 changed meanwhile, 400 bad input, 502 device refused.
 * Reply fields agreed with the pages where API.md leaves them open:
 *   probe            {host, name, model, location}
 *   ports            {host, items:[{name, link "up"/"down", enabled, pvid, mode}]}; nothing is
 *                    cached here, so refresh=1 reads the same live data
 *   macs             {host, port, items:[{mac, vlan}]}
 *   port vlan/admin  the changed port, shaped as in ports
 *   me               {name, role, enabled}
 *   admin/users      {items:[{name, role, enabled}]}
 *   admin/audit      {items:[{time, user, action, detail}]}, newest first
 *   tools/ping       {host, ip, sent, received, rtts[], lossPct, avgMs}
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class StubServer {
    static final class User { String name, pass, role; boolean enabled; }
    static final class Port { String name, link, mode; boolean enabled; int pvid; List<String> macs; }
    static final class Switch { String host, name, model, location; final List<Port> ports = new ArrayList<>(); final List<String[]> arp = new ArrayList<>(); }
    static final class Host { double ms; final Set<Integer> open = new HashSet<>(); }
    static final class Fail extends RuntimeException {
        final int status; final String code;
        Fail(int status, String code, String msg) { super(msg); this.status = status; this.code = code; }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Switch> switches = new LinkedHashMap<>();
    final Map<String, Host> hosts = new HashMap<>();
    final Map<String, String> cams = new HashMap<>();
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    final Map<String, Job> jobs = new ConcurrentHashMap<>();
    final LinkedList<Map<String, Object>> audit = new LinkedList<>();
    final SecureRandom rnd = new SecureRandom();

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StubServer listening on http://127.0.0.1:" + port + " (data: stubs/site.txt)");
    }

    /** Loads stubs/site.txt (relative to the working folder) and serves it; returns the port. */
    public static int start(int port) throws IOException {
        StubServer s = new StubServer();
        s.load(Path.of("stubs", "site.txt"));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/v1/", s::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        http.start();
        return http.getAddress().getPort();
    }

    void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#")) continue;
            switch (f[0]) {
                case "user": { User u = new User(); u.name = f[1]; u.pass = f[2]; u.role = f[3]; u.enabled = f[4].equals("1"); users.put(u.name, u); break; }
                case "switch": { Switch s = new Switch(); s.host = f[1]; s.name = f[2]; s.model = f[3]; s.location = f[4]; switches.put(s.host, s); break; }
                case "port": {
                    Port p = new Port(); p.name = f[2]; p.link = f[3]; p.enabled = f[4].equals("1"); p.pvid = Integer.parseInt(f[5]); p.mode = f[6];
                    p.macs = f[7].equals("-") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(f[7].split(",")));
                    switches.get(f[1]).ports.add(p); break;
                }
                case "arp": switches.get(f[1]).arp.add(Arrays.copyOfRange(f, 2, 7)); break;
                case "host": { Host h = new Host(); h.ms = Double.parseDouble(f[2]); for (String p : f[3].split(",")) h.open.add(Integer.parseInt(p)); hosts.put(f[1], h); break; }
                case "cam": cams.put(f[1], f[2]); break;
                default: throw new IOException("unknown record: " + line);
            }
        }
    }

    // ---------------- HTTP ----------------

    void handle(HttpExchange ex) throws IOException {
        int status = 200; byte[] out; String type = "application/json; charset=utf-8";
        try {
            String q = ex.getRequestURI().getRawQuery();
            Map<String, String> query = new HashMap<>();
            if (q != null) for (String kv : q.split("&")) { int i = kv.indexOf('='); if (i > 0) query.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8)); }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            Map<String, Object> body;
            try { body = text.isEmpty() ? new HashMap<>() : asObj(new Json(text).value()); }
            catch (RuntimeException e) { throw new Fail(400, "BAD_BODY", "请求体不是 JSON 对象"); }
            Object r;
            synchronized (this) { r = route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath().substring("/api/v1".length()), query, body); }
            if (r instanceof byte[]) { out = (byte[]) r; type = ex.getResponseHeaders().getFirst("Content-Type"); }
            else out = json(r).getBytes(StandardCharsets.UTF_8);
        } catch (Fail f) {
            status = f.status;
            out = json(obj("error", obj("code", f.code, "message", f.getMessage()))).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 500;
            out = json(obj("error", obj("code", "INTERNAL", "message", "服务端出错", "detail", String.valueOf(e)))).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    Object route(HttpExchange ex, String m, String path, Map<String, String> q, Map<String, Object> b) {
        String k = m + " " + path;
        if (k.equals("POST /auth/login")) return login(b);
        if (k.equals("GET /version")) return obj("serverVersion", "stub-1.0");
        String token = bearer(ex);
        User u = token == null ? null : users.get(tokens.get(token));
        if (u == null || !u.enabled) throw new Fail(401, "UNAUTHORIZED", "登录已失效");
        switch (k) {
            case "POST /auth/logout": tokens.remove(token); log(u, "退出", ""); return obj();
            case "GET /me": return userJson(u);
            case "POST /me/password": {
                if (!u.pass.equals(str(b, "oldPassword"))) throw new Fail(400, "BAD_PASSWORD", "原密码不对");
                u.pass = nonEmpty(b, "newPassword"); log(u, "改密码", ""); return obj();
            }
            case "POST /devices/probe": { Switch s = sw(str(b, "host")); return obj("host", s.host, "name", s.name, "model", s.model, "location", s.location); }
            case "POST /locate": return locate(b);
            case "POST /arp/lookup": {
                String ip = str(b, "ip");
                for (String[] e : core(b).arp) if (e[0].equals(ip)) return arpJson(e);
                throw new Fail(404, "NO_ARP", "ARP 表里没有 " + ip);
            }
            case "POST /arp/by-mac": {
                String mac = mac(str(b, "mac")); List<Object> items = new ArrayList<>();
                for (String[] e : core(b).arp) if (mac(e[1]).equals(mac)) items.add(arpJson(e));
                return obj("items", items);
            }
            case "POST /arp/table": { List<Object> items = new ArrayList<>(); for (String[] e : core(b).arp) items.add(arpJson(e)); return obj("items", items); }
            case "POST /tools/ping": return ping(b);
            case "POST /tools/tcp": {
                String h = str(b, "host"); int port = num(b, "port"); Host ho = hosts.get(h);
                String st = ho == null ? "unreachable" : ho.open.contains(port) ? "open" : "refused";
                return obj("host", h, "port", port, "state", st, "ms", ho == null ? 0 : ho.ms,
                        "error", st.equals("open") ? "" : st.equals("refused") ? "连接被拒绝" : "主机不可达");
            }
            case "POST /cams/snapshot": return snapshot(ex, b);
            case "GET /admin/users": { admin(u); List<Object> items = new ArrayList<>(); for (User x : users.values()) items.add(userJson(x)); return obj("items", items); }
            case "GET /admin/audit": {
                admin(u); int limit = 50;
                try { if (q.containsKey("limit")) limit = Integer.parseInt(q.get("limit")); } catch (NumberFormatException e) { throw new Fail(400, "BAD_LIMIT", "limit 要是数字"); }
                synchronized (audit) { return obj("items", new ArrayList<>(audit.subList(0, Math.max(0, Math.min(limit, audit.size()))))); }
            }
            default: break;
        }
        String[] s = path.split("/");
        if (s.length == 4 && s[1].equals("devices") && m.equals("GET")) {
            Switch w = sw(s[2]);
            if (s[3].equals("ports")) { List<Object> items = new ArrayList<>(); for (Port p : w.ports) items.add(portJson(p)); return obj("host", w.host, "items", items); }
            if (s[3].equals("macs")) {
                Port p = port(w, q.get("port")); List<Object> items = new ArrayList<>();
                for (String mac : p.macs) items.add(obj("mac", mac, "vlan", p.pvid));
                return obj("host", w.host, "port", p.name, "items", items);
            }
        }
        if (s.length == 5 && s[1].equals("devices") && s[3].equals("port") && m.equals("PUT")) return portChange(u, sw(s[2]), s[4], q.get("port"), b);
        if (s.length == 4 && s[1].equals("export") && s[2].equals("ports") && m.equals("GET")) {
            Switch w = sw(s[3]);
            StringBuilder csv = new StringBuilder("port,link,enabled,pvid,mode,macs\n");
            for (Port p : w.ports) csv.append(p.name).append(',').append(p.link).append(',').append(p.enabled).append(',').append(p.pvid).append(',').append(p.mode).append(',').append(String.join(" ", p.macs)).append('\n');
            ex.getResponseHeaders().set("Content-Type", "text/csv; charset=utf-8");
            return csv.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (s.length >= 3 && s[1].equals("jobs")) {
            Job j = jobs.get(s[2]);
            if (j == null) throw new Fail(404, "NO_JOB", "没有这个任务");
            if (s.length == 3 && m.equals("GET")) return j.json();
            if (s.length == 4 && s[3].equals("cancel") && m.equals("POST")) { j.cancelled = true; return obj(); }
        }
        if (s.length >= 4 && s[1].equals("admin") && s[2].equals("users")) {
            admin(u);
            User x = users.get(s[3]);
            if (x == null) throw new Fail(404, "NO_USER", "没有这个账号：" + s[3]);
            if (s.length == 4 && m.equals("PATCH")) {
                if (b.containsKey("role")) {
                    String role = str(b, "role");
                    if (!role.equals("admin") && !role.equals("user")) throw new Fail(400, "BAD_ROLE", "角色只有 admin / user");
                    x.role = role; log(u, "改角色", x.name + " → " + role);
                }
                if (b.containsKey("enabled")) {
                    x.enabled = bool(b, "enabled"); log(u, x.enabled ? "启用账号" : "停用账号", x.name);
                    if (!x.enabled) tokens.values().removeIf(x.name::equals);
                }
                return userJson(x);
            }
            if (s.length == 5 && s[4].equals("password") && m.equals("POST")) { x.pass = nonEmpty(b, "password"); log(u, "重置密码", x.name); return obj(); }
        }
        throw new Fail(404, "NOT_FOUND", "没有这个接口：" + k);
    }

    // ---------------- calls ----------------

    Object login(Map<String, Object> b) {
        User u = users.get(str(b, "username"));
        if (u == null || !u.pass.equals(str(b, "password"))) {
            log(null, "登录失败", String.valueOf(b.get("username")));
            throw new Fail(401, "BAD_LOGIN", "用户名或密码错误");
        }
        if (!u.enabled) throw new Fail(403, "DISABLED", "账号已停用");
        byte[] t = new byte[16]; rnd.nextBytes(t);
        String token = HexFormat.of().formatHex(t);
        tokens.put(token, u.name);
        log(u, "登录", "");
        return obj("token", token, "user", userJson(u));
    }

    Object portChange(User u, Switch w, String what, String portName, Map<String, Object> b) {
        admin(u);
        Port p = port(w, portName);
        if (what.equals("vlan")) {
            int pvid = num(b, "pvid"); String mode = str(b, "mode");
            if (pvid < 1 || pvid > 4094 || !(mode.equals("access") || mode.equals("trunk"))) throw new Fail(400, "BAD_VLAN", "PVID 要在 1-4094，模式 access / trunk");
            if (num(b, "expectPvid") != p.pvid || !str(b, "expectMode").equals(p.mode))
                throw new Fail(409, "CHANGED", "端口已被改动，现为 VLAN " + p.pvid + " · " + p.mode + "，请刷新后再改");
            log(u, "改 VLAN", w.host + " " + p.name + " " + p.pvid + "/" + p.mode + " → " + pvid + "/" + mode);
            p.pvid = pvid; p.mode = mode;
        } else if (what.equals("admin")) {
            boolean en = bool(b, "enabled");
            if (bool(b, "expectEnabled") != p.enabled) throw new Fail(409, "CHANGED", "端口已被改动，现为" + (p.enabled ? "启用" : "禁用") + "，请刷新后再改");
            log(u, en ? "启用端口" : "禁用端口", w.host + " " + p.name);
            p.enabled = en;
        } else throw new Fail(404, "NOT_FOUND", "没有这个接口");
        return portJson(p);
    }

    /**
     * Every entry in rtts repeats the host's one time from site.txt, and ip echoes the host
     * unresolved. A real ping measures each packet, so here the minimum, average and maximum
     * always match for a known host.
     */
    Object ping(Map<String, Object> b) {
        String h = str(b, "host"); int count = num(b, "count");
        if (count < 1 || count > 20) throw new Fail(400, "BAD_COUNT", "次数要在 1-20");
        Host ho = hosts.get(h);
        List<Object> rtts = new ArrayList<>();
        if (ho != null) for (int i = 0; i < count; i++) rtts.add(ho.ms);
        int recv = rtts.size();
        return obj("host", h, "ip", h, "sent", count, "received", recv, "rtts", rtts,
                "lossPct", (count - recv) * 100.0 / count, "avgMs", ho == null ? 0 : ho.ms);
    }

    /**
     * The JPEG is drawn here instead of fetched from a camera: 640×360 for channel 101 and 320×180
     * for 102, with a circle coloured from the host's hash. Only the user name "admin" is
     * accepted.
     */
    Object snapshot(HttpExchange ex, Map<String, Object> b) {
        String h = str(b, "host"), pass = cams.get(h); int ch = num(b, "channel");
        if (ch != 101 && ch != 102) throw new Fail(400, "BAD_CHANNEL", "码流只有 101 / 102");
        if (pass == null) throw new Fail(502, "CAM_DOWN", "摄像头无响应：" + h);
        if (!"admin".equals(b.get("user")) || !pass.equals(b.get("password"))) throw new Fail(502, "CAM_AUTH", "摄像头拒绝：用户名或密码错误");
        int w = ch == 101 ? 640 : 320, hgt = w * 9 / 16;
        BufferedImage img = new BufferedImage(w, hgt, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x2F6FED)); g.fillRect(0, 0, w, hgt);
        g.setColor(new Color(h.hashCode() & 0xFFFFFF)); g.fillOval(w / 4, hgt / 4, w / 2, hgt / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "jpg", out); } catch (IOException e) { throw new Fail(502, "CAM_IMAGE", "取图失败"); }
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        return out.toByteArray();
    }

    Object locate(Map<String, Object> b) {
        String mac = mac(str(b, "mac"));
        if (mac.length() != 12) throw new Fail(400, "BAD_MAC", "MAC 格式不对");
        Job j = new Job(mac, range(str(b, "range")), Math.max(1, num(b, "concurrency")));
        jobs.put(j.id, j);
        Thread t = new Thread(j::run, "locate-" + j.id); t.setDaemon(true); t.start();
        return obj("jobId", j.id);
    }

    /** a.b.c.[x-y], a.b.c.d/n or one address. */
    static List<String> range(String r) {
        java.util.regex.Matcher m;
        List<String> out = new ArrayList<>();
        if ((m = java.util.regex.Pattern.compile("(\\d+\\.\\d+\\.\\d+\\.)\\[(\\d+)-(\\d+)]").matcher(r)).matches()) {
            for (int i = Integer.parseInt(m.group(2)); i <= Math.min(255, Integer.parseInt(m.group(3))); i++) out.add(m.group(1) + i);
        } else if ((m = java.util.regex.Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)(?:/(\\d+))?").matcher(r)).matches()) {
            long ip = 0; for (int i = 1; i <= 4; i++) ip = ip << 8 | Integer.parseInt(m.group(i));
            int n = m.group(5) == null ? 32 : Integer.parseInt(m.group(5));
            if (n < 16 || n > 32) throw new Fail(400, "BAD_RANGE", "网段太大：/" + n);
            long size = 1L << (32 - n), first = ip & ~(size - 1);
            for (long a = size > 2 ? first + 1 : first; a < (size > 2 ? first + size - 1 : first + size); a++)
                out.add((a >> 24 & 255) + "." + (a >> 16 & 255) + "." + (a >> 8 & 255) + "." + (a & 255));
        }
        if (out.isEmpty()) throw new Fail(400, "BAD_RANGE", "网段格式不对：" + r);
        return out;
    }

    /** A locate job: scans its hosts a batch of `concurrency` at a time, 150 ms a batch. */
    final class Job {
        final String id = Long.toHexString(rnd.nextLong() & Long.MAX_VALUE), mac; final List<String> hostsToScan; final int conc;
        volatile String state = "running"; volatile int done; volatile boolean cancelled;
        final List<Object> hits = new ArrayList<>(), trunkOnly = new ArrayList<>(), notFound = new ArrayList<>();
        final long t0 = System.currentTimeMillis(); long durationMs;

        Job(String mac, List<String> hostsToScan, int conc) { this.mac = mac; this.hostsToScan = hostsToScan; this.conc = conc; }

        void run() {
            for (int i = 0; i < hostsToScan.size(); i += conc) {
                try { Thread.sleep(150); } catch (InterruptedException e) { break; }
                if (cancelled) break;
                for (String h : hostsToScan.subList(i, Math.min(hostsToScan.size(), i + conc))) { scan(switches.get(h)); done++; }
            }
            synchronized (this) { durationMs = System.currentTimeMillis() - t0; state = cancelled ? "cancelled" : "done"; }
        }

        synchronized void scan(Switch w) {
            if (w == null) return;
            boolean trunk = false, hit = false;
            for (Port p : w.ports) for (String x : p.macs) if (mac(x).equals(mac)) {
                if (p.mode.equals("access")) { hits.add(obj("host", w.host, "port", p.name, "vlan", p.pvid, "mode", p.mode)); hit = true; } else trunk = true;
            }
            if (!hit) (trunk ? trunkOnly : notFound).add(w.host);
        }

        synchronized Object json() {
            Map<String, Object> r = obj("id", id, "state", state, "done", done, "total", hostsToScan.size());
            if (!state.equals("running")) r.put("result", obj("durationMs", durationMs, "hits", hits, "trunkOnly", trunkOnly, "notFound", notFound));
            return r;
        }
    }

    // ---------------- helpers ----------------

    static String bearer(HttpExchange ex) {
        String a = ex.getRequestHeaders().getFirst("Authorization");
        return a != null && a.startsWith("Bearer ") ? a.substring(7) : null;
    }
    static void admin(User u) { if (!u.role.equals("admin")) throw new Fail(403, "FORBIDDEN", "需要管理员权限"); }
    Switch sw(String host) {
        Switch s = switches.get(host);
        if (s == null) throw new Fail(404, "NO_DEVICE", "没有这台设备：" + host);
        return s;
    }
    Switch core(Map<String, Object> b) {
        Switch s = sw(str(b, "host"));
        if (s.arp.isEmpty()) throw new Fail(404, "NO_ARP", s.host + " 不是核心交换机");
        return s;
    }
    static Port port(Switch w, String name) {
        for (Port p : w.ports) if (p.name.equals(name)) return p;
        throw new Fail(404, "NO_PORT", "没有这个端口：" + name);
    }
    static String mac(String s) { return s.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(); }
    static Map<String, Object> portJson(Port p) { return obj("name", p.name, "link", p.link, "enabled", p.enabled, "pvid", p.pvid, "mode", p.mode); }
    static Map<String, Object> userJson(User u) { return obj("name", u.name, "role", u.role, "enabled", u.enabled); }
    static Map<String, Object> arpJson(String[] e) { return obj("ip", e[0], "mac", e[1], "iface", e[2], "type", e[3], "age", Integer.parseInt(e[4])); }

    void log(User u, String action, String detail) {
        synchronized (audit) {
            audit.addFirst(obj("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "user", u == null ? "-" : u.name, "action", action, "detail", detail));
        }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    @SuppressWarnings("unchecked")
    static Map<String, Object> asObj(Object o) { if (o instanceof Map) return (Map<String, Object>) o; throw new IllegalArgumentException(); }
    static Object need(Map<String, Object> b, String k) {
        Object v = b.get(k);
        if (v == null) throw new Fail(400, "MISSING", "缺少字段 " + k);
        return v;
    }
    static String str(Map<String, Object> b, String k) { return String.valueOf(need(b, k)); }
    static String nonEmpty(Map<String, Object> b, String k) {
        String v = str(b, k);
        if (v.isEmpty()) throw new Fail(400, "EMPTY", k + " 不能为空");
        return v;
    }
    static int num(Map<String, Object> b, String k) {
        if (need(b, k) instanceof Number) return ((Number) b.get(k)).intValue();
        throw new Fail(400, "BAD_FIELD", k + " 要是数字");
    }
    static boolean bool(Map<String, Object> b, String k) {
        if (need(b, k) instanceof Boolean) return (Boolean) b.get(k);
        throw new Fail(400, "BAD_FIELD", k + " 要是 true/false");
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        if (o instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(json(String.valueOf(e.getKey())) + ":" + json(e.getValue()));
            return j.toString();
        }
        if (o instanceof Collection) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object x : (Collection<?>) o) j.add(json(x));
            return j.toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    /** A small JSON reader for request bodies: objects, arrays, strings, numbers, true/false/null. */
    static final class Json {
        final String s; int i;
        Json(String s) { this.s = s; }
        Object value() {
            skip();
            char ch = s.charAt(i);
            if (ch == '{') {
                Map<String, Object> m = new LinkedHashMap<>(); i++; skip();
                if (s.charAt(i) == '}') { i++; return m; }
                do { skip(); String k = string(); skip(); expect(':'); m.put(k, value()); skip(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException();
                return m;
            }
            if (ch == '[') {
                List<Object> l = new ArrayList<>(); i++; skip();
                if (s.charAt(i) == ']') { i++; return l; }
                do { l.add(value()); skip(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException();
                return l;
            }
            if (ch == '"') return string();
            for (String w : new String[]{"true", "false", "null"}) if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : w.equals("true"); }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }
        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char ch; (ch = s.charAt(i++)) != '"'; ) {
                if (ch != '\\') { sb.append(ch); continue; }
                char e = s.charAt(i++);
                if (e == 'u') { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
            }
            return sb.toString();
        }
        void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        void expect(char ch) { if (s.charAt(i++) != ch) throw new IllegalArgumentException(); }
    }
}
