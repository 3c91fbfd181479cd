/*
 * Holds one parsed collection statement. The collection name and the source text are fixed when it
 * is built, and the calls are the ArgumentContext children attached to this context.
 */
package t3.utils.mongoshell.parser.grammar;

import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * A statement on a collection, db.name.method(...).method(...): the collection and the calls.
 */
public class StatementContext extends ParserRuleContext {

    private final String collection;
    private final String text;

    StatementContext(ParserRuleContext parent, String collection, String text) {
        // -1 is ANTLR's invoking state for a context that no parser state transition created.
        super(parent, -1);
        this.collection = collection;
        this.text = text;
    }

    public String getCollection() {
        return collection;
    }

    public List<ArgumentContext> getCalls() {
        return getRuleContexts(ArgumentContext.class);
    }

    @Override
    public String getText() {
        // Returns the stored text instead of joining the children's text, as ParserRuleContext
        // would.
        return text;
    }
}
