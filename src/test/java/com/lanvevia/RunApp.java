package com.lanvevia;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;

/** The start command's entry: runs AppDriver in a JVM of its own and leaves when it is done. */
public final class RunApp {
	private RunApp() {
	}

	public static void main(String[] args) {
		// Runs only AppDriver's drive method, not every test in that class.
		Result r = new JUnitCore().run(Request.method(AppDriver.class, "drive"));
		r.getFailures().forEach(f -> System.out.println("[app] failed: " + f.getTrace()));
		// Exit status 1 on any failure; System.exit also ends the JVM when threads the app left
		// behind are still running.
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
