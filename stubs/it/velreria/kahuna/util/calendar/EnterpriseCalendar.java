// Stand-in for the maker's utility library it.velreria.kahuna, which can't be had: only the members
// that the project calls.
package it.velreria.kahuna.util.calendar;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * An instant in time, read and written in UTC.
 */
public class EnterpriseCalendar implements Serializable {

	private static final String ISO8601_ZULU = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private final long millis;

	private EnterpriseCalendar(long millis) {
		this.millis = millis;
	}

	public static EnterpriseCalendar now() {
		return new EnterpriseCalendar(System.currentTimeMillis());
	}

	/**
	 * Reads a timestamp such as "2026-12-17T18:41:27Z".
	 */
	public static EnterpriseCalendar parseISO8601zulu(String text) throws ParseException {
		return new EnterpriseCalendar(format(ISO8601_ZULU).parse(text).getTime());
	}

	/**
	 * This instant less the other one, in whole units of the Calendar field given (MILLISECOND,
	 * SECOND, MINUTE, HOUR_OF_DAY or DATE).
	 */
	public long difference(EnterpriseCalendar other, int field) {
		long elapsed = millis - other.millis;
		switch (field) {
		case Calendar.MILLISECOND: return elapsed;
		case Calendar.SECOND: return elapsed / 1000L;
		case Calendar.MINUTE: return elapsed / 60000L;
		case Calendar.HOUR_OF_DAY: return elapsed / 3600000L;
		case Calendar.DATE: return elapsed / 86400000L;
		default: throw new IllegalArgumentException("Calendar field " + field);
		}
	}

	public String formatISO8601zulu() {
		return format(ISO8601_ZULU).format(new Date(millis));
	}

	public String toStringUTC() {
		return format("yyyy-MM-dd HH:mm:ss 'UTC'").format(new Date(millis));
	}

	private static SimpleDateFormat format(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
