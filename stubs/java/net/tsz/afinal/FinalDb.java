// Stand-in for afinal's FinalDb: a small reflection ORM over android.database.sqlite, one table per entity class.
package net.tsz.afinal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import net.tsz.afinal.db.sqlite.DbModel;
import net.tsz.afinal.db.sqlite.SqlBuilder;
import net.tsz.afinal.db.sqlite.SqlBuilder.TableInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Tables are created from the entity class (SqlBuilder) on first use. Where and order-by strings
 * are raw SQL fragments from the caller. Save, update and the SQL finders let SQLiteException through.
 */
public class FinalDb {

    public interface DbUpdateListener {
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private static final Map<String, FinalDb> INSTANCES = new HashMap<>();
    private static final Pattern QUERY = Pattern.compile("\\s*(select|with|pragma|explain)\\b", Pattern.CASE_INSENSITIVE);

    private final Context appContext;
    private final boolean debug;
    private final SQLiteOpenHelper helper;
    private final Set<String> checkedTables = ConcurrentHashMap.newKeySet();
    private volatile DbUpdateListener updateListener;

    private FinalDb(Context appContext, String dbName, boolean debug, int dbVersion) {
        this.appContext = appContext;
        this.debug = debug;
        helper = new SQLiteOpenHelper(appContext, dbName, null, dbVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                DbUpdateListener listener = updateListener;
                // With no listener, a version change here leaves every table as it was; afinal's
                // helper drops all tables when it has no update listener.
                if (listener != null) {
                    listener.onUpgrade(db, oldVersion, newVersion);
                }
            }
        };
    }

