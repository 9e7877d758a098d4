/*
 * Read-only mechanic entry with the fields of DakaListBean except area, plus recommendId, honors,
 * oneSentence and url. Every value is a string, including level, experience, goodrate and
 * distance, so callers parse them before comparing or sorting. There are only getters, so absent
 * fields remain null.
 */
package net.tellafen.classbean;

public class FindDakaListBean {
    private String mechanicId, recommendId, name, v, shopName, level, experience, goodrate, honors,
            oneSentence, distance, avatar, url;

    public String getMechanicId() {
        return mechanicId;
    }

    public String getRecommendId() {
        return recommendId;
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

    public String getHonors() {
        return honors;
    }

    public String getOneSentence() {
        return oneSentence;
    }

    public String getDistance() {
        return distance;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getUrl() {
        return url;
    }
}
