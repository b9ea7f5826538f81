/*
 * Tests the Splash launcher end to end. A tiny client is compiled and packed into a jar once, and
 * a local HTTP server started before each test serves it. Each launch runs a child JVM whose entry
 * point is this class's main, so every window the launcher opens, and the message of its first
 * dialog, end up in a log. Each test sets the served bytes, the length shortfall and the
 * Last-Modified value before a launch, then checks the exit code, the cached jar's bytes and the
 * marker file the client leaves.
 */
import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;
import java.util.spi.ToolProvider;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class SplashTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Filled once by packClient and shared by every test as the expected cached bytes.
	 */
	static byte[] client;
	byte[] served;
	/**
	 * Added to the announced Content-Length, so a nonzero value makes the body shorter than
	 * promised, like a broken download.
	 */
	int missing;
	/**
	 * Epoch milliseconds; left at zero, the header carries the epoch itself.
	 */
	long lastModified;
	HttpServer server;
	File cache;
	int exit;

	// The launcher's own start, watched: prints the title of each frame it opens, and the message of
	// the first dialog, at which it ends.
	public static void main(String[] args) {
		Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
			if (event.getID() != WindowEvent.WINDOW_OPENED) return;
			if (event.getSource() instanceof JDialog) {
				// Takes the dialog's first content component to be a JOptionPane; its message is
				// the text the tests look for.
				System.out.println(((JOptionPane) ((JDialog) event.getSource()).getContentPane().getComponent(0)).getMessage());
				// Exit value 3, unlike the 0 that assertStarted expects, marks a run that ended on
				// a dialog.
				System.exit(3);
			}
			System.out.println("opened " + ((Frame) event.getSource()).getTitle());
		}, AWTEvent.WINDOW_EVENT_MASK);
		Splash.main(args);
	}

	@BeforeClass
	public static void packClient() throws Exception {
		ToolProvider.findFirst("javac").get().run(System.out, System.err, "-d", "target/stub-classes", "stubs/Client.java");
		// The "e" flag writes Client as the jar's entry point, so the jar can be started with java
		// -jar.
		ToolProvider.findFirst("jar").get().run(System.out, System.err, "cfe", "target/client.jar", "Client", "-C", "target/stub-classes", "Client.class");
		client = Files.readAllBytes(new File("target/client.jar").toPath());
	}

	@Before
	public void serve() throws Exception {
		cache = new File(tmp.getRoot(), "FPCache/client.jar");
		// Port 0 lets the system pick a free port, which launch reads back for the download URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/client.jar", exchange -> {
			exchange.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(lastModified).atOffset(ZoneOffset.UTC)));
			exchange.sendResponseHeaders(200, served.length + missing);
			exchange.getResponseBody().write(served);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServing() {
		server.stop(0);
	}

	// Runs the launcher as its own process in the test's folder, as a user does; returns what it printed.
	String launch(File home, String path) throws Exception {
		File log = new File(tmp.getRoot(), "launcher.log");
		// Setting user.home to home puts the cache at home/FPCache, which matches the cache field
		// only when home is the temp root.
		ProcessBuilder launcher = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
				"-DdownloadUrl=http://127.0.0.1:" + server.getAddress().getPort() + "/client.jar",
				"-cp", new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath(), "SplashTest")
				.directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log);
		// A PATH holding only the temp folder leaves no java executable to run.
		if (path != null) launcher.environment().put("PATH", path);
		Process process = launcher.start();
		assertTrue("the launcher ends", process.waitFor(30, TimeUnit.SECONDS));
		exit = process.exitValue();
		return Files.readString(log.toPath());
	}

	void assertStarted() throws Exception {
		assertEquals(0, exit);
		assertArrayEquals(client, Files.readAllBytes(cache.toPath()));
		File started = new File(tmp.getRoot(), "client.started");
		// The client runs in a process of its own, so this polls up to 100 times 100 ms for its
		// marker.
		for (int i = 0; i < 100 && !started.exists(); i++) Thread.sleep(100);
		// Deleting the marker checks it exists and resets it for the next launch in the same test.
		assertTrue("the client was started", started.delete());
	}

	@Test
	public void opensTheSplashDownloadsIntoANewCacheAndLaunches() throws Exception {
		served = client;
		String printed = launch(tmp.getRoot(), null);
		assertTrue(printed, printed.contains("opened Splash"));
		assertStarted();
	}

	@Test
	public void startsAnUpToDateCacheAndDownloadsAStaleOne() throws Exception {
		// of the served length and not older than the server's Last-Modified: started as it is
		cache.getParentFile().mkdir();
		Files.write(cache.toPath(), client);
		served = new byte[client.length];
		// The served body is all zeros, so a cache still equal to client proves nothing was
		// downloaded.
		lastModified = cache.lastModified() - 60000;
		launch(tmp.getRoot(), null);
		assertStarted();

		// of another length
		served = client;
		// One byte differs from the served length, so the client is fetched again.
		Files.write(cache.toPath(), new byte[1]);
		launch(tmp.getRoot(), null);
		assertStarted();

		// older than the server's Last-Modified
		Files.write(cache.toPath(), new byte[client.length]);
		cache.setLastModified(lastModified - 60000);
		launch(tmp.getRoot(), null);
		assertStarted();

		// a download cut short: the cached client stays as it was and is started
		cache.setLastModified(lastModified - 60000);
		// The cache now holds client from the last download; the server announces one byte more
		// than the zeros it sends.
		served = new byte[client.length];
		missing = 1;
		launch(tmp.getRoot(), null);
		assertStarted();
	}

	@Test
	public void showsWhyItCannotCacheOrLaunch() throws Exception {
		served = client;
		// A plain file given as home, so no cache directory can be made under it.
		String printed = launch(tmp.newFile(), null);
		assertTrue(printed, printed.contains("Failed to create directory!"));
		// no java on the PATH
		printed = launch(tmp.getRoot(), tmp.getRoot().getPath());
		assertTrue(printed, printed.contains("error runTime"));
	}
}
