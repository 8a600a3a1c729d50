// Stand-in for the app's server, which can't be had here: a small HTTP server on this machine
// that answers the pavilion list and map requests from the data file pavilions.txt beside it
// and serves the marker icons in images/.
// Start: java stubs/server/spotserver/SpotServer.java [port] [folder]
package spotserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpotServer {
	static final String ROOT = "/mobilehome/";

	private final File folder;
	private HttpServer server;

	/** folder holds pavilions.txt and images/. */
	public SpotServer(File folder) {
		this.folder = folder;
	}

	/** Starts on the given port of 127.0.0.1 (0: any free one) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(ROOT, this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(ROOT.length());
		if (path.startsWith("images/")) {
			File icon = new File(new File(folder, "images"), new File(path).getName());
			if (icon.isFile())
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(icon.toPath()));
			else
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, String> form = readForm(exchange);
		String xml;
		if (path.equals("mobileask_pavilion_list.php"))
			xml = answerList(form);
		else if (path.equals("mobileask_spot_location.php"))
			xml = answerMap(form);
		else {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private String answerList(Map<String, String> form) {
		if (!"LIST".equals(form.get("appask")))
			return error("E01: this is not a pavilion list request");
		List<String[]> rows = new ArrayList<String[]>();
		String message;
		try {
			message = readData(rows);
		} catch (IOException e) {
			return error("E03: the pavilion data cannot be read");
		}
		StringBuilder xml = new StringBuilder("<PavilionList>");
		if (message != null)
			xml.append(element("Message", message));
		for (String[] row : rows)
			xml.append("<Pavilion>").append(element("PavilionName", row[0]))
				.append(element("NumStroke", row[1])).append(element("PavilionID", row[2]))
				.append(element("PavilionZone", row[3])).append(element("AlternateName", row[4]))
				.append("</Pavilion>");
		return xml.append("</PavilionList>").toString();
	}

	private String answerMap(Map<String, String> form) {
		if (!"MAP".equals(form.get("appask")))
			return error("E01: this is not a pavilion map request");
		List<String[]> rows = new ArrayList<String[]>();
		try {
			readData(rows);
		} catch (IOException e) {
			return error("E03: the pavilion data cannot be read");
		}
		for (String[] row : rows) {
			if (!row[2].equals(form.get("spotid")))
				continue;
			StringBuilder xml = new StringBuilder("<SpotLocation>")
				.append(element("MapCenterLat", row[5])).append(element("MapCenterLng", row[6]))
				.append(element("MapType", "S")).append(element("MapZoomLevel", row[7]))
				.append(element("SpotIcon", row[8])).append(element("SpotURL", ""));
			for (int k = 9; k <= 10; k++) {
				String[] marker = row[k].split(";", -1);
				xml.append("<MarkerSet><Marker>").append(element("Locale", "EN"))
					.append(element("MarkerNum", Integer.toString(k - 8)))
					.append(element("MarkerLat", marker[0])).append(element("MarkerLng", marker[1]))
					.append(element("MarkerName", marker[2])).append(element("MarkerAddr", marker[3]))
					.append("</Marker></MarkerSet>");
			}
			return xml.append("</SpotLocation>").toString();
		}
		return error("E02: no pavilion has the id " + form.get("spotid"));
	}

	/**
	 * Fills rows from pavilions.txt, one pavilion a line, its fields split at '|'; returns the text
	 * of the MESSAGE line, or null. Blank lines and lines starting with '#' are skipped.
	 */
	private String readData(List<String[]> rows) throws IOException {
		String message = null;
		for (String line : Files.readAllLines(new File(folder, "pavilions.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] fields = line.split("\\|", -1);
			if (fields[0].equals("MESSAGE"))
				message = fields[1];
			else
				rows.add(fields);
		}
		return message;
	}

	/** The form fields of a POSTed body. */
	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0)
				form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static String error(String text) {
		return element("Error", text);
	}

	private static String element(String tag, String text) {
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + tag + ">" + escaped + "</" + tag + ">";
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File folder = new File(args.length > 1 ? args[1] : "stubs/server");
		port = new SpotServer(folder).start(port);
		System.out.println("Serving " + folder + " at http://127.0.0.1:" + port + ROOT);
	}
}
