/*
 * Static helpers for JSON-over-HTTP calls, plus a file writer. Proxy and header settings live in
 * static fields that callers set once, and every GET, PUT or POST reads them. Each call builds a
 * fresh client, returns the response body as a string and closes both client and response. Only
 * the status line is logged, so error bodies come back just like successful ones. I/O failures are
 * rethrown as UncheckedIOException.
 */
package com.drarimex.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpUtils {

    private static Logger logger = LogManager.getLogger("");
    /**
     * Null means no proxy; setRequestConfig replaces both proxy fields together.
     */
    private static String proxyHost = null;
    private static Integer proxyPort = 0;
    /**
     * Sent as headers on every request; setHeaderParamMap replaces this map rather than merging
     * into it.
     */
    private static Map<String, String> httpHeaderMap = new HashMap<>();

    public static String doGet(String url, List<String> queryParamList) {
        StringBuilder params = new StringBuilder();
        for (String v : queryParamList)
            params.append(v + "&");
        url = url + "?" + params;
        HttpGet httpGet = new HttpGet(url);
        for (Map.Entry<String, String> entry : getHeaderParamMap().entrySet()) {
            httpGet.setHeader(entry.getKey(), entry.getValue());
        }
        httpGet.setConfig(getRequestConfig());
        // Stays empty when the response carries no entity.
        String responseStr = "";
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
             CloseableHttpResponse response = httpClient.execute(httpGet)) {
            HttpEntity entity = response.getEntity();
            logger.info("GET Response Status:" + response.getStatusLine());
            if (entity != null) {
                responseStr = EntityUtils.toString(entity);
            }
        } catch (IOException e) {
            logger.error("doGet IOException", e);
            throw new UncheckedIOException(e);
        }
        return responseStr;
    }

    public static String doGet(String url) {
        List<String> queryParamList = new ArrayList<>();
        return doGet(url, queryParamList);
    }

    /**
     * Built fresh for each request: 5000 ms each for waiting on a pooled connection, connecting
     * and reading, with redirects followed. The proxy is added only when a host has been set.
     */
    private static RequestConfig getRequestConfig() {
        RequestConfig.Builder builder = RequestConfig.custom();
        /*
         * 在从连接池获取连接时，连接不够用的等待时间，不宜过长，必须设置，比如连接不够用时，时间过长将是灾难性的
         */
        builder.setConnectionRequestTimeout(5000);
        /*
         * 建立连接的超时时间(单位毫秒)
         */
        builder.setConnectTimeout(5000);
        /*
         * 请求获取数据的超时时间(单位毫秒)
         * 如果访问一个接口，多少时间内无法返回数据，就直接放弃此次调用
         */
        builder.setSocketTimeout(5000);
        /*设置是否启用重定向*/
        builder.setRedirectsEnabled(true);

        if (proxyHost != null)
            builder.setProxy(new HttpHost(proxyHost, proxyPort));

        return builder.build();
    }

    public static void setRequestConfig(String proxyHost, int proxyPort) {
        HttpUtils.proxyHost = proxyHost;
        HttpUtils.proxyPort = proxyPort;
    }

    private static Map<String, String> getHeaderParamMap() {
        return httpHeaderMap;
    }

    public static void setHeaderParamMap(Map<String, String> httpHeaderMap) {
        // Keeps a reference to the caller's map, so later changes to that map affect later
        // requests.
        HttpUtils.httpHeaderMap = httpHeaderMap;
    }

    public static String doPut(String url, String jsonString) {
        HttpPut httpPut = new HttpPut(url);
        for (Map.Entry<String, String> entry : getHeaderParamMap().entrySet()) {
            httpPut.setHeader(entry.getKey(), entry.getValue());
        }
        httpPut.setConfig(getRequestConfig());
        // The body is encoded as UTF-8. setContentType then replaces the entity's default content
        // type, so the header reads application/json.
        StringEntity entity = new StringEntity(jsonString, "UTF-8");
        entity.setContentType("application/json");      //设置contentType
        httpPut.setEntity(entity);
        String responseStr = "";
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
             CloseableHttpResponse response = httpClient.execute(httpPut)) {
            HttpEntity respEntity = response.getEntity();
            logger.info("PUT Response Status:" + response.getStatusLine());
            if (respEntity != null) {
                responseStr = EntityUtils.toString(respEntity);
            }
        } catch (IOException e) {
            logger.error("doPut", e);
            throw new UncheckedIOException(e);
        }
        return responseStr;
    }

    public static String doPost(String url, String jsonString) {
        // Same flow as doPut, but sends the body with POST.
        HttpPost httpPost = new HttpPost(url);
        for (Map.Entry<String, String> entry : getHeaderParamMap().entrySet()) {
            httpPost.setHeader(entry.getKey(), entry.getValue());
        }
        httpPost.setConfig(getRequestConfig());
        StringEntity entity = new StringEntity(jsonString, "UTF-8");
        entity.setContentType("application/json");      //设置contentType
        httpPost.setEntity(entity);
        String responseStr = "";
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
             CloseableHttpResponse response = httpClient.execute(httpPost)) {
            HttpEntity respEntity = response.getEntity();
            logger.info("POST Response Status:" + response.getStatusLine());
            if (respEntity != null) {
                responseStr = EntityUtils.toString(respEntity);
            }
        } catch (IOException e) {
            logger.error("doPost", e);
            throw new UncheckedIOException(e);
        }
        return responseStr;
    }

    /**
     * Creates the file if it does not exist and logs either outcome; a failure to create it is
     * only logged. FileWriter then overwrites any existing content, and a write failure is
     * rethrown as UncheckedIOException.
     */
    public static void writeToFile(String filename, String content) {
        File file = new File(filename);
        try {
            if (file.createNewFile())
                logger.info("File created: " + file.getName());
            else logger.info("File already exists.");
        } catch (IOException e) {
            logger.error("IO Exception", e);
        }


        try (FileWriter myWriter = new FileWriter(filename)) {
            myWriter.write(content);
            logger.info("Successfully wrote to the file.");
        } catch (IOException e) {
            logger.error("IO Exception", e);
            throw new UncheckedIOException(e);
        }

    }


}
