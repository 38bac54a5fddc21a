/*
 * Builds test settings from the sso.xml resource and starts SsoServer instances on them.
 * settings() moves the SSO server and the web application to free local ports. client() converts
 * the result into the Properties type that the client classes read. start() launches a server on
 * the settings.
 */
package it.velreria.sso;

import it.velreria.kahuna.util.Properties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;

import oauth2.SsoServer;

/**
 * The settings of sso.xml for the tests, with the stand-in SSO server and the web example moved to
 * free ports.
 */
public class StandIn {

	public static java.util.Properties settings() throws IOException {
		java.util.Properties settings = sso();
		String server = new URL(settings.getProperty("oauth2.server")).getAuthority();
		String application = new URL(settings.getProperty("redirect.uri")).getAuthority();
		String freeServer = "localhost:" + freePort(), freeApplication = "localhost:" + freePort();
		for (String key : settings.stringPropertyNames())
			settings.setProperty(key, settings.getProperty(key).replace(server, freeServer).replace(application, freeApplication));
		return settings;
	}

	/** The settings of sso.xml as they are. */
	public static java.util.Properties sso() throws IOException {
		java.util.Properties settings = new java.util.Properties();
		settings.loadFromXML(StandIn.class.getClassLoader().getResourceAsStream("it/velreria/sso/sso.xml"));
		return settings;
	}

	/** The same settings, as the client reads them. */
	public static Properties client(java.util.Properties settings) throws IOException {
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		// The settings pass through an in-memory XML document, so the client Properties reads them
		// with the same loadFromXML that WebExample uses for sso.xml.
		settings.storeToXML(xml, null);
		Properties properties = new Properties();
		properties.loadFromXML(new ByteArrayInputStream(xml.toByteArray()));
		return properties;
	}

	public static SsoServer start(java.util.Properties settings) throws Exception {
		SsoServer server = new SsoServer(settings);
		server.start();
		return server;
	}

	/**
	 * Port 0 makes the OS pick a free port. The socket is closed before returning, so the port is
	 * known to be free only at this moment.
	 */
	private static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}
}
