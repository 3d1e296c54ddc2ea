/*
 * Spark job-server job that reads client logs for a configured time window from Cassandra and
 * publishes two reports through ClientLogTransformer into a keyspace and table named by
 * configuration. When run standalone, main loads Settings.conf, fills the Cassandra connection
 * fields through getArgs, builds a local SparkContext, and calls runJob only if validate accepts
 * the config. Under the job server, validate and runJob receive the server's context and config,
 * and runJob never reads the connection fields.
 */
import com.typesafe.config.{Config, ConfigFactory}
import org.apache.spark.SparkContext._
import scala.util.Try
import spark.jobserver.{SparkJobValid, SparkJobInvalid, SparkJobValidation, SparkJob}
import Microsoft.TV.Cloud.Analytics.SparkJobs.Common.Tracer
import com.datastax.spark.connector._
import org.apache.spark.{SparkContext, SparkConf}
import org.joda.time.format.DateTimeFormat
import com.datastax.spark.connector.streaming._

import Microsoft.TV.Cloud.Analytics.Spark.ClientLogProvider

object UserOsAndDeviceReportJob extends SparkJob {
  /**
   * Empty by default; getArgs overwrites each one only when its key can be read, and main adds the
   * auth settings only when they are non-empty.
   */
  var cassandraHost        = ""
  var cassandraUserName    = ""
  var cassandraPassword    = ""

  def main(args: Array[String]) {
    Tracer.logEnabled = true
    val config = ConfigFactory.load("Settings.conf")
    getArgs(config)
    val conf = new SparkConf(true)
      .setAppName("ClientDeviceOs")
      .set("spark.cassandra.connection.host", cassandraHost);
    if(!cassandraUserName.isEmpty)
      conf.set("spark.cassandra.auth.username", cassandraUserName)
    if(!cassandraPassword.isEmpty)
      conf.set("spark.cassandra.auth.password", cassandraPassword)
    // The "local" master runs Spark in-process; conf carries the Cassandra host and any
    // credentials.
    val sc = new SparkContext("local", "test", conf)
    validate(sc, config) match {
      // An invalid config logs the reason, stops the context and exits with status 1, so runJob is
      // never reached.
      case SparkJobInvalid(reason) => Tracer.Log(reason); sc.stop(); sys.exit(1)
      case _ => runJob(sc, config)
    }
    sc.stop()
  }

  def getArgs(config: Config): Unit = {
    // Each key is read on its own, so one missing key logs a warning and keeps that field's
    // previous value without affecting the others.
    try { cassandraHost             = config.getString("CassandraConnectionString") }
    catch{ case exception : Exception => {Tracer.Log(s"Warning: No CassandraConnectionString argument is present. Using default")}}
    try { cassandraUserName             = config.getString("CassandraUsername") }
    catch{ case exception : Exception => {Tracer.Log(s"Warning: No CassandraUsername argument is present. Using default")}}
    try { cassandraPassword             = config.getString("CassandraPassword") }
    catch{ case exception : Exception => {Tracer.Log(s"Warning: No CassandraPassword argument is present. Using default")}}
  }

  override def runJob(sc: SparkContext, config: Config): Any = {
    val logKeySpacePrefix = config.getString("CassandraLocalKeyspaceBase").trim
    val reportKeySpacePrefix = config.getString("CassandraGeoKeyspaceBase").trim
    val outputKeySpaceSuffix = config.getString("outputKeySpaceSuffix").trim
    // Joins with exactly one underscore: prefix "geo" and suffix "reports" give "geo_reports", and
    // prefix "geo_" gives the same result.
    val outputKeySpace =
      if(reportKeySpacePrefix.endsWith("_")) reportKeySpacePrefix + outputKeySpaceSuffix
      else reportKeySpacePrefix + "_" + outputKeySpaceSuffix
    val outputTableName = config.getString("outputTableName")
    val formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
    // Both times must match the pattern above; validate does not check startTime or endTime, so a
    // missing or malformed value throws here.
    val startTime = formatter.parseDateTime(config.getString("startTime"))
    val endTime = formatter.parseDateTime(config.getString("endTime"))
    // Only these three columns are requested from the client logs.
    val logsProvider = new ClientLogProvider(logKeySpacePrefix, sc, List("serializedfields", "userid", "accountidhash"))
    val logsBoth = logsProvider.getClientLogsRDD(startTime, endTime)
    val logTransformer = new ClientLogTransformer(startTime, endTime)
    // Both reports read the same RDD and write to the same keyspace and table, report 11 first,
    // then report 12.
    logTransformer.publishReport(11, sc, outputKeySpace, outputTableName, logsBoth)
    logTransformer.publishReport(12, sc, outputKeySpace, outputTableName, logsBoth)
  }

  /**
   * Each Try gives SparkJobValid when the key reads as a string, otherwise SparkJobInvalid with
   * its message. The method returns the first SparkJobInvalid, else SparkJobValid.
   */
  override def validate(sc: SparkContext, config: Config): SparkJobValidation = {
    // Only these four keys are checked; in main this runs before runJob, so runJob's getString
    // calls for them succeed there.
    Seq(Try(config.getString("CassandraLocalKeyspaceBase"))
      .map(x => SparkJobValid)
      .getOrElse(SparkJobInvalid("Error: No CassandraLocalKeyspaceBase argument is present")),
    Try(config.getString("CassandraGeoKeyspaceBase"))
      .map(x => SparkJobValid)
      .getOrElse(SparkJobInvalid("Error: No CassandraGeoKeyspaceBase argument is present")),
    Try(config.getString("outputKeySpaceSuffix"))
      .map(x => SparkJobValid)
      .getOrElse(SparkJobInvalid("Error: No outputKeyspace argument is present")),
    Try(config.getString("outputTableName"))
      .map(x => SparkJobValid)
      .getOrElse(SparkJobInvalid("Error: No outputTableName argument is present"))
    ).find(_ != SparkJobValid).getOrElse(SparkJobValid)
  }
}
