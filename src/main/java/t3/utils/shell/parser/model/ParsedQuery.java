/*
 * Scans the text once, character by character, keeping open brackets on a stack and skipping
 * strings and comments so their contents neither count as brackets nor split statements. Outside
 * brackets a statement ends at a semicolon, which stays in it, or at a line end that isComplete
 * accepts; add trims each piece and drops empty or comment-only ones. Most problems are only
 * recorded, but an unterminated string or block comment ends the scan, leaving the rest of the
 * text to the last statement. Both lookups rely on statements being stored in text order.
 */
package t3.utils.shell.parser.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A shell script split into statements: at semicolons, and at line ends where the statement is
 * complete (no open bracket, string or comment, no trailing operator, next line not starting with
 * "."). Unbalanced brackets, strings and comments are reported as errors.
 */
public class ParsedQuery {

    /** A syntax error at an offset of the parsed text. */
    public record Problem(String message, int offset, int length) {
    }

    private final String text;
    /**
     * Filled in text order by add, so start offsets only grow.
     */
    private final List<QueryStatement> statements = new ArrayList<>();
    private final List<Problem> errors = new ArrayList<>();

    private ParsedQuery(String text) {
        this.text = text;
    }

    /** With singleStatement the whole text is one statement. */
    public static ParsedQuery parse(String text, boolean singleStatement) {
        ParsedQuery query = new ParsedQuery(text == null ? "" : text);
        query.split(singleStatement);
        return query;
    }

    public String getText() {
        return text;
    }

    public List<QueryStatement> getStatements() {
        return statements;
    }

    public List<Problem> getErrors() {
        return errors;
    }

    /** The statement that contains the offset, or null. */
    public QueryStatement findStatementAt(int offset) {
        for (QueryStatement statement : statements) {
            // The end offset counts as inside, so a cursor right after a statement still finds it.
            if (offset >= statement.getStartOffset() && offset <= statement.getEndOffset()) {
                return statement;
            }
        }
        return null;
    }

    /** The statement at the offset, else the nearest one before it, else the first after it. */
    public QueryStatement findStatementNear(int offset) {
        QueryStatement near = null;
        for (QueryStatement statement : statements) {
            // Example: statements at 0-5 and 10-15 and offset 7 give the one at 0-5; offset 3
            // before a first statement at 4 gives that first one; no statements give null.
            if (statement.getStartOffset() > offset) {
                return near != null ? near : statement;
            }
            near = statement;
        }
        return near;
    }

    private void split(boolean singleStatement) {
        // Offsets of still-open brackets, used as a stack; the top must match each closing
        // bracket.
        List<Integer> open = new ArrayList<>();
        int start = 0;
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (c == '"' || c == '\'' || c == '`') {
                int end = skipString(i, c);
                if (end < 0) {
                    // The scan stops here, so no further splitting or bracket checks happen after
                    // an unclosed quote.
                    errors.add(new Problem("Unterminated string", i, n - i));
                    i = n;
                    break;
                }
                i = end;
            } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '/') {
                int end = text.indexOf('\n', i);
                // i is left on the newline and the loop continues without i++, so that newline is
                // still seen as a possible statement end.
                i = end < 0 ? n : end;
                continue;
            } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
                int end = text.indexOf("*/", i + 2);
                if (end < 0) {
                    errors.add(new Problem("Unterminated comment", i, n - i));
                    i = n;
                    break;
                }
                i = end + 1;
            } else if ("([{".indexOf(c) >= 0) {
                open.add(i);
            } else if (")]}".indexOf(c) >= 0) {
                // A closing bracket that does not match the top is reported but does not pop, so
                // the open bracket is still reported as unclosed later.
                if (open.isEmpty() || "([{".indexOf(text.charAt(open.get(open.size() - 1))) != ")]}".indexOf(c)) {
                    errors.add(new Problem("Unexpected '" + c + "'", i, 1));
                } else {
                    open.remove(open.size() - 1);
                }
            } else if (!singleStatement && open.isEmpty() && (c == ';' || c == '\n' && isComplete(start, i))) {
                add(start, c == ';' ? i + 1 : i);
                start = i + 1;
            }
            i++;
        }
        for (int offset : open) {
            errors.add(new Problem("Unclosed '" + text.charAt(offset) + "'", offset, 1));
        }
        // The text after the last split is always offered as the final statement.
        add(start, n);
    }

    private int skipString(int from, char quote) {
        for (int i = from + 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                // Skips the escaped character, so \" or \' does not end the string.
                i++;
            } else if (c == quote) {
                return i;
            } else if (c == '\n' && quote != '`') {
                return -1;
            }
        }
        return -1;
    }

    /** A line end ends the statement unless it continues on the next line. */
    private boolean isComplete(int start, int lineEnd) {
        String before = stripComment(text.substring(start, lineEnd)).trim();
        // An empty line or one ending in an operator, comma or dot continues on the next line; a
        // blank line just moves the start on, and add trims the whitespace.
        if (before.isEmpty() || "+-*/%=,&|?:!<>.".indexOf(before.charAt(before.length() - 1)) >= 0) {
            return false;
        }
        String after = text.substring(lineEnd + 1).stripLeading();
        // Example: "db.c.find()\n.limit(1)" stays one statement because the next line starts with
        // ".".
        return !after.startsWith(".") && !after.startsWith("?") && !after.startsWith(":");
    }

    private static String stripComment(String line) {
        // The last "//" counts as a comment only when no quote follows it, a rough guard against
        // "//" inside a string on the same line.
        int comment = line.lastIndexOf("//");
        return comment >= 0 && line.indexOf('"', comment) < 0 && line.indexOf('\'', comment) < 0 ? line.substring(0, comment) : line;
    }

    private void add(int from, int to) {
        while (from < to && Character.isWhitespace(text.charAt(from))) {
            from++;
        }
        int end = to;
        while (end > from && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        String statement = text.substring(from, end);
        // Drops empty pieces, a lone ";" and comment-only text.
        if (!statement.isEmpty() && !statement.equals(";") && !stripComment(statement).trim().isEmpty()) {
            statements.add(new QueryStatement(statement, from, end));
        }
    }
}
