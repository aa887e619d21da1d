/*
 * Starter for the replacement servers in stubs/ (stand-ins for the app's back ends, which cannot be
 * had here). startAll() starts each stub server once, on 127.0.0.1; main starts them and waits.
 * Each stub server adds one start(...) line to startAll().
 */
package stubs;

import java.net.BindException;

public class StubServers {

	private static boolean started;

	/** A stub server's start method (idempotent within its class loader). */
	public interface Starter {
		Object start() throws Exception;
	}

	public static synchronized void startAll() throws Exception {
		if (started)
			return;
		start("ATP trading server", stubs.atp.AtpServer::start);
		start("QC quote server", () -> { new stubs.qc.QcServer().start(); return null; });
		start("LMS subscription server", () -> { new stubs.lms.LmsServer(stubs.qc.Instruments.dataDir().resolve("lms-services.txt")).start(); return null; });
		start("config server", () -> { new stubs.config.ConfigServer(stubs.qc.Instruments.dataDir().resolve("plist")).start(); return null; });
		start("push registration server", stubs.push.PushServer::start);
		start("news and trading-ideas server", stubs.news.NewsServer::start);
		start("account registration server", stubs.register.RegistrationServer::start);
		start("document and page server", stubs.pages.PageServer::start);
		start("chart image server", stubs.chart.ChartServer::start);
		started = true;
	}

	/**
	 * Starts one server. A port already bound on 127.0.0.1 means the same stub was started by
	 * another class loader of this JVM (e.g. another Robolectric sandbox) or another process: it is
	 * used as it is.
	 */
	static void start(String name, Starter starter) throws Exception {
		try {
			starter.start();
		} catch (BindException e) {
			System.out.println("[stubs] " + name + ": port in use, using the server already running there");
		}
	}

	public static void main(String[] args) throws Exception {
		startAll();
		System.out.println("Stub servers running on 127.0.0.1; stop with Ctrl-C.");
		Thread.currentThread().join();
	}
}
