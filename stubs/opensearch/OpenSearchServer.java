/*
 * Stand-in for the remote OpenSearch service that the servlet queries: a small server on the
 * JDK's own HTTP server that searches a tab-separated data file and answers RSS 2.0.
 */
package opensearch;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OpenSearchServer {

	/**
	 * Runs the stand-in: java stubs/opensearch/OpenSearchServer.java PORT DATAFILE
	 */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("OpenSearch stand-in on port " + server.getAddress().getPort());
	}

	/**
	 * Starts the stand-in on the given port (0 for any free one) over the given data file.
	 */
	public static HttpServer start(int port, final String dataFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/seam/resource/opensearch", exchange -> answer(exchange, dataFile));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, String dataFile) throws IOException {
		String q = "";
		List<String> collections = new ArrayList<String>();
		List<String> types = new ArrayList<String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			if (name.equals("q")) {
				q = value;
			} else if (name.equals("i")) {
				collections.add(value);
			} else if (name.equals("t")) {
				types.add(value);
			}
		}
		String[] words = q.toLowerCase().trim().split("\\s+");
		StringBuffer items = new StringBuffer();
		int total = 0;
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			// collection, type, url, title, text
			String[] page = line.split("\t");
			if (page.length < 5 || !(collections.isEmpty() || collections.contains(page[0]))
					|| !(types.isEmpty() || types.contains(page[1]))) {
				continue;
			}
			String searched = (page[2] + "\t" + page[3] + "\t" + page[4]).toLowerCase();
			boolean matches = true;
			for (String word : words) {
				matches = matches && searched.contains(word);
			}
			if (matches) {
				total++;
				items.append("<item><title>").append(escape(page[3])).append("</title><link>").append(escape(page[2]))
						.append("</link><description>").append(escape(page[4])).append("</description></item>\n");
			}
		}
		String rss = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\"\nxmlns:opensearch=\"http://a9.com/-/spec/opensearch/1.1/\">\n"
				+ "<channel><title>Search: " + escape(q) + "</title>\n"
				+ "<opensearch:totalResults>" + total + "</opensearch:totalResults>\n"
				+ items + "</channel>\n</rss>\n";
		byte[] body = rss.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
