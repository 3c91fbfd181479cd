/*
 * Listens to a parse-tree walk. Each StatementContext entered is wrapped as a Statement and
 * appended, in walk order, to the list the caller passed in. The text of each error node is kept
 * for getSyntaxErrors. Terminal nodes and rule exits are ignored.
 */
package t3.utils.mongoshell.parser.grammar;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.TerminalNode;

import t3.utils.mongoshell.model.builders.Statement;

/**
 * Walks a parsed script, collecting its collection statements into the given list and the texts
 * of its syntax errors.
 */
public class ScriptWalker implements ParseTreeListener {

    /**
     * The list belongs to the caller, who reads the statements from it after the walk.
     */
    private final List<Statement> statements;
    private final List<String> syntaxErrors = new ArrayList<>();

    public ScriptWalker(List<Statement> statements) {
        this.statements = statements;
    }

    public List<String> getSyntaxErrors() {
        return syntaxErrors;
    }

    @Override
    public void enterEveryRule(ParserRuleContext ctx) {
        if (ctx instanceof StatementContext) {
            statements.add(new Statement((StatementContext) ctx));
        }
    }

    @Override
    public void visitErrorNode(ErrorNode node) {
        syntaxErrors.add(node.getText());
    }

    @Override
    public void visitTerminal(TerminalNode node) {
    }

    @Override
    public void exitEveryRule(ParserRuleContext ctx) {
    }
}
