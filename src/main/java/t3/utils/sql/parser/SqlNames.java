package t3.utils.sql.parser;

import java.util.Locale;
import java.util.Set;

/**
 * Names in SQL statements: plain names can be written as they are, others need brackets.
 */
public final class SqlNames {

    static final Set<String> KEYWORDS = Set.of("SELECT", "DISTINCT", "FROM", "WHERE", "AND", "OR", "NOT", "IN", "LIKE", "IS",
            "NULL", "BETWEEN", "GROUP", "BY", "HAVING", "ORDER", "ASC", "DESC", "LIMIT", "OFFSET", "AS", "TRUE", "FALSE");

    private SqlNames() {
    }

    /** True for a name of letters, digits and underscores, not starting with a digit, and no keyword. */
    public static boolean isPlain(String name) {
        return name.matches("[A-Za-z_][A-Za-z0-9_]*") && !KEYWORDS.contains(name.toUpperCase(Locale.ROOT));
    }
}
