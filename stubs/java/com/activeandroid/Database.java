// Part of the ActiveAndroid stand-in (no registry serves ActiveAndroid): the database and the
// table description read from a model's @Table/@Column annotations. As the library does, it keeps
// one object per table and id: a row read again refreshes and answers the object read before.
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.LruCache;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Database {
	static final String DB_NAME = "Application.db";
	static final String ID = "Id";

	private static SQLiteOpenHelper helper;
	private static final Map<Class<?>, TableInfo> TABLES = new HashMap<>();
	/** The models read, by table name and id (ActiveAndroid's Cache, of its default size). */
	private static final LruCache<String, Model> CACHE = new LruCache<>(1024);

	private Database() {
	}

	static synchronized void open(Context context) {
		if (helper == null) {
			// The name and version are fixed here, and onCreate and onUpgrade do nothing.
			// ActiveAndroid instead reads AA_DB_NAME and AA_DB_VERSION from the manifest
			// meta-data, creates every model's table in onCreate, and runs migration scripts on
			// upgrade.
			helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
			TABLES.clear();
			CACHE.evictAll();
		}
	}

	static synchronized SQLiteDatabase db() {
		if (helper == null) {
			throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
		}
		return helper.getWritableDatabase();
	}

	/** The table of a model class, created in the database the first time the class is used. */
	static synchronized TableInfo table(Class<?> type) {
		TableInfo info = TABLES.get(type);
		if (info == null) {
			info = new TableInfo(type);
			db().execSQL(info.createSql());
			TABLES.put(type, info);
		}
		return info;
	}

	/** SELECT * FROM the model's table [WHERE clause], the clause's ? taking the args in order. */
	public static <T extends Model> List<T> query(Class<? extends Model> type, String where, Object[] args) {
		TableInfo table = table(type);
		List<T> result = new ArrayList<>();
		Cursor cursor = db().rawQuery("SELECT * FROM " + table.name + (where == null ? "" : " WHERE " + where),
				strings(args));
		try {
			while (cursor.moveToNext()) {
				result.add(table.<T>load(cursor));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/** Drops a deleted model from the cache. */
	static synchronized void forget(Model model) {
		CACHE.remove(table(model.getClass()).name + "@" + model.getId());
	}

	/** DELETE FROM the model's table [WHERE clause]. */
	public static void delete(Class<? extends Model> type, String where, Object[] args) {
		TableInfo table = table(type);
		db().delete(table.name, where, strings(args));
	}

	private static String[] strings(Object[] args) {
		if (args == null || args.length == 0) {
			return null;
		}
		String[] s = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			Object a = args[i];
			s[i] = a instanceof Boolean ? (((Boolean) a) ? "1" : "0") : String.valueOf(a);
		}
		return s;
	}

	static final class TableInfo {
		final Class<?> type;
		final String name;
		final List<Field> fields = new ArrayList<>();
		final List<String> columns = new ArrayList<>();

		TableInfo(Class<?> type) {
			this.type = type;
			Table table = type.getAnnotation(Table.class);
			if (table == null) {
				throw new IllegalArgumentException(type.getName() + " has no @Table");
			}
			name = table.name();
			for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					Column column = f.getAnnotation(Column.class);
					if (column == null || Modifier.isStatic(f.getModifiers())) {
						continue;
					}
					f.setAccessible(true);
					fields.add(f);
					columns.add(column.name());
				}
			}
		}

		String createSql() {
			StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
					.append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
			for (int i = 0; i < fields.size(); i++) {
				sb.append(", ").append(columns.get(i)).append(' ').append(sqlType(fields.get(i).getType()));
			}
			return sb.append(')').toString();
		}

		ContentValues values(Model model) {
			ContentValues values = new ContentValues();
			try {
				for (int i = 0; i < fields.size(); i++) {
					put(values, columns.get(i), fields.get(i).getType(), fields.get(i).get(model));
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			return values;
		}

		<T extends Model> T load(Cursor cursor) {
			try {
				long id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
				@SuppressWarnings("unchecked")
				T model = (T) CACHE.get(name + "@" + id);
				if (model == null) {
					model = (T) type.newInstance();
					model.setId(id);
					CACHE.put(name + "@" + id, model);
				}
				for (int i = 0; i < fields.size(); i++) {
					int index = cursor.getColumnIndex(columns.get(i));
					if (index < 0) {
						continue;
					}
					Field f = fields.get(i);
					Object value = read(cursor, index, f.getType());
					if (value != null || !f.getType().isPrimitive()) {
						f.set(model, value);
					}
				}
				return model;
			} catch (InstantiationException | IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static String sqlType(Class<?> t) {
		if (t == String.class || t == char.class || t == Character.class) {
			return "TEXT";
		}
		if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
			return "REAL";
		}
		if (t.isArray()) {
			return "BLOB";
		}
		return "INTEGER";
	}

	private static void put(ContentValues v, String col, Class<?> t, Object value) {
		if (value == null) {
			v.putNull(col);
		} else if (value instanceof String) {
			v.put(col, (String) value);
		} else if (value instanceof Character) {
			v.put(col, value.toString());
		} else if (value instanceof Boolean) {
			v.put(col, ((Boolean) value) ? 1 : 0);
		} else if (value instanceof Float || value instanceof Double) {
			v.put(col, ((Number) value).doubleValue());
		} else if (value instanceof Number) {
			v.put(col, ((Number) value).longValue());
		} else if (value instanceof byte[]) {
			v.put(col, (byte[]) value);
		} else if (value instanceof short[]) {
			short[] a = (short[]) value;
			ByteBuffer b = ByteBuffer.allocate(a.length * 2);
			b.asShortBuffer().put(a);
			v.put(col, b.array());
		} else if (value instanceof int[]) {
			int[] a = (int[]) value;
			ByteBuffer b = ByteBuffer.allocate(a.length * 4);
			b.asIntBuffer().put(a);
			v.put(col, b.array());
		} else {
			throw new IllegalArgumentException("column " + col + ": unsupported type " + t.getName());
		}
	}

	private static Object read(Cursor c, int i, Class<?> t) {
		if (c.isNull(i)) {
			return null;
		}
		if (t == String.class) {
			return c.getString(i);
		}
		if (t == char.class || t == Character.class) {
			String s = c.getString(i);
			return s.isEmpty() ? null : s.charAt(0);
		}
		if (t == int.class || t == Integer.class) {
			return c.getInt(i);
		}
		if (t == long.class || t == Long.class) {
			return c.getLong(i);
		}
		if (t == short.class || t == Short.class) {
			return c.getShort(i);
		}
		if (t == byte.class || t == Byte.class) {
			return (byte) c.getInt(i);
		}
		if (t == boolean.class || t == Boolean.class) {
			return c.getInt(i) != 0;
		}
		if (t == float.class || t == Float.class) {
			return c.getFloat(i);
		}
		if (t == double.class || t == Double.class) {
			return c.getDouble(i);
		}
		byte[] blob = c.getBlob(i);
		if (t == byte[].class) {
			return blob;
		}
		if (t == short[].class) {
			short[] a = new short[blob.length / 2];
			ByteBuffer.wrap(blob).asShortBuffer().get(a);
			return a;
		}
		if (t == int[].class) {
			int[] a = new int[blob.length / 4];
			ByteBuffer.wrap(blob).asIntBuffer().get(a);
			return a;
		}
		throw new IllegalArgumentException("unsupported column type " + t.getName());
	}
}
