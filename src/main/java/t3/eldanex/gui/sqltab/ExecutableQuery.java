package t3.eldanex.gui.sqltab;

import t3.utils.query.model.AggregateQuery;
import t3.utils.query.model.QueryBase;
import t3.utils.query.model.QueryDescription;
import t3.utils.sql.parser.SqlStatement;

/**
 * An SQL statement of the SQL tab as the MongoDB query it runs: a find, or an aggregation when it
 * groups, uses functions, DISTINCT or aliases.
 */
class ExecutableQuery {

    final String statementText;
    private final QueryBase resultItem;

    ExecutableQuery(SqlTabPanel panel, SqlStatement statement) {
        statementText = statement.getText().trim();
        resultItem = statement.isAggregate()
                ? new AggregateQuery(panel.getConnection(), panel.getDatabaseName(), statement.getCollection(), statement.getPipeline())
                : QueryDescription.forCollection(panel.getConnection(), panel.getDatabaseName(), statement.getCollection())
                        .withQuery(statement.getFilter().toJson(), statement.getProjection().toJson())
                        .withSort(statement.getSort().toJson()).withSkip(statement.getSkip()).withLimit(statement.getLimit());
    }

    /** The SQL text that is run. */
    String getSql() {
        return statementText;
    }

    QueryBase getResultItem() {
        return resultItem;
    }
}
