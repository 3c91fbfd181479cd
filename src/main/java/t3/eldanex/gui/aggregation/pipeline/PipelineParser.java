/*
 * Turns an aggregation script into a PipelineDraft that holds the collection name, the stages and
 * the options. It works as a hand-written scanner: the shared pos cursor moves through text as
 * skipBlank, skipValue, skipString and readKey consume characters. parse finds the aggregate call
 * with a regex, then walks the stage array. Blocks of // lines go to readExcludedStages and other
 * elements go to toStage. toStage runs a nested parser over the inner text of a stage to separate
 * the operator from its specification, then checks the specification by handing it to the BSON
 * Document parser.
 */
package t3.eldanex.gui.aggregation.pipeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.Document;

import t3.eldanex.gui.aggregation.PipelineDraft;
import t3.eldanex.gui.aggregation.Stage;
import t3.eldanex.gui.aggregation.StageOperator;

/**
 * Reads an aggregation script, db.getCollection("name").aggregate([stages], {options}). Each
 * stage keeps its specification text as written. Stages written as comment lines are excluded
 * stages. Every specification must be valid (shell) JSON; otherwise an IllegalArgumentException
 * says which stage is wrong.
 */
public class PipelineParser {

    /**
     * Matches either getCollection with a quoted name or db.name. Group 1 captures the opening
     * quote and the backreference requires the same closing quote; the name lands in group 2, or
     * in group 3 for the db.name form. Either way the match ends after "aggregate(", so pos lands
     * inside the call's parentheses.
     */
    private static final Pattern CALL = Pattern.compile("(?:getCollection\\(\\s*([\"'])(.*?)\\1\\s*\\)|db\\.([\\w$]+))\\s*\\.aggregate\\s*\\(");
    /**
     * Multiline mode, so each whole line that starts with "Stage" and a number is a separator when
     * the uncommented text is split.
     */
    private static final Pattern HEADER = Pattern.compile("(?m)^\\s*Stage \\d+.*$");

    private final String text;
    /**
     * Cursor into text shared by all scanning methods; each one leaves it on the first character
     * it did not consume.
     */
    private int pos;

    public PipelineParser(String text) {
        this.text = text;
    }

    public PipelineDraft parse() {
        Matcher call = CALL.matcher(text);
        if (!call.find()) {
            throw new IllegalArgumentException("The script holds no aggregate call such as db.getCollection(\"name\").aggregate([...])");
        }
        pos = call.end();
        skipBlank();
        // A script such as aggregate({...}) without an array stops here with an "Expected '['"
        // error.
        expect('[');
        List<Stage> stages = new ArrayList<>();
        while (true) {
            // Skips plain white space only, not comments, so a leading // is still seen and read
            // as excluded stages instead of being thrown away.
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            if (text.startsWith("//", pos)) {
                readExcludedStages(stages);
            } else if (text.startsWith("/*", pos)) {
                // skipBlank also consumes any // lines that directly follow the block comment, so
                // those lines are not read as excluded stages.
                skipBlank();
            } else if (peek() == ']') {
                pos++;
                break;
            } else if (peek() == ',') {
                // Each comma is consumed on its own, so repeated commas between stages are
                // accepted.
                pos++;
            } else {
                // At the end of the text skipValue returns start, and toStage then rejects the
                // empty element as "not a document". An unclosed array therefore ends in an error
                // and not an endless loop.
                int start = pos;
                // Positions count the excluded stages too, so the stage numbers in error messages
                // follow the order of the script.
                stages.add(toStage(text.substring(start, skipValue()), true, stages.size() + 1));
            }
        }
        skipBlank();
        Map<String, Object> options = new LinkedHashMap<>();
        // Options are optional, and only a '{' after the comma is read as options. A parse error
        // from Document.parse passes through unwrapped.
        if (peek() == ',') {
            pos++;
            skipBlank();
            if (peek() == '{') {
                int start = pos;
                options.putAll(Document.parse(stripComments(text.substring(start, skipValue()))));
            }
        }
        // Group 2 is set for the getCollection form, otherwise the name comes from the db.name
        // form in group 3.
        return new PipelineDraft(call.group(2) != null ? call.group(2) : call.group(3), stages, options);
    }

