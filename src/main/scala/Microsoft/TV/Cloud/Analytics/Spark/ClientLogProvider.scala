package Microsoft.TV.Cloud.Analytics.Spark

import com.datastax.spark.connector.CassandraRow
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import com.datastax.spark.connector._

/** Provides functions to get ClientLogs from Cassandra. */
class ClientLogProvider(keySpacePrefix: String, sc: SparkContext,
                        columns: List[String] = List("accountid", "logtime", "serializedfields")) {
  /** The Cassandra keyspace prefix for client logs. */
  private val dailyKeySpacePrefix = if (keySpacePrefix.trim.endsWith("_")) {
    // Both "logs" and "logs_" end up as "logs_", so the keyspace is always prefix, one underscore,
    // then yyyyMMdd.
    keySpacePrefix.trim
  }
  else {
    keySpacePrefix.trim + "_"
  }

  /** The Cassandra table name for PF client logs. */
  private val pfClientLogTable = "pfclientlogs"

  /** The Cassandra table name for Reach client logs. */
  private val reachClientLogTable = "reachclientlogs"

  /** The DateTime format used for keyspaces. */
  private val keySpaceTimeFormat = DateTimeFormat.forPattern("yyyyMMdd")

  /** The DateTime format used for querying Cassandra. */
  private val cassandraQueryTimeFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")

  /** Columns with AccountId, LogTime and AccountIdHash, which are required for creating the pair RDD, filtering and
    * building each ClientLog respectively. */
  private val supplementedColumns = (columns ++ List("accountid", "logtime", "accountidhash")).distinct

  /** Get Client log pair RDD with AccountId as key. */
  def getClientLogsRDD(startTime: DateTime, endTime: DateTime, table: String):
  RDD[(String, ClientLog)] = {
    // Equal times are allowed and give an empty RDD because the loop never runs.
    if (startTime.isAfter(endTime)) {
      throw new IllegalArgumentException("startTime is after endTime")
    }

    // It takes care of empty RDD for date range between startDate and endDate.
    // This can happen if startTime and endTime are same.
    var unionRDD: RDD[(String, ClientLog)] = sc.emptyRDD

    // Iterate over keyspaces if the time interval spans multiple days.
    // This is needed because keyspaces segregate client logs by day.
    var timeIterator = startTime
    // One pass per calendar day, since each keyspace holds one day. For example, 10:00 on day one
    // to 05:00 two days later gives 10:00-midnight, midnight-midnight and midnight-05:00.
    while (timeIterator.isBefore(endTime)) {
      // Define time interval for each keyspace.
      val startOfNextDay = timeIterator.plusDays(1).withTimeAtStartOfDay()
      val intervalStartTime = timeIterator
      val intervalEndTime = if (startOfNextDay.isAfter(endTime)) endTime else startOfNextDay

      // Get client logs for each keyspace and union them.
      val intervalDayKeyspaceString = keySpaceTimeFormat.print(intervalStartTime)
      val keyspace = dailyKeySpacePrefix + intervalDayKeyspaceString
      unionRDD ++= getClientLogsWithKeyspaceRDD(intervalStartTime, intervalEndTime, keyspace, table)
      // From the second pass on, every interval starts at midnight.
      timeIterator = startOfNextDay
    }

    unionRDD
  }

  /** Get Client log pair RDD with AccountId as key.
    * Here we union ClientLogs from both PF and Reach
    */
  def getClientLogsRDD(startTime: DateTime, endTime: DateTime): RDD[(String, ClientLog)] = {
    // union client logs from PF and Reach
    (getClientLogsRDD(startTime, endTime, pfClientLogTable)
      ++ getClientLogsRDD(startTime, endTime, reachClientLogTable)).cache()
  }

  /** Get client logs with a specified keyspace. */
  private def getClientLogsWithKeyspaceRDD(startTime: DateTime, endTime: DateTime, keyspace: String, table: String):
  RDD[(String, ClientLog)] = {
    val startTimeString = cassandraQueryTimeFormat.print(startTime)
    val endTimeString = cassandraQueryTimeFormat.print(endTime)

    // accountid, logtime and accountidhash are always selected because keyBy, the filter and ClientLog need them.
    sc.cassandraTable[CassandraRow](keyspace, table).select(supplementedColumns.map(ColumnName(_)): _*)
      .where(s"logtime >= '$startTimeString' and logtime < '$endTimeString'")
      .map(row => new ClientLog(row)).keyBy(log => log.AccountId)
  }
}
