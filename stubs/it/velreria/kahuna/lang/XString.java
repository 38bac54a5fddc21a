// Stand-in for the maker's utility library it.velreria.kahuna, which can't be had: only the members
// that the project calls.
package it.velreria.kahuna.lang;

public class XString {

	/**
	 * Replaces every occurrence of from, taken literally (not as a regular expression).
	 */
	public static String replaceAll(String text, String from, String to) {
		return text.replace(from, to);
	}

	public static boolean isBlankNullTrim(String value) {
		return value == null || value.trim().length() == 0;
	}

	public static boolean isNotBlankNullTrim(String value) {
		return !isBlankNullTrim(value);
	}

	public static boolean isNotBlankNull(String value) {
		return value != null && value.length() > 0;
	}

	/**
	 * "abc" gives "'abc'"; null gives "null", without apexes.
	 */
	public static String toStringBetweenApex(Object value) {
		return value == null ? "null" : "'" + value + "'";
	}

	public static String toString(Object value) {
		return String.valueOf(value);
	}
}
