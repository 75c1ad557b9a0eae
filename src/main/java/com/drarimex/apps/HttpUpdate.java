/*
 * Command-line job that copies one supplier record from a supplier-information API into the
 * supplier and remit-to address endpoints on the same host. main reads a properties file and
 * configures the shared HttpUtils proxy and headers. It then fetches supplier-information records
 * for one supplier since a date and uses the first record as the source. That record is reshaped
 * twice through property-file mappings: once into a supplier body sent with PUT, and once into a
 * remit-to body built from its newest RTA address. The remit step runs only when preCheckRemit
 * accepts the body, and then either creates an address or overwrites every existing one.
 */
package com.drarimex.apps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarimex.utils.HttpUtils;
import com.drarimex.utils.PropertiesUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StringUtils;

public class HttpUpdate {

    private static Logger logger = LogManager.getLogger("");

    /**
     * Expects three arguments in order: properties file path, supplier id and from-date. With
     * fewer, the args lookup throws ArrayIndexOutOfBoundsException before any request is made.
     */
    public static void main(String[] args) {
        logger.info("0. Input Params: " + Arrays.toString(args));
        String propPath = args[0];
        String supplierID=args[1];
        String fromDate=args[2];
        //init
        Properties props = PropertiesUtils.getPropertiesByPath(propPath);
        // Must run before any HttpUtils call, because every request reads the proxy and headers
        // this sets as static state.
        httpConfigInit(props);
        //GET
        props.setProperty("get_param1", "supplier-id="+supplierID);
        List<String> queryParamList = PropertiesUtils.getQueryParamList(props,fromDate);
        String responseStr = HttpUtils.doGet(props.getProperty("url"), queryParamList);
        logger.info("1. GET sim response:" + JSON.toJSONString(JSON.parseArray(responseStr)) + "\n");
        // The response is parsed as a JSON array and only its first element is used as the source
        // record; an empty array makes get(0) throw.
        JSONObject simJson = JSON.parseObject(JSON.parseArray(responseStr).get(0) + "");
        // Derives the API root from the configured url. For example, a url ending in
        // api/supplier_information becomes one ending in api/, and suppliers/<id> is appended to
        // it later.
        String baseUrl=props.getProperty("url").replace("api/supplier_information","api/");
        //Suppliers Update
        logger.info("2. suppliers Update starts...");
        updateSuppliers(simJson,baseUrl);
        logger.info("suppliers Update ends...\n");
        //Remit Update
        logger.info("3. Remit Update starts...");
        JSONObject remitJson = getRemitJsonFromSim(simJson);
        // Remit changes are skipped when no RTA address exists or any required field is empty; the
        // supplier update above has already been sent either way.
        if (preCheckRemit(remitJson)) {
            updateRemit(remitJson,baseUrl);
        }
        logger.info("Remit Update ends...");
    }


    /**
     * Returns true only when street1, street2, postal-code, city, remit-to-code and the country's
     * id, code and name are all non-empty. Each address field is checked and logged separately, so
     * one run reports every missing one. The country checks stop at the first missing part.
     */
    private static boolean preCheckRemit(JSONObject remitJson) {
        if (remitJson == null) {
            logger.error("SIM-RTA Json Mapping is null");
            return false;
        }else logger.info("SIM-RTA Json->id is " + remitJson.get("id"));
        boolean street1Flag = false, street2Flag = false, postalFlag = false, cityFlag = false, remitFlag = false, countryFlag = false;
        if (StringUtils.isEmpty(remitJson.get("street1"))) {
            logger.error("SIM-RTA Json->street1 is empty");
        } else street1Flag = true;
        if (StringUtils.isEmpty(remitJson.get("street2"))) {
            logger.error("SIM-RTA Json->street2 is empty");
        } else street2Flag = true;
        if (StringUtils.isEmpty(remitJson.get("postal-code"))) {
            logger.error("SIM-RTA Json->postal-code is empty");
        } else postalFlag = true;
        if (StringUtils.isEmpty(remitJson.get("city"))) {
            logger.error("SIM-RTA Json->city is empty");
        } else cityFlag = true;
        if (StringUtils.isEmpty(remitJson.get("remit-to-code"))) {
            logger.error("SIM-RTA Json->remit-to-code is empty");
        } else remitFlag = true;
        JSONObject country = remitJson.getJSONObject("country");
        if (StringUtils.isEmpty(country)) {
            logger.error("SIM-RTA Json->country is empty");
        } else if (StringUtils.isEmpty(country.get("id"))) {
            logger.error("SIM-RTA Json->country.id is null");
        } else if (StringUtils.isEmpty(country.get("code"))) {
            logger.error("SIM-RTA Json->country.code is null");
        } else if (StringUtils.isEmpty(country.get("name"))) {
            logger.error("SIM-RTA Json->country.name is null");
        } else countryFlag = true;
        // All flags are computed before this line, so any single false flag makes the result
        // false.
        return street1Flag & street2Flag & postalFlag & cityFlag & remitFlag & countryFlag;
    }


