/*
 * Adapts the comparison.model types to the base ComparisonItem of compare.model, passing both
 * sides and the filters through unchanged.
 */
package t3.comparison.model;

import t3.compare.model.FieldScope;

/**
 * A comparison of two collections given by connection ids.
 */
public class ComparisonItem extends t3.compare.model.ComparisonItem {

    public ComparisonItem(CollectionQuery left, CollectionQuery right, boolean ignoreFieldOrder, FieldFilter keyFields, AnalysisOptions scope,
            FieldFilter includedFields, FieldFilter excludedFields) {
        // The scope is mapped by constant name, so AnalysisOptions and FieldScope must keep
        // matching names; a name with no match makes valueOf throw IllegalArgumentException.
        super(left, right, ignoreFieldOrder, keyFields, FieldScope.valueOf(scope.name()), includedFields, excludedFields);
    }
}
