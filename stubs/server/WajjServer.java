package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's list and audio server, which can't be had here. It serves the files in
 * stubs/server/files on loopback, by the last part of the path asked for: data.xml is the update
 * list, and there is one audio file for each downloadlink. It sends them 1 KB at a time at a slow
 * link's pace, so that a download can be watched and cancelled. The JVM's http.proxyHost and
 * http.proxyPort settings point the app's fixed http addresses at it.
 */
public class WajjServer implements HttpHandler {
	private static final File FILES = new File("stubs/server/files");
	private static final long MILLIS_PER_KB = 40;
	private final HttpServer server;

	public WajjServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(FILES, path.substring(path.lastIndexOf('/') + 1));
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, file.length());
		try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
			byte[] chunk = new byte[1024];
			int len;
			while ((len = in.read(chunk)) > 0) {
				out.write(chunk, 0, len);
				out.flush();
				Thread.sleep(MILLIS_PER_KB);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
