/*
 * Maps JSON text to objects and back by reflection. fromJson parses a value, and convert walks it
 * against the target class, building beans through newInstance and filling the instance fields
 * that fields lists. toJson runs write, which turns beans, collections and maps into org.json
 * values. Both directions go through fields, so a JSON key matches a field by its exact name.
 */
package com.lanvevia.utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * json 与 bean 互转:json 的键即 bean 的字段名(含私有字段和父类字段)
 */
public class JsonUtils {

	@SuppressWarnings("unchecked")
	public static <T> T fromJson(String json, Class<T> type) {
		try {
			return (T) convert(new JSONTokener(json).nextValue(), type, type);
		} catch (Exception e) {
			// Any failure, in parsing or in reflection, surfaces as IllegalArgumentException
			// carrying the target type and the input.
			throw new IllegalArgumentException("json -> " + type.getSimpleName() + ": " + json, e);
		}
	}

	public static String toJson(Object bean) {
		try {
			// A null bean gives the text null.
			return String.valueOf(write(bean));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Object convert(Object v, Class<?> c, Type t) throws Exception {
		// A null or JSON null leaves a bean field at its default, since only non-null values are
		// set below.
		if (v == null || v == JSONObject.NULL) {
			return null;
		}
		String s = v.toString();
		if (c == String.class || c == CharSequence.class) {
			return s;
		} else if (c == int.class || c == Integer.class) {
			// Numbers truncate, so 3.7 gives 3; strings are trimmed and parsed.
			return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(s.trim());
		} else if (c == long.class || c == Long.class) {
			return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(s.trim());
		} else if (c == double.class || c == Double.class) {
			return Double.parseDouble(s);
		} else if (c == float.class || c == Float.class) {
			return Float.parseFloat(s);
		} else if (c == boolean.class || c == Boolean.class) {
			// Non-Boolean values are true only for the text true, in any case; "1" gives false.
			return v instanceof Boolean ? v : Boolean.parseBoolean(s);
		} else if (Collection.class.isAssignableFrom(c)) {
			// The element type comes from the declared generic argument, so List<Item> converts
			// each entry to Item, while a raw List keeps entries as parsed. The result is always
			// an ArrayList, so the field must accept one.
			Type e = t instanceof ParameterizedType ? ((ParameterizedType) t).getActualTypeArguments()[0] : Object.class;
			Class<?> ec = (Class<?>) (e instanceof ParameterizedType ? ((ParameterizedType) e).getRawType() : e);
			JSONArray arr = (JSONArray) v;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < arr.length(); i++) {
				list.add(convert(arr.get(i), ec, e));
			}
			return list;
		} else if (c == Object.class || !(v instanceof JSONObject)) {
			return v;
		}
		JSONObject obj = (JSONObject) v;
		Object bean = newInstance(c);
		for (Field f : fields(c)) {
			if (obj.has(f.getName())) {
				Object value = convert(obj.get(f.getName()), f.getType(), f.getGenericType());
				if (value != null) {
					f.set(bean, value);
				}
			}
		}
		return bean;
	}

	/** 用参数最少的构造方法(内部类的外部对象传 null) */
	private static Object newInstance(Class<?> c) throws Exception {
		// Every argument passed is null, so the chosen constructor must take only reference types;
		// on a tie, the first one reflection lists wins.
		Constructor<?> best = null;
		for (Constructor<?> k : c.getDeclaredConstructors()) {
			if (best == null || k.getParameterTypes().length < best.getParameterTypes().length) {
				best = k;
			}
		}
		best.setAccessible(true);
		return best.newInstance(new Object[best.getParameterTypes().length]);
	}

	private static List<Field> fields(Class<?> c) {
		List<Field> list = new ArrayList<Field>();
		// Subclass fields come before superclass fields. When both declare a name, write puts the
		// superclass value last, so that value wins.
		for (; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				// Static, transient and compiler-made fields, such as an inner class's outer
				// reference, are skipped.
				if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !f.isSynthetic()) {
					f.setAccessible(true);
					list.add(f);
				}
			}
		}
		return list;
	}

	private static Object write(Object v) throws Exception {
		if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) {
			return v;
		} else if (v instanceof Collection) {
			JSONArray arr = new JSONArray();
			for (Object o : (Collection<?>) v) {
				// Null entries stay in arrays as JSON null.
				arr.put(o == null ? JSONObject.NULL : write(o));
			}
			return arr;
		} else if (v instanceof Map) {
			JSONObject obj = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				// Map keys become strings through String.valueOf; org.json drops a key whose value
				// is null.
				obj.put(String.valueOf(e.getKey()), write(e.getValue()));
			}
			return obj;
		}
		// Any other type is written as an object of its instance fields.
		JSONObject obj = new JSONObject();
		for (Field f : fields(v.getClass())) {
			// A null field makes put drop that key, so null fields are left out.
			obj.put(f.getName(), write(f.get(v)));
		}
		return obj;
	}
}
