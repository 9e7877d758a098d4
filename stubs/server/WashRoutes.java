// Backend replacement: the car-wash endpoints (map, time slots, services, discounts, orders, payment,
// coupons); see Server.java. Staff, services, coupons and orders are the Server's; cars are CarRoutes'.
package server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;


public final class WashRoutes {
    private WashRoutes() {
    }

    static void register(Server s) {
        s.on("/img/wash/", r -> image(s, r.path));
        s.on("/api/2.0/index", r -> Server.result(index(s, s.user(r))));
        s.on("/api/2.0/lbs-service-available", r -> Server.result(available(s,
                Double.parseDouble(r.param("locationX")), Double.parseDouble(r.param("locationY")))));
        s.on("/api/3.0/service-time-list", r -> {
            s.login(r);
            return Server.result(Server.map("orderTime", times(s)));
        });
        s.on("/api/2.0/service-item-list", r -> Server.result(Server.map("list", s.washServices)));
        s.on("/api/2.0/discount-hint", r -> {
            Server.User u = s.login(r);
            List<Map<String, Object>> chosen = services(s, List.of(String.valueOf(r.param("serviceIds")).split(",")));
            Object[] best = bestCoupon(s, u, chosen, sum(chosen));
            return Server.result(Server.map("discount", best[1]));
        });
        s.on("/api/2.0/order-insert", r -> Server.result(insertOrder(s, s.login(r), r)));
        s.on("/api/2.0/order-pay/pingpp", r -> {
            OrderRoutes.WashOrder o = OrderRoutes.wash(s, r);
            if (!"0".equals(o.orderState)) throw new Server.Fail("订单已支付", "OrderPaid");
            Map<String, Object> charge = OrderRoutes.charge(r.param("gateway"), o.sn, o.totalFee, "上门洗车");
            o.chargeId = (String) charge.get("id");
            return Server.result(Server.map("charge", charge));
        });
        s.on("/api/2.0/order-pay-success", r -> {
            OrderRoutes.WashOrder o = OrderRoutes.wash(s, r);
            if (o.chargeId == null) throw new Server.Fail("订单未支付", "NotPaid");
            if ("0".equals(o.orderState)) paid(s, o, r.param("paymentGateway"));
            return Server.result(Server.map("sn", o.sn));
        });
        s.on("/api/2.0/coupon-list/", r -> {
            Server.User u = s.login(r);
            List<Map<String, Object>> mine = new ArrayList<>();
            for (Map<String, Object> c : s.coupons)
                if (u.id.equals(c.get("userId")) && !"true".equals(c.get("used"))) mine.add(c);
            return Server.result(Server.page(mine, r.rest, 10, "list", c -> c));
        });
    }

    /** The user's car count, last car (that of the latest order, else the latest stored) and latest unfinished order. */
    static Map<String, Object> index(Server s, Server.User u) {
        List<Map<String, Object>> cars = u == null ? List.of() : CarRoutes.cars(s, u);
        Map<String, Object> m = Server.map("carsCount", cars.size());
        Map<String, ?> lastCar = cars.isEmpty() ? null : cars.get(cars.size() - 1);
        OrderRoutes.WashOrder last = null, current = null;
        for (OrderRoutes.WashOrder o : s.washOrders) {
            if (u == null || !u.id.equals(o.userId)) continue;
            if (last == null || o.createTime.compareTo(last.createTime) >= 0) last = o;
            if (List.of("0", "10", "20", "30", "40").contains(o.orderState)
                    && (current == null || o.createTime.compareTo(current.createTime) >= 0)) current = o;
        }
        if (last != null) lastCar = last.car;
        if (lastCar != null)
            m.put("lastCar", Server.map("number", lastCar.get("number"), "image", Objects.toString(lastCar.get("image"), "")));
        if (current != null) {
            if (current.employee != null) m.put("employee", current.employee);
            m.put("orderState", current.orderState);
            m.put("orderId", current.orderId);
        }
        return m;
    }

