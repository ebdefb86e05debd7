/*
 * Connects to an outside database through a driver loaded at call time and turns each of its
 * tables into a DbTableInfo with suggested Scala-style names. getDbMetadata resolves the jar and
 * the class loader, opens one connection and hands it to tables, which calls rows, sampleRow and
 * indexes for each table. The connection is closed first and the jar's class loader after it,
 * whether the call succeeds or fails.
 */
package com.mileren.manager.rest.service

import java.io.File
import java.net.{InetAddress, URL, URLClassLoader}
import java.nio.file.{Files, Paths, StandardCopyOption}
import java.sql.{Connection, DatabaseMetaData, Driver, JDBCType, ResultSet, SQLException}
import java.util.Properties

import com.mileren.manager.rest.model.{DbConnectivityData, DbTableColumnInfo, DbTableIndexInfo, DbTableInfo}
import com.mileren.manager.rest.resources.ResourceManager
import com.mileren.start.SystemInfo
import org.ralrario.admin.internal.admin.DefaultAdmin

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer

/**
 * Reads the tables of an outside database (columns, a sample row, primary keys, indexes) through
 * its JDBC driver, to generate space types from them. The driver comes from a jar path, an
 * uploaded resource, Maven coordinates (the local Maven repository, else Maven Central), or the
 * manager's own class path, in that order.
 */
class DbService(implicit val admin: DefaultAdmin, val resourceManager: ResourceManager) {

  def getDbMetadata(driverClassName: String, dbUrl: String, driverJarFilePath: Option[String], resourceName: Option[String],
                    mavenGroupId: Option[String], mavenArtifactId: Option[String], mavenVersion: Option[String],
                    user: Option[String], password: Option[String]): DbConnectivityData = {
    // The first source that is given wins. If the resource lookup fails, Try.get throws here; if
    // it finds no file, the lookup falls through to Maven, which needs all three coordinates.
    val driverJar = driverJarFilePath.map(new File(_))
      .orElse(resourceName.flatMap(name => resourceManager.getDeploymentResource(name).get))
      .orElse(for (g <- mavenGroupId; a <- mavenArtifactId; v <- mavenVersion) yield mavenJar(g, a, v))
    // Only a resolved jar gets its own loader. Because a URLClassLoader asks its parent first, a
    // driver class that is already on the manager's class path is loaded from there.
    val ownLoader = driverJar.map(jar => new URLClassLoader(Array(jar.toURI.toURL), getClass.getClassLoader))
    val loader = ownLoader.getOrElse(Thread.currentThread().getContextClassLoader)
    try {
    // The driver is created directly rather than through DriverManager, so it needs a public
    // no-argument constructor.
    val driver = Class.forName(driverClassName, true, loader).getDeclaredConstructor().newInstance().asInstanceOf[Driver]
    val properties = new Properties()
    user.foreach(properties.setProperty("user", _))
    password.foreach(properties.setProperty("password", _))
    val connection = try driver.connect(dbUrl, properties) catch {
      // SQLState class 28 is the SQL standard's invalid-authorization class, raised for example by
      // a wrong password; any other connect failure is reported as a bad URL.
      case e: SQLException if Option(e.getSQLState).exists(_.startsWith("28")) => throw InvalidUsernameOrPassword(e.getMessage)
      case e: SQLException => throw InvalidDatabaseQueryString(e.getMessage)
    }
    // A JDBC driver returns null for a URL it does not handle, such as a postgresql URL given to
    // the HSQLDB driver.
    if (connection == null)
      throw InvalidDatabaseQueryString(s"The driver $driverClassName does not accept the URL $dbUrl")
    try DbConnectivityData(isLocalManager, tables(connection))
    finally connection.close()
    } finally ownLoader.foreach(_.close())
  }

  /** Whether every manager of the cluster runs on this machine. */
  private def isLocalManager: Boolean = {
    val local = Set("localhost", "127.0.0.1", InetAddress.getLocalHost.getHostName, InetAddress.getLocalHost.getHostAddress)
    SystemInfo.singleton().getManagerClusterInfo.getHosts.asScala.forall(local.contains)
  }

  private def tables(connection: Connection): List[DbTableInfo] = {
    val meta = connection.getMetaData
    // Only objects of type TABLE are read, from every catalog and schema, so views are not
    // included.
    rows(meta.getTables(null, null, "%", Array("TABLE"))) { r =>
      (Option(r.getString("TABLE_CAT")), Option(r.getString("TABLE_SCHEM")), r.getString("TABLE_NAME"), r.getString("TABLE_TYPE"))
    }.map { case (catalog, schema, name, tableType) =>
      val columns = rows(meta.getColumns(catalog.orNull, schema.orNull, name, "%")) { r =>
        (r.getString("COLUMN_NAME"), JDBCType.valueOf(r.getInt("DATA_TYPE")).getName)
      }
      val sample = sampleRow(connection, meta, schema, name)
      // KEY_SEQ gives each column's place in a composite key, so STOCK yields SHOP_ID then ITEM_ID
      // whatever order the driver returns.
      val primaryKeys = rows(meta.getPrimaryKeys(catalog.orNull, schema.orNull, name)) { r =>
        (r.getShort("KEY_SEQ"), r.getString("COLUMN_NAME"))
      }.sortBy(_._1).map(_._2)
      DbTableInfo(name, camelCase(name, upperFirst = true), schema, catalog, tableType,
        columns.map { case (column, dbType) => DbTableColumnInfo(column, camelCase(column, upperFirst = false), dbType, sample.get(column)) },
        Some(indexes(meta, catalog, schema, name)),
        columns.exists(_._1.equalsIgnoreCase("UID")),
        if (primaryKeys.isEmpty) None else Some(primaryKeys),
        broadcastObject = false, storageOptimized = false)
    }
  }

