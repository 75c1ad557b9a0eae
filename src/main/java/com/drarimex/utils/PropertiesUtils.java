/*
 * Loads Properties from a file path or a classpath resource and derives HTTP request parts from
 * them: headers from keys prefixed "header_", and query strings from numbered "get_param" keys
 * plus an updated-at filter. An IOException during loading is only logged, so the caller gets
 * whatever was read, which for a missing file is an empty Properties.
 */
package com.drarimex.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PropertiesUtils {

    private static Logger logger = LogManager.getLogger("");

    public static Properties getPropertiesByPath(String propPath) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(propPath)) {
            props.load(in);
        } catch (IOException e) {
            logger.error("getPropertiesByPath IOException", e);
        }
        return props;
    }

    public static Properties getPropertiesByPropName(String propName) {
        Properties props = new Properties();
        try (InputStream in = PropertiesUtils.class.getClassLoader().getResourceAsStream(propName)) {
            props.load(in);
        } catch (IOException e) {
            logger.error("getPropertiesByPropName " + propName, e);
        }
        return props;
    }

    public static Map<String, String> getHeaderParamMap(Properties props) {
        Map<String, String> headerParamMap = new HashMap<>();
        for (String key : props.stringPropertyNames()) {
            // The prefix is cut off the key, so header_Accept=application/json becomes Accept ->
            // application/json.
            if (key.startsWith("header_"))
                headerParamMap.put(key.substring("header_".length()), props.getProperty(key));
        }
        return headerParamMap;
    }

    public static List<String> getQueryParamList(Properties props, String fromDate) {
        List<String> queryParamList = new ArrayList<>();
        // Numbering starts at 1 and stops at the first missing index, so with get_param1,
        // get_param2 and get_param4 only the first two are taken.
        for (int i = 1; props.getProperty("get_param" + i) != null; i++)
            queryParamList.add(props.getProperty("get_param" + i));
        // The date filter is always added last, and fromDate goes in unencoded.
        queryParamList.add("updated-at[gt]=" + fromDate);
        return queryParamList;
    }
}
