package com.lanvevia;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.robolectric.TestLifecycleApplication;

/** The app in the tests: after each it lets the answers and images on their way arrive, not as the next one starts. */
public class TestApp extends App implements TestLifecycleApplication {
	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		for (int i = 0; i < 20 && Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.anyMatch(e -> e.getClassName().matches("com\\.(lidroid.xutils.HttpUtils|qiniu|nostra13.*LoadAndDisplay).*")); i++) {
			StandIn.settle();
		}
	}
}
