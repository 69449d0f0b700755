// Stand-in for afinal's SqlBuilder: maps an entity class to its table (name, key, columns) and builds its CREATE TABLE.
package net.tsz.afinal.db.sqlite;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SqlBuilder {

    private static final List<Class<?>> COLUMN_TYPES = Arrays.asList(
            int.class, long.class, short.class, float.class, double.class, boolean.class,
            Integer.class, Long.class, Short.class, Float.class, Double.class, Boolean.class,
            String.class, Date.class);
    private static final Map<Class<?>, TableInfo> TABLES = new ConcurrentHashMap<>();

    /**
     * Table layout of an entity: one column per non-static, non-transient field of a simple type
     * (superclass fields included). The key is the @Id field, else the field named "id".
     */
    public static final class TableInfo {
        public final String name;
        /** Key field, or null when the class has none. */
        public final Field id;
        /** True for an int/long key: INTEGER PRIMARY KEY AUTOINCREMENT. */
        public final boolean autoId;
        /** Every column field except the key. */
        public final List<Field> columns;
        /** Every column field including the key, by lower-case column name. */
        public final Map<String, Field> byColumn;

        TableInfo(Class<?> clazz) {
            Table table = clazz.getAnnotation(Table.class);
            name = table != null ? table.name() : clazz.getName().replace('.', '_');
            Map<String, Field> fields = new HashMap<>();
            List<Field> all = new ArrayList<>();
            Field key = null;
            for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                            || f.isAnnotationPresent(Transient.class) || !COLUMN_TYPES.contains(f.getType())
                            || fields.containsKey(column(f).toLowerCase(Locale.ROOT))) {
                        continue;
                    }
                    f.setAccessible(true);
                    fields.put(column(f).toLowerCase(Locale.ROOT), f);
                    all.add(f);
                    if (f.isAnnotationPresent(Id.class) || (key == null && f.getName().equals("id"))) {
                        key = f;
                    }
                }
            }
            id = key;
            Class<?> idType = key == null ? null : key.getType();
            autoId = idType == int.class || idType == Integer.class || idType == long.class || idType == Long.class;
            all.remove(key);
            columns = Collections.unmodifiableList(all);
            byColumn = Collections.unmodifiableMap(fields);
        }
    }

    public static TableInfo getTableInfo(Class<?> clazz) {
        return TABLES.computeIfAbsent(clazz, TableInfo::new);
    }

    /** Column name of a field: @Id(column) if given, else the field name. */
    public static String column(Field field) {
        Id id = field.getAnnotation(Id.class);
        return id != null && !id.column().isEmpty() ? id.column() : field.getName();
    }

    /** CREATE TABLE IF NOT EXISTS for the entity class (the statement FinalDb runs on first use). */
    public static String getCreatTableSQL(Class<?> clazz) {
        TableInfo table = getTableInfo(clazz);
        List<String> defs = new ArrayList<>();
        if (table.id != null) {
            defs.add('"' + column(table.id) + "\" " + (table.autoId
                    ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(table.id.getType()) + " PRIMARY KEY"));
        }
        for (Field f : table.columns) {
            defs.add('"' + column(f) + "\" " + sqlType(f.getType()));
        }
        return "CREATE TABLE IF NOT EXISTS \"" + table.name + "\" (" + String.join(", ", defs) + ")";
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == float.class || type == double.class || type == Float.class || type == Double.class) {
            return "REAL";
        }
        return "INTEGER";
    }
}
