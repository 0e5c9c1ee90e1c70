/*
 * Stand-in for the REST client library's parsed JSON value (outside code no registry serves).
 */
package com.belrito.rest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One JSON value: null, integer, string, double, boolean, list or object. {@link #getSubValue}
 * walks a path of object keys separated by '/'; a key ending in '*' collects every match (the
 * elements of a list value, or the value itself) into a list.
 */
public final class Variant {

    public static final int TYPE_ANY = -1;
    public static final int TYPE_NULL = 0;
    public static final int TYPE_INT = 1;
    public static final int TYPE_STRING = 2;
    public static final int TYPE_DOUBLE = 3;
    public static final int TYPE_LIST = 4;
    public static final int TYPE_OBJECT = 5;
    public static final int TYPE_BOOLEAN = 6;

    private final int type;
    private final Object value;

    private Variant(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    /** Parses JSON text; empty text gives a null value. */
    public static Variant parse(String json) throws JSONException {
        if (json == null || json.trim().isEmpty()) {
            return new Variant(TYPE_NULL, null);
        }
        return fromJson(new JSONTokener(json).nextValue());
    }

    static Variant fromJson(Object json) throws JSONException {
        if (json == null || json == JSONObject.NULL) {
            return new Variant(TYPE_NULL, null);
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Variant> map = new LinkedHashMap<String, Variant>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return new Variant(TYPE_OBJECT, map);
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Variant> list = new ArrayList<Variant>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return new Variant(TYPE_LIST, list);
        }
        if (json instanceof Boolean) {
            return new Variant(TYPE_BOOLEAN, json);
        }
        if (json instanceof Integer || json instanceof Long) {
            return new Variant(TYPE_INT, ((Number) json).longValue());
        }
        if (json instanceof Number) {
            return new Variant(TYPE_DOUBLE, ((Number) json).doubleValue());
        }
        return new Variant(TYPE_STRING, json.toString());
    }

    public int getType() {
        return type;
    }

    /**
     * The value at the path, or null when it is absent or not of the expected type. A string is
     * expected of any scalar (numbers and booleans are given as their text).
     */
    public Variant getSubValue(String path, int expectedType) {
        List<Variant> nodes = Collections.singletonList(this);
        boolean collected = false;
        for (String segment : path.split("/")) {
            boolean collect = segment.endsWith("*");
            String key = collect ? segment.substring(0, segment.length() - 1) : segment;
            List<Variant> next = new ArrayList<Variant>();
            for (Variant node : nodes) {
                Variant child = node.child(key);
                if (child == null) {
                    continue;
                }
                if (collect && child.type == TYPE_LIST) {
                    next.addAll(child.getList());
                } else {
                    next.add(child);
                }
            }
            collected |= collect;
            nodes = next;
        }
        Variant result;
        if (collected) {
            result = new Variant(TYPE_LIST, nodes);
        } else if (nodes.isEmpty()) {
            return null;
        } else {
            result = nodes.get(0);
        }
        if (expectedType == TYPE_ANY || expectedType == result.type) {
            return result;
        }
        if (expectedType == TYPE_STRING && result.asString() != null) {
            return new Variant(TYPE_STRING, result.asString());
        }
        return null;
    }

    private Variant child(String key) {
        if (type != TYPE_OBJECT) {
            return null;
        }
        return getObject().get(key);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Variant> getObject() {
        return (Map<String, Variant>) value;
    }

    public String getString() {
        return type == TYPE_STRING ? (String) value : asString();
    }

    public long getInt() {
        if (type == TYPE_INT || type == TYPE_DOUBLE) {
            return ((Number) value).longValue();
        }
        throw new IllegalStateException("not a number: " + this);
    }

    @SuppressWarnings("unchecked")
    public List<Variant> getList() {
        return type == TYPE_LIST ? (List<Variant>) value : null;
    }

    /** Each property of an object with its values: the elements of a list, or the value alone. */
    public HashMap<String, List<Variant>> getPropertyMap() {
        if (type != TYPE_OBJECT) {
            return null;
        }
        HashMap<String, List<Variant>> map = new HashMap<String, List<Variant>>();
        for (Map.Entry<String, Variant> entry : getObject().entrySet()) {
            Variant v = entry.getValue();
            map.put(entry.getKey(), v.type == TYPE_LIST ? v.getList() : Collections.singletonList(v));
        }
        return map;
    }

    /** The text of a scalar value; null for null, lists and objects. */
    public String asString() {
        switch (type) {
            case TYPE_STRING:
            case TYPE_INT:
            case TYPE_DOUBLE:
            case TYPE_BOOLEAN:
                return String.valueOf(value);
            default:
                return null;
        }
    }

    private Object toJson() throws JSONException {
        switch (type) {
            case TYPE_NULL:
                return JSONObject.NULL;
            case TYPE_LIST:
                JSONArray array = new JSONArray();
                for (Variant v : getList()) {
                    array.put(v.toJson());
                }
                return array;
            case TYPE_OBJECT:
                JSONObject object = new JSONObject();
                for (Map.Entry<String, Variant> entry : getObject().entrySet()) {
                    object.put(entry.getKey(), entry.getValue().toJson());
                }
                return object;
            default:
                return value;
        }
    }

    @Override
    public String toString() {
        try {
            Object json = toJson();
            return json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
        } catch (JSONException e) {
            return String.valueOf(value);
        }
    }
}
