package com.wellerix.db.migration;

/**
 * Settings shared by the migration commands.
 */
public class MigrateCommon {
  /**
   * JDBC drivers, each loaded by its class name before connecting.
   */
  public enum Driver {
    PG("org.postgresql.Driver"), MYSQL("com.mysql.jdbc.Driver");

    private final String name;

    Driver(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }
}
