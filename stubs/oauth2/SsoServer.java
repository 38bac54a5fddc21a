// Stand-in for the OAuth2 SSO server that this client signs in with, which can't be had here. It
// serves the endpoints of the wire contract (shared/sso-protocol.md) to the client registered in
// sso.xml, for the users of stubs/users.json; tokens, codes and changed passwords live in memory.
package oauth2;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SsoServer {

	private static final long EXPIRES_IN = 3600;

	/** What a token or an authorization code was granted for. */
	private static class Grant {
		private final String username, organization, scope, redirectUri;
		private long expires;

		private Grant(String username, String organization, String scope, String redirectUri) {
			this.username = username;
			this.organization = organization;
			this.scope = scope;
			this.redirectUri = redirectUri;
		}
	}

	private final Properties settings;
	private final JSONObject users;
	private final Map<String, Grant> tokens = new ConcurrentHashMap<String, Grant>();
	private final Map<String, Grant> codes = new ConcurrentHashMap<String, Grant>();
	private HttpServer server;

	/** Starts the server for the settings in sso.xml, at the port of oauth2.server. */
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		InputStream input = SsoServer.class.getClassLoader().getResourceAsStream("it/velreria/sso/sso.xml");
		settings.loadFromXML(input);
		new SsoServer(settings).start();
		System.out.println("Stand-in SSO server listening at " + settings.getProperty("oauth2.server"));
	}

	/** @param settings the client registration, in the keys of sso.xml */
	public SsoServer(Properties settings) throws IOException, ParseException {
		this.settings = settings;
		users = (JSONObject) new JSONParser().parse(new InputStreamReader(new FileInputStream("stubs/users.json"), StandardCharsets.UTF_8));
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", new URL(settings.getProperty("oauth2.server")).getPort()), 0);
		server.createContext(path("authorization.endpoint"), this::authorize);
		server.createContext(path("token.endpoint"), this::token);
		server.createContext(path("token.info.endpoint"), this::tokenInfo);
		server.createContext(path("user.info.endpoint"), this::userInfo);
		server.createContext(path("logout.endpoint"), this::logout);
		server.createContext(path("change.password.endpoint"), this::changePassword);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Login form; the form's answer sends the browser back to redirect_uri with a code or an error. */
	private void authorize(HttpExchange exchange) throws IOException {
		Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
		String redirectUri = query.get("redirect_uri");
		if (!"code".equals(query.get("response_type")) || !settings.getProperty("client.id").equals(query.get("client_id")) || redirectUri == null) {
			send(exchange, 400, "text/plain", "Unknown client or response type");
			return;
		}
		if (!"POST".equals(exchange.getRequestMethod())) {
			send(exchange, 200, "text/html", "<html><body><form method=\"post\">"
					+ "<p>Username <input name=\"username\"></p><p>Password <input name=\"password\" type=\"password\"></p>"
					+ "<p><button>Sign in</button></p></form></body></html>");
			return;
		}
		Map<String, String> form = params(body(exchange));
		String answer;
		if (passwordMatches(form.get("username"), form.get("password"))) {
			String code = UUID.randomUUID().toString();
			codes.put(code, new Grant(form.get("username"), query.get("organization"), query.get("scope"), redirectUri));
			answer = "code=" + code;
		} else {
			answer = "error=access_denied&error_description=Wrong+credentials";
		}
		if (query.get("state") != null) answer += "&state=" + URLEncoder.encode(query.get("state"), "UTF-8");
		redirect(exchange, redirectUri + (redirectUri.contains("?") ? "&" : "?") + answer);
	}

	private void token(HttpExchange exchange) throws IOException {
		if (!basic(exchange, settings.getProperty("client.id") + ":" + settings.getProperty("client.secret"))) {
			error(exchange, 401, "invalid_client", "Wrong client credentials");
			return;
		}
		Map<String, String> form = params(body(exchange));
		Grant grant;
		if ("password".equals(form.get("grant_type"))) {
			if (!passwordMatches(form.get("username"), form.get("password"))) {
				error(exchange, 401, "invalid_grant", "Wrong credentials");
				return;
			}
			grant = new Grant(form.get("username"), form.get("organization"), settings.getProperty("default.scope"), null);
		} else if ("authorization_code".equals(form.get("grant_type"))) {
			grant = form.get("code") == null ? null : codes.remove(form.get("code"));
			if (grant == null || !grant.redirectUri.equals(form.get("redirect_uri"))) {
				error(exchange, 400, "invalid_grant", "Unknown authorization code");
				return;
			}
		} else {
			error(exchange, 400, "unsupported_grant_type", "Grant type " + form.get("grant_type"));
			return;
		}
		String token = UUID.randomUUID().toString();
		grant.expires = Instant.now().getEpochSecond() + EXPIRES_IN;
		tokens.put(token, grant);
		JSONObject json = new JSONObject();
		json.put("access_token", token);
		json.put("token_type", "bearer");
		json.put("expires_in", EXPIRES_IN);
		json.put("scope", grant.scope);
		send(exchange, 200, "application/json", json.toJSONString());
	}

	private void tokenInfo(HttpExchange exchange) throws IOException {
		if (!basic(exchange, settings.getProperty("oauth2.server.signature"))) {
			error(exchange, 401, "invalid_client", "Wrong server signature");
			return;
		}
		String token = params(exchange.getRequestURI().getRawQuery()).get("access_token");
		Grant grant = live(token);
		if (grant == null) {
			error(exchange, 401, "invalid_token", "Unknown or expired access token");
			return;
		}
		JSONObject attributes = new JSONObject();
		attributes.put("organization", grant.organization);
		JSONObject json = new JSONObject();
		json.put("access_token", token);
		json.put("name", grant.username);
		json.put("audience", settings.getProperty("client.id"));
		json.put("scopes", Arrays.asList(grant.scope.split(",")));
		json.put("roles", ((JSONObject) users.get(grant.username)).get("roles"));
		json.put("attributes", attributes);
		json.put("expires", Instant.ofEpochSecond(grant.expires).toString());
		send(exchange, 200, "application/json", json.toJSONString());
	}

	private void userInfo(HttpExchange exchange) throws IOException {
		Grant grant = live(bearer(exchange));
		if (grant == null) {
			error(exchange, 401, "invalid_token", "Unknown or expired access token");
			return;
		}
		JSONObject json = new JSONObject((JSONObject) users.get(grant.username));
		json.remove("password");
		json.put("username", grant.username);
		send(exchange, 200, "application/json", json.toJSONString());
	}

	/** From the browser, with token and redirect_uri; from a server, with the token as bearer. */
	private void logout(HttpExchange exchange) throws IOException {
		Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
		if (query.get("redirect_uri") != null) {
			if (query.get("token") != null) tokens.remove(query.get("token"));
			redirect(exchange, query.get("redirect_uri"));
			return;
		}
		String token = bearer(exchange);
		if (token == null || tokens.remove(token) == null) {
			error(exchange, 400, "token_not_found", "Unknown access token");
			return;
		}
		send(exchange, 200, "application/json", "{}");
	}

	/** POST .../organizationname/{organization}/username/{username}/password?oldPassword=...&newPassword=... */
	private void changePassword(HttpExchange exchange) throws IOException {
		Matcher path = Pattern.compile(Pattern.quote(path("change.password.endpoint")) + "/organizationname/([^/]+)/username/([^/]+)/password")
				.matcher(exchange.getRequestURI().getRawPath());
		Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
		if (!"POST".equals(exchange.getRequestMethod()) || !path.matches() || query.get("newPassword") == null) {
			error(exchange, 400, "invalid_request", "Expected POST .../organizationname/{organization}/username/{username}/password?newPassword=...");
			return;
		}
		String username = URLDecoder.decode(path.group(2), "UTF-8");
		Grant grant = live(bearer(exchange));
		if (grant == null || !grant.username.equals(username)) {
			error(exchange, 401, "invalid_token", "The access token is not of user " + username);
			return;
		}
		if (query.get("oldPassword") != null && !passwordMatches(username, query.get("oldPassword"))) {
			error(exchange, 400, "invalid_password", "Wrong old password");
			return;
		}
		((JSONObject) users.get(username)).put("password", query.get("newPassword"));
		send(exchange, 200, "application/json", "{}");
	}

	private String path(String endpointKey) throws IOException {
		return new URL(settings.getProperty(endpointKey).replace("${oauth2.server}", settings.getProperty("oauth2.server"))).getPath();
	}

	private boolean passwordMatches(String username, String password) {
		JSONObject user = username == null ? null : (JSONObject) users.get(username);
		return user != null && user.get("password").equals(password);
	}

	/** @return the grant of a token that is known and not expired, or null */
	private Grant live(String token) {
		Grant grant = token == null ? null : tokens.get(token);
		if (grant != null && grant.expires <= Instant.now().getEpochSecond()) {
			tokens.remove(token);
			grant = null;
		}
		return grant;
	}

	private static boolean basic(HttpExchange exchange, String credential) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		return header != null && header.regionMatches(true, 0, "Basic ", 0, 6)
				&& header.substring(6).trim().equals(Base64.getEncoder().encodeToString(credential.getBytes(StandardCharsets.UTF_8)));
	}

	private static String bearer(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		return header != null && header.regionMatches(true, 0, "bearer ", 0, 7) ? header.substring(7).trim() : null;
	}

	private static Map<String, String> params(String encoded) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (encoded == null || encoded.isEmpty()) return params;
		for (String pair : encoded.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
		return params;
	}

	private static String body(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		InputStream input = exchange.getRequestBody();
		for (int read; (read = input.read(buffer)) > 0;) body.write(buffer, 0, read);
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void error(HttpExchange exchange, int status, String error, String description) throws IOException {
		JSONObject json = new JSONObject();
		json.put("error", error);
		json.put("error_description", description);
		send(exchange, status, "application/json", json.toJSONString());
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream output = exchange.getResponseBody();
		output.write(bytes);
		output.close();
	}
}
