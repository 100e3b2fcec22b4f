package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The report and lookup paths: IP region, ad log and pay optimisation. Each checks the request's
 * sign with the key of the shipped settings.
 */
public class ReportApi {

    public static final String IP_PATH = "/api/ipRegion/analysisIp";
    public static final String FLYING_AD_PATH = "/api/monetize_data/ironsource_v2";
    public static final String PAY_PERF_PATH = "/api/pay_optimize/search";
    public static final String SHUSHU_PATH = "/sync_data";

    static void register(StandInServer server) {
        server.on(IP_PATH, request -> {
            String key = server.setting("configInfo", "ipResolutionConfig", "key");
            if (request.field("originSign").isEmpty() || request.field("timeStamp").isEmpty()) {
                return answer(70002, "params error", null);
            }
            if (!md5(request.field("originSign") + request.field("timeStamp") + key).equals(request.field("sign"))) {
                return answer(70003, "sign error", null);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("ip", request.remote);
            data.put("game", request.field("originSign"));
            return answer(0, "success", data);
        });
        server.on(SHUSHU_PATH, ReportApi::shushuAnswer);
        server.on(FLYING_AD_PATH, request -> {
            String signed = "account=" + request.field("account") + "&channel=" + request.field("channel")
                    + "&gameCode=" + request.field("gameCode") + "&sid=" + request.field("sid");
            return hmac(signed, server.setting("configInfo", "flyingAdLogConfig", "secretKey")).equals(request.field("sign"))
                    ? answer(0, "success", null) : answer(70003, "sign error", null);
        });
        server.on(PAY_PERF_PATH, request -> {
            String signed = "gameCode=" + request.field("gameCode") + "&sid=" + request.field("sid");
            if (!hmac(signed, server.setting("configInfo", "flyingPayPerfConfig", "secretKey")).equals(request.field("sign"))) {
                return answer(70003, "sign error", null);
            }
            // One event per price tier; the tiers that the price reaches are to be reported.
            double price = Double.parseDouble(request.field("price"));
            List<Map<String, String>> events = new ArrayList<>();
            for (int tier : new int[]{1, 10}) {
                Map<String, String> event = new LinkedHashMap<>();
                event.put("eventName", "Purchase_over_" + tier);
                event.put("price", request.field("price"));
                event.put("isCallback", price >= tier ? "1" : "0");
                events.add(event);
            }
            return answer(0, "success", events);
        });
    }

    public static Map<String, Object> shushuAnswer(StandInServer.Request request) {
        Map<String, Object> answer = new LinkedHashMap<>();
        boolean taken = !request.field("eventName").isEmpty() && !request.field("game").isEmpty();
        answer.put("code", taken ? 0 : -1);
        answer.put("msg", taken ? "ok" : "eventName and game are needed");
        return answer;
    }

    static Map<String, Object> answer(Object status, String message, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("message", message);
        if (data != null) {
            answer.put("data", data);
        }
        return answer;
    }

    static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hmac(String text, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return String.format("%040x", new BigInteger(1, mac.doFinal(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
