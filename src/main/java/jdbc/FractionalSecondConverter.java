/*
 * Parses the string form of any non-null value as a UTC "yyyy-MM-dd HH:mm:ss.SSS" timestamp after
 * forcing its fractional part to three digits. Null input or text that fails to parse gives an
 * empty Optional.
 */
package jdbc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Optional;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import t3.sqlnosql.c.ColumnValue;

class FractionalSecondConverter implements ValueConverter {

    /**
     * Matches only strings with a single dot followed by digits to the end, and captures those
     * digits; "2020-01-02 03:04:05.1" captures "1".
     */
    private Pattern fractionPattern = Pattern.compile("^[^.]+[.]([0-9]*)$");

    @Override
    public Optional<Object> convert(ColumnValue v) {
        Object value = v.getValue();
        if (value == null) {
            return Optional.empty();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Instant d;
        try {
            String s = value.toString();
            // pad or cut the fractional seconds to exactly three digits
            Matcher m = fractionPattern.matcher(s);
            if (m.find()) {
                // Without padding, SSS would read ".5" as 5 ms instead of 500 ms. For example,
                // ".5" gets "00" appended to become ".500", and ".123456" is cut back to ".123".
                // Strings with no dot go to the parser unchanged.
                int l = m.group(1).length();
                if (l < 3) {
                    s += StringUtils.repeat("0", 3 - l);
                } else if (l > 3) {
                    s = s.substring(0, s.length() - l + 3);
                }
            }
            d = sdf.parse(s).toInstant();
        } catch (ParseException e) {
            return Optional.empty();
        }
        return Optional.of(d);
    }

}
