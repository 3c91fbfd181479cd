package t3.utils.collectionview;

import java.util.List;

import t3.utils.mongoshell.model.builders.Statement;
import t3.utils.mongoshell.parser.grammar.ScriptWalker;

/**
 * Collects the statements of a script pasted into a collection tab, in order, into the given list.
 */
class StatementCollector extends ScriptWalker {

    StatementCollector(final CollectionTabBase tab, final String script, final List<Statement> statements) {
        super(statements);
    }
}
