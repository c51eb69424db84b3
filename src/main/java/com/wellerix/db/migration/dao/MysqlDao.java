/*
 * Writes PostgreSQL rows into a MySQL table. buildInsertQuery turns the source result set's column
 * list into a parameterized insert. insertRecords turns off MySQL foreign-key checks, then locks
 * the target and disables its keys. It copies each source row into that statement column by column
 * through setPreparedStmt, sends the rows in batches, and then restores the settings. Columns are
 * matched by position, so the source and target must list the same columns in the same order.
 */
package com.wellerix.db.migration.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Uses the connection inherited from GenericDao, so every statement in this class runs against
 * MySQL.
 */
public class MysqlDao extends GenericDao {
  private static final Logger LOGGER = Logger.getLogger(MysqlDao.class);

  /**
   * MysqlDao constructor
   * 
   * @param mysqlConn
   */
  public MysqlDao(Connection mysqlConn) {
    super(mysqlConn);
  }

  /**
   * get table metadata and add insert records at batch size of 100
   * 
   * @param tableName
   * @param pgRs
   * @param mysqlInsertSql
   * @throws SQLException
   */
  @SuppressWarnings("resource")
  public void insertRecords(String tableName, ResultSet pgRs,
      String mysqlInsertSql) throws SQLException {
    // CHECKSTYLE:OFF
    try (Statement mysqlMetaStmt = conn.createStatement();
        ResultSet mysqlMetaRs = mysqlMetaStmt.executeQuery("select * from "
            + tableName);
        Statement mysqlStmt = conn.createStatement();
        PreparedStatement preparedStmt = conn
            .prepareStatement(mysqlInsertSql)) {

      // datatype conversion check
      ResultSetMetaData mysqlRsmd = mysqlMetaRs.getMetaData();
      // The target's metadata, read from a select on the table, serves only the debug output and
      // the error text; values are converted by their source type alone.
      ResultSetMetaData pgRsmd = pgRs.getMetaData();

      // turn off foreign key checking for time being
      mysqlStmt.execute("SET FOREIGN_KEY_CHECKS=0");
      // The write lock belongs to this session and lasts until UNLOCK TABLES below, so the inserts
      // must use this same connection.
      mysqlStmt.execute("LOCK TABLES `" + tableName + "` WRITE");
      // Index maintenance is deferred while the rows load and is rebuilt by ENABLE KEYS
      // afterwards.
      mysqlStmt.execute("ALTER TABLE `" + tableName + "` DISABLE KEYS");

      // iterate through pg result set
      int rows = 0;
      while (pgRs.next()) {
        for (int i = 1; i <= pgRsmd.getColumnCount(); i++) {
          // Type pairs are logged only while the first row is processed, since they are the same
          // for every row.
          if (rows < 1) {
            LOGGER.debug("type conversion: " + pgRsmd.getColumnName(i) + ", "
                + pgRsmd.getColumnTypeName(i) + ", " + pgRsmd.getColumnType(i)
                + " vs " + mysqlRsmd.getColumnName(i) + ", "
                + mysqlRsmd.getColumnTypeName(i) + ", "
                + mysqlRsmd.getColumnType(i));
          }

          // CHECKSTYLE:OFF
          try {
            // A column type outside the handled set throws UnsupportedOperationException, which is
            // logged and rethrown and ends the copy of the whole table.
            setPreparedStmt(pgRsmd, pgRs, preparedStmt, i, mysqlRsmd);
            // CHECKSTYLE:ON
          } catch (UnsupportedOperationException uoe) {
            LOGGER.error("Unsupported data type conversion: "
                + uoe.getMessage());
            throw uoe;
          }
        }

        // CHECKSTYLE:OFF
        preparedStmt.addBatch();
        // rows counts from 0 and only increments after this check, so a batch is sent after the
        // 1st row, the 101st, the 201st and so on; e.g. 250 rows flush at rows 0, 100 and 200, and
        // the final executeBatch sends the remaining 49.
        if (rows % 100 == 0) {
          LOGGER.debug(tableName + ": inserting row " + rows);
          preparedStmt.executeBatch();
        }
        // CHECKSTYLE:ON

        rows++;
      }

      // Sends the rows added since the last flush; when the source is empty, no row was ever
      // added.
      preparedStmt.executeBatch();

      // re-enable index
      mysqlStmt.execute("ALTER TABLE `" + tableName + "` ENABLE KEYS");
      mysqlStmt.execute("UNLOCK TABLES");
      // turn on foreign key checking
      mysqlStmt.execute("SET FOREIGN_KEY_CHECKS=1");

      // rows equals the number of source rows read.
      LOGGER.info("SUCCESS: " + tableName + " total insert of " + rows
          + " records");
    }
    // CHECKSTYLE:ON
  }

