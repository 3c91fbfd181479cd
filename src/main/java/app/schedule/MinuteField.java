package app.schedule;

import java.time.ZonedDateTime;
import java.util.function.Predicate;

public class MinuteField extends CronField {

  public MinuteField(String expr) {
    super(expr);
  }

  /**
   * Create predicate yelding true if minute is valid interval according to
   * CRON expression.
   *
   * @return predicate yelding "true" if minute is valid interval according to
   * CRON expression.
   */
  @Override
  public Predicate<ZonedDateTime> createIntervalPredicate(String base, String interval) {
    // A null base counts the interval from minute 0.
    int minuteBase = base != null ? validateMinute(base) : 0;

    // The interval is not range-checked. "0" makes the predicate throw ArithmeticException when it
    // is tested, and text that is not a number throws NumberFormatException here.
    int minuteInterval = Integer.valueOf(interval);
    // Adding 60 keeps the difference non-negative when the minute is below the base. For example,
    // base 50, interval 15, minute 5: (60+5-50)%60 = 15, and 15%15 == 0, so the predicate is true.
    return t -> ((60 + extractValue(t) - minuteBase) % 60) % minuteInterval == 0;
  }

  @Override
  protected int extractValue(ZonedDateTime time) {
    return time.getMinute();
  }

  @Override
  protected int parseValue(ZonedDateTime current, String value) {
    return validateMinute(value);
  }

  // Parses the text as a minute of hour in the range 0..59.
  private int validateMinute(String value) {
    int minute;
    try {
      minute = Integer.valueOf(value);
    } catch (NumberFormatException x) {
      throw new IllegalArgumentException("invalid minute: \"" + value + "\"");
    }

    if (minute < 0 || minute > 59) {
      throw new IllegalArgumentException("invalid minute: \"" + value + "\"");
    }
    return minute;
  }

}
