/*
 * A time zone fixed at a zero offset with no daylight time. setRawOffset accepts any value and
 * changes nothing.
 */
package unnamed;

import java.util.Date;
import java.util.TimeZone;

final class UtcTimeZone extends TimeZone {
    public final int getOffset(int era, int year, int month, int day, int dayOfWeek, int milliseconds) {
        return 0;
    }

    public final int getRawOffset() {
        return 0;
    }

    public final boolean useDaylightTime() {
        return false;
    }

    public final boolean inDaylightTime(Date date) {
        return false;
    }

    public final void setRawOffset(int offsetMillis) {

    }
}