    /**
     * One instance per database name (and application). The database opens on first use; a
     * non-null listener replaces the one given earlier.
     */
    public static synchronized FinalDb create(Context context, String dbName, boolean isDebug, int dbVersion,
                                              DbUpdateListener listener) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        FinalDb finalDb = INSTANCES.get(dbName);
        if (finalDb == null || finalDb.appContext != app) {
            finalDb = new FinalDb(app, dbName, isDebug, dbVersion);
            INSTANCES.put(dbName, finalDb);
        }
        if (listener != null) {
            finalDb.updateListener = listener;
        }
        return finalDb;
    }

    /** Inserts every column but an auto-increment key; like afinal's save, it leaves the entity's key as it was. */
    public void save(Object entity) {
        TableInfo table = checkTable(entity.getClass());
        List<Field> fields = new ArrayList<>(table.columns);
        if (table.id != null && !table.autoId) {
            fields.add(0, table.id);
        }
        List<String> names = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        for (Field f : fields) {
            names.add('"' + SqlBuilder.column(f) + '"');
            marks.add("?");
        }
        String sql = "INSERT INTO \"" + table.name + "\" (" + String.join(", ", names)
                + ") VALUES (" + String.join(", ", marks) + ")";
        log(sql);
        SQLiteStatement statement = db().compileStatement(sql);
        try {
            for (int i = 0; i < fields.size(); i++) {
                bind(statement, i + 1, toDb(get(fields.get(i), entity)));
            }
            statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    /** Writes every column but the key to the row with the entity's key. */
    public void update(Object entity) {
        TableInfo table = checkTable(entity.getClass());
        update(table, entity, false, '"' + SqlBuilder.column(table.id) + "\"=?", toDb(get(table.id, entity)));
    }

    /** Writes the entity's set columns (not the key, not null values) to the rows matching where. */
    public void update(Object entity, String where) {
        update(checkTable(entity.getClass()), entity, true, where);
    }

    public void delete(Object entity) {
        TableInfo table = SqlBuilder.getTableInfo(entity.getClass());
        deleteById(entity.getClass(), get(table.id, entity));
    }

    public void deleteById(Class<?> clazz, Object id) {
        TableInfo table = checkTable(clazz);
        exec("DELETE FROM \"" + table.name + "\" WHERE \"" + SqlBuilder.column(table.id) + "\"=?", toDb(id));
    }

    public void deleteByWhere(Class<?> clazz, String where) {
        exec("DELETE FROM \"" + checkTable(clazz).name + "\"" + clause(" WHERE ", where));
    }

    public void deleteAll(Class<?> clazz) {
        deleteByWhere(clazz, null);
    }

    public void dropTable(Class<?> clazz) {
        String name = SqlBuilder.getTableInfo(clazz).name;
        exec("DROP TABLE IF EXISTS \"" + name + "\"");
        checkedTables.remove(name);
    }

    public <T> List<T> findAll(Class<T> clazz) {
        return findAllByWhere(clazz, null, null);
    }

    public <T> List<T> findAll(Class<T> clazz, String orderBy) {
        return findAllByWhere(clazz, null, orderBy);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
        return findAllByWhere(clazz, where, null);
    }

    /** SELECT * with the optional where / order-by; columns fill the fields of the same name. */
    public <T> List<T> findAllByWhere(Class<T> clazz, String where, String orderBy) {
        TableInfo table = checkTable(clazz);
        String sql = "SELECT * FROM \"" + table.name + "\"" + clause(" WHERE ", where) + clause(" ORDER BY ", orderBy);
        log(sql);
        List<T> list = new ArrayList<>();
        try (Cursor cursor = db().rawQuery(sql, null)) {
            String[] names = cursor.getColumnNames();
            Field[] fields = new Field[names.length];
            for (int i = 0; i < names.length; i++) {
                fields[i] = table.byColumn.get(names[i].toLowerCase(Locale.ROOT));
            }
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T entity = constructor.newInstance();
                for (int i = 0; i < fields.length; i++) {
                    if (fields[i] != null) {
                        read(cursor, i, fields[i], entity);
                    }
                }
                list.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    /** First row of a query, or null if none. Non-query SQL is executed and gives null. */
    public DbModel findDbModelBySQL(String sql) {
        List<DbModel> rows = query(sql, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** All rows of a query. Non-query SQL is executed and gives an empty list. */
    public List<DbModel> findDbModelListBySQL(String sql) {
        return query(sql, Integer.MAX_VALUE);
    }

    private List<DbModel> query(String sql, int max) {
        List<DbModel> rows = new ArrayList<>();
        if (!QUERY.matcher(sql).lookingAt()) {
            exec(sql);
            return rows;
        }
        log(sql);
        try (Cursor cursor = db().rawQuery(sql, null)) {
            String[] names = cursor.getColumnNames();
            while (rows.size() < max && cursor.moveToNext()) {
                DbModel row = new DbModel();
                for (int i = 0; i < names.length; i++) {
                    row.set(names[i], value(cursor, i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private void update(TableInfo table, Object entity, boolean onlySet, String where, Object... whereArgs) {
        List<String> sets = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        for (Field f : table.columns) {
            Object value = get(f, entity);
            if (value == null && onlySet) {
                continue;
            }
            sets.add('"' + SqlBuilder.column(f) + "\"=?");
            args.add(toDb(value));
        }
        if (sets.isEmpty()) {
            return;
        }
        args.addAll(Arrays.asList(whereArgs));
        exec("UPDATE \"" + table.name + "\" SET " + String.join(", ", sets) + clause(" WHERE ", where), args.toArray());
    }

    private TableInfo checkTable(Class<?> clazz) {
        TableInfo table = SqlBuilder.getTableInfo(clazz);
        if (!checkedTables.contains(table.name)) {
            exec(SqlBuilder.getCreatTableSQL(clazz));
            checkedTables.add(table.name);
        }
        return table;
    }

    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    private void exec(String sql, Object... args) {
        log(sql);
        db().execSQL(sql, args);
    }

    private void log(String sql) {
        if (debug) {
            Log.d("FinalDb", sql);
        }
    }

    private static String clause(String keyword, String text) {
        return text == null || text.trim().isEmpty() ? "" : keyword + text;
    }

    /** Booleans as 1/0, dates as epoch ms, floats by their decimal text (12.1f stays 12.1). */
    private static Object toDb(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Float) {
            return Double.valueOf(value.toString());
        }
        return value;
    }

    private static void bind(SQLiteStatement statement, int index, Object value) {
        if (value == null) {
            statement.bindNull(index);
        } else if (value instanceof Double) {
            statement.bindDouble(index, (Double) value);
        } else if (value instanceof Number) {
            statement.bindLong(index, ((Number) value).longValue());
        } else {
            statement.bindString(index, value.toString());
        }
    }

    private static Object value(Cursor cursor, int i) {
        switch (cursor.getType(i)) {
            case Cursor.FIELD_TYPE_NULL:
                return null;
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(i);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(i);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(i);
            default:
                return cursor.getString(i);
        }
    }

    private static void read(Cursor cursor, int i, Field field, Object entity) {
        Class<?> type = field.getType();
        Object value;
        if (cursor.isNull(i)) {
            if (type.isPrimitive()) {
                return;
            }
            value = null;
        } else if (type == String.class) {
            value = cursor.getString(i);
        } else if (type == int.class || type == Integer.class) {
            value = cursor.getInt(i);
        } else if (type == long.class || type == Long.class) {
            value = cursor.getLong(i);
        } else if (type == short.class || type == Short.class) {
            value = cursor.getShort(i);
        } else if (type == float.class || type == Float.class) {
            value = cursor.getFloat(i);
        } else if (type == double.class || type == Double.class) {
            value = cursor.getDouble(i);
        } else if (type == boolean.class || type == Boolean.class) {
            value = cursor.getInt(i) != 0;
        } else {
            value = new Date(cursor.getLong(i));
        }
        set(field, entity, value);
    }

    private static Object get(Field field, Object entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void set(Field field, Object entity, Object value) {
        try {
            field.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
