package UAparser

import java.io.ByteArrayInputStream

case class UserAgent(family: String)

case class OS(family: String)

case class Device(family: String)

trait UserAgentStringParser {
  def parse(agent: String): Client
}

/**
 * Matches user agents against the regexes of a ua-parser YAML text, through uap-java. Only the
 * text is serialized with Spark's closures; each JVM builds its own matcher from it on first use.
 */
case class Parser(source: String) extends UserAgentStringParser {

  @transient private lazy val matcher =
    new ua_parser.Parser(new ByteArrayInputStream(source.getBytes("UTF-8")))

  def parse(agent: String) = {
    val client = matcher.parse(agent)
    Client(UserAgent(client.userAgent.family), OS(client.os.family), Device(client.device.family))
  }
}

object Parser {

  def create(source: String) = new Parser(source)

}
