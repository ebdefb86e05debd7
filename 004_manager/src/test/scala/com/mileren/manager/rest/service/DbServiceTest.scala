/*
 * Tests DbService against an in-memory HSQLDB database that the companion object fills once.
 * ORDER_ITEMS has one row, an extra index and a one-column key; STOCK has no rows, a UID column
 * and a two-column key. The tests check the table descriptions, each way of loading the driver,
 * and how connect failures are reported.
 */
package com.mileren.manager.rest.service

import java.io.FileInputStream
import java.nio.file.Files
import java.sql.DriverManager

import com.mileren.manager.rest.resources.simple.SimpleResourceManager
import org.junit.Assert._
import org.junit.{BeforeClass, Test}
import org.ralrario.admin.internal.admin.DefaultAdmin

object DbServiceTest {
  val url = "jdbc:hsqldb:mem:shop"

  @BeforeClass
  def createTables(): Unit = {
    val connection = DriverManager.getConnection(url, "SA", "")
    val statement = connection.createStatement()
    statement.execute("CREATE TABLE ORDER_ITEMS (ITEM_ID INTEGER PRIMARY KEY, ORDER_ID BIGINT, NAME VARCHAR(20), PRICE DOUBLE)")
    statement.execute("CREATE INDEX BY_ORDER ON ORDER_ITEMS (ORDER_ID)")
    // PRICE is NULL, so its sample value is expected to be absent.
    statement.execute("INSERT INTO ORDER_ITEMS VALUES (1, 100, 'pen', NULL)")
    statement.execute("CREATE TABLE STOCK (SHOP_ID INTEGER, ITEM_ID INTEGER, UID VARCHAR(36), PRIMARY KEY (SHOP_ID, ITEM_ID))")
    connection.close()
  }
}

class DbServiceTest {
  private val resources = new SimpleResourceManager(Files.createTempDirectory("resources").toFile, Files.createTempDirectory("spark").toFile)
  private val dbService = new DbService()(new DefaultAdmin(false, false), resources)

  /**
   * Every call uses the HSQLDB driver class and user SA; only the driver source, URL and password
   * change.
   */
  private def metadata(driverJar: Option[String] = None, resource: Option[String] = None, maven: Option[(String, String, String)] = None,
                       url: String = DbServiceTest.url, password: String = "") =
    dbService.getDbMetadata("org.hsqldb.jdbc.JDBCDriver", url, driverJar, resource,
      maven.map(_._1), maven.map(_._2), maven.map(_._3), Some("SA"), Some(password))

  @Test
  def readsTablesColumnsSampleRowsKeysAndIndexes(): Unit = {
    val data = metadata()
    assertTrue(data.isLocalManager)
    val items = data.dbTableInfo.find(_.name == "ORDER_ITEMS").get
    assertEquals("OrderItems", items.suggestedClassName)
    assertEquals(Some("PUBLIC"), items.schema)
    assertEquals(List(("ITEM_ID", "itemId", "INTEGER", Some("1")), ("ORDER_ID", "orderId", "BIGINT", Some("100")),
      ("NAME", "name", "VARCHAR", Some("pen")), ("PRICE", "price", "DOUBLE", None)),
      items.columns.map(c => (c.name, c.suggestedFieldName, c.dbType, c.sampleValue)))
    assertEquals(Some(List("ITEM_ID")), items.primaryKeys)
    val byOrder = items.indexes.get.find(_.name == "BY_ORDER").get
    assertEquals(List("ORDER_ID"), byOrder.columns)
    assertEquals("ORDERED", byOrder.orderType)
    assertFalse(items.isUIDColumnExist)

    val stock = data.dbTableInfo.find(_.name == "STOCK").get
    assertEquals(Some(List("SHOP_ID", "ITEM_ID")), stock.primaryKeys)
    assertTrue(stock.isUIDColumnExist)
    // STOCK has no rows, so none of its columns has a sample.
    assertTrue(stock.columns.forall(_.sampleValue.isEmpty))
  }

  @Test
  def loadsTheDriverFromAJarAnUploadedResourceOrMavenCoordinates(): Unit = {
    // The jar that holds the HSQLDB driver on the test class path serves all three sources; 2 is
    // the number of tables.
    val jar = classOf[org.hsqldb.jdbc.JDBCDriver].getProtectionDomain.getCodeSource.getLocation.getPath
    assertEquals(2, metadata(driverJar = Some(jar)).dbTableInfo.size)
    resources.addDeploymentResource("hsqldb.jar", new FileInputStream(jar)).get
    assertEquals(2, metadata(resource = Some("hsqldb.jar")).dbTableInfo.size)
    // The version is taken from the loaded HSQLDB so that the Maven jar matches it; it is
    // downloaded only when the local repository lacks it.
    val version = org.hsqldb.persist.HsqlDatabaseProperties.THIS_VERSION
    assertEquals(2, metadata(maven = Some(("org.hsqldb", "hsqldb", version))).dbTableInfo.size)
  }

  @Test
  def wrongCredentialsAndUnknownUrlsAreReported(): Unit = {
    try {
      // A wrong password is expected to fail with an SQLState of class 28.
      metadata(password = "wrong")
      fail()
    } catch {
      case e: InvalidUsernameOrPassword => assertTrue(e.getMessage, e.getMessage.nonEmpty)
    }
    try {
      // The HSQLDB driver returns null for a postgresql URL, and the null-connection check reports
      // it.
      metadata(url = "jdbc:postgresql://localhost/shop")
      fail()
    } catch {
      case e: InvalidDatabaseQueryString => assertTrue(e.getMessage, e.getMessage.contains("does not accept the URL"))
    }
  }
}
