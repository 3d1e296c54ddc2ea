/*
 * Runs the report job against Cassandra in three ways. Through main, as a host would, it checks
 * the ranked rows written. Through runJob on a caller's context, it checks the context stays open.
 * It also checks validate's answers to missing config keys.
 */
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test
import spark.jobserver.{SparkJobInvalid, SparkJobValid}

class UserOsAndDeviceReportJobTest {

  @Test def mainWritesRankedOsAndDeviceReports(): Unit = {
    TestData.emptyTables()
    import SampleData._
    // Counts: Windows has alice 2 plus bob 1, giving 3. iOS has carol 2, and Android has dave 1.
    Seq(("pfclientlogs", "alice", "2026-12-01 08:00:00", windowsChrome),
      ("reachclientlogs", "alice", "2026-12-02 09:00:00", windowsChrome),
      ("pfclientlogs", "bob", "2026-12-02 10:00:00", windowsChrome),
      ("reachclientlogs", "carol", "2026-12-01 11:00:00", iPhone),
      ("pfclientlogs", "carol", "2026-12-02 12:00:00", iPhone),
      ("pfclientlogs", "dave", "2026-12-01 13:00:00", pixel))
      .foreach { case (table, account, time, agent) => insertLog(TestData.session, table, account, time, agent) }

    UserOsAndDeviceReportJob.main(Array())

    // Rows read "level key name value". Level 2 keys join a family rank and an account rank, so
    // "1|2 bob" is bob second within the first-ranked family. Scenarios 6 (OS) and 7 (device)
    // share these rows.
    val accounts = Set("2 1|1 alice 2.0", "2 1|2 bob 1.0", "2 2|1 carol 2.0", "2 3|1 dave 1.0")
    assertEquals(Set("1 1 Windows 3.0", "1 2 iOS 2.0", "1 3 Android 1.0") ++ accounts, TestData.reportRows(6, 2026120100))
    assertEquals(Set("1 1 Other 3.0", "1 2 iPhone 2.0", "1 3 Pixel 7 1.0") ++ accounts, TestData.reportRows(7, 2026120100))
  }

  @Test def runJobLeavesTheHostsContextRunning(): Unit = {
    TestData.emptyTables()
    // The test owns and stops this context, so runJob must not stop it itself.
    val sc = TestData.sparkContext()
    try {
      UserOsAndDeviceReportJob.runJob(sc, ConfigFactory.load("Settings.conf"))
      assertFalse(sc.isStopped)
    } finally sc.stop()
  }

  @Test def validateAnswersTheFirstMissingKey(): Unit = {
    val config = ConfigFactory.load("Settings.conf")
    assertEquals(SparkJobValid, UserOsAndDeviceReportJob.validate(null, config))
    // With both keys removed, only the CassandraLocalKeyspaceBase message comes back.
    assertEquals(SparkJobInvalid("Error: No CassandraLocalKeyspaceBase argument is present"),
      UserOsAndDeviceReportJob.validate(null, config.withoutPath("CassandraLocalKeyspaceBase").withoutPath("outputTableName")))
    // The removed key is outputKeySpaceSuffix, yet the message names outputKeyspace.
    assertEquals(SparkJobInvalid("Error: No outputKeyspace argument is present"),
      UserOsAndDeviceReportJob.validate(null, config.withoutPath("outputKeySpaceSuffix")))
  }
}
