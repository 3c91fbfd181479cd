package t3.utils.mongoshell.parser.grammar;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * One method call of a statement's chain, e.g. find({a: 1}): the method name and the argument text.
 */
public class ArgumentContext extends ParserRuleContext {

    private final String method;
    private final String arguments;

    public ArgumentContext(StatementContext statement, String method, String arguments) {
        super(statement, -1);
        this.method = method;
        this.arguments = arguments;
    }

    public String getMethod() {
        return method;
    }

    public String getArguments() {
        return arguments;
    }

    public StatementContext getStatement() {
        return (StatementContext) getParent();
    }

    @Override
    public String getText() {
        return method + "(" + arguments + ")";
    }
}
