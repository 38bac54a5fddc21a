// Stand-in for the maker's utility library it.velreria.kahuna, which can't be had: only the members
// that the project calls.
package it.velreria.kahuna.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Settings read from the XML form of java.util.Properties.
 */
public class Properties {

	private final java.util.Properties properties = new java.util.Properties();

	public void loadFromXML(InputStream input) throws IOException {
		properties.loadFromXML(input);
	}

	/**
	 * @return the value of the key, null when absent
	 */
	public String get(String key) {
		return properties.getProperty(key);
	}

	/**
	 * @return true only for "true" in any case, the default when the key is absent
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		String value = get(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