  /**
   * type conversion for each row of pg to mysql
   * 
   * @param pgRsmd
   * @param pgRs
   * @param preparedStmt
   * @param colNum
   * @param mysqlRsmd
   * @throws SQLException
   */
  private void setPreparedStmt(ResultSetMetaData pgRsmd, ResultSet pgRs,
      PreparedStatement preparedStmt, int colNum, ResultSetMetaData mysqlRsmd)
      throws SQLException {
    // Dispatch is on the PostgreSQL JDBC type alone; six types are handled: BIT, SMALLINT,
    // INTEGER, BIGINT, VARCHAR and BINARY.
    switch (pgRsmd.getColumnType(colNum)) {
    case Types.BIT:
      // The primitive getters return false or 0 for SQL NULL, so wasNull is checked after each
      // read and a real NULL is written instead.
      boolean valBit = pgRs.getBoolean(colNum);
      if (pgRs.wasNull()) {
        preparedStmt.setNull(colNum, Types.NULL);
      } else {
        preparedStmt.setBoolean(colNum, valBit);
      }
      break;
    case Types.SMALLINT:
      short valS = pgRs.getShort(colNum);
      if (pgRs.wasNull()) {
        preparedStmt.setNull(colNum, Types.NULL);
      } else {
        preparedStmt.setShort(colNum, valS);
      }
      break;
    case Types.INTEGER:
      int valI = pgRs.getInt(colNum);
      if (pgRs.wasNull()) {
        preparedStmt.setNull(colNum, Types.NULL);
      } else {
        preparedStmt.setInt(colNum, valI);
      }
      break;
    case Types.BIGINT:
      long valL = pgRs.getLong(colNum);
      if (pgRs.wasNull()) {
        preparedStmt.setNull(colNum, Types.NULL);
      } else {
        preparedStmt.setLong(colNum, valL);
      }
      break;
    case Types.VARCHAR:
      String valStr = pgRs.getString(colNum);
      if (pgRs.wasNull()) {
        preparedStmt.setNull(colNum, Types.NULL);
      } else {
        preparedStmt.setString(colNum, valStr);
      }
      break;
    // binary JDBC type
    case Types.BINARY:
      byte[] valByteArr = pgRs.getBytes(colNum);
      if (pgRs.wasNull()) {
        preparedStmt.setNull(colNum, Types.NULL);
      } else {
        preparedStmt.setBytes(colNum, valByteArr);
      }
      break;
    // Any other source type, such as a timestamp column, stops the copy; the message gives the
    // name, type name and type code of the column on both sides.
    default:
      throw new UnsupportedOperationException("unsupported type: "
          + pgRsmd.getColumnName(colNum) + ", "
          + pgRsmd.getColumnTypeName(colNum) + ", "
          + pgRsmd.getColumnType(colNum) + " vs "
          + mysqlRsmd.getColumnName(colNum) + ", "
          + mysqlRsmd.getColumnTypeName(colNum) + ", "
          + mysqlRsmd.getColumnType(colNum));
    }
  }

  /**
   * parameterized insert query string for the given table
   * 
   * @param pgTableName
   * @param pgSelectRsmd
   * @return
   * @throws SQLException
   */
  public static String buildInsertQuery(String pgTableName,
      ResultSetMetaData pgSelectRsmd) throws SQLException {
    // The table name is uppercased to match the name insertRecords writes to; the column names are
    // taken unchanged and unquoted from the source metadata.
    StringBuilder sb = new StringBuilder().append("insert into ")
        .append(pgTableName.toUpperCase()).append(" (");
    StringBuilder sbParams = new StringBuilder().append("(");
    // CHECKSTYLE:OFF
    try {
      for (int i = 1; i <= pgSelectRsmd.getColumnCount(); i++) {
        // A comma goes before every column but the first, e.g. columns id and name on table users
        // give "insert into USERS (id,name) values (?,?)".
        if (i > 1) {
          sb.append(",");
          sbParams.append(",");
        }
        sb.append(pgSelectRsmd.getColumnName(i));
        sbParams.append("?");
      }
    } catch (SQLException e) {
      // Logs the partial column list and placeholder list built so far, then rethrows.
      LOGGER.error("Excepting building insert query on " + pgTableName
          + ". debug strings " + "\"" + sb.toString() + "\" and \""
          + sbParams.toString() + "\". Exception: " + e.getMessage());
      throw e;
    }
    // CHECKSTYLE:ON

    sb.append(") values ").append(sbParams).append(")");

    return sb.toString();
  }
}
