/*
 * Moves a date to the start or the end of its day in the default time zone; for example,
 * 2026-03-15 10:20 becomes 00:00:00.000 or 23:59:59.999 on the same day.
 */
package kd.fi.arapcommon.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

	/**
	 * 同一天的开始(00:00:00.000)或结束(23:59:59.999)时刻
	 */
	public static Date getDataFormat(Date date, boolean isStart) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, isStart ? 0 : 23);
		calendar.set(Calendar.MINUTE, isStart ? 0 : 59);
		calendar.set(Calendar.SECOND, isStart ? 0 : 59);
		calendar.set(Calendar.MILLISECOND, isStart ? 0 : 999);
		return calendar.getTime();
	}
}
