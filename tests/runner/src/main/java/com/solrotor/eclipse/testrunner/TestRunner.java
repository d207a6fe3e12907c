/*
 * Acts as an Eclipse application that starts the IDE workbench application from the extension
 * registry and registers itself as the workbench's test harness, so the workbench calls runTests
 * once it is up. runTests brackets runAll with the testable object's start and finish calls.
 * runAll loads each *Test.class entry of the tests bundle, runs them with JUnit, prints failures
 * and totals, and stores the exit code that start returns.
 */
package com.solrotor.eclipse.testrunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;

/** Starts the IDE workbench and, once it is up, runs every class named *Test of com.solrotor.eclipse.tests in it. */
public class TestRunner implements IApplication, ITestHarness {
	private TestableObject testable;
	/**
	 * Stays 1 unless runAll finishes with at least one test run and no failures; a throwable from
	 * runAll also leaves it 1.
	 */
	private int exit = 1;

	public Object start(IApplicationContext context) throws Exception {
		// The first run element of the workbench application's extension names, in its class
		// attribute, the application started below.
		IConfigurationElement run = Platform.getExtensionRegistry()
				.getExtension(Platform.PI_RUNTIME, Platform.PT_APPLICATIONS, "org.eclipse.ui.ide.workbench")
				.getConfigurationElements()[0].getChildren("run")[0];
		// The harness is set before the workbench starts, since the workbench calls runTests on it
		// once ready.
		testable = PlatformUI.getTestableObject();
		testable.setTestHarness(this);
		((IApplication) run.createExecutableExtension("class")).start(context);
		// Read after the workbench's start returns, so it holds what runAll stored.
		return exit;
	}

	public void stop() {
	}

	public void runTests() {
		testable.testingStarting();
		testable.runTest(() -> {
			try {
				exit = runAll();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		});
		testable.testingFinished();
	}

	private int runAll() throws ClassNotFoundException {
		Bundle tests = Platform.getBundle("com.solrotor.eclipse.tests");
		List<Class<?>> classes = new ArrayList<>();
		for (Enumeration<URL> e = tests.findEntries("/", "*Test.class", true); e != null && e.hasMoreElements();) {
			String path = e.nextElement().getPath();
			// Drops the leading slash and the six characters of ".class", e.g.
			// "/com/x/FooTest.class" becomes "com.x.FooTest".
			classes.add(tests.loadClass(path.substring(1, path.length() - 6).replace('/', '.')));
		}
		Result r = new JUnitCore().run(classes.toArray(new Class<?>[0]));
		for (Failure f : r.getFailures()) {
			System.out.println("FAILED " + f.getTestHeader() + ": " + f.getTrace());
		}
		int failed = r.getFailureCount();
		System.out.println("Tests run: " + r.getRunCount() + ", Failures: " + failed + ", Ignored: " + r.getIgnoreCount());
		System.out.println((r.getRunCount() - failed) + " passed, " + failed + " failed");
		// A run of zero tests counts as a failure and yields 1.
		return failed == 0 && r.getRunCount() > 0 ? 0 : 1;
	}
}
