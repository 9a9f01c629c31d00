/*
 * Stand-in for the SDK's account and payment API (the /mem/ paths of the SDK's UserService),
 * kept in memory: users with passwords and tokens, verification codes (printed to the console),
 * coins in cents, wan cards and orders. Every reply is the {ret, msg, data} JSON the SDK reads;
 * ret 0 is success. Alipay and WeChat orders stay unpaid: nothing here ever pays them.
 */
package standin;

import com.google.gson.Gson;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class AccountService {

    public static class User {
        public final String uid;
        public String username;
        public String password;
        public String mobile;
        public String token;
        public long coin;
        public String realName;
        public String idNumber;
        public final List<Card> cards = new ArrayList<>();

        User(String uid) {
            this.uid = uid;
        }
    }

    public static class Card {
        public final String id;
        public final String title;
        public long balance;

        public Card(String id, String title, long balance) {
            this.id = id;
            this.title = title;
            this.balance = balance;
        }
    }

    public static class Order {
        public final String id;
        public final User user;
        /** "pay" (a game purchase) or "topup" (coins). */
        public final String kind;
        public final long paid;
        public final String outTradeNo;
        public final String name;
        /** Set only by a test that plays the paying user; the stand-in never pays. */
        public boolean paidByUser;
        boolean credited;

        Order(String id, User user, String kind, long paid, String outTradeNo, String name) {
            this.id = id;
            this.user = user;
            this.kind = kind;
            this.paid = paid;
            this.outTradeNo = outTradeNo;
            this.name = name;
        }
    }

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final AtomicInteger ids = new AtomicInteger(10000);
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();

    /**
     * Told of each Alipay or WeChat order as it is created. Whoever plays the paying user (a test)
     * may mark it paid there; the stand-in itself never pays an order.
     */
    public volatile Consumer<Order> payer;

    /** Answers of the configuration paths, set by whoever runs the stand-in. */
    public volatile int needRealName = 0;
    /** The newest client version, and the oldest one still allowed without updating. */
    public volatile int newestVersion = 1;
    public volatile int oldestAllowedVersion = 1;
    public volatile String updateNote = "";
    public volatile String updateUrl = "https://update.example/mobile/shentu.apk";
    public volatile String simulatorPackages = "";
    public volatile String plugPackages = "";
    public volatile String plugIntervals = "";
    public volatile String serviceTel = "400-000-0000";
    public volatile String serviceQQ = "800000000";

    public synchronized void reset() {
        users.clear();
        codes.clear();
        orders.clear();
        needRealName = 0;
        newestVersion = 1;
        oldestAllowedVersion = 1;
        updateNote = "";
        simulatorPackages = "";
        plugPackages = "";
        plugIntervals = "";
        payer = null;
    }

    public synchronized User addUser(String username, String password, String mobile) {
        User user = new User(String.valueOf(ids.incrementAndGet()));
        user.username = username;
        user.password = password;
        user.mobile = mobile;
        users.put(user.uid, user);
        return user;
    }

    public synchronized User user(String usernameOrMobile) {
        for (User user : users.values()) {
            if (usernameOrMobile.equals(user.username) || usernameOrMobile.equals(user.mobile)) {
                return user;
            }
        }
        return null;
    }

    /** The last verification code sent to the mobile number, or null. */
    public synchronized String code(String mobile) {
        return codes.get(mobile);
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders.values());
    }

    synchronized byte[] handle(String path, String form) {
        Map<String, String> p = parse(form);
        settle();
        Object reply;
        try {
            reply = answer(path.substring("/mem/".length()), p);
        } catch (Failure f) {
            reply = reply(f.ret, f.getMessage(), null);
        }
        return gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
    }

    private static class Failure extends RuntimeException {
        final int ret;

        Failure(int ret, String msg) {
            super(msg);
            this.ret = ret;
        }
    }

    private static void check(boolean ok, String msg) {
        if (!ok) {
            throw new Failure(1, msg);
        }
    }

    private Object answer(String path, Map<String, String> p) {
        switch (path) {
            case "sys_contact":
                return ok(map("tel", serviceTel, "qq", serviceQQ));
            case "app_up": {
                long ver = number(p, "ver");
                return ok(map("up", ver < newestVersion ? 1 : 0, "absolute", ver < oldestAllowedVersion ? 1 : 0,
                        "note", updateNote, "url", updateUrl));
            }
            case "simulator":
                return ok(map("info", simulatorPackages));
            case "wg":
                return ok(map("info", plugPackages));
            case "twg":
                return ok(map("info", plugIntervals));
            case "ajax_agent_info":
                return ok(map("need_real_name", needRealName));
            case "ajax_login": {
                User user = user(value(p, "username"));
                check(user != null && user.password.equals(p.get("password")), "用户名或密码错误");
                return ok(signIn(user));
            }
            case "ajax_regist": {
                String username = value(p, "username");
                check(username.length() >= 5, "用户名至少5位");
                check(user(username) == null, "用户名已被注册");
                checkRealName(p);
                User user = addUser(username, value(p, "password"), p.get("mobile"));
                setRealName(user, p);
                return ok(signIn(user));
            }
            case "ajax_mobile_regist": {
                String mobile = value(p, "mobile");
                check(user(mobile) == null, "手机号已被注册");
                useCode(mobile, p.get("code"));
                checkRealName(p);
                User user = addUser(null, value(p, "password"), mobile);
                setRealName(user, p);
                return ok(signIn(user));
            }
            case "send_ma":
                return ok(map("mobile", sendCode(value(p, "mobile"))));
            case "send_ma/forget": {
                String mobile = value(p, "mobile");
                check(user(mobile) != null, "该手机号未注册");
                return ok(map("mobile", sendCode(mobile)));
            }
            case "ajax_forget": {
                String mobile = value(p, "mobile");
                User user = user(mobile);
                check(user != null, "该手机号未注册");
                useCode(mobile, p.get("code"));
                user.password = value(p, "password");
                return ok(signIn(user));
            }
            default:
                return answerSignedIn(path, caller(p), p);
        }
    }

    private Object answerSignedIn(String path, User user, Map<String, String> p) {
        switch (path) {
            case "ajax_basic":
                return ok(userData(user));
            case "get_code":
                return ok(map("code", String.format("%06d", random.nextInt(1000000))));
            case "ajax_bind_mobile": {
                String mobile = value(p, "mobile");
                check(user(mobile) == null, "手机号已被绑定");
                useCode(mobile, p.get("code"));
                user.mobile = mobile;
                return ok(userData(user));
            }
            case "replace_tel_code":
                if ("1".equals(p.get("step"))) {
                    check(user.mobile != null, "未绑定手机");
                    return ok(map("mobile", sendCode(user.mobile)));
                }
                check(user(value(p, "mobile")) == null, "手机号已被绑定");
                return ok(map("mobile", sendCode(p.get("mobile"))));
            case "replace_tel": {
                String mobile = value(p, "mobile");
                check(user.mobile != null, "未绑定手机");
                useCode(user.mobile, p.get("old_code"));
                useCode(mobile, p.get("code"));
                user.mobile = mobile;
                return ok(userData(user));
            }
            case "ajax_edit_password":
                check(user.password.equals(p.get("password")), "原密码错误");
                user.password = value(p, "new_password");
                return ok(null);
            case "ajax_bind_idcard":
                check(user.realName == null, "已实名认证");
                check(!value(p, "card_name").isEmpty() && !value(p, "card_no").isEmpty(), "请填写姓名和身份证号");
                setRealName(user, p);
                return ok(userData(user));
            case "ajax_pay_card": {
                long paid = number(p, "paid");
                List<Object> list = new ArrayList<>();
                for (Card card : user.cards) {
                    if (card.balance >= paid) {
                        list.add(map("id", card.id, "title", card.title, "balance", card.balance));
                    }
                }
                return ok(map("list", list, "wbcard_ct", list.size()));
            }
            case "pay": {
                long paid = number(p, "paid");
                String cardId = p.get("wbcard_id");
                if (cardId != null) {
                    Card card = null;
                    for (Card c : user.cards) {
                        card = c.id.equals(cardId) ? c : card;
                    }
                    check(card != null, "玩币卡不存在");
                    check(card.balance >= paid, "玩币卡余额不足");
                    card.balance -= paid;
                } else {
                    check(user.coin >= paid, "玩币余额不足");
                    user.coin -= paid;
                }
                Order order = newOrder(user, "pay", paid, p);
                order.credited = true;
                return ok(map("trade_no", order.id, "out_trade_no", order.outTradeNo));
            }
            case "pay_trade":
                return ok(payment(newPaymentOrder(user, "pay", number(p, "paid"), p), "4".equals(p.get("pay_type"))));
            case "buy_coin": {
                long coins = number(p, "paid");
                check(coins > 0, "请选择充值金额");
                return ok(payment(newPaymentOrder(user, "topup", coins * 100, p), "1".equals(p.get("pay_type"))));
            }
            case "check_order_dj":
            case "check_order": {
                Order order = orders.get(value(p, "order_id"));
                check(order != null && order.user == user, "订单不存在");
                return reply(0, "", order.paidByUser ? 1 : 0);
            }
            default:
                throw new Failure(404, "未知接口");
        }
    }

    /** Credits the coins of top-up orders that were paid since the last request. */
    private void settle() {
        for (Order order : orders.values()) {
            if (order.paidByUser && !order.credited) {
                order.credited = true;
                if (order.kind.equals("topup")) {
                    order.user.coin += order.paid;
                }
            }
        }
    }

    private User caller(Map<String, String> p) {
        String token = p.get("token");
        for (User user : users.values()) {
            if (token != null && token.equals(user.token)) {
                return user;
            }
        }
        throw new Failure(401, "请先登录");
    }

    private Map<String, Object> signIn(User user) {
        user.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        Map<String, Object> data = userData(user);
        data.put("token", user.token);
        return data;
    }

    private Map<String, Object> userData(User user) {
        return map("uid", user.uid, "username", user.username, "mobile", user.mobile, "avatar", "",
                "coin", user.coin, "is_bind", user.realName == null ? 0 : 1,
                "card_name", user.realName, "card_no", user.idNumber, "simulator", 0);
    }

    private String sendCode(String mobile) {
        check(mobile != null && mobile.matches("1\\d{10}"), "手机号不正确");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        System.out.println("[stand-in] verification code for " + mobile + ": " + code);
        return mobile;
    }

    private void useCode(String mobile, String code) {
        check(code != null && !code.isEmpty(), "请输入验证码");
        check(code.equals(codes.get(mobile)), "验证码错误");
        codes.remove(mobile);
    }

    private void checkRealName(Map<String, String> p) {
        if (needRealName == 1) {
            check(!value(p, "card_name").isEmpty() && !value(p, "card_no").isEmpty(), "请填写姓名和身份证号");
        }
    }

    private static void setRealName(User user, Map<String, String> p) {
        if (p.get("card_name") != null && !p.get("card_name").isEmpty()) {
            user.realName = p.get("card_name");
            user.idNumber = p.get("card_no");
        }
    }

    private Order newOrder(User user, String kind, long paid, Map<String, String> p) {
        String outTradeNo = p.containsKey("out_trade_no") ? p.get("out_trade_no") : "";
        Order order = new Order("T" + ids.incrementAndGet(), user, kind, paid, outTradeNo, p.get("name"));
        orders.put(order.id, order);
        return order;
    }

    /** An Alipay or WeChat order: the payer, if any, hears of it. */
    private Order newPaymentOrder(User user, String kind, long paid, Map<String, String> p) {
        Order order = newOrder(user, kind, paid, p);
        Consumer<Order> who = payer;
        if (who != null) {
            who.accept(order);
        }
        return order;
    }

    /** The order id with the Alipay order string or the WeChat pay page, whichever the pay type asks for. */
    private static Map<String, Object> payment(Order order, boolean alipay) {
        if (alipay) {
            return map("order_id", order.id, "alipay_str",
                    "out_trade_no=" + order.id + "&total_amount=" + String.format("%.2f", order.paid / 100.0));
        }
        return map("order_id", order.id, "url", "https://service.example/pay/wechat/" + order.id);
    }

    /** The WeChat pay page: a weixin: link that hands the order to WeChat. */
    byte[] wechatPage(String orderId) {
        return ("<html><body><a href=\"weixin://wap/pay?order=" + orderId + "\">打开微信支付</a></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static String value(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value;
    }

    private static long number(Map<String, String> p, String key) {
        try {
            return (long) Double.parseDouble(value(p, key));
        } catch (NumberFormatException e) {
            throw new Failure(1, "参数错误：" + key);
        }
    }

    private static Map<String, Object> reply(int ret, String msg, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ret", ret);
        reply.put("msg", msg);
        reply.put("data", data);
        return reply;
    }

    private static Map<String, Object> ok(Object data) {
        return reply(0, "", data);
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }
}
