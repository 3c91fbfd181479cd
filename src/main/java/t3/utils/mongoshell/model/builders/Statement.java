package t3.utils.mongoshell.model.builders;

import t3.utils.mongoshell.parser.grammar.ArgumentContext;
import t3.utils.mongoshell.parser.grammar.StatementContext;

/**
 * A collection statement of a shell script.
 */
public class Statement {

    private final StatementContext context;

    public Statement(StatementContext context) {
        this.context = context;
    }

    /** The statement's first call, e.g. find(...) of db.c.find(...).limit(5). */
    public ArgumentContext getArgument() {
        return context.getCalls().get(0);
    }
}
