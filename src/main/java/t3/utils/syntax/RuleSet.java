/*
 * Builds the rule set from getBaseRules() joined through ListUtils.union with a local list that
 * stays empty, then passes the result as an IPredicateRule array to setPredicateRules.
 */
package t3.utils.syntax;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.ListUtils;
import org.eclipse.jface.text.rules.IPredicateRule;

import t3.utils.code.PredicateRuleBase;

public class RuleSet extends PredicateRuleBase {

    public RuleSet() {
        List predicateRules = new ArrayList<>();

        predicateRules = ListUtils.union(getBaseRules(), predicateRules);

        setPredicateRules((IPredicateRule[]) predicateRules.stream().toArray(i->new IPredicateRule[i]));
    }

}
