package com.wellerix.db.migration.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Streams one postgresql table into mysql through MysqlDao.
 */
public class MigrationDao {
  private static final Logger LOGGER = Logger.getLogger(MigrationDao.class);
  private MysqlDao mysqlDao;
  private PgDao pgDao;

  /**
   * constructor
   * 
   * @param pgDao
   * @param mysqlDao
   */
  public MigrationDao(PgDao pgDao, MysqlDao mysqlDao) {
    this.mysqlDao = mysqlDao;
    this.pgDao = pgDao;
  }

  /**
   * retrieve rs for this table and migrate data to mysql
   * 
   * @param pgTableName
   * @throws SQLException
   */
  @SuppressWarnings("resource")
  public void migrateData(String pgTableName) throws SQLException {
    // setup statement with pg
    String pgQuery = "select * from " + pgTableName;
    Connection pgConn = pgDao.getConnection();
    LOGGER.info("setting autocommit: false");
    // The PostgreSQL driver only fetches in fetch-size chunks with autocommit off; otherwise it
    // reads the whole table into memory.
    pgConn.setAutoCommit(false);

    // read in data as cursor
    // CHECKSTYLE:OFF
    try (Statement pgSelectSt = pgConn.createStatement();) {
      // Rows arrive 100 at a time, matching the insert batch size.
      pgSelectSt.setFetchSize(100);
      LOGGER.info("running query: " + pgQuery);
      try (ResultSet pgSelectRs = pgSelectSt.executeQuery(pgQuery);) {
        // setup insert into
        String mysqlInsertQuery = MysqlDao.buildInsertQuery(pgTableName,
            pgSelectRs.getMetaData());
        LOGGER.info("processing: " + mysqlInsertQuery);
        // insert query
        mysqlDao.insertRecords(pgTableName.toUpperCase(), pgSelectRs,
            mysqlInsertQuery);
      }
      pgSelectSt.setFetchSize(0);
    }
    // CHECKSTYLE:ON

    LOGGER.info("setting autocommit: true");
    // Restores autocommit only after a successful copy.
    pgConn.setAutoCommit(true);
  }
}