    /**
     * Reads the supplier's current status first, so the PUT promotes only onboarding suppliers to
     * active and otherwise leaves status out of the body.
     */
    private static void updateSuppliers(JSONObject simJson,String baseUrl) {
        String suppliersUrl=baseUrl+"suppliers/" + simJson.getString("supplier-id");
        String status = JSON.parseObject(HttpUtils.doGet(suppliersUrl)).getString("status");
        JSONObject suppliersJson = getSupplierJsonFromSim("suppliers.properties", simJson);
        if ("onboarding".equals(status)) {
            suppliersJson.put("status", "active");
        } else suppliersJson.remove("status");
        logger.info("Suppliers API PUT JSON: " + JSON.toJSONString(suppliersJson));
        String responseStr = HttpUtils.doPut(suppliersUrl, suppliersJson.toString());
        logger.info("Suppliers API Update: " + JSON.toJSONString(JSON.parseObject(responseStr)));
    }


    private static void httpConfigInit(Properties props) {
        HttpUtils.setRequestConfig(props.getProperty("proxy_hostname"), Integer.parseInt(props.getProperty("proxy_port")));
        HttpUtils.setHeaderParamMap(PropertiesUtils.getHeaderParamMap(props));
    }

    private static void updateRemit(JSONObject remitJson,String baseUrl) {
        // Uses the supplier-id carried in the mapped remit body, not the command-line argument.
        String suppliersUrl=baseUrl+"suppliers/" + remitJson.getString("supplier-id");
        JSONArray remitJsonArray = JSON.parseObject(HttpUtils.doGet(suppliersUrl)).getJSONArray("remit-to-addresses");
        // With no existing remit-to addresses, one is created by POST to the addresses collection.
        // A response without that array leaves remitJsonArray null, and this check then fails.
        if (remitJsonArray.isEmpty()) {
            String remitCreateUrl = suppliersUrl + "/addresses";
            logger.info("Remit API Create POST JSON: " + JSON.toJSONString(remitJson));
            String responseStr = HttpUtils.doPost(remitCreateUrl, remitJson.toString());
            logger.info("Remit API Create: " + JSON.toJSONString(JSON.parseObject(responseStr)));
        } else {
            // Otherwise the same body is sent by PUT to each existing address id, so all of them
            // end up with identical content.
            for (int i = 0; i < remitJsonArray.size(); i++) {
                String remitId = remitJsonArray.getJSONObject(i).getString("id");
                String remitUpdateUrl = suppliersUrl + "/addresses/" + remitId;
                logger.info("Remit API Update PUT JSON: i=" + i + " " + JSON.toJSONString(remitJson));
                String responseStr = HttpUtils.doPut(remitUpdateUrl, remitJson.toString());
                logger.info("Remit API Update: i=" + i + " " + JSON.toJSONString(JSON.parseObject(responseStr)));
            }
        }
    }

