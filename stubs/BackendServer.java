/*
 * Stand-in for Desafio GP's backend, which can't be had here. An HTTP server on this machine, on
 * the port of main_url (80), that takes device registrations at /bersusco by POST form or by GET
 * query, keeps each device it is given, prints it and answers 200.
 * Run from the project's root: java stubs/BackendServer.java
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class BackendServer {

	private static final Map<String, Map<String, String>> devices = new LinkedHashMap<String, Map<String, String>>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
		server.createContext("/bersusco", exchange -> {
			String form = "POST".equals(exchange.getRequestMethod())
					? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
					: exchange.getRequestURI().getRawQuery();
			Map<String, String> device = new LinkedHashMap<String, String>();
			for (String pair : (form == null ? "" : form).split("&")) {
				String[] keyValue = pair.split("=", 2);
				if (keyValue.length == 2) {
					device.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
				}
			}
			synchronized (devices) {
				devices.put(device.get("deviceId"), device);
				System.out.println("Registered device " + device + " (" + devices.size() + " kept)");
			}
			byte[] body = "OK".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Backend stand-in listening on port 80");
	}
}
