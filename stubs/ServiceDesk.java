/*
 * Stand-in for the shop's service desk server (https://www.servicedesk.example/api/), which can't be
 * had here: the nine services that servicemain calls, written from its calls. State lives in memory,
 * seeded from stubs/servicedesk.txt; every answer is computed from it and from what the app sends.
 * Start: java stubs/ServiceDesk.java PORT [DATA]; it serves http://127.0.0.1:PORT/api/
 * (point the app's UserDetails setting api_url at it).
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class ServiceDesk {

    static final List<String> ADDRESS = List.of("door_no", "addr", "addr1", "addr2", "landmark", "locality", "city", "pin", "state", "country");
    // the request fields that the insert and update paths carry, in servicemain's order; null: the spinner's prompt
    static final List<String> INSERT = Arrays.asList("mobile_no", "xtag", "user_name", "email", "address1", "org_name", "purpose",
            "customer_remarks", "request_code1", "internal_remarks", null, "assign_to", "assign_mobile", "assign_email",
            "request_code2", "assign_check", "shop_id", "send_sms", "status");
    static final List<String> UPDATE = Arrays.asList("mobile_no", "xtag", "user_name", "email", "address1", "org_name", "purpose",
            "customer_remarks", "request_code1", "internal_remarks", null, "assign_to", "assign_mobile", "assign_email",
            "service_request_id", "request_code2", "assign_check", "shop_id", "status", "closer_comment");

    final Map<String, Map<String, String>> shops = new HashMap<>();
    final Map<String, Map<String, String>> customers = new HashMap<>();
    final Map<String, Map<String, String>> xtags = new LinkedHashMap<>();
    final List<Map<String, String>> callers = new ArrayList<>();
    final List<Map<String, String>> requests = new ArrayList<>();
    int nextAutoId = 1;

    ServiceDesk(List<String> data) {
        for (String line : data) {
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "shop":
                    shops.put(f[1], map("name", f[2], "total_sms", f[3], "remaining_sms", f[4]));
                    break;
                case "customer":
                    customers.put(f[1], map("name", f[2], "email", f[3]));
                    break;
                case "xtag":
                    Map<String, String> tag = map("mobile", f[2]);
                    for (int i = 3; i < f.length; i++) tag.put(ADDRESS.get(i - 3), f[i]);
                    xtags.put(f[1], tag);
                    break;
                case "caller":
                    callers.add(map("shop", f[1], "mobile", f[2], "created", f[3]));
                    break;
                default:
                    break;
            }
        }
    }

    List<String> tagsOf(String mobile) {
        List<String> tags = new ArrayList<>();
        xtags.forEach((tag, record) -> { if (record.get("mobile").equals(mobile)) tags.add(tag); });
        return tags;
    }

    Map<String, String> request(String key, String value, String shop) {
        for (Map<String, String> r : requests)
            if (r.get(key).equals(value) && r.get("shop_id").equals(shop)) return r;
        return null;
    }

    static void fill(Map<String, String> record, List<String> fields, List<String> p) {
        for (int i = 0; i < fields.size(); i++)
            if (fields.get(i) != null) record.put(fields.get(i), p.get(i + 1));
    }

    synchronized Map<String, Object> answer(List<String> p) {
        Map<String, Object> out = map("success", "true");
        switch (p.get(0)) {
            case "get-sms-count": {
                Map<String, String> shop = shops.get(p.get(1));
                out.put("data", map("remaining_sms", shop.get("remaining_sms"), "total_sms", shop.get("total_sms")));
                break;
            }
            case "caller-notification": {
                List<Object> data = new ArrayList<>();
                for (Map<String, String> c : callers) {
                    if (!c.get("shop").equals(p.get(1))) continue;
                    List<String> tags = tagsOf(c.get("mobile"));
                    data.add(map("buyer_mobile", c.get("mobile"), "xtag_uname", tags.isEmpty() ? "" : tags.get(0),
                            "xtag_name", customers.getOrDefault(c.get("mobile"), Map.of()).getOrDefault("name", ""), "created", c.get("created")));
                }
                out.put("status", "200");
                out.put("data", data);
                break;
            }
            case "get-sruser-details": {
                List<String> tags = tagsOf(p.get(1));
                String addressed = tags.stream().filter(t -> xtags.get(t).containsKey("addr")).findFirst().orElse(null);
                if (addressed != null)
                    out.put("data", map("value", "!Tag Available", "value1", addressed, "value2", String.valueOf(tags.size())));
                else
                    out.put("data", map("value", tags.isEmpty() ? "New Customer" : "*!Tag without Address*"));
                break;
            }
            case "get-addr-details": {
                Map<String, String> tag = xtags.getOrDefault(p.get(1), Map.of());
                Map<String, String> customer = customers.getOrDefault(tag.getOrDefault("mobile", ""), Map.of());
                Map<String, String> details = map("username", customer.getOrDefault("name", ""), "email", customer.getOrDefault("email", ""));
                for (String field : ADDRESS) details.put(field, tag.getOrDefault(field, ""));
                out.put("add_details", details);
                break;
            }
            case "get-srqueue-list": {
                List<Object> queue = new ArrayList<>();
                for (Map<String, String> r : requests)
                    if (r.get("shop_id").equals(p.get(2)) && (p.get(1).isEmpty() || r.get("mobile_no").equals(p.get(1)))) queue.add(r);
                out.put("data", map("status", "200", "count", String.valueOf(queue.size()), "queue_data", queue));
                break;
            }
            case "sr-create-new-xtag": {
                String address = p.get(2), email = p.get(3), name = p.get(4), mobile = p.get(5);
                List<String> tags = tagsOf(mobile);
                if (!tags.isEmpty()) {
                    out.put("data", map("status", "220", "xtag", tags.get(0)));
                } else if (name.isEmpty()) {
                    out.put("data", map("status", "400", "message", "Name is Required to create a !Tag"));
                } else {
                    String tag = "!T" + mobile.replaceAll("[^A-Za-z0-9]", "");
                    Map<String, String> record = map("mobile", mobile);
                    if (!address.isEmpty()) {
                        for (String field : ADDRESS) record.put(field, "");
                        record.put("addr", address);
                    }
                    xtags.put(tag, record);
                    customers.putIfAbsent(mobile, map("name", name, "email", email));
                    out.put("data", map("status", "200", "xtag", tag));
                }
                break;
            }
            case "insert-sr-data-url": {
                Map<String, String> r = map("auto_id", String.valueOf(nextAutoId++),
                        "created_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "closer_comment", "");
                for (String field : List.of("door_no", "address2", "appartment", "landmark", "locality", "city", "pin", "country", "state"))
                    r.put(field, "");
                fill(r, INSERT, p);
                r.put("service_request_id", String.valueOf(requests.stream().filter(q -> q.get("shop_id").equals(r.get("shop_id"))).count() + 1));
                requests.add(r);
                Map<String, String> shop = shops.get(r.get("shop_id"));
                int remaining = Integer.parseInt(shop.get("remaining_sms"));
                if (r.get("send_sms").equals("true") && remaining > 0) shop.put("remaining_sms", String.valueOf(remaining - 1));
                out.put("status", "200");
                break;
            }
            case "update-service-manager-details": {
                Map<String, String> r = request("service_request_id", p.get(15), p.get(18));
                if (r != null) fill(r, UPDATE, p);
                out.put("status", r != null ? "200" : "404");
                break;
            }
            case "get-selected-service-manager-details": {
                Map<String, String> r = request("auto_id", p.get(1), p.get(2));
                out.put("data", map("status", r != null ? "200" : "404", "data", r != null ? List.of(r) : List.of(), "host_data", List.of()));
                break;
            }
            default:
                out.put("status", "404");
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static <V> Map<String, V> map(Object... keysAndValues) {
        Map<String, V> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], (V) keysAndValues[i + 1]);
        return m;
    }

    static String json(Object o) {
        if (o instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            ((Map<?, ?>) o).forEach((k, v) -> j.add(json(k) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof List) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object v : (List<?>) o) j.add(json(v));
            return j.toString();
        }
        StringBuilder s = new StringBuilder("\"");
        for (char c : o.toString().toCharArray())
            s.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return s.append('"').toString();
    }

    public static HttpServer start(int port, Path data) throws IOException {
        ServiceDesk desk = new ServiceDesk(Files.readAllLines(data, StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", exchange -> {
            List<String> segments = new ArrayList<>();
            for (String s : exchange.getRequestURI().getRawPath().substring("/api/".length()).split("/", -1))
                segments.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
            byte[] body = json(desk.answer(segments)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/servicedesk.txt"));
    }
}
