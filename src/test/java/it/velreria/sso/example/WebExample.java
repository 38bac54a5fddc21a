/*
 * Serves one servlet that hands every request, except those for the logout and error pages, to an
 * HttpSsoController. For those other paths, executeStep either redirects the browser or returns a
 * status, whose token name and organization are printed. /logout forces INVALIDATE_TOKEN, and the
 * message of any SsoException becomes the page. A Jetty server with sessions enabled hosts the
 * servlet on the port of redirect.uri.
 */
package it.velreria.sso.example;

import it.velreria.kahuna.util.Properties;
import it.velreria.sso.client.AuthStatus;
import it.velreria.sso.client.HttpClientSetting;
import it.velreria.sso.client.HttpSsoController;
import it.velreria.sso.client.Step;
import it.velreria.sso.common.SsoException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The web application's part of the sign-in: on each request an HttpSsoController made from the
 * settings signs the user in, or out at /logout. Runs on embedded Jetty at the port of redirect.uri,
 * with simple pages at logout.uri and error.uri.
 */
public class WebExample extends HttpServlet {

	private final Properties settings;

	public WebExample(Properties settings) {
		this.settings = settings;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// A new setting and controller are built on each request from the shared Properties. The
		// servlet keeps no user state itself; what carries over comes with the request, in the
		// session or in cookies.
		HttpClientSetting config = new HttpClientSetting(settings);
		String path = request.getRequestURI();
		response.setContentType("text/plain;charset=UTF-8");
		if (path.equals(new URL(config.getDefaultLogoutURI()).getPath())) {
			response.getWriter().println("Signed out.");
		} else if (path.equals(new URL(config.getDefaultErrorURI()).getPath())) {
			response.getWriter().println("Sign-in error.");
		} else {
			try {
				HttpSsoController controller = new HttpSsoController(config);
				// Every path except the literal /logout passes null and so leaves the step to the
				// status. This /logout is separate from logout.uri.
				AuthStatus status = controller.executeStep("/logout".equals(path) ? Step.INVALIDATE_TOKEN : null, request, response);
				// After a redirect, nothing must be written to the response. Otherwise the page
				// names the token's user and organization.
				if (!controller.isRedirected())
					response.getWriter().println("Signed in: " + status.getToken().getName() + ", organization " + status.getOrganization());
			} catch (SsoException e) {
				// A failure becomes the page text, such as "SSO server error: 'access_denied'.
				// Wrong credentials" in WebSignInTest.
				response.getWriter().println(e.getMessage());
			}
		}
	}

	public static Server start(Properties settings) throws Exception {
		// Binds to localhost only, on the port of redirect.uri, so the address the SSO server
		// redirects to reaches this server.
		Server server = new Server(new InetSocketAddress("localhost", new URL(settings.get("redirect.uri")).getPort()));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new WebExample(settings)), "/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		settings.loadFromXML(WebExample.class.getClassLoader().getResourceAsStream("it/velreria/sso/sso.xml"));
		start(settings).join();
	}
}
