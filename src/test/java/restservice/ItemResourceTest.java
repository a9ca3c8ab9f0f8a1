/*
 * Checks the service end to end over HTTP. Before any test, a local HttpServer serves two small
 * RDF documents, and the service is started on a second free port. Each request path is a
 * comma-separated list of URL-encoded addresses, then a language segment, then an optional query
 * string. The tests check the language filter, the JSONP wrapping, the answer when no address can
 * be read, and the status that DELETE returns. The servers run once for the whole class, so all
 * tests share them.
 */
package restservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.Client;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Status;

import com.sun.net.httpserver.HttpServer;

/**
 * Tests the service's jobs through SindiceApplication's router, reading
 * RDF documents served on this machine.
 */
public class ItemResourceTest {

	private static HttpServer server;
	private static String encUrls, service;

	@BeforeClass
	public static void serveRdf() throws Exception {
		// Port 0 lets the system choose a free port; the port actually bound is read back after
		// start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Turtle, named only by its content type
		serve("/a", "text/turtle; charset=utf-8",
				"<http://ex.org/a> <http://ex.org/label> \"Apple\"@en, \"Mela\"@it, \"plain\" ; <http://ex.org/see> <http://ex.org/b> .");
		// RDF/XML, named only by its file extension
		serve("/b.rdf", "application/octet-stream",
				"<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:ex='http://ex.org/'>"
				+ "<rdf:Description rdf:about='http://ex.org/b'><ex:label xml:lang='EN'>Pear</ex:label>"
				+ "<ex:label xml:lang='it'>Pera</ex:label></rdf:Description></rdf:RDF>");
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		int port;
		// Opening and closing a socket on port 0 yields a port number to hand to the service as
		// its only argument.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		SindiceApplication.main(new String[] { String.valueOf(port) });
		service = "http://127.0.0.1:" + port + "/";
		// Encoding keeps the slashes and colons of each address out of the service's path
		// segments. No context serves /missing.ttl, so that address gets a 404 and exercises the
		// skipping of unreadable addresses.
		encUrls = enc(base + "/a") + "," + enc(base + "/b.rdf") + "," + enc(base + "/missing.ttl");
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void getKeepsTheLiteralsOfTheLanguageAsJsonp() throws Exception {
		String en = handle(Method.GET, encUrls + "/en?callback=cb&x=1").getEntityAsText();
		// Whitespace is removed before the end is checked, because the RDF/JSON writer may lay out
		// its output over several lines.
		assertTrue(en, en.startsWith("cb({") && en.replaceAll("\\s", "").endsWith("})"));
		// "Pear" is tagged EN yet kept for en, because the language comparison ignores case.
		// Untagged "plain" and the resource object are kept as well.
		assertTrue(en, en.contains("\"Apple\"") && en.contains("\"plain\"") && en.contains("\"Pear\"")
				&& en.contains("\"http://ex.org/b\""));
		assertFalse(en, en.contains("Mela") || en.contains("Pera"));

		// An empty callback parameter must give unwrapped JSON, as the startsWith check expects.
		String it = handle(Method.GET, encUrls + "/it?x=1&callback=").getEntityAsText();
		assertTrue(it, it.startsWith("{") && it.contains("\"Mela\"") && it.contains("\"Pera\""));
		assertFalse(it, it.contains("Apple") || it.contains("Pear"));
	}

	@Test
	public void getOfNothingReadableAnswersAnEmptyObject() throws Exception {
		// Taking the text after the last comma leaves only the missing address, so nothing is read
		// and the model stays empty.
		String out = handle(Method.GET, encUrls.substring(encUrls.lastIndexOf(',') + 1) + "/en").getEntityAsText();
		assertEquals("{}", out.replaceAll("\\s", ""));
	}

	@Test
	public void deleteAnswersNoContent() {
		assertEquals(Status.SUCCESS_NO_CONTENT, handle(Method.DELETE, encUrls + "/en").getStatus());
	}

	private static Response handle(Method method, String path) {
		return new Client(Protocol.HTTP).handle(new Request(method, service + path));
	}

	private static void serve(String path, String type, String body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// The length is sent in UTF-8 bytes rather than characters, so it matches the bytes
			// written next.
			exchange.sendResponseHeaders(200, body.getBytes("UTF-8").length);
			exchange.getResponseBody().write(body.getBytes("UTF-8"));
			exchange.close();
		});
	}

	private static String enc(String url) throws Exception {
		return URLEncoder.encode(url, "UTF-8");
	}
}
