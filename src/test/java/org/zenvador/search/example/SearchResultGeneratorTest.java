package org.zenvador.search.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import opensearch.OpenSearchServer;

/**
 * Runs the servlet in embedded Jetty, joined by web.xml as in the real deployment, against the
 * OpenSearch stand-in; the test that stops the stand-in runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchResultGeneratorTest {

	private static HttpServer searchService;
	private static Server jetty;

	@BeforeClass
	public static void startJetty() throws Exception {
		searchService = OpenSearchServer.start(0, "stubs/archive.tsv");
		// Port 0 lets the JDK server pick a free port, so the real one is read back from its
		// address; the property is set before Jetty starts, so it is already in place when the web
		// app is deployed.
		System.setProperty("searchHost", "localhost:" + searchService.getAddress().getPort());
		jetty = new Server(0);
		jetty.setHandler(new WebAppContext("src/main/webapp", "/"));
		jetty.start();
	}

	@AfterClass
	public static void stopJetty() throws Exception {
		jetty.stop();
		// A delay of 0 stops the search server without waiting for exchanges that are still open.
		searchService.stop(0);
	}

	private static String request(String method, String pathAndQuery) throws Exception {
		// Jetty was also started on port 0, so its actual port is read from its first connector.
		int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + pathAndQuery).openConnection();
		connection.setRequestMethod(method);
		// Any status other than 200 fails the test here, before the body is read.
		assertEquals(200, connection.getResponseCode());
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		// Reads the whole body in 4096-byte chunks until the stream reports end of data (-1).
		while ((read = in.read(buffer)) != -1) {
			body.write(buffer, 0, read);
		}
		in.close();
		return body.toString("UTF-8");
	}

	@Test
	public void postAnswersAnEmptyBody() throws Exception {
		assertEquals("", request("POST", "/search?q=x"));
	}

	@Test
	public void searchListsTheMatchingTitles() throws Exception {
		String html = request("GET", "/search?q=Election&i=101&t=text/html&t=application/pdf");
		assertTrue(html, html.contains("2 results"));
		assertTrue(html, html.contains("<a href=\"http://example.org/election-2008\">Election 2008 results</a>"));
		assertTrue(html, html.contains("<a href=\"http://example.org/election-guide.pdf\">Voter guide for the election</a>"));
		// %26 decodes to &, so the service receives "rivers & lakes", and the page must show the
		// matched title with & escaped as &amp;.
		html = request("GET", "/search?q=rivers+%26+lakes");
		assertTrue(html, html.contains("1 results") && html.contains(">Rivers &amp; Lakes</a>"));
		// %C3%A9 is é in UTF-8; the page must show é and ó as entities but Ł and ź as raw
		// characters.
		html = request("GET", "/search?q=caf%C3%A9");
		assertTrue(html, html.contains(">\u0141&oacute;d\u017a caf&eacute; guide</a>"));
	}

	@Test
	public void searchWithTheServiceStoppedAnswersError() throws Exception {
		// Stops the service for the rest of the class; the servlet must still answer 200, with a
		// body of "error".
		searchService.stop(0);
		assertEquals("error", request("GET", "/search?q=election").trim());
	}
}
