// Replacement for xUtils 2 in this project: sets @ViewInject fields with findViewById and wires @OnClick methods
// as click listeners. bind(...) is shared with the xUtils 3 replacement (org.xutils.x.view()).
package com.lidroid.xutils;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {

	public static void inject(Activity activity) {
		inject(activity, activity.getWindow().getDecorView());
	}

	public static void inject(Object handler, View root) {
		// Only these two annotations are handled; xUtils 2 also wires other events, such as
		// @OnLongClick and @OnItemClick.
		bind(handler, root, ViewInject.class, OnClick.class);
	}

	/** 从 handler 的类往上(不含 android/java 类)查找:viewAnn 字段设为对应 id 的 View,clickAnn 方法(参数 View)设为点击监听 */
	public static void bind(Object handler, View root, Class<? extends Annotation> viewAnn, Class<? extends Annotation> clickAnn) {
		for (Class<?> c = handler.getClass(); c != null && !c.getName().startsWith("android.") && !c.getName().startsWith("java."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				Annotation a = f.getAnnotation(viewAnn);
				View v = a == null ? null : root.findViewById((Integer) value(a));
				if (v == null) continue;
				try {
					f.setAccessible(true);
					f.set(handler, v);
				} catch (ReflectiveOperationException | IllegalArgumentException e) {
					Log.e("ViewUtils", "inject " + c.getName() + "." + f.getName(), e);
				}
			}
			for (Method m : c.getDeclaredMethods()) {
				Annotation a = m.getAnnotation(clickAnn);
				if (a == null) continue;
				m.setAccessible(true);
				for (int id : (int[]) value(a)) {
					View v = root.findViewById(id);
					if (v != null) v.setOnClickListener(view -> {
						try {
							m.invoke(handler, view);
						} catch (InvocationTargetException e) {
							throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
						} catch (IllegalAccessException e) {
							throw new RuntimeException(e);
						}
					});
				}
			}
		}
	}

	private static Object value(Annotation a) {
		try {
			return a.annotationType().getMethod("value").invoke(a);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
