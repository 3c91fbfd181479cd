package t3.utils.querymodel.ast;

import t3.utils.query.model.QueryPlan;

/**
 * The root of a query's model: the find query it stands for, which code generators turn into
 * shell code.
 */
public class QueryNode {

    private final QueryPlan query;

    public QueryNode(QueryPlan query) {
        this.query = query;
    }

    public QueryPlan getQuery() {
        return query;
    }
}
