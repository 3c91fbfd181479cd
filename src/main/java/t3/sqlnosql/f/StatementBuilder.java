package t3.sqlnosql.f;

import t3.sqlnosql.SqlFormat;

/**
 * Builds SQL text for one dialect. Identifiers are quoted the ANSI way, in double quotes, unless a
 * dialect quotes otherwise.
 */
public class StatementBuilder {

    protected final SqlFormat format;
    private final String openQuote;
    private final String closeQuote;

    public StatementBuilder(SqlFormat format) {
        this(format, "\"", "\"");
    }

    protected StatementBuilder(SqlFormat format, String openQuote, String closeQuote) {
        this.format = format;
        this.openQuote = openQuote;
        this.closeQuote = closeQuote;
    }

    /**
     * Quotes a name so that special characters and reserved words are taken literally; a closing
     * quote inside the name is doubled.
     */
    public String quoteIdentifier(String name) {
        return openQuote + name.replace(closeQuote, closeQuote + closeQuote) + closeQuote;
    }

}
