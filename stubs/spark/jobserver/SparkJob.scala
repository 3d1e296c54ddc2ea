/*
 * Stand-in for the Spark Job Server API, which no registry here serves: only the members the
 * job uses. The job server host itself is not rebuilt; UserOsAndDeviceReportJob.main plays its part.
 */
package spark.jobserver

import com.typesafe.config.Config
import org.apache.spark.SparkContext

sealed trait SparkJobValidation

case object SparkJobValid extends SparkJobValidation

case class SparkJobInvalid(reason: String) extends SparkJobValidation

/** A job the host validates with its config, then runs on a context the host owns. */
trait SparkJob {
  def validate(sc: SparkContext, config: Config): SparkJobValidation

  def runJob(sc: SparkContext, config: Config): Any
}
