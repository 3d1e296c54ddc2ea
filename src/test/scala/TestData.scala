import com.datastax.driver.core.Session
import com.typesafe.config.ConfigFactory
import org.apache.spark.{SparkConf, SparkContext}
import scala.collection.JavaConverters._

/** The Cassandra session and Spark context that the tests share. */
object TestData {
  lazy val session: Session = SampleData.connect()

  /** Applies the shipped schema, then empties the log tables and the report table. */
  def emptyTables(): Unit = SampleData.emptyTables(session)

  /** The report rows of one scenario and start day, as "level key name value". */
  def reportRows(scenarioId: Int, dateId: Int): Set[String] =
    session.execute("SELECT reportlevel, keyid, displayname, value FROM geo_reports.userosanddevice " +
      "WHERE scenarioid = ? AND dateid = ?", Int.box(scenarioId), Int.box(dateId)).all().asScala
      .map(row => s"${row.getInt(0)} ${row.getString(1)} ${row.getString(2)} ${row.getFloat(3)}").toSet

  def sparkContext() = new SparkContext(new SparkConf().setMaster("local").setAppName("test")
    .set("spark.cassandra.connection.host", ConfigFactory.load("Settings.conf").getString("CassandraConnectionString")))
}
