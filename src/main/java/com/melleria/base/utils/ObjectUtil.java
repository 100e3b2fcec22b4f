/*
 * Turns objects and maps into JSON text or name=value&name=value text. The object-based methods
 * walk the fields declared on the object's own class and read each value through a public getter,
 * named by upper-casing the field's first letter with getMethodName. getFieldValueByName wraps
 * that lookup and yields null when the getter is missing or throws. The map-based methods iterate
 * the entries directly. No value is URL-encoded; each is written in its toString form.
 */
package com.melleria.base.utils;

import com.mtl.framework.log.MLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class ObjectUtil {

    /**
     * Serialises only fields declared on the object's own class, not inherited ones. The field
     * type must be exactly String, Integer, Double, Boolean, boolean, Date or Short; other fields
     * are skipped. Each is read through its getter ("get" + name, "is" + name for a boolean). A null
     * getter result is written as "". A null object gives "{}".
     */
    public static String getObjectToJsonString(Object object) {
        JSONObject jsonObject = new JSONObject();
        if (object != null) {
            try {
                Field[] fields = object.getClass().getDeclaredFields();
                for (Field field : fields) {
                    // The match compares the text of the field's type, so primitive int, double or
                    // short fields match no branch and are skipped; boolean is the only primitive
                    // handled.
                    if (field.getGenericType().toString()
                            .equals("class java.lang.String")) {
                        Method method = object.getClass().getMethod(
                                "get" + getMethodName(field.getName()));
                        String val = (String) method.invoke(object);
                        if (val != null) {
                            jsonObject.put(field.getName(), val);
                        } else {
                            jsonObject.put(field.getName(), "");
                        }
                    }
                    if (field.getGenericType().toString()
                            .equals("class java.lang.Integer")) {
                        Method method = object.getClass().getMethod(
                                "get" + getMethodName(field.getName()));
                        Integer val = (Integer) method.invoke(object);
                        if (val != null) {
                            jsonObject.put(field.getName(), val);
                        } else {
                            jsonObject.put(field.getName(), "");
                        }
                    }
                    if (field.getGenericType().toString()
                            .equals("class java.lang.Double")) {
                        Method method = object.getClass().getMethod(
                                "get" + getMethodName(field.getName()));
                        Double val = (Double) method.invoke(object);
                        if (val != null) {
                            jsonObject.put(field.getName(), val);
                        } else {
                            jsonObject.put(field.getName(), "");
                        }
                    }
                    if (field.getGenericType().toString()
                            .equals("class java.lang.Boolean")) {
                        Method method = object.getClass().getMethod(
                                "get" + getMethodName(field.getName()));
                        Boolean val = (Boolean) method.invoke(object);
                        if (val != null) {
                            jsonObject.put(field.getName(), val);
                        } else {
                            jsonObject.put(field.getName(), "");
                        }
                    }
                    // A primitive boolean field's type prints as "boolean", and its getter is
                    // looked up as "is" plus the name, so a field active needs isActive().
                    if (field.getGenericType().toString()
                            .equals("boolean")) {
                        Method method = object.getClass().getMethod(
                                "is" + getMethodName(field.getName()));
                        Boolean val = (Boolean) method.invoke(object);
                        if (val != null) {
                            jsonObject.put(field.getName(), val);
                        } else {
                            jsonObject.put(field.getName(), "");
                        }
                    }
                    if (field.getGenericType().toString()
                            .equals("class java.util.Date")) {
                        Method method = object.getClass().getMethod(
                                "get" + getMethodName(field.getName()));
                        Date val = (Date) method.invoke(object);
                        if (val != null) {
                            jsonObject.put(field.getName(), val);
                        } else {
                            jsonObject.put(field.getName(), "");
                        }
                    }
                    if (field.getGenericType().toString()
                            .equals("class java.lang.Short")) {
                        Method method = object.getClass().getMethod(
                                "get" + getMethodName(field.getName()));
                        Short val = (Short) method.invoke(object);
                        if (val != null) {
                            jsonObject.put(field.getName(), val);
                        } else {
                            jsonObject.put(field.getName(), "");
                        }
                    }
                }
            } catch (NoSuchMethodException e) {
                MLog.e(e);
            } catch (Exception e) {
                MLog.e(e);
            }
        }
        return jsonObject.toString();
    }

    /**
     * Writes name=value for each declared field whose getter returns non-null; fields with no
     * getter, a failing getter or a null value are left out. A null entity, or no such fields,
     * gives "". Example: id=5 and name=null give "id=5".
     */
    public static String obj2HttpParams(Object entity){ 
        StringBuilder sb = new StringBuilder();
        if(entity != null){
            Field[] fields = entity.getClass().getDeclaredFields();
            for(Field field: fields){
                Object val = getFieldValueByName(field.getName(), entity);
                if(val!=null){
                    // The separator goes before every pair but the first, so the text never starts
                    // or ends with "&".
                    if(sb.length()!=0){
                        sb.append("&");
                    }
                    // 先储存字段名称
                    String fieldName = field.getName();
                    sb.append(fieldName);
                    sb.append("=");
                    sb.append(val);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Map转urlencode格式
     * @param map 参数Map
     * @return urlencode格式数据
     */
    public static String map2HttpParams(Map<String, ?> map) {
        StringBuffer buffer = new StringBuffer();
        // Every entry is written, and a null value becomes the text "null"; order follows the
        // map's own iteration. Example: a=1, b=2 builds "a=1&b=2&" before the trailing character
        // is trimmed.
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = String.valueOf(entry.getValue());
            buffer.append(key).append("=").append(value).append("&");
        }
        // 去掉末尾多余的 &
        if (buffer.length() > 0) {
            buffer.deleteCharAt(buffer.length() - 1);
        }
        return buffer.toString();
    }

    /**
     * Uses the same field walk as obj2HttpParams but builds a JSONObject; null-valued fields are
     * omitted rather than written as "", and unlike getObjectToJsonString any field type with a
     * getter is included.
     */
    public static String obj2Json(Object entity){
        JSONObject jsonObject = new JSONObject();
        if(entity != null){
            Field[] fields = entity.getClass().getDeclaredFields();
            try {
                for(Field field: fields){
                    Object val = getFieldValueByName(field.getName(), entity);
                    if(val != null){
                        jsonObject.putOpt(field.getName(), val);
                    }
                }
            } catch (Exception e) {
                MLog.e(e);
            }
        }
        return jsonObject.toString();
    }

    /**
     * Map转json字符串
     * @param map 参数Map
     * @return json字符串，map为null时返回空字符串
     */
    public static String toJson(Map<String, ?> map) {
        if (map == null)
            return "";
        JSONObject jsonObject = new JSONObject(map);
        return jsonObject.toString();
    }

    /**
     * Upper-cases the first character: "userId" gives "UserId", and "URL" stays "URL".
     */
    private static String getMethodName(String fieldName) throws Exception{
        // Only the first byte is changed; since getFieldValueByName catches every exception, any
        // failure here becomes a null value there.
        byte[] items = fieldName.getBytes();
        items[0] = (byte) Character.toUpperCase((char) items[0]);
        return new String(items);
    }

    /**
     * Callers cannot tell a null value from an absent or failing getter; in both cases the field
     * is left out of the output.
     */
    private static Object getFieldValueByName(String fieldName, Object o) {
        try {
            String getter = "get" + getMethodName(fieldName);
            Method method = o.getClass().getMethod(getter);
            return method.invoke(o);
        } catch (Exception e) {
            return null;
        }
    }
    
}
