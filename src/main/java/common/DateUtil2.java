/*
 * Date helpers. Formatting and parsing use a new SimpleDateFormat in the Chinese locale on each
 * call. Two dates are compared by calendar day in the default time zone.
 */
package common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class DateUtil2 {

    public static String formatDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /**
     * @return 日期字符串对应的毫秒数，无法解析时为0
     */
    public static long getMillonsByDateStr(String date, String pattern) {
        if (StringUtil.isEmpty(date)) {
            return 0;
        }
        try {
            // Empty input and any parse failure both give 0.
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static boolean isSameDay(Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        // Year and day-of-year must both match; day-of-year alone would match the same date in
        // different years.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }
}
