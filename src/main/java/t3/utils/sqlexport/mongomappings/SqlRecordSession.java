package t3.utils.sqlexport.mongomappings;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import t3.utils.sqlexport.model.SqlColumn;
import t3.utils.sqlexport.model.SqlTable;
import t3.utils.sqlexport.model.SqlValue;
import t3.utils.sqlexport.writers.SqlWriter;

/**
 * One run of a mapping: hands the rows to the writer, counts them per table, and keeps the last
 * value of running columns such as counters.
 */
public class SqlRecordSession
{
    private final SqlWriter writer;
    private final Map<SqlColumn, SqlValue> lastValues = new HashMap<>();
    private final Map<String, Integer> rowCounts = new LinkedHashMap<>();

    public SqlRecordSession(SqlWriter writer)
    {
        this.writer = writer;
    }

    public SqlValue findValue(SqlTable table, SqlColumn column)
    {
        return lastValues.get(column);
    }

    public void putValue(SqlTable table, SqlValue value, boolean replace)
    {
        if (replace || !lastValues.containsKey(value.getColumn())) {
            lastValues.put(value.getColumn(), value);
        }
    }

    void addRow(SqlTable table, List<SqlValue> values) throws Exception
    {
        writer.insert(table, values);
        rowCounts.merge(table.getName(), 1, Integer::sum);
    }

    /** The rows written per table name. */
    public Map<String, Integer> getRowCounts()
    {
        return rowCounts;
    }
}