    static Map<String, Object> available(Server s, double lng, double lat) {
        boolean inside = inArea(s, lng, lat);
        List<Object> employees = new ArrayList<>();
        if (inside)
            for (Map<String, Object> e : s.washStaff) {
                List<?> at = (List<?>) e.get("location");
                if (inArea(s, (Double) at.get(0), (Double) at.get(1)))
                    employees.add(List.of(at.get(0), at.get(1), String.valueOf(busy(s, e))));
            }
        return Server.map("available", inside, "employees", employees,
                "message", inside ? "" : s.seed.getAsJsonObject("washArea").get("message").getAsString());
    }

    /** Whether the point lies in the seed's service area polygon ([lng, lat] corners), by ray casting. */
    static boolean inArea(Server s, double lng, double lat) {
        var poly = s.seed.getAsJsonObject("washArea").getAsJsonArray("polygon");
        boolean in = false;
        for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
            double xi = poly.get(i).getAsJsonArray().get(0).getAsDouble(), yi = poly.get(i).getAsJsonArray().get(1).getAsDouble();
            double xj = poly.get(j).getAsJsonArray().get(0).getAsDouble(), yj = poly.get(j).getAsJsonArray().get(1).getAsDouble();
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    /** A staff member is busy while an order that is booked or being washed holds them. */
    static boolean busy(Server s, Map<String, Object> staff) {
        for (OrderRoutes.WashOrder o : s.washOrders)
            if (List.of("30", "40").contains(o.orderState) && o.employee != null
                    && staff.get("workerId").equals(o.employee.get("workerId"))) return true;
        return false;
    }

    /** Half-hour slots from the seed's first to its last time, each [label, time]. */
    static List<List<String>> times(Server s) {
        var t = s.seed.getAsJsonObject("washTimes");
        String[] from = t.get("start").getAsString().split(":"), to = t.get("end").getAsString().split(":");
        List<List<String>> slots = new ArrayList<>();
        for (int m = Integer.parseInt(from[0]) * 60 + Integer.parseInt(from[1]);
             m <= Integer.parseInt(to[0]) * 60 + Integer.parseInt(to[1]); m += t.get("step").getAsInt()) {
            String hm = String.format("%02d:%02d", m / 60, m % 60);
            slots.add(List.of(hm, hm));
        }
        return slots;
    }

    static List<Map<String, Object>> services(Server s, List<String> ids) {
        List<Map<String, Object>> chosen = new ArrayList<>();
        for (String id : ids)
            for (Map<String, Object> sv : s.washServices) if (sv.get("serviceId").equals(id)) chosen.add(sv);
        if (chosen.isEmpty()) throw new Server.Fail("请选择服务项目", "NoService");
        return chosen;
    }

    static long sum(List<Map<String, Object>> chosen) {
        long total = 0;
        for (Map<String, Object> sv : chosen) total += Long.parseLong((String) sv.get("price"));
        return total;
    }

    /**
     * The user's unused, unexpired coupon that takes the most off these services, and that amount in
     * cents: a free coupon ("0") pays for one chosen service of its discountType, a money coupon its amount.
     */
    static Object[] bestCoupon(Server s, Server.User u, List<Map<String, Object>> chosen, long total) {
        Object[] best = {null, 0L};
        String now = Server.now();
        for (Map<String, Object> c : s.coupons) {
            if (!u.id.equals(c.get("userId")) || "true".equals(c.get("used"))
                    || now.compareTo((String) c.get("expireTime")) >= 0) continue;
            long off = 0;
            if ("0".equals(c.get("discount"))) {
                for (Map<String, Object> sv : chosen)
                    if (sv.get("type").equals(c.get("discountType"))) off = Math.max(off, Long.parseLong((String) sv.get("price")));
            } else {
                off = Math.min(total, Long.parseLong((String) c.get("discount")));
            }
            if (off > (Long) best[1]) best = new Object[] {c, off};
        }
        return best;
    }

    /**
     * Stores an order in the Server's washOrders and gives {orderId, sn, orderState}: the car (as it is now),
     * place, time, services, fees in cents after the user's best coupon (marked used); "0" while unpaid,
     * paid at once ("30" with staff, "10" while none is free) when nothing is left to pay.
     */
    static Map<String, Object> insertOrder(Server s, Server.User u, Server.Request r) throws ParseException {
        CarRoutes.Car car = CarRoutes.own(s, u, r.param("carId"));
        List<String> ids = new ArrayList<>();
        for (String pair : r.body.split("&"))
            if (pair.startsWith("serviceIds=")) ids.add(pair.substring("serviceIds=".length()));
        List<Map<String, Object>> chosen = services(s, ids);
        String start = r.param("orderTimeStart");
        if (start == null || start.isEmpty()) throw new Server.Fail("请选择服务时间", "NoTime");
        new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse(start);
        long total = sum(chosen);
        Object[] best = bestCoupon(s, u, chosen, total);
        OrderRoutes.WashOrder o = new OrderRoutes.WashOrder();
        int last = 0;
        for (OrderRoutes.WashOrder w : s.washOrders) last = Math.max(last, Integer.parseInt(w.orderId));
        o.orderId = String.valueOf(last + 1);
        o.sn = new SimpleDateFormat("yyyyMMdd").format(new Date()) + o.orderId;
        o.userId = u.id;
        o.mobile = u.mobile;
        o.createTime = Server.now();
        o.orderTimeStart = start;
        o.city = r.param("city");
        o.district = r.param("district");
        o.carLocation = r.param("carLocation");
        o.locationX = r.param("LocationX");
        o.locationY = r.param("LocationY");
        if (r.param("note") != null) o.note = r.param("note");
        o.car = OrderRoutes.strings("number", car.number, "brand", car.brand, "model", car.model, "color", car.color,
                "image", car.image);
        for (Map<String, Object> sv : chosen)
            o.orderItems.add(OrderRoutes.strings("serviceId", (String) sv.get("serviceId"), "name", (String) sv.get("name"),
                    "price", (String) sv.get("price")));
        o.originFee = total;
        o.discount = (Long) best[1];
        o.totalFee = total - o.discount;
        if (best[0] != null) {
            o.couponId = (String) ((Map<?, ?>) best[0]).get("couponId");
            ((Map<String, Object>) best[0]).put("used", "true");
        }
        s.washOrders.add(o);
        if (o.totalFee <= 0) paid(s, o, "0");
        return Server.map("orderId", o.orderId, "sn", o.sn, "orderState", o.orderState);
    }

    /** Marks the order paid and sends it the nearest free staff member of the area ("10" while none is free). */
    static void paid(Server s, OrderRoutes.WashOrder o, String gateway) {
        if (gateway != null) o.paymentGateway = gateway;
        double x = Double.parseDouble(o.locationX), y = Double.parseDouble(o.locationY);
        Map<String, Object> near = null;
        double best = Double.MAX_VALUE;
        for (Map<String, Object> e : s.washStaff) {
            List<?> at = (List<?>) e.get("location");
            double d = Math.hypot((Double) at.get(0) - x, (Double) at.get(1) - y);
            if (!busy(s, e) && d < best) {
                near = e;
                best = d;
            }
        }
        o.orderState = near == null ? "10" : "30";
        if (near != null)
            o.employee = OrderRoutes.strings("image", (String) near.get("image"), "fullName", (String) near.get("fullName"),
                    "workerId", (String) near.get("workerId"), "evaluateValue", String.valueOf(near.get("evaluateValue")),
                    "mobile", (String) near.get("mobile"));
    }

    /** The seed's staff and service pictures: a plain square in a colour of its own. */
    static Server.Reply image(Server s, String path) {
        List<Map<String, Object>> all = new ArrayList<>(s.washStaff);
        all.addAll(s.washServices);
        for (Map<String, Object> m : all)
            if (path.equals(m.get("image"))) return Server.square(path, 64);
        return null;
    }
}
