/*
 * Parses one SQL SELECT statement into the parts of a MongoDB query. The constructor turns the
 * text into tokens whose offsets are absolute (statement offset plus position), and parseSelect
 * walks them with the cursor next, filling collection, distinct, columns, where, groupBy, sort,
 * skip and limit in that clause order. Only after the whole statement is parsed does parse build
 * the pipeline, and only for aggregate queries, so getPipeline stays null for a plain find. Every
 * syntax problem is a ParseError at the offset of the current token, or at the statement's end
 * when tokens run out.
 */
package t3.utils.sql.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.bson.Document;

import t3.utils.parse.ParseError;

/**
 * One SQL query and its MongoDB form:
 * SELECT [DISTINCT] * | column [AS alias], COUNT|SUM|AVG|MIN|MAX(...) FROM collection [WHERE ...]
 * [GROUP BY ...] [ORDER BY ... [ASC|DESC]] [LIMIT n [OFFSET m]]. Conditions use =, !=, <>, <, <=, >,
 * >=, [NOT] IN, [NOT] LIKE, [NOT] BETWEEN, IS [NOT] NULL, AND, OR, NOT and parentheses. Plain
 * queries become a find, the others an aggregation pipeline.
 */
public class SqlStatement {

    /**
     * Matched with matches() against the upper-cased word, so "count" qualifies but "COUNTX" does
     * not.
     */
    private static final Pattern FUNCTIONS = Pattern.compile("COUNT|SUM|AVG|MIN|MAX");

    /**
     * The kind is one of the codes listed on tokenize; is() only accepts kind 'w', so a quoted
     * name such as [FROM] is never taken as a keyword.
     */
    private record Token(String text, char kind, int offset) {
        boolean is(String keyword) {
            return kind == 'w' && text.equalsIgnoreCase(keyword);
        }
    }

    /** A selected column: a field, or a function of a field (field null for COUNT(*)). */
    private record Column(String field, String function, String alias) {
        /**
         * The alias wins; then the plain field; then the function in lower case joined to the
         * field with dots turned into underscores, e.g. SUM(a.b) gives "sum_a_b" and COUNT(*)
         * gives "count".
         */
        String name() {
            return alias != null ? alias : function == null ? field : function.toLowerCase(Locale.ROOT) + (field == null ? "" : "_" + field.replace('.', '_'));
        }
    }

    private final String text;
    private final int offset;
    private final List<Token> tokens;
    /**
     * Cursor into tokens; only accept, acceptSymbol, name, value, integer and parseColumn move it
     * forward.
     */
    private int next;
    private String collection;
    private boolean distinct;
    /**
     * Null means SELECT *.
     */
    private List<Column> columns;
    /**
     * Starts empty so a query without WHERE matches every document.
     */
    private Document where = new Document();
    private final List<String> groupBy = new ArrayList<>();
    private final Document sort = new Document();
    /**
     * Zero means the clause was absent; buildPipeline adds $skip and $limit only for values above
     * zero.
     */
    private int skip;
    private int limit;
    private List<Document> pipeline;

    /**
     * Tokenizes eagerly, so unterminated strings, names or comments fail before any grammar check.
     */
    private SqlStatement(String text, int offset) throws ParseError {
        this.text = text;
        this.offset = offset;
        this.tokens = tokenize(text, offset);
    }

    /** Parses the statement, which starts at offset of the text the offsets of errors refer to. */
    public static SqlStatement parse(String text, int offset) throws ParseError {
        SqlStatement statement = new SqlStatement(text, offset);
        statement.parseSelect();
        // The pipeline needs every clause, so it is built last; the GROUP BY column check in
        // buildPipeline also surfaces here, at the statement's offset.
        if (statement.isAggregate()) {
            statement.pipeline = statement.buildPipeline();
        }
        return statement;
    }

    public String getText() {
        return text;
    }

    public int getEndOffset() {
        return offset + text.length();
    }

    public String getCollection() {
        return collection;
    }

    /** True when the query needs an aggregation: DISTINCT, GROUP BY, functions or aliases. */
    public boolean isAggregate() {
        // && binds tighter than ||, so the null check on columns guards the stream. An alias alone
        // makes the query aggregate, because renaming needs a $project stage.
        return distinct || !groupBy.isEmpty() || columns != null && columns.stream().anyMatch(c -> c.function != null || c.alias != null);
    }

