/*
 * Read-only list entry for a mechanic: id, name, v, shop, level, experience, good rate, area,
 * distance and avatar. Every value, including the numeric-looking ones, is a string that callers
 * must parse, and fields without data stay null.
 */
package net.tellafen.classbean;

public class DakaListBean {
    private String mechanicId, name, v, shopName, level, experience, goodrate,
            area, distance, avatar;

    public String getMechanicId() {
        return mechanicId;
    }

    public String getName() {
        return name;
    }

    public String getV() {
        return v;
    }

    public String getShopName() {
        return shopName;
    }

    public String getLevel() {
        return level;
    }

    public String getExperience() {
        return experience;
    }

    public String getGoodrate() {
        return goodrate;
    }

    public String getArea() {
        return area;
    }

    public String getDistance() {
        return distance;
    }

    public String getAvatar() {
        return avatar;
    }
}
