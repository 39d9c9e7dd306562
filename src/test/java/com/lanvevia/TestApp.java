package com.lanvevia;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.robolectric.TestLifecycleApplication;

/**
 * The app in the tests: after each test the app's threads end and the answers and images on their way arrive, not as
 * the next test starts.
 */
public class TestApp extends App implements TestLifecycleApplication {
	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		// the app's own threads (the SMS countdown runs for a minute) end with the test, as with the app's process
		Thread.getAllStackTraces().forEach((t, stack) -> {
			// Any thread running app code is interrupted and given up to a second to end.
			if (t != Thread.currentThread() && Arrays.stream(stack).anyMatch(e -> e.getClassName().startsWith("com.lanvevia."))) {
				t.interrupt();
				try {
					t.join(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		// Up to 20 settles, about 12 s in all, while a thread of the HTTP, upload or image-display
		// libraries is still running.
		for (int i = 0; i < 20 && Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.anyMatch(e -> e.getClassName().matches("com\\.(lidroid.xutils.HttpUtils|qiniu|nostra13.*LoadAndDisplay).*")); i++) {
			StandIn.settle();
		}
	}
}
