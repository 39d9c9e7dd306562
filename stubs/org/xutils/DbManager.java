// Replacement for xUtils 3 in this project: an in-memory table store. The app only reads it
// (selector(Class).findAll()); nothing in the app writes rows.
package org.xutils;

import org.xutils.ex.DbException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbManager {

	private final Map<Class<?>, List<?>> tables = new HashMap<>();

	public <T> Selector<T> selector(Class<T> type) {
		return new Selector<>(type);
	}

	public class Selector<T> {

		private final Class<T> type;

		Selector(Class<T> type) {
			this.type = type;
		}

		@SuppressWarnings("unchecked")
		public List<T> findAll() throws DbException {
			return new ArrayList<>((List<T>) tables.getOrDefault(type, new ArrayList<T>()));
		}
	}
}
