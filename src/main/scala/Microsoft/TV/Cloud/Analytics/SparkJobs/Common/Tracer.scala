package Microsoft.TV.Cloud.Analytics.SparkJobs.Common

/** Writes job messages to the console while logEnabled is set. */
object Tracer {
  /** Off by default; the command-line start turns it on. */
  var logEnabled = false

  def Log(message: String): Unit = {
    if (logEnabled) println(message)
  }

  def Log(source: String, message: String): Unit = Log(source + ": " + message)
}
