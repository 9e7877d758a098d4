// Backend replacement: the repair endpoints (see Server.java): recommended mechanics and their
// albums, mechanic lists by district, details, labels and reviews, repair time slots and orders,
// repair shops, their photos and reviews. Mechanics, shops, albums and districts come from the
// seed's "repair" entry; labels and reviews are kept per server. Booked repairs go to OrderRoutes'
// repair orders, for the users' cars that CarRoutes holds; evaluated orders count as mechanic reviews.
package server;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;


import static java.nio.charset.StandardCharsets.UTF_8;

public final class RepairRoutes {
    static final int PAGE = 3;
    static final String IMAGE_HOST = "http://p.carservice.example";
    static final String PAGE_HOST = "http://carservice.example";

    static class Shop {
        String shopId, shopName, district, locationX, locationY, phone, openingTime, address, image;
        List<String> serviceProvide, photos;
    }

    static class Mechanic {
        String mechanicId, recommendId, name, v, shopId, level, price, experience, honors, oneSentence, avatar;
        List<String> album;
    }

    static class Label {
        String labelId, mechanicId, labelName, supportCount, createTime;
    }

    static class MechanicReview {
        String mechanicId, rate, evaluation, evaluateTime;
        Map<String, String> user;
    }

    static class ShopReview {
        String shopId, abilityRate, serviceRate, environmentRate, comment, createTime;
        Map<String, String> user;
    }

    /** What one server holds for this area. */
    static class State {
        final Server server;
        final JsonObject seed;
        final List<Shop> shops;
        final List<Mechanic> mechanics;
        final List<Label> labels;
        final List<MechanicReview> mechanicReviews;
        final List<ShopReview> shopReviews;

        State(Server server) {
            this.server = server;
            seed = server.seed.getAsJsonObject("repair");
            shops = list(seed, "shops", Shop.class);
            mechanics = list(seed, "mechanics", Mechanic.class);
            labels = list(seed, "labels", Label.class);
            mechanicReviews = list(seed, "mechanicReviews", MechanicReview.class);
            shopReviews = list(seed, "shopReviews", ShopReview.class);
        }

        static <T> List<T> list(JsonObject seed, String key, Class<T> type) {
            return Server.GSON.fromJson(seed.get(key), TypeToken.getParameterized(ArrayList.class, type).getType());
        }
    }

    private static final Map<Server, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private RepairRoutes() {
    }

    static State state(Server s) {
        return STATES.get(s);
    }

