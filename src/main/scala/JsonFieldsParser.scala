/*
 * Parses a JSON string of event fields into private string fields and reports the operating-system
 * family or device family of its UserAgent value, using the user-agent parser passed to the
 * constructor. Each getter parses the JSON again before reading UserAgent. Parse errors are logged
 * rather than thrown. If UserAgent was never set, because it was absent or a parse error came
 * before it, the getters return "Unknown" without calling the user-agent parser.
 */
import org.json4s._
import org.json4s.jackson.JsonMethods
import UAparser._
import Microsoft.TV.Cloud.Analytics.SparkJobs.Common.Tracer._

// class for http json fields parse
class JsonFieldsParser(jsonFields: String, userAgentParser : Parser) {

  /**
   * All fields start empty and only parse assigns them; of these, only UserAgent is read by the
   * getters, and an empty value there means "Unknown".
   */
  private var EventType            = ""
  private var DeviceId             = ""
  private var SessionId            = ""
  private var UserAgent            = ""
  private var BuildVersion         = ""
  private var DateTimeUtc          = ""
  private var Scope                = ""
  private var Name                 = ""
  private var Location             = ""
  private var Locale               = ""
  private var ScreenResolution     = ""
  private var State                = ""
  private var AccountId            = ""
  private var UserId               = ""

  // string value of field t, or "" when the field is absent
  private def extractor(j : JValue, t : String) : String = {
    // A present field holding a non-string value, such as a number, null or an object, matches
    // neither case and throws a MatchError, which parse catches and logs.
    j \ t match {
      case JString(x) => x
      case JNothing => ""
    }
  }

  private def parse(): Unit = {
    try{
      val json = JsonMethods.parse(jsonFields)
      // Assignments run in this order, so an error partway through leaves earlier fields updated
      // and later ones at their previous values.
      this.EventType        = extractor(json, "EventType")
      this.DeviceId         = extractor(json, "DeviceId")
      this.SessionId         = extractor(json, "SessionId")
      this.UserAgent         = extractor(json, "UserAgent")
      this.BuildVersion     = extractor(json, "BuildVersion")
      this.DateTimeUtc     = extractor(json, "DateTimeUtc")
      this.Scope            = extractor(json, "Scope")
      this.Name             = extractor(json, "Name")
      this.Location         = extractor(json, "Location")
      this.Locale         = extractor(json, "Locale")
      this.ScreenResolution = extractor(json, "ScreenResolution")
      this.State             = extractor(json, "State")
      this.AccountId             = extractor(json, "AccountId")
      this.UserId             = extractor(json, "UserId")
    } catch {
      case e : Throwable =>
        Log("JsonFieldsParser.parse", "error when parse json fields : " + e.toString)
    }
  }

  def getOsType(): String = {
    // Runs parse on every call, so each getter pays for a full JSON parse even if the other getter
    // already ran.
    this.parse()
    if (this.UserAgent == ""){
      return "Unknown"
    }
    else{
      val client = userAgentParser.parse(this.UserAgent)
      return client.os.family
    }
  }

  def getDeviceType(): String = {
    this.parse()
    if (this.UserAgent == ""){
      return "Unknown"
    }
    else{
      val client = userAgentParser.parse(this.UserAgent)
      return client.device.family
    }
  }

}