    public Document getFilter() {
        return where;
    }

    /** The fields of the find; empty for SELECT *. */
    public Document getProjection() {
        Document projection = new Document();
        // _id is added as 0 unless a column selects it, because a find returns _id by default; for
        // SELECT * the projection stays empty so whole documents come back.
        if (columns != null) {
            columns.stream().filter(c -> c.field != null).forEach(c -> projection.put(c.field, 1));
            if (!projection.containsKey("_id")) {
                projection.put("_id", 0);
            }
        }
        return projection;
    }

    public Document getSort() {
        return sort;
    }

    public int getSkip() {
        return skip;
    }

    public int getLimit() {
        return limit;
    }

    /** The aggregation pipeline of an aggregate query. */
    public List<Document> getPipeline() {
        return pipeline;
    }

    private List<Document> buildPipeline() throws ParseError {
        List<Document> pipeline = new ArrayList<>();
        // $match comes first so the filter sees the stored documents, not grouped ones.
        if (!where.isEmpty()) {
            pipeline.add(new Document("$match", where));
        }
        List<String> keys = new ArrayList<>(groupBy);
        // DISTINCT without GROUP BY groups by every plain column, e.g. SELECT DISTINCT a, b yields
        // keys [a, b]. With SELECT DISTINCT * nothing is grouped and the pipeline keeps whole
        // documents.
        if (distinct && keys.isEmpty() && columns != null) {
            columns.stream().filter(c -> c.function == null).forEach(c -> keys.add(c.field));
        }
        // Functions without GROUP BY still group: the _id becomes null and all matching documents
        // fold into one result.
        boolean grouped = !keys.isEmpty() || columns != null && columns.stream().anyMatch(c -> c.function != null);
        Document project = new Document("_id", 0);
        if (grouped) {
            Document id = new Document();
            // Each key is stored under its name with dots replaced by underscores, e.g. a.b
            // becomes {a_b: "$a.b"}, and read back from _id under that name.
            keys.forEach(k -> id.put(k.replace('.', '_'), "$" + k));
            Document group = new Document("_id", id.isEmpty() ? null : id);
            for (Column column : columns == null ? List.<Column>of() : columns) {
                if (column.function != null) {
                    group.put(column.name(), accumulator(column));
                    project.put(column.name(), 1);
                } else if (!keys.contains(column.field)) {
                    // A plain column must be a group key, e.g. SELECT a, COUNT(*) FROM t GROUP BY
                    // b fails here.
                    throw new ParseError("Column " + column.field + " must be in GROUP BY or in a function", offset);
                } else {
                    project.put(column.name(), "$_id." + column.field.replace('.', '_'));
                }
            }
            if (columns == null) {
                // SELECT * with GROUP BY outputs just the group keys, lifted out of _id.
                keys.forEach(k -> project.put(k.replace('.', '_'), "$_id." + k.replace('.', '_')));
            }
            pipeline.add(new Document("$group", group));
        } else if (columns != null) {
            // Without grouping every column is a plain field, renamed to its alias or kept under
            // its own name.
            columns.forEach(c -> project.put(c.name(), "$" + c.field));
        }
        // Without grouping, sort, skip and limit act on the documents before columns are renamed.
        if (grouped) {
            pipeline.add(new Document("$project", project));
        }
        if (!sort.isEmpty()) {
            pipeline.add(new Document("$sort", sort));
        }
        if (skip > 0) {
            pipeline.add(new Document("$skip", skip));
        }
        if (limit > 0) {
            pipeline.add(new Document("$limit", limit));
        }
        if (!grouped && columns != null) {
            pipeline.add(new Document("$project", project));
        }
        return pipeline;
    }

    /**
     * COUNT(*) adds 1 per document; COUNT(field) adds 1 only where the field compares greater than
     * null, so null and missing values are not counted. SUM, AVG, MIN and MAX map to the
     * same-named accumulator on the field.
     */
    private static Document accumulator(Column column) {
        String function = column.function.toUpperCase(Locale.ROOT);
        if (function.equals("COUNT")) {
            return new Document("$sum", column.field == null ? (Object) 1
                    : new Document("$cond", List.of(new Document("$gt", List.of("$" + column.field, null)), 1, 0)));
        }
        return new Document("$" + function.toLowerCase(Locale.ROOT), "$" + column.field);
    }