    static void register(Server s) {
        State st = new State(s);
        STATES.put(s, st);
        s.on("/repair-img/", r -> Server.square(r.rest, 48));
        s.on("/repair-page/", r -> new Server.Reply(200, "text/html; charset=utf-8",
                ("<html><body><h1>" + r.rest + "</h1></body></html>").getBytes(UTF_8)));
        s.on("/api/3.0/mechanic-recommend-banners", r -> Server.result(Server.map("banners",
                Server.GSON.fromJson(st.seed.get("banners"), List.class))));
        s.on("/api/3.0/mechanic-recommend", r -> {
            List<Mechanic> found = new ArrayList<>();
            for (Mechanic m : inCity(st, r.param("city"))) if (m.recommendId != null) found.add(m);
            sortByDistance(st, found, r);
            List<Object> rows = new ArrayList<>();
            for (Mechanic m : page(found, r.param("page"))) {
                Map<String, Object> row = Server.map("mechanicId", m.mechanicId, "recommendId", m.recommendId,
                        "name", m.name, "v", m.v, "shopName", shop(st, m).shopName, "level", m.level,
                        "experience", m.experience, "goodrate", goodrate(st, m.mechanicId), "honors", m.honors,
                        "oneSentence", m.oneSentence, "distance", distance(st, m, r), "avatar", m.avatar,
                        "url", PAGE_HOST + "/repair-page/" + m.mechanicId);
                rows.add(row);
            }
            return Server.result(Server.map("pageCount", pageCount(found), "mechanics", rows));
        });
        s.on("/api/3.0/mechanic-recommend-album", r -> {
            for (Mechanic m : st.mechanics) {
                if (m.recommendId != null && m.recommendId.equals(r.param("id"))) {
                    List<Object> photos = new ArrayList<>();
                    if (m.album != null) for (String p : m.album) photos.add(Server.map("photo", p));
                    return Server.result(Server.map("photos", photos));
                }
            }
            throw new Server.Fail("相册不存在", "NotFound");
        });
        s.on("/api/3.0/dictionary-districts", r ->
                Server.result(Server.map("districts", districts(st, r.param("city")))));
        s.on("/api/3.0/mechanic-list", r -> {
            List<Mechanic> found = new ArrayList<>();
            for (Mechanic m : inCity(st, r.param("city"))) {
                if (r.param("district") == null || r.param("district").equals(shop(st, m).district)) found.add(m);
            }
            if ("200".equals(r.param("sort"))) {
                found.sort(Comparator.comparingInt((Mechanic m) -> -goodPercent(st, m.mechanicId)));
            } else {
                sortByDistance(st, found, r);
            }
            List<Object> rows = new ArrayList<>();
            for (Mechanic m : page(found, r.param("page"))) {
                rows.add(Server.map("mechanicId", m.mechanicId, "name", m.name, "v", m.v,
                        "shopName", shop(st, m).shopName, "level", m.level, "experience", m.experience,
                        "goodrate", goodrate(st, m.mechanicId), "area", shop(st, m).district,
                        "distance", distance(st, m, r), "avatar", m.avatar));
            }
            return Server.result(Server.map("pageCount", pageCount(found), "mechanics", rows));
        });
        s.on("/api/3.0/mechanic-detail", r -> {
            Mechanic m = mechanic(st, r.param("mechanicId"));
            Shop shop = shop(st, m);
            int[] counts = reviewCounts(st, m.mechanicId);
            return Server.result(Server.map("mechanic", Server.map("mechanicId", m.mechanicId,
                    "name", m.name, "v", m.v, "level", m.level, "shopName", shop.shopName,
                    "goodrate", goodrate(st, m.mechanicId), "experience", m.experience,
                    "goodrateHigh", counts[0], "goodrateNormal", counts[1], "goodrateLow", counts[2],
                    "price", m.price, "area", shop.district, "distance", distance(st, m, r),
                    "shopId", shop.shopId, "shopPhone", shop.phone,
                    "locationX", shop.locationX, "locationY", shop.locationY,
                    "labels", labels(st, m.mechanicId), "avatar", m.avatar)));
        });
        s.on("/api/3.0/mechanic-label-list", r ->
                Server.result(Server.map("labels", labels(st, mechanic(st, r.param("mechanicId")).mechanicId))));
        s.on("/api/3.0/mechanic-label-insert", r -> {
            s.login(r);
            Mechanic m = mechanic(st, r.param("mechanicId"));
            String name = r.param("label") == null ? "" : r.param("label").trim();
            if (name.isEmpty()) throw new Server.Fail("请填写标签", "InvalidParameter");
            for (Label l : labels(st, m.mechanicId)) {
                if (l.labelName.equals(name)) throw new Server.Fail("该标签已存在", "Duplicate");
            }
            Label l = new Label();
            l.labelId = "l" + (st.labels.size() + 1);
            l.mechanicId = m.mechanicId;
            l.labelName = name;
            l.supportCount = "0";
            l.createTime = now();
            st.labels.add(l);
            return Server.result(Server.map("label", l));
        });
        s.on("/api/3.0/mechanic-label-increase", r -> {
            s.login(r);
            for (Label l : st.labels) {
                if (l.labelId.equals(r.param("labelId"))) {
                    l.supportCount = String.valueOf(Integer.parseInt(l.supportCount) + 1);
                    return Server.result(Server.map("label", l));
                }
            }
            throw new Server.Fail("标签不存在", "NotFound");
        });
        s.on("/api/3.0/fix-order-evaluation-list", r -> {
            Mechanic m = mechanic(st, r.param("mechanicId"));
            List<Map<String, Object>> found = new ArrayList<>();
            for (MechanicReview e : reviews(st, m.mechanicId)) {
                if (e.rate.equals(r.param("rate"))) {
                    found.add(Server.map("evaluation", e.evaluation, "evaluateTime", e.evaluateTime, "user", e.user));
                }
            }
            found.sort(Comparator.comparing((Map<String, Object> e) -> (String) e.get("evaluateTime")).reversed());
            return Server.result(Server.map("pageCount", pageCount(found), "list", page(found, r.param("page"))));
        });
        s.on("/api/3.0/fix-time-list", r -> {
            s.login(r);
            List<Object> slots = new ArrayList<>();
            for (Object t : Server.GSON.fromJson(st.seed.get("fixTimes"), List.class)) slots.add(List.of(t, t));
            return Server.result(Server.map("orderTime", slots));
        });
        s.on("/api/3.0/fix-order-insert", r -> fixOrderInsert(s, st, r));
        s.on("/api/3.0/repair-shop-detail", r -> {
            Shop shop = shop(st, r.param("shopId"));
            List<ShopReview> found = shopReviews(st, shop.shopId);
            return Server.result(Server.map("repairShop", Server.map("shopId", shop.shopId,
                    "shopName", shop.shopName, "openingTime", shop.openingTime, "phone", shop.phone,
                    "address", shop.address, "locationX", shop.locationX, "locationY", shop.locationY,
                    "abilityRate", average(found, "ability"), "serviceRate", average(found, "service"),
                    "environmentRate", average(found, "environment"), "image", shop.image,
                    "serviceProvide", shop.serviceProvide)));
        });
        s.on("/api/3.0/repair-shop-photo-list", r -> {
            List<Object> photos = new ArrayList<>();
            for (String p : shop(st, r.param("shopId")).photos) photos.add(Server.map("photo", p));
            return Server.result(Server.map("photos", photos));
        });
        s.on("/api/3.0/repair-shop-evaluation-list", r -> {
            List<ShopReview> found = shopReviews(st, shop(st, r.param("shopId")).shopId);
            found.sort(Comparator.comparing((ShopReview e) -> e.createTime).reversed());
            return Server.result(Server.map("pageCount", pageCount(found), "rowCount", found.size(),
                    "list", page(found, r.param("page"))));
        });
        s.on("/api/3.0/repair-shop-evaluate", r -> {
            Server.User u = s.login(r);
            ShopReview e = new ShopReview();
            e.shopId = shop(st, r.param("shopId")).shopId;
            e.abilityRate = stars(r.param("abilityRate"));
            e.serviceRate = stars(r.param("serviceRate"));
            e.environmentRate = stars(r.param("environmentRate"));
            e.comment = r.param("comment") == null ? "" : r.param("comment").trim();
            if (e.comment.isEmpty()) throw new Server.Fail("请填写评论内容", "InvalidParameter");
            e.createTime = now();
            e.user = user(u);
            st.shopReviews.add(e);
            return Server.result(Server.map("evaluationId", st.shopReviews.size()));
        });
    }

