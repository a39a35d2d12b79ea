// Stands in for the store server (configuration, server time, catalog, products, weekly bonus, news).
package com.valvodex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stands in for the store server: a small HTTP server on this machine (port 48080, as the
 * GenServerURL resource says) serving the files under stubs/server. In the text files "{server}"
 * becomes the server's own address and "{week+N}" / "{day+N}" become ISO-8601 dates counted from
 * the start of the current week (UTC), so the weekly bonus is always current. serverinfo.aspx
 * answers the clock; catalog.xml?product=ID answers the catalog with that one product;
 * configuration.plist answers the configuration chosen with setConfiguration.
 */
public class StubServer {

	public static final int PORT = 48080;
	public static final String ADDRESS = "http://localhost:" + PORT + "/";

	private static final File DATA_DIR = new File("stubs/server");
	private static final Pattern DATE_TOKEN = Pattern.compile("\\{(week|day)([+-]\\d+)\\}");

	private static HttpServer server = null;
	private static volatile String configuration = "configuration.plist";

	/**
	 * Starts serving. While another process holds the port, retries for up to a minute.
	 */
	public static synchronized void start() throws IOException, InterruptedException {
		if (server != null) {
			return;
		}
		for (int attempt = 0; server == null; ++attempt) {
			try {
				server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
			} catch (BindException e) {
				if (attempt >= 120) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
		server.createContext("/", StubServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		configuration = "configuration.plist";
	}

	/**
	 * The file served as configuration.plist, e.g. "configuration-update.plist" for an update-required one.
	 */
	public static void setConfiguration(String fileName) {
		configuration = fileName;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		String query = exchange.getRequestURI().getQuery();
		byte[] body = null;
		if (path.equals("serverinfo.aspx")) {
			String now = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
			body = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<serverInfo currentUtcTime=\"%s\"/>\n", now).getBytes(StandardCharsets.UTF_8);
		} else {
			File file = new File(DATA_DIR, path.equals("configuration.plist") ? configuration : path);
			String dataPath = DATA_DIR.getCanonicalPath() + File.separator;
			if (file.isFile() && file.getCanonicalPath().startsWith(dataPath)) {
				body = Files.readAllBytes(file.toPath());
				if (!path.endsWith(".png")) {
					String text = fillIn(new String(body, StandardCharsets.UTF_8));
					if (path.equals("catalog.xml") && query != null && query.startsWith("product=")) {
						text = onlyProduct(text, query.substring("product=".length()));
					}
					body = text.getBytes(StandardCharsets.UTF_8);
				}
			}
		}

		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : path.endsWith(".html") ? "text/html; charset=utf-8" : "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static String fillIn(String text) {
		OffsetDateTime weekStart = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS)
				.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		Matcher matcher = DATE_TOKEN.matcher(text.replace("{server}", ADDRESS));
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			long count = Long.parseLong(matcher.group(2));
			OffsetDateTime date = matcher.group(1).equals("week") ? weekStart.plusWeeks(count) : weekStart.plusDays(count);
			matcher.appendReplacement(result, date.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * Keeps the catalog lines other than products, and the product line with the given id.
	 */
	private static String onlyProduct(String catalog, String productId) {
		String idAttribute = "id=\"" + productId.toLowerCase() + "\"";
		return catalog.lines()
				.filter(line -> !line.contains("<product ") || line.toLowerCase().contains(idAttribute))
				.collect(Collectors.joining("\n"));
	}
}
