// Stands in for the afinal library (net.tsz.afinal), which no registry serves; only the calls this app makes.
package net.tsz.afinal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import net.tsz.afinal.db.sqlite.DbModel;
import net.tsz.afinal.utils.ClassUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A small ORM over one SQLite database. Each entity class has a table named by
 * ClassUtils.getTableName, created on first use with one column per stored field (same name) and
 * an autoincrement integer primary key "id". Values are read and written by reflection.
 */
public class FinalDb {

    private static final String DEFAULT_DB_NAME = "afinal.db";
    private static final HashMap<String, FinalDb> instances = new HashMap<>();

    private final SQLiteDatabase db;
    private final boolean debug;
    private final Set<String> checkedTables = new HashSet<>();

    private FinalDb(Context context, String dbName, boolean debug) {
        this.db = new SQLiteOpenHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context, dbName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase database) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        this.debug = debug;
    }

    public static FinalDb create(Context context) {
        return create(context, DEFAULT_DB_NAME, false);
    }

    /**
     * One instance per database file is kept and handed out again.
     */
    public static synchronized FinalDb create(Context context, String dbName, boolean debug) {
        String file = context.getDatabasePath(dbName).getPath();
        FinalDb finalDb = instances.get(file);
        if (finalDb == null) {
            finalDb = new FinalDb(context, dbName, debug);
            instances.put(file, finalDb);
        }
        return finalDb;
    }

    /**
     * Inserts every stored field except a numeric id, which the database assigns.
     */
    public void save(Object entity) {
        Class<?> clazz = entity.getClass();
        checkTableExist(clazz);
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (Field field : ClassUtils.getColumnFields(clazz)) {
            if (isAutoId(field)) {
                continue;
            }
            if (args.size() > 0) {
                columns.append(",");
                marks.append(",");
            }
            columns.append("\"").append(field.getName()).append("\"");
            marks.append("?");
            args.add(readField(field, entity));
        }
        String sql = "INSERT INTO " + ClassUtils.getTableName(clazz) + " (" + columns + ") VALUES (" + marks + ")";
        debugSql(sql);
        db.execSQL(sql, args.toArray());
    }

    /**
     * Sets every stored field except the id whose value is not null, on the rows matching where.
     */
    public void update(Object entity, String where) {
        Class<?> clazz = entity.getClass();
        checkTableExist(clazz);
        StringBuilder sets = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (Field field : ClassUtils.getColumnFields(clazz)) {
            Object value = readField(field, entity);
            if ("id".equals(field.getName()) || value == null) {
                continue;
            }
            if (args.size() > 0) {
                sets.append(",");
            }
            sets.append("\"").append(field.getName()).append("\"=?");
            args.add(value);
        }
        if (args.isEmpty()) {
            return;
        }
        String sql = "UPDATE " + ClassUtils.getTableName(clazz) + " SET " + sets + whereClause(where);
        debugSql(sql);
        db.execSQL(sql, args.toArray());
    }

    public void deleteByWhere(Class<?> clazz, String where) {
        checkTableExist(clazz);
        String sql = "DELETE FROM " + ClassUtils.getTableName(clazz) + whereClause(where);
        debugSql(sql);
        db.execSQL(sql);
    }

    /**
     * orderBy is put after ORDER BY as given.
     */
    public <T> List<T> findAll(Class<T> clazz, String orderBy) {
        checkTableExist(clazz);
        return findAllBySql(clazz, "SELECT * FROM " + ClassUtils.getTableName(clazz) + " ORDER BY " + orderBy);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
        checkTableExist(clazz);
        return findAllBySql(clazz, "SELECT * FROM " + ClassUtils.getTableName(clazz) + whereClause(where));
    }

    /**
     * Creates the class's table when this instance has not made sure of it yet.
     */
    public synchronized void checkTableExist(Class<?> clazz) {
        String table = ClassUtils.getTableName(clazz);
        if (checkedTables.contains(table)) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " ( \"id\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : ClassUtils.getColumnFields(clazz)) {
            if (!"id".equals(field.getName())) {
                sql.append(", \"").append(field.getName()).append("\"");
            }
        }
        sql.append(" )");
        debugSql(sql.toString());
        db.execSQL(sql.toString());
        checkedTables.add(table);
    }

    /**
     * The first row of the query, or null when it returns none.
     */
    public DbModel findDbModelBySQL(String sql) {
        debugSql(sql);
        Cursor cursor = db.rawQuery(sql, null);
        try {
            if (cursor.moveToNext()) {
                return toDbModel(cursor);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    public List<DbModel> findDbModelListBySQL(String sql) {
        debugSql(sql);
        List<DbModel> models = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                models.add(toDbModel(cursor));
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    /**
     * Null when an entity cannot be built from a row.
     */
    private <T> List<T> findAllBySql(Class<T> clazz, String sql) {
        debugSql(sql);
        Cursor cursor = db.rawQuery(sql, null);
        try {
            List<T> list = new ArrayList<>();
            List<Field> fields = ClassUtils.getColumnFields(clazz);
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T entity = constructor.newInstance();
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index >= 0 && !cursor.isNull(index)) {
                        writeField(field, entity, cursor, index);
                    }
                }
                list.add(entity);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            cursor.close();
        }
    }

    private static DbModel toDbModel(Cursor cursor) {
        DbModel model = new DbModel();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            Object value;
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    value = cursor.getLong(i);
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    value = cursor.getDouble(i);
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    value = cursor.getString(i);
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    value = cursor.getBlob(i);
                    break;
                default:
                    value = null;
                    break;
            }
            model.set(cursor.getColumnName(i), value);
        }
        return model;
    }

    private static boolean isAutoId(Field field) {
        Class<?> type = field.getType();
        return "id".equals(field.getName())
                && (type == int.class || type == Integer.class || type == long.class || type == Long.class);
    }

    private static Object readField(Field field, Object entity) {
        try {
            Object value = field.get(entity);
            return value instanceof Character ? value.toString() : value;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void writeField(Field field, Object entity, Cursor cursor, int index) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (type == String.class) {
            field.set(entity, cursor.getString(index));
        } else if (type == int.class || type == Integer.class) {
            field.set(entity, cursor.getInt(index));
        } else if (type == long.class || type == Long.class) {
            field.set(entity, cursor.getLong(index));
        } else if (type == boolean.class || type == Boolean.class) {
            String value = cursor.getString(index);
            field.set(entity, "1".equals(value) || "true".equalsIgnoreCase(value));
        } else if (type == short.class || type == Short.class) {
            field.set(entity, cursor.getShort(index));
        } else if (type == byte.class || type == Byte.class) {
            field.set(entity, (byte) cursor.getInt(index));
        } else if (type == float.class || type == Float.class) {
            field.set(entity, cursor.getFloat(index));
        } else if (type == double.class || type == Double.class) {
            field.set(entity, cursor.getDouble(index));
        } else if (type == char.class || type == Character.class) {
            String value = cursor.getString(index);
            if (value != null && value.length() > 0) {
                field.set(entity, value.charAt(0));
            }
        }
    }

    private static String whereClause(String where) {
        return where == null || where.trim().length() == 0 ? "" : " WHERE " + where;
    }

    private void debugSql(String sql) {
        if (debug) {
            Log.d("Debug SQL", ">>>>>>  " + sql);
        }
    }
}
