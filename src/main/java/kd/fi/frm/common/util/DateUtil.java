/*
 * Date helpers of the reconciliation app.
 */
package kd.fi.frm.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * The date moved by the given number of months (negative moves back); the time of day stays.
     */
    public static Date addMonth(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }
}
