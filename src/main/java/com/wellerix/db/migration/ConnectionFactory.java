/*
 * Opens JDBC connections for the migration tools: each getConn loads the driver class named by the
 * MigrateCommon.Driver value, then asks DriverManager for a connection, and logs and rethrows any
 * failure so callers see the original exception. One overload takes a separate user and password.
 * The other expects the credentials inside the connection string and masks the password in its log
 * messages through hidePassword, which the command-line entry points also use when they log URLs.
 */
package com.wellerix.db.migration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ConnectionFactory {
  private static final Logger LOGGER = Logger
      .getLogger(ConnectionFactory.class);
    
  /**
   * open a connection with explicit user / pwd
   */
  public static Connection getConn(MigrateCommon.Driver driver, String connString, String usr,
      String pwd) throws ClassNotFoundException, SQLException {
    
    Connection conn = null;
    
    // CHECKSTYLE:OFF
    try {
      // Loading the class by name lets a driver that registers itself in a static initializer
      // become visible to DriverManager; a missing driver jar shows up here as
      // ClassNotFoundException.
      Class.forName(driver.getName());
    } catch (ClassNotFoundException e) {
      LOGGER
          .error("Exception connecting to ["
              + connString
              + "]. "
              + "Driver not found: "
              + driver.getName()
              + ". "
              + e.getMessage());
      throw e;
    }

    try {
      conn = DriverManager.getConnection(connString, usr, pwd);
      // CHECKSTYLE:ON
    } catch (SQLException e) {
      LOGGER.error("Exception establishing connection to [" + connString
          + "]. " + e.getMessage());
      throw e;
    }

    return conn;
  }

  /**
   * overloaded method with user / pwd from connection string
   */
  public static Connection getConn(MigrateCommon.Driver driver, String connString)
      throws ClassNotFoundException, SQLException {
    
    Connection conn = null;
    
    // CHECKSTYLE:OFF
    try {
      Class.forName(driver.getName());
    } catch (ClassNotFoundException e) {
      LOGGER.error("Exception connecting to [" + hidePassword(connString) + "]. "
          + "Driver not found: " + driver.getName() + ". ");
      throw e;
    }

    try {
      conn = DriverManager.getConnection(connString);
      // CHECKSTYLE:ON
    } catch (SQLException e) {
      LOGGER.error("Exception establishing connection to [" + hidePassword(connString)
          + "]. " + e.getMessage());
      throw e;
    }

    return conn;
  }

  /**
   * connection string with the value of its password property masked, for logging
   */
  static String hidePassword(String connString) {
    // Masks from "password=" up to the next '&' or the end of the string, e.g.
    // "...?user=scm&password=scm&x=1" becomes "...?user=scm&password=********&x=1"; the match is
    // case-sensitive.
    return connString.replaceAll("password=[^&]*", "password=********");
  }
}
