// Backend replacement: the account endpoints (see Server.java).
package server;

import java.util.Map;

final class AccountRoutes {
    private AccountRoutes() {
    }

    static void register(Server s) {
        s.on("/api/2.0/current-user", r -> Server.result(Server.map("currentUser", currentUser(s.login(r)))));
    }

    /** The user as the app reads it; gender goes as a number (the account screen reads "1.0"/"2.0"). */
    static Map<String, Object> currentUser(Server.User u) {
        Map<String, Object> m = Server.map("userId", u.id, "nickname", u.nickname, "avatar", u.avatar,
                "mobile", u.mobile, "isEnterprise", u.isEnterprise);
        m.put("gender", u.gender == null ? null : Integer.valueOf(u.gender));
        return m;
    }
}
