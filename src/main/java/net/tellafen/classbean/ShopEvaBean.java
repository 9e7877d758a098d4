/*
 * Read-only shop review: comment, creation time and three ratings for environment, service and
 * ability. The ratings are strings and need parsing before any arithmetic, and the reviewer stays
 * null when absent.
 */
package net.tellafen.classbean;

public class ShopEvaBean {
    private String comment, createTime, environmentRate, serviceRate, abilityRate;
    /** 评价人, 与技师评价的评价人同一结构 */
    private DakaEvaBean.User user;

    public String getComment() {
        return comment;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getEnvironmentRate() {
        return environmentRate;
    }

    public String getServiceRate() {
        return serviceRate;
    }

    public String getAbilityRate() {
        return abilityRate;
    }

    public DakaEvaBean.User getUser() {
        return user;
    }
}