    /**
     * Each property key is a dotted target path and its value is a dotted source path in simJson.
     * For example, key a.b with value x.y reads simJson.x.y and merges {"a":{"b":value}} into the
     * result. A source segment that is missing yields null rather than an error.
     */
    static JSONObject getSupplierJsonFromSim(String propName, JSONObject simJson) {
        Properties props = PropertiesUtils.getPropertiesByPropName(propName);
        JSONObject supplierJson = new JSONObject();
        for (Enumeration enums = props.propertyNames(); enums.hasMoreElements(); ) {
            String suppliersFieldName = enums.nextElement() + "";
            String[] suppliersFieldNames = suppliersFieldName.split("\\.");
            String[] simFieldNames = props.getProperty(suppliersFieldName).split("\\.");

            Object parentLevelObj = simJson;
            Object curLevelObj = null;
            // walk the dotted sim path; for arrays the first element is used
            for (int i = 0; i < simFieldNames.length; i++) {
                // When a level is an array, only its first element is searched for the next
                // segment.
                if (parentLevelObj instanceof JSONArray) {
                    JSONObject jo = ((JSONArray) parentLevelObj).getJSONObject(0);
                    curLevelObj = jo == null ? null : jo.get(simFieldNames[i]);
                } else {
                    curLevelObj = parentLevelObj == null ? null : ((JSONObject) parentLevelObj).get(simFieldNames[i]);
                }
                parentLevelObj = curLevelObj;
            }
            Object value = curLevelObj;
            // wrap the value into nested objects following the dotted supplier path
            for (int i = suppliersFieldNames.length - 1; i >= 0; i--) {
                JSONObject json = new JSONObject();
                json.put(suppliersFieldNames[i], value);
                value = json;
            }
            // Merges at the top level only, replacing any existing entry with the same first
            // segment.
            supplierJson.putAll((JSONObject) value);
        }
        // Runs after the mapping, so its po-* values override whatever the properties produced.
        setSpecialCases(supplierJson, simJson);
        return supplierJson;
    }

    private static void setSpecialCases(JSONObject supplierJson, JSONObject simJson) {
        //special cases
        if (!StringUtils.isEmpty(simJson.get("po-email"))) {
            supplierJson.put("po-method", "email");
            supplierJson.put("po-change-method", "email");
            supplierJson.put("po-email", simJson.get("po-email"));
        } else {
            supplierJson.put("po-method", simJson.get("po-method"));
            supplierJson.put("po-change-method", simJson.get("po-change-method"));
            supplierJson.put("po-email", simJson.get("po-email"));
        }
    }

    /**
     * Returns null when no address of kind RTA exists, and preCheckRemit then rejects the result.
     */
    static JSONObject getRemitJsonFromSim(JSONObject simJson) {
        String propName = "remit.properties";
        Properties props = PropertiesUtils.getPropertiesByPropName(propName);
        JSONArray ja = simJson.getJSONArray("supplier-information-addresses");
        JSONObject simInnerJson = null;
        // Starting at the epoch means an RTA address with a later updated-at replaces the current
        // pick. On equal updated-at values, the one with the higher id wins.
        Date latestDate = new Date(0);
        // pick the latest updated RTA address, the higher id wins on equal dates
        for (int i = 0; i < ja.size(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            Date date = convertStrToDate(jo.getString("updated-at"));
            if ("RTA".equals(jo.getString("kind")))
                if (date.compareTo(latestDate) > 0) {
                    latestDate = date;
                    simInnerJson = ja.getJSONObject(i);
                } else if (date.compareTo(latestDate) == 0) {
                    if (ja.getJSONObject(i).getIntValue("id") > simInnerJson.getIntValue("id"))
                        simInnerJson = ja.getJSONObject(i);
                }

        }
        if (simInnerJson == null) return null;
        JSONObject remitJson = new JSONObject();
        for (Enumeration enums = props.propertyNames(); enums.hasMoreElements(); ) {
            String remitFieldName = enums.nextElement() + "";
            String[] simFieldNames = props.getProperty(remitFieldName).split("\\.");
            // A mapping value with two or more segments, such as addr.city, reads its second
            // segment from the chosen address. A single-segment value reads from the top-level
            // record.
            if (simFieldNames.length > 1)
                remitJson.put(remitFieldName, simInnerJson.get(simFieldNames[1]));
            else {
                remitJson.put(remitFieldName, simJson.get(simFieldNames[0]));
            }
        }
        return remitJson;
    }

    /**
     * Parses timestamps that end in a literal +08:00, which is matched as text, so the time is
     * read in the JVM default zone. Null or unparsable input is logged, and the fixed fallback
     * date is returned instead of throwing.
     */
    private static Date convertStrToDate(String dateStr) {
        Date date = new Date(1220227200L);
        try {
            date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+'08:00").parse(dateStr);
        } catch (NullPointerException e) {
            logger.error("convertStrToDate", "the date passed in is null, it will be set to 1970.");
        } catch (Exception e) {
            logger.error("convertStrToDate", e);
        }
        return date;
    }


}
