/*
 * Holds the bounds of a date range and a time zone id for a random-date masking rule, and copies
 * them to and from a string map. toMap writes each bound as Date.toString() text plus the raw zone
 * id. fromMap reads the three keys back and parses the dates with an English pattern that matches
 * that text.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.pmw.tinylog.Logger;

public class RandomDateInfo implements DMConfigurationInfo {

    /**
     * Lower bound of the range; it starts at an application default, as do the upper bound and the
     * zone id below.
     */
    Date randomInfDate = AppWindow.DEFAULT_RANDOM_INF_DATE;
    Date randomSupDate = AppWindow.DEFAULT_RANDOM_SUP_DATE;
    String timezoneRandomDate = AppWindow.DEFAULT_TIMEZONE;

    public Date getRandomInfDate() {
        return randomInfDate;
    }
    public void setRandomInfDate(Date randomInfDate) {
        this.randomInfDate = randomInfDate;
    }

    public Date getRandomSupDate() {
        return randomSupDate;
    }
    public void setRandomSupDate(Date randomSupDate) {
        this.randomSupDate = randomSupDate;
    }

    public String getTimezoneRandomDate() {
        return timezoneRandomDate;
    }
    public void setTimezoneRandomDate(String timezoneRandomDate) {
        this.timezoneRandomDate = timezoneRandomDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RandomDateInfo)) {
            return false;
        }
        RandomDateInfo that = (RandomDateInfo) o;
        return randomInfDate.equals(that.randomInfDate)
                && randomSupDate.equals(that.randomSupDate)
                && timezoneRandomDate.equals(that.timezoneRandomDate);
    }

    @Override
    public void fromMap(Map map) {
        Object randomInfDateVal = map.get("randomInfDate");
        Object randomSupDateVal = map.get("randomSupDate");
        Object timezoneVal = map.get("timezoneRandomDate");
        SimpleDateFormat sDF = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        // The zone is stored and set on the parser before either date is parsed, so both bounds
        // are read in the same zone.
        if (timezoneVal != null) {
            setTimezoneRandomDate((String) timezoneVal);
            sDF.setTimeZone(TimeZone.getTimeZone((String) timezoneVal));
        }
        // Each bound is parsed on its own: a missing key or a parse failure, which is only logged,
        // keeps that bound's old value without affecting the other.
        if (randomInfDateVal != null) {
            try {
                setRandomInfDate(sDF.parse((String) randomInfDateVal));
            } catch (ParseException e) {
                Logger.error(e);
            }
        }
        if (randomSupDateVal != null) {
            try {
                setRandomSupDate(sDF.parse((String) randomSupDateVal));
            } catch (ParseException e) {
                Logger.error(e);
            }
        }
    }

    @Override
    public void toMap(Map map) {
        map.put("randomInfDate", getRandomInfDate().toString());
        map.put("randomSupDate", getRandomSupDate().toString());
        map.put("timezoneRandomDate", getTimezoneRandomDate());
    }
}
