/*
 * Holds the single date that a fixed-date masking rule writes into a field, and moves it to and
 * from a string map. toMap stores Date.toString() text under "fixedDate", and fromMap parses that
 * text back with an English pattern that matches it.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.pmw.tinylog.Logger;

public class FixedDateInfo implements DMConfigurationInfo {

    /**
     * Starts at the application default, so a rule that never gets a "fixedDate" entry still has a
     * date.
     */
    private Date fixedDate = AppWindow.DEFAULT_FIXED_DATE;

    public Date getFixedDate() {
        return fixedDate;
    }
    public void setFixedDate(Date fixedDate) {
        this.fixedDate = fixedDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FixedDateInfo)) {
            return false;
        }
        FixedDateInfo that = (FixedDateInfo) o;
        return fixedDate.equals(that.fixedDate);
    }

    @Override
    public void fromMap(Map map) {
        Object fixedDateVal = map.get("fixedDate");
        Object timezoneVal = map.get("timezoneRandomDate");
        SimpleDateFormat sDF = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        if (timezoneVal != null) {
            sDF.setTimeZone(TimeZone.getTimeZone((String) timezoneVal));
        }
        // A missing key leaves the current date in place, and so does text that fails to parse,
        // which is only logged.
        if (fixedDateVal != null) {
            try {
                setFixedDate(sDF.parse((String) fixedDateVal));
            } catch (ParseException e) {
                Logger.error(e);
            }
        }
    }

    @Override
    public void toMap(Map map) {
        map.put("fixedDate", getFixedDate().toString());
    }
}
