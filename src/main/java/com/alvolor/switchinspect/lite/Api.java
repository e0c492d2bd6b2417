/*
 * Wraps the server's /api/v1 endpoints in static methods that each build a small JSON body, choose
 * a method and path, and pass through call (reply parsed as JSON) or raw (reply kept as bytes)
 * into exec. All requests share the mutable static fields base, token and relogin, so callers set
 * them before making requests and any change is seen by the next call. exec turns an HTTP status
 * of 400 or more, or an I/O failure, into Err, and retries once after a 401 when relogin reports
 * success. Errors while building request bodies are swallowed, so a body is sent with whatever
 * fields were put before the failure.
 */
package com.alvolor.switchinspect.lite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** /api/v1 客户端；请求带 X-Client-Version 头。 */
public final class Api {
    /**
     * Joined directly to paths that all begin with "/", so it holds only scheme and host with no
     * trailing slash.
     */
    public static String base = "https://server.example";
    /**
     * When empty, no Authorization header is sent and the 401 retry is never attempted; otherwise
     * it is sent as a Bearer token.
     */
    public static String token = "";
    /**
     * Must return true only after it has stored a usable token, because exec reads token again on
     * the retry pass.
     */
    public interface Relogin { boolean run(); }
    public static Relogin relogin = null;

    private Api() {}

    /**
     * code is the server's error code, "HTTP_<status>", "BAD_JSON" or "NETWORK"; status is the
     * HTTP status, or 0 when there is none (network failure) or the reply was not valid JSON.
     */
    public static class Err extends Exception {
        public final String code; public final int status;
        Err(String code, String msg, int status) { super(msg); this.code = code; this.status = status; }
    }

    private static JSONObject post(String path, JSONObject body) throws Err { return call("POST", path, body); }
    private static JSONObject put(String path, JSONObject body) throws Err { return call("PUT", path, body); }

