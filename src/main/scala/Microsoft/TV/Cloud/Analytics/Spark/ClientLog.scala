package Microsoft.TV.Cloud.Analytics.Spark

import com.datastax.spark.connector.{ColumnNotFoundException, CassandraRow}
import org.joda.time.DateTime

/** Object that encapsulates a client logs row. */
class ClientLog(row: CassandraRow) extends Serializable {
  /** Getting a string key that may have null entries in it. */
  private def getStringWithNullEntries(row: CassandraRow, key: String): String = {
    val nullString = "empty"
    val notAvailableString = "na"
    try {
      // A stored null becomes "empty", kept apart from "na", which marks a column that was not
      // selected.
      row.getStringOption(key).getOrElse(nullString)
    }
    catch {
      // Columns left out of the provider's select throw here, so the row still loads with "na"
      // instead of failing.
      case cnfe: ColumnNotFoundException => notAvailableString
    }
  }

  /** The AccountId. */
  val AccountId: String = row.getString("accountid")

  /** The AccountId's hash. */
  val AccountIdHash: Int = row.getInt("accountidhash")

  /** The association. */
  val Association: String = getStringWithNullEntries(row, "association")

  /** The time of the log generated. */
  val LogTime: DateTime = row.getDateTime("logtime")

  /** The log name. */
  val Name: String = getStringWithNullEntries(row, "name")

  /** The serialized fields of the log. */
  val SerializedFields: String = getStringWithNullEntries(row, "serializedfields")

  /** The session ID. */
  val SessionId: String = getStringWithNullEntries(row, "sessionid")

  /** The user ID. */
  val UserId: String = getStringWithNullEntries(row, "userid")

  /** The instrumentation context. */
  val InstrumentationContext: String = getStringWithNullEntries(row, "instrumentationcontext")
}
