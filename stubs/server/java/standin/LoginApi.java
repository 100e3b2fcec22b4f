package standin;

import java.text.SimpleDateFormat;
import java.time.Year;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * The login paths: guest login (creates and keeps guest accounts, checks known ones by username,
 * password and key), auto login (checks the stored sid, token and key), the Google channel
 * verify (checks the Google id token and the sign; an unknown Google account gets a cid that a
 * guest login then binds) and the birth year report (kept as cmtBirth and age). Accounts live in
 * memory.
 */
public class LoginApi {

    public static final String GUEST_PATH = "/login/guestLogin.do";
    public static final String CHECK_PATH = "/login/sdk/check_login.do";
    public static final String GOOGLE_VERIFY_PATH = "/login/sdk/google/verify.do";
    public static final String BIRTH_PATH = "/login/addBirth.do";

    private static final Map<String, Queue<String>> FORCED = new ConcurrentHashMap<>();
    /** The accounts by sid; each holds sid, username, userpwd, token and, once bound, bind. */
    public static final Map<String, Map<String, String>> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, String> BOUND = new ConcurrentHashMap<>();
    private static final Map<String, String[]> PENDING_BINDS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(100000);

    static void register(StandInServer server) {
        on(server, GUEST_PATH, request -> guestLogin(server, request));
        on(server, CHECK_PATH, request -> {
            Map<String, String> account = ACCOUNTS.get(request.field("sid"));
            if (account == null) {
                return ReportApi.answer("10001", "account not found", null);
            }
            if (!account.get("token").equals(request.field("token"))) {
                return ReportApi.answer("20024", "token expired", null);
            }
            if (!dayKey(request.field("sid"), server).equals(request.field("key"))) {
                return ReportApi.answer("70003", "sign error", null);
            }
            return success(account);
        });
        on(server, GOOGLE_VERIFY_PATH, request -> {
            if ("1".equals(request.field("isNew")) && !ReportApi.md5(request.field("area") + request.field("channelNo")
                    + request.field("game") + request.field("secret") + request.field("token") + signKey(server)).equals(request.field("sign"))) {
                return ReportApi.answer("70003", "sign error", null);
            }
            String openId = request.field("openId");
            // A Google token is accepted here only when it equals md5("google|" + openId). A real
            // Google ID token is a JWT signed by Google, so a token issued by Google never passes
            // this check.
            if (!ReportApi.md5("google|" + openId).equals(request.field("token"))) {
                return ReportApi.answer("10006", "Google token invalid", null);
            }
            String sid = BOUND.get(openId);
            if (sid != null) {
                Map<String, String> account = new LinkedHashMap<>(ACCOUNTS.get(sid));
                account.put("channelType", "google");
                return success(account);
            }
            String cid = "c" + NEXT_ID.incrementAndGet();
            PENDING_BINDS.put(cid, new String[]{openId, request.field("sid")});
            Map<String, String> data = new LinkedHashMap<>();
            data.put("cid", cid);
            return ReportApi.answer("10012", "new Google account", data);
        });
        on(server, BIRTH_PATH, request -> {
            if (!ReportApi.md5(request.field("username") + request.field("birth") + signKey(server)).equals(request.field("sign"))) {
                return ReportApi.answer("70003", "sign error", null);
            }
            for (Map<String, String> account : ACCOUNTS.values()) {
                if (account.get("username").equals(request.field("username"))) {
                    account.put("cmtBirth", "1");
                    account.put("age", String.valueOf(Year.now().getValue() - Integer.parseInt(request.field("birth"))));
                }
            }
            return ReportApi.answer("1", "success", null);
        });
    }

    private static Object guestLogin(StandInServer server, StandInServer.Request request) {
        Map<String, String> account;
        String cid = request.field("cid");
        String username = request.field("username");
        if (!cid.isEmpty()) {
            String[] bind = PENDING_BINDS.remove(cid);
            if (bind == null) {
                return ReportApi.answer("10004", "bind request not found", null);
            }
            account = ACCOUNTS.containsKey(bind[1]) ? ACCOUNTS.get(bind[1]) : newAccount();
            account.put("bind", request.field("channelType"));
            BOUND.put(bind[0], account.get("sid"));
        } else if (username.isEmpty()) {
            account = newAccount();
        } else {
            account = null;
            for (Map<String, String> known : ACCOUNTS.values()) {
                if (known.get("username").equals(username)) {
                    account = known;
                }
            }
            String key = dayKey(username + "|" + request.field("userpwd") + "|" + request.field("game"), server);
            if (account == null || !account.get("userpwd").equals(request.field("userpwd")) || !key.equals(request.field("key"))) {
                return ReportApi.answer("10002", "wrong account or password", null);
            }
            account.put("token", UUID.randomUUID().toString().replace("-", ""));
        }
        return success(account);
    }

    private static Map<String, String> newAccount() {
        Map<String, String> account = new ConcurrentHashMap<>();
        String sid = String.valueOf(NEXT_ID.incrementAndGet());
        account.put("sid", sid);
        account.put("username", "guest" + sid);
        account.put("userpwd", UUID.randomUUID().toString().substring(0, 8));
        account.put("token", UUID.randomUUID().toString().replace("-", ""));
        account.put("timestamp", String.valueOf(System.currentTimeMillis()));
        account.put("cmtBirth", "0");
        account.put("age", "");
        ACCOUNTS.put(sid, account);
        return account;
    }

    /**
     * Set by tests only: the path's next answers take these statuses, one each. 11000 carries
     * loginAccess and leftTime (seconds), 70024 the request's account id in its message.
     */
    public static void force(String path, String... statuses) {
        FORCED.computeIfAbsent(path, p -> new ConcurrentLinkedQueue<>()).addAll(Arrays.asList(statuses));
    }

    /**
     * Set by tests only: forgets the forced statuses and which Google account is bound to which.
     */
    public static void reset() {
        FORCED.clear();
        BOUND.clear();
    }

    private static void on(StandInServer server, String path, Function<StandInServer.Request, Object> handler) {
        server.on(path, request -> {
            Queue<String> forced = FORCED.get(path);
            String status = forced == null ? null : forced.poll();
            if (status == null) {
                return handler.apply(request);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("loginAccess", ReportApi.md5(request.body));
            data.put("leftTime", 604800);
            Map<String, String> user = new LinkedHashMap<>();
            user.put("userId", request.field("sid").isEmpty() ? request.field("username") : request.field("sid"));
            return ReportApi.answer(status, "70024".equals(status) ? StandInServer.GSON.toJson(user) : "refused with " + status,
                    "11000".equals(status) ? data : null);
        });
    }

    /**
     * Status 1 with the account as the JSON text of "message".
     */
    private static Object success(Map<String, String> account) {
        return ReportApi.answer("1", StandInServer.GSON.toJson(account), null);
    }

    /** The day's key of a value: md5("(" + value + "%" + signKey + "%" + yyyyMMdd + ")"). */
    private static String dayKey(String value, StandInServer server) {
        return ReportApi.md5("(" + value + "%" + signKey(server) + "%"
                + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ")");
    }

    private static String signKey(StandInServer server) {
        return server.setting("configInfo", "keyConfig", "signKey");
    }
}
