package jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import t3.sqlnosql.SqlException;
import t3.sqlnosql.SqlFormat;
import t3.sqlnosql.b.ConnectionSettings;

/**
 * The MySQL connector against MariaDB on 127.0.0.1:3306 and the PostgreSQL connector against
 * PostgreSQL on 127.0.0.1:5432, as this machine kind starts them.
 */
class JdbcConnectorsTest {

    private static ConnectionSettings settings(int port, String user, String database) {
        ConnectionSettings settings = new ConnectionSettings();
        settings.setHost("127.0.0.1");
        settings.setPort(port);
        settings.setUsername(user);
        settings.setDatabaseName(database);
        return settings;
    }

    @Test
    void mysqlSwitchesDatabaseAndReadsParameterisedRowsAsInstants() {
        try (JdbcSession session = SqlFormat.MYSQL.createConnectionBuilder()
                .withSettings(settings(3306, "root", "test")).open()) {
            assertEquals("test", session.query("SELECT DATABASE() AS db").get(0).get("db"));
            session.executeSql(() -> "DROP TABLE IF EXISTS jdbc_session_test");
            session.executeSql(() -> "CREATE TABLE jdbc_session_test (name VARCHAR(20), created DATETIME)");
            assertEquals(1, session.executeUpdate("INSERT INTO jdbc_session_test VALUES (?, ?)", "a", "2024-01-02 03:04:05"));
            List<Map<String, Object>> rows = session.query("SELECT * FROM jdbc_session_test WHERE name = ?", "a");
            assertEquals(Instant.parse("2024-01-02T03:04:05Z"), rows.get(0).get("created"));
            assertTrue(session.getTableNames().contains("jdbc_session_test"));

            session.switchDatabase("mysql");
            assertEquals("mysql", session.query("SELECT DATABASE() AS db").get(0).get("db"));
            assertTrue(session.listSchemaNames().contains("test"));
        }
    }

    @Test
    void mysqlConnectsWithoutADatabaseName() {
        try (JdbcSession session = SqlFormat.MYSQL.createConnectionBuilder()
                .withSettings(settings(3306, "root", null)).open()) {
            assertTrue(session.listSchemaNames().contains("test"));
        }
    }

    @Test
    void postgresReadsTimestampsAndTimestamptzAsInstants() {
        try (JdbcSession session = SqlFormat.POSTGRE.createConnectionBuilder()
                .withSettings(settings(5432, "postgres", "test")).open()) {
            session.executeSql(() -> "CREATE TEMP TABLE jdbc_session_test (name text, local_time timestamp, zoned timestamptz)");
            session.executeUpdate("INSERT INTO jdbc_session_test VALUES (?, CAST(? AS timestamp), CAST(? AS timestamptz))",
                    "a", "2024-01-02 03:04:05", "2024-01-02 03:04:05+02");
            Map<String, Object> row = session.query("SELECT * FROM jdbc_session_test WHERE name = ?", "a").get(0);
            assertEquals(Instant.parse("2024-01-02T03:04:05Z"), row.get("local_time"));
            assertEquals(Instant.parse("2024-01-02T01:04:05Z"), row.get("zoned"));
            assertTrue(session.listSchemaNames().contains("public"));
        }
    }

    @Test
    void aWrongDatabaseNameReachesTheCallerAsAnError() {
        assertThrows(SqlException.class, () -> SqlFormat.MYSQL.createConnectionBuilder()
                .withSettings(settings(3306, "root", "no_such_database")).open());
        assertThrows(SqlException.class, () -> SqlFormat.POSTGRE.createConnectionBuilder()
                .withSettings(settings(5432, "postgres", "no_such_database")).open());
    }

    @Test
    void sybaseAndDb2DriversAnswerAClosedPortThemselves() throws Exception {
        int closed;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        for (SqlFormat format : List.of(SqlFormat.SYBASE, SqlFormat.DB2)) {
            SqlException e = assertThrows(SqlException.class, () -> format.createConnectionBuilder()
                    .withSettings(settings(closed, "user", "test")).open());
            assertTrue(format.checkDriverAvailable() && !e.getMessage().contains("No suitable driver"), e.getMessage());
        }
    }

    @Test
    void identifiersAreQuotedPerDialect() {
        assertEquals("`a``b`", SqlFormat.MYSQL.createStatementBuilder().quoteIdentifier("a`b"));
        assertEquals("\"a\"\"b\"", SqlFormat.POSTGRE.createStatementBuilder().quoteIdentifier("a\"b"));
        assertEquals("[a]]b]", SqlFormat.MSSQL.createStatementBuilder().quoteIdentifier("a]b"));
    }
}
