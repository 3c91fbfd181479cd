package t3.schedule;

import java.time.ZonedDateTime;

import app.schedule.DayOfWeekField;
import app.schedule.HourField;
import app.schedule.MinuteField;

/**
 * The recurring schedule of a task: "minute hour day-of-week" in cron notation, e.g. "0 3 1-5" for
 * 03:00 on weekdays.
 */
public final class RemoveShortcutListener {
    private final String expression;
    private final MinuteField minute;
    private final HourField hour;
    private final DayOfWeekField dayOfWeek;

    /** Throws IllegalArgumentException when the expression is not three valid fields. */
    public RemoveShortcutListener(String expression) {
        String[] fields = expression.trim().split("\\s+");
        if (fields.length != 3) {
            throw new IllegalArgumentException("A schedule needs minute, hour and day of week: \"" + expression + "\"");
        }
        this.expression = String.join(" ", fields);
        minute = new MinuteField(fields[0]);
        hour = new HourField(fields[1]);
        dayOfWeek = new DayOfWeekField(fields[2]);
    }

    public boolean matches(ZonedDateTime time) {
        return minute.matches(time) && hour.matches(time) && dayOfWeek.matches(time);
    }

    @Override
    public String toString() {
        return expression;
    }
}
