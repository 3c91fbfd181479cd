package t3.utils.codegen.shell;

import t3.utils.codegen.ShellFormatter;
import t3.utils.querymodel.ast.QueryNode;

/**
 * Mongo shell code of a query model, headed by the shell version it needs.
 */
public class ShellCodeGenerator {

    public String generate(QueryNode node) {
        return "// Requires official MongoShell 3.6+\n" + ShellFormatter.getFormatter("mongo shell").format(node.getQuery());
    }
}
