// Stand-in for the pay platform, the server behind RennemexEnvironment's URLs: a small working
// server on loopback. Each request is a POST of JSON to /<method>; the platform keeps the orders,
// trades and withdrawals it is sent and answers from them with {"mate": {"code", "msg"}, ...}.
// It refuses what a server refuses: an amount that is not a positive sum of yuan (E101), an
// unknown order (E102), a withdrawal over the merchant's balance (E103), a trade without a card
// (E104) and a method it does not serve (E100).
package com.rennemex.platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PayPlatform {

    private final HttpServer server;
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final List<JsonObject> trades = new ArrayList<>();
    private final List<JsonObject> withdrawals = new ArrayList<>();
    private int serial;

    /** Starts a platform on a free loopback port. */
    public PayPlatform() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            JsonObject request;
            try (InputStream in = exchange.getRequestBody()) {
                request = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            byte[] body = answer(exchange.getRequestURI().getPath().substring(1), request).toString()
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address to give RennemexEnvironment.setPayURL. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The trades recorded so far. */
    public synchronized List<JsonObject> trades() {
        return new ArrayList<>(trades);
    }

    private synchronized JsonObject answer(String method, JsonObject in) {
        String merchant = text(in, "merchantCode");
        BigDecimal amount = amount(in);
        JsonObject order = orders.get(text(in, "sysOrderId"));
        switch (method) {
            case "orderAuth":
            case "unionQRPay": {
                if (amount == null) {
                    return refuse("E101", "金额无效");
                }
                JsonObject created = record("sysOrderId", "SO" + (++serial), merchant, amount);
                if (method.equals("unionQRPay")) {
                    created.addProperty("qrcode", "QR" + created.get("sysOrderId").getAsString());
                }
                orders.put(created.get("sysOrderId").getAsString(), created);
                return ok(method.equals("orderAuth") ? "订单认证成功" : "二维码已生成", created);
            }
            case "connect":
                if (order == null) {
                    return refuse("E102", "订单不存在");
                }
                order.addProperty("authComplete", true);
                return ok("认证完成", order);
            case "trade":
            case "noCardPay": {
                JsonObject card = in.has("card") && in.get("card").isJsonObject() ? in.getAsJsonObject("card") : null;
                if (amount == null) {
                    return refuse("E101", "金额无效");
                }
                // A card-less payment needs an order; a card payment may name one.
                if (order == null && (method.equals("noCardPay") || !text(in, "sysOrderId").isEmpty())) {
                    return refuse("E102", "订单不存在");
                }
                if (method.equals("trade") && (card == null || !card.has("cardNo"))) {
                    return refuse("E104", "没有卡片信息");
                }
                JsonObject trade = record("sysOrderId", order != null ? text(order, "sysOrderId") : "SO" + (++serial), merchant, amount);
                trade.addProperty("payType", text(in, "payType"));
                if (card != null) {
                    trade.addProperty("cardNo", text(card, "cardNo"));
                }
                trades.add(trade);
                return ok("交易成功", trade);
            }
            case "qrPayResult": {
                if (order == null) {
                    return refuse("E102", "订单不存在");
                }
                JsonObject state = order.deepCopy();
                state.addProperty("paid", find(trades, "sysOrderId", text(order, "sysOrderId")) != null);
                return ok("查询成功", state);
            }
            case "queryAccountMoney": {
                JsonObject account = new JsonObject();
                account.addProperty("merchantCode", merchant);
                account.addProperty("balance", balance(merchant).toPlainString());
                return ok("查询成功", account);
            }
            case "withdrawalsTask":
            case "withdrawalsT1Task": {
                if (amount == null) {
                    return refuse("E101", "金额无效");
                }
                if (balance(merchant).compareTo(amount) < 0) {
                    return refuse("E103", "余额不足");
                }
                JsonObject withdrawal = record("withdrawalId", "WD" + (++serial), merchant, amount);
                withdrawal.addProperty("settle", method.equals("withdrawalsTask") ? "T0" : "T1");
                withdrawals.add(withdrawal);
                JsonObject paid = withdrawal.deepCopy();
                paid.addProperty("balance", balance(merchant).toPlainString());
                return ok("提现成功", paid);
            }
            case "queryWithdrawalsAccountTask":
                return list(withdrawals, merchant);
            case "getTransFlowString":
                return list(trades, merchant);
            case "getTransFlowDetailString": {
                JsonObject trade = find(trades, "sysOrderId", text(in, "sysOrderId"));
                return trade == null ? refuse("E102", "订单不存在") : ok("查询成功", trade);
            }
            default:
                return refuse("E100", "不支持的接口：" + method);
        }
    }

    /** A positive sum of yuan with at most two decimals, or null. */
    private static BigDecimal amount(JsonObject in) {
        try {
            BigDecimal amount = new BigDecimal(text(in, "amount"));
            return amount.signum() > 0 && amount.scale() <= 2 ? amount : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private BigDecimal balance(String merchant) {
        BigDecimal balance = BigDecimal.ZERO;
        for (JsonObject trade : trades) {
            if (merchant.equals(text(trade, "merchantCode"))) {
                balance = balance.add(new BigDecimal(text(trade, "amount")));
            }
        }
        for (JsonObject withdrawal : withdrawals) {
            if (merchant.equals(text(withdrawal, "merchantCode"))) {
                balance = balance.subtract(new BigDecimal(text(withdrawal, "amount")));
            }
        }
        return balance;
    }

    private static JsonObject record(String idKey, String id, String merchant, BigDecimal amount) {
        JsonObject record = new JsonObject();
        record.addProperty(idKey, id);
        record.addProperty("merchantCode", merchant);
        record.addProperty("amount", amount.toPlainString());
        return record;
    }

    private static JsonObject find(List<JsonObject> records, String key, String value) {
        for (JsonObject record : records) {
            if (value.equals(text(record, key))) {
                return record;
            }
        }
        return null;
    }

    private static JsonObject list(List<JsonObject> records, String merchant) {
        JsonArray list = new JsonArray();
        for (JsonObject record : records) {
            if (merchant.equals(text(record, "merchantCode"))) {
                list.add(record);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("list", list);
        return ok("查询成功", answer);
    }

    private static String text(JsonObject in, String key) {
        JsonElement value = in.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject ok(String msg, JsonObject data) {
        JsonObject answer = data.deepCopy();
        answer.add("mate", mate("0000", msg));
        return answer;
    }

    private static JsonObject refuse(String code, String msg) {
        JsonObject answer = new JsonObject();
        answer.add("mate", mate(code, msg));
        return answer;
    }

    private static JsonObject mate(String code, String msg) {
        JsonObject mate = new JsonObject();
        mate.addProperty("code", code);
        mate.addProperty("msg", msg);
        return mate;
    }
}
