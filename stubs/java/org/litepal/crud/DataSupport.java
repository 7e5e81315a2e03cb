/*
 * Small working replacement for LitePal's DataSupport (org.litepal, not served by any registry): the
 * members this project calls. A model class's table is named after the class and has one column per
 * declared field (List fields are kept as JSON text); values always go in as parameters.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Creates each model's table on first use in each open database, then maps declared fields to
 * columns by name through reflection, with booleans stored as 0 or 1. baseObjId holds the row id,
 * so save() updates the row it already has and otherwise inserts one and keeps the new id, while
 * delete() clears it.
 */
public class DataSupport {
    private static final Set<String> createdTables = new HashSet<>();
    private static SQLiteDatabase createdIn;
    private static final Gson gson = new Gson();

    private long baseObjId;

    public synchronized boolean save() {
        SQLiteDatabase db = table(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields(getClass())) {
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(field.getName());
                } else if (value instanceof Boolean) {
                    values.put(field.getName(), (Boolean) value ? 1 : 0);
                } else if (value instanceof Number) {
                    values.put(field.getName(), value.toString());
                } else if (value instanceof String) {
                    values.put(field.getName(), (String) value);
                } else {
                    values.put(field.getName(), gson.toJson(value));
                }
            }
        } catch (IllegalAccessException e) {
            return false;
        }
        if (baseObjId > 0) {
            return db.update(tableName(getClass()), values, "id = ?", new String[]{String.valueOf(baseObjId)}) == 1;
        }
        baseObjId = db.insert(tableName(getClass()), null, values);
        return baseObjId > 0;
    }

    public synchronized int delete() {
        if (baseObjId <= 0) return 0;
        int rows = table(getClass()).delete(tableName(getClass()), "id = ?", new String[]{String.valueOf(baseObjId)});
        baseObjId = 0;
        return rows;
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    public static <T> List<T> findAll(Class<T> modelClass, long... ids) {
        if (ids.length == 0) return query(modelClass, null, null, null);
        List<T> found = new ArrayList<>();
        for (long id : ids) {
            found.addAll(query(modelClass, new String[]{"id = ?", String.valueOf(id)}, null, null));
        }
        return found;
    }

    /**
     * isEager is ignored in this stub, whereas LitePal loads the model's associated objects when
     * it is true.
     */
    public static <T> T findLast(Class<T> modelClass, boolean isEager) {
        List<T> last = query(modelClass, null, "id DESC", "1");
        return last.isEmpty() ? null : last.get(0);
    }

    public static synchronized int deleteAll(Class<?> modelClass, String... conditions) {
        String where = conditions.length > 0 ? conditions[0] : null;
        String[] args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
        return table(modelClass).delete(tableName(modelClass), where, args);
    }

    public static class ClusterQuery {
        private final String[] conditions;

        ClusterQuery(String[] conditions) {
            this.conditions = conditions;
        }

        public <T> List<T> find(Class<T> modelClass) {
            return query(modelClass, conditions, null, null);
        }
    }

    static synchronized <T> List<T> query(Class<T> modelClass, String[] conditions, String orderBy, String limit) {
        String where = conditions != null && conditions.length > 0 ? conditions[0] : null;
        String[] args = conditions != null && conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
        List<T> rows = new ArrayList<>();
        Cursor cursor = table(modelClass).query(tableName(modelClass), null, where, args, null, null,
                orderBy == null ? "id" : orderBy, limit);
        try {
            List<Field> fields = fields(modelClass);
            while (cursor.moveToNext()) {
                T row = modelClass.newInstance();
                ((DataSupport) row).baseObjId = cursor.getLong(cursor.getColumnIndex("id"));
                for (Field field : fields) {
                    int column = cursor.getColumnIndex(field.getName());
                    if (cursor.isNull(column)) continue;
                    Class<?> type = field.getType();
                    if (type == int.class || type == Integer.class) field.set(row, cursor.getInt(column));
                    else if (type == long.class || type == Long.class) field.set(row, cursor.getLong(column));
                    else if (type == boolean.class || type == Boolean.class) field.set(row, cursor.getInt(column) != 0);
                    else if (type == double.class || type == Double.class) field.set(row, cursor.getDouble(column));
                    else if (type == float.class || type == Float.class) field.set(row, cursor.getFloat(column));
                    else if (type == String.class) field.set(row, cursor.getString(column));
                    else field.set(row, gson.fromJson(cursor.getString(column), field.getGenericType()));
                }
                rows.add(row);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    private static List<Field> fields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != DataSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static synchronized SQLiteDatabase table(Class<?> modelClass) {
        SQLiteDatabase db = LitePal.getDatabase();
        if (db != createdIn) {
            createdTables.clear();
            createdIn = db;
        }
        // Tables are only created here and never altered, so a field added to a model whose table
        // already exists gets no column, unlike LitePal, which upgrades its tables when the
        // version in litepal.xml rises.
        if (createdTables.add(tableName(modelClass))) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName(modelClass)
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : fields(modelClass)) {
                Class<?> type = field.getType();
                String column = type == String.class || !(type.isPrimitive() || Number.class.isAssignableFrom(type)
                        || type == Boolean.class) ? "TEXT" : type == double.class || type == float.class ? "REAL" : "INTEGER";
                sql.append(", ").append(field.getName()).append(' ').append(column);
            }
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }
}