    /**
     * Reads until the stream reports end of data; a null stream, which getErrorStream returns when
     * the error reply has no body, gives an empty array.
     */
    private static byte[] readBytes(InputStream is) throws IOException {
        if (is == null) return new byte[0];
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = is.read(chunk)) > 0) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    public static JSONObject call(String method, String path, JSONObject body) throws Err {
        byte[] raw = exec(method, path, body, true);
        String text = new String(raw, StandardCharsets.UTF_8);
        // An empty reply becomes an empty object, so calls whose result is ignored still succeed;
        // a reply that is not a JSON object, such as an array, throws BAD_JSON with status 0 even
        // though the request succeeded.
        try { return text.isEmpty() ? new JSONObject() : new JSONObject(text); }
        catch (JSONException e) { throw new Err("BAD_JSON", "返回格式不对", 0); }
    }

    /**
     * Skips JSON parsing and asks for any content type; used for snapshots and exports, and for
     * those requests only the status code is checked.
     */
    public static byte[] raw(String method, String path, JSONObject body) throws Err {
        return exec(method, path, body, false);
    }

    /** 发起请求（自带客户端版本头）；401 时若能续期就自动重试一次。 */
    private static byte[] exec(String method, String path, JSONObject body, boolean json) throws Err {
        // Runs at most two passes: every branch returns or throws except the 401 continue, which
        // is allowed only when attempt is 0.
        for (int attempt = 0; ; attempt++) {
            HttpURLConnection con = null;
            try {
                URL url = new URL(base + path);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod(method);
                // 10 s to connect, 90 s to wait for data; a timeout surfaces as an IOException and
                // becomes a NETWORK error.
                con.setConnectTimeout(10000);
                con.setReadTimeout(90000);
                con.setRequestProperty("Accept", json ? "application/json" : "*/*");
                con.setRequestProperty("X-Client-Version", "2.9.9");
                // token is read fresh on each pass, so a relogin that replaces it takes effect on
                // the retry.
                if (!token.isEmpty()) con.setRequestProperty("Authorization", "Bearer " + token);
                if (body != null) {
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // The body must be written before getResponseCode, which sends the request;
                    // closing the stream completes the upload.
                    try (OutputStream os = con.getOutputStream()) {
                        os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = con.getResponseCode();
                // For error statuses HttpURLConnection.getInputStream throws, so the error stream
                // is read instead.
                InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
                byte[] bytes = readBytes(is);
                if (code >= 400) {
                    String text = new String(bytes, StandardCharsets.UTF_8);
                    // Defaults used when the body is not the expected shape, e.g. a 503 with an
                    // HTML page gives code "HTTP_503" and message "HTTP 503".
                    String c = "HTTP_" + code, m = "HTTP " + code;
                    try {
                        // Expected shape is {"error":{"code","message","detail"}}; a non-empty
                        // detail is appended after a full-width colon, and any parse failure keeps
                        // the defaults.
                        JSONObject err = new JSONObject(text).optJSONObject("error");
                        if (err != null) {
                            c = err.optString("code", c);
                            m = err.optString("message", m);
                            String detail = err.optString("detail", "");
                            if (!detail.isEmpty()) m += "：" + detail;
                        }
                    } catch (Exception ignored) {}
                    // relogin.run() is evaluated last, so it runs only on the first pass, with a
                    // token set, a hook present and a path other than login; that way rejected
                    // credentials at login surface directly as an error.
                    if (code == 401 && attempt == 0 && !token.isEmpty()
                            && relogin != null && !path.contains("/auth/login") && relogin.run()) {
                        continue; // 续期成功，用新令牌重试
                    }
                    throw new Err(c, m, code);
                }
                return bytes;
            } catch (IOException e) {
                // Also covers a malformed base URL, since MalformedURLException is an IOException;
                // Err thrown above is not an IOException and passes through unchanged.
                throw new Err("NETWORK", "网络不可用：" + e.getMessage(), 0);
            } finally {
                // Runs on every pass, including before the retry's continue, so each attempt opens
                // its own connection.
                if (con != null) con.disconnect();
            }
        }
    }

    // ---- 认证 / 账号 ----
    public static JSONObject login(String user, String pass) throws Err {
        JSONObject b = new JSONObject();
        try { b.put("username", user); b.put("password", pass); } catch (JSONException ignored) {}
        // Its path contains "/auth/login", so a 401 here never triggers relogin.
        return post("/api/v1/auth/login", b);
    }
    public static JSONObject me() throws Err { return call("GET", "/api/v1/me", null); }
    public static void logout() throws Err { post("/api/v1/auth/logout", new JSONObject()); }

    // ---- 交换机 ----
    public static JSONObject probe(String ip) throws Err {
        JSONObject b = new JSONObject(); try { b.put("host", ip); } catch (JSONException ignored) {}
        return post("/api/v1/devices/probe", b);
    }
    public static JSONObject ports(String hsm, boolean refresh) throws Err {
        // The query parameter is appended only when refresh is true.
        return call("GET", "/api/v1/devices/" + hsm + "/ports" + (refresh ? "?refresh=1" : ""), null);
    }
    public static JSONObject macs(String hsm, String port) throws Err {
        // The port name is URL-encoded because it goes into a query string, e.g. "1/1" is sent as
        // "1%2F1".
        return call("GET", "/api/v1/devices/" + hsm + "/macs?port=" + URLEncoder.encode(port, StandardCharsets.UTF_8), null);
    }
    /** 改端口 VLAN；附带 expect* 供服务端先比对。 */
    public static JSONObject setVlan(String hsm, String port, int pvid, String mode,
                                     int expectPvid, String expectMode) throws Err {
        JSONObject b = new JSONObject();
        try { b.put("pvid", pvid); b.put("mode", mode);
              b.put("expectPvid", expectPvid); b.put("expectMode", expectMode); }
        catch (JSONException ignored) {}
        return put("/api/v1/devices/" + hsm + "/port/vlan?port="
                + URLEncoder.encode(port, StandardCharsets.UTF_8), b);
    }
    /** 端口启用/禁用；附带 expectEnabled 供服务端先比对。 */
    public static JSONObject setPortAdmin(String hsm, String port, boolean enabled,
                                          boolean expectEnabled) throws Err {
        JSONObject b = new JSONObject();
        try { b.put("enabled", enabled); b.put("expectEnabled", expectEnabled); }
        catch (JSONException ignored) {}
        return put("/api/v1/devices/" + hsm + "/port/admin?port="
                + URLEncoder.encode(port, StandardCharsets.UTF_8), b);
    }

    // ---- 定位任务 ----
    public static JSONObject locateStart(String mac, String range, int concurrency) throws Err {
        JSONObject b = new JSONObject();
        try { b.put("mac", mac); b.put("range", range); b.put("concurrency", concurrency); }
        catch (JSONException ignored) {}
        // concurrency and range are passed through exactly as given, with no checks here.
        return post("/api/v1/locate", b);
    }
    /**
     * The id is appended to the path as given.
     */
    public static JSONObject job(String id) throws Err { return call("GET", "/api/v1/jobs/" + id, null); }
    public static void cancelJob(String id) throws Err {
        post("/api/v1/jobs/" + id + "/cancel", new JSONObject());
    }

    // ---- ARP / 网络工具 ----
    public static JSONObject arpLookup(String hsm, String ip) throws Err {
        JSONObject b = new JSONObject();
        try { b.put("host", hsm); b.put("ip", ip); } catch (JSONException ignored) {}
        return post("/api/v1/arp/lookup", b);
    }
    public static JSONObject arpByMac(String hsm, String mac) throws Err {
        JSONObject b = new JSONObject();
        try { b.put("host", hsm); b.put("mac", mac); } catch (JSONException ignored) {}
        return post("/api/v1/arp/by-mac", b);
    }
    public static JSONObject arpTable(String hsm) throws Err {
        JSONObject b = new JSONObject();
        try { b.put("host", hsm); } catch (JSONException ignored) {}
        return post("/api/v1/arp/table", b);
    }
    public static JSONObject ping(String host, int count) throws Err {
        JSONObject b = new JSONObject();
        try { b.put("host", host); b.put("count", count); } catch (JSONException ignored) {}
        return post("/api/v1/tools/ping", b);
    }
    public static JSONObject tcp(String host, int port) throws Err {
        JSONObject b = new JSONObject();
        try { b.put("host", host); b.put("port", port); } catch (JSONException ignored) {}
        return post("/api/v1/tools/tcp", b);
    }
    /** 服务端版本。 */
    public static JSONObject version() throws Err { return call("GET", "/api/v1/version", null); }

    /** 在线抓拍，返回原始字节。 */
    public static byte[] camSnapshot(String ip, int port, String user, String pass, int channel) throws Err {
        JSONObject b = new JSONObject();
        try {
            b.put("host", ip); b.put("port", port); b.put("user", user);
            b.put("password", pass); b.put("channel", channel);
        } catch (JSONException ignored) {}
        // Goes through raw, so image bytes come back unparsed; the camera credentials travel in
        // the JSON body.
        return raw("POST", "/api/v1/cams/snapshot", b);
    }

    /** 导出一台交换机端口表（原始字节）。 */
    public static byte[] exportPorts(String hsm) throws Err {
        return raw("GET", "/api/v1/export/ports/" + hsm, null);
    }

    // ---- 账号安全 ----
    public static void changePassword(String oldPw, String newPw) throws Err {
        JSONObject b = new JSONObject();
        try { b.put("oldPassword", oldPw); b.put("newPassword", newPw); } catch (JSONException ignored) {}
        post("/api/v1/me/password", b);
    }

    // ---- 管理员：账号管理 ----
    public static JSONObject adminUsers() throws Err { return call("GET", "/api/v1/admin/users", null); }
    public static void adminSetEnabled(String username, boolean enabled) throws Err {
        JSONObject b = new JSONObject();
        try { b.put("enabled", enabled); } catch (JSONException ignored) {}
        // Only the enabled field is sent, so the user's role is not part of this request; the
        // parsed reply is discarded, but a non-JSON reply still throws BAD_JSON.
        call("PATCH", "/api/v1/admin/users/" + username, b);
    }
    public static void adminSetRole(String username, String role) throws Err {
        JSONObject b = new JSONObject();
        try { b.put("role", role); } catch (JSONException ignored) {}
        // Uses the same resource as adminSetEnabled but sends only role.
        call("PATCH", "/api/v1/admin/users/" + username, b);
    }
    public static void adminResetPassword(String username, String newPw) throws Err {
        JSONObject b = new JSONObject();
        try { b.put("password", newPw); } catch (JSONException ignored) {}
        post("/api/v1/admin/users/" + username + "/password", b);
    }

    // ---- 管理员：审计日志 ----
    public static JSONObject audit(int limit) throws Err {
        // limit is placed into the query unvalidated.
        return call("GET", "/api/v1/admin/audit?limit=" + limit, null);
    }
}
