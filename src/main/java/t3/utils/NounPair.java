package t3.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * The singular and plural form of a noun, e.g. "query"/"queries". Its string form is the singular.
 */
public record NounPair(String singular, String plural) {

    /** The singular with a capital first letter, e.g. "Query". */
    public String capitalized() {
        return StringUtils.capitalize(singular);
    }

    @Override
    public String toString() {
        return singular;
    }
}
