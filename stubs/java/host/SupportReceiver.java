package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the support service that receives problem reports, which can't be had here. It listens on
 * this machine, keeps each form it is sent (field name to value), and answers 200. As a program it prints
 * each report: {@code java host.SupportReceiver [port]} (8391, the port fmkit.properties names, by default).
 */
public class SupportReceiver {
	private final HttpServer server;
	private final List<Map<String, String>> reports = new ArrayList<>();

	public SupportReceiver(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> report = new LinkedHashMap<>();
			try (InputStream in = exchange.getRequestBody()) {
				for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					int equals = pair.indexOf('=');
					if (equals > 0) {
						report.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
					}
				}
			}
			synchronized (reports) {
				reports.add(report);
			}
			System.out.println("Problem report received: " + report);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	/** The address to set as fmkit.reportProblemUrl. */
	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/report";
	}

	public List<Map<String, String>> getReports() {
		synchronized (reports) {
			return new ArrayList<>(reports);
		}
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new SupportReceiver(args.length > 0 ? Integer.parseInt(args[0]) : 8391);
	}
}