  /** The table's indexes, each with its columns in order: hashed indexes are EQUAL, the others ORDERED. */
  private def indexes(meta: DatabaseMetaData, catalog: Option[String], schema: Option[String], table: String): List[DbTableIndexInfo] = {
    // unique=false asks for every index, not only unique ones. Statistic rows describe the table
    // rather than an index, so they are dropped, as are rows that have no index name.
    val entries = rows(meta.getIndexInfo(catalog.orNull, schema.orNull, table, false, true)) { r =>
      (Option(r.getString("INDEX_NAME")), r.getShort("TYPE"), r.getShort("ORDINAL_POSITION"), r.getString("COLUMN_NAME"))
    }.collect { case (Some(index), indexType, position, column) if indexType != DatabaseMetaData.tableIndexStatistic => (index, indexType, position, column) }
    // distinct keeps the order in which names are first seen, and each index takes its type from
    // its first row.
    entries.map(_._1).distinct.map { index =>
      val parts = entries.filter(_._1 == index)
      val indexType = parts.head._2
      DbTableIndexInfo(index,
        if (indexType == DatabaseMetaData.tableIndexHashed) "EQUAL" else "ORDERED",
        indexType match {
          case DatabaseMetaData.tableIndexClustered => "CLUSTERED"
          case DatabaseMetaData.tableIndexHashed => "HASHED"
          case _ => "OTHER"
        },
        parts.sortBy(_._3).map(_._4))
    }
  }

  /** The values of the table's first row, by column. */
  private def sampleRow(connection: Connection, meta: DatabaseMetaData, schema: Option[String], table: String): Map[String, String] = {
    // JDBC gives a space when identifiers cannot be quoted, and trimming it turns quoting off.
    val quote = Option(meta.getIdentifierQuoteString).map(_.trim).getOrElse("")
    // The catalog is not used: schema PUBLIC, table ORDER_ITEMS and quote " give
    // "PUBLIC"."ORDER_ITEMS".
    val name = (schema.toList :+ table).map(part => quote + part + quote).mkString(".")
    val statement = connection.createStatement()
    try {
      statement.setMaxRows(1)
      val result = statement.executeQuery("SELECT * FROM " + name)
      // An empty table gives no samples, and NULL values are skipped, so those columns get no
      // sample value.
      if (!result.next()) Map.empty
      else (1 to result.getMetaData.getColumnCount).flatMap(i =>
        Option(result.getString(i)).map(value => result.getMetaData.getColumnName(i) -> value)).toMap
    } finally statement.close()
  }

  /**
   * Reading every row into a list lets the ResultSet close, even when row throws, before the
   * caller runs its next metadata query.
   */
  private def rows[T](result: ResultSet)(row: ResultSet => T): List[T] = {
    val list = ListBuffer[T]()
    try while (result.next()) list += row(result)
    finally result.close()
    list.toList
  }

  /** ORDER_ITEMS gives OrderItems (or orderItems), orderItems stays as it is. */
  private def camelCase(name: String, upperFirst: Boolean): String = {
    val words = name.split("[_\\s]+").filter(_.nonEmpty)
    // A single word that already has lower-case letters is taken as camel case and kept. Otherwise
    // each word is lower-cased and then capitalized, so NAME gives Name, and then name when
    // upperFirst is false.
    val joined = if (words.length == 1 && name.exists(_.isLower)) name
    else words.map(w => w.toLowerCase.capitalize).mkString
    if (upperFirst) joined.capitalize else joined.head.toLower + joined.tail
  }

  private def mavenJar(groupId: String, artifactId: String, version: String): File = {
    val path = s"${groupId.replace('.', '/')}/$artifactId/$version/$artifactId-$version.jar"
    val local = Paths.get(System.getProperty("user.home"), ".m2", "repository", path)
    if (!Files.exists(local)) {
      Files.createDirectories(local.getParent)
      // A jar already in the local repository is reused. A new one is downloaded to a temporary
      // file beside the target and then moved, so an incomplete download never sits under the
      // jar's name; deleteIfExists removes it on failure.
      val tmp = Files.createTempFile(local.getParent, artifactId, ".part")
      try {
        val in = new URL("https://repo.maven.apache.org/maven2/" + path).openStream()
        try Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING) finally in.close()
        Files.move(tmp, local, StandardCopyOption.REPLACE_EXISTING)
      } finally Files.deleteIfExists(tmp)
    }
    local.toFile
  }
}
