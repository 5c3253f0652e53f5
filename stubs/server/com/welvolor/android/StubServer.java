// Stand-in for the SDK's login and game servers, which cannot be had here: a JDK HttpServer on port 80
// of this machine (the settings point every URL at http://localhost), started and stopped by the tests.
package com.welvolor.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

    public static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> paid = new ConcurrentHashMap<>();
    // "" answers the web cashier, or "finished" / "thirdParty"
    public static volatile String orderAnswer = "";
    private static HttpServer server;

    public static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(80), 0);
        server.createContext("/", StubServer::handle);
        server.start();
    }

    public static void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String path = exchange.getRequestURI().getPath();
        String phone = form.getOrDefault("phone", "");
        JSONObject data = new JSONObject();
        String error = null;
        try {
            if (path.equals("/login/get_phone")) {
                if (phone.isEmpty()) {
                    error = "手机号不能为空";
                } else {
                    codes.put(phone, String.format("%06d", new SecureRandom().nextInt(1000000)));
                    System.out.println("Phone code for " + phone + ": " + codes.get(phone));
                }
            } else if (path.equals("/login/auth_phone")) {
                if (!form.getOrDefault("phoneCode", "").equals(codes.get(phone))) {
                    error = "验证码错误";
                } else {
                    data.put("userId", "u" + phone).put("phone", phone).put("deviceId", form.get("deviceId"));
                }
            } else if (path.equals("/game/init")) {
                int money = Integer.parseInt(form.getOrDefault("orderMoneyFen", "0"));
                if (form.getOrDefault("productId", "").isEmpty() || money <= 0) {
                    error = "订单参数错误";
                } else {
                    String orderNum = "BR" + System.nanoTime();
                    paid.put(orderNum, false);
                    data.put("orderNum", orderNum).put("orderMoneyFen", money).put("payUrl", "http://localhost/pay/" + orderNum)
                            .put("finished", orderAnswer.equals("finished")).put("thirdParty", orderAnswer.equals("thirdParty"));
                }
            } else if (path.startsWith("/pay/") && paid.containsKey(path.substring(5))) {
                paid.put(path.substring(5), true);
            } else if (path.equals("/game/check_pay_status")) {
                data.put("paid", paid.getOrDefault(form.getOrDefault("orderNumber", ""), false));
            }
        } catch (Exception e) {
            error = e.toString();
        }
        byte[] answer = String.format("{\"code\":%d,\"message\":%s,\"data\":%s}", error == null ? 0 : 1,
                JSONObject.quote(error == null ? "ok" : error), data).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
