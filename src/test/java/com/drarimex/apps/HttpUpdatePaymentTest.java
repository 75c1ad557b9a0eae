/*
 * Runs HttpUpdatePayment.main against a RecordingServer with a temporary properties file and
 * checks the single PUT it sends. The invoice id is appended to invoice_url, and the payment
 * arguments appear both at the top of the JSON body and under payments.payment.
 */
package com.drarimex.apps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HttpUpdatePaymentTest {

    @Test
    void paymentIsPutOnTheInvoice(@TempDir Path dir) throws Exception {
        try (RecordingServer server = new RecordingServer()) {
            Path props = dir.resolve("coupa.properties");
            Files.write(props, ("invoice_url=" + server.baseUrl() + "invoices/\nheader_Accept=application/json\n").getBytes(StandardCharsets.UTF_8));

            // The assertions below map the arguments by position: properties path, invoice id,
            // check number, amount, notes, payment date and paid flag.
            HttpUpdatePayment.main(new String[]{props.toString(), "42", "CHK-9", "100.50", "wire", "2026-12-01", "true"});

            assertEquals(1, server.requests.size());
            RecordingServer.Request put = server.requests.get(0);
            assertEquals("PUT", put.method);
            assertEquals("/api/invoices/42", put.uri);
            JSONObject body = JSON.parseObject(put.body);
            assertEquals("true", body.getString("paid"));
            assertEquals("2026-12-01", body.getString("payment-date"));
            assertEquals("wire", body.getString("payment-notes"));
            JSONObject payment = body.getJSONObject("payments").getJSONObject("payment");
            assertEquals("CHK-9", payment.getString("check-number"));
            // The amount is compared as the string "100.50", so it must pass through without
            // numeric reformatting.
            assertEquals("100.50", payment.getString("amount-paid"));
            assertEquals("wire", payment.getString("notes"));
            assertEquals("2026-12-01", payment.getString("payment-date"));
        }
    }
}
