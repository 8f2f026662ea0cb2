/*
 * Collects helpers for reading a whole input stream into a string, plus two date formatters that
 * behave the same as those in TextUtils.
 */
package dalnetia.hanbiro.activity.infrastructure;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Calendar;

public class Utilities {

	/**
	 * Reads one byte at a time until EOFException marks the end. Any other exception is passed to
	 * Log.e, and the bytes read so far are still returned. toString() decodes them with the
	 * platform default charset.
	 */
	public static String stringFromInputStream(InputStream xIs) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataInputStream dis = null;

		try {
			dis = new DataInputStream(xIs);
			// reads until the end of the stream is signalled by EOFException
			while (true) {
				data.write(dis.readByte());
			}
		} catch (EOFException e) {
		} catch (Exception ex) {
			Log.e(ex.getMessage());
		}

		return data.toString();
	}
	
	
	private static Calendar getCalendar() {
		return Calendar.getInstance();
	}

	/**
	 * Null or empty input gives the epoch. Months are shifted from 0-based, and the fields are
	 * space-padded.
	 */
	public static String getHourCurrentTime(String xMiliseconds) {
		Calendar lCalendar = getCalendar();

		long lTime = 0;

		if (xMiliseconds != null && !xMiliseconds.equals("")) {
			lTime = Long.parseLong(xMiliseconds);
		}

		lCalendar.setTimeInMillis(lTime);

		int lYear = lCalendar.get(Calendar.YEAR);
		int lMonth = lCalendar.get(Calendar.MONTH) + 1;
		int lDay = lCalendar.get(Calendar.DAY_OF_MONTH);

		return String.format("%4d.%2d.%2d", lYear, lMonth, lDay);
	}
	/**
	 * Returns "" unless the input has exactly 14 characters; the first eight are formatted as
	 * zero-padded year.month.day.
	 */
	public static String getTimeOfString(String xTime) {
		if (xTime != null && !xTime.equals("") && xTime.length() == 14) {
			int lYear = Integer.parseInt(xTime.substring(0, 4));
			int lMonth = Integer.parseInt(xTime.substring(4, 6));
			int lDay = Integer.parseInt(xTime.substring(6, 8));

			return String.format("%04d.%02d.%02d", lYear, lMonth, lDay);
		} else {
			return "";
		}
	}
}
