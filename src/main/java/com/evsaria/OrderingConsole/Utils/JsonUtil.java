package com.evsaria.OrderingConsole.Utils;

import net.tsz.afinal.db.sqlite.DbModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * JSON to bean and back, matched by field name (own and inherited fields; static and transient
 * ones are left out). Reading is lenient: a key is matched exactly, else ignoring case, and values
 * are converted to the field type ("12" fills an int field, 1 a boolean, a JSON string holding an
 * object or array fills a bean or List field). Keys without a field are ignored and fields without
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
     * The elements of a JSON array as beans or simple values (String, Integer, Long, Double,
     * Boolean...). Never null: no input gives an empty list; text that is not an array throws. Null elements are dropped.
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

    /** A bean as a JSON object string; a List or array gives an array string and null gives "null". */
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
            Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(cls.getName() + " needs a no-argument constructor", e);
        }
        Map<String, String> keysByLowerCase = null;
        for (Field field : fields(cls)) {
            String key = field.getName();
            if (!obj.has(key)) {
                if (keysByLowerCase == null) {
                    keysByLowerCase = new HashMap<String, String>();
                    for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                        String k = it.next();
                        keysByLowerCase.put(k.toLowerCase(Locale.ROOT), k);
                    }
                }
                key = keysByLowerCase.get(key.toLowerCase(Locale.ROOT));
                if (key == null) {
                    continue;
                }
            }
            Object value = convert(obj.opt(key), field.getType(), field.getGenericType());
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

    /** value converted to type, or null when it is JSON null or cannot be converted. */
    private static Object convert(Object value, Class<?> type, Type genericType) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == Object.class) {
            return value;
        }
        if (type == boolean.class || type == Boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof Number) {
                return ((Number) value).doubleValue() != 0;
            }
            String s = value.toString().trim();
            return s.equalsIgnoreCase("true") || s.equals("1");
        }
        if (type == char.class || type == Character.class) {
            String s = value.toString();
            return s.length() == 0 ? null : s.charAt(0);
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
            if (type == double.class || type == Double.class) {
                return n.doubleValue();
            }
            if (type == float.class || type == Float.class) {
                return n.floatValue();
            }
            if (type == short.class || type == Short.class) {
                return n.shortValue();
            }
            if (type == byte.class || type == Byte.class) {
                return n.byteValue();
            }
            return null;
        }
        if (type.isAssignableFrom(ArrayList.class)) {
            JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray(value.toString());
            Class<?> elementType = Object.class;
            if (genericType instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) genericType).getActualTypeArguments()[0];
                if (arg instanceof Class) {
                    elementType = (Class<?>) arg;
                } else if (arg instanceof ParameterizedType) {
                    elementType = (Class<?>) ((ParameterizedType) arg).getRawType();
                }
            }
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                Object element = convert(array.opt(i), elementType, elementType);
                if (element != null) {
                    list.add(element);
                }
            }
            return list;
        }
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(value.toString())) {
                    return constant;
                }
            }
            return null;
        }
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toBean((JSONObject) value, type);
        }
        if (value instanceof String && ((String) value).trim().startsWith("{")) {
            return toBean(new JSONObject((String) value), type);
        }
        return null;
    }

    /** A number from a Number, Boolean (1/0) or numeric string; null for anything else. */
    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        String s = value.toString().trim();
        if (s.length() == 0) {
            return null;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    // ---- writing ----

    /** A JSON value for o: JSONObject, JSONArray, String, Number, Boolean or JSONObject.NULL. */
    private static Object toJson(Object o) {
        if (o == null) {
            return JSONObject.NULL;
        }
        if (o instanceof String || o instanceof Boolean || o instanceof JSONObject || o instanceof JSONArray) {
            return o;
        }
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? JSONObject.NULL : o;
        }
        if (o instanceof Character || o instanceof Enum) {
            return o.toString();
        }
        if (o instanceof DbModel) {
            return toJson(((DbModel) o).getDataMap());
        }
        if (o instanceof Map) {
            JSONObject obj = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                put(obj, String.valueOf(entry.getKey()), entry.getValue());
            }
            return obj;
        }
        if (o instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object element : (Collection<?>) o) {
                array.put(toJson(element));
            }
            return array;
        }
        if (o.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(o); i++) {
                array.put(toJson(Array.get(o, i)));
            }
            return array;
        }
        JSONObject obj = new JSONObject();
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
        Object json = toJson(value);
        if (json != JSONObject.NULL && !obj.has(key)) {
            try {
                obj.put(key, json);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The instance fields of cls and its superclasses (subclass first), made accessible. */
    private static List<Field> fields(Class<?> cls) {
        List<Field> list = new ArrayList<Field>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                list.add(field);
            }
        }
        return list;
    }
}
