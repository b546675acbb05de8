/*
 * Serialises a string-keyed map into JSON object text using org.json.
 */
package com.seltavio.common;

import java.util.Map;

import org.json.JSONObject;

public class JsonHelper {
    public static String toJson(Map<String, ?> map){
        String json = new JSONObject(map).toString();
        return json;
    }
}
