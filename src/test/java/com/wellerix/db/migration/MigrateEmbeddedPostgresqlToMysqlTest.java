/*
 * Runs the PostgreSQL-to-MySQL migration against the live test databases, which each test first
 * empties. Tables are created on both servers, the migration is run, and rows are read back
 * through TestDatabases.rows, whose rendering lets values of different column types compare as
 * equal. Other tests check that an unmapped column type stops the run and check the insert
 * statement that is built.
 */
package com.wellerix.db.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.db.migration.dao.MysqlDao;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class MigrateEmbeddedPostgresqlToMysqlTest {
  @Before
  public void emptyDatabases() throws Exception {
    TestDatabases.recreate();
  }

  @Test
  public void copiesEveryTableWithItsValues() throws Exception {
    // Each nullable column is null in a different row: n at g = 7 (21), note at g = 5, flag on
    // every multiple of 3, and data at g = 4. active is true for even g, false only at g = 9, and
    // null for every other odd g.
    TestDatabases.run(TestDatabases.pg(),
        "create table hosts (id bigint, n integer, name varchar(40), note text, active boolean,"
            + " flag smallint, data bytea)",
        "insert into hosts select g, nullif(g * 3, 21), 'host' || g, nullif('note ' || g,"
            + " 'note 5'), nullif(g % 2 = 0, g = 9), nullif(g % 3, 0), case when g = 4 then"
            + " null else int4send(g) end from generate_series(1, 250) g",
        "create table roles (id integer, name text)",
        "insert into roles values (1, 'admin'), (2, null)");
    // The target tables are named in upper case, which is the name the migration's insert
    // statements use.
    TestDatabases.run(TestDatabases.mysql(),
        "create table HOSTS (id bigint, n int, name varchar(40), note text, active bit(1),"
            + " flag smallint, data blob)",
        "create table ROLES (id int, name text)");

    MigrateEmbeddedPostgresqlToMysql.main(new String[] {
        TestDatabases.PG_URL + TestDatabases.DB, TestDatabases.PG_USER,
        TestDatabases.PG_PASSWORD, TestDatabases.MYSQL_URL });

    String hosts = "select id, n, name, note, active, flag, data from %s order by id";
    List<String> copied = TestDatabases.rows(TestDatabases.mysql(), String.format(hosts, "HOSTS"));
    assertEquals(250, copied.size());
    // Both sides are read with the same query and rendering, so bit(1) and blob values compare
    // with their boolean and bytea sources.
    assertEquals(TestDatabases.rows(TestDatabases.pg(), String.format(hosts, "hosts")), copied);
    assertEquals(TestDatabases.rows(TestDatabases.pg(), "select * from roles order by id"),
        TestDatabases.rows(TestDatabases.mysql(), "select * from ROLES order by id"));
  }

  @Test
  public void unmappedColumnTypeAbortsTheMigration() throws Exception {
    TestDatabases.run(TestDatabases.pg(), "create table events (id integer, at timestamp)",
        "insert into events values (1, now())");
    TestDatabases.run(TestDatabases.mysql(), "create table EVENTS (id int, at datetime)");
    // The capture starts before the run so that the conversion error is recorded.
    StringWriter log = TestDatabases.captureLog();

    try {
      new MigrateEmbeddedPostgresqlToMysql().runMigration(TestDatabases.PG_URL
          + TestDatabases.DB, TestDatabases.PG_USER, TestDatabases.PG_PASSWORD,
          TestDatabases.MYSQL_URL);
      fail("a timestamp column has no conversion");
    } catch (UnsupportedOperationException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("timestamp"));
    }
    assertTrue(log.toString(), log.toString().contains("Unsupported data type conversion"));
  }

  @Test
  public void insertQueryListsColumnsAndParametersInOrder() throws Exception {
    try (Connection pg = TestDatabases.pg(); Statement st = pg.createStatement();
        ResultSet rs = st.executeQuery("select 1 as id, 'x' as name, true as up")) {
      // Expected: the table name in upper case, the columns in result-set order, and one
      // placeholder per column.
      assertEquals("insert into HOSTS (id,name,up) values (?,?,?)",
          MysqlDao.buildInsertQuery("hosts", rs.getMetaData()));
    }
  }
}