    /** Stores a repair order of the user's car with the mechanic at the time, for the fault. */
    static Object fixOrderInsert(Server s, State st, Server.Request r) {
        Server.User u = s.login(r);
        Map<String, Object> car = null;
        for (Map<String, Object> c : CarRoutes.cars(s, u)) if (c.get("carId").equals(r.param("carId"))) car = c;
        if (car == null) throw new Server.Fail("请选择您的车辆", "InvalidParameter");
        Mechanic m = mechanic(st, r.param("mechanicId"));
        String problem = r.param("problem") == null ? "" : r.param("problem").trim();
        if (problem.isEmpty()) throw new Server.Fail("请填写您的爱车出现的状况", "InvalidParameter");
        Date time;
        try {
            time = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(String.valueOf(r.param("orderTime")));
        } catch (ParseException e) {
            throw new Server.Fail("预约时间格式有误", "InvalidParameter");
        }
        if (time.before(new Date())) throw new Server.Fail("预约时间已过,请重新选择", "InvalidParameter");
        List<OrderRoutes.RepairOrder> orders = OrderRoutes.repairOrders(s);
        OrderRoutes.RepairOrder o = new OrderRoutes.RepairOrder();
        long id = 1;
        for (OrderRoutes.RepairOrder e : orders) id = Math.max(id, Long.parseLong(e.orderId) + 1);
        o.orderId = String.valueOf(id);
        o.sn = "WX" + new SimpleDateFormat("yyyy").format(new Date()) + o.orderId;
        o.userId = u.id;
        o.mobile = u.mobile;
        o.orderState = "10";
        o.createTime = OrderRoutes.now();
        o.orderTime = r.param("orderTime");
        o.problem = problem;
        o.discountRate = st.seed.get("discountRate").getAsString();
        o.car = OrderRoutes.strings("number", (String) car.get("number"), "brand", (String) car.get("brand"),
                "model", (String) car.get("model"));
        o.mechanic = OrderRoutes.strings("mechanicId", m.mechanicId, "name", m.name, "v", m.v, "level", m.level,
                "price", m.price, "goodrateHighPercent", goodrate(st, m.mechanicId), "experience", m.experience,
                "avatar", m.avatar, "shopName", shop(st, m).shopName);
        orders.add(o);
        return Server.result(Server.map("orderId", o.orderId, "sn", o.sn));
    }

