/*
 * Turns a decoded server response map into typed reads of the status "ret", the message "msg" and
 * the "data" payload, which the constructor stores by its runtime type into one of data, array or
 * object. The keyed getters look only in the data map. They fall back to null, 0 or a fresh empty
 * collection when that map is absent, the key is missing or the value has another type.
 * OneHttpClient builds one instance per response.
 */
package com.cysavik.wansdk.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetData {
    /**
     * A response without "ret" leaves this at 0, which isSuccess() counts as success.
     */
    private int ret;
    private String msg;
    private Map<String, Object> data;
    private List<Object> array;
    private Object object;

    public NetData(Map<String, Object> map) {
        Object retObj = map.get("ret");
        if (retObj != null) {
            // When the map comes from Gson, as in OneHttpClient, numbers arrive as Double and
            // intValue() truncates them, so 0.0 becomes 0; a non-numeric "ret" throws
            // ClassCastException here.
            ret = ((Number) retObj).intValue();
        }
        Object msgObj = map.get("msg");
        if (msgObj != null) {
            msg = (String) msgObj;
        }
        // "data" may be an object, an array or a plain value
        Object dataObj = map.get("data");
        // A missing or null "data" falls through to object, leaving all three payload fields null.
        if (dataObj instanceof Map) {
            data = (Map<String, Object>) dataObj;
        } else if (dataObj instanceof List) {
            array = (List<Object>) dataObj;
        } else {
            object = dataObj;
        }
    }

    public boolean isSuccess() {
        return ret == 0;
    }

    public int getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public List<Object> getArray() {
        return array;
    }

    /**
     * Numbers are returned through toString(), so a Gson Double 42 reads as "42.0", not "42".
     */
    public String getString(String key) {
        String ret;
        if (data == null) {
            ret = null;
        } else {
            Object obj = data.get(key);
            if (obj instanceof String) {
                ret = (String) obj;
            } else if (obj instanceof Number) {
                ret = obj.toString();
            } else {
                ret = null;
            }
        }
        return ret;
    }

    public float getFloat(String key) {
        float ret = 0;
        if (data != null) {
            Object obj = data.get(key);
            if (obj instanceof Number) {
                ret = ((Number) obj).floatValue();
            } else if (obj instanceof String) {
                try {
                    ret = Float.valueOf((String) obj);
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    public int getInt(String key) {
        int ret = 0;
        if (data != null) {
            Object obj = data.get(key);
            // A number 12.5 truncates to 12, but the string "12.5" fails Integer parsing and
            // yields 0.
            if (obj instanceof Number) {
                ret = ((Number) obj).intValue();
            } else if (obj instanceof String) {
                try {
                    ret = Integer.valueOf((String) obj);
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    public long getLong(String key) {
        long ret = 0;
        if (data != null) {
            Object obj = data.get(key);
            if (obj instanceof Number) {
                ret = ((Number) obj).longValue();
            } else if (obj instanceof String) {
                try {
                    ret = Long.valueOf((String) obj);
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    public Map<String, Object> getMap(String key) {
        Map<String, Object> ret;
        if (data == null) {
            ret = new HashMap<>();
        } else {
            Object obj = data.get(key);
            // The stored map itself is returned, so changes to it alter this response; callers
            // never get null.
            if (obj instanceof Map) {
                ret = (Map<String, Object>) obj;
            } else {
                ret = new HashMap<>();
            }
        }
        return ret;
    }

    public List<Map<String, Object>> getArray(String key) {
        List<Map<String, Object>> ret;
        if (data == null) {
            ret = new ArrayList<>();
        } else {
            Object obj = data.get(key);
            // The cast is unchecked: a list of strings passes here and only fails with
            // ClassCastException when an element is later used as a Map.
            if (obj instanceof List) {
                ret = (List<Map<String, Object>>) obj;
            } else {
                ret = new ArrayList<>();
            }
        }
        return ret;
    }

    public Object getObject() {
        return object;
    }

    /**
     * Reads the plain-value payload kept when "data" was neither a map nor a list; null, an
     * unparseable string or any other type gives 0.
     */
    public int getIntFromObject() {
        int ret;
        if (object == null) {
            ret = 0;
        } else if (object instanceof Number) {
            ret = ((Number) object).intValue();
        } else if (object instanceof String) {
            try {
                ret = Integer.valueOf((String) object);
            } catch (Exception e) {
                ret = 0;
            }
        } else {
            ret = 0;
        }
        return ret;
    }
}
