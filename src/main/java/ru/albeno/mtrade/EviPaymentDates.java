/*
 * Parses dates in several fixed layouts into whole days since the epoch in UTC, adds payment terms
 * to them, and formats day numbers back as dd.MM.yyyy.
 */
package ru.albeno.mtrade;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Converts date strings to UTC day numbers and back. */
public final class EviPaymentDates {
	public static Long day(String raw) {
		if (raw == null) return null;
		String s = raw.trim();
		// Layouts are tried in order, and the first one that strictly parses the whole string
		// wins.
		String[] formats = {"yyyyMMddHHmmss", "yyyyMMdd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy"};
		for (String f : formats) {
			SimpleDateFormat d = new SimpleDateFormat(f, Locale.US);
			d.setLenient(false);
			d.setTimeZone(TimeZone.getTimeZone("UTC"));
			ParsePosition p = new ParsePosition(0);
			Date parsed = d.parse(s, p);
			// The index check rejects strings with trailing unparsed text.
			if (parsed == null || p.getIndex() != s.length()) continue;
			Calendar check = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			check.setTime(parsed);
			int year = check.get(Calendar.YEAR);
			// A year outside 2000–2100 returns null at once, without trying the remaining layouts.
			if (year < 2000 || year > 2100) return null;
			// UTC midnight is an exact multiple of 86400000, so the division gives the day number
			// and any time of day truncates away.
			return parsed.getTime() / 86400000L;
		}
		return null;
	}

	public static Long due(String agreementDate, Integer days) {
		Long date = day(agreementDate);
		// Null input or terms outside 0–3650 days give null.
		if (date == null || days == null || days < 0 || days > 3650)
			return null;
		return date + days;
	}

	public static long today() {
		// The current date is formatted in the local zone and reparsed as UTC, so the day number
		// matches the local calendar date.
		return day(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
	}

	public static String format(long day) {
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(day * 86400000L));
	}
}
