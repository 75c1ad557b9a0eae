/*
 * Command-line job that records a payment on one invoice with a single PUT. It takes seven
 * arguments: properties path, invoice id, check number, amount, notes, payment date and paid flag.
 * After setting the shared request headers, it nests the payment fields under payments.payment and
 * also copies paid, the date and the notes to the top level. Every value is sent as the string it
 * was given.
 */
package com.drarimex.apps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarimex.utils.HttpUtils;
import com.drarimex.utils.PropertiesUtils;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpUpdatePayment {
    private static Logger logger = LogManager.getLogger("");

    public static void main(String[] args) {
        String propPath = args[0];       //init
        String invoiceId=args[1];
        String checkNumber=args[2];
        String amountPaid=args[3];
        String paymentNotes=args[4];
        String paymentDate=args[5];
        String paid=args[6];
        Properties props = PropertiesUtils.getPropertiesByPath(propPath);
        // Falls back to a fixed test URL when invoice_url is absent. The invoice id is appended
        // directly, so the base URL must end with a slash.
        String url=props.getProperty("invoice_url", "https://customer-test.example/api/invoices/") + invoiceId;
        httpConfigInit(props);

        JSONObject json=new JSONObject();
        json.put("payments",new JSONObject());
        json.getJSONObject("payments").put("payment",new JSONObject());
        json.getJSONObject("payments").getJSONObject("payment").put("check-number",checkNumber);
        json.getJSONObject("payments").getJSONObject("payment").put("amount-paid",amountPaid);
        json.getJSONObject("payments").getJSONObject("payment").put("notes",paymentNotes);
        json.getJSONObject("payments").getJSONObject("payment").put("payment-date",paymentDate);
        json.put("paid",paid);
        json.put("payment-date",paymentDate);
        json.put("payment-notes",paymentNotes);
        logger.info("URL:" + url + "\n");
        logger.info("PUT:" + JSON.toJSONString(json,true)+"\n");
        String responseStr = HttpUtils.doPut(url, json.toString());
        logger.info("PUT response:" + JSON.toJSONString(JSONObject.parseObject(responseStr),true)+"\n");
    }

    /**
     * Only headers are configured here, so the proxy fields keep their defaults and
     * getRequestConfig adds no proxy.
     */
    private static void httpConfigInit(Properties props) {
        HttpUtils.setHeaderParamMap(PropertiesUtils.getHeaderParamMap(props));
    }


}
