/*
 * Stand-in for the game's servers (user center, pay center and S-API), which can't be reached
 * here: one small HTTP server on loopback, on a port chosen at start. It answers the paths the SDK
 * calls in the shape the SDK reads, {"meta":{"errCode":..,"errMsg":..},"data":{..}}, from the
 * request and what it keeps in memory. Verify codes go out as printed "gameserver sms" lines (the
 * text message a player would get), new orders as "gameserver order" lines; no order is paid until
 * a test's own call to markPaid. Every login answer turns real-name mode on, unless a test's own
 * call to turnOffRealName turns it off for the user's game.
 */
package com.example.gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GameServer {
    private static final String LOGIN = "/ucenter-app-server/api/v1/login";
    private static final String ORDER = "/pay-app-server/api/v1/order";

    static final int ERR_MISSING = 10001;
    static final int ERR_TOKEN = 10002;
    static final int ERR_ACCOUNT = 10010;
    static final int ERR_ACCOUNT_EXISTS = 10011;
    static final int ERR_VERIFY_CODE = 10012;
    static final int ERR_REAL_NAME = 10022;
    static final int ERR_GOODS = 30001;
    static final int ERR_ORDER = 30002;

    /** An error answer: the meta's code and text. */
    private static class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class User {
        String uniqueId;
        int userId;
        String gameId;
        String loginPlatform;
        String deviceId;
        String password;
        boolean isRealName;
        String birthday = "";
    }

    private final HttpServer server;
    private final ObjectMapper mapper = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    // identity ("visitor:<deviceId>", "we:<code>", "account:<name>") -> user
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> verifyCodes = new HashMap<>();
    private final Map<String, Map<String, Object>> orders = new HashMap<>();
    private final Set<String> realNameOff = new HashSet<>();

    private GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a server on a free loopback port.
     */
    public static GameServer start() throws IOException {
        return new GameServer();
    }

    /**
     * The base URL to give HostUtils' setting.
     */
    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The payment of this order arrived.
     */
    public synchronized void markPaid(String orderId) {
        orders.get(orderId).put("paid", true);
    }

    /**
     * Login answers for this game id say that real-name mode is off.
     */
    public synchronized void turnOffRealName(String gameId) {
        realNameOff.add(gameId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        Map<String, Object> meta = new LinkedHashMap<>();
        try {
            Map<String, Object> data = route(exchange.getRequestURI().getPath(), request(exchange));
            meta.put("errCode", 0);
            meta.put("errMsg", "ok");
            answer.put("data", data);
        } catch (Refused refused) {
            meta.put("errCode", refused.code);
            meta.put("errMsg", refused.getMessage());
        }
        answer.put("meta", meta);
        byte[] body = mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The request's parameters: the JSON body, a form body or the query.
     */
    private Map<String, Object> request(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/json") && !body.isEmpty()) {
            return mapper.readValue(body, Map.class);
        }
        String query = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery() : body;
        Map<String, Object> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "utf-8") : "");
            }
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private synchronized Map<String, Object> route(String path, Map<String, Object> in) throws Refused {
        switch (path) {
            case LOGIN:
                return login(in);
            case LOGIN + "/token":
                return loggedIn(find(tokens.get(text(in, "token"))));
            case LOGIN + "/verify/code":
                return sendVerifyCode(in);
            case LOGIN + "/account/number/register":
                return register(in);
            case LOGIN + "/account/number/getbackPass":
                return retrievePassword(in);
            case LOGIN + "/account/number/resetPass":
                return resetPassword(in);
            case "/ucenter-app-server/api/v1/account/name/verification":
                return verifyRealName(in, true);
            case "/ucenter-app-server/api/v1/account/name/check":
                return result("isRealName", find(required(in, "uniqueId")).isRealName);
            case "/sapi/v1/idCard/verification":
                return verifyRealName(in, false);
            case ORDER + "/basic":
                return createOrder(in);
            case ORDER + "/pay":
                return payOrder(in);
            case ORDER + "/status":
                Map<String, Object> order = order(in);
                return result("orderId", order.get("orderId"), "success", order.get("paid"));
        }
        throw new Refused(404, "no such path " + path);
    }

    private Map<String, Object> login(Map<String, Object> in) throws Refused {
        String tp = required(in, "tp");
        switch (tp) {
            case "app-visitor":
                return loggedIn(user("visitor:" + required(in, "deviceId"), tp, in));
            case "app-we":
                return loggedIn(user("we:" + required(in, "code"), tp, in));
            case "app-pwd":
                User account = users.get("account:" + required(in, "accountNum"));
                if (account == null || account.password == null || !account.password.equals(required(in, "accountPassword"))) {
                    throw new Refused(ERR_ACCOUNT, "wrong account or password");
                }
                return loggedIn(account);
            case "app-mobile":
                String mobile = required(in, "mobile");
                useVerifyCode(mobile, "login", required(in, "smsCode"));
                return loggedIn(user("account:" + mobile, tp, in));
        }
        throw new Refused(ERR_MISSING, "unknown login type " + tp);
    }

    private Map<String, Object> sendVerifyCode(Map<String, Object> in) throws Refused {
        String account = required(in, "accountNum");
        String type = required(in, "verifyCodeTp");
        String code = String.format("%06d", random.nextInt(1000000));
        verifyCodes.put(account + "|" + type, code);
        System.out.println("gameserver sms " + account + " " + type + " " + code);
        return new HashMap<>();
    }

    private void useVerifyCode(String account, String type, String code) throws Refused {
        if (!code.equals(verifyCodes.get(account + "|" + type))) {
            throw new Refused(ERR_VERIFY_CODE, "wrong verify code");
        }
        verifyCodes.remove(account + "|" + type);
    }

    private Map<String, Object> register(Map<String, Object> in) throws Refused {
        String name = required(in, "accountNum");
        String password = required(in, "accountPassword");
        if (users.containsKey("account:" + name)) {
            throw new Refused(ERR_ACCOUNT_EXISTS, "account exists");
        }
        if (name.matches("1[3-9][0-9]{9}")) {
            useVerifyCode(name, "register", required(in, "verifyCode"));
        }
        User user = user("account:" + name, "app-pwd", in);
        user.password = password;
        return loggedIn(user);
    }

    private Map<String, Object> retrievePassword(Map<String, Object> in) throws Refused {
        String name = required(in, "accountNum");
        User account = users.get("account:" + name);
        if (account == null) {
            throw new Refused(ERR_ACCOUNT, "no such account");
        }
        useVerifyCode(name, required(in, "verifyCodeTp"), required(in, "verifyCode"));
        account.password = required(in, "accountPassword");
        return new HashMap<>();
    }

    private Map<String, Object> resetPassword(Map<String, Object> in) throws Refused {
        User user = find(required(in, "uniqueId"));
        if (user.password == null || !user.password.equals(required(in, "accountOldPassword"))) {
            throw new Refused(ERR_ACCOUNT, "wrong password");
        }
        user.password = required(in, "accountNewPassword");
        return new HashMap<>();
    }

    /**
     * A name and an 18-digit id card whose check digit holds; binding marks the user real-named
     * with the birthday the card holds.
     */
    private Map<String, Object> verifyRealName(Map<String, Object> in, boolean bindUser) throws Refused {
        String name = text(in, "name");
        String idCard = text(in, "idCard");
        if (name.isEmpty() || !validIdCard(idCard)) {
            throw new Refused(ERR_REAL_NAME, "name and id card do not match");
        }
        String birthday = idCard.substring(6, 14);
        if (bindUser) {
            User user = find(required(in, "uniqueId"));
            user.isRealName = true;
            user.birthday = birthday;
        }
        return result("birthDay", birthday);
    }

    static boolean validIdCard(String idCard) {
        if (!idCard.matches("[0-9]{17}[0-9xX]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(idCard.charAt(17));
    }

    private Map<String, Object> createOrder(Map<String, Object> in) throws Refused {
        String goodsId = text(in, "goodsId");
        if (goodsId.isEmpty()) {
            throw new Refused(ERR_GOODS, "goodsId is empty");
        }
        String orderId = "O" + (orders.size() + 1) + "-" + UUID.randomUUID().toString().substring(0, 8);
        Map<String, Object> order = result("orderId", orderId, "goodsId", goodsId, "uniqueId", in.get("uniqueId"));
        orders.put(orderId, order);
        System.out.println("gameserver order " + orderId + " goods=" + goodsId + " user=" + in.get("uniqueId"));
        Map<String, Object> answer = new HashMap<>(order);
        answer.put("payType", in.get("payType"));
        return answer;
    }

    private Map<String, Object> payOrder(Map<String, Object> in) throws Refused {
        Map<String, Object> order = order(in);
        String orderId = (String) order.get("orderId");
        String payType = required(in, "platType");
        Map<String, Object> answer = result("orderId", orderId, "payType", payType);
        if ("aliPay".equals(payType)) {
            answer.put("aliPayInfo", "out_trade_no=" + orderId + "&subject=" + order.get("goodsId"));
        } else {
            answer.put("wxPayInfo", result("app_id", "wx-pay-app", "partnerId", "partner-" + order.get("goodsId"),
                    "prepayId", "wx" + orderId, "nonce_str", UUID.randomUUID().toString().replace("-", ""),
                    "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "package", "Sign=WXPay",
                    "sign", Integer.toHexString(orderId.hashCode())));
        }
        return answer;
    }

    private Map<String, Object> order(Map<String, Object> in) throws Refused {
        Map<String, Object> order = orders.get(text(in, "orderId"));
        if (order == null) {
            throw new Refused(ERR_ORDER, "no such order");
        }
        order.putIfAbsent("paid", false);
        return order;
    }

    private User user(String identity, String platform, Map<String, Object> in) {
        User user = users.get(identity);
        if (user == null) {
            user = new User();
            user.userId = usersById.size() + 1;
            user.uniqueId = "U" + user.userId + "-" + UUID.randomUUID().toString().substring(0, 8);
            user.gameId = text(in, "gameId");
            user.loginPlatform = platform;
            user.deviceId = text(in, "deviceId");
            users.put(identity, user);
            usersById.put(user.uniqueId, user);
        }
        return user;
    }

    private User find(String uniqueId) throws Refused {
        User user = uniqueId == null ? null : usersById.get(uniqueId);
        if (user == null) {
            throw new Refused(ERR_TOKEN, "unknown user or token");
        }
        return user;
    }

    /**
     * A login's answer: the user and a new token that only this server accepts.
     */
    private Map<String, Object> loggedIn(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.uniqueId);
        Map<String, Object> info = result("uniqueId", user.uniqueId, "userId", user.userId, "gameId", user.gameId,
                "loginPlatform", user.loginPlatform, "authed", !"app-visitor".equals(user.loginPlatform),
                "isRealName", user.isRealName, "birthday", user.birthday, "deviceId", user.deviceId);
        return result("userInfo", info, "token", token, "openRealName", !realNameOff.contains(user.gameId));
    }

    private static Map<String, Object> result(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String text(Map<String, Object> in, String key) {
        Object value = in.get(key);
        return value == null ? "" : value.toString();
    }

    private static String required(Map<String, Object> in, String key) throws Refused {
        String value = text(in, key);
        if (value.isEmpty()) {
            throw new Refused(ERR_MISSING, key + " is empty");
        }
        return value;
    }
}
