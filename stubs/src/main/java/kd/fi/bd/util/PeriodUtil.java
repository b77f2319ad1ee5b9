/*
 * Stand-in for the base-data app's period helper, with a small period table of its own: period type
 * 1 holds the months of 2024 to 2027, each with id year * 100 + month (202603 is March 2026).
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PeriodUtil {
    private static final List<long[]> PERIODS = new ArrayList<>();

    static {
        for (long year = 2024; year <= 2027; year++) {
            for (long month = 1; month <= 12; month++) {
                // id, period type, year, number
                PERIODS.add(new long[] {year * 100 + month, 1L, year, month});
            }
        }
    }

    /**
     * The period before the given one in the same period type, or null when there is none. This
     * table has no adjustment periods, so the second argument changes nothing.
     */
    public static DynamicObject getPreviousPeriod(long periodId, boolean includeAdjustPeriod) {
        long[] current = PERIODS.stream().filter(p -> p[0] == periodId).findFirst().orElse(null);
        if (current == null) {
            return null;
        }
        long[] previous = null;
        for (long[] period : PERIODS) {
            boolean before = period[2] < current[2] || period[2] == current[2] && period[3] < current[3];
            if (period[1] == current[1] && before && (previous == null || period[2] * 100 + period[3] > previous[2] * 100 + previous[3])) {
                previous = period;
            }
        }
        if (previous == null) {
            return null;
        }
        DynamicObject period = new DynamicObject(null);
        period.set("id", previous[0]);
        return period;
    }
}
