/*
 * Stand-in plumbing for the replacement servers in stubs/ (not a stand-in for any outside product).
 *
 * A small HTTP/1.1 server on 127.0.0.1 that passes the raw request target to its handler.
 * com.sun.net.httpserver cannot be used for the app's servers: it parses every request target as a
 * java.net.URI and answers "400 Bad request URI" for the targets the app sends ("/[0]TradeLogin?...",
 * "/[%a1%b2]TradeStatus?'=x|.=y", QC's "/[s]Image?[FIELD]=..."), and "404 No context" for targets
 * without a leading slash ("TradeGetPK?..."). Here the target is kept as ISO-8859-1 text, byte for byte.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LenientHttpServer {

	/** One request: method, raw target (ISO-8859-1, not decoded), headers (lower-case names), body. */
	public static class Request {
		public final String method;
		public final String target;
		public final Map<String, String> headers;
		public final byte[] body;

		Request(String method, String target, Map<String, String> headers, byte[] body) {
			this.method = method;
			this.target = target;
			this.headers = headers;
			this.body = body;
		}

		/** The target's path part (before '?'), raw. */
		public String path() {
			int q = target.indexOf('?');
			return q < 0 ? target : target.substring(0, q);
		}

		/** The target's query part (after the first '?'), raw; "" when absent. */
		public String query() {
			int q = target.indexOf('?');
			return q < 0 ? "" : target.substring(q + 1);
		}
	}

	/** One answer: status, content type and body bytes. */
	public static class Response {
		public final int status;
		public final String contentType;
		public final byte[] body;

		public Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		/** A text/plain answer; the body is sent as the bytes given. */
		public static Response text(int status, byte[] body) {
			return new Response(status, "text/plain; charset=ISO-8859-1", body);
		}

		/** A text/plain answer of ISO-8859-1 text. */
		public static Response text(int status, String body) {
			return text(status, body.getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	public interface Handler {
		Response handle(Request request) throws Exception;
	}

	private final ServerSocket serverSocket;
	private final Handler handler;
	private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stub-http-worker");
		t.setDaemon(true);
		return t;
	});
	private volatile boolean running = true;

	/** Binds 127.0.0.1:port and starts accepting on a daemon thread. */
	public LenientHttpServer(int port, Handler handler) throws IOException {
		this.handler = handler;
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		Thread acceptor = new Thread(this::acceptLoop, "stub-http-" + port);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void stop() {
		running = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
			// already closed
		}
		workers.shutdownNow();
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket socket = serverSocket.accept();
				workers.execute(() -> serve(socket));
			} catch (IOException e) {
				if (!running)
					return;
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.isEmpty())
				return;
			int sp1 = requestLine.indexOf(' ');
			int sp2 = requestLine.lastIndexOf(' ');
			if (sp1 < 0 || sp2 <= sp1) {
				write(out, Response.text(400, "Bad request line"));
				return;
			}
			String method = requestLine.substring(0, sp1);
			String target = requestLine.substring(sp1 + 1, sp2);
			Map<String, String> headers = new LinkedHashMap<>();
			String line;
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int colon = line.indexOf(':');
				if (colon > 0)
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
			byte[] body = new byte[0];
			String length = headers.get("content-length");
			if (length != null) {
				int n = Integer.parseInt(length);
				body = in.readNBytes(n);
			}
			Response response;
			try {
				response = handler.handle(new Request(method, target, headers, body));
			} catch (Exception e) {
				e.printStackTrace();
				response = Response.text(500, "ERROR 500 stub failure: " + e);
			}
			write(out, response);
		} catch (IOException e) {
			// client went away
		}
	}

	/** Reads one line ended by CRLF or LF, as ISO-8859-1; null at end of stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n')
				break;
			buf.write(c);
		}
		if (c == -1 && buf.size() == 0)
			return null;
		String s = new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	private static void write(OutputStream out, Response response) throws IOException {
		String head = "HTTP/1.1 " + response.status + " " + reason(response.status) + "\r\n"
				+ "Content-Type: " + response.contentType + "\r\n"
				+ "Content-Length: " + response.body.length + "\r\n"
				+ "Connection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(response.body);
		out.flush();
	}

	private static String reason(int status) {
		switch (status) {
			case 200: return "OK";
			case 304: return "Not Modified";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 404: return "Not Found";
			default: return status >= 500 ? "Server Error" : "Status";
		}
	}
}
