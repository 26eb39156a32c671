package org.zenvador.search.example;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the servlet in embedded Jetty, joined by web.xml as in the real deployment.
 */
public class SearchResultGeneratorTest {

	private static Server jetty;

	@BeforeClass
	public static void startJetty() throws Exception {
		jetty = new Server(0);
		jetty.setHandler(new WebAppContext("src/main/webapp", "/"));
		jetty.start();
	}

	@AfterClass
	public static void stopJetty() throws Exception {
		jetty.stop();
	}

	private static String request(String method, String pathAndQuery) throws Exception {
		int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + pathAndQuery).openConnection();
		connection.setRequestMethod(method);
		assertEquals(200, connection.getResponseCode());
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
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
}
