package app.schedule;

import java.time.ZonedDateTime;
import java.util.function.Predicate;

public class HourField extends CronField {

  public HourField(String expr) {
    super(expr);
  }

  /**
   * Create predicate yelding true if hour is valid interval according to CRON
   * expression.
   *
   * @return predicate yelding "true" if hour is valid interval according to
   * CRON expression.
   */
  @Override
  public Predicate<ZonedDateTime> createIntervalPredicate(String base, String interval) {
    // A null base counts the interval from hour 0.
    int hourBase = base != null ? validateHour(base) : 0;

    // The interval is not range-checked. "0" makes the predicate throw ArithmeticException when it
    // is tested, and text that is not a number throws NumberFormatException here.
    int hourInterval = Integer.valueOf(interval);
    // Adding 24 keeps the difference non-negative when the hour is below the base. For example,
    // base 22, interval 3, hour 1: (24+1-22)%24 = 3, and 3%3 == 0, so the predicate is true.
    return t -> ((24 + extractValue(t) - hourBase) % 24) % hourInterval == 0;
  }

  @Override
  protected int extractValue(ZonedDateTime time) {
    return time.getHour();
  }

  @Override
  protected int parseValue(ZonedDateTime current, String value) {
    return validateHour(value);
  }

  // Parses the text as an hour of day in the range 0..23.
  private int validateHour(String value) {
    int hour;
    try {
      hour = Integer.valueOf(value);
    } catch (NumberFormatException x) {
      throw new IllegalArgumentException("invalid hour: \"" + value + "\"");
    }

    if (hour < 0 || hour > 23) {
      throw new IllegalArgumentException("invalid hour: \"" + value + "\"");
    }
    return hour;
  }

}
