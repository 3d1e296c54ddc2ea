/*
 * Checks, against a live Cassandra and one local Spark context for the class, how
 * ClientLogProvider reads client logs between two times. Each test empties the tables and inserts
 * rows into the per-day keyspaces of both log tables. It then collects the RDD into a map keyed by
 * account id. The companion object starts the context before the first test and stops it after the
 * last.
 */
import Microsoft.TV.Cloud.Analytics.Spark.ClientLogProvider
import org.apache.spark.SparkContext
import org.joda.time.format.DateTimeFormat
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

class ClientLogProviderTest {
  import ClientLogProviderTest._

  /**
   * The window runs from 2026-12-01 10:00:00 to 2026-12-02 10:00:00. "early" is one second before
   * the start and "late" lands exactly on the end, so the expected keys show the start is kept and
   * the end is left out, across both days and both tables.
   */
  @Test def readsBothDaysAndTablesWithinTheRange(): Unit = {
    TestData.emptyTables()
    val session = TestData.session
    SampleData.insertLog(session, "pfclientlogs", "early", "2026-12-01 09:59:59", SampleData.iPad)
    SampleData.insertLog(session, "pfclientlogs", "first", "2026-12-01 10:00:00", SampleData.iPad)
    SampleData.insertLog(session, "reachclientlogs", "second", "2026-12-02 09:00:00", SampleData.pixel)
    SampleData.insertLog(session, "reachclientlogs", "late", "2026-12-02 10:00:00", SampleData.pixel)
    // This row has no serializedfields or userid, and it is still expected back, with "empty" as
    // its fields.
    session.execute("INSERT INTO clientlogs_20261202.pfclientlogs (accountid, logtime, accountidhash) VALUES (?, ?, ?)",
      "nofields", time("2026-12-02 08:00:00").toDate, Int.box(7))

    val logs = new ClientLogProvider("clientlogs", sc).getClientLogsRDD(time("2026-12-01 10:00:00"), time("2026-12-02 10:00:00"))
      .collect().toMap

    assertEquals(Set("first", "second", "nofields"), logs.keySet)
    assertTrue(logs("first").SerializedFields.contains(SampleData.iPad))
    assertEquals("empty", logs("nofields").SerializedFields)
    assertEquals("na", logs("first").Association)
  }

  @Test(expected = classOf[IllegalArgumentException])
  def startAfterEndThrows(): Unit = {
    new ClientLogProvider("clientlogs", sc).getClientLogsRDD(time("2026-12-02 00:00:00"), time("2026-12-01 00:00:00"))
  }
}

object ClientLogProviderTest {
  var sc: SparkContext = _

  /**
   * Uses the same pattern as SampleData.insertLog, so test times match stored times.
   */
  def time(text: String) = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(text)

  @BeforeClass def startSpark(): Unit = sc = TestData.sparkContext()

  @AfterClass def stopSpark(): Unit = sc.stop()
}
