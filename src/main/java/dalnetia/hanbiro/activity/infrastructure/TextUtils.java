/*
 * Formats values for display: epoch milliseconds and 14-character timestamp strings become dates,
 * byte counts become kilobytes, and file names get a numbered "(n)" variant. Every method is
 * static and stateless. The timestamp methods read fixed positions: year 0–3, month 4–5, day 6–7,
 * hour 8–9 and minute 10–11.
 */
package dalnetia.hanbiro.activity.infrastructure;

import java.text.DecimalFormat;
import java.util.Calendar;

public class TextUtils {
	private static Calendar getCalendar() {
		return Calendar.getInstance();
	}

	/**
	 * Null or empty input becomes 0, the epoch, shown in the default time zone; non-numeric text
	 * throws NumberFormatException. Calendar months are 0-based, hence the +1, and %2d pads with
	 * spaces, so month 3 prints as " 3".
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
	 * Returns "" unless the input is exactly 14 characters; only the first eight are parsed and
	 * zero-padded, so month 3 prints as "03".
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
	
	/**
	 * Day comes first here, with ". " separators, e.g. day 5 and month 3 give "05. 03. " followed
	 * by the year.
	 */
	public static String getTimeOfStringExt(String xTime) {
		if (xTime != null && !xTime.equals("") && xTime.length() == 14) {
			int lYear = Integer.parseInt(xTime.substring(0, 4));
			int lMonth = Integer.parseInt(xTime.substring(4, 6));
			int lDay = Integer.parseInt(xTime.substring(6, 8));

			return String.format("%02d. %02d. %04d", lDay, lMonth, lYear);
		} else {
			return "";
		}
	}
	
	/**
	 * The output is year first; characters 12–13 are never read.
	 */
	public static String getTimeDDMMYYHHMMSSOfString(String xTime) {
		if (xTime != null && !xTime.equals("") && xTime.length() == 14) {
			int lYear = Integer.parseInt(xTime.substring(0, 4));
			int lMonth = Integer.parseInt(xTime.substring(4, 6));
			int lDay = Integer.parseInt(xTime.substring(6, 8));
			int lHour = Integer.parseInt(xTime.substring(8, 10));
			int lMinute = Integer.parseInt(xTime.substring(10, 12));

			return String.format("%04d. %02d. %02d. %02d:%02d", lYear, lMonth, lDay, lHour, lMinute);
		} else {
			return "";
		}
	}
	
	/**
	 * Integer division truncates and a result of 0 is raised to 1, so "1536" gives "1 KB" and
	 * "5000000" gives "4,882 KB". Null or empty input also gives "1 KB".
	 */
	public static String getKBFromByte(String xSize) {
		long nKBsize = 1;

		if (xSize != null && !xSize.equals("")) {
			if (xSize.equals("-1")) {
				return "";
			} else {
				nKBsize = Long.parseLong(xSize) / 1024;

				if (nKBsize == 0) {
					nKBsize = 1;
				}
			}
		}

		DecimalFormat lMyFormatter = new DecimalFormat("###,###.###");
		return lMyFormatter.format(nKBsize) + " KB";
	}
	
	/**
	 * Examples: "report(2).txt" gives "report(3).txt", "a(x).txt" gives "a(x)(1).txt" and "notes"
	 * gives "notes(1)". Null input throws NullPointerException.
	 */
	public static String getNewFileName(String xFileName) {
		String lFileName = "";
		String lExt = "";

		int lIndexOfExt = xFileName.lastIndexOf(".");

		if (lIndexOfExt >= 0) {
			lFileName = xFileName.substring(0, lIndexOfExt);
			lExt = xFileName.substring(lIndexOfExt, xFileName.length());
		} else {
			lFileName = xFileName;
		}

		int index = lFileName.lastIndexOf("(");
		int lastIndex = lFileName.lastIndexOf(")");

		if (index >= 0 && lastIndex >= 0 && lastIndex > index) {
			int lPhienBan = 0;

			String lsPhienBan = "";

			try {
				lsPhienBan = lFileName.substring(index + 1, lastIndex);
				lPhienBan = Integer.parseInt(lsPhienBan);
			} catch (Exception e) {
				lPhienBan = 1;

				lFileName += "(" + lPhienBan + ")";

				return lFileName + lExt;
			}

			lPhienBan++;

			// Everything from the last "(" onward is replaced, so "a(2)b.txt" becomes "a(3).txt".
			String lTen = lFileName.substring(0, index);

			lTen += "(" + lPhienBan + ")";

			return lTen + lExt;
		} else {
			int lPhienBan = 1;

			lFileName += "(" + lPhienBan + ")";

			return lFileName + lExt;
		}
	}

}
