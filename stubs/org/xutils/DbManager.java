// Replacement for xUtils 3 in this project: the app's database, opened in the app's databases folder when App
// creates it at start, as the library does. The app only reads it (selector(Class).findAll() reads the table named
// after the class, fields by column name); nothing in the app writes rows, so a table that isn't there reads empty.
package org.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.xutils.ex.DbException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DbManager {

	private final SQLiteDatabase db;

	public DbManager(Context context) {
		db = context.openOrCreateDatabase("xUtils.db", Context.MODE_PRIVATE, null);
	}

	public <T> Selector<T> selector(Class<T> type) {
		return new Selector<>(type);
	}

	public class Selector<T> {

		private final Class<T> type;

		Selector(Class<T> type) {
			this.type = type;
		}

		public List<T> findAll() throws DbException {
			List<T> rows = new ArrayList<>();
			try (Cursor table = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
					new String[] { type.getSimpleName() })) {
				if (!table.moveToFirst()) {
					// A table that isn't there gives an empty list in this stub; xUtils 3 findAll
					// gives null.
					return rows;
				}
			}
			try (Cursor c = db.rawQuery("SELECT * FROM \"" + type.getSimpleName() + "\"", null)) {
				while (c.moveToNext()) {
					T row = type.getDeclaredConstructor().newInstance();
					for (int i = 0; i < c.getColumnCount(); i++) {
						Field f = type.getField(c.getColumnName(i));
						f.set(row, f.getType() == String.class ? c.getString(i)
								: f.getType() == boolean.class ? (Object) (c.getInt(i) != 0) : (Object) c.getInt(i));
					}
					rows.add(row);
				}
			} catch (ReflectiveOperationException | RuntimeException e) {
				throw new DbException(e);
			}
			return rows;
		}
	}
}
