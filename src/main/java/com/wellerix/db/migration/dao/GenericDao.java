package com.wellerix.db.migration.dao;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * common methods that uses resultsets
 */
public class GenericDao {
  protected Connection conn;

  /**
   * constructor
   * 
   * @param conn
   */
  public GenericDao(Connection conn) {
    this.conn = conn;
  }

  /**
   * getConnection
   * 
   * @return
   */
  public Connection getConnection() {
    return this.conn;
  }

  /**
   * use resultset
   * 
   * @param tableName
   * @return
   * @throws SQLException
   */
  @SuppressWarnings("resource")
  public long getTableRecordCount(String tableName) throws SQLException {
    // Stays 0 if the count query returns no row.
    long rows = 0;
    // CHECKSTYLE:OFF
    try (Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery("select count(1) from " + tableName);) {
      // CHECKSTYLE:ON
      if (rs.next()) {
        rows = rs.getLong(1);
      }
    }
    return rows;
  }

  /**
   * use resultset
   * 
   * @return
   * @throws SQLException
   */
  @SuppressWarnings("resource")
  public List<String> getAllTables() throws SQLException {
    // Lists base tables only (type "TABLE") in the "public" schema; views are excluded.
    List<String> tables = new ArrayList<String>();
    DatabaseMetaData md = conn.getMetaData();

    try (ResultSet pgShowTablesRs = md.getTables(null, "public", "%",
        new String[] { "TABLE" });) {

      // iterate through result set and add to list
      while (pgShowTablesRs.next()) {
        // Column 3 of DatabaseMetaData.getTables is TABLE_NAME.
        tables.add(pgShowTablesRs.getString(3));
      }
    }

    return tables;
  }
}
