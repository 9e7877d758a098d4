// Stand-in for afinal's FinalDb: a small ORM over Android's SQLite, one table per bean class,
// a column per field; the field named id (or _id) is the row's key.
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class FinalDb {
    private static final String DB_NAME = "afinal.db";

    private static final Map<Context, FinalDb> OPEN = new WeakHashMap<Context, FinalDb>();

    private final SQLiteDatabase db;
    private final Set<String> tables = new HashSet<String>();

    private FinalDb(Context context) {
        db = context.getApplicationContext().openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
    }

    /** One open database per application, as every screen asks for it anew. */
    public static synchronized FinalDb create(Context context) {
        FinalDb db = OPEN.get(context.getApplicationContext());
        if (db == null) {
            db = new FinalDb(context);
            OPEN.put(context.getApplicationContext(), db);
        }
        return db;
    }

    public void save(Object entity) {
        ContentValues values = new ContentValues();
        for (Field f : columns(entity.getClass())) {
            if (isKey(f)) {
                continue;
            }
            try {
                Object v = f.get(entity);
                values.put(f.getName(), v == null ? null : v.toString());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        db.insert(table(entity.getClass()), null, values);
    }

    public void deleteAll(Class<?> clazz) {
        db.delete(table(clazz), null, null);
    }

    public <T> List<T> findAll(Class<T> clazz) {
        List<T> list = new ArrayList<T>();
        Cursor c = db.query(table(clazz), null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                T entity = clazz.getDeclaredConstructor().newInstance();
                for (Field f : columns(clazz)) {
                    int i = c.getColumnIndex(f.getName());
                    if (i >= 0 && !c.isNull(i)) {
                        f.set(entity, value(f.getType(), c.getString(i)));
                    }
                }
                list.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * A bean class with no id or _id field still gets a table here, whereas afinal's FinalDb
     * rejects such a class.
     */
    private String table(Class<?> clazz) {
        String name = clazz.getName().replace('.', '_');
        if (tables.add(name)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (");
            String sep = "";
            for (Field f : columns(clazz)) {
                sql.append(sep).append(f.getName())
                        .append(isKey(f) ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " TEXT");
                sep = ", ";
            }
            db.execSQL(sql.append(")").toString());
        }
        return name;
    }

    private static List<Field> columns(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        for (Field f : clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    private static boolean isKey(Field f) {
        return f.getName().equals("id") || f.getName().equals("_id");
    }

    private static Object value(Class<?> type, String s) {
        // Only int and Integer fields are turned back from the stored text, so any other
        // non-String field makes findAll fail, whereas afinal's FinalDb also reads long, float,
        // double, boolean and Date fields.
        return type == int.class || type == Integer.class ? Integer.valueOf(s) : s;
    }
}
