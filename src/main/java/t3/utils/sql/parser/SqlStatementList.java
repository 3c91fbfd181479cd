/*
 * Splits a text into SQL statements at semicolons outside quotes, bracketed names and comments,
 * parses each piece that is not blank once comments are removed, and keeps it with its start
 * offset. get later finds the statement at an offset.
 */
package t3.utils.sql.parser;

import java.util.ArrayList;
import java.util.List;

import t3.utils.parse.ParseError;

/**
 * The SQL statements of a text, separated by semicolons.
 */
public class SqlStatementList {

    private final List<SqlStatement> statements = new ArrayList<>();

    private SqlStatementList() {
    }

    /** Parses every statement; the first error stops the parse. */
    public static SqlStatementList parse(String text) throws ParseError {
        SqlStatementList list = new SqlStatementList();
        int start = 0;
        char quote = 0;
        // The loop runs one past the end, where index text.length() reads as ';' and flushes the
        // last piece; "a;b" yields "a" at 0 and "b" at 2.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ';';
            if (quote != 0) {
                // Inside a quote every character is skipped until the matching one; a doubled
                // quote as in 'it''s' closes and reopens at once, so it reads as one literal.
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"' || c == '`') {
                quote = c;
            } else if (c == '[') {
                // A bracketed name closes on ']', not on a second '['.
                quote = ']';
            } else if (text.startsWith("--", i)) {
                int end = text.indexOf('\n', i);
                // A line comment jumps to its newline, or to the last character when there is
                // none, and the loop's increment then moves past it.
                i = end < 0 ? text.length() - 1 : end;
            } else if (text.startsWith("/*", i)) {
                int end = text.indexOf("*/", i + 2);
                i = end < 0 ? text.length() - 1 : end + 1;
            } else if (c == ';') {
                String part = text.substring(start, Math.min(i, text.length()));
                // Pieces with only whitespace and comments are dropped, so ";;" or a trailing "--
                // note" adds no statement.
                if (!part.replaceAll("--[^\\n]*|/\\*(?s:.*?)\\*/", "").isBlank()) {
                    list.statements.add(SqlStatement.parse(part, start));
                }
                start = i + 1;
            }
        }
        return list;
    }

    public int size() {
        return statements.size();
    }

    /** The statement at the offset: the first that ends at or after it, else the last; null when empty. */
    public SqlStatement get(int offset) {
        // A linear scan in list order; an offset past every statement's end falls back to the last
        // statement.
        for (SqlStatement statement : statements) {
            if (statement.getEndOffset() >= offset) {
                return statement;
            }
        }
        return statements.isEmpty() ? null : statements.get(statements.size() - 1);
    }
}
