/*
 * Command-line tool that copies every table in the PostgreSQL "public" schema into MySQL. main
 * checks for exactly four arguments, logs them with the passwords hidden, and calls runMigration.
 * runMigration opens both connections, wraps them in DAOs and hands each source table name to
 * MigrationDao.migrateData, one table at a time. Both connections are closed when runMigration
 * returns or fails.
 */
package com.wellerix.db.migration;

import com.wellerix.db.migration.dao.MigrationDao;
import com.wellerix.db.migration.dao.MysqlDao;
import com.wellerix.db.migration.dao.PgDao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class MigrateEmbeddedPostgresqlToMysql {
  private static final Logger LOGGER = Logger
      .getLogger(MigrateEmbeddedPostgresqlToMysql.class);
  
  /**
   * print help message for this command
   */
  public void printUsage() {
    // Printed instead of running when the argument count is not exactly four; the MySQL URL
    // carries its own user and password.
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
    System.out.println("=== db migration steps ===");
    System.out
        .println("1. evaluates connection to postgresql and mysql.");
    System.out.println("2. iterates through list of source tables.");
    System.out.println("3. iterates through each row of source.");
    System.out.println("4. inserts records at batch of 100 into mysql.");
    System.out.println("");
  }

  /**
   * migrate pg to mysql
   */
  public void runMigration(String pgConnString, String pgUser, String pgPwd,
      String mysqlConnString) throws SQLException, ClassNotFoundException {
    // establish connection
    // CHECKSTYLE:OFF
    try (Connection pgConn = ConnectionFactory.getConn(MigrateCommon.Driver.PG,
        pgConnString, pgUser, pgPwd);
        Connection mysqlConn = ConnectionFactory.getConn(MigrateCommon.Driver.MYSQL,
            mysqlConnString);) {
      LOGGER.info("postgresql connection established");
      LOGGER.info("mysql connection established");

      // dao's
      PgDao pgDao = new PgDao(pgConn);
      MysqlDao mysqlDao = new MysqlDao(mysqlConn);

      // iterate and migrate data
      MigrationDao migrationDao = new MigrationDao(pgDao, mysqlDao);
      // Table names come from the PostgreSQL metadata for schema "public"; MigrationDao uppercases
      // each one to name the MySQL target.
      List<String> pgAllTables = pgDao.getAllTables();
      for (String pgTableName : pgAllTables) {
        // Tables are processed in the order the metadata returns them; an exception on one table
        // ends the loop, so the tables after it are not migrated.
        migrationDao.migrateData(pgTableName);
      }
      // CHECKSTYLE:ON
    }
  }

  public static void main(String[] args) throws SQLException, ClassNotFoundException {
    try {
      MigrateEmbeddedPostgresqlToMysql migration = new MigrateEmbeddedPostgresqlToMysql();

      // Argument order: PostgreSQL URL, PostgreSQL user, PostgreSQL password, then the MySQL URL
      // with its credentials.
      if (args.length != 4) {
        migration.printUsage();
      } else {
        LOGGER.info("jdbc postgresql: " + args[0]);
        LOGGER.info("jdbc postgresql user: " + args[1]);
        // not printing pwds in plain text
        LOGGER.info("jdbc postgresql pwd: ********");
        // The MySQL password sits inside the URL, so the URL itself is masked before it is logged.
        LOGGER.info("jdbc mysql: " + ConnectionFactory.hidePassword(args[3]));

        migration.runMigration(args[0], args[1], args[2], args[3]);
      }

    } catch (Exception e) {
      LOGGER.error("Exception: " + e.getMessage());
      // Rethrowing after logging lets the process end with the original exception; the declared
      // throws clause is enough because the try block only throws SQLException,
      // ClassNotFoundException or unchecked exceptions.
      throw e;
    }
  }

}
