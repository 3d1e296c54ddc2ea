/*
 * Stand-in for the upstream that fills Cassandra: applies the shipped schema, empties the log and
 * report tables, stores uap-java's bundled regexes as the regexes.yaml blob, and inserts a few client
 * logs over two days.
 */
import java.nio.ByteBuffer
import com.datastax.driver.core.{Cluster, Session}
import com.typesafe.config.ConfigFactory
import org.apache.commons.io.IOUtils
import org.joda.time.format.DateTimeFormat

object SampleData {
  val windowsChrome = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
  val iPhone = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.1 Mobile/15E148 Safari/604.1"
  val iPad = "Mozilla/5.0 (iPad; CPU OS 16_6 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.6 Mobile/15E148 Safari/604.1"
  val pixel = "Mozilla/5.0 (Linux; Android 14; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

  /** The standard ua-parser regexes that uap-java carries. */
  val regexes = IOUtils.toString(classOf[ua_parser.Parser].getResourceAsStream("/ua_parser/regexes.yaml"), "UTF-8")

  def connect(): Session = Cluster.builder()
    .addContactPoint(ConfigFactory.load("Settings.conf").getString("CassandraConnectionString")).build().connect()

  /** Runs each statement of schema.cql, then stores the regexes the reports classify with. */
  def applySchema(session: Session): Unit = {
    val schema = IOUtils.toString(getClass.getResourceAsStream("/schema.cql"), "UTF-8")
    schema.split("\n").filterNot(_.startsWith("--")).mkString("\n").split(";").map(_.trim).filter(_.nonEmpty)
      .foreach(session.execute)
    session.execute("INSERT INTO geo_reports.file_blobs (filename, content) VALUES (?, ?)", "regexes.yaml", ByteBuffer.wrap(regexes.getBytes("UTF-8")))
  }

  /** Applies the schema, then empties the log tables and the report table. */
  def emptyTables(session: Session): Unit = {
    applySchema(session)
    Seq("clientlogs_20261201.pfclientlogs", "clientlogs_20261201.reachclientlogs", "clientlogs_20261202.pfclientlogs",
      "clientlogs_20261202.reachclientlogs", "geo_reports.userosanddevice").foreach(table => session.execute("TRUNCATE " + table))
  }

  /** Inserts one log whose serialized fields carry the user agent, or none when it is null. */
  def insertLog(session: Session, table: String, accountId: String, logTime: String, userAgent: String): Unit = {
    val time = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(logTime)
    val fields = "{\"EventType\":\"PageView\"" + Option(userAgent).map(",\"UserAgent\":\"" + _ + "\"").getOrElse("") + "}"
    session.execute(s"INSERT INTO clientlogs_${time.toString("yyyyMMdd")}.$table " +
      "(accountid, logtime, accountidhash, serializedfields, userid) VALUES (?, ?, ?, ?, ?)",
      accountId, time.toDate, Int.box(accountId.hashCode), fields, "user-" + accountId)
  }

  def main(args: Array[String]): Unit = {
    val session = connect()
    emptyTables(session)
    Seq(("pfclientlogs", "alice", "2026-12-01 08:00:00", windowsChrome),
      ("pfclientlogs", "alice", "2026-12-01 09:30:00", windowsChrome),
      ("pfclientlogs", "bob", "2026-12-01 10:15:00", iPhone),
      ("reachclientlogs", "bob", "2026-12-01 18:45:00", iPhone),
      ("reachclientlogs", "carol", "2026-12-01 20:00:00", pixel),
      ("pfclientlogs", "carol", "2026-12-02 07:20:00", pixel),
      ("pfclientlogs", "dave", "2026-12-02 11:00:00", iPad),
      ("reachclientlogs", "alice", "2026-12-02 12:40:00", windowsChrome),
      ("reachclientlogs", "bob", "2026-12-02 16:05:00", iPhone),
      ("reachclientlogs", "dave", "2026-12-02 21:30:00", null))
      .foreach { case (table, account, time, agent) => insertLog(session, table, account, time, agent) }
    session.getCluster.close()
  }
}
