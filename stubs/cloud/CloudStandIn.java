// STAND-IN, not the real cloud backend: the app's backend can't be had here, so this small JDK-only
// server plays it on this machine for development and tests. It serves both protocols the app
// speaks at one https address: the native REST API under /api/native/ (plus /api/account/image/
// and /api/videos/upload) with the { ok, data, error } envelope, and the read-only tRPC GETs under
// /api/trpc/. Everything lives in memory and every reply is computed from that state. What the app
// can't create comes from stubs/cloud/seed.json and from the admin entry under /admin/ (loopback
// only): POST /admin/pairing-code {accountId}, POST /admin/approve/{videoId} [{evidence}],
// POST /admin/seed (same shape as the seed file).
// Start: java stubs/cloud/CloudStandIn.java [--port 8443] [--seed stubs/cloud/seed.json]
//        [--dir target/cloud-standin] [--account 1]
// Its certificate is made with keytool into --dir at the first start; clients trust it through
// -Djavax.net.ssl.trustStore=<dir>/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit.
// At start it prints one single-use pairing code.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudStandIn {
    static final String PASS = "changeit";
    static final String BOUNDARY = "本地替身服务的数据，仅供开发与测试，不代表真实云端审核或交易结论。";
    static final List<String> SERVICES = List.of("rtc", "push", "payments", "logistics", "refunds");
    static final Map<String, String> SERVICE_LABELS = Map.of("rtc", "实时音视频", "push", "消息推送",
            "payments", "支付", "logistics", "物流", "refunds", "退款");
    static final long IMAGE_MAX = 5_242_880L, VIDEO_MAX = 104_857_600L;
    static final Object LOCK = new Object();
    static final SecureRandom RANDOM = new SecureRandom();

    static final Map<Long, Map<String, Object>> accounts = new LinkedHashMap<>();
    static final Map<String, Long> pairingCodes = new HashMap<>();
    static final Map<String, long[]> sessions = new HashMap<>(); // token -> {accountId, expiresAtMillis}
    static final Map<String, String> follows = new LinkedHashMap<>(); // "follower>target" -> since
    static final List<Map<String, Object>> followRequests = new ArrayList<>(), notifications = new ArrayList<>(),
            lives = new ArrayList<>(), liveEvents = new ArrayList<>(), orders = new ArrayList<>(),
            orderEvents = new ArrayList<>(), afterSales = new ArrayList<>(), videos = new ArrayList<>(),
            knowledge = new ArrayList<>(), procurement = new ArrayList<>();
    static final Map<String, Object[]> media = new HashMap<>(); // path -> {contentType, bytes}
    static final Map<String, String> serviceChecks = new HashMap<>();
    static long sessionSeconds = 30L * 24 * 3600, seq = 0;

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>(Map.of("--port", "8443", "--seed", "stubs/cloud/seed.json",
                "--dir", "target/cloud-standin", "--account", "1"));
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        load(asMap(parse(Files.readString(Path.of(opt.get("--seed"))))));
        Path dir = Path.of(opt.get("--dir")), ks = dir.resolve("server.p12"), trust = dir.resolve("trust.p12");
        Files.createDirectories(dir);
        if (!Files.exists(trust)) {
            Files.deleteIfExists(ks);
            Path crt = dir.resolve("standin.crt");
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", ks.toString(),
                    "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
            keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", ks.toString(), "-storepass", PASS,
                    "-file", crt.toString());
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", crt.toString(), "-keystore",
                    trust.toString(), "-storetype", "PKCS12", "-storepass", PASS);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { keys.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(opt.get("--port"))), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", CloudStandIn::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        long account = Long.parseLong(opt.get("--account"));
        System.out.println("cloud stand-in listening on https://localhost:" + server.getAddress().getPort());
        System.out.println("pairing code (single use) for account " + account + ": " + mintCode(account));
        System.out.flush();
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
    }

    // ---------------------------------------------------------------- HTTP

    record Reply(int status, String type, byte[] body) {}

    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    static Fail fail(int status, String message) { return new Fail(status, message); }

    static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", write(value).getBytes(StandardCharsets.UTF_8));
    }

    static Reply ok(Object data) { return json(200, obj("ok", true, "data", data)); }

    static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method.equals("POST") && override != null) method = override.toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/api/trpc/")) reply = trpc(ex, path.substring(10));
            else {
                byte[] body = readBody(ex, path.equals("/api/videos/upload") ? VIDEO_MAX + 65_536 : IMAGE_MAX + 65_536);
                synchronized (LOCK) { reply = route(ex, method, path, body); }
            }
        } catch (Fail f) {
            reply = json(f.status, obj("ok", false, "error", f.getMessage()));
        } catch (Exception e) {
            reply = json(500, obj("ok", false, "error", "替身服务内部错误：" + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) { out.write(reply.body()); }
    }

    static byte[] readBody(HttpExchange ex, long max) throws IOException {
        String length = ex.getRequestHeaders().getFirst("Content-Length");
        if (length != null && Long.parseLong(length) > max) throw fail(413, "请求体超过上限");
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readNBytes((int) Math.min(max + 1, Integer.MAX_VALUE - 16));
            if (body.length > max) throw fail(413, "请求体超过上限");
            return body;
        }
    }

    static Reply route(HttpExchange ex, String m, String path, byte[] body) {
        String[] p = path.substring(1).split("/");
        if (path.startsWith("/admin/")) {
            if (!ex.getRemoteAddress().getAddress().isLoopbackAddress()) throw fail(403, "管理入口仅限本机");
            return ok(admin(m, p, body));
        }
        if (m.equals("GET") && (path.startsWith("/api/videos/") || path.startsWith("/api/images/"))) {
            Object[] file = media.get(path);
            if (file == null) throw fail(404, "文件不存在或尚未公开");
            return new Reply(200, (String) file[0], (byte[]) file[1]);
        }
        if (m.equals("POST") && path.equals("/api/videos/upload")) return uploadVideo(ex, body);
        if (m.equals("POST") && p.length == 4 && path.startsWith("/api/account/image/")) return uploadImage(ex, p[3], body);
        if (path.startsWith("/api/native/")) return ok(nativeApi(ex, m, Arrays.copyOfRange(p, 2, p.length), body));
        throw fail(404, "未知接口");
    }

    static Map<String, Object> admin(String m, String[] p, byte[] body) {
        Map<String, Object> in = body.length == 0 ? obj() : asMap(parse(text(body)));
        String what = m + " " + p[1];
        switch (what) {
            case "POST pairing-code": {
                long id = num(in, "accountId", 0);
                account(id);
                return obj("accountId", id, "code", mintCode(id));
            }
            case "POST approve": {
                Map<String, Object> v = find(videos, p.length > 2 ? p[2] : "", "视频不存在");
                if (!v.get("status").equals("pending_review")) throw fail(409, "该视频不在待审核状态");
                v.put("status", "published");
                v.put("publishedAt", now());
                media.put((String) v.get("_src"), (Object[]) v.get("_file"));
                if (in.get("evidence") instanceof Map<?, ?> e) v.put("_evidence", evidence(v, asMap(e)));
                notify(id(v.get("_owner")), "视频《" + v.get("herbName") + "》已通过审核并公开");
                return obj("publicId", v.get("publicId"), "state", "published");
            }
            case "POST seed":
                load(in);
                return obj("accounts", accounts.size(), "knowledge", knowledge.size(), "procurement", procurement.size());
            default:
                throw fail(404, "未知管理接口");
        }
    }

    // ---------------------------------------------------------------- seed

    static void load(Map<String, Object> seed) {
        synchronized (LOCK) {
            if (seed.get("sessionSeconds") != null) sessionSeconds = num(seed, "sessionSeconds", sessionSeconds);
            for (Object o : list(seed.get("accounts"))) {
                Map<String, Object> a = asMap(o);
                long id = num(a, "id", 0);
                if (id <= 0 || accounts.containsKey(id)) throw fail(400, "账户编号无效或重复：" + id);
                Map<String, Object> acc = obj("id", id, "name", str(a, "name"), "handle", str(a, "handle"),
                        "role", a.getOrDefault("role", "member"), "bio", a.getOrDefault("bio", ""),
                        "gender", a.getOrDefault("gender", "undisclosed"), "birthDate", a.get("birthDate"),
                        "region", a.getOrDefault("region", ""), "avatar", null, "cover", null);
                acc.put("privacy", privacy(obj("privateAccount", a.getOrDefault("privateAccount", false))));
                acc.put("preferences", preferences(obj()));
                accounts.put(id, acc);
            }
            for (Object o : list(seed.get("knowledge"))) {
                Map<String, Object> k = asMap(o);
                k.putIfAbsent("publicId", next("kn"));
                k.putIfAbsent("status", "published");
                int n = 0;
                for (Object v : list(k.get("versions"))) {
                    Map<String, Object> ver = asMap(v);
                    ver.put("versionNumber", ++n);
                    ver.putIfAbsent("status", "published");
                    ver.putIfAbsent("createdAt", now());
                    ver.putIfAbsent("updatedAt", ver.get("createdAt"));
                }
                k.putIfAbsent("evidence", new ArrayList<>());
                k.putIfAbsent("corrections", new ArrayList<>());
                for (Object c : list(k.get("corrections"))) {
                    asMap(c).putIfAbsent("publicId", next("kc"));
                    asMap(c).putIfAbsent("createdAt", now());
                }
                knowledge.add(k);
            }
            for (Object o : list(seed.get("procurement"))) {
                Map<String, Object> r = asMap(o);
                account(num(r, "buyerAccountId", 0));
                r.putIfAbsent("publicId", next("pr"));
                r.putIfAbsent("status", "open");
                r.putIfAbsent("createdAt", now());
                r.putIfAbsent("updatedAt", r.get("createdAt"));
                r.putIfAbsent("quotes", new ArrayList<>());
                r.putIfAbsent("events", new ArrayList<>());
                for (Object e : list(r.get("events"))) asMap(e).putIfAbsent("createdAt", r.get("createdAt"));
                for (Object q : list(r.get("quotes"))) {
                    Map<String, Object> quote = asMap(q);
                    account(num(quote, "supplierAccountId", 0));
                    quote.putIfAbsent("publicId", next("qt"));
                    quote.putIfAbsent("status", "submitted");
                    quote.putIfAbsent("createdAt", r.get("createdAt"));
                    quote.putIfAbsent("updatedAt", quote.get("createdAt"));
                }
                if (r.get("collaboration") instanceof Map<?, ?> c) {
                    Map<String, Object> co = asMap(c);
                    co.putIfAbsent("publicId", next("co"));
                    co.putIfAbsent("status", "confirmed");
                    co.putIfAbsent("createdAt", r.get("createdAt"));
                    co.putIfAbsent("updatedAt", co.get("createdAt"));
                    find(list(r.get("quotes")), str(co, "quotePublicId"), "合作引用的报价不存在");
                }
                procurement.add(r);
            }
        }
    }

    // ---------------------------------------------------------------- native API

    static Map<String, Object> nativeApi(HttpExchange ex, String m, String[] s, byte[] body) {
        String key = m + " " + String.join("/", s).replaceAll("^([^/]+)/[^/]+", "$1/*");
        Map<String, Object> in = body.length == 0 ? obj() : bodyObject(body);
        if (key.equals("POST exchange")) return exchange(in);
        Map<String, Object> me = viewer(ex);
        if (me == null) throw fail(401, "云端会话无效、已过期或已撤销，请重新配对");
        long id = id(me.get("id"));
        String target = s.length > 1 ? s[1] : "";
        switch (key) {
            case "GET bootstrap": return bootstrap(me);
            case "POST logout": {
                sessions.remove(bearer(ex));
                return obj("revoked", true);
            }
            case "PATCH profile": return updateProfile(me, in);
            case "DELETE profile-image/*": {
                if (!target.equals("avatar") && !target.equals("cover")) throw fail(400, "资料图片类型无效");
                boolean had = me.get(target) != null;
                if (had) media.remove((String) me.get(target));
                me.put(target, null);
                return obj("state", "removed", "reused", !had);
            }
            case "PATCH privacy": {
                me.put("privacy", privacy(in));
                return obj("content", me.get("privacy"));
            }
            case "PATCH preferences": {
                me.put("preferences", preferences(in));
                return asMap(me.get("preferences"));
            }
            case "POST notifications/*": {
                if (!target.equals("read")) break;
                Set<Object> ids = new HashSet<>(list(in.get("publicIds")));
                int n = 0;
                for (Map<String, Object> x : notifications)
                    if (id(x.get("_owner")) == id && ids.contains(x.get("publicId")) && x.get("readAt") == null) {
                        x.put("readAt", now());
                        n++;
                    }
                return obj("state", "read", "reused", n == 0);
            }
            case "GET public-profile/*": return publicProfile(account(parseId(target)), id);
            case "POST follow": return follow(me, account(num(in, "accountId", 0)));
            case "DELETE follow/*": {
                boolean was = follows.remove(id + ">" + parseId(target)) != null;
                return obj("state", "not_following", "reused", !was);
            }
            case "POST follow-requests/*/respond": {
                Map<String, Object> r = find(followRequests, target, "关注申请不存在");
                if (id(r.get("targetId")) != id) throw fail(403, "只能处理发给自己的关注申请");
                if (!r.get("status").equals("pending")) throw fail(409, "该申请已处理");
                boolean accept = Boolean.TRUE.equals(in.get("accept"));
                r.put("status", accept ? "accepted" : "rejected");
                if (accept) follows.put(r.get("requesterId") + ">" + id, now());
                notify(id(r.get("requesterId")), me.get("name") + (accept ? " 接受了你的关注申请" : " 拒绝了你的关注申请"));
                return obj("publicId", target, "state", r.get("status"));
            }
            case "POST follow-requests/*/cancel": {
                Map<String, Object> r = find(followRequests, target, "关注申请不存在");
                if (id(r.get("requesterId")) != id) throw fail(403, "只能撤回自己的关注申请");
                if (!r.get("status").equals("pending")) throw fail(409, "该申请已处理，无法撤回");
                r.put("status", "cancelled");
                return obj("publicId", target, "state", "cancelled");
            }
            case "POST live": {
                Map<String, Object> live = obj("id", ++seq, "publicId", next("live"), "_owner", id);
                liveInput(live, in);
                String to = Boolean.TRUE.equals(in.get("schedule")) ? "scheduled" : "draft";
                live.put("status", to);
                lives.add(live);
                liveEvent(live, me, "create", null, to);
                return obj("publicId", live.get("publicId"), "state", to);
            }
            case "PATCH live/*": {
                Map<String, Object> live = ownLive(target, id);
                String from = (String) live.get("status");
                if (!from.equals("draft") && !from.equals("scheduled")) throw fail(409, "只有草稿或已计划的直播可以修改");
                liveInput(live, in);
                String to = Boolean.TRUE.equals(in.get("schedule")) ? "scheduled" : "draft";
                live.put("status", to);
                liveEvent(live, me, "update", from, to);
                return obj("publicId", target, "state", to);
            }
            case "POST live/*/cancel": return liveMove(ownLive(target, id), me, "cancel", "cancelled", "draft", "scheduled");
            case "POST live/*/start": return liveMove(ownLive(target, id), me, "start", "live", "draft", "scheduled");
            case "POST live/*/end": return liveMove(ownLive(target, id), me, "end", "ended", "live");
            case "POST orders/*": if (target.equals("from-collaboration")) return createOrder(me, str(in, "collaborationPublicId")); break;
            case "POST orders/*/cancel": {
                Map<String, Object> o = find(orders, target, "订单不存在");
                if (id(o.get("_buyer")) != id) throw fail(403, "只有买方可以取消订单");
                if (!o.get("status").equals("pending_payment")) throw fail(409, "只有待支付订单可以取消");
                o.put("status", "cancelled");
                orderEvent(o, me, "cancel", "pending_payment", "cancelled", null);
                notify(id(o.get("_supplier")), "订单 " + target + " 已被买方取消");
                return obj("publicId", target, "state", "cancelled");
            }
            case "POST after-sales": {
                Map<String, Object> o = find(orders, str(in, "publicId"), "订单不存在");
                if (id(o.get("_buyer")) != id) throw fail(403, "只有买方可以申请售后");
                if (o.get("status").equals("cancelled")) throw fail(409, "已取消的订单不能申请售后");
                String reason = str(in, "reason").trim(), detail = str(in, "detail").trim();
                if (reason.isEmpty() || reason.length() > 80) throw fail(400, "售后原因需为1—80个字符");
                if (detail.length() > 500) throw fail(400, "售后说明不能超过500个字符");
                Map<String, Object> a = obj("publicId", next("as"), "orderId", o.get("id"), "kind", str(in, "kind"),
                        "reason", reason, "detail", detail, "status", "pending", "createdAt", now());
                afterSales.add(a);
                orderEvent(o, me, "after_sale_request", null, null, reason);
                notify(id(o.get("_supplier")), "订单 " + o.get("publicId") + " 收到售后申请");
                return obj("publicId", a.get("publicId"), "state", "pending");
            }
            case "POST after-sales/*/review": {
                Map<String, Object> a = find(afterSales, target, "售后申请不存在");
                Map<String, Object> o = orderOf(a);
                if (id(o.get("_supplier")) != id) throw fail(403, "只有卖方可以审核售后");
                if (!a.get("status").equals("pending")) throw fail(409, "该售后申请已处理");
                String decision = str(in, "decision");
                if (!decision.equals("approved") && !decision.equals("rejected")) throw fail(400, "审核结论只能是 approved 或 rejected");
                a.put("status", decision);
                a.put("resolvedAt", now());
                orderEvent(o, me, "after_sale_review", "pending", decision, (String) in.get("note"));
                notify(id(o.get("_buyer")), "售后申请 " + target + " 的审核结论：" + decision);
                return obj("publicId", target, "state", decision);
            }
            case "POST after-sales/*/cancel": {
                Map<String, Object> a = find(afterSales, target, "售后申请不存在");
                Map<String, Object> o = orderOf(a);
                if (id(o.get("_buyer")) != id) throw fail(403, "只有申请人可以撤回售后");
                if (!a.get("status").equals("pending")) throw fail(409, "只有待受理的售后申请可以撤回");
                a.put("status", "cancelled");
                a.put("resolvedAt", now());
                orderEvent(o, me, "after_sale_cancel", "pending", "cancelled", null);
                return obj("publicId", target, "state", "cancelled");
            }
            case "POST services/*/check": {
                if (!SERVICES.contains(target)) throw fail(404, "未知外部服务：" + target);
                serviceChecks.put(target, now());
                return obj("state", service(target).get("status"));
            }
            default:
        }
        throw fail(404, "未知接口");
    }

    static Map<String, Object> exchange(Map<String, Object> in) {
        Long id = pairingCodes.remove(str(in, "code"));
        if (id == null || !accounts.containsKey(id)) throw fail(400, "配对码无效或已被使用");
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        sessions.put(token, new long[] {id, System.currentTimeMillis() + sessionSeconds * 1000});
        Map<String, Object> a = accounts.get(id);
        return obj("token", token, "expiresInSeconds", sessionSeconds,
                "user", obj("id", id, "name", a.get("name"), "role", a.get("role")));
    }

    static String mintCode(long accountId) {
        synchronized (LOCK) {
            byte[] raw = new byte[32];
            RANDOM.nextBytes(raw);
            String code = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
            pairingCodes.put(code, accountId);
            return code;
        }
    }

    static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : null;
    }

    static Map<String, Object> viewer(HttpExchange ex) {
        long[] s = sessions.get(String.valueOf(bearer(ex)));
        if (s == null) return null;
        if (s[1] <= System.currentTimeMillis()) {
            sessions.remove(bearer(ex));
            return null;
        }
        return accounts.get(s[0]);
    }

    static Map<String, Object> updateProfile(Map<String, Object> me, Map<String, Object> in) {
        String name = str(in, "name").trim(), handle = str(in, "handle").trim(), gender = str(in, "gender").trim();
        if (name.isEmpty() || name.length() > 40) throw fail(400, "名称需为1—40个字符");
        if (!handle.matches("[A-Za-z0-9_.]{2,30}")) throw fail(400, "账号需为2—30位字母、数字、下划线或点");
        for (Map<String, Object> a : accounts.values())
            if (a != me && handle.equalsIgnoreCase((String) a.get("handle"))) throw fail(409, "该账号已被占用");
        if (!List.of("undisclosed", "female", "male", "other").contains(gender)) throw fail(400, "性别取值无效");
        Object birth = in.get("birthDate");
        if (birth != null) {
            try {
                if (LocalDate.parse(birth.toString()).isAfter(LocalDate.now(ZoneOffset.UTC))) throw fail(400, "出生日期不能晚于今天");
            } catch (java.time.format.DateTimeParseException e) {
                throw fail(400, "出生日期格式应为 YYYY-MM-DD");
            }
        }
        String bio = str(in, "bio").trim(), region = str(in, "region").trim();
        if (bio.length() > 200 || region.length() > 60) throw fail(400, "简介不超过200字，地区不超过60字");
        me.putAll(obj("name", name, "handle", handle, "bio", bio, "gender", gender, "region", region));
        me.put("birthDate", birth == null ? null : birth.toString());
        return profile(me);
    }

    static Map<String, Object> profile(Map<String, Object> a) {
        String[] fields = {"name", "handle", "bio", "birthDate", "region", "avatar", "cover"};
        int filled = 0;
        for (String f : fields) if (a.get(f) != null && !a.get(f).toString().isBlank()) filled++;
        if (!"undisclosed".equals(a.get("gender"))) filled++;
        return obj("accountId", a.get("id"), "name", a.get("name"), "handle", a.get("handle"), "bio", a.get("bio"),
                "gender", a.get("gender"), "birthDate", a.get("birthDate"), "region", a.get("region"),
                "avatar", a.get("avatar"), "cover", a.get("cover"), "completeness", filled * 100 / (fields.length + 1));
    }

    static Map<String, Object> privacy(Map<String, Object> in) {
        Map<String, Object> p = obj("privateAccount", Boolean.TRUE.equals(in.get("privateAccount")));
        for (String[] kv : new String[][] {{"followingVisibility", "everyone"}, {"likedVisibility", "nobody"}, {"savedVisibility", "nobody"}}) {
            Object v = in.getOrDefault(kv[0], kv[1]);
            if (!List.of("everyone", "followers", "nobody").contains(v)) throw fail(400, kv[0] + " 取值无效");
            p.put(kv[0], v);
        }
        return p;
    }

    static Map<String, Object> preferences(Map<String, Object> in) {
        Map<String, Object> p = obj();
        for (String k : List.of("notifyMessages", "notifyInteractions", "notifyLive", "notifyCommerce"))
            p.put(k, !Boolean.FALSE.equals(in.get(k)));
        for (String k : List.of("elderMode", "minorMode", "highContrast", "reducedMotion"))
            p.put(k, Boolean.TRUE.equals(in.get(k)));
        long scale = num(in, "textScale", 100);
        if (scale < 80 || scale > 200) throw fail(400, "字号比例需在80—200之间");
        p.put("textScale", scale);
        return p;
    }

    static boolean canView(long viewer, long owner) {
        return viewer == owner || !Boolean.TRUE.equals(asMap(account(owner).get("privacy")).get("privateAccount"))
                || follows.containsKey(viewer + ">" + owner);
    }

    static long followers(long id) {
        return follows.keySet().stream().filter(k -> k.endsWith(">" + id)).count();
    }

    static Map<String, Object> publicProfile(Map<String, Object> a, long viewer) {
        long id = id(a.get("id"));
        Map<String, Object> pending = followRequests.stream().filter(r -> id(r.get("requesterId")) == viewer
                && id(r.get("targetId")) == id && r.get("status").equals("pending")).findFirst().orElse(null);
        return obj("accountId", id, "name", a.get("name"), "handle", a.get("handle"), "bio", a.get("bio"),
                "region", a.get("region"), "avatar", a.get("avatar"), "cover", a.get("cover"),
                "privateAccount", asMap(a.get("privacy")).get("privateAccount"), "canViewContent", canView(viewer, id),
                "viewerFollowing", follows.containsKey(viewer + ">" + id), "viewerIsOwner", viewer == id,
                "pendingFollowRequest", pending == null ? null : obj("publicId", pending.get("publicId")),
                "followerCount", followers(id));
    }

    static Map<String, Object> follow(Map<String, Object> me, Map<String, Object> target) {
        long id = id(me.get("id")), t = id(target.get("id"));
        if (id == t) throw fail(400, "不能关注自己");
        if (follows.containsKey(id + ">" + t)) return obj("state", "following", "reused", true);
        if (Boolean.TRUE.equals(asMap(target.get("privacy")).get("privateAccount"))) {
            for (Map<String, Object> r : followRequests)
                if (id(r.get("requesterId")) == id && id(r.get("targetId")) == t && r.get("status").equals("pending"))
                    return obj("publicId", r.get("publicId"), "state", "pending", "reused", true);
            Map<String, Object> r = obj("publicId", next("fr"), "requesterId", id, "targetId", t, "status", "pending",
                    "createdAt", now());
            followRequests.add(r);
            notify(t, me.get("name") + " 申请关注你");
            return obj("publicId", r.get("publicId"), "state", "pending", "reused", false);
        }
        follows.put(id + ">" + t, now());
        notify(t, me.get("name") + " 关注了你");
        return obj("state", "following", "reused", false);
    }

    static Map<String, Object> ownLive(String publicId, long owner) {
        Map<String, Object> live = find(lives, publicId, "直播计划不存在");
        if (id(live.get("_owner")) != owner) throw fail(403, "只能操作自己的直播计划");
        return live;
    }

    static void liveInput(Map<String, Object> live, Map<String, Object> in) {
        String title = str(in, "title").trim(), herb = str(in, "herbName").trim(), at = str(in, "scheduledAt").trim();
        long minutes = num(in, "durationMinutes", 0);
        if (title.isEmpty() || title.length() > 60) throw fail(400, "直播标题需为1—60个字符");
        if (herb.isEmpty() || herb.length() > 40) throw fail(400, "直播主题药材需为1—40个字符");
        if (minutes < 1 || minutes > 600) throw fail(400, "直播时长需为1—600分钟");
        if (at.isEmpty()) throw fail(400, "需要填写计划开播时间");
        live.putAll(obj("title", title, "herbName", herb, "description", str(in, "description").trim(),
                "scheduledAt", at, "durationMinutes", minutes));
    }

    static Map<String, Object> liveMove(Map<String, Object> live, Map<String, Object> me, String action, String to, String... from) {
        String status = (String) live.get("status");
        if (!List.of(from).contains(status)) throw fail(409, "当前状态 " + status + " 不能执行 " + action);
        live.put("status", to);
        liveEvent(live, me, action, status, to);
        return obj("publicId", live.get("publicId"), "state", to);
    }

    static void liveEvent(Map<String, Object> live, Map<String, Object> actor, String action, String from, String to) {
        liveEvents.add(obj("event", obj("sessionId", live.get("id"), "action", action, "fromStatus", from,
                "toStatus", to, "createdAt", now()), "actorName", actor.get("name"), "_owner", live.get("_owner")));
    }

    static Map<String, Object> createOrder(Map<String, Object> me, String collaborationId) {
        long id = id(me.get("id"));
        for (Map<String, Object> r : procurement) {
            if (!(r.get("collaboration") instanceof Map<?, ?> c) || !collaborationId.equals(asMap(c).get("publicId"))) continue;
            Map<String, Object> co = asMap(c);
            if (num(r, "buyerAccountId", 0) != id) throw fail(403, "只有采购方可以从该合作下单");
            if (!co.get("status").equals("confirmed")) throw fail(409, "合作尚未确认，不能下单");
            for (Map<String, Object> o : orders)
                if (collaborationId.equals(o.get("_collaboration")) && !o.get("status").equals("cancelled"))
                    return obj("publicId", o.get("publicId"), "state", o.get("status"), "reused", true);
            Map<String, Object> q = find(list(r.get("quotes")), str(co, "quotePublicId"), "合作引用的报价不存在");
            long supplier = num(q, "supplierAccountId", 0);
            Map<String, Object> o = obj("id", ++seq, "publicId", next("ord"), "herbName", r.get("herbName"),
                    "specification", r.get("specification"), "quantity", q.get("availableQuantity"), "unit", r.get("unit"),
                    "amount", q.get("amount"), "currency", "CNY", "status", "pending_payment", "paymentStatus", "unpaid",
                    "logisticsStatus", "not_shipped", "buyerName", me.get("name"),
                    "supplierName", account(supplier).get("name"), "createdAt", now(), "_buyer", id,
                    "_supplier", supplier, "_collaboration", collaborationId);
            orders.add(o);
            orderEvent(o, me, "create", null, "pending_payment", null);
            notify(supplier, me.get("name") + " 从合作 " + collaborationId + " 生成了待支付订单");
            return obj("publicId", o.get("publicId"), "state", "pending_payment", "reused", false);
        }
        throw fail(404, "合作不存在");
    }

    static Map<String, Object> orderOf(Map<String, Object> afterSale) {
        return orders.stream().filter(o -> o.get("id").equals(afterSale.get("orderId"))).findFirst().orElseThrow();
    }

    static void orderEvent(Map<String, Object> o, Map<String, Object> actor, String action, String from, String to, String note) {
        orderEvents.add(obj("event", obj("orderId", o.get("id"), "action", action, "fromStatus", from, "toStatus", to,
                "note", note, "createdAt", now()), "actorName", actor.get("name"), "_order", o));
    }

    static void notify(long owner, String title) {
        notifications.add(obj("publicId", next("nt"), "title", title, "createdAt", now(), "_owner", owner));
    }

    static Map<String, Object> service(String kind) {
        String checked = serviceChecks.get(kind), label = SERVICE_LABELS.get(kind);
        return obj("status", checked == null ? "unchecked" : "unavailable", "label", label,
                "detail", checked == null ? "尚未核对" : "已于 " + checked + " 核对：本替身未配置" + label + "服务商，不会发生真实" + label);
    }

    static Map<String, Object> bootstrap(Map<String, Object> me) {
        long id = id(me.get("id"));
        Predicate<Map<String, Object>> mine = x -> id(x.get("_owner")) == id;
        List<Map<String, Object>> notes = notifications.stream().filter(mine).collect(Collectors.toList());
        Collections.reverse(notes);
        List<Object> incoming = new ArrayList<>(), outgoing = new ArrayList<>();
        for (Map<String, Object> r : followRequests) {
            if (!r.get("status").equals("pending")) continue;
            if (id(r.get("targetId")) == id) {
                Map<String, Object> from = account(id(r.get("requesterId")));
                incoming.add(obj("request", r, "requesterName", from.get("name"), "requesterAvatar", from.get("avatar")));
            }
            if (id(r.get("requesterId")) == id) outgoing.add(r);
        }
        List<Map<String, Object>> posts = new ArrayList<>();
        for (Map<String, Object> v : videos)
            if (mine.test(v)) posts.add(obj("publicId", v.get("publicId"), "herbName", v.get("herbName"),
                    "caption", v.get("caption"), "status", v.get("status"), "publishedAt", v.get("publishedAt")));
        long published = posts.stream().filter(p -> p.get("status").equals("published")).count();
        List<Object> daily = new ArrayList<>();
        for (int d = 6; d >= 0; d--) {
            String day = LocalDate.now(ZoneOffset.UTC).minusDays(d).toString();
            long n = follows.entrySet().stream().filter(e -> e.getKey().endsWith(">" + id) && e.getValue().startsWith(day)).count();
            daily.add(obj("date", day, "views", 0, "followers", n, "interactions", n));
        }
        Map<String, Object> creator = obj("source", "cloud-stand-in",
                "notes", List.of("播放与互动计数在本替身中不产生，只统计作品与关注"),
                "summary", obj("followers", followers(id), "works", posts.size(), "publishedWorks", published,
                        "pendingWorks", posts.size() - published),
                "daily", daily, "posts", posts);
        Set<Long> liveIds = lives.stream().filter(mine).map(l -> id(l.get("id"))).collect(Collectors.toSet());
        Predicate<Map<String, Object>> orderMine = o -> id(o.get("_buyer")) == id || id(o.get("_supplier")) == id;
        List<Map<String, Object>> myOrders = new ArrayList<>();
        for (Map<String, Object> o : orders)
            if (orderMine.test(o)) {
                Map<String, Object> row = new LinkedHashMap<>(o);
                row.put("viewerRole", id(o.get("_buyer")) == id ? "buyer" : "supplier");
                myOrders.add(row);
            }
        Set<Object> orderIds = myOrders.stream().map(o -> o.get("id")).collect(Collectors.toSet());
        List<Object> available = new ArrayList<>();
        for (Map<String, Object> r : procurement)
            if (r.get("collaboration") instanceof Map<?, ?> c && num(r, "buyerAccountId", 0) == id
                    && "confirmed".equals(c.get("status"))) {
                Map<String, Object> co = asMap(c);
                available.add(obj("collaboration", collaboration(r, co, id), "request", requestSummary(r),
                        "quote", quote(find(list(r.get("quotes")), str(co, "quotePublicId"), "报价不存在"), id)));
            }
        Map<String, Object> services = obj();
        for (String k : SERVICES) services.put(k, service(k));
        return obj("profile", profile(me), "privacy", obj("content", me.get("privacy")),
                "preferences", me.get("preferences"), "notifications", obj("items", notes),
                "followRequests", obj("incoming", incoming, "outgoing", outgoing), "creator", creator,
                "live", obj("sessions", lives.stream().filter(mine).collect(Collectors.toList()),
                        "events", liveEvents.stream().filter(e -> liveIds.contains(id(asMap(e.get("event")).get("sessionId")))).collect(Collectors.toList()),
                        "rtc", service("rtc"), "metricsNote", "本替身不接入 RTC，没有观看与连麦数据"),
                "commerce", obj("orders", myOrders,
                        "events", orderEvents.stream().filter(e -> orderMine.test(asMap(e.get("_order")))).collect(Collectors.toList()),
                        "afterSales", afterSales.stream().filter(a -> orderIds.contains(a.get("orderId"))).collect(Collectors.toList()),
                        "availableCollaborations", available,
                        "services", obj("payments", service("payments"), "logistics", service("logistics"), "refunds", service("refunds"))),
                "services", services);
    }

    // ---------------------------------------------------------------- uploads

    record Part(Map<String, String> headers, byte[] body) {}

    static List<Part> multipart(HttpExchange ex, byte[] body) {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) throw fail(400, "需要 multipart/form-data 请求");
        byte[] delimiter = ("--" + type.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = indexOf(body, ("\r\n" + new String(delimiter, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), headEnd);
            if (headEnd < 0 || end < 0) throw fail(400, "multipart 请求体不完整");
            Map<String, String> headers = new HashMap<>();
            for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n"))
                if (line.contains(":")) headers.put(line.substring(0, line.indexOf(':')).trim().toLowerCase(Locale.ROOT),
                        line.substring(line.indexOf(':') + 1).trim());
            parts.add(new Part(headers, Arrays.copyOfRange(body, headEnd + 4, end)));
            pos = end + 2;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String partName(Part p, String attr) {
        String d = p.headers().getOrDefault("content-disposition", "");
        int at = d.indexOf(attr + "=\"");
        return at < 0 ? null : d.substring(at + attr.length() + 2, d.indexOf('"', at + attr.length() + 2));
    }

    static Part filePart(List<Part> parts) {
        return parts.stream().filter(p -> "file".equals(partName(p, "name"))).findFirst()
                .orElseThrow(() -> fail(400, "缺少文件分段 file"));
    }

    static Reply uploadImage(HttpExchange ex, String kind, byte[] body) {
        Map<String, Object> me = viewer(ex);
        if (me == null) throw fail(401, "云端会话无效、已过期或已撤销，请重新配对");
        if (!kind.equals("avatar") && !kind.equals("cover")) throw fail(400, "资料图片类型无效");
        Part file = filePart(multipart(ex, body));
        String type = file.headers().getOrDefault("content-type", "");
        String ext = Map.of("image/jpeg", "jpg", "image/png", "png", "image/webp", "webp").get(type);
        if (ext == null) throw fail(400, "仅支持 JPG、PNG 或 WebP 图片");
        if (file.body().length == 0 || file.body().length > IMAGE_MAX) throw fail(400, "图片需为 1 字节至 5MB");
        String path = "/api/images/" + next("img") + "." + ext;
        if (me.get(kind) != null) media.remove((String) me.get(kind));
        media.put(path, new Object[] {type, file.body()});
        me.put(kind, path);
        return json(200, obj("ok", true, "kind", kind, "path", path));
    }

    static Reply uploadVideo(HttpExchange ex, byte[] body) {
        Map<String, Object> me = viewer(ex);
        if (me == null) throw fail(401, "云端会话无效、已过期或已撤销，请重新配对");
        List<Part> parts = multipart(ex, body);
        Map<String, String> fields = new HashMap<>();
        for (Part p : parts) if (partName(p, "filename") == null) fields.put(partName(p, "name"), text(p.body()).trim());
        String herb = fields.getOrDefault("herbName", ""), category = fields.getOrDefault("category", ""),
                caption = fields.getOrDefault("caption", "");
        if (herb.isEmpty() || herb.length() > 80 || category.isEmpty() || category.length() > 80)
            throw fail(400, "主题与分类需为1—80个字符");
        if (caption.isEmpty() || caption.length() > 120) throw fail(400, "文案需为1—120个字符");
        Part file = filePart(parts);
        String type = file.headers().getOrDefault("content-type", "");
        String ext = Map.of("video/mp4", "mp4", "video/webm", "webm", "video/quicktime", "mov").get(type);
        if (ext == null) throw fail(400, "仅支持 MP4、WebM 或 MOV 视频");
        if (file.body().length == 0 || file.body().length > VIDEO_MAX) throw fail(400, "视频需为1字节至100MB");
        String publicId = next("vid");
        Map<String, Object> v = obj("publicId", publicId, "herbName", herb, "category", category, "caption", caption,
                "status", "pending_review", "_owner", me.get("id"), "_src", "/api/videos/" + publicId + "/file." + ext,
                "_file", new Object[] {type, file.body()}, "_createdAt", now());
        videos.add(v);
        return json(201, obj("publicId", publicId, "status", "pending_review", "sizeBytes", file.body().length,
                "message", "已接收，等待管理员审核；审核通过前不会公开"));
    }

    static Map<String, Object> evidence(Map<String, Object> video, Map<String, Object> e) {
        String[] declared = {"statement", "sourceReference", "captureContext", "herbNameDeclared", "originDeclared", "processDeclared"};
        int filled = 0;
        for (String k : declared) if (e.get(k) != null && !e.get(k).toString().isBlank()) filled++;
        List<Object> shots = list(e.get("shots"));
        Map<String, Object> out = obj("publicId", next("ev"), "sourceKind", e.getOrDefault("sourceKind", "creator_declared"),
                "statement", str(e, "statement"), "completenessScore", filled * 100 / declared.length,
                "evidenceScore", Math.min(100, shots.size() * 25 + (e.get("sourceReference") == null ? 0 : 25)),
                "platformStatus", "reviewed", "revision", 1, "updatedAt", now(), "reviewedAt", now(),
                "shots", shots, "boundary", BOUNDARY);
        for (String k : declared) out.putIfAbsent(k, e.get(k));
        out.putIfAbsent("herbNameDeclared", video.get("herbName"));
        return out;
    }

    // ---------------------------------------------------------------- tRPC

    static Reply trpc(HttpExchange ex, String procedure) {
        try {
            Map<String, Object> input = obj();
            String query = ex.getRequestURI().getRawQuery();
            // Input is read only from the input query parameter, taking its json member. A tRPC
            // mutation sends its input in a POST body, so it would reach the procedure here with
            // an empty input, whereas a tRPC server would read that body.
            if (query != null) for (String pair : query.split("&"))
                if (pair.startsWith("input=")) input = asMap(asMap(parse(URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8))).getOrDefault("json", obj()));
            Object data;
            synchronized (LOCK) {
                Map<String, Object> me = viewer(ex);
                data = trpcCall(procedure, input, me == null ? 0 : id(me.get("id")), me != null && "admin".equals(me.get("role")));
            }
            return json(200, obj("result", obj("data", obj("json", data))));
        } catch (Fail f) {
            // The error's code carries the HTTP status, such as 404. A tRPC server instead puts a
            // negative JSON-RPC style number in code and gives the HTTP status under
            // data.httpStatus.
            return json(f.status, obj("error", obj("json", obj("message", f.getMessage(), "code", f.status))));
        } catch (RuntimeException e) {
            return json(400, obj("error", obj("json", obj("message", "请求参数无效：" + e.getMessage(), "code", 400))));
        }
    }

    static Object trpcCall(String procedure, Map<String, Object> in, long viewer, boolean admin) {
        List<Map<String, Object>> visible = new ArrayList<>();
        for (int i = videos.size() - 1; i >= 0; i--) {
            Map<String, Object> v = videos.get(i);
            if (v.get("status").equals("published") && canView(viewer, id(v.get("_owner")))) visible.add(v);
        }
        // A batched tRPC call names several procedures in its path, joined by commas, and a tRPC
        // server answers each of them. Here such a path matches no case and falls through to the
        // unknown-procedure 404.
        switch (procedure) {
            case "video.published":
                return page(visible.stream().map(v -> cloudVideo(v, viewer)).collect(Collectors.toList()), in);
            case "video.search": {
                String q = str(in, "query").trim().toLowerCase(Locale.ROOT), scope = str(in, "scope");
                if (!List.of("all", "herb", "creator", "caption", "category").contains(scope)) throw fail(400, "不支持的搜索范围");
                List<Object> hits = new ArrayList<>();
                for (Map<String, Object> v : visible) {
                    Map<String, Object> a = account(id(v.get("_owner")));
                    List<Object> fields = switch (scope) {
                        case "herb" -> List.of(v.get("herbName"));
                        case "creator" -> List.of(a.get("name"), a.get("handle"));
                        case "caption" -> List.of(v.get("caption"));
                        case "category" -> List.of(v.get("category"));
                        default -> List.of(v.get("herbName"), v.get("caption"), v.get("category"), a.get("name"), a.get("handle"));
                    };
                    if (fields.stream().anyMatch(f -> f.toString().toLowerCase(Locale.ROOT).contains(q))) hits.add(cloudVideo(v, viewer));
                }
                return page(hits, in);
            }
            case "video.creator": {
                Map<String, Object> a = account(num(in, "accountId", 0));
                long id = id(a.get("id"));
                Map<String, Object> result = page(visible.stream().filter(v -> id(v.get("_owner")) == id)
                        .map(v -> cloudVideo(v, viewer)).collect(Collectors.toList()), in);
                result.put("creator", obj("accountId", id, "name", a.get("name"), "handle", a.get("handle"),
                        "avatar", String.valueOf(Objects.requireNonNullElse(a.get("avatar"), "")),
                        "followerCount", followers(id), "viewerFollowing", follows.containsKey(viewer + ">" + id)));
                return result;
            }
            case "evidence.detail": {
                Map<String, Object> v = visible.stream().filter(x -> x.get("publicId").equals(in.get("videoPublicId")))
                        .findFirst().orElseThrow(() -> fail(404, "视频不存在或尚未公开"));
                return obj("videoPublicId", v.get("publicId"), "evidence", v.get("_evidence"));
            }
            case "knowledge.list": {
                List<Object> items = new ArrayList<>();
                for (Map<String, Object> k : knowledge)
                    if (k.get("status").equals("published") && (in.get("kind") == null || in.get("kind").equals(k.get("kind"))))
                        items.add(knowledgeSummary(k));
                return page(items, in);
            }
            case "knowledge.detail": return knowledgeDetail(find(knowledge, str(in, "publicId"), "知识条目不存在"), in, viewer, admin);
            case "procurement.open": {
                String q = str(in, "query").toLowerCase(Locale.ROOT);
                List<Object> items = new ArrayList<>();
                for (Map<String, Object> r : procurement)
                    if (r.get("status").equals("open") && (r.get("herbName") + " " + r.get("specification") + " "
                            + r.getOrDefault("region", "")).toLowerCase(Locale.ROOT).contains(q)) items.add(requestSummary(r));
                return page(items, in);
            }
            case "procurement.detail": {
                Map<String, Object> r = find(procurement, str(in, "publicId"), "采购需求不存在");
                boolean buyer = num(r, "buyerAccountId", 0) == viewer;
                List<Object> quotes = list(r.get("quotes"));
                boolean supplier = quotes.stream().anyMatch(q -> num(asMap(q), "supplierAccountId", 0) == viewer);
                Map<String, Object> co = r.get("collaboration") instanceof Map<?, ?> c ? collaboration(r, asMap(c), viewer) : null;
                return obj("request", requestSummary(r), "quotes", quotes.stream().map(q -> quote(asMap(q), viewer)).collect(Collectors.toList()),
                        "collaboration", co, "events", r.get("events"),
                        "permissions", obj("buyer", buyer, "supplier", supplier, "admin", admin), "boundary", BOUNDARY);
            }
            default:
                throw fail(404, "未知过程：" + procedure);
        }
    }

    static Map<String, Object> page(List<Object> all, Map<String, Object> in) {
        int limit = (int) Math.max(1, Math.min(50, num(in, "limit", 10)));
        int from = 0;
        try { from = Math.max(0, Integer.parseInt(str(in, "cursor"))); } catch (NumberFormatException ignored) { }
        int to = Math.min(all.size(), from + limit);
        return obj("items", new ArrayList<>(all.subList(Math.min(from, all.size()), to)),
                "nextCursor", to < all.size() ? String.valueOf(to) : null);
    }

    static Map<String, Object> cloudVideo(Map<String, Object> v, long viewer) {
        Map<String, Object> a = account(id(v.get("_owner")));
        long owner = id(a.get("id"));
        return obj("publicId", v.get("publicId"), "creatorAccountId", owner, "herbName", v.get("herbName"),
                "category", v.get("category"), "caption", v.get("caption"), "src", v.get("_src"), "mediaStatus", "ready",
                "author", a.get("name"), "avatar", String.valueOf(Objects.requireNonNullElse(a.get("avatar"), "")),
                "publishedAt", v.get("publishedAt"), "followerCount", followers(owner),
                "viewerFollowing", follows.containsKey(viewer + ">" + owner));
    }

    static final String[] CONTENT = {"nomenclature", "originClaim", "physicalObservation", "processClaim", "specification", "storage", "usageBoundary"};

    static int[] scores(Map<String, Object> k, Map<String, Object> version) {
        Map<String, Object> content = asMap(version.get("content"));
        int filled = 0;
        for (String f : CONTENT) if (!str(content, f).isBlank()) filled++;
        return new int[] {filled * 100 / CONTENT.length, Math.min(100, list(k.get("evidence")).size() * 25)};
    }

    static Map<String, Object> current(Map<String, Object> k) {
        List<Object> versions = list(k.get("versions"));
        for (int i = versions.size() - 1; i >= 0; i--) if ("published".equals(asMap(versions.get(i)).get("status"))) return asMap(versions.get(i));
        throw fail(404, "该条目没有已发布版本");
    }

    static Map<String, Object> knowledgeSummary(Map<String, Object> k) {
        Map<String, Object> v = current(k);
        int[] s = scores(k, v);
        return obj("publicId", k.get("publicId"), "kind", k.get("kind"), "versionNumber", v.get("versionNumber"),
                "title", v.get("title"), "summary", v.get("summary"), "completenessScore", s[0], "evidenceScore", s[1],
                "author", account(num(k, "ownerAccountId", 0)).get("name"), "updatedAt", v.get("updatedAt"));
    }

    static Map<String, Object> knowledgeDetail(Map<String, Object> k, Map<String, Object> in, long viewer, boolean admin) {
        boolean owner = num(k, "ownerAccountId", 0) == viewer;
        List<Object> refs = new ArrayList<>();
        Map<String, Object> chosen = null;
        for (Object o : list(k.get("versions"))) {
            Map<String, Object> v = asMap(o);
            if (!"published".equals(v.get("status")) && !owner && !admin) continue;
            int[] s = scores(k, v);
            refs.add(obj("id", refs.size() + 1, "versionNumber", v.get("versionNumber"), "status", v.get("status"),
                    "changeNote", v.get("changeNote"), "completenessScore", s[0], "evidenceScore", s[1], "createdAt", v.get("createdAt")));
            if (in.get("versionNumber") != null && num(in, "versionNumber", 0) == num(v, "versionNumber", -1)) chosen = v;
        }
        if (in.get("versionNumber") != null && chosen == null) throw fail(404, "该版本不存在或不可见");
        Map<String, Object> v = new LinkedHashMap<>(chosen != null ? chosen : current(k));
        int[] s = scores(k, v);
        v.put("completenessScore", s[0]);
        v.put("evidenceScore", s[1]);
        Map<String, Object> current = current(k);
        return obj("record", obj("publicId", k.get("publicId"), "kind", k.get("kind"), "status", k.get("status"),
                        "ownerView", owner, "privilegedView", admin, "currentVersionNumber", current.get("versionNumber")),
                "version", v, "evidence", k.get("evidence"), "versions", refs, "corrections", k.get("corrections"),
                "boundary", BOUNDARY);
    }

    static Map<String, Object> requestSummary(Map<String, Object> r) {
        Map<String, Object> out = new LinkedHashMap<>(r);
        for (String k : List.of("quotes", "collaboration", "events", "buyerAccountId")) out.remove(k);
        out.put("buyerName", account(num(r, "buyerAccountId", 0)).get("name"));
        return out;
    }

    static Map<String, Object> quote(Map<String, Object> q, long viewer) {
        Map<String, Object> out = new LinkedHashMap<>(q);
        long supplier = num(q, "supplierAccountId", 0);
        out.put("supplierName", account(supplier).get("name"));
        out.put("viewerOwn", supplier == viewer);
        return out;
    }

    static Map<String, Object> collaboration(Map<String, Object> r, Map<String, Object> co, long viewer) {
        Map<String, Object> out = new LinkedHashMap<>(co);
        long supplier = num(find(list(r.get("quotes")), str(co, "quotePublicId"), "报价不存在"), "supplierAccountId", 0);
        out.put("buyerView", num(r, "buyerAccountId", 0) == viewer);
        out.put("supplierView", supplier == viewer);
        return out;
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, Object> account(long id) {
        Map<String, Object> a = accounts.get(id);
        if (a == null) throw fail(404, "账户不存在：" + id);
        return a;
    }

    static long parseId(String s) {
        try {
            long id = Long.parseLong(s);
            if (id > 0) return id;
        } catch (NumberFormatException ignored) { }
        throw fail(400, "账户编号必须为正整数");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> find(List<?> items, String publicId, String missing) {
        for (Object o : items) if (publicId.equals(((Map<String, Object>) o).get("publicId"))) return (Map<String, Object>) o;
        throw fail(404, missing);
    }

    static String next(String prefix) { return prefix + "-" + (++seq); }

    static String now() { return Instant.now().toString(); }

    static String text(byte[] b) { return new String(b, StandardCharsets.UTF_8); }

    static Map<String, Object> bodyObject(byte[] body) {
        try {
            return asMap(parse(text(body)));
        } catch (RuntimeException e) {
            throw fail(400, "请求体不是 JSON 对象");
        }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        if (o instanceof Map<?, ?> m) return (Map<String, Object>) m;
        throw fail(400, "需要 JSON 对象");
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o instanceof List<?> l ? (List<Object>) l : new ArrayList<>(); }

    static String str(Map<String, Object> m, String k) { return m.get(k) instanceof String s ? s : ""; }

    static long num(Map<String, Object> m, String k, long fallback) {
        return m.get(k) instanceof Number n ? n.longValue() : fallback;
    }

    static long id(Object o) { return o instanceof Number n ? n.longValue() : -1; }

    // Minimal JSON: objects keep key order; keys starting with "_" and null values are not written.
    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    static void write(StringBuilder b, Object v) {
        if (v == null) b.append("null");
        else if (v instanceof String s) quote(b, s);
        else if (v instanceof Map<?, ?> m) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (e.getValue() == null || e.getKey().toString().startsWith("_")) continue;
                if (!first) b.append(',');
                first = false;
                quote(b, e.getKey().toString());
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof Collection<?> c) {
            b.append('[');
            boolean first = true;
            for (Object o : c) {
                if (!first) b.append(',');
                first = false;
                write(b, o);
            }
            b.append(']');
        } else b.append(v);
    }

    static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }

    static Object parse(String s) {
        int[] at = {0};
        Object v = value(s, at);
        skip(s, at);
        if (at[0] != s.length()) throw new IllegalArgumentException("trailing data");
        return v;
    }

    static void skip(String s, int[] at) { while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++; }

    static Object value(String s, int[] at) {
        skip(s, at);
        if (at[0] >= s.length()) throw new IllegalArgumentException("unexpected end");
        char c = s.charAt(at[0]);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            at[0]++;
            skip(s, at);
            if (s.charAt(at[0]) == '}') { at[0]++; return m; }
            while (true) {
                skip(s, at);
                String key = (String) value(s, at);
                skip(s, at);
                expect(s, at, ':');
                m.put(key, value(s, at));
                skip(s, at);
                if (s.charAt(at[0]) == '}') { at[0]++; return m; }
                expect(s, at, ',');
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            at[0]++;
            skip(s, at);
            if (s.charAt(at[0]) == ']') { at[0]++; return l; }
            while (true) {
                l.add(value(s, at));
                skip(s, at);
                if (s.charAt(at[0]) == ']') { at[0]++; return l; }
                expect(s, at, ',');
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            at[0]++;
            while (true) {
                char ch = s.charAt(at[0]++);
                if (ch == '"') return b.toString();
                if (ch != '\\') { b.append(ch); continue; }
                char e = s.charAt(at[0]++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16)); at[0] += 4; }
                    default -> b.append(e);
                }
            }
        }
        for (String word : List.of("true", "false", "null"))
            if (s.startsWith(word, at[0])) {
                at[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        int start = at[0];
        while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) at[0]++;
        String n = s.substring(start, at[0]);
        if (n.isEmpty()) throw new IllegalArgumentException("unexpected character " + c);
        return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
    }

    static void expect(String s, int[] at, char c) {
        if (at[0] >= s.length() || s.charAt(at[0]) != c) throw new IllegalArgumentException("expected " + c);
        at[0]++;
    }
}