    // ---- parsing -------------------------------------------------------------------------

    private void parseSelect() throws ParseError {
        // Clauses are recognised only in the fixed order WHERE, GROUP BY, ORDER BY, LIMIT; a
        // clause out of order ends up at the final unexpected-token check.
        expect("SELECT");
        distinct = accept("DISTINCT");
        if (acceptSymbol("*")) {
            columns = null;
        } else {
            columns = new ArrayList<>();
            do {
                columns.add(parseColumn());
            } while (acceptSymbol(","));
        }
        expect("FROM");
        collection = name();
        if (accept("WHERE")) {
            where = parseOr();
        }
        if (accept("GROUP")) {
            expect("BY");
            do {
                groupBy.add(name());
            } while (acceptSymbol(","));
        }
        if (accept("ORDER")) {
            expect("BY");
            do {
                String field = name();
                // DESC gives -1, anything else 1; sort is a Document, so insertion order keeps the
                // ORDER BY priority.
                sort.put(field, accept("DESC") ? -1 : 1);
                accept("ASC");
            } while (acceptSymbol(","));
        }
        if (accept("LIMIT")) {
            limit = integer();
            // The MySQL-style LIMIT m, n puts the first number in skip, e.g. LIMIT 10, 5 gives
            // skip 10 and limit 5.
            if (acceptSymbol(",")) {
                skip = limit;
                limit = integer();
            } else if (accept("OFFSET")) {
                skip = integer();
            }
        }
        // One trailing semicolon is allowed; any token after it is reported at its own offset.
        acceptSymbol(";");
        if (next < tokens.size()) {
            throw error("Unexpected '" + peek().text + "'");
        }
    }

    private Column parseColumn() throws ParseError {
        Token token = peek();
        Column column;
        // A function name counts as a function only when "(" follows, so a column named count
        // still parses as a plain name.
        if (token.kind == 'w' && FUNCTIONS.matcher(token.text.toUpperCase(Locale.ROOT)).matches() && peekSymbol(1, "(")) {
            next += 2;
            String field = acceptSymbol("*") ? null : name();
            expectSymbol(")");
            // Only COUNT accepts *.
            if (field == null && !token.is("COUNT")) {
                throw error(token.text + "(*) is not supported");
            }
            column = new Column(field, token.text.toUpperCase(Locale.ROOT), null);
        } else {
            column = new Column(name(), null, null);
        }
        // An alias follows AS, or directly when the next token is a name that is not a keyword,
        // e.g. "a b" renames a to b while "a FROM" stops at the keyword. The size check keeps peek
        // from throwing at the end.
        if (accept("AS") || next < tokens.size() && (peek().kind == 'n' || peek().kind == 'w' && isName(peek()))) {
            return new Column(column.field, column.function, name());
        }
        return column;
    }

    /**
     * Precedence is OR below AND below NOT; a single operand is returned without an $or or $and
     * wrapper.
     */
    private Document parseOr() throws ParseError {
        List<Document> parts = new ArrayList<>(List.of(parseAnd()));
        while (accept("OR")) {
            parts.add(parseAnd());
        }
        return parts.size() == 1 ? parts.get(0) : new Document("$or", parts);
    }

    private Document parseAnd() throws ParseError {
        List<Document> parts = new ArrayList<>(List.of(parseNot()));
        while (accept("AND")) {
            parts.add(parseNot());
        }
        return parts.size() == 1 ? parts.get(0) : new Document("$and", parts);
    }

    private Document parseNot() throws ParseError {
        if (accept("NOT")) {
            // NOT becomes $nor of one filter, matching documents the inner filter does not; the
            // recursion lets NOT NOT nest.
            return new Document("$nor", List.of(parseNot()));
        }
        if (acceptSymbol("(")) {
            Document inner = parseOr();
            expectSymbol(")");
            return inner;
        }
        return parsePredicate();
    }

