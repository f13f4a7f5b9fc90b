/*
 * Stand-in for the HTTPS services the program calls: Backblaze B2, Google Drive and the Microsoft
 * sign-in token endpoint. Not the real services: a proxy port answers CONNECT for their host names
 * and tunnels to one local TLS server holding a stand-in certificate (stubs/standin-keystore.p12,
 * trusted through stubs/truststore.p12), which serves all three. The proxy can be set to require
 * Basic credentials.
 */
package com.pg.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HttpsStandIn {

	static final ObjectMapper JSON = new ObjectMapper();

	private static final Set<String> HOSTS = Set.of("api.backblazeb2.com", "www.googleapis.com",
			"login.microsoftonline.com");

	public final B2StandIn b2 = new B2StandIn();
	public final DriveStandIn drive = new DriveStandIn();
	private HttpsServer server;
	private ServerSocket proxy;
	/** When set ("user:password"), the proxy answers 407 to a CONNECT without these Basic credentials. */
	public volatile String proxyCredentials;

	/** Starts the TLS server and the proxy on proxyPort (0 for any free port). */
	public HttpsStandIn start(String keystore, int proxyPort) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		proxy = new ServerSocket(proxyPort, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::acceptTunnels, "stand-in proxy");
		acceptor.setDaemon(true);
		acceptor.start();
		return this;
	}

	public int getProxyPort() {
		return proxy.getLocalPort();
	}

	private void acceptTunnels() {
		while (!proxy.isClosed()) {
			try {
				Socket client = proxy.accept();
				new Thread(() -> tunnel(client)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Answers one CONNECT to a served host and pipes the bytes both ways to the TLS server. */
	private void tunnel(Socket client) {
		try (client) {
			InputStream in = client.getInputStream();
			String head = readHead(in);
			String[] request = head.split("\r\n")[0].split(" ");
			OutputStream out = client.getOutputStream();
			// Any request other than a CONNECT to one of the three served hosts gets 403, unlike a
			// general proxy, which would forward it.
			if (request.length < 2 || !"CONNECT".equals(request[0]) || !HOSTS.contains(request[1].split(":")[0])) {
				out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			String credentials = proxyCredentials;
			if (credentials != null && head.lines().noneMatch(line -> line.regionMatches(true, 0, "Proxy-Authorization:", 0, 20)
					&& line.substring(20).trim().equals("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))))) {
				out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"stand-in\"\r\n"
						+ "Connection: close\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				return;
			}
			// Every tunnel leads to the same local server, whatever host and port the CONNECT
			// named.
			try (Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Thread back = new Thread(() -> pipe(target, client));
				back.start();
				pipe(client, target);
				back.join();
			}
		} catch (Exception e) {
			// the client went away
		}
	}

	private static String readHead(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		while (!head.toString().endsWith("\r\n\r\n")) {
			int c = in.read();
			if (c < 0)
				break;
			head.append((char) c);
		}
		return head.toString();
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// either side closed
		}
	}

	public void stop() throws IOException {
		proxy.close();
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
			if ("api.backblazeb2.com".equals(host))
				b2.handle(exchange);
			else if ("www.googleapis.com".equals(host))
				drive.handle(exchange);
			else
				token(exchange);
		} catch (RuntimeException | IOException e) {
			send(exchange, 500, Map.of("error", String.valueOf(e)));
		}
	}

	/** POST /{tenant}/oauth2/v2.0/token: client-credentials grant with a client id and secret. */
	private void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(new String(body(exchange), StandardCharsets.UTF_8));
		// Any path ending in /oauth2/v2.0/token is accepted, so the tenant in the path is never
		// checked, and any non-blank client id and secret get a token. The Microsoft sign-in
		// service rejects an unknown tenant, client or secret.
		if (!exchange.getRequestURI().getPath().endsWith("/oauth2/v2.0/token")
				|| !"client_credentials".equals(form.get("grant_type"))) {
			send(exchange, 400, Map.of("error", "unsupported_grant_type"));
		} else if (isBlank(form.get("client_id")) || isBlank(form.get("client_secret"))) {
			send(exchange, 401, Map.of("error", "invalid_client", "error_description", "client id and secret required"));
		} else {
			send(exchange, 200, Map.of("token_type", "Bearer", "expires_in", 3599, "access_token",
					"standin-" + form.get("client_id") + "-" + UUID.randomUUID()));
		}
	}

	/** The request body, unzipped when the client sent it gzip-encoded. */
	static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
			in = new GZIPInputStream(in);
		return in.readAllBytes();
	}

	static boolean isBlank(String value) {
		return value == null || value.isBlank();
	}

	/** Decodes a query string or a form body. */
	static Map<String, String> form(String encoded) {
		Map<String, String> values = new HashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	static void send(HttpExchange exchange, int status, Object json) throws IOException {
		send(exchange, status, "application/json", JSON.writeValueAsBytes(json));
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}
}
