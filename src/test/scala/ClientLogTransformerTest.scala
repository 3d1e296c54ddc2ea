/*
 * Checks two publishReport paths that must leave the userosanddevice table empty: a report id it
 * does not handle, and a missing regexes.yaml blob. Both tests share one local Spark context and
 * one transformer over the single day from 2026-12-01.
 */
import Microsoft.TV.Cloud.Analytics.Spark.ClientLogProvider
import org.apache.spark.SparkContext
import org.joda.time.format.DateTimeFormat
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

class ClientLogTransformerTest {
  import ClientLogTransformerTest._

  @Test def reportIdOtherThanElevenOrTwelveWritesNothing(): Unit = {
    // The RDD passed in still holds one stored log, so an empty table shows that id 13 wrote
    // nothing.
    transformer.publishReport(13, sc, "geo_reports", "userosanddevice", logs())
    assertEquals(0, TestData.session.execute("SELECT * FROM geo_reports.userosanddevice").all().size)
  }

  @Test def missingRegexesRowThrowsBeforeWriting(): Unit = {
    val clientLogs = logs()
    // The logs are read before the blob row is deleted, so only publishReport meets the missing
    // regexes. The count afterwards shows the throw came before any write.
    TestData.session.execute("DELETE FROM geo_reports.file_blobs WHERE filename = ?", "regexes.yaml")
    try {
      transformer.publishReport(11, sc, "geo_reports", "userosanddevice", clientLogs)
      fail("publishReport ran without regexes")
    } catch {
      case _: UnsupportedOperationException =>
    }
    assertEquals(0, TestData.session.execute("SELECT * FROM geo_reports.userosanddevice").all().size)
  }
}

object ClientLogTransformerTest {
  var sc: SparkContext = _

  val start = DateTimeFormat.forPattern("yyyy-MM-dd").parseDateTime("2026-12-01")

  val transformer = new ClientLogTransformer(start, start.plusDays(1))

  /** Empties the tables, then gives one stored log to report on. */
  def logs() = {
    TestData.emptyTables()
    SampleData.insertLog(TestData.session, "pfclientlogs", "alice", "2026-12-01 08:00:00", SampleData.iPhone)
    new ClientLogProvider("clientlogs", sc).getClientLogsRDD(start, start.plusDays(1)).cache()
  }

  @BeforeClass def startSpark(): Unit = sc = TestData.sparkContext()

  @AfterClass def stopSpark(): Unit = sc.stop()
}
