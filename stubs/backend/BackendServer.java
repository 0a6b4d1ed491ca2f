/*
 * Stand-in for the app's backend (all HTTP under base_url), which can't be had here: a small server on
 * the JDK's com.sun.net.httpserver with only what the app calls, serving the data folder it is started
 * with (JSON records it reads, files to download) and logging each request.
 *
 *   java -cp target/classes:<gson jar> backend.BackendServer stubs/backend/data [port]
 */
package backend;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BackendServer implements HttpHandler {
    private static final String[] VERSION_FIELDS = {"Version", "IsValid", "Remark", "FileSize", "FilePath", "IsMustUpdate"};
    private static final String[] WECHAT_FIELDS = {"appid", "partnerid", "prepayid", "noncestr", "timestamp", "sign"};
    private static final String ALIPAY = "1";

    private final File dataDir;
    private final HttpServer server;
    private final List<Map<String, String>> logins = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<String> orders = Collections.synchronizedList(new ArrayList<String>());

    public BackendServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        server.start();
        System.out.println("backend stand-in on port " + server.server.getAddress().getPort() + ", data " + args[0]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public File dataDir() {
        return dataDir;
    }

    /** The SendToken calls: QRCodeValue and Token of each. */
    public List<Map<String, String>> logins() {
        return logins;
    }

    /** The bodies of the OrderPay calls that carried a token. */
    public List<String> orders() {
        return orders;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        System.out.println("backend: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            if (path.equals("/MobileApp/AppBanner/GetPics")) {
                answer(exchange, 200, matching(records("banners.json"), query).toString());
            } else if (path.equals("/MobileApp/AppVersion/GetNewVersion")) {
                answer(exchange, 200, newest(matching(records("versions.json"), query)).toString());
            } else if (path.equals("/Scrum/Product/CheckUpdate")) {
                JsonObject body = JsonParser.parseString(body(exchange)).getAsJsonObject();
                Map<String, String> product = new LinkedHashMap<>();
                product.put("Product", body.get("Product").getAsString());
                product.put("Platform", body.get("Platform").getAsString());
                answer(exchange, 200, newest(matching(records("versions.json"), product)).toString());
            } else if (path.equals("/Member/Index/SendToken")) {
                Map<String, String> login = new LinkedHashMap<>();
                login.put("QRCodeValue", query.get("QRCodeValue"));
                login.put("Token", query.get("Token"));
                logins.add(login);
                answer(exchange, 200, "{\"Success\":true}");
            } else if (path.equals("/Resource/OrderExt/OrderPay")) {
                orderPay(exchange);
            } else {
                file(exchange, path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer(exchange, 400, "{\"Message\":\"" + e.getMessage() + "\"}");
        }
    }

    private void orderPay(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("token");
        if (token == null || token.isEmpty()) {
            answer(exchange, 401, "{\"Message\":\"Authorization has been denied for this request.\"}");
            return;
        }
        String body = body(exchange);
        orders.add(body);
        JsonObject order = JsonParser.parseString(body).getAsJsonObject();
        JsonObject merchant = JsonParser.parseString(read("merchant.json")).getAsJsonObject();
        String orderNo = text(order, "OrderNo");
        if (ALIPAY.equals(text(order, "PaymentType"))) {
            String orderString = "app_id=" + text(merchant, "AlipayAppId") + "&out_trade_no=" + orderNo
                    + "&total_amount=" + text(order, "OrderAmount") + "&subject=" + text(order, "Subject");
            answer(exchange, 200, new GsonBuilder().disableHtmlEscaping().create().toJson(orderString + "&sign=" + sha1(orderString)));
        } else {
            JsonObject pay = new JsonObject();
            pay.addProperty("appid", text(merchant, "WechatAppId"));
            pay.addProperty("partnerid", text(merchant, "WechatPartnerId"));
            pay.addProperty("prepayid", "wx" + orderNo + System.currentTimeMillis());
            pay.addProperty("noncestr", UUID.randomUUID().toString().replace("-", ""));
            pay.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            StringBuilder signed = new StringBuilder();
            for (int i = 0; i < WECHAT_FIELDS.length - 1; i++) {
                signed.append(WECHAT_FIELDS[i]).append('=').append(pay.get(WECHAT_FIELDS[i]).getAsString()).append('&');
            }
            pay.addProperty("sign", sha1(signed.toString()));
            answer(exchange, 200, pay.toString());
        }
    }

    private void file(HttpExchange exchange, String path) throws IOException {
        File file = new File(dataDir, URLDecoder.decode(path, "UTF-8")).getCanonicalFile();
        if (!file.getPath().startsWith(dataDir.getCanonicalPath()) || !file.isFile()) {
            answer(exchange, 404, "Not Found");
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /** The records whose fields equal every given parameter (names compared without case). */
    private static JsonArray matching(JsonArray records, Map<String, String> params) {
        JsonArray result = new JsonArray();
        for (JsonElement element : records) {
            JsonObject record = element.getAsJsonObject();
            boolean match = true;
            for (Map.Entry<String, String> param : params.entrySet()) {
                match &= param.getValue().equalsIgnoreCase(text(record, param.getKey()));
            }
            if (match) {
                result.add(record);
            }
        }
        return result;
    }

    /** The record with the highest dotted Version, with Version's fields only; {} when there is none. */
    private static JsonObject newest(JsonArray records) {
        JsonObject newest = null;
        for (JsonElement element : records) {
            JsonObject record = element.getAsJsonObject();
            if (newest == null || compare(text(record, "Version"), text(newest, "Version")) > 0) {
                newest = record;
            }
        }
        JsonObject version = new JsonObject();
        for (String field : VERSION_FIELDS) {
            if (newest != null && newest.has(field)) {
                version.add(field, newest.get(field));
            }
        }
        return version;
    }

    private static int compare(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? Integer.parseInt(left[i]) : 0;
            int r = i < right.length ? Integer.parseInt(right[i]) : 0;
            if (l != r) {
                return l - r;
            }
        }
        return 0;
    }

    /** A field's text, its name compared without case; "" when absent. */
    private static String text(JsonObject record, String name) {
        for (Map.Entry<String, JsonElement> field : record.entrySet()) {
            if (field.getKey().equalsIgnoreCase(name) && !field.getValue().isJsonNull()) {
                JsonElement value = field.getValue();
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                    double number = value.getAsDouble();
                    return number == Math.rint(number) ? String.valueOf((long) number) : String.valueOf(number);
                }
                return value.getAsString();
            }
        }
        return "";
    }

    private JsonArray records(String name) throws IOException {
        return JsonParser.parseString(read(name)).getAsJsonArray();
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int index = pair.indexOf('=');
                if (index > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static String body(HttpExchange exchange) throws IOException {
        StringBuilder body = new StringBuilder();
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[1024];
            for (int n; (n = reader.read(buffer)) != -1; ) {
                body.append(buffer, 0, n);
            }
        }
        return body.toString();
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
