/*
 * Value holding a country name and code, whose toString gives the display text.
 */
package t3.eldanex.gui.activation2;

public class CountryEntry {

    private final String name;
    private final String code;

    public CountryEntry(String name, String code) {
        this.name = name;
        this.code = code;
    }

    @Override
    public String toString() {
        // Example: ("France", "FR") shows as "France (FR)". A null name shows only the code, as in
        // the placeholder whose code field carries the prompt text.
        if (name == null) {
            return code;
        } else {
            return name + " (" + code + ")";
        }
    }

    public static CountryEntry createCountryPlaceholder() {
        return new CountryEntry(null, "Country code");
    }

    public String getName() {
        // A null name, as in the placeholder, reads as an empty string.
        if (name == null) {
            return "";
        }
        return name;
    }
}
