package t3.utils.query;

import t3.utils.jsoneditor.QueryParseException;
import t3.utils.mongoshell.model.builders.FindArgumentReader;
import t3.utils.mongoshell.parser.grammar.StatementContext;
import t3.utils.mongoshell.parser.grammar.ShellScriptParser;
import t3.utils.query.model.QueryDescription;

/**
 * Reads a find statement in mongo shell syntax, e.g. db.c.find({a: 1}).sort({b: -1}).limit(5).
 */
public final class QueryParser {

    private QueryParser() {
    }

    /** The query of the statement, or null when it is not a find. */
    public static QueryDescription parse(String text) throws QueryParseException {
        StatementContext statement = ShellScriptParser.parseStatement(null, text);
        if (statement == null || statement.getCalls().isEmpty()
                || !FindArgumentReader.isFindArgument(statement.getCalls().get(0))) {
            return null;
        }
        return (QueryDescription) new FindArgumentReader().read(statement.getCalls().get(0)).create();
    }
}
