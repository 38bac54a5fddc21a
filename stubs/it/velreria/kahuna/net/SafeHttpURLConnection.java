// Stand-in for the maker's utility library it.velreria.kahuna, which can't be had: only the members
// that the project calls.
package it.velreria.kahuna.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * A wrapper of HttpURLConnection that sends the request body in one call.
 */
public class SafeHttpURLConnection {

	private final HttpURLConnection connection;

	public SafeHttpURLConnection(URL url) throws IOException {
		connection = (HttpURLConnection) url.openConnection();
	}

	public void setRequestMethod(String method) throws ProtocolException {
		connection.setRequestMethod(method);
	}

	public void setRequestProperty(String key, String value) {
		connection.setRequestProperty(key, value);
	}

	public void setDoOutput(boolean doOutput) {
		connection.setDoOutput(doOutput);
	}

	public void setDoInput(boolean doInput) {
		connection.setDoInput(doInput);
	}

	public void setAllowUserInteraction(boolean allowUserInteraction) {
		connection.setAllowUserInteraction(allowUserInteraction);
	}

	/**
	 * Sends the request body and closes the output stream.
	 */
	public void write(byte[] body) throws IOException {
		OutputStream output = connection.getOutputStream();
		try {
			output.write(body);
		} finally {
			output.close();
		}
	}

	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	public String getResponseMessage() throws IOException {
		return connection.getResponseMessage();
	}

	public InputStream getInputStream() throws IOException {
		return connection.getInputStream();
	}

	public InputStream getErrorStream() {
		return connection.getErrorStream();
	}
}