    // ---- lookups and figures ----

    static List<String> districts(State st, String city) {
        JsonObject all = st.seed.getAsJsonObject("districts");
        if (city == null || !all.has(city)) throw new Server.Fail("暂不支持该城市", "NotFound");
        return Server.GSON.fromJson(all.get(city), new TypeToken<List<String>>() { }.getType());
    }

    static List<Mechanic> inCity(State st, String city) {
        List<String> districts = districts(st, city);
        List<Mechanic> found = new ArrayList<>();
        for (Mechanic m : st.mechanics) if (districts.contains(shop(st, m).district)) found.add(m);
        return found;
    }

    static Mechanic mechanic(State st, String id) {
        for (Mechanic m : st.mechanics) if (m.mechanicId.equals(id)) return m;
        throw new Server.Fail("技师不存在", "NotFound");
    }

    static Shop shop(State st, Mechanic m) {
        return shop(st, m.shopId);
    }

    static Shop shop(State st, String id) {
        for (Shop shop : st.shops) if (shop.shopId.equals(id)) return shop;
        throw new Server.Fail("店铺不存在", "NotFound");
    }

    static List<Label> labels(State st, String mechanicId) {
        List<Label> found = new ArrayList<>();
        for (Label l : st.labels) if (l.mechanicId.equals(mechanicId)) found.add(l);
        return found;
    }

    /** The mechanic's reviews: the seed's and those of his evaluated repair orders. */
    static List<MechanicReview> reviews(State st, String mechanicId) {
        List<MechanicReview> found = new ArrayList<>();
        for (MechanicReview e : st.mechanicReviews) if (e.mechanicId.equals(mechanicId)) found.add(e);
        for (OrderRoutes.RepairOrder o : OrderRoutes.repairOrders(st.server)) {
            if (mechanicId.equals(o.mechanic.get("mechanicId")) && !o.evaluateTime.isEmpty()) {
                MechanicReview e = new MechanicReview();
                e.mechanicId = mechanicId;
                e.rate = o.rate;
                e.evaluation = o.evaluation;
                e.evaluateTime = o.evaluateTime;
                for (Server.User u : st.server.users) if (u.id.equals(o.userId)) e.user = user(u);
                found.add(e);
            }
        }
        return found;
    }

