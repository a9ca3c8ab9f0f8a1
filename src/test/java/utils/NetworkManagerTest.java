/*
 * Exercises NetworkManager against HttpServer instances bound to the loopback address on
 * system-chosen ports. One shared server has three contexts: /ok answers 200, /plain answers 200
 * only when no query is sent, and /empty answers 204. A further test starts its own proxy server
 * and sets the proxy system properties before creating a manager. It then checks that requests
 * reach the proxy instead of the target.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Tests NetworkManager against servers on this machine.
 */
public class NetworkManagerTest {

	private static HttpServer server;
	private static String base;

	@BeforeClass
	public static void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ok", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		// Found only when asked without a query string
		server.createContext("/plain", exchange -> {
			// A 404 here, when a query is present, makes the next test pass only if the manager
			// retries without the query.
			exchange.sendResponseHeaders(exchange.getRequestURI().getQuery() == null ? 200 : 404, -1);
			exchange.close();
		});
		server.createContext("/empty", exchange -> {
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void remoteObjectExistsRetriesWithoutTheQuery() throws IOException {
		NetworkManager manager = new NetworkManager();
		assertTrue(manager.remoteObjectExists(base + "/ok"));
		assertTrue(manager.remoteObjectExists(base + "/plain?x=1"));
		// No context matches /missing, so HttpServer answers 404.
		assertFalse(manager.remoteObjectExists(base + "/missing"));
	}

	@Test
	public void openStreamFailsOnAnAnswerOtherThanOk() {
		try {
			// 204 is a success code but not 200, and the test still expects an IOException.
			new NetworkManager().URLOpenStream(base + "/empty");
			fail("no IOException");
		} catch (IOException e) {
			// expected
		}
	}

	@Test
	public void proxySettingsSendRequestsThroughTheProxy() throws IOException {
		List<String> seen = new ArrayList<String>();
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context catches every path. A request made through the proxy carries the
		// absolute target URI, which is recorded here with its method.
		proxy.createContext("/", exchange -> {
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		proxy.start();
		// The properties are set before the manager is built, which is where it can first pick
		// them up.
		System.setProperty(NetworkManager.PHILOSPACE_PROXYENABLED_PARAM, "true");
		System.setProperty(NetworkManager.PHILOSPACE_PROXYADDRESS_PARAM, "127.0.0.1");
		System.setProperty(NetworkManager.PHILOSPACE_PROXYPORT_PARAM, String.valueOf(proxy.getAddress().getPort()));
		try {
			NetworkManager manager = new NetworkManager();
			manager.URLOpenStream(base + "/data").close();
			assertTrue(manager.remoteObjectExists(base + "/data"));
			// The order shows that URLOpenStream sends GET and remoteObjectExists sends HEAD, and
			// that both went to the proxy.
			assertEquals(List.of("GET " + base + "/data", "HEAD " + base + "/data"), seen);
		} finally {
			System.clearProperty(NetworkManager.PHILOSPACE_PROXYENABLED_PARAM);
			proxy.stop(0);
		}
	}
}
