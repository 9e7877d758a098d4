// Backend replacement: the car endpoints (see Server.java). Brands, models and their dictionaries come
// from seed.json ("carModels"); the users' cars are the Server's.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CarRoutes {
    /** A stored car; the app reads it in the shape of {@link #json(Car)}. */
    static final class Car {
        String carId, userId, number, brand, model, color, image = "", displacement = "", year = "", version = "",
                mileage = "";
    }

    private CarRoutes() {
    }

    static void register(Server s) {
        s.on("/api/2.0/car-models", r -> Server.result(models(s)));
        s.on("/car-icons/", r -> Server.square(r.rest, 32));
        s.on("/api/3.0/dictionary-car-displacement", r -> Server.result(
                Server.map("displacements", strings(model(s, r), "displacements"))));
        s.on("/api/3.0/dictionary-car-year", r -> Server.result(Server.map("years", strings(model(s, r), "years"))));
        s.on("/api/3.0/dictionary-car-version", r -> Server.result(Server.map("versions", versions(s, r))));
        s.on("/api/2.0/car-list", r -> Server.result(Server.map("list", cars(s, s.login(r)))));
        s.on("/api/2.0/car-insert", r -> Server.result(Server.map("car", insert(s, s.login(r), r))));
        s.on("/api/2.0/car-delete", r -> {
            Car c = own(s, s.login(r), r.param("carId"));
            s.cars.remove(c);
            return Server.result(Server.map("carId", c.carId));
        });
        s.on("/api/3.0/car-update", r -> {
            Car c = own(s, s.login(r), r.param("carId"));
            c.displacement = or(r.param("displacement"), c.displacement);
            c.year = or(r.param("year"), c.year);
            c.version = or(r.param("version"), c.version);
            c.mileage = or(r.param("mileage"), c.mileage);
            return Server.result(Server.map("carId", c.carId, "car", json(c)));
        });
    }

    /** The user's cars, oldest first, as car-list sends them (other areas read them through this). */
    public static List<Map<String, Object>> cars(Server s, Server.User u) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Car c : s.cars) if (c.userId.equals(u.id)) list.add(json(c));
        return list;
    }

    /** carId, number, brand, model, color, image ("" when none), the repair details and fixable. */
    static Map<String, Object> json(Car c) {
        boolean fixable = !c.displacement.isEmpty() && !c.year.isEmpty() && !c.version.isEmpty() && !c.mileage.isEmpty();
        return Server.map("carId", c.carId, "number", c.number, "brand", c.brand, "model", c.model, "color", c.color,
                "image", c.image, "displacement", c.displacement, "year", c.year, "version", c.version,
                "mileage", c.mileage, "fixable", fixable);
    }

    /** Stores the car that the request's params (and optional "image" file) describe, and returns it. */
    public static Map<String, Object> insert(Server s, Server.User u, Server.Request r) {
        Car c = new Car();
        c.brand = r.param("brand");
        c.model = r.param("model");
        c.number = r.param("number");
        c.color = r.param("color");
        if (empty(c.brand) || empty(c.model) || empty(c.number) || empty(c.color))
            throw new Server.Fail("请将车辆信息填写完整", "InvalidCar");
        c.userId = u.id;
        c.displacement = or(r.param("displacement"), "");
        c.year = or(r.param("year"), "");
        c.version = or(r.param("version"), "");
        c.mileage = or(r.param("mileage"), "");
        String image = r.files.get("image");
        if (image != null) {
            s.uploads.put(image + "-250x250", s.uploads.get(image)); // the lists ask for this size
            c.image = image;
        }
        c.carId = String.valueOf(++s.carIds);
        s.cars.add(c);
        return json(c);
    }

    static Car own(Server s, Server.User u, String carId) {
        for (Car c : s.cars) if (c.carId.equals(carId) && c.userId.equals(u.id)) return c;
        throw new Server.Fail("请选择车辆", "NoSuchCar");
    }

    /** Letters to brands with their icons and model names, without the dictionaries. */
    static Map<String, Object> models(Server s) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> letter : s.seed.getAsJsonObject("carModels").entrySet()) {
            List<Object> brands = new ArrayList<>();
            for (JsonElement b : letter.getValue().getAsJsonArray()) {
                List<Object> models = new ArrayList<>();
                for (JsonElement m : b.getAsJsonObject().getAsJsonArray("models"))
                    models.add(Server.map("name", m.getAsJsonObject().get("name").getAsString()));
                brands.add(Server.map("name", b.getAsJsonObject().get("name").getAsString(),
                        "icon", b.getAsJsonObject().get("icon").getAsString(), "models", models));
            }
            out.put(letter.getKey(), brands);
        }
        return out;
    }

    /** The seed model named by the brand and model params. */
    static JsonObject model(Server s, Server.Request r) {
        for (Map.Entry<String, JsonElement> letter : s.seed.getAsJsonObject("carModels").entrySet())
            for (JsonElement b : letter.getValue().getAsJsonArray())
                if (b.getAsJsonObject().get("name").getAsString().equals(r.param("brand")))
                    for (JsonElement m : b.getAsJsonObject().getAsJsonArray("models"))
                        if (m.getAsJsonObject().get("name").getAsString().equals(r.param("model")))
                            return m.getAsJsonObject();
        throw new Server.Fail("没有该车型", "NoSuchModel");
    }

    static List<String> strings(JsonObject model, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : model.getAsJsonArray(key)) out.add(e.getAsString());
        return out;
    }

    /** The model's trims for the displacement and year asked, e.g. "2016款 2.0T 舒适型". */
    static List<String> versions(Server s, Server.Request r) {
        JsonObject m = model(s, r);
        String displacement = r.param("displacement"), year = r.param("year");
        if (!strings(m, "displacements").contains(displacement) || !strings(m, "years").contains(year))
            throw new Server.Fail("没有该排量或年份", "NoSuchVersion");
        List<String> out = new ArrayList<>();
        for (String trim : strings(m, "trims")) out.add(year + "款 " + displacement + " " + trim);
        return out;
    }

    static boolean empty(String v) {
        return v == null || v.isEmpty();
    }

    static String or(String v, String otherwise) {
        return empty(v) ? otherwise : v;
    }
}
