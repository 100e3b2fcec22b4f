package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The pay paths: creating an order and taking the Google Play purchase that pays it. Orders are
 * signed with the shipped payKey; the price must be the catalogue's (money in hundredths of the
 * currency unit, as the game sends it); a purchase must carry Play's signature (the catalogue's
 * licence key) and the order number, and pays its order once.
 */
public class PayApi {

    public static final String ORDER_PATH = "/sdk/pay/v2/create_order.do";
    public static final String NOTIFY_PATH = "/pay/googleplayNotifyBack.do";

    /** The orders created (leitingNo to product) and those paid. */
    private static final Map<String, String> ORDERS = new ConcurrentHashMap<>();
    private static final Set<String> PAID = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger NUMBERS = new AtomicInteger();

    public static void register(StandInServer server) {
        server.on(ORDER_PATH, request -> createOrder(server, request));
        server.on(NOTIFY_PATH, request -> notifyBack(server, request));
    }

    private static Object createOrder(StandInServer server, StandInServer.Request request) {
        List<String> tokens = request.headers.get("token");
        String token = tokens == null || tokens.isEmpty() ? "" : tokens.get(0);
        Object amountField = request.fields.get("amount");
        String productId = request.field("productId");
        if (!(amountField instanceof Number) || productId.isEmpty() || request.field("sid").isEmpty() || request.field("sign").isEmpty()) {
            return ReportApi.answer("70002", "params error", null);
        }
        if (token.isEmpty()) {
            return ReportApi.answer("70004", "not logged in", null);
        }
        String amount = String.valueOf(((Number) amountField).longValue());
        String signed = amount + request.field("channelNo") + request.field("currency") + request.field("game")
                + request.field("gameArea") + request.field("gameOrderNo") + request.field("notifyUrl") + productId
                + request.field("roleId") + request.field("sid") + token + server.setting("configInfo", "keyConfig", "payKey");
        if (!ReportApi.md5(signed).equals(request.field("sign"))) {
            return ReportApi.answer("70003", "sign error", null);
        }
        JsonObject product = catalogue().getAsJsonObject("products").getAsJsonObject(productId);
        if (product == null || product.get("price_amount_micros").getAsLong() / 10000 != Long.parseLong(amount)
                || !product.get("price_currency_code").getAsString().equals(request.field("currency"))) {
            return ReportApi.answer("20001", "the order is invalid", null);
        }
        String leitingNo = String.format("LT%d%05d", System.currentTimeMillis(), NUMBERS.incrementAndGet());
        ORDERS.put(leitingNo, productId);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("leitingNo", leitingNo);
        data.put("gameOrderNo", request.field("gameOrderNo"));
        return ReportApi.answer("1", "success", data);
    }

    private static Object notifyBack(StandInServer server, StandInServer.Request request) {
        String data = request.field("data");
        String leitingNo = request.field("developerPayload");
        String signature = URLDecoder.decode(request.field("sign"), StandardCharsets.UTF_8);
        if (data.isEmpty() || leitingNo.isEmpty() || signature.isEmpty()) {
            return ReportApi.answer("70002", "params error", null);
        }
        if (!ReportApi.md5(leitingNo + signature + server.setting("configInfo", "keyConfig", "payKey")).equals(request.field("token"))
                || !signature.equals(playSign(data))) {
            return ReportApi.answer("70003", "sign error", null);
        }
        JsonObject purchase = JsonParser.parseString(data).getAsJsonObject();
        String productId = ORDERS.get(leitingNo);
        String accountIds = string(purchase, "obfuscatedAccountId") + string(purchase, "obfuscatedProfileId");
        if (productId == null || !leitingNo.equals(accountIds) || !productId.equals(string(purchase, "productId"))) {
            return ReportApi.answer("20001", "the order is invalid", null);
        }
        return PAID.add(leitingNo) ? ReportApi.answer("1", "success", null) : ReportApi.answer("20015", "the order is already paid", null);
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }

    private static JsonObject catalogue() {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/billing-catalogue.json")),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Play signs purchase data with RSA (SHA1withRSA), and the app checks it with its Base64
     * public licence key. This stub instead takes an HMAC-SHA1 of the data, keyed by the
     * catalogue's licenseKey text, so only a signature made that same way matches.
     */
    private static String playSign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(catalogue().get("licenseKey").getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
