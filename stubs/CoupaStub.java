// Stand-in for the Coupa REST API, for running HttpUpdate and HttpUpdatePayment on this machine.
// It serves only the calls that the two programs make, on records loaded from a JSON file and kept
// in memory while it runs. Start it with:
//   java -cp target/coupa-backend.jar stubs/CoupaStub.java <port> stubs/coupa-data.json

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;

public class CoupaStub {

    private static JSONObject data;

    public static void main(String[] args) throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", CoupaStub::handle);
        server.start();
        System.out.println("Coupa stand-in listening on http://127.0.0.1:" + args[0] + "/api/");
    }

    /**
     * Request headers are never read here, so calls without an X-COUPA-API-KEY or an Accept header
     * still succeed and always get JSON. Coupa, by contrast, rejects calls without a valid API key
     * and answers in XML unless Accept asks for JSON.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(method + " " + exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()) + " " + body);
        String[] path = exchange.getRequestURI().getPath().split("/");
        Object answer = null;
        if (method.equals("GET") && path.length == 3 && path[2].equals("supplier_information")) {
            answer = supplierInformation(query(exchange.getRequestURI().getRawQuery()));
        } else if (path.length >= 4 && path[2].equals("suppliers")) {
            JSONObject supplier = find(data.getJSONArray("suppliers"), path[3]);
            if (supplier != null && !supplier.containsKey("remit-to-addresses"))
                supplier.put("remit-to-addresses", new JSONArray());
            if (supplier == null || path.length == 4 && method.equals("GET")) {
                answer = supplier;
            } else if (path.length == 4 && method.equals("PUT")) {
                supplier.putAll(JSON.parseObject(body));
                answer = supplier;
            } else if (path.length == 5 && path[4].equals("addresses") && method.equals("POST")) {
                JSONObject address = JSON.parseObject(body);
                address.put("id", nextAddressId());
                supplier.getJSONArray("remit-to-addresses").add(address);
                answer = address;
            } else if (path.length == 6 && path[4].equals("addresses") && method.equals("PUT")) {
                JSONObject address = find(supplier.getJSONArray("remit-to-addresses"), path[5]);
                if (address != null) {
                    Object id = address.get("id");
                    address.putAll(JSON.parseObject(body));
                    address.put("id", id);
                }
                answer = address;
            }
        } else if (method.equals("PUT") && path.length == 4 && path[2].equals("invoices")) {
            JSONObject invoice = find(data.getJSONArray("invoices"), path[3]);
            if (invoice != null) {
                JSONObject payment = JSON.parseObject(body);
                for (String key : new String[]{"paid", "payment-date", "payment-notes"})
                    invoice.put(key, payment.get(key));
                if (!invoice.containsKey("payments"))
                    invoice.put("payments", new JSONArray());
                invoice.getJSONArray("payments").add(payment.getJSONObject("payments").getJSONObject("payment"));
            }
            answer = invoice;
        }
        byte[] response = JSON.toJSONString(answer == null ? JSON.parseObject("{\"error\":\"not found\"}") : answer)
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    // the query as the programs send it: a '+' stays a '+'
    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2)
                params.put(URLDecoder.decode(nameValue[0].replace("+", "%2B"), "UTF-8"),
                        URLDecoder.decode(nameValue[1].replace("+", "%2B"), "UTF-8"));
        }
        return params;
    }

    private static JSONArray supplierInformation(Map<String, String> params) {
        JSONArray records = new JSONArray();
        for (int i = 0; i < data.getJSONArray("supplier_information").size(); i++) {
            JSONObject record = data.getJSONArray("supplier_information").getJSONObject(i);
            String after = params.get("updated-at[gt]");
            if ((!params.containsKey("supplier-id") || params.get("supplier-id").equals(record.getString("supplier-id")))
                    && (after == null || toDateTime(record.getString("updated-at")).isAfter(toDateTime(after))))
                records.add(record);
        }
        return records;
    }

    private static OffsetDateTime toDateTime(String date) {
        return date.length() == 10 ? LocalDate.parse(date).atStartOfDay().atOffset(ZoneOffset.UTC) : OffsetDateTime.parse(date);
    }

    private static JSONObject find(JSONArray records, String id) {
        for (int i = 0; records != null && i < records.size(); i++)
            if (id.equals(records.getJSONObject(i).getString("id")))
                return records.getJSONObject(i);
        return null;
    }

    private static int nextAddressId() {
        int max = 0;
        for (int i = 0; i < data.getJSONArray("suppliers").size(); i++) {
            JSONArray addresses = data.getJSONArray("suppliers").getJSONObject(i).getJSONArray("remit-to-addresses");
            for (int j = 0; addresses != null && j < addresses.size(); j++)
                max = Math.max(max, addresses.getJSONObject(j).getIntValue("id"));
        }
        return max + 1;
    }
}
