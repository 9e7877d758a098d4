// Backend replacement: the repair endpoints (see Server.java): recommended mechanics and their
// albums, mechanic lists by district, details, labels and reviews, repair time slots and orders,
// repair shops, their photos and reviews. Mechanics, shops, albums, districts, labels and reviews are
// the Server's, from the seed. Booked repairs go to the Server's repair orders, for the users' cars that
// CarRoutes holds; evaluated orders count as mechanic reviews.
package server;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class RepairRoutes {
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

    private RepairRoutes() {
    }

    static void register(Server s) {
        s.on("/repair-img/", r -> Server.square(r.rest, 48));
        s.on("/repair-page/", r -> new Server.Reply(200, "text/html; charset=utf-8",
                ("<html><body><h1>" + r.rest + "</h1></body></html>").getBytes(UTF_8)));
        s.on("/api/3.0/mechanic-recommend-banners", r -> Server.result(Server.map("banners",
                Server.GSON.fromJson(s.seed.get("mechanicBanners"), List.class))));
        s.on("/api/3.0/mechanic-recommend", r -> {
            List<Mechanic> found = new ArrayList<>();
            for (Mechanic m : inCity(s, r.param("city"))) if (m.recommendId != null) found.add(m);
            sortByDistance(s, found, r);
            return Server.result(Server.page(found, r.param("page"), 3, "mechanics", m -> Server.map(
                    "mechanicId", m.mechanicId, "recommendId", m.recommendId,
                    "name", m.name, "v", m.v, "shopName", shop(s, m).shopName, "level", m.level,
                    "experience", m.experience, "goodrate", goodrate(s, m.mechanicId), "honors", m.honors,
                    "oneSentence", m.oneSentence, "distance", distance(s, m, r), "avatar", m.avatar,
                    "url", PAGE_HOST + "/repair-page/" + m.mechanicId)));
        });
        s.on("/api/3.0/mechanic-recommend-album", r -> {
            for (Mechanic m : s.mechanics) {
                if (m.recommendId != null && m.recommendId.equals(r.param("id"))) {
                    List<Object> photos = new ArrayList<>();
                    if (m.album != null) for (String p : m.album) photos.add(Server.map("photo", p));
                    return Server.result(Server.map("photos", photos));
                }
            }
            throw new Server.Fail("相册不存在", "NotFound");
        });
        s.on("/api/3.0/dictionary-districts", r ->
                Server.result(Server.map("districts", districts(s, r.param("city")))));
        s.on("/api/3.0/mechanic-list", r -> {
            List<Mechanic> found = new ArrayList<>();
            for (Mechanic m : inCity(s, r.param("city"))) {
                if (r.param("district") == null || r.param("district").equals(shop(s, m).district)) found.add(m);
            }
            if ("200".equals(r.param("sort"))) {
                found.sort(Comparator.comparingInt((Mechanic m) -> -goodPercent(s, m.mechanicId)));
            } else {
                sortByDistance(s, found, r);
            }
            return Server.result(Server.page(found, r.param("page"), 3, "mechanics", m -> Server.map(
                    "mechanicId", m.mechanicId, "name", m.name, "v", m.v,
                    "shopName", shop(s, m).shopName, "level", m.level, "experience", m.experience,
                    "goodrate", goodrate(s, m.mechanicId), "area", shop(s, m).district,
                    "distance", distance(s, m, r), "avatar", m.avatar)));
        });
        s.on("/api/3.0/mechanic-detail", r -> {
            Mechanic m = mechanic(s, r.param("mechanicId"));
            Shop shop = shop(s, m);
            int[] counts = reviewCounts(s, m.mechanicId);
            return Server.result(Server.map("mechanic", Server.map("mechanicId", m.mechanicId,
                    "name", m.name, "v", m.v, "level", m.level, "shopName", shop.shopName,
                    "goodrate", goodrate(s, m.mechanicId), "experience", m.experience,
                    "goodrateHigh", counts[0], "goodrateNormal", counts[1], "goodrateLow", counts[2],
                    "price", m.price, "area", shop.district, "distance", distance(s, m, r),
                    "shopId", shop.shopId, "shopPhone", shop.phone,
                    "locationX", shop.locationX, "locationY", shop.locationY,
                    "labels", labels(s, m.mechanicId), "avatar", m.avatar)));
        });
        s.on("/api/3.0/mechanic-label-list", r ->
                Server.result(Server.map("labels", labels(s, mechanic(s, r.param("mechanicId")).mechanicId))));
        s.on("/api/3.0/mechanic-label-insert", r -> {
            s.login(r);
            Mechanic m = mechanic(s, r.param("mechanicId"));
            String name = r.param("label") == null ? "" : r.param("label").trim();
            if (name.isEmpty()) throw new Server.Fail("请填写标签", "InvalidParameter");
            for (Label l : labels(s, m.mechanicId)) {
                if (l.labelName.equals(name)) throw new Server.Fail("该标签已存在", "Duplicate");
            }
            Label l = new Label();
            l.labelId = "l" + (s.labels.size() + 1);
            l.mechanicId = m.mechanicId;
            l.labelName = name;
            l.supportCount = "0";
            l.createTime = Server.now();
            s.labels.add(l);
            return Server.result(Server.map("label", l));
        });
        s.on("/api/3.0/mechanic-label-increase", r -> {
            s.login(r);
            for (Label l : s.labels) {
                if (l.labelId.equals(r.param("labelId"))) {
                    l.supportCount = String.valueOf(Integer.parseInt(l.supportCount) + 1);
                    return Server.result(Server.map("label", l));
                }
            }
            throw new Server.Fail("标签不存在", "NotFound");
        });
        s.on("/api/3.0/fix-order-evaluation-list", r -> {
            Mechanic m = mechanic(s, r.param("mechanicId"));
            List<Map<String, Object>> found = new ArrayList<>();
            for (MechanicReview e : reviews(s, m.mechanicId)) {
                if (e.rate.equals(r.param("rate"))) {
                    found.add(Server.map("evaluation", e.evaluation, "evaluateTime", e.evaluateTime, "user", e.user));
                }
            }
            found.sort(Comparator.comparing((Map<String, Object> e) -> (String) e.get("evaluateTime")).reversed());
            return Server.result(Server.page(found, r.param("page"), 3, "list", e -> e));
        });
        s.on("/api/3.0/fix-time-list", r -> {
            s.login(r);
            List<Object> slots = new ArrayList<>();
            for (Object t : Server.GSON.fromJson(s.seed.get("fixTimes"), List.class)) slots.add(List.of(t, t));
            return Server.result(Server.map("orderTime", slots));
        });
        s.on("/api/3.0/fix-order-insert", r -> fixOrderInsert(s, r));
        s.on("/api/3.0/repair-shop-detail", r -> {
            Shop shop = shop(s, r.param("shopId"));
            List<ShopReview> found = shopReviews(s, shop.shopId);
            return Server.result(Server.map("repairShop", Server.map("shopId", shop.shopId,
                    "shopName", shop.shopName, "openingTime", shop.openingTime, "phone", shop.phone,
                    "address", shop.address, "locationX", shop.locationX, "locationY", shop.locationY,
                    "abilityRate", average(found, "ability"), "serviceRate", average(found, "service"),
                    "environmentRate", average(found, "environment"), "image", shop.image,
                    "serviceProvide", shop.serviceProvide)));
        });
        s.on("/api/3.0/repair-shop-photo-list", r -> {
            List<Object> photos = new ArrayList<>();
            for (String p : shop(s, r.param("shopId")).photos) photos.add(Server.map("photo", p));
            return Server.result(Server.map("photos", photos));
        });
        s.on("/api/3.0/repair-shop-evaluation-list", r -> {
            List<ShopReview> found = shopReviews(s, shop(s, r.param("shopId")).shopId);
            found.sort(Comparator.comparing((ShopReview e) -> e.createTime).reversed());
            Map<String, Object> page = Server.page(found, r.param("page"), 3, "list", e -> e);
            page.put("rowCount", String.valueOf(found.size()));
            return Server.result(page);
        });
        s.on("/api/3.0/repair-shop-evaluate", r -> {
            Server.User u = s.login(r);
            ShopReview e = new ShopReview();
            e.shopId = shop(s, r.param("shopId")).shopId;
            e.abilityRate = stars(r.param("abilityRate"));
            e.serviceRate = stars(r.param("serviceRate"));
            e.environmentRate = stars(r.param("environmentRate"));
            e.comment = r.param("comment") == null ? "" : r.param("comment").trim();
            if (e.comment.isEmpty()) throw new Server.Fail("请填写评论内容", "InvalidParameter");
            e.createTime = Server.now();
            e.user = user(u);
            s.shopReviews.add(e);
            return Server.result(Server.map("evaluationId", s.shopReviews.size()));
        });
    }

    /** Stores a repair order of the user's car with the mechanic at the time, for the fault. */
    static Object fixOrderInsert(Server s, Server.Request r) {
        Server.User u = s.login(r);
        CarRoutes.Car car = CarRoutes.own(s, u, r.param("carId"));
        Mechanic m = mechanic(s, r.param("mechanicId"));
        String problem = r.param("problem") == null ? "" : r.param("problem").trim();
        if (problem.isEmpty()) throw new Server.Fail("请填写您的爱车出现的状况", "InvalidParameter");
        Date time;
        try {
            time = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(String.valueOf(r.param("orderTime")));
        } catch (ParseException e) {
            throw new Server.Fail("预约时间格式有误", "InvalidParameter");
        }
        if (time.before(new Date())) throw new Server.Fail("预约时间已过,请重新选择", "InvalidParameter");
        OrderRoutes.RepairOrder o = new OrderRoutes.RepairOrder();
        long id = 1;
        for (OrderRoutes.RepairOrder e : s.repairOrders) id = Math.max(id, Long.parseLong(e.orderId) + 1);
        o.orderId = String.valueOf(id);
        o.sn = "WX" + new SimpleDateFormat("yyyy").format(new Date()) + o.orderId;
        o.userId = u.id;
        o.mobile = u.mobile;
        o.orderState = "10";
        o.createTime = Server.now();
        o.orderTime = r.param("orderTime");
        o.problem = problem;
        o.discountRate = s.seed.get("discountRate").getAsString();
        o.car = OrderRoutes.strings("number", car.number, "brand", car.brand, "model", car.model);
        o.mechanic = OrderRoutes.strings("mechanicId", m.mechanicId, "name", m.name, "v", m.v, "level", m.level,
                "price", m.price, "goodrateHighPercent", goodrate(s, m.mechanicId), "experience", m.experience,
                "avatar", m.avatar, "shopName", shop(s, m).shopName);
        s.repairOrders.add(o);
        return Server.result(Server.map("orderId", o.orderId, "sn", o.sn));
    }

    // ---- lookups and figures ----

    static List<String> districts(Server s, String city) {
        JsonObject all = s.seed.getAsJsonObject("districts");
        if (city == null || !all.has(city)) throw new Server.Fail("暂不支持该城市", "NotFound");
        return Server.GSON.fromJson(all.get(city), new TypeToken<List<String>>() { }.getType());
    }

    static List<Mechanic> inCity(Server s, String city) {
        List<String> districts = districts(s, city);
        List<Mechanic> found = new ArrayList<>();
        for (Mechanic m : s.mechanics) if (districts.contains(shop(s, m).district)) found.add(m);
        return found;
    }

    static Mechanic mechanic(Server s, String id) {
        for (Mechanic m : s.mechanics) if (m.mechanicId.equals(id)) return m;
        throw new Server.Fail("技师不存在", "NotFound");
    }

    static Shop shop(Server s, Mechanic m) {
        return shop(s, m.shopId);
    }

    static Shop shop(Server s, String id) {
        for (Shop shop : s.shops) if (shop.shopId.equals(id)) return shop;
        throw new Server.Fail("店铺不存在", "NotFound");
    }

    static List<Label> labels(Server s, String mechanicId) {
        List<Label> found = new ArrayList<>();
        for (Label l : s.labels) if (l.mechanicId.equals(mechanicId)) found.add(l);
        return found;
    }

    /** The mechanic's reviews: the seed's and those of his evaluated repair orders. */
    static List<MechanicReview> reviews(Server s, String mechanicId) {
        List<MechanicReview> found = new ArrayList<>();
        for (MechanicReview e : s.mechanicReviews) if (e.mechanicId.equals(mechanicId)) found.add(e);
        for (OrderRoutes.RepairOrder o : s.repairOrders) {
            if (mechanicId.equals(o.mechanic.get("mechanicId")) && !o.evaluateTime.isEmpty()) {
                MechanicReview e = new MechanicReview();
                e.mechanicId = mechanicId;
                e.rate = o.rate;
                e.evaluation = o.evaluation;
                e.evaluateTime = o.evaluateTime;
                for (Server.User u : s.users) if (u.id.equals(o.userId)) e.user = user(u);
                found.add(e);
            }
        }
        return found;
    }

    /** Counts of good ("30"), middling ("20") and bad ("10") reviews. */
    static int[] reviewCounts(Server s, String mechanicId) {
        int[] counts = new int[3];
        for (MechanicReview e : reviews(s, mechanicId)) {
            counts["30".equals(e.rate) ? 0 : "20".equals(e.rate) ? 1 : 2]++;
        }
        return counts;
    }

    static int goodPercent(Server s, String mechanicId) {
        int[] c = reviewCounts(s, mechanicId);
        int all = c[0] + c[1] + c[2];
        return all == 0 ? 0 : Math.round(c[0] * 100f / all);
    }

    static String goodrate(Server s, String mechanicId) {
        return goodPercent(s, mechanicId) + "%";
    }

    static List<ShopReview> shopReviews(Server s, String shopId) {
        List<ShopReview> found = new ArrayList<>();
        for (ShopReview e : s.shopReviews) if (e.shopId.equals(shopId)) found.add(e);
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
    static double metres(Server s, Mechanic m, Server.Request r) {
        try {
            double lng = Double.parseDouble(r.param("locationX")), lat = Double.parseDouble(r.param("locationY"));
            Shop shop = shop(s, m);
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
    static String distance(Server s, Mechanic m, Server.Request r) {
        double d = metres(s, m, r);
        return d < 0 ? null : d < 1000 ? Math.round(d) + "m" : String.format(Locale.ROOT, "%.1fkm", d / 1000);
    }

    static void sortByDistance(Server s, List<Mechanic> list, Server.Request r) {
        list.sort(Comparator.comparingDouble((Mechanic m) -> metres(s, m, r)));
    }

}
