/*
 * Holds a regular expression pattern and its flags string as plain text, starting from the
 * AppWindow defaults and moved to and from a map under "patternValue" and "flagsValue". Nothing
 * here compiles or checks the pattern.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;

public class RegexValueInfo implements DMConfigurationInfo {

    private String patternValue = AppWindow.DEFAULT_PATTERN;
    private String flagsValue = AppWindow.DEFAULT_FLAGS;

    public String getPatternValue() {
        return patternValue;
    }

    public void setPatternValue(String patternValue) {
        this.patternValue = patternValue;
    }

    public String getFlagsValue() {
        return flagsValue;
    }

    /**
     * Returns this so calls can be chained, unlike the pattern setter; fromMap ignores the
     * returned value.
     */
    public RegexValueInfo setFlagsValue(String flagsValue) {
        this.flagsValue = flagsValue;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RegexValueInfo)) {
            return false;
        }
        RegexValueInfo that = (RegexValueInfo) o;
        // Uses String equality on both fields, so neither may be null on this side.
        return patternValue.equals(that.patternValue)
                && flagsValue.equals(that.flagsValue);
    }

    @Override
    public void fromMap(Map map) {

        Object patternVal = map.get("patternValue");
        Object flagsVal = map.get("flagsValue");

        // A missing key keeps the current value; a present one must be a String.
        if (patternVal != null) {
            setPatternValue((String) patternVal);
        }
        if (flagsVal != null) {
            setFlagsValue((String) flagsVal);
        }
    }

    @Override
    public void toMap(Map map) {
        map.put("patternValue", getPatternValue());
        map.put("flagsValue", getFlagsValue());
    }
}
