package t3.utils.mongoshell.parser.grammar;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * A parsed shell script: its statements node holds the collection statements and syntax errors.
 */
public class ScriptContext extends ParserRuleContext {

    private final ParserRuleContext statements = new ParserRuleContext(this, -1);

    ScriptContext() {
        addChild(statements);
    }

    public ParserRuleContext statements() {
        return statements;
    }
}
