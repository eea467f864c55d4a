// Stand-in for the platform's date parser: dates as the stand-in database prints them.
package com.matrixone.apps.domain.util;

import java.text.ParseException;
import java.util.Date;

import matrix.util.DateFormatUtil;

public class eMatrixDateFormat {
	public static Date getJavaDate(String date) throws ParseException {
		return DateFormatUtil.initDateFormat(null).parse(date);
	}
}
