package purchaseverify;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the purchase-verification server, which is not part of this project. It listens on
 * 127.0.0.1 and serves as the HTTP proxy of the JVM (http.proxyHost / http.proxyPort), so the app's
 * request reaches it at the address the app names. A request with packageName, productId and
 * purchaseToken gets a purchase record; one with a field missing or empty gets an error_status reply.
 */
public class PurchaseVerifyServer implements HttpHandler {

	private final HttpServer server;

	public PurchaseVerifyServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
	}

	/** Starts it and points the JVM's HTTP proxy settings at it. */
	public void start() {
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	static String reply(Map<String, String> query) {
		for (String field : new String[] { "packageName", "productId", "purchaseToken" }) {
			String value = query.get(field);
			if (value == null || value.isEmpty() || value.equals("null")) {
				return "{error_status: ERROR, error_type: ProductVerifyRequestError,"
						+ " error_reason: The ProductVerifyRequest has missing or invalid fields.}";
			}
		}
		return "{u'kind': u'androidpublisher#productPurchase', u'purchaseTime': u'" + System.currentTimeMillis()
				+ "', u'purchaseState': 0, u'consumptionState': 0, u'developerPayload': u''}";
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		byte[] body = reply(query).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
