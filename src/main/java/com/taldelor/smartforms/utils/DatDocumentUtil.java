/*
 * Reads values from an XML DOM document by serializing it, converting it to JSON with org.json,
 * then looking up a direct child of the root element by name. get does the lookup and getBySingle
 * reduces repeated elements to the first one; the typed getters build on getBySingle. Each call
 * serializes and converts the whole document again.
 */
package com.taldelor.smartforms.utils;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;

public class DatDocumentUtil {

    /**
     * 根据标识获取数据，包装为Vector返回
     * @param document
     * @param key
     * @return
     */
    public static Vector getItemValue(Document document, String key) {
        // Wraps whatever get returns, including a JSONArray for repeated elements, as the vector's
        // single entry; an absent key gives null.
        Object data = get(document,key);
        if(data != null){
            Vector vector = new Vector();
            vector.add(data);
            return vector;
        }
        return null;
    }

    public static Double getItemValueByDouble(Document document, String key) {
        Object data = getBySingle(document,key);
        // Null and an empty string both give null; non-numeric text throws NumberFormatException.
        if(data != null && !"".equals(data + "")){
            return Double.parseDouble(data + "");
        }
        return null;
    }

    public static Integer getItemValueByInt(Document document, String key) {
        Object data = getBySingle(document,key);
        // A value with a decimal part, such as 2.5, throws NumberFormatException.
        if(data != null && !"".equals(data + "")){
            return Integer.parseInt(data + "");
        }
        return null;
    }

    public static String getItemValueByString(Document document, String key) {
        Object data = getBySingle(document,key);
        // A missing key yields the string "null", not null.
        return data+"";
    }

    public static Object getBySingle(Document document, String key) {
        Object data = get(document,key);
        if(data != null && data instanceof ArrayList){
            return ((ArrayList) data).get(0);
        }
        // org.json turns repeated sibling elements into a JSONArray; the first is taken and
        // unwrapped, while an empty array is returned unchanged.
        if(data instanceof JSONArray && ((JSONArray) data).length() > 0){
            return parseValue(((JSONArray) data).get(0));
        }
        return data;
    }

    public static Object get(Document document, String key) {
        String xmldata = XmlDataUtils.toString(document);
        JSONObject jsoDocData = XML.toJSONObject(xmldata);
        // Only children of a top-level element named root are searched; any other top-level
        // element gives null.
        if (jsoDocData.has("root")) {
            JSONObject root = jsoDocData.getJSONObject("root");
            if(root.has(key)){
                return parseValue(root.get(key));
            }
        }
        return null;
    }

    public static Object parseValue(Object value){
        if(value instanceof JSONObject){
            JSONObject tmp = ((JSONObject) value);
            // org.json stores an element's text under content when the element also has
            // attributes; an element with no such text yields "".
            if(tmp.has("content")){
                return tmp.get("content");
            }else{
                return "";
            }
        }
        return value;
    }
}
