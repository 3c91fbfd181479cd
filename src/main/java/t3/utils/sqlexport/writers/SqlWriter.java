package t3.utils.sqlexport.writers;

import java.io.PrintWriter;
import java.util.List;
import java.util.stream.Collectors;

import jdbc.JdbcSession;
import t3.sqlnosql.SqlFormat;
import t3.sqlnosql.f.StatementBuilder;
import t3.utils.sqlexport.model.SqlTable;
import t3.utils.sqlexport.model.SqlValue;

/**
 * Writes the tables and rows of a mapping in one SQL dialect, either to an open JDBC session (with
 * the values as statement parameters) or as a script to a file. The prefix names the columns the
 * mapping adds itself.
 */
public class SqlWriter {
    private final SqlFormat format;
    private String prefix;
    private StatementBuilder quoting;
    private JdbcSession session;
    private PrintWriter script;

    public SqlWriter(SqlFormat format) {
        this.format = format;
    }

    public SqlWriter setPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public String getPrefix() {
        return prefix;
    }

    public SqlFormat getFormat() {
        return format;
    }

    /** Writes to the session, or to the script when the session is null. */
    public void open(JdbcSession session, PrintWriter script) {
        this.session = session;
        this.script = script;
        quoting = format.createStatementBuilder();
    }

    /** Creates the table, dropping an existing one first when asked to; else an existing one is kept. */
    public void createTable(SqlTable table, boolean dropFirst) throws Exception {
        if (!dropFirst && session != null && session.getTableNames().contains(table.getName())) {
            return;
        }
        String name = quoting.quoteIdentifier(table.getName());
        if (dropFirst) {
            execute(format.isOracle() || format.isDB2() || format.isSybase() ? "DROP TABLE " + name : "DROP TABLE IF EXISTS " + name, dropFirst);
        }
        execute("CREATE TABLE " + name + " (" + table.getColumns().stream()
                .map(c -> quoting.quoteIdentifier(c.getName()) + " " + c.getSqlType().toSql(format)
                        + (c.getDefaultValue() == null ? "" : " DEFAULT " + c.getDefaultValue().toSql()))
                .collect(Collectors.joining(", ")) + ")", false);
    }

    private void execute(String sql, boolean mayFail) throws Exception {
        if (session == null) {
            script.println(sql + ";");
            return;
        }
        try {
            session.executeUpdate(sql);
        } catch (RuntimeException e) {
            if (!mayFail) throw e;
        }
    }

    public void insert(SqlTable table, List<SqlValue> values) throws Exception {
        String columns = values.stream().map(v -> quoting.quoteIdentifier(v.getColumn().getName())).collect(Collectors.joining(", "));
        String start = "INSERT INTO " + quoting.quoteIdentifier(table.getName()) + " (" + columns + ") VALUES (";
        if (session == null) {
            script.println(start + values.stream().map(v -> v.getTypedValue().toLiteral(format)).collect(Collectors.joining(", ")) + ");");
        } else {
            session.executeUpdate(start + values.stream().map(v -> "?").collect(Collectors.joining(", ")) + ")",
                    values.stream().map(v -> v.getTypedValue().toJdbc()).toArray());
        }
    }

    /** Ends the run; the session and the script are closed by whoever opened them. */
    public void close() {
        if (script != null) script.flush();
        session = null;
        script = null;
    }
}
