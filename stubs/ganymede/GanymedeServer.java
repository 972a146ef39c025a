// Stand-in for the Ganymede provisioning server, local (the site's own) and remote
// (jupiter.example), which cannot be had here. HTTPS on loopback; it answers the requests that
// GanymedeManager sends: sign-up records the device and issues a TMSI, sign-in checks the token
// (the TMSI locally, the HLR remotely) and answers the <hash> XML built from the device's record
// and the site's settings (site.properties), sign-out ends the device's session, and the log and
// call-info posts are printed one line each. An unknown token gets 401, a missing parameter 400.
package ganymede;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GanymedeServer {
	private static final String[] SITE_ELEMENTS = { "PBX-IP", "SIP-port", "sip-proxy", "stun-server" };
	private static final String[] AREA_ELEMENTS = { "COUNTRY", "extension-length", "indial-prefix", "location", "remote" };

	static class Device {
		Map<String, String> signUp;
		String tmsi;
		boolean signedIn;
	}

	private final Properties site = new Properties();
	private final Map<String, Device> devicesByTmsi = new HashMap<String, Device>();
	private final List<HttpsServer> servers = new ArrayList<HttpsServer>();
	/** Every line the stand-in printed, in order. */
	public final List<String> printed = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Starts the local server on local and the remote one on remote, both with the key in
	 * keyStore (PKCS12).
	 */
	public GanymedeServer(String settings, String keyStore, String password, InetSocketAddress local, InetSocketAddress remote) throws Exception {
		try (InputStream in = new FileInputStream(settings)) {
			site.load(in);
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			keys.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		listen(local, ssl, "local");
		listen(remote, ssl, "remote");
	}

	private void listen(InetSocketAddress address, SSLContext ssl, final String side) throws IOException {
		HttpsServer server = HttpsServer.create(address, 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			try {
				handle(exchange, side);
			} catch (Exception e) {
				print(side, "error " + e);
				reply(exchange, 500, "");
			}
		});
		server.start();
		servers.add(server);
	}

	public void stop() {
		for (HttpsServer server : servers) {
			server.stop(0);
		}
	}

	private void print(String side, String line) {
		String out = "[ganymede " + side + "] " + line;
		printed.add(out);
		System.out.println(out);
	}

	private synchronized void handle(HttpExchange exchange, String side) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		if ("POST".equals(method)) {
			params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String token = auth != null && auth.startsWith("Token token=") ? auth.substring("Token token=".length()) : null;
		boolean remote = side.equals("remote");

		if ("GET".equals(method) && path.equals(remote ? "/api/devices/sign_up.xml" : "/devices/new.xml")) {
			if (missing(exchange, side, params, "mac", "userID", "imsi", "hlr", "device_type")) {
				return;
			}
			Device device = new Device();
			device.signUp = params;
			device.tmsi = UUID.randomUUID().toString();
			devicesByTmsi.put(device.tmsi, device);
			print(side, "sign-up user " + params.get("userID") + ", hlr " + params.get("hlr") + ", mac " + params.get("mac"));
			reply(exchange, 200, answer(device, side));
		} else if ("GET".equals(method) && path.equals(remote ? "/api/devices/sign_in.xml" : "/api/devices.xml")) {
			if (remote ? missing(exchange, side, params, "tmsi", "hlr", "device_type") : missing(exchange, side, params, "hlr", "device_type")) {
				return;
			}
			Device device = devicesByTmsi.get(remote ? params.get("tmsi") : token);
			if (device == null || (remote && !device.signUp.get("hlr").equals(token))) {
				unauthorized(exchange, side, "sign-in");
				return;
			}
			device.signedIn = true;
			print(side, "sign-in user " + device.signUp.get("userID") + ", version " + params.get("version"));
			reply(exchange, 200, answer(device, side));
		} else if ("DELETE".equals(method) && path.equals("/api/devices/sign_out")) {
			Device device = token == null ? null : devicesByTmsi.get(token);
			if (device == null) {
				unauthorized(exchange, side, "sign-out");
				return;
			}
			device.signedIn = false;
			print(side, "sign-out user " + device.signUp.get("userID"));
			reply(exchange, 200, "");
		} else if ("POST".equals(method) && (path.equals("/api/stats_logs/log_sip_state") || path.equals("/api/log_message") || path.equals("/api/devices/call_info"))) {
			String[] required = path.endsWith("log_sip_state") ? new String[] { "state" }
					: path.endsWith("log_message") ? new String[] { "message", "level" }
					: new String[] { "hlr", "duration", "number_dialled", "tmsi" };
			Device device = token == null ? null : devicesByTmsi.get(token);
			if (device == null) {
				unauthorized(exchange, side, path);
				return;
			}
			if (missing(exchange, side, params, required)) {
				return;
			}
			params.remove("imsi");
			params.remove("tmsi");
			print(side, path + " from " + device.signUp.get("userID") + ": " + new TreeMap<String, String>(params));
			reply(exchange, 200, "");
		} else {
			print(side, method + " " + path + ": 404");
			reply(exchange, 404, "");
		}
	}

	private boolean missing(HttpExchange exchange, String side, Map<String, String> params, String... names) throws IOException {
		for (String name : names) {
			String value = params.get(name);
			if (value == null || value.isEmpty() || value.equals("null")) {
				print(side, exchange.getRequestURI().getPath() + ": parameter " + name + " missing, 400");
				reply(exchange, 400, "");
				return true;
			}
		}
		return false;
	}

	private void unauthorized(HttpExchange exchange, String side, String what) throws IOException {
		print(side, what + ": unknown token, 401");
		reply(exchange, 401, "");
	}

	private String answer(Device device, String side) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<hash>\n");
		for (String name : SITE_ELEMENTS) {
			element(xml, name, site.getProperty(side + "." + name, ""));
		}
		String digestId = device.signUp.get("digestID");
		element(xml, "user-id", device.signUp.get("userID"));
		element(xml, "digest-id", digestId == null || digestId.equals("null") ? device.signUp.get("userID") : digestId);
		element(xml, "HLR-ID", device.signUp.get("hlr"));
		element(xml, "VLR-ID", site.getProperty(side + ".VLR-ID", ""));
		element(xml, "TMSI", device.tmsi);
		for (String name : AREA_ELEMENTS) {
			element(xml, name, site.getProperty(side + "." + name, ""));
		}
		String transport = site.getProperty(side + ".transport", "");
		if (!transport.isEmpty()) {
			xml.append("  <secure>");
			element(xml, "transport", transport);
			xml.append("  </secure>\n");
		}
		return xml.append("</hash>\n").toString();
	}

	private static void element(StringBuilder xml, String name, String value) {
		String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		xml.append("  <").append(name).append('>').append(text).append("</").append(name).append(">\n");
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				params.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}
}