    /** Counts of good ("30"), middling ("20") and bad ("10") reviews. */
    static int[] reviewCounts(State st, String mechanicId) {
        int[] counts = new int[3];
        for (MechanicReview e : reviews(st, mechanicId)) {
            counts["30".equals(e.rate) ? 0 : "20".equals(e.rate) ? 1 : 2]++;
        }
        return counts;
    }

    static int goodPercent(State st, String mechanicId) {
        int[] c = reviewCounts(st, mechanicId);
        int all = c[0] + c[1] + c[2];
        return all == 0 ? 0 : Math.round(c[0] * 100f / all);
    }

    static String goodrate(State st, String mechanicId) {
        return goodPercent(st, mechanicId) + "%";
    }

    static List<ShopReview> shopReviews(State st, String shopId) {
        List<ShopReview> found = new ArrayList<>();
        for (ShopReview e : st.shopReviews) if (e.shopId.equals(shopId)) found.add(e);
        return found;
    }

    /** The mean of one rating over the reviews, with one decimal ("0.0" with none). */
    static String average(List<ShopReview> reviews, String which) {
        double sum = 0;
        for (ShopReview e : reviews) {
            sum += Integer.parseInt("ability".equals(which) ? e.abilityRate
                    : "service".equals(which) ? e.serviceRate : e.environmentRate);
        }
        return String.format(Locale.ROOT, "%.1f", reviews.isEmpty() ? 0 : sum / reviews.size());
    }

    static String stars(String value) {
        try {
            int n = Integer.parseInt(String.valueOf(value));
            if (n >= 1 && n <= 5) return String.valueOf(n);
        } catch (NumberFormatException e) {
            // fall through
        }
        throw new Server.Fail("请为商家评分", "InvalidParameter");
    }

    static Map<String, String> user(Server.User u) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("nickname", u.nickname);
        m.put("avatar", u.avatar == null || u.avatar.isEmpty() ? null : u.avatar);
        return m;
    }

    /** Metres from the request's point (locationX longitude, locationY latitude) to the shop, or -1. */
    static double metres(State st, Mechanic m, Server.Request r) {
        try {
            double lng = Double.parseDouble(r.param("locationX")), lat = Double.parseDouble(r.param("locationY"));
            Shop shop = shop(st, m);
            double lat2 = Double.parseDouble(shop.locationY), lng2 = Double.parseDouble(shop.locationX);
            double dLat = Math.toRadians(lat2 - lat), dLng = Math.toRadians(lng2 - lng);
            double h = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
            return 2 * 6371000 * Math.asin(Math.sqrt(h));
        } catch (NullPointerException | NumberFormatException e) {
            return -1;
        }
    }

    /** "850m" or "1.2km" from the request's point, or null without one. */
    static String distance(State st, Mechanic m, Server.Request r) {
        double d = metres(st, m, r);
        return d < 0 ? null : d < 1000 ? Math.round(d) + "m" : String.format(Locale.ROOT, "%.1fkm", d / 1000);
    }

    static void sortByDistance(State st, List<Mechanic> list, Server.Request r) {
        list.sort(Comparator.comparingDouble((Mechanic m) -> metres(st, m, r)));
    }

    static int pageCount(List<?> all) {
        return (all.size() + PAGE - 1) / PAGE;
    }

    static <T> List<T> page(List<T> all, String page) {
        int p;
        try {
            p = Math.max(1, Integer.parseInt(String.valueOf(page)));
        } catch (NumberFormatException e) {
            p = 1;
        }
        return new ArrayList<>(all.subList(Math.min(all.size(), (p - 1) * PAGE), Math.min(all.size(), p * PAGE)));
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
