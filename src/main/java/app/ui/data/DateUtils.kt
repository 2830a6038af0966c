/*
 * Formats and parses dates with a fresh SimpleDateFormat on each call, and measures waits until
 * GTFS clock times with Joda-Time.
 */
package app.ui.data

import org.joda.time.DateTime
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Date text in a pattern (java.text.SimpleDateFormat, local time zone) and clock-time waits. */
object DateUtils {
    /**
     * Locale.US keeps digits and month names the same whatever the device language.
     */
    @JvmStatic
    fun format(date: Date, pattern: String): String = SimpleDateFormat(pattern, Locale.US).format(date)

    /** null when the text does not match the pattern. */
    @JvmStatic
    fun parse(text: String, pattern: String): Date? =
        try { SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(text) } catch (e: ParseException) { null }

    /**
     * Whole minutes from now's time of day to clockTime ("HH:mm" or "HH:mm:ss", hours may pass 24 as in
     * GTFS), counted forward round the clock: 0..1439. "00:10" at 23:50 is 20, so is "24:10".
     */
    @JvmStatic
    @JvmOverloads
    fun minutesUntil(clockTime: String, now: Date = DateTime().toDate()): Int {
        val parts = clockTime.trim().split(':')
        // Seconds, if present, are ignored; "24:10" gives 1450, which the modulo below folds back
        // into one day.
        val clock = parts[0].toInt() * 60 + parts[1].toInt()
        val time = DateTime(now)
        // floorMod keeps the result non-negative: "00:10" at 23:50 gives 10 - 1430 = -1420, and
        // -1420 mod 1440 is 20.
        return Math.floorMod(clock - time.minuteOfDay, 24 * 60)
    }
}
