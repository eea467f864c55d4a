// Stand-in for the platform's date format: the one pattern in which the stand-in database prints its dates.
package matrix.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

import matrix.db.Context;

public class DateFormatUtil {
	public static final String PATTERN = "MM/dd/yyyy hh:mm:ss a";

	public static SimpleDateFormat initDateFormat(Context ctx) {
		return new SimpleDateFormat(PATTERN, Locale.US);
	}
}
