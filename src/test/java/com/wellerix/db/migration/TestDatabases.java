package com.wellerix.db.migration;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

/**
 * Test helper: the database "migration_test" on the PostgreSQL and MySQL servers named by the
 * settings in the README, emptied for each test, and a capture of the log4j output.
 */
class TestDatabases {
  static final String DB = "migration_test";
  static final String PG_URL = setting("pg.url", "jdbc:postgresql://localhost:5432/");
  static final String PG_USER = setting("pg.user", "postgres");
  static final String PG_PASSWORD = setting("pg.password", "");
  static final String MYSQL_SERVER_URL = setting("mysql.url", "jdbc:mysql://localhost:3306/");
  static final String MYSQL_USER = setting("mysql.user", "root");
  static final String MYSQL_PASSWORD = setting("mysql.password", "");
  static final String MYSQL_URL = MYSQL_SERVER_URL + DB + "?user=" + MYSQL_USER + "&password="
      + MYSQL_PASSWORD;

  private static String setting(String property, String fallback) {
    String env = System.getenv(property.toUpperCase().replace('.', '_'));
    return System.getProperty(property, env != null ? env : fallback);
  }

  /** Drops and creates the test database on both servers. */
  static void recreate() throws SQLException {
    run(DriverManager.getConnection(PG_URL + "postgres", PG_USER, PG_PASSWORD),
        "drop database if exists " + DB + " with (force)", "create database " + DB);
    run(DriverManager.getConnection(MYSQL_SERVER_URL, MYSQL_USER, MYSQL_PASSWORD),
        "drop database if exists " + DB, "create database " + DB);
  }

  static Connection pg() throws SQLException {
    return DriverManager.getConnection(PG_URL + DB, PG_USER, PG_PASSWORD);
  }

  static Connection mysql() throws SQLException {
    return DriverManager.getConnection(MYSQL_URL);
  }

  /** Runs the statements, then closes the connection. */
  static void run(Connection c, String... sql) throws SQLException {
    try (Connection conn = c; Statement st = conn.createStatement()) {
      for (String s : sql) {
        st.execute(s);
      }
    }
  }

  /**
   * The rows of a query, each as its values joined by '|', booleans as 1/0 so that a bit
   * compares with its source; then closes the connection.
   */
  static List<String> rows(Connection c, String query) throws SQLException {
    List<String> rows = new ArrayList<String>();
    try (Connection conn = c; Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery(query)) {
      while (rs.next()) {
        StringBuilder row = new StringBuilder();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          Object v = rs.getObject(i);
          if (v instanceof Boolean) {
            v = (Boolean) v ? 1 : 0;
          } else if (v instanceof byte[]) {
            v = Arrays.toString((byte[]) v);
          }
          row.append(v).append('|');
        }
        rows.add(row.toString());
      }
    }
    return rows;
  }

  /** Copies what log4j logs from now on into the returned writer, in place of an earlier one. */
  static StringWriter captureLog() {
    StringWriter log = new StringWriter();
    WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
    appender.setName("capture");
    Logger.getRootLogger().removeAppender("capture");
    Logger.getRootLogger().addAppender(appender);
    return log;
  }
}