    private Document parsePredicate() throws ParseError {
        String field = name();
        if (accept("IS")) {
            boolean not = accept("NOT");
            expect("NULL");
            return new Document(field, new Document(not ? "$ne" : "$eq", null));
        }
        // This NOT is the infix form, as in a NOT IN (...), and only IN, LIKE or BETWEEN may
        // follow it.
        boolean not = accept("NOT");
        if (accept("IN")) {
            expectSymbol("(");
            List<Object> values = new ArrayList<>();
            do {
                values.add(value());
            } while (acceptSymbol(","));
            expectSymbol(")");
            return new Document(field, new Document(not ? "$nin" : "$in", values));
        }
        if (accept("LIKE")) {
            Token pattern = peek();
            if (pattern.kind != 's') {
                throw error("A string must follow LIKE");
            }
            next++;
            Document regex = new Document("$regex", likeToRegex(pattern.text));
            // NOT LIKE wraps a compiled regex in $not rather than a $regex document.
            return new Document(field, not ? new Document("$not", Pattern.compile(likeToRegex(pattern.text))) : regex);
        }
        if (accept("BETWEEN")) {
            Object low = value();
            expect("AND");
            // Both ends are inclusive, e.g. a BETWEEN 1 AND 5 gives {a: {$gte: 1, $lte: 5}};
            // expect consumes this AND so parseAnd never sees it.
            Document range = new Document(field, new Document("$gte", low).append("$lte", value()));
            return not ? new Document("$nor", List.of(range)) : range;
        }
        if (not) {
            throw error("IN, LIKE or BETWEEN must follow NOT");
        }
        Token op = peek();
        // Only punctuation tokens can be operators; anything else falls to the default and raises
        // the error.
        String operator = switch (op.kind == 'p' ? op.text : "") {
            case "=" -> "$eq";
            case "!=", "<>" -> "$ne";
            case "<" -> "$lt";
            case "<=" -> "$lte";
            case ">" -> "$gt";
            case ">=" -> "$gte";
            default -> throw error("Comparison expected");
        };
        next++;
        // A name on the right side compares two fields through $expr, e.g. a < b gives {$expr:
        // {$lt: ["$a", "$b"]}}. TRUE, FALSE and NULL are keywords, so they fall through to literal
        // values.
        if (peek().kind == 'n' || peek().kind == 'w' && isName(peek())) {
            return new Document("$expr", new Document(operator, List.of("$" + field, "$" + name())));
        }
        return new Document(field, new Document(operator, value()));
    }

