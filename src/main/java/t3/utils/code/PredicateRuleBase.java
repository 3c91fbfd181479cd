/*
 * Supplies the shared partition rules for code editors. Block and line comments become COMMENT
 * partitions and double- or single-quoted text becomes STRING partitions; subclasses combine these
 * with rules of their own.
 */
package t3.utils.code;

import java.util.List;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

/**
 * Partitions code into comments and strings; subclasses add their own rules to the base ones.
 */
public class PredicateRuleBase extends RuleBasedPartitionScanner {

    public static final String COMMENT = "__comment";
    public static final String STRING = "__string";

    protected List<IPredicateRule> getBaseRules() {
        Token comment = new Token(COMMENT);
        Token string = new Token(STRING);
        // An unclosed block comment still ends at the end of the document; strings end at their
        // line and skip quotes escaped by a backslash.
        return List.of(
                new MultiLineRule("/*", "*/", comment, (char) 0, true),
                new EndOfLineRule("//", comment),
                new SingleLineRule("\"", "\"", string, '\\'),
                new SingleLineRule("'", "'", string, '\\'));
    }

}
