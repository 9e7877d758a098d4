/*
 * Read-only evaluation record: the text and its time as strings, plus a nested User with nickname
 * and avatar. There are no setters, so fields stay null unless filled reflectively.
 */
package net.tellafen.classbean;

public class DakaEvaBean {
    private String evaluation, evaluateTime;
    private User user;

    public String getEvaluation() {
        return evaluation;
    }

    public String getEvaluateTime() {
        return evaluateTime;
    }

    public User getUser() {
        return user;
    }

    public static class User {
        private String nickname, avatar;

        public String getNickname() {
            return nickname;
        }

        public String getAvatar() {
            return avatar;
        }
    }
}
