// Backend replacement: the main screen's endpoints and the web pages it opens (see Server.java).
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

final class IndexRoutes {
    private IndexRoutes() {
    }

    static void register(Server s) {
        s.on("/api/3.0/index", r -> {
            Server.User u = s.user(r);
            return Server.result(Server.map("banners", s.seed.get("banners"),
                    "carsCount", u == null ? 0 : CarRoutes.cars(s, u).size()));
        });
        s.on("/api/3.0/car-default", r -> {
            List<Map<String, Object>> cars = CarRoutes.cars(s, s.login(r));
            return Server.result(cars.isEmpty() ? Server.map() : Server.map("defaultCar", cars.get(cars.size() - 1)));
        });
        s.on("/assets/", r -> Server.square(r.rest, 64));
        s.on("/app/banner/", r -> {
            for (JsonElement b : s.seed.getAsJsonArray("banners")) {
                JsonObject banner = b.getAsJsonObject();
                if (banner.get("url").getAsString().endsWith("/app/banner/" + r.rest)) {
                    return page(banner.get("title").getAsString(), banner.get("title").getAsString());
                }
            }
            return null;
        });
        s.on("/app/enterprise", r -> {
            Server.User u = s.tokens.get(cookie(r.header("Cookie"), "token"));
            return u == null ? page("企业用户认证", "请先登录")
                    : page("企业用户认证", "用户 " + u.mobile + (Boolean.parseBoolean(u.isEnterprise) ? " 已认证为企业用户" : " 尚未认证为企业用户"));
        });
    }

    static String cookie(String header, String name) {
        if (header != null) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    static Server.Reply page(String title, String body) {
        String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><p>" + body + "</p></body></html>";
        return new Server.Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
