package webtier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Planning and HFM web tiers, which provider/planning (PlanningProvider, MetadataProvider,
 * PlanningValidator) and provider/hfm (HFMProvider, MetadataProvider, HFMDeployer) reach over HTTP through
 * net/HttpClientMessage: a small HTTP server on a loopback port, written from those calls and from the XML handlers
 * of provider/planning/xml and provider/hfm/xml that read its answers. Its applications come from the data files
 * under stubs/data/planning and stubs/data/hfm (see Application); deployments, launches, migrations and loads change
 * them in memory for as long as it runs.
 *
 * Every request is a POST whose "action" parameter (in the URL, or for a form body in the body) says what to do.
 * The path decides the product, whatever context comes before it:
 * ".../servlet/HspAppManagerServlet" is Planning (PLANNING_SERVER_URL, see PlanningServlet),
 * ".../EIE/EIEListener.asp" is HFM (HFM_SERVER_URL) and ".../calcman/convxmltovbs.asp" its script URL
 * (HFM_SCRIPT_URL), see HfmListener. A request body sent as application/x-gzip is unzipped.
 *
 * Start: java -cp target/classes webtier.WebTierServer [port [data folder]], by default the system property
 * WEBTIER_PORT (which the registry stand-in's data also reads) or 19080, and stubs/data; tests call start(0) and
 * ask getPort().
 */
public final class WebTierServer {

	public static final int DEFAULT_PORT = 19080;

	private final HttpServer server;

	private final PlanningServlet planning;

	private final HfmListener hfm;

	private WebTierServer(HttpServer server, File data) throws Exception {
		this.server = server;
		this.planning = new PlanningServlet(load(new File(data, "planning")));
		this.hfm = new HfmListener(load(new File(data, "hfm")));
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("WEBTIER_PORT", DEFAULT_PORT);
		WebTierServer server = start(port, new File(args.length > 1 ? args[1] : "stubs/data"));
		System.out.println("Planning and HFM web-tier stand-in on http://127.0.0.1:" + server.getPort() + "/");
	}

	/** Starts the server on the loopback port (0 for a free one) with the data under stubs/data. */
	public static WebTierServer start(int port) throws Exception {
		return start(port, new File("stubs/data"));
	}

	public static WebTierServer start(int port, File data) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		WebTierServer webTier = new WebTierServer(server, data);
		server.start();
		return webTier;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, Application> load(File folder) throws Exception {
		Map<String, Application> applications = new LinkedHashMap<String, Application>();
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".xml"));
		if (files == null) {
			throw new IOException("No data folder " + folder.getAbsolutePath());
		}
		Arrays.sort(files);
		for (File file : files) {
			Application application = new Application(file, folder.getParentFile());
			applications.put(Application.key(application.name), application);
		}
		return applications;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Answer answer;
		try {
			Request request = new Request(exchange);
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith("/servlet/HspAppManagerServlet")) {
				answer = planning.answer(request);
			} else if (path.endsWith("/EIE/EIEListener.asp") || path.endsWith("/calcman/convxmltovbs.asp")) {
				answer = hfm.answer(request);
			} else {
				answer = Answer.error(404, "No Planning or HFM web application at " + path);
			}
		} catch (Failure f) {
			answer = Answer.error(f.status, f.getMessage());
		} catch (Exception e) {
			answer = Answer.error(500, e.toString());
		}
		byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", answer.contentType);
		exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A request: its parameters from the URL and a form body, its headers and its (unzipped) body. */
	static final class Request {

		final Map<String, String> parameters = new LinkedHashMap<String, String>();

		final byte[] body;

		final HttpExchange exchange;

		Request(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			InputStream in = exchange.getRequestBody();
			if (contentType.startsWith("application/x-gzip")) {
				in = new GZIPInputStream(in);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			body = out.toByteArray();
			parse(exchange.getRequestURI().getRawQuery());
			if (contentType.startsWith("application/x-www-form-urlencoded")) {
				parse(text());
			}
		}

		private void parse(String query) {
			if (query == null) {
				return;
			}
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					parameters.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}

		String parameter(String name) {
			String value = parameters.get(name);
			return value == null || value.isEmpty() ? null : value;
		}

		String required(String name) {
			String value = parameter(name);
			if (value == null) {
				throw new Failure(400, "Missing parameter " + name);
			}
			return value;
		}

		String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		boolean isXml() {
			return text().trim().startsWith("<");
		}
	}

	static final class Answer {

		final int status;

		final String contentType;

		final String body;

		Answer(int status, String contentType, String body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		static Answer xml(CharSequence xml) {
			return new Answer(200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
		}

		static Answer text(String text) {
			return new Answer(200, "text/plain; charset=UTF-8", text);
		}

		static Answer json(CharSequence json) {
			return new Answer(200, "application/json; charset=UTF-8", json.toString());
		}

		static Answer error(int status, String message) {
			return new Answer(status, "text/plain; charset=UTF-8", message);
		}
	}

	/** Ends a request with an HTTP error status and a message, which the providers show to the user. */
	static final class Failure extends RuntimeException {

		private static final long serialVersionUID = 1L;

		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
