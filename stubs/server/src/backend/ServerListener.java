/*
 * Part of the back-end stand-in: Surefire calls this listener before the tests run, so the
 * server is up (once per test JVM, outside Robolectric's sandboxes) when the app calls it.
 */
package backend;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class ServerListener extends RunListener {
	@Override
	public void testRunStarted(Description description) {
		BackendServer.start();
	}
}
