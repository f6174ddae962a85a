// Stand-in for the portal's content server, which can't be had here: answers the MIDlet's queries with the pages
// and files of stubs/server/ over HTTP on this machine's loopback. Its main starts it, then MicroEmulator's window.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import talbeza.kxmldom.XmlNode;
import talbeza.kxmldom.XmlParser;

public final class ContentServer {

	static final int PORT = 18080;

	public static HttpServer start(final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", exchange -> answer(exchange, folder));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, File folder) throws IOException {
		File file;
		String query = exchange.getRequestURI().getRawQuery();
		if ("POST".equals(exchange.getRequestMethod())) {
			XmlNode request = new XmlParser().parse(exchange.getRequestBody(), true, false);
			System.out.println("content server: " + request);
			String url = request.getAttribute("url");
			if ("".equals(url) && "main".equals(request.getAttribute("style"))) url = "main";
			file = new File(folder, url + ".xml");
		} else if (query != null && query.startsWith("file-url=")) {
			file = new File(folder, lastSegment(query.substring("file-url=".length())));
		} else {
			file = new File(folder, lastSegment(exchange.getRequestURI().getPath()));
		}
		System.out.println("content server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + file.getName());
		byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private static String lastSegment(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public static void main(String[] args) throws Exception {
		start(new File("stubs/server"));
		org.microemu.app.Main.main(args);
	}
}