    /** Reads a block of comment lines; each "{...}" in it, after a "Stage N" line, is an excluded stage. */
    private void readExcludedStages(List<Stage> stages) {
        // Gathers consecutive // lines, removing the slashes and one following space. Blank lines
        // between comment lines are skipped, so the block continues across them. Example: "//
        // Stage 2" followed by "// {$match: {a: 1}}" gives chunks "" and "{$match: {a: 1}}". The
        // second chunk starts with '{' and becomes a disabled stage. Chunks that do not start with
        // '{', such as plain remarks, are dropped.
        StringBuilder code = new StringBuilder();
        while (text.startsWith("//", pos)) {
            int end = text.indexOf('\n', pos);
            end = end < 0 ? text.length() : end;
            String line = text.substring(pos + 2, end);
            code.append(line.startsWith(" ") ? line.substring(1) : line).append('\n');
            pos = end;
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
        for (String chunk : HEADER.split(code)) {
            String stage = chunk.trim();
            if (stage.startsWith("{")) {
                stages.add(toStage(stage, false, stages.size() + 1));
            }
        }
    }

    /**
     * The element must be wrapped in braces. The nested parser reads the operator key, a colon and
     * one value, allows a trailing comma, and rejects anything after that. Example: "{ $match: {a:
     * 1}, }" yields operator "$match" and specification "{a: 1}".
     */
    private Stage toStage(String element, boolean enabled, int position) {
        String stage = element.trim();
        if (!stage.startsWith("{") || !stage.endsWith("}")) {
            throw new IllegalArgumentException("Stage " + position + " is not a document: " + stage);
        }
        PipelineParser inner = new PipelineParser(stage.substring(1, stage.length() - 1));
        inner.skipBlank();
        String operator = inner.readKey();
        inner.skipBlank();
        inner.expect(':');
        inner.skipBlank();
        int start = inner.pos;
        // The specification is stored dedented, with its comments kept; comments are stripped only
        // for the validity check.
        String spec = dedent(inner.text.substring(start, inner.skipValue()).trim());
        inner.skipBlank();
        if (inner.peek() == ',') {
            inner.pos++;
            inner.skipBlank();
        }
        if (inner.pos < inner.text.length()) {
            throw new IllegalArgumentException("Stage " + position + " must have exactly one operator");
        }
        try {
            // The specification is wrapped as the value of a key, so scalars and arrays are
            // checked as well as documents.
            Document.parse("{v: " + stripComments(spec) + "\n}");
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("The specification of stage " + position + " is not valid JSON: " + e.getMessage(), e);
        }
        StageOperator known = StageOperator.fromOperatorName(operator);
        // Marked as a template only when the operator is known and the specification matches that
        // operator's template description. enabled is false for stages read from comments.
        return Stage.create(position, operator, spec, known != null && known.isTemplateDescription(spec), enabled, false);
    }

    /**
     * A quoted key returns the text between its quotes. A bare key takes identifier characters and
     * '$'. When no key is found, the error shows up to 30 characters of what follows.
     */
    private String readKey() {
        char quote = peek();
        int start = pos;
        if (quote == '"' || quote == '\'') {
            skipString();
            return text.substring(start + 1, pos - 1);
        }
        while (pos < text.length() && (Character.isJavaIdentifierPart(text.charAt(pos)) || text.charAt(pos) == '$')) {
            pos++;
        }
        if (start == pos) {
            throw new IllegalArgumentException("Expected a stage operator at: " + text.substring(start, Math.min(text.length(), start + 30)));
        }
        return text.substring(start, pos);
    }

    /** Moves past one value (a document, array, call, string or scalar) and returns where it ends. */
    private int skipValue() {
        // depth counts all three bracket kinds together, and strings and comments are stepped over
        // whole. The scan stops before a comma or closing bracket at depth 0, or just after the
        // bracket that closes the outermost one. Example: on "{a: [1, 2]}, {b: 1}" it stops right
        // after the first '}', and on "1, 2" it stops at the comma.
        int depth = 0;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '"' || c == '\'') {
                skipString();
                continue;
            }
            if (text.startsWith("//", pos) || text.startsWith("/*", pos)) {
                skipBlank();
                continue;
            }
            if (c == '{' || c == '[' || c == '(') {
                depth++;
            } else if (c == '}' || c == ']' || c == ')') {
                if (depth == 0) {
                    break;
                }
                if (--depth == 0) {
                    pos++;
                    break;
                }
            } else if (c == ',' && depth == 0) {
                break;
            }
            pos++;
        }
        return pos;
    }

    private void skipString() {
        // A backslash skips two characters, so an escaped quote does not end the string. The final
        // step moves past the closing quote. On an unterminated string pos can end beyond the text
        // length, which is why stripComments clamps with Math.min.
        char quote = text.charAt(pos++);
        while (pos < text.length() && text.charAt(pos) != quote) {
            pos += text.charAt(pos) == '\\' ? 2 : 1;
        }
        pos++;
    }

    /** Skips white space and comments. */
    private void skipBlank() {
        while (pos < text.length()) {
            if (Character.isWhitespace(text.charAt(pos))) {
                pos++;
            } else if (text.startsWith("//", pos)) {
                int end = text.indexOf('\n', pos);
                // A // comment ends before its newline, and the next pass consumes that newline as
                // white space. An unterminated block comment runs to the end of the text.
                pos = end < 0 ? text.length() : end;
            } else if (text.startsWith("/*", pos)) {
                int end = text.indexOf("*/", pos + 2);
                pos = end < 0 ? text.length() : end + 2;
            } else {
                return;
            }
        }
    }

    private char peek() {
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private void expect(char c) {
        if (peek() != c) {
            // pos is an offset into this parser's own text, which for the nested parser in toStage
            // is the inner text of the stage.
            throw new IllegalArgumentException("Expected '" + c + "' at position " + pos + " of the aggregation script");
        }
        pos++;
    }

    /** The text without its // and block comments; strings are left alone. */
    static String stripComments(String json) {
        // Uses a parser only for its cursor and skip methods. Strings are copied as they are, so
        // "//" inside a string survives. A run of comments, together with the white space after
        // it, becomes one "\n" when it spans a line break and one space otherwise. Example: "a: 1,
        // // note" followed by a newline and "b: 2" becomes "a: 1, \nb: 2".
        StringBuilder out = new StringBuilder();
        PipelineParser scan = new PipelineParser(json);
        while (scan.pos < json.length()) {
            char c = json.charAt(scan.pos);
            if (c == '"' || c == '\'') {
                int start = scan.pos;
                scan.skipString();
                out.append(json, start, Math.min(scan.pos, json.length()));
            } else if (json.startsWith("//", scan.pos) || json.startsWith("/*", scan.pos)) {
                int start = scan.pos;
                while (scan.pos < json.length() && (json.startsWith("//", scan.pos) || json.startsWith("/*", scan.pos))) {
                    scan.skipBlank();
                }
                out.append(json.substring(start, scan.pos).contains("\n") ? "\n" : " ");
            } else {
                out.append(c);
                scan.pos++;
            }
        }
        return out.toString();
    }

    /** Removes the indentation that the lines after the first share. */
    private static String dedent(String spec) {
        // The first line is left out because it starts right after the operator on the same line.
        // Example: "{", "      a: 1", "    }" share 4 spaces, giving "{", "  a: 1", "}". Tabs and
        // spaces count as one character each. A line shorter than the indent can only be white
        // space and becomes empty.
        String[] lines = spec.split("\n", -1);
        int indent = Integer.MAX_VALUE;
        for (int i = 1; i < lines.length; i++) {
            if (!lines[i].isBlank()) {
                indent = Math.min(indent, lines[i].length() - lines[i].stripLeading().length());
            }
        }
        if (indent == Integer.MAX_VALUE || indent == 0) {
            return spec;
        }
        StringBuilder out = new StringBuilder(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            out.append('\n').append(lines[i].length() >= indent ? lines[i].substring(indent) : lines[i].stripLeading());
        }
        return out.toString();
    }
}
