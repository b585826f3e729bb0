/*
 * Stand-in for the shop server behind http://.../index.php/api (the real one can't be had).
 * A small HTTP server on 127.0.0.1 answering the form POSTs (method=<name> plus params) that
 * api.ApiClient sends, computing every answer from in-memory state loaded from shop-data.json
 * at each start. Answers {"rsp":"succ","data":...} or {"rsp":"fail","res":code,"data":message}.
 * Requests carry no session: a missing member_id means member "1", and there is one cart.
 *
 * Start data: member "1" (pay password 123456, deposit 5000.00, addresses 1 and 2);
 * goods 1-14 (product_id 101-114, bn 6900000000011..141), categories 1 > 2 > 4, 1 > 3, 5 > 6;
 * group-buy act_id 1 (goods 5). Orders of member 1:
 *   20261201000001 unpaid, is_purchase            20261201000005 refund requested (refunds_status 1)
 *   20261201000002 paid, unshipped, sale_type 2   20261201000006 refunded (2), dead
 *   20261201000003 shipped, with delivery/logi    20261201000007 refund refused (3)
 *   20261201000004 finished, is_purchase          20261201000008 unpaid, is_generation, offlinecard
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;

public class ShopServer {
    private static final int PAGE_SIZE = 10;
    private static final List<String> LIST_PARAMS = Arrays.asList("method", "cat_id", "page", "member_id", "order", "order_type");
    private static final String[] LIST_KEYS = {"goods_id", "product_id", "name", "price", "mktprice", "store", "buy_count",
            "fx_1_price", "purchase_price", "cat_id", "brand_id", "product_area", "duty_type"};
    private static byte[] png;

    private final HttpServer http;
    private final String base;
    private final JSONObject data;
    private final Map<String, JSONObject> goods = new LinkedHashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final Map<String, Integer> cart = new LinkedHashMap<>();
    private final Map<String, Integer> fastCart = new LinkedHashMap<>();
    private final Set<String> consigned = new HashSet<>();
    private int orderSeq;

    /** A failed call: its message is the answer's data. */
    private static class Fail extends RuntimeException {
        final String res;

        Fail(String res, String message) {
            super(message);
            this.res = res;
        }
    }

    public static ShopServer start(int port) throws IOException {
        return new ShopServer(port);
    }

    private ShopServer(int port) throws IOException {
        try (InputStream in = ShopServer.class.getResourceAsStream("shop-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (JSONObject g : list(data.getJSONArray("goods"))) goods.put(g.getString("goods_id"), g);
            for (JSONObject o : list(data.getJSONArray("orders"))) {
                if (o.getInt("ship_status") == 1 && "active".equals(o.getString("status")))
                    o.put("auto_rtime", now() + 10 * 86400);
                orders.put(o.getString("order_id"), o);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/index.php/api", this::api);
        http.createContext("/img/", ex -> send(ex, "image/png", image()));
        http.start();
    }

    public String url() {
        return base + "/index.php/api";
    }

    public void stop() {
        http.stop(0);
    }

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        JSONObject rsp;
        synchronized (this) {
            try {
                rsp = obj("rsp", "succ", "data", call(p.getOrDefault("method", ""), p));
            } catch (Fail f) {
                rsp = obj("rsp", "fail", "res", f.res, "data", f.getMessage());
            } catch (Exception e) {
                rsp = obj("rsp", "fail", "res", "error", "data", "请求参数错误：" + e.getMessage());
            }
        }
        send(ex, "application/json; charset=utf-8", rsp.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object call(String method, Map<String, String> p) throws Exception {
        String member = p.getOrDefault("member_id", "1");
        switch (method) {
            case "distribution.purchase.getGoodsList": return goodsList(p, member);
            case "distribution.purchase.getPurchaseScreen": return screen(p.getOrDefault("cat_id", ""));
            case "distribution.purchase.proxy":
                if (!consigned.add(member + "/" + goods(p.get("goods_id")).getString("goods_id")))
                    throw new Fail("proxied", "已代销该商品");
                return "代销成功";
            case "distribution.item.getGoodsDetail": return obj("data", detail(goods(p.get("goods_id")), member));
            case "groupactivity.index.get_detail": {
                for (JSONObject a : list(data.getJSONArray("activities"))) {
                    if (!a.getString("act_id").equals(p.get("act_id"))) continue;
                    JSONObject d = detail(goods(a.getString("goods_id")), member);
                    d.put("act_id", a.getString("act_id")).put("price", a.getString("price")).put("buy_limit", a.getInt("buy_limit"));
                    return obj("data", d);
                }
                throw new Fail("no_act", "活动不存在");
            }
            case "mobileapi.goods.get_gid":
                for (JSONObject g : goods.values())
                    if (g.getString("product_id").equals(p.get("pid")) || g.getString("bn").equals(p.get("pid")))
                        return g.getString("goods_id");
                throw new Fail("no_goods", "未找到该商品");
            case "mobileapi.goods.goodslink": {
                JSONArray ids = data.getJSONObject("links").optJSONArray(p.getOrDefault("", "")), out = new JSONArray();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject g = goods(ids.getString(i));
                    out.put(obj("goods_id", g.getString("goods_id"), "name", g.getString("name"),
                            "price", g.getString("price"), "image_default", img(g.getString("img"))));
                }
                return out;
            }
            case "mobileapi.goods.get_comments": return comments(p.get("goods_id"));
            case "mobileapi.cart.add": {
                boolean fast = "is_fastbuy".equals(p.get("btype"));
                if (fast) fastCart.clear();
                add(fast ? fastCart : cart, p.get("product_id"), Integer.parseInt(p.getOrDefault("num", "1")));
                return obj("items_quantity", quantity(cart));
            }
            case "mobileapi.cart.get_cart_quantity": return obj("items_quantity", quantity(cart));
            case "mobileapi.cart.checkout": return checkout(cart(p));
            case "mobileapi.cart.total": return totals(cart(p));
            case "mobileapi.cart.batch_add_cart":
                for (JSONObject item : list(new JSONArray(p.get("goods"))))
                    add(cart, item.getString("product_id"), item.optInt("num", 1));
                return obj("items_quantity", quantity(cart));
            case "mobileapi.order.select_payment": return data.getJSONArray("payments");
            case "mobileapi.member.receiver": {
                JSONObject m = data.getJSONObject("members").optJSONObject(member);
                return m == null ? new JSONArray() : m.getJSONArray("addresses");
            }
            case "mobileapi.member.verify_pay_password":
                if (!member(member).getString("pay_password").equals(p.get("pay_password")))
                    throw new Fail("pay_password", "支付密码错误");
                return "验证成功";
            case "mobileapi.order.create": return create(p, member);
            case "mobileapi.paycenter.dopayment": return pay(order(p.get("payment_order_id")), p.getOrDefault("payment_pay_app_id", ""));
            case "b2c.order.detail":
                return obj("order_id", p.get("tid"), "pay_status", order(p.get("tid")).getInt("pay_status") == 1 ? "PAY_FINISH" : "PAY_NO");
            case "mobileapi.member.orderdetail": return obj("order", orderDetail(order(p.get("order_id"))));
            case "mobileapi.order.get_dlycorp": return data.getJSONArray("corps");
            case "mobileapi.order.godelivery": return deliver(order(p.get("order_id")), p.getOrDefault("logi_no", ""), p.get("corp_id"));
            case "mobileapi.order.dofinish": {
                JSONObject o = order(p.get("order_id"));
                check(active(o) && o.getInt("ship_status") == 1, "订单未发货，不能确认收货");
                o.put("status", "finish").put("last_modified", now());
                return "确认收货成功";
            }
            case "mobileapi.order.docancel": {
                JSONObject o = order(p.get("order_id"));
                check(active(o) && o.getInt("pay_status") == 0, "订单已支付或已关闭，不能取消");
                o.put("status", "dead").put("last_modified", now());
                for (JSONObject item : list(o.getJSONArray("items"))) {
                    JSONObject g = product(item.getString("product_id"));
                    g.put("buy_count", g.getInt("buy_count") - item.getInt("quantity"));
                }
                return "订单已关闭";
            }
            case "mobileapi.order.dodelete": {
                JSONObject o = order(p.get("order_id"));
                check(!active(o) || o.getInt("refunds_status") == 2, "进行中的订单不能删除");
                orders.remove(o.getString("order_id"));
                return "订单已删除";
            }
            default: throw new Fail("no_method", "未知接口");
        }
    }

    // Goods

    private JSONObject goodsList(Map<String, String> p, String member) throws JSONException {
        Set<String> cats = subtree(p.getOrDefault("cat_id", ""));
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject g : goods.values()) {
            boolean ok = cats == null || cats.contains(g.getString("cat_id"));
            for (Map.Entry<String, String> e : p.entrySet())
                ok &= LIST_PARAMS.contains(e.getKey()) || e.getValue().equals(g.optString(e.getKey(), null));
            if (ok) hits.add(g);
        }
        String order = p.getOrDefault("order", "");
        if (!order.isEmpty()) {
            Comparator<JSONObject> c = Comparator.comparingDouble(g -> g.optDouble(order, 0));
            hits.sort("DESC".equalsIgnoreCase(p.get("order_type")) ? c.reversed() : c);
        }
        int from = (Math.max(1, Integer.parseInt(p.getOrDefault("page", "1"))) - 1) * PAGE_SIZE;
        JSONArray page = new JSONArray();
        for (JSONObject g : hits.subList(Math.min(from, hits.size()), Math.min(from + PAGE_SIZE, hits.size()))) {
            page.put(new JSONObject(g, LIST_KEYS).put("img_url", img(g.getString("img")))
                    .put("proxy_status", consigned.contains(member + "/" + g.getString("goods_id")))
                    .put("purchase_status", purchased(member, g.getString("product_id"))));
        }
        return obj("total_results", hits.size(), "data", page);
    }

    /** The category and all its descendants; null (all goods) for "". */
    private Set<String> subtree(String catId) throws JSONException {
        if (catId.isEmpty()) return null;
        Set<String> cats = new HashSet<>(Collections.singleton(catId));
        for (boolean grew = true; grew; ) {
            grew = false;
            for (JSONObject c : list(data.getJSONArray("categories")))
                if (cats.contains(c.getString("pid"))) grew |= cats.add(c.getString("cat_id"));
        }
        return cats;
    }

    private JSONObject screen(String catId) throws JSONException {
        Set<String> cats = subtree(catId);
        JSONArray groups = new JSONArray();
        for (JSONObject s : list(data.getJSONArray("screen"))) {
            Set<String> values = new TreeSet<>();
            for (JSONObject g : goods.values())
                if (cats == null || cats.contains(g.getString("cat_id"))) values.add(g.optString(s.getString("key")));
            values.remove("");
            JSONArray out = new JSONArray();
            for (String v : values) out.put(obj("value", v, "name", s.getJSONObject("names").optString(v, v)));
            groups.put(obj("key", s.getString("key"), "name", s.getString("name"), "values", out));
        }
        return obj("screen", groups);
    }

    private boolean purchased(String member, String productId) throws JSONException {
        for (JSONObject o : orders.values()) {
            if (!o.getString("member_id").equals(member) || !o.getBoolean("is_purchase") || "dead".equals(o.getString("status")))
                continue;
            for (JSONObject item : list(o.getJSONArray("items")))
                if (item.getString("product_id").equals(productId)) return true;
        }
        return false;
    }

    private JSONObject detail(JSONObject g, String member) throws JSONException {
        String id = g.getString("goods_id");
        JSONObject d = new JSONObject(g.toString());
        JSONArray names = g.optJSONArray("images"), images = new JSONArray();
        for (int i = 0; i < (names == null ? 1 : names.length()); i++)
            images.put(obj("image_url", img(names == null ? g.getString("img") : names.getString(i))));
        d.put("images", images.toString()).put("img_url", img(g.getString("img"))).put("qrcode", img("qrcode-" + id))
                .put("share_url", base + "/index.php/product-" + id + ".html").put("comments_count", comments(id).length())
                .put("proxy_status", consigned.contains(member + "/" + id)).put("store", g.getInt("store") - g.getInt("buy_count"));
        return d;
    }

    private JSONArray comments(String goodsId) throws JSONException {
        JSONArray c = data.getJSONObject("comments").optJSONArray(goodsId == null ? "" : goodsId);
        return c == null ? new JSONArray() : c;
    }

    private JSONObject goods(String goodsId) {
        JSONObject g = goods.get(goodsId);
        if (g == null) throw new Fail("no_goods", "商品不存在");
        return g;
    }

    private JSONObject product(String productId) throws JSONException {
        for (JSONObject g : goods.values()) if (g.getString("product_id").equals(productId)) return g;
        throw new Fail("no_goods", "商品不存在");
    }

    private String img(String name) {
        return base + "/img/" + name + ".png";
    }

    // Cart

    private Map<String, Integer> cart(Map<String, String> p) {
        return "true".equals(p.get("isfastbuy")) ? fastCart : cart;
    }

    private void add(Map<String, Integer> c, String productId, int num) throws JSONException {
        JSONObject g = product(productId);
        int total = c.getOrDefault(productId, 0) + num;
        check(num > 0, "购买数量错误");
        if (total > g.getInt("store") - g.getInt("buy_count")) throw new Fail("stock", "库存不足");
        c.put(productId, total);
    }

    private static int quantity(Map<String, Integer> c) {
        int n = 0;
        for (int q : c.values()) n += q;
        return n;
    }

    private JSONObject checkout(Map<String, Integer> c) throws Exception {
        check(!c.isEmpty(), "购物车为空");
        JSONArray items = new JSONArray(), shippings = new JSONArray();
        for (Map.Entry<String, Integer> e : c.entrySet()) {
            JSONObject g = product(e.getKey());
            JSONObject product = obj("goods_id", g.getString("goods_id"), "product_id", e.getKey(), "name", g.getString("name"),
                    "price", obj("price", g.getString("price")), "thumbnail_url", img(g.getString("img")));
            items.put(obj("obj_items", obj("products", new JSONArray().put(product)), "quantity", e.getValue(),
                    "subtotal_prefilter_after", money(g.getDouble("price") * e.getValue()), "sale_type", g.optString("sale_type", "1")));
        }
        for (JSONObject s : list(data.getJSONArray("shippings"))) shippings.put(obj("shipping", s.toString(), "branch_id", ""));
        return obj("goods", items, "shippings", shippings, "md5_cart_info", md5(c.toString()), "trigger_tax", data.getBoolean("invoice"),
                "coupon_lists", new JSONArray());
    }

    /** Subtotal (price x quantity), the promotion, freight (the highest of the goods' freights) and the total. */
    private JSONObject totals(Map<String, Integer> c) throws JSONException {
        check(!c.isEmpty(), "购物车为空");
        double subtotal = 0, freight = 0;
        for (Map.Entry<String, Integer> e : c.entrySet()) {
            JSONObject g = product(e.getKey());
            subtotal += g.getDouble("price") * e.getValue();
            freight = Math.max(freight, g.getDouble("cost_freight"));
        }
        JSONObject promo = data.getJSONObject("promotion");
        boolean pmt = subtotal >= promo.getDouble("min");
        double off = pmt ? promo.getDouble("minus") : 0;
        return obj("subtotal_price", money(subtotal), "preferential_price", money(off), "cost_freight", money(freight),
                "total_amount", money(subtotal - off + freight), "pmt_order_info", pmt ? promo.getString("info") : null);
    }

    // Orders

    private JSONObject create(Map<String, String> p, String member) throws Exception {
        Map<String, Integer> c = cart(p);
        check(!c.isEmpty(), "购物车为空");
        if (!md5(c.toString()).equals(p.get("md5_cart_info"))) throw new Fail("cart_changed", "购物车已变化");
        JSONObject m = member(member);
        String payApp = new JSONObject(p.getOrDefault("payment[pay_app_id]", "{}")).optString("pay_app_id");
        check(payment(payApp) != null, "请选择支付方式");
        String addrId = new JSONObject(p.getOrDefault("address", "{}")).optString("addr_id");
        check(address(m, addrId) != null, "请选择收货地址");
        JSONObject t = totals(c);
        JSONArray items = new JSONArray();
        double bonus = 0;
        for (Map.Entry<String, Integer> e : c.entrySet()) {
            JSONObject g = product(e.getKey());
            items.put(obj("product_id", e.getKey(), "quantity", e.getValue(), "price", g.getString("price")));
            bonus += g.getDouble("fx_1_price") * e.getValue();
            g.put("buy_count", g.getInt("buy_count") + e.getValue());
        }
        String id = new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("9%05d", ++orderSeq);
        String shipping = p.getOrDefault("shipping", "");
        boolean free = t.getDouble("total_amount") == 0;
        String saleType = p.getOrDefault("sale_type", "");
        orders.put(id, obj("order_id", id, "member_id", member, "status", "active", "pay_status", free ? 1 : 0,
                "ship_status", 0, "refunds_status", 0, "sale_type", saleType.isEmpty() ? "1" : saleType,
                "is_purchase", true, "is_generation", false, "total_amount", t.getString("total_amount"),
                "import_money", money(bonus), "cost_shipping", t.getString("cost_freight"),
                "shipping_name", shipping.isEmpty() ? "" : new JSONObject(shipping).optString("dt_name"),
                "pay_app_id", payApp, "addr_id", addrId, "memo", p.getOrDefault("memo", ""),
                "tax_company", p.getOrDefault("payment[tax_company]", ""),
                "createtime", now(), "last_modified", now(), "auto_rtime", 0, "items", items));
        c.clear();
        return obj("total_amount", t.getString("total_amount"), "order_objects", new JSONArray().put(obj("order_id", id)),
                "payinfo", obj("pay_app_id", payApp));
    }

    private JSONObject pay(JSONObject o, String app) throws Exception {
        check(active(o) && o.getInt("pay_status") == 0, "订单已支付或已关闭");
        String id = o.getString("order_id"), total = o.getString("total_amount");
        StringBuilder subject = new StringBuilder();
        for (JSONObject item : list(o.getJSONArray("items")))
            subject.append(subject.length() == 0 ? "" : ",").append(product(item.getString("product_id")).getString("name"));
        switch (app) {
            case "deposit": {
                JSONObject m = member(o.getString("member_id"));
                double balance = m.getDouble("advance") - Double.parseDouble(total);
                if (balance < 0) throw new Fail("balance", "预存款余额不足");
                m.put("advance", money(balance));
                o.put("pay_status", 1).put("pay_app_id", app).put("last_modified", now());
                return obj("pay_app_id", app, "order_id", id, "msg", "支付成功");
            }
            case "malipay":
                o.put("pay_app_id", app);
                return obj("pay_app_id", app, "order_id", id, "total_amount", total, "subject", subject.toString(),
                        "body", subject.toString(), "notify_url", base + "/index.php/notify/malipay");
            case "wxpayjsapi": {
                o.put("pay_app_id", app);
                String nonce = md5(id + System.nanoTime()).substring(0, 16), prepay = "wx" + md5(id).substring(0, 24);
                long ts = now();
                return obj("pay_app_id", app, "order_id", id, "total_amount", total, "prepayid", prepay, "noncestr", nonce,
                        "timestamp", String.valueOf(ts), "package", "Sign=WXPay",
                        "sign", md5("noncestr=" + nonce + "&prepayid=" + prepay + "&timestamp=" + ts).toUpperCase());
            }
            default: throw new Fail("payment", "不支持的支付方式");
        }
    }

    private JSONObject orderDetail(JSONObject o) throws JSONException {
        JSONObject d = new JSONObject(o.toString()), pay = payment(o.getString("pay_app_id"));
        JSONObject a = address(member(o.getString("member_id")), o.getString("addr_id"));
        String[] area = a.getString("area").split(":");
        JSONArray goodsItems = new JSONArray();
        for (JSONObject item : list(o.getJSONArray("items"))) {
            JSONObject g = product(item.getString("product_id"));
            goodsItems.put(obj("product", obj("product_id", item.getString("product_id"), "name", g.getString("name"),
                    "price", item.getString("price"), "quantity", item.getInt("quantity"), "thumbnail_pic_src", img(g.getString("img")))));
        }
        return d.put("systime", now()).put("order_url", base + "/index.php/order-" + o.getString("order_id") + ".html")
                .put("shipping", obj("cost_shipping", o.getString("cost_shipping"), "shipping_name", o.getString("shipping_name")))
                .put("payinfo", obj("pay_app_id", o.getString("pay_app_id")))
                .put("payment", obj("app_name", pay == null ? o.getString("pay_app_id") : pay.getString("app_display_name")))
                .put("consignee", obj("name", a.getString("name"), "mobile", a.getString("mobile"),
                        "addr", area[1].replace("/", "") + " " + a.getString("addr")))
                .put("goods_items", goodsItems);
    }

    private String deliver(JSONObject o, String logiNo, String corpId) throws JSONException {
        check(active(o) && o.getInt("pay_status") == 1 && o.getInt("ship_status") == 0 && o.getInt("refunds_status") == 0,
                "订单不能发货");
        Object logiName = null;
        for (JSONObject c : list(data.getJSONArray("corps"))) if (c.getString("corp_id").equals(corpId)) logiName = c.getString("name");
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        o.put("ship_status", 1).put("auto_rtime", now() + 10 * 86400).put("delivery", obj("logi_name", logiName,
                "delivery_id", logiNo.isEmpty() ? null : logiNo,
                "logi", new JSONArray().put(obj("AcceptStation", "商家已发货", "AcceptTime", time, "Remark", ""))));
        return "发货成功";
    }

    private JSONObject order(String orderId) {
        JSONObject o = orders.get(orderId);
        if (o == null) throw new Fail("no_order", "订单不存在");
        return o;
    }

    private static boolean active(JSONObject o) throws JSONException {
        return "active".equals(o.getString("status"));
    }

    // Members and settings

    private JSONObject member(String memberId) throws JSONException {
        JSONObject m = data.getJSONObject("members").optJSONObject(memberId);
        if (m == null) throw new Fail("no_member", "会员不存在");
        return m;
    }

    private static JSONObject address(JSONObject member, String addrId) throws JSONException {
        for (JSONObject a : list(member.getJSONArray("addresses"))) if (a.getString("addr_id").equals(addrId)) return a;
        return null;
    }

    private JSONObject payment(String appId) throws JSONException {
        for (JSONObject pay : list(data.getJSONArray("payments"))) if (pay.getString("app_id").equals(appId)) return pay;
        return null;
    }

    // Helpers

    private static void check(boolean ok, String message) {
        if (!ok) throw new Fail("invalid", message);
    }

    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    /** A JSONObject of key/value pairs; a null value becomes JSON null. */
    private static JSONObject obj(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static synchronized byte[] image() throws IOException {
        if (png == null) {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 64; i++) image.setRGB(i % 8, i / 8, 0xE0E0E0);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();
        }
        return png;
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
