/*
 * Splits a script into statements with ParsedQuery and turns each reported problem into an error
 * node whose text carries the message and offset. For each statement that parseStatement accepts,
 * it adds a StatementContext. parseStatement matches the collection at the start, then takes off
 * one .method(...) call after another, using findClose to locate each closing parenthesis. A
 * statement that is not entirely such a chain is dropped without an error.
 */
package t3.utils.mongoshell.parser.grammar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ErrorNodeImpl;

import t3.utils.shell.parser.model.ParsedQuery;
import t3.utils.shell.parser.model.QueryStatement;

/**
 * Reads a mongo shell script into a tree of its collection statements: db.name..., db["name"]...
 * or db.getCollection("name")..., each followed by a chain of method calls.
 */
public class ShellScriptParser {

    /**
     * Group 1 is a dotted name, and groups 3 and 5 are the quoted names of db[...] and
     * getCollection(...). Groups 2 and 4 capture the opening quote, so the back references demand
     * the same closing quote.
     */
    private static final Pattern RECEIVER = Pattern.compile(
            "^db\\s*(?:\\.\\s*([A-Za-z_$][\\w$]*)|\\[\\s*([\"'])(.*?)\\2\\s*\\]|\\.\\s*getCollection\\s*\\(\\s*([\"'])(.*?)\\4\\s*\\))");
    private static final Pattern METHOD = Pattern.compile("^\\s*\\.\\s*([A-Za-z_$][\\w$]*)\\s*\\(");

    private final String script;

    public ShellScriptParser(String script) {
        this.script = script;
    }

    public ScriptContext parseScript() {
        ScriptContext result = new ScriptContext();
        ParsedQuery query = ParsedQuery.parse(script, false);
        for (ParsedQuery.Problem problem : query.getErrors()) {
            result.statements().addErrorNode(new ErrorNodeImpl(new CommonToken(Token.INVALID_TYPE,
                    problem.message() + " at offset " + problem.offset())));
        }
        for (QueryStatement statement : query.getStatements()) {
            StatementContext parsed = parseStatement(result.statements(), statement.getText());
            if (parsed != null) {
                result.statements().addChild(parsed);
            }
        }
        return result;
    }

    /** The statement's collection and calls, or null when it is not a call chain on a collection. */
    public static StatementContext parseStatement(ParserRuleContext parent, String text) {
        String rest = text.trim();
        // One trailing semicolon is removed so that it is not taken for text after the last call.
        if (rest.endsWith(";")) {
            rest = rest.substring(0, rest.length() - 1).trim();
        }
        Matcher receiver = RECEIVER.matcher(rest);
        if (!receiver.find()) {
            return null;
        }
        String collection = receiver.group(1) != null ? receiver.group(1) : receiver.group(3) != null ? receiver.group(3) : receiver.group(5);
        StatementContext statement = new StatementContext(parent, collection, text);
        rest = rest.substring(receiver.end());
        while (!rest.isBlank()) {
            Matcher method = METHOD.matcher(rest);
            int close = method.find() ? findClose(rest, method.end()) : -1;
            // Text after the collection that is not a method call, or a call that never closes,
            // rejects the whole statement; db.c.find({}).x gives null.
            if (close < 0) {
                return null;
            }
            statement.addChild(new ArgumentContext(statement, method.group(1), rest.substring(method.end(), close)));
            rest = rest.substring(close + 1);
        }
        // A bare collection reference such as db.c has no calls, so it is not a statement.
        return statement.getCalls().isEmpty() ? null : statement;
    }

    /** The offset of the parenthesis that closes the one before from, -1 when there is none. */
    private static int findClose(String text, int from) {
        int depth = 1;
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\'') {
                int end = text.indexOf(c, i + 1);
                // A quote preceded by a backslash is passed over, so a string is skipped whole and
                // nothing inside it changes the depth.
                while (end > 0 && text.charAt(end - 1) == '\\') {
                    end = text.indexOf(c, end + 1);
                }
                if (end < 0) {
                    return -1;
                }
                i = end;
            } else if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if ((c == ')' || c == ']' || c == '}') && --depth == 0) {
                // All bracket kinds share one depth count, and the first closer that brings it to
                // 0 ends the call. In find({a:1}}) the second } reaches 0, so the result is -1.
                return c == ')' ? i : -1;
            }
        }
        return -1;
    }
}
