package app.schedule;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * One field of a cron-like schedule: "*", a value, a range "a-b", a step "*&#47;n" or "a/n", or a
 * comma-separated list of these.
 */
public abstract class CronField {

  private final String expr;
  private final List<Predicate<ZonedDateTime>> parts = new ArrayList<>();

  protected CronField(String expr) {
    this.expr = expr;
    for (String part : expr.trim().split(",")) {
      int slash = part.indexOf('/');
      int dash = part.indexOf('-');
      if (part.equals("*")) {
        parts.add(t -> true);
      } else if (slash >= 0) {
        String base = part.substring(0, slash);
        parts.add(createIntervalPredicate(base.equals("*") ? null : base, part.substring(slash + 1)));
      } else if (dash > 0) {
        String from = part.substring(0, dash);
        String to = part.substring(dash + 1);
        parts.add(t -> extractValue(t) >= parseValue(t, from) && extractValue(t) <= parseValue(t, to));
      } else {
        parseValue(null, part);
        parts.add(t -> extractValue(t) == parseValue(t, part));
      }
    }
  }

  /** The steps "base/interval": every interval-th value from base (from the lowest value without one). */
  public Predicate<ZonedDateTime> createIntervalPredicate(String base, String interval) {
    int from = base != null ? parseValue(null, base) : 0;
    int step = Integer.valueOf(interval);
    return t -> extractValue(t) >= from && (extractValue(t) - from) % step == 0;
  }

  public boolean matches(ZonedDateTime time) {
    return parts.stream().anyMatch(p -> p.test(time));
  }

  protected abstract int extractValue(ZonedDateTime time);

  /** The value the text stands for; throws IllegalArgumentException for text out of range. */
  protected abstract int parseValue(ZonedDateTime current, String value);

  @Override
  public String toString() {
    return expr;
  }
}
