/*
 * Checks the row-count validator and the shared connection and argument handling against the live
 * test databases. It covers per-table counts logged as matches or mismatches, connection failures
 * logged with a masked password and then rethrown, and usage text printed when the argument count
 * is wrong.
 */
package com.wellerix.db.migration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.sql.SQLException;

import org.junit.Before;
import org.junit.Test;

public class ValidateTableCountsTest {
  @Before
  public void emptyDatabases() throws Exception {
    TestDatabases.recreate();
  }

  @Test
  public void logsMatchesAndMismatches() throws Exception {
    // hosts has 2 rows on both sides and roles has 2 against 1, so one match line and one mismatch
    // line are expected.
    TestDatabases.run(TestDatabases.pg(), "create table hosts (id integer)", "insert into hosts values (1), (2)",
        "create table roles (id integer)", "insert into roles values (1), (2)");
    TestDatabases.run(TestDatabases.mysql(), "create table HOSTS (id int)", "insert into HOSTS values (1), (2)",
        "create table ROLES (id int)", "insert into ROLES values (1)");
    StringWriter log = TestDatabases.captureLog();

    ValidateTableCounts.main(new String[] {
        TestDatabases.PG_URL + TestDatabases.DB, TestDatabases.PG_USER,
        TestDatabases.PG_PASSWORD, TestDatabases.MYSQL_URL });

    String out = log.toString();
    // (?s) lets .* span the log's line breaks, and " +" allows padding between the table name and
    // the counts.
    assertTrue(out, out.matches("(?s).*table: hosts, +postgresql\\[ 2 \\] matches mysql\\[ 2 \\].*"));
    assertTrue(out, out.contains("Count mismatch on table: roles,"));
    assertTrue(out, out.contains("postgresql[ 2 ] doesn't match mysql[ 1 ]"));
  }

  @Test
  public void connectionThatFailsIsLoggedAndRethrown() throws Exception {
    StringWriter log = TestDatabases.captureLog();
    // The server is reachable but the database does not exist, so the connection fails.
    String missing = TestDatabases.PG_URL + "no_such_database";
    try {
      new ValidateTableCounts().validate(missing, TestDatabases.PG_USER,
          TestDatabases.PG_PASSWORD, TestDatabases.MYSQL_URL);
      fail("the database does not exist");
    } catch (SQLException e) {
      assertTrue(log.toString(),
          log.toString().contains("Exception establishing connection to [" + missing + "]"));
    }
    // The password is in the URL's query string, and the log must show it only as asterisks.
    String refused = TestDatabases.MYSQL_SERVER_URL + "?user=no_such_user&password=s3cret";
    try {
      MigrateEmbeddedPostgresqlToMysql.main(new String[] { TestDatabases.PG_URL + TestDatabases.DB,
          TestDatabases.PG_USER, TestDatabases.PG_PASSWORD, refused });
      fail("the user does not exist");
    } catch (SQLException e) {
      assertTrue(log.toString(), log.toString().contains("&password=********]"));
      assertFalse(log.toString(), log.toString().contains("s3cret"));
    }
  }

  @Test
  public void wrongArgumentCountPrintsUsage() throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Usage text goes to System.out, which is swapped for a buffer here and restored in finally.
    System.setOut(new PrintStream(out, true));
    try {
      // Both calls get fewer than the four arguments these commands take, and both must return
      // without throwing for the assertions below to run.
      ValidateTableCounts.main(new String[] { "a", "b", "c" });
      MigrateEmbeddedPostgresqlToMysql.main(new String[] {});
    } finally {
      System.setOut(stdout);
    }
    String text = out.toString();
    assertTrue(text, text.contains("Usage: " + ValidateTableCounts.class.getName() + " "));
    assertTrue(text,
        text.contains("Usage: " + MigrateEmbeddedPostgresqlToMysql.class.getName() + " "));
  }
}
