/*
 * Runs HttpUpdate.main for supplier 5 against a RecordingServer that returns canned
 * supplier_information and supplier records, then checks the recorded GET, PUT and POST requests.
 * Each test gets a fresh server and properties file from start, and stop shuts the server down.
 * The cases cover activating an onboarding supplier and choosing the newest RTA address. They also
 * cover POSTing a remit-to address when the supplier has none, PUTting over each existing one
 * otherwise, and sending no address when street2 is empty.
 */
package com.drarimex.apps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpUpdateTest {

    @TempDir
    Path dir;
    private RecordingServer server;
    private String props;

    @BeforeEach
    void start() throws IOException {
        server = new RecordingServer();
        props = dir.resolve("coupa.properties").toString();
        // The url points straight at supplier_information, and the first test checks that the API
        // key header arrives on the GET.
        Files.write(dir.resolve("coupa.properties"), ("url=" + server.baseUrl() + "supplier_information\n"
                + "proxy_port=0\nheader_X-COUPA-API-KEY=test-key\nheader_Accept=application/json\n").getBytes(StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * Builds one supplier-information address with a fixed city, postal code and country;
     * remit-to-code is "R" plus the id.
     */
    private static String address(int id, String kind, String updatedAt, String street1, String street2) {
        return "{\"id\":" + id + ",\"kind\":\"" + kind + "\",\"updated-at\":\"" + updatedAt + "\",\"street1\":\"" + street1
                + "\",\"street2\":\"" + street2 + "\",\"city\":\"Springfield\",\"postal-code\":\"12345\",\"remit-to-code\":\"R" + id
                + "\",\"country\":{\"id\":1,\"code\":\"US\",\"name\":\"United States\"}}";
    }

    /**
     * poFields is spliced in just before the address list, so a non-empty value must end with a
     * comma.
     */
    private void answerSim(String poFields, String... addresses) {
        server.answers.put("/api/supplier_information", "[{\"supplier-id\":5,\"name\":\"Acme\",\"display-name\":\"Acme Ltd\","
                + "\"payment-term\":{\"code\":\"Net30\"},\"supplier-information-tax-registrations\":[{\"number\":\"TX-1\"}],"
                + poFields + "\"supplier-information-addresses\":[" + String.join(",", addresses) + "]}]");
    }

    private JSONObject body(String method, String path) {
        List<RecordingServer.Request> found = server.requests(method, path);
        // Fails unless exactly one request matched the method and path, then parses that request's
        // body.
        assertEquals(1, found.size(), method + " " + path);
        return JSON.parseObject(found.get(0).body);
    }

    @Test
    void onboardingSupplierIsActivatedAndGetsTheLatestRemitToAddress() {
        // Address 1 is the newest but has kind PAY, and 2 is an older RTA. Addresses 3 and 4 share
        // one timestamp, and the test expects 4, so the later entry wins the tie.
        answerSim("\"po-email\":\"po@acme.test\",",
                address(1, "PAY", "2026-11-25T10:00:00+08:00", "Pay St", "x"),
                address(2, "RTA", "2026-11-01T10:00:00+08:00", "Old St", "x"),
                address(3, "RTA", "2026-11-20T10:00:00+08:00", "Low St", "x"),
                address(4, "RTA", "2026-11-20T10:00:00+08:00", "New St", "Suite 4"));
        // An onboarding status with an empty remit-to-addresses list should lead to activation and
        // a POST of a new address.
        server.answers.put("/api/suppliers/5", "{\"id\":5,\"status\":\"onboarding\",\"remit-to-addresses\":[]}");

        HttpUpdate.main(new String[]{props, "5", "2026-01-01"});

        RecordingServer.Request get = server.requests("GET", "/api/supplier_information").get(0);
        assertTrue(get.uri.contains("supplier-id=5"), get.uri);
        assertTrue(get.uri.contains("updated-at[gt]=2026-01-01"), get.uri);
        assertEquals("test-key", get.headers.getFirst("X-COUPA-API-KEY"));
        JSONObject supplier = body("PUT", "/api/suppliers/5");
        assertEquals("active", supplier.getString("status"));
        assertEquals("Acme", supplier.getString("name"));
        assertEquals("Net30", supplier.getJSONObject("payment-term").getString("code"));
        // tax-id is expected from the first tax registration's number, and both po methods fall
        // back to email because only po-email is given.
        assertEquals("TX-1", supplier.getString("tax-id"));
        assertEquals("email", supplier.getString("po-method"));
        assertEquals("email", supplier.getString("po-change-method"));
        JSONObject remit = body("POST", "/api/suppliers/5/addresses");
        assertEquals("5", remit.getString("supplier-id"));
        assertEquals(4, remit.getIntValue("id"));
        assertEquals("New St", remit.getString("street1"));
        assertEquals("Suite 4", remit.getString("street2"));
        assertEquals("US", remit.getJSONObject("country").getString("code"));
    }

    @Test
    void activeSupplierKeepsItsStatusAndEachRemitToAddressIsPut() {
        answerSim("\"po-method\":\"cxml\",\"po-change-method\":\"cxml\",",
                address(7, "RTA", "2026-11-20T10:00:00+08:00", "Main St", "Floor 2"));
        // The supplier is already active and has addresses 11 and 12. The status is left out of
        // the PUT, the one RTA address overwrites both, and nothing is POSTed.
        server.answers.put("/api/suppliers/5", "{\"id\":5,\"status\":\"active\",\"remit-to-addresses\":[{\"id\":11},{\"id\":12}]}");

        HttpUpdate.main(new String[]{props, "5", "2026-01-01"});

        JSONObject supplier = body("PUT", "/api/suppliers/5");
        assertFalse(supplier.containsKey("status"));
        assertEquals("cxml", supplier.getString("po-method"));
        assertEquals("Main St", body("PUT", "/api/suppliers/5/addresses/11").getString("street1"));
        assertEquals("Main St", body("PUT", "/api/suppliers/5/addresses/12").getString("street1"));
        assertTrue(server.requests("POST", "/api/suppliers/5/addresses").isEmpty());
    }

    @Test
    void remitToAddressWithEmptyStreet2IsNotSent() {
        // An empty street2 should suppress every address request while the supplier is still
        // activated.
        answerSim("", address(7, "RTA", "2026-11-20T10:00:00+08:00", "Main St", ""));
        server.answers.put("/api/suppliers/5", "{\"id\":5,\"status\":\"onboarding\",\"remit-to-addresses\":[{\"id\":11}]}");

        HttpUpdate.main(new String[]{props, "5", "2026-01-01"});

        assertEquals("active", body("PUT", "/api/suppliers/5").getString("status"));
        assertTrue(server.requests.stream().noneMatch(r -> r.uri.contains("/addresses")));
    }
}
