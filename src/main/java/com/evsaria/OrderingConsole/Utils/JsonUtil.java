package com.evsaria.OrderingConsole.Utils;

import net.tsz.afinal.db.sqlite.DbModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * JSON to bean and back, matched by field name (static fields are left out). Values are converted
 * to the field type ("12" fills an int field). Keys without a field are ignored and fields without
 * a key keep their default.
 */
public class JsonUtil {

    private JsonUtil() {
    }

    /** The bean read from a JSON object, or null for null, "" or "null"; text that is not an object throws. */
    public static <T> T getEntityByJsonString(String json, Class<T> cls) throws JSONException {
        if (isNull(json)) {
            return null;
        }
        return toBean(new JSONObject(json), cls);
    }

    /**
     * The elements of a JSON array as beans or simple values (String, Integer...). Never null: no
     * input gives an empty list; text that is not an array throws. Null elements are dropped.
     */
    public static <T> List<T> getListByJsonString(String json, Class<T> cls) throws JSONException {
        List<T> list = new ArrayList<T>();
        if (isNull(json)) {
            return list;
        }
        addAll(list, new JSONArray(json), cls);
        return list;
    }

    /** A JSON array of strings as a list. */
    public static List<String> getListString(String json) throws JSONException {
        return getListByJsonString(json, String.class);
    }

    /** A bean as a JSON object string; a List gives an array string and null gives "null". */
    public static String getJsonStringByEntity(Object entity) {
        return entity == null ? "null" : toJson(entity).toString();
    }

    /** The list as a JSON array string (beans as objects, DbModel rows as their column maps); null gives "[]". */
    public static String getJsonStringByList(List<?> list) {
        return list == null ? "[]" : toJson(list).toString();
    }

    // ---- reading ----

    private static boolean isNull(String json) {
        return json == null || json.trim().length() == 0 || json.trim().equals("null");
    }

    @SuppressWarnings("unchecked")
    private static <T> void addAll(List<T> list, JSONArray array, Class<T> cls) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            Object value = convert(array.opt(i), cls, cls);
            if (value != null) {
                list.add((T) value);
            }
        }
    }

    private static <T> T toBean(JSONObject obj, Class<T> cls) throws JSONException {
        T bean;
        try {
            bean = cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(cls.getName() + " needs a no-argument constructor", e);
        }
        for (Field field : fields(cls)) {
            Object value = convert(obj.opt(field.getName()), field.getType(), field.getGenericType());
            if (value != null) {
                try {
                    field.set(bean, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return bean;
    }

    /** value converted to type, or null when it is missing, JSON null or not a number for a number type. */
    @SuppressWarnings("unchecked")
    private static Object convert(Object value, Class<?> type, Type genericType) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == boolean.class || type == Boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            Number b = toNumber(value);
            return b != null ? b.doubleValue() != 0 : Boolean.valueOf(value.toString().trim());
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            Number n = toNumber(value);
            if (n == null) {
                return null;
            }
            if (type == int.class || type == Integer.class) {
                return n.intValue();
            }
            if (type == long.class || type == Long.class) {
                return n.longValue();
            }
            if (type == float.class || type == Float.class) {
                return n.floatValue();
            }
            if (type == short.class || type == Short.class) {
                return n.shortValue();
            }
            return n.doubleValue();
        }
        if (type.isAssignableFrom(ArrayList.class)) {
            List<Object> list = new ArrayList<Object>();
            addAll(list, (JSONArray) value, (Class<Object>) ((ParameterizedType) genericType).getActualTypeArguments()[0]);
            return list;
        }
        return toBean((JSONObject) value, type);
    }

    /** A number from a Number or numeric string; null for anything else. */
    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- writing ----

    /** A JSON value for o: JSONObject, JSONArray, String, Number, Boolean, or null for null. */
    private static Object toJson(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof Number) {
            return o;
        }
        if (o instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object element : (Collection<?>) o) {
                array.put(toJson(element));
            }
            return array;
        }
        JSONObject obj = new JSONObject();
        if (o instanceof DbModel) {
            for (Map.Entry<String, Object> entry : ((DbModel) o).getDataMap().entrySet()) {
                put(obj, entry.getKey(), entry.getValue());
            }
            return obj;
        }
        for (Field field : fields(o.getClass())) {
            try {
                put(obj, field.getName(), field.get(o));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return obj;
    }

    /** Puts the converted value; null values leave the key out. */
    private static void put(JSONObject obj, String key, Object value) {
        try {
            obj.put(key, toJson(value));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The instance fields of cls, made accessible. */
    private static List<Field> fields(Class<?> cls) {
        List<Field> list = new ArrayList<Field>();
        for (Field field : cls.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                list.add(field);
            }
        }
        return list;
    }
}
