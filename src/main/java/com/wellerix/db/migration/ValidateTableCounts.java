/*
 * Checks a finished migration by comparing row counts table by table. validate opens the same pair
 * of connections as the migration tool and lists the tables of the PostgreSQL "public" schema. It
 * counts rows on each side with select count(1) and logs one line per table: at error level on a
 * mismatch, otherwise at info level. A mismatch is neither returned nor thrown, so the results
 * appear only in the log.
 */
package com.wellerix.db.migration;

import com.wellerix.db.migration.dao.MysqlDao;
import com.wellerix.db.migration.dao.PgDao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class ValidateTableCounts {
  private static final Logger LOGGER = Logger
      .getLogger(ValidateTableCounts.class);
  /**
   * Column width that table names are padded to, so the count text lines up across log lines.
   */
  private static final int PAD = 32;

  /**
   * print help message for this command
   */
  public void printUsage() {
    System.out.println("Usage: "
        + getClass().getName()
        + " jdbc:postgresql://hostname:7432/scm <scm_user> <scm_password> "
        + "jdbc:mysql://hostname/scm?user=scm&password=scm");
    System.out
        .println("Classpath requirements include mysql jdbc jar and postgresql jdbc jar.");
    System.out
        .println("\t example: "
                + "-cp mysql-connector-java-5.1.36-bin.jar:postgresql-8.4-703.jdbc4.jar");
    System.out.println("");
    System.out.println("");
  }

  /**
   * compare table record counts between pg and mysql
   */
  @SuppressWarnings("resource")
  public void validate(String pgConnString, String pgUser, String pgPwd,
      String mysqlConnString) throws SQLException, ClassNotFoundException {
    // establish connection
    // CHECKSTYLE:OFF
    try (Connection pgConn = ConnectionFactory.getConn(MigrateCommon.Driver.PG, pgConnString,
        pgUser, pgPwd);
        Connection mysqlConn = ConnectionFactory.getConn(MigrateCommon.Driver.MYSQL,
            mysqlConnString);) {
      // CHECKSTYLE:ON

      LOGGER.info("postgresql connection established");
      LOGGER.info("mysql connection established");

      // dao's
      PgDao pgDao = new PgDao(pgConn);
      MysqlDao mysqlDao = new MysqlDao(mysqlConn);

      // iterate and compare record counts
      List<String> allTables = pgDao.getAllTables();
      for (String tableName : allTables) {
        long pgRecords = pgDao.getTableRecordCount(tableName);
        // The MySQL count uses the uppercased name, which is the name the migration inserted into.
        long mysqlRecords = mysqlDao.getTableRecordCount(tableName
            .toUpperCase());
        // For a 10-character name this builds "%22s" (32 - 10), i.e. 22 spaces; a name of 32 or
        // more characters gets "%1s", a single space.
        String padding = ((PAD - tableName.length()) > 0) ? "%"
            + (PAD - tableName.length()) + "s" : "%1s";
        String result = String.format(padding, "");
        // The counts must be exactly equal; a difference in either direction is reported.
        if (pgRecords != mysqlRecords) {
          result += "postgresql[ " + pgRecords + " ] doesn't match mysql[ "
              + mysqlRecords + " ]";
          LOGGER.error("Count mismatch on table: " + tableName + ", " + result);
        } else {
          result += "postgresql[ " + pgRecords + " ] matches mysql[ "
              + mysqlRecords + " ]";
          LOGGER.info("table: " + tableName + ", " + result);
        }
      }
    }
  }

  public static void main(String[] args) throws SQLException,
      ClassNotFoundException {
    ValidateTableCounts migrationCheck = new ValidateTableCounts();
    // Takes the same four arguments, in the same order, as the migration command.
    if (args.length != 4) {
      migrationCheck.printUsage();
    } else {
      migrationCheck.validate(args[0], args[1], args[2], args[3]);
    }

  }
}
