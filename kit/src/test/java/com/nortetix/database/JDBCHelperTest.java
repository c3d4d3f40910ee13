/*
 * Runs JDBCHelper against an in-memory H2 database, with a person table created before each test
 * and the connection closed after it. The tests cover inserts that return generated keys, CSV and
 * ASCII output of query rows, and skipped parameters. They also cover single-value queries that
 * tell a null apart from no row, how driver errors are wrapped, a prepared-statement cache, and
 * giving connections back to a pool when preparing fails.
 */
package com.nortetix.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JDBCHelperTest {
	private static final String INSERT = "INSERT INTO person (name, age) VALUES (?, ?)";
	private Connection connection;
	private JDBCHelper helper;

	@BeforeEach
	void createTable() throws SQLException {
		// The unnamed mem URL gives this connection its own private database, so rows never carry
		// over from one test to the next.
		connection = DriverManager.getConnection("jdbc:h2:mem:");
		helper = new JDBCHelper(connection);
		helper.executeUpdate("CREATE TABLE person (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(40), age INT)");
	}

	@AfterEach
	void closeConnection() throws SQLException {
		connection.close();
	}

	@Test
	void insertsAndReadsRowsAsCsv() throws Exception {
		// The 1 is the first row's generated id, read by IntegerRowHandler. The quotes inside the
		// name exercise CSV escaping below.
		assertEquals(1, helper.executeUpdateWithGeneratedKeys(new JDBCHelper.IntegerRowHandler(), INSERT, "Ann \"A\"", 31));
		helper.executeUpdate(INSERT, "Bob", null);
		JDBCHelper.QueryData data = helper.executeQueryRows("SELECT name, age FROM person ORDER BY id");
		// Every CSV field is quoted, and column names come as H2 reports them, in upper case. An
		// inner quote is doubled, and a null age becomes an empty quoted field.
		assertEquals("\"NAME\",\"AGE\"\n\"Ann \"\"A\"\"\",\"31\"\n\"Bob\",\"\"\n", data.getCSV());
		assertEquals(31, helper.executeQuerySingleInt("SELECT age FROM person WHERE name = ?", "Ann \"A\""));
	}

	@Test
	void ignoredParamsAreSkippedAndNullRowsDropped() throws SQLException {
		// IGNORED_PARAM fills no placeholder, so 40 is bound to age.
		helper.executeUpdate(INSERT, "Cy", JDBCHelper.IGNORED_PARAM, 40);
		helper.executeUpdate(INSERT, "Di", 20);
		// Rows for which the handler returns null are left out of the list, so Di, aged 20, is
		// dropped. A query that matches no row gives an empty list.
		List<String> adults = helper.executeQuery(row -> row.getInt(2) >= 21 ? row.getString(1) : null,
			"SELECT name, age FROM person ORDER BY id");
		assertEquals(List.of("Cy"), adults);
		assertTrue(helper.executeQuery(row -> row.getString(1), "SELECT name FROM person WHERE age > ?", 99).isEmpty());
	}

	@Test
	void noRowOrNullIsToldApartFromAValue() throws SQLException {
		helper.executeUpdate(INSERT, "Ed", null);
		// For a null column, the Nullable variant returns null while the int variant fails, and it
		// also fails when no row matches. For the string query, a missing row gives null.
		assertNull(helper.executeQuerySingleIntNullable("SELECT age FROM person WHERE name = ?", "Ed"));
		assertThrows(IllegalArgumentException.class, () -> helper.executeQuerySingleInt("SELECT age FROM person WHERE name = ?", "Ed"));
		assertThrows(IllegalArgumentException.class, () -> helper.executeQuerySingleInt("SELECT age FROM person WHERE name = ?", "Fay"));
		assertNull(helper.executeQuerySingleString("SELECT name FROM person WHERE name = ?", "Fay"));
		// An empty result still prints a framed header row and a closing border, and the expected
		// header cell is blank.
		assertEquals("+---+\n|   |\n+---+\n+---+", helper.executeQueryRows("SELECT name FROM person WHERE name = ?", "Fay").toAscii());
	}

	@Test
	void aFailedUpdateKeepsTheDriversStateAndTheConnectionOpen() throws SQLException {
		String insertWithId = "INSERT INTO person (id, name) VALUES (?, ?)";
		helper.executeUpdate(insertWithId, 1, "Gus");
		// A duplicate id makes the insert fail. The thrown exception is expected to copy the SQL
		// state and error code of its cause and to include the statement text. The table still
		// holds one row afterwards.
		SQLException e = assertThrows(SQLException.class, () -> helper.executeUpdate(insertWithId, 1, "Hal"));
		assertNotNull(e.getSQLState());
		assertEquals(((SQLException) e.getCause()).getSQLState(), e.getSQLState());
		assertEquals(((SQLException) e.getCause()).getErrorCode(), e.getErrorCode());
		assertTrue(e.getMessage().contains(insertWithId));
		assertEquals(1, helper.executeQuerySingleInt("SELECT COUNT(*) FROM person"));
		// QueryData rejects a row whose width differs from the number of column names.
		assertThrows(IllegalArgumentException.class,
			() -> new JDBCHelper.QueryData(new String[] {"A", "B"}, List.of(List.of((Object) 1))));
		// With a statement cache in place, a call with one parameter too many fails. The next call
		// with the same SQL and the right parameters is still expected to insert its row.
		helper.withPreparedStatementCache(new HashMap<>());
		assertThrows(SQLException.class, () -> helper.executeUpdate(insertWithId, 2, "Hal", 3));
		assertEquals(1, helper.executeUpdate(insertWithId, 2, "Hal"));
	}

	@Test
	void aStatementThatFailsToPrepareReturnsItsConnection() {
		// All four calls fail against a missing table. An active count of 0 afterwards shows that
		// each path handed its pooled connection back.
		JdbcConnectionPool pool = JdbcConnectionPool.create("jdbc:h2:mem:", "", "");
		JDBCHelper pooled = new JDBCHelper(pool);
		assertThrows(SQLException.class, () -> pooled.executeUpdate("DELETE FROM nothing"));
		assertThrows(SQLException.class, () -> pooled.executeUpdateWithGeneratedKeys(new JDBCHelper.IntegerRowHandler(), "DELETE FROM nothing"));
		assertThrows(SQLException.class, () -> pooled.executeQuery(row -> 1, "SELECT * FROM nothing"));
		assertThrows(SQLException.class, () -> pooled.executeQuerySingleInt("SELECT * FROM nothing"));
		assertEquals(0, pool.getActiveConnections());
		pool.dispose();
	}
}
