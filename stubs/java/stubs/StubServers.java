/*
 * Starter for the replacement servers in stubs/ (stand-ins for the app's back ends, which cannot be
 * had here). startAll() starts each stub server once, on 127.0.0.1; main starts them and waits.
 * Each stub server adds one line to startAll().
 */
package stubs;

public class StubServers {

	private static boolean started;

	public static synchronized void startAll() throws Exception {
		if (started)
			return;
		stubs.atp.AtpServer.start();
		started = true;
	}

	public static void main(String[] args) throws Exception {
		startAll();
		System.out.println("Stub servers running on 127.0.0.1; stop with Ctrl-C.");
		Thread.currentThread().join();
	}
}
