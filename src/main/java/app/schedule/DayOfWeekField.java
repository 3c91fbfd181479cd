/*
 * Cron day-of-week field: extractValue reads the ISO day number from a time, Monday 1 through
 * Sunday 7, and parseValue accepts only whole numbers 1 to 7, so "7" gives Sunday while "0"
 * throws.
 */
package app.schedule;

import java.time.ZonedDateTime;

public class DayOfWeekField extends CronField {

  public DayOfWeekField(String expr) {
    super(expr);
  }

  @Override
  protected int extractValue(ZonedDateTime time) {
    return time.getDayOfWeek().getValue();
  }

  @Override
  protected int parseValue(ZonedDateTime current, String value) {
    int day;
    try {
      day = Integer.valueOf(value);
    } catch (NumberFormatException x) {
      throw new IllegalArgumentException("invalid day: \"" + value + "\"");
    }

    if (day <= 0 || day > 7) {
      throw new IllegalArgumentException("invalid day: \"" + value + "\"");
    }
    return day;
  }

}
