// Backend replacement: the user's car-wash and repair orders, their detail, cancelling, reviews,
// complaints, sharing and paying for a repair (see Server.java). seed.json fills the order lists;
// the flows that place orders (order-insert, fix-order-insert) append to the Server's washOrders and repairOrders.
package server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class OrderRoutes {
    /** A car-wash order as stored; fees are in cents. */
    public static class WashOrder {
        public String orderId, userId, sn, orderState = "0", shared = "false", createTime, orderTimeStart, mobile,
                city, district, carLocation, note = "", paymentGateway = "0";
        public String locationX, locationY, couponId, chargeId; // what the wash flow (WashRoutes) adds: the place, coupon, charge
        public long originFee, totalFee, discount;
        public Map<String, String> car = new LinkedHashMap<>();          // number, brand, model, color, image
        public List<Map<String, String>> orderItems = new ArrayList<>(); // name, price (cents), serviceId
        public List<Map<String, String>> photos = new ArrayList<>();     // tag (1010-1040 before, 2010-2040 after), photo (path)
        public Map<String, String> employee;   // fullName, workerId, mobile, image (path or ""), evaluateValue
        public Map<String, String> evaluation; // rate (1-5), comment, createTime; null until rated
        public List<Map<String, String>> complaints = new ArrayList<>(); // complainType, description, createTime
    }

    /** A repair order as stored; fees are in cents, discountRate is a fraction such as "0.9". */
    public static class RepairOrder {
        public String orderId, userId, sn, orderState = "0", payState = "0", createTime, orderTime, mobile, problem,
                discountRate = "1", paymentGateway = "", evaluateTime = "", evaluation = "", rate = "";
        public long paidFee;
        public Map<String, String> car = new LinkedHashMap<>();      // number, brand, model
        public Map<String, String> mechanic = new LinkedHashMap<>(); // mechanicId, name, v (certified only), level,
                                                                     // price, goodrateHighPercent, experience, avatar (URL), shopName
        public String chargeId;  // the Ping++ charge awaiting payment
        public long chargeAmount;
    }

    private OrderRoutes() {
    }

    static void register(Server s) {
        // The seed orders' photos and avatars are served like uploads (mechanics' avatars by RepairRoutes).
        byte[] png = Server.square("order", 64).body;
        for (WashOrder o : s.washOrders) {
            for (Map<String, String> p : o.photos) s.uploads.put(p.get("photo"), png);
            if (o.employee != null && !o.employee.get("image").isEmpty()) s.uploads.put(o.employee.get("image"), png);
        }

        s.on("/api/2.0/order-list/", r -> {
            Server.User u = s.login(r);
            List<WashOrder> mine = new ArrayList<>();
            for (WashOrder o : s.washOrders) if (o.userId.equals(u.id)) mine.add(o);
            mine.sort(Comparator.comparing((WashOrder o) -> o.createTime).reversed());
            return Server.result(Server.page(mine, r.rest, 5, "list", o -> Server.map("orderId", o.orderId,
                    "orderState", o.orderState, "sn", o.sn, "shared", o.shared, "orderTimeStart", o.orderTimeStart,
                    "carLocation", o.carLocation, "relate", Server.map("car", o.car))));
        });
        s.on("/api/2.0/order-detail", r -> Server.result(Server.map("order", detail(s.login(r), wash(s, r)))));
        s.on("/api/2.0/order-cancel", r -> {
            WashOrder o = wash(s, r);
            if (!Arrays.asList("0", "10", "20", "30").contains(o.orderState)) throw new Server.Fail("该订单无法取消", "BadState");
            o.orderState = "0".equals(o.orderState) || o.totalFee == 0 ? "-10" : "-20"; // a paid order goes to refund
            return Server.result(Server.map("orderId", o.orderId, "orderState", o.orderState));
        });
        s.on("/api/2.0/order-evaluate", r -> {
            WashOrder o = wash(s, r);
            if (!"50".equals(o.orderState) || o.evaluation != null) throw new Server.Fail("该订单无法评价", "BadState");
            String rate = r.param("rate");
            if (rate == null || !rate.matches("[1-5]")) throw new Server.Fail("请评星", "BadRequest");
            o.evaluation = strings("rate", rate, "comment", r.params.getOrDefault("comment", ""), "createTime", Server.now());
            return Server.result(Server.map("orderId", o.orderId));
        });
        s.on("/api/2.0/order-complain", r -> {
            WashOrder o = wash(s, r);
            if (!"50".equals(o.orderState)) throw new Server.Fail("只能投诉已完成的订单", "BadState");
            String type = r.params.getOrDefault("complainType", ""), text = r.params.getOrDefault("description", "");
            List<String> codes = Arrays.asList(type.split(",\\s*"));
            for (String c : codes) if (!c.matches("[0-4]")) throw new Server.Fail("请选择您要投诉的内容", "BadRequest");
            if (codes.contains("0") && text.isEmpty()) throw new Server.Fail("请填写投诉内容", "BadRequest");
            o.complaints.add(strings("complainType", type, "description", text, "createTime", Server.now()));
            return Server.result(Server.map("orderId", o.orderId));
        });
        s.on("/api/2.0/share-text", r -> {
            s.login(r);
            return Server.result(s.seed.get("shareText"));
        });
        s.on("/api/2.0/share-success", r -> {
            WashOrder o = wash(s, r);
            if (o.evaluation == null) throw new Server.Fail("评价后才能分享", "BadState");
            o.shared = "true";
            return Server.result(Server.map("orderId", o.orderId, "shared", o.shared));
        });

        s.on("/api/3.0/fix-order-list", r -> {
            Server.User u = s.login(r);
            List<RepairOrder> mine = new ArrayList<>();
            for (RepairOrder o : s.repairOrders) if (o.userId.equals(u.id)) mine.add(o);
            mine.sort(Comparator.comparing((RepairOrder o) -> o.createTime).reversed());
            return Server.result(Server.page(mine, r.param("page"), 5, "list", o -> Server.map("orderId", o.orderId,
                    "orderState", o.orderState, "sn", o.sn, "evaluateTime", o.evaluateTime,
                    "carNumber", o.car.get("number"), "orderTime", o.orderTime)));
        });
        s.on("/api/3.0/fix-order-detail", r -> {
            Server.User u = s.login(r);
            RepairOrder o = repair(s, r);
            Map<String, Object> user = Server.map("nickname", u.nickname);
            if (u.avatar != null && !u.avatar.isEmpty())
                user.put("avatar", u.avatar.startsWith("/") ? "http://p.carwash.example" + u.avatar : u.avatar);
            return Server.result(Server.map("order", Server.map("orderId", o.orderId, "sn", o.sn,
                    "orderState", o.orderState, "payState", o.payState, "createTime", o.createTime,
                    "orderTime", o.orderTime, "mobile", o.mobile, "problem", o.problem, "discountRate", o.discountRate,
                    "paymentGateway", o.paymentGateway, "paidFee", o.paidFee, "car", o.car, "mechanic", o.mechanic,
                    "evaluateTime", o.evaluateTime, "evaluation", o.evaluation, "rate", o.rate, "user", user)));
        });
        s.on("/api/3.0/fix-order-evaluate", r -> {
            RepairOrder o = repair(s, r);
            if (!"20".equals(o.orderState) || !o.evaluateTime.isEmpty()) throw new Server.Fail("该订单无法评价", "BadState");
            String rate = r.params.getOrDefault("rate", ""), text = r.params.getOrDefault("evaluation", "");
            if (!Arrays.asList("10", "20", "30").contains(rate) || text.isEmpty())
                throw new Server.Fail("请补全您的评论~", "BadRequest");
            o.rate = rate;
            o.evaluation = text;
            o.evaluateTime = Server.now();
            return Server.result(Server.map("orderId", o.orderId));
        });
        s.on("/api/3.0/fix-order-pay/pingpp", r -> {
            RepairOrder o = repair(s, r);
            if (!"10".equals(o.orderState) || !"0".equals(o.payState)) throw new Server.Fail("该订单无需支付", "BadState");
            long fee = r.params.getOrDefault("originFee", "").matches("[0-9]{1,9}") ? Long.parseLong(r.param("originFee")) : 0;
            if (fee <= 0) throw new Server.Fail("请填写正确的支付金额", "BadRequest");
            String rate = o.discountRate == null || o.discountRate.isEmpty() ? "1" : o.discountRate;
            o.chargeAmount = new BigDecimal(fee).multiply(new BigDecimal(rate)).setScale(0, RoundingMode.HALF_UP).longValue();
            Map<String, Object> charge = charge(r.param("gateway"), o.sn, o.chargeAmount, "维修订单 " + o.sn);
            o.chargeId = (String) charge.get("id");
            return Server.result(Server.map("charge", charge));
        });
        s.on("/api/3.0/fix-order-pay-success", r -> {
            RepairOrder o = repair(s, r);
            if (o.chargeId == null || !"0".equals(o.payState)) throw new Server.Fail("订单尚未发起支付", "BadState");
            o.chargeId = null;
            o.payState = "1";
            o.orderState = "20"; // paid after the repair: finished, ready for a review
            o.paidFee = o.chargeAmount;
            o.paymentGateway = r.params.getOrDefault("paymentGateway", "");
            return Server.result(Server.map("orderId", o.orderId, "sn", o.sn));
        });
    }

    /** A Ping++ charge of the amount (cents) for the order, as the payment screen takes it; the gateway is alipay or wx. */
    static Map<String, Object> charge(String gateway, String sn, long amount, String subject) {
        if (!"alipay".equals(gateway) && !"wx".equals(gateway)) throw new Server.Fail("不支持的支付方式", "BadRequest");
        // In this stub the charge is built locally with a random id and only id, object, channel,
        // order_no, currency, subject and amount, unlike Ping++, whose server creates the charge
        // and returns it with further fields such as credential, paid, livemode and created.
        Map<String, Object> charge = Server.map("id", "ch_" + UUID.randomUUID().toString().replace("-", ""),
                "object", "charge", "channel", gateway, "order_no", sn, "currency", "cny", "subject", subject);
        charge.put("amount", amount);
        return charge;
    }

    /** The token's user's wash order named by the orderId param. */
    static WashOrder wash(Server s, Server.Request r) {
        Server.User u = s.login(r);
        for (WashOrder o : s.washOrders) if (o.orderId.equals(r.param("orderId")) && o.userId.equals(u.id)) return o;
        throw new Server.Fail("订单不存在", "NotFound");
    }

    static RepairOrder repair(Server s, Server.Request r) {
        Server.User u = s.login(r);
        for (RepairOrder o : s.repairOrders) if (o.orderId.equals(r.param("orderId")) && o.userId.equals(u.id)) return o;
        throw new Server.Fail("订单不存在", "NotFound");
    }

    static Map<String, Object> detail(Server.User u, WashOrder o) {
        Map<String, Object> m = Server.map("orderId", o.orderId, "sn", o.sn, "orderState", o.orderState,
                "shared", o.shared, "createTime", o.createTime, "orderTimeStart", o.orderTimeStart, "mobile", o.mobile,
                "city", o.city, "district", o.district, "carLocation", o.carLocation, "note", o.note,
                "originFee", o.originFee, "totalFee", o.totalFee, "discount", o.discount,
                "paymentGateway", o.paymentGateway, "relate", Server.map("car", o.car), "orderItems", o.orderItems,
                "photos", o.photos, "evaluation", o.evaluation == null ? "" : o.evaluation,
                "user", Server.map("nickname", u.nickname));
        if (o.employee != null) m.put("employee", o.employee);
        return m;
    }

    static Map<String, String> strings(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }
}
