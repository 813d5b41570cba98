// Stand-in for the SDK's game server, which can't be had here: a small HTTP server on this
// machine (JDK com.sun.net.httpserver) that answers the SDK's requests from the data file
// stubs/data/server.json and serves the files of a folder under /files/.
// Start: mvn -q compile exec:java -Dexec.args="[port] [data file] [files folder]"
package com.dorrevik.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class StandInServer {
    /** The client's signing rule: these fields in this order, then the salt. */
    private static final String[] CERT_SIGN_FIELDS = {"expireDate", "oaidVersion", "packageName", "timestamp"};
    private static final String SIGN_SALT = "YOUR_SIGN_SALT";

    private final HttpServer server;
    private final JsonObject data;
    private final File filesDir;
    /** Saved remarks, and the proof each account's pending verification expects, by user id. */
    private final Map<String, String> remarks = new HashMap<>();
    private final Map<String, String> remarkProofs = new HashMap<>();

    private StandInServer(int port, File dataFile, File filesDir) throws IOException {
        this.data = new Gson().fromJson(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/misc/checkOaidCert", this::checkOaidCert);
        server.createContext("/api/user/activate", this::activate);
        server.createContext("/files/", this::serveFile);
        server.createContext("/api/account/remark", this::editRemark);
        server.createContext("/api/account/remark/verify", this::remarkVerifyPage);
        server.start();
    }

    public static StandInServer start(int port, File dataFile, File filesDir) throws IOException {
        return new StandInServer(port, dataFile, filesDir);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/data/server.json");
        File filesDir = new File(args.length > 2 ? args[2] : "stubs/data/files");
        StandInServer s = start(port, dataFile, filesDir);
        System.out.println("stand-in server at " + s.url() + " (run with -Ddorrevik.server=" + s.url() + ")");
    }

    /** The address to give the SDK as dorrevik.server, ending in a slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers the cert held for the package, codec'd; a bad sign or unknown package gets no data. */
    private void checkOaidCert(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        JsonObject answer = new JsonObject();
        JsonObject cert = data.getAsJsonObject("oaidCerts").getAsJsonObject(String.valueOf(form.get("packageName")));
        if (!sign(CERT_SIGN_FIELDS, form).equals(form.get("sign"))) {
            answer.addProperty("code", 4001);
            answer.addProperty("msg", "bad sign");
        } else if (cert == null) {
            answer.addProperty("code", 4004);
            answer.addProperty("msg", "unknown package");
        } else {
            answer.addProperty("code", 2000);
            answer.addProperty("msg", "ok");
            answer.add("data", cert);
        }
        reply(exchange, 200, "text/plain", Base64.getEncoder().encode(answer.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** A known token and one of its codes: before the user's open time 3052, at or after it 2000. */
    private void activate(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        JsonObject answer = new JsonObject();
        JsonObject user = data.getAsJsonObject("activation").getAsJsonObject(String.valueOf(form.get("token")));
        if (user == null) {
            answer.addProperty("code", 4010);
            answer.addProperty("message", "登录已失效，请重新登录");
        } else if (!user.getAsJsonArray("codes").contains(new JsonPrimitive(String.valueOf(form.get("code"))))) {
            answer.addProperty("code", 3051);
            answer.addProperty("message", "激活码无效");
        } else if (System.currentTimeMillis() < user.get("openTime").getAsLong()) {
            answer.addProperty("code", 3052);
            answer.addProperty("message", "激活码已提交，请等待开服");
        } else {
            answer.addProperty("code", 2000);
            answer.addProperty("message", "激活成功");
        }
        replyJson(exchange, answer);
    }

    /**
     * Saves a remark of at most 24 characters when the account's verify policy (accountRemark in
     * the data file: none, captcha, geetest or action) is met; else issues that policy's challenge.
     */
    private synchronized void editRemark(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        JsonObject section = data.getAsJsonObject("accountRemark");
        String account = String.valueOf(form.get("user_id"));
        String remark = form.getOrDefault("remark", "");
        String policy = section.getAsJsonObject("verify").has(account)
                ? section.getAsJsonObject("verify").get(account).getAsString() : "none";
        String proof = form.get("captcha".equals(policy) ? "captcha"
                : "geetest".equals(policy) ? "geetest_validate" : "action_id");
        JsonObject answer = new JsonObject();
        if (remark.length() > 24) {
            answer.addProperty("code", 4002);
            answer.addProperty("message", "remark too long");
        } else if ("none".equals(policy) || proof != null && proof.equals(remarkProofs.get(account))) {
            remarkProofs.remove(account);
            remarks.put(account, remark);
            answer.addProperty("code", 2000);
            answer.addProperty("message", "ok");
        } else if ("captcha".equals(policy)) {
            JsonObject captcha = section.getAsJsonObject("captcha");
            remarkProofs.put(account, captcha.get("answer").getAsString());
            answer.addProperty("code", 2001);
            answer.addProperty("message", proof == null || proof.isEmpty() ? "请输入图中的数字" : "验证码错误，请重新输入");
            answer.addProperty("verifyType", 1);
            answer.addProperty("verifyUrl", url() + "files/" + captcha.get("image").getAsString());
        } else if ("geetest".equals(policy)) {
            String challenge = md5(UUID.randomUUID().toString());
            remarkProofs.put(account, md5(challenge));
            JsonObject gt = new JsonObject();
            gt.addProperty("gt", section.get("gt").getAsString());
            gt.addProperty("challenge", challenge);
            gt.addProperty("newCaptcha", 1);
            answer.addProperty("code", 2001);
            answer.addProperty("verifyType", 2);
            answer.add("gtVerify", gt);
        } else {
            String actionId = UUID.randomUUID().toString();
            remarkProofs.put(account, actionId);
            answer.addProperty("code", 2056);
            answer.addProperty("verifyUrl", url() + "api/account/remark/verify?action_id=" + actionId);
            answer.addProperty("verifyTitle", "安全验证");
            answer.addProperty("verifyTip", "修改备注前请先完成验证");
            answer.addProperty("verifyMode", 1);
        }
        replyJson(exchange, answer);
    }

    /** The action-verify page: its buttons report to the SDK's JavaScript object. */
    private void remarkVerifyPage(HttpExchange exchange) throws IOException {
        String actionId = readForm(exchange).getOrDefault("action_id", "").replaceAll("[^0-9a-f-]", "");
        String page = "<html><body><p>点击“通过”完成验证</p>"
                + "<button onclick=\"DorrevikVerify.onResult(200, '" + actionId + "', 'verified=1')\">通过</button>"
                + "<button onclick=\"DorrevikVerify.onResult(400, '', '')\">取消</button></body></html>";
        reply(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(filesDir, name);
        if (name.contains("..") || !file.isFile()) {
            reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        reply(exchange, 200, name.endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    /** Each field as key=value (a missing one as key=) cut at 100 chars, joined by &, salted, MD5. */
    static String sign(String[] fields, Map<String, String> form) {
        StringBuilder joined = new StringBuilder();
        for (String key : fields) {
            String value = key + "=" + form.getOrDefault(key, "");
            if (joined.length() > 0) {
                joined.append('&');
            }
            joined.append(value.length() > 100 ? value.substring(0, 100) : value);
        }
        return md5(joined + SIGN_SALT);
    }

    /** Lowercase hex; the Geetest stand-in derives its validate with it, as editRemark expects. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The query's and the url-encoded body's fields. */
    static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        parseInto(form, exchange.getRequestURI().getRawQuery());
        parseInto(form, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        return form;
    }

    private static void parseInto(Map<String, String> form, String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void replyJson(HttpExchange exchange, JsonObject answer) throws IOException {
        reply(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
