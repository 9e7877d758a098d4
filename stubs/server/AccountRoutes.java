// Backend replacement: the account endpoints (see Server.java): login, register, SMS codes,
// password reset, profile, logout, app version, feedback, and the terms page.
package server;

import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class AccountRoutes {
    private AccountRoutes() {
    }

    static void register(Server s) {
        s.on("/api/2.0/current-user", r -> Server.result(Server.map("currentUser", currentUser(s.login(r)))));
        s.on("/api/2.0/verify-code/sms", r -> {
            s.smsCode(required(r, "mobile", "请输入手机号"));
            return Server.result("ok");
        });
        s.on("/api/2.0/login", r -> {
            Server.User u = s.userByMobile(String.valueOf(r.param("mobile")));
            if (u == null || !u.password.equals(r.param("password")))
                throw new Server.Fail("手机号或密码错误", "LoginFailed");
            return loggedIn(s, u);
        });
        s.on("/api/2.0/register", r -> {
            String mobile = required(r, "mobile", "请输入手机号");
            String password = required(r, "password", "请输入密码");
            if (s.userByMobile(mobile) != null) throw new Server.Fail("该号码已经注册", "AlreadyRegistered");
            checkCode(s, mobile, r.param("verifyCode"));
            Server.User u = new Server.User();
            u.id = String.valueOf(s.users.stream().mapToInt(x -> Integer.parseInt(x.id)).max().orElse(0) + 1);
            u.mobile = mobile;
            u.password = password;
            u.isEnterprise = "false";
            s.users.add(u);
            return loggedIn(s, u);
        });
        s.on("/api/2.0/password-forget", r -> {
            String mobile = required(r, "mobile", "请输入手机号");
            String password = required(r, "password", "请输入密码");
            Server.User u = s.userByMobile(mobile);
            if (u == null) throw new Server.Fail("该号码尚未注册", "NotRegistered");
            checkCode(s, mobile, r.param("verifyCode"));
            u.password = password;
            return loggedIn(s, u);
        });
        s.on("/api/2.0/profile-update", r -> {
            Server.User u = s.login(r);
            if (r.param("nickname") != null) u.nickname = r.param("nickname");
            String gender = r.param("gender");
            if (gender != null) {
                if (!gender.equals("1") && !gender.equals("2")) throw new Server.Fail("性别有误", "FormError");
                u.gender = gender;
            }
            if (r.files.containsKey("avatar")) u.avatar = r.files.get("avatar");
            return Server.result(Server.map("currentUser", currentUser(u)));
        });
        s.on("/api/2.0/logout", r -> {
            s.login(r);
            s.tokens.remove(r.header("x-token"));
            return Server.result("ok");
        });
        s.on("/api/current-version/android", r -> Server.result(s.seed.get("version")));
        s.on("/api/2.0/feedback-insert", r -> {
            Server.User u = s.login(r);
            if (r.param("description") == null && !r.files.containsKey("image1"))
                throw new Server.Fail("请填写您的反馈意见", "FormError");
            s.feedback.add(Server.map("userId", u.id,
                    "description", r.param("description"), "issueType", r.param("issueType"), "image1", r.files.get("image1")));
            return Server.result("ok");
        });
        s.on("/app/term-of-service", r -> new Server.Reply(200, "text/html; charset=utf-8",
                "<html><body><h3>服务条款</h3><p>使用本应用即表示您同意本服务条款。</p></body></html>".getBytes(UTF_8)));
    }

    /** The user as the app reads it; gender goes as a number (the account screen reads "1.0"/"2.0"). */
    static Map<String, Object> currentUser(Server.User u) {
        Map<String, Object> m = Server.map("userId", u.id, "nickname", u.nickname, "avatar", u.avatar,
                "mobile", u.mobile, "isEnterprise", u.isEnterprise);
        m.put("gender", u.gender == null ? null : Integer.valueOf(u.gender));
        return m;
    }

    /** A new token for the user, as login, register and password-forget hand it out. */
    static Map<String, Object> loggedIn(Server s, Server.User u) {
        return Server.result(Server.map("token", s.token(u), "userId", u.id));
    }

    static String required(Server.Request r, String name, String message) {
        String v = r.param(name);
        if (v == null || v.isEmpty()) throw new Server.Fail(message, "FormError");
        return v;
    }

    /** The SMS code last sent to the phone must match; it is used up once it does. */
    static void checkCode(Server s, String mobile, String code) {
        if (code == null || !code.equals(s.smsCodes.get(mobile))) throw new Server.Fail("验证码错误", "FormError");
        s.smsCodes.remove(mobile);
    }
}
