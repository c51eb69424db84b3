package com.wellerix.db.migration.dao;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * common methods that uses resultsets
 */
public class PgDao extends GenericDao {
  /**
   * constructor
   * 
   * @param pgConn
   * @throws SQLException
   */
  public PgDao(Connection pgConn) throws SQLException {
    super(pgConn);
  }
}
