// Replacement for xUtils 3 in this project: x.view() binds @ViewInject fields and @Event click methods, using the
// xUtils 2 replacement's ViewUtils.bind.
package org.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.ViewUtils;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public final class x {

	private static final ViewInjector VIEW = new ViewInjector();

	public static ViewInjector view() {
		return VIEW;
	}

	public static class ViewInjector {

		public void inject(Activity activity) {
			inject(activity, activity.getWindow().getDecorView());
		}

		public void inject(Object holder, View root) {
			ViewUtils.bind(holder, root, ViewInject.class, Event.class);
		}
	}
}