    /**
     * Anchors the pattern and maps % to .* and _ to ., escaping regex metacharacters, e.g.
     * 'a_%.txt' becomes ^a..*\.txt$.
     */
    private static String likeToRegex(String like) {
        StringBuilder regex = new StringBuilder("^");
        for (char c : like.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : "\\^$.|?*+()[]{}".indexOf(c) >= 0 ? "\\" + c : String.valueOf(c));
        }
        return regex.append('$').toString();
    }

    private Object value() throws ParseError {
        Token token = peek();
        // Advances before classifying, so peek below looks past a leading minus sign.
        next++;
        if (token.kind == 's') {
            return token.text;
        }
        // A negative number arrives as a "-" token followed by a number token; both are consumed.
        if (token.kind == 'd' || token.kind == 'p' && token.text.equals("-") && peek().kind == 'd') {
            String number = token.kind == 'd' ? token.text : "-" + tokens.get(next++).text;
            if (number.contains(".") || number.contains("e") || number.contains("E")) {
                return Double.parseDouble(number);
            }
            long value = Long.parseLong(number);
            // Whole numbers become int when they fit, else long, e.g. 5 gives Integer 5 and
            // 3000000000 gives Long.
            return value == (int) value ? (Object) (int) value : (Object) value;
        }
        if (token.is("TRUE") || token.is("FALSE")) {
            return token.is("TRUE");
        }
        if (token.is("NULL")) {
            return null;
        }
        // Steps back so the error points at the token that is not a value.
        next--;
        throw error("Value expected");
    }

    private int integer() throws ParseError {
        Token token = peek();
        if (token.kind != 'd' || token.text.contains(".")) {
            throw error("Number expected");
        }
        next++;
        return Integer.parseInt(token.text);
    }

    private static boolean isName(Token token) {
        // Keywords are matched case-insensitively; a dotted word such as a.b is never a keyword.
        return !SqlNames.KEYWORDS.contains(token.text.toUpperCase(Locale.ROOT));
    }

    /** A plain, dotted or quoted name. */
    private String name() throws ParseError {
        Token token = peek();
        // Quoted names pass even when their text is a keyword.
        if (token.kind != 'n' && !(token.kind == 'w' && isName(token))) {
            throw error("Name expected");
        }
        next++;
        return token.text;
    }

    private Token peek() throws ParseError {
        if (next >= tokens.size()) {
            // Running out of tokens reports the offset just past the statement.
            throw new ParseError("Unexpected end of statement", offset + text.length());
        }
        return tokens.get(next);
    }

    /**
     * Looks ahead without throwing at the end of the tokens.
     */
    private boolean peekSymbol(int ahead, String symbol) {
        return next + ahead < tokens.size() && tokens.get(next + ahead).kind == 'p' && tokens.get(next + ahead).text.equals(symbol);
    }

    private boolean accept(String keyword) {
        if (next < tokens.size() && tokens.get(next).is(keyword)) {
            next++;
            return true;
        }
        return false;
    }

    private boolean acceptSymbol(String symbol) {
        if (peekSymbol(0, symbol)) {
            next++;
            return true;
        }
        return false;
    }

    private void expect(String keyword) throws ParseError {
        if (!accept(keyword)) {
            throw error(keyword + " expected");
        }
    }

    private void expectSymbol(String symbol) throws ParseError {
        if (!acceptSymbol(symbol)) {
            throw error("'" + symbol + "' expected");
        }
    }

    private ParseError error(String message) {
        return new ParseError(message, next < tokens.size() ? tokens.get(next).offset : offset + text.length());
    }

    /**
     * Tokens: 'w' words (names and keywords, dotted), 'n' quoted names ([x], `x`, "x"), 's' strings
     * ('x', '' for a quote), 'd' numbers, 'p' punctuation. Comments (-- and /* *&#47;) are skipped.
     */
    private static List<Token> tokenize(String text, int base) throws ParseError {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (text.startsWith("--", i)) {
                // A line comment runs to the newline, which is then skipped as whitespace, or to
                // the end of the text.
                i = text.indexOf('\n', i) < 0 ? text.length() : text.indexOf('\n', i);
            } else if (text.startsWith("/*", i)) {
                int end = text.indexOf("*/", i + 2);
                if (end < 0) {
                    throw new ParseError("Unterminated comment", base + i);
                }
                i = end + 2;
            } else if (c == '\'' || c == '"' || c == '`' || c == '[') {
                char close = c == '[' ? ']' : c;
                StringBuilder value = new StringBuilder();
                i++;
                while (true) {
                    if (i >= text.length()) {
                        throw new ParseError("Unterminated " + (c == '\'' ? "string" : "name"), base + start);
                    }
                    // A doubled closing quote stands for one quote character inside quotes and
                    // backticks, e.g. 'it''s' gives it's; brackets have no such escape.
                    if (text.charAt(i) == close && i + 1 < text.length() && text.charAt(i + 1) == close && c != '[') {
                        value.append(close);
                        i += 2;
                    } else if (text.charAt(i) == close) {
                        i++;
                        break;
                    } else {
                        value.append(text.charAt(i++));
                    }
                }
                // Single quotes make a string, the other delimiters a quoted name; the offset is
                // that of the opening delimiter.
                tokens.add(new Token(value.toString(), c == '\'' ? 's' : 'n', base + start));
            } else if (Character.isDigit(c) || c == '.' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))) {
                // Letters and dots are taken along, so 1.5 and 1e5 each form a single number
                // token.
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(new Token(text.substring(start, i), 'd', base + start));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                // Underscores, $ and dots stay inside a word, so a.b.c is one name token.
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || "_$.".indexOf(text.charAt(i)) >= 0)) {
                    i++;
                }
                tokens.add(new Token(text.substring(start, i), 'w', base + start));
            } else {
                String two = text.substring(i, Math.min(i + 2, text.length()));
                // Two-character operators are checked first; every other character becomes a
                // one-character punctuation token.
                String symbol = two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") ? two : String.valueOf(c);
                i += symbol.length();
                tokens.add(new Token(symbol, 'p', base + start));
            }
        }
        return tokens;
    }
}
