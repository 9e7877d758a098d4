// Stand-in for the app's backend: a small HTTP server (JDK HttpServer + Gson) that answers the app's
// paths, whatever the host, from state in memory and seed.json.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Server {
    public static final String LOGIN_FIRST = "请先登录";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final SecureRandom RANDOM = new SecureRandom();

    /** A route: gets the parsed request, returns result(..), error(..), a Reply, or null for "not found". */
    public interface Handler { Object handle(Request r) throws Exception; }

    public static class User {
        public String id, mobile, password, nickname, avatar, gender, isEnterprise, registrationId;
    }

    public static class Request {
        public String path, query, rest = ""; // rest: what follows a prefix route, e.g. the page
        public String body = ""; // the raw request body (repeated form fields keep only their last value in params)
        public Headers headers;
        public final Map<String, String> params = new LinkedHashMap<>(); // query, form and multipart text fields
        public final Map<String, String> files = new LinkedHashMap<>();  // multipart file field -> "/uploads/<n>.jpg"
        public String param(String name) { return params.get(name); }
        public String header(String name) { return headers.getFirst(name); }
    }

    /** Thrown by a handler to answer {"error":{"message":..,"type":..}}. */
    public static class Fail extends RuntimeException {
        final String type;
        public Fail(String message, String type) { super(message); this.type = type; }
    }

    /** A reply as it goes out: status, content type and bytes. */
    public static class Reply {
        final int status; final String type; final byte[] body;
        public Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    // State; handlers run one at a time under this object's lock, and tests may read it under the same lock.
    public final JsonObject seed = loadSeed();
    public final List<User> users = list("users", User.class);
    public final Map<String, User> tokens = new HashMap<>();
    public final Map<String, String> smsCodes = new HashMap<>();
    public final Map<String, byte[]> uploads = new HashMap<>();
    public final List<Map<String, Object>> feedback = new ArrayList<>(); // userId, description, issueType, image1 (upload path)
    final List<CarRoutes.Car> cars = new ArrayList<>(); // every user's, oldest first
    int carIds; // the last carId handed out
    public final List<OrderRoutes.WashOrder> washOrders = list("washOrders", OrderRoutes.WashOrder.class);
    public final List<OrderRoutes.RepairOrder> repairOrders = list("repairOrders", OrderRoutes.RepairOrder.class);
    public final List<Map<String, Object>> coupons = list("coupons", Map.class); // every user's, seed coupons first
    final List<Map<String, Object>> washStaff = list("washStaff", Map.class), washServices = list("washServices", Map.class);
    final List<RepairRoutes.Shop> shops = list("shops", RepairRoutes.Shop.class);
    final List<RepairRoutes.Mechanic> mechanics = list("mechanics", RepairRoutes.Mechanic.class);
    final List<RepairRoutes.Label> labels = list("labels", RepairRoutes.Label.class);
    final List<RepairRoutes.MechanicReview> mechanicReviews = list("mechanicReviews", RepairRoutes.MechanicReview.class);
    final List<RepairRoutes.ShopReview> shopReviews = list("shopReviews", RepairRoutes.ShopReview.class);
    final Map<String, Handler> routes = new HashMap<>();
    private HttpServer http;
    private ExecutorService pool;

    Server() {
        on("/uploads/", r -> {
            byte[] b = uploads.get(r.path);
            String type = URLConnection.guessContentTypeFromName(r.path);
            return b == null ? null : new Reply(200, type != null ? type : "application/octet-stream", b);
        });
        on("/api/2.0/push-init", r -> {
            User u = user(r);
            if (u != null) u.registrationId = r.param("registrationId");
            return result("ok");
        });
        AccountRoutes.register(this);
        IndexRoutes.register(this);
        CarRoutes.register(this);
        OrderRoutes.register(this);
        RepairRoutes.register(this);
        WashRoutes.register(this);
    }

    /** Registers a handler for an exact path, or for every path under it when it ends with "/". */
    void on(String path, Handler h) { routes.put(path, h); }

    public static Server start(int port) {
        try {
            Server s = new Server();
            s.http = HttpServer.create(new InetSocketAddress(port), 0);
            s.http.createContext("/", s::serve);
            s.pool = Executors.newFixedThreadPool(8);
            s.http.setExecutor(s.pool);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        Server s = start(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("server.port", "8080")));
        System.out.println("Backend stand-in listening on port " + s.port());
        Thread.currentThread().join();
    }

    // ---- helpers for handlers ----

    public static Map<String, Object> result(Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", value);
        return m;
    }

    public static Map<String, Object> error(String message, String type) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", map("message", message, "type", type));
        return m;
    }

    /** An ordered map from key, value pairs; numbers and booleans become strings, as the app reads them. */
    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            m.put((String) kv[i], v instanceof Number || v instanceof Boolean ? String.valueOf(v) : v);
        }
        return m;
    }

    /** One page (from 1; anything else counts as 1) of size rows: {"pageCount": .., key: [row(..), ..]}. */
    static <T> Map<String, Object> page(List<T> all, String page, int size, String key, Function<T, Object> row) {
        int p = String.valueOf(page).matches("[1-9][0-9]{0,5}") ? Integer.parseInt(page) : 1;
        List<Object> rows = new ArrayList<>();
        for (int i = (p - 1) * size; i < Math.min(all.size(), p * size); i++) rows.add(row.apply(all.get(i)));
        return map("pageCount", (all.size() + size - 1) / size, key, rows);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    /** A placeholder picture: a square PNG in a colour taken from the name. */
    public static Reply square(String name, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Reply(200, "image/png", out.toByteArray());
    }

    /** The user that the x-token header names, or null. */
    public synchronized User user(Request r) {
        String t = r.header("x-token");
        return t == null ? null : tokens.get(t);
    }

    /** The user that the x-token header names; without one the reply is the error "请先登录". */
    public User login(Request r) {
        User u = user(r);
        if (u == null) throw new Fail(LOGIN_FIRST, "NotLoggedIn");
        return u;
    }

    /** A new random token for the user (one per login). */
    public synchronized String token(User u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u);
        return t;
    }

    public synchronized User userByMobile(String mobile) {
        for (User u : users) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    /** The SMS gateway stand-in: a new 6-digit code for the phone, kept in smsCodes and written to the log. */
    public synchronized String smsCode(String mobile) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("SMS code for " + mobile + ": " + code);
        return code;
    }

    // ---- plumbing ----

    void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request r = parse(ex);
            Object out;
            synchronized (this) { out = route(r); }
            reply = out == null ? json(404, error("Not found: " + r.path, "NotFound"))
                    : out instanceof Reply ? (Reply) out : json(200, out);
        } catch (Fail f) {
            reply = json(200, error(f.getMessage(), f.type));
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, error(String.valueOf(e), "ServerError"));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        ex.getResponseBody().write(reply.body);
        ex.close();
    }

    static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(UTF_8));
    }

    Object route(Request r) throws Exception {
        Handler h = routes.get(r.path);
        if (h == null) {
            String best = null;
            for (String p : routes.keySet())
                if (p.endsWith("/") && r.path.startsWith(p) && (best == null || p.length() > best.length())) best = p;
            if (best == null) return null;
            h = routes.get(best);
            r.rest = r.path.substring(best.length());
        }
        return h.handle(r);
    }

    Request parse(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.path = ex.getRequestURI().getPath();
        r.query = ex.getRequestURI().getRawQuery();
        r.headers = ex.getRequestHeaders();
        byte[] body = ex.getRequestBody().readAllBytes();
        r.body = new String(body, UTF_8);
        form(r.query, r.params);
        String type = String.valueOf(r.header("Content-Type"));
        if (type.startsWith("multipart/form-data"))
            multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
        else if (type.contains("urlencoded"))
            form(new String(body, UTF_8), r.params);
        return r;
    }

    static void form(String s, Map<String, String> into) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    void multipart(byte[] body, String boundary, Request r) {
        byte[] b = new byte[body.length + 2]; // a leading CRLF makes the first delimiter look like the others
        b[0] = '\r'; b[1] = '\n';
        System.arraycopy(body, 0, b, 2, body.length);
        byte[] delim = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0 && pos + delim.length + 2 <= b.length && b[pos + delim.length] != '-') {
            int start = pos + delim.length + 2;
            int end = indexOf(b, delim, start);
            int split = indexOf(b, "\r\n\r\n".getBytes(ISO_8859_1), start);
            if (end < 0 || split < 0 || split > end) break;
            String head = new String(b, start, split - start, UTF_8);
            byte[] data = Arrays.copyOfRange(b, split + 4, end);
            String name = attr(head, "name"), file = attr(head, "filename");
            if (file == null) r.params.put(name, new String(data, UTF_8));
            else r.files.put(name, store(data, file));
            pos = end;
        }
    }

    static String attr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = from; i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Keeps an uploaded file and returns the path it is served under, e.g. "/uploads/3.jpg". */
    synchronized String store(byte[] data, String fileName) {
        String ext = fileName.matches(".*\\.[A-Za-z0-9]{1,5}") ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : ".jpg";
        String path = "/uploads/" + (uploads.size() + 1) + ext;
        uploads.put(path, data);
        return path;
    }

    /** The seed's list under the key, as objects of the type. */
    <T> T list(String key, Type type) {
        return GSON.fromJson(seed.get(key), TypeToken.getParameterized(ArrayList.class, type).getType());
    }

    static JsonObject loadSeed() {
        try {
            InputStream in = Server.class.getResourceAsStream("/server/seed.json");
            if (in == null) in = new FileInputStream("stubs/server/seed.json");
            try (Reader rd = new InputStreamReader(in, UTF_8)) {
                return JsonParser.parseReader(rd).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
