/*
 * Memoizes a Parser's results per user-agent string in an LRU map holding at most size entries.
 */
package UAparser

import com.twitter.util.LruMap

case class CachingParser(
  parser: Parser,
  size: Int)
    extends UserAgentStringParser {

  lazy val clients = new LruMap[String, Client](size)

  def parse(agent: String) = {
    // A miss parses once and stores the Client so later identical strings skip parsing.
    clients.get(agent).getOrElse {
      val client = parser.parse(agent)
      clients.put(agent, client)
      client
    }
  }

}

object CachingParser {

  val defaultCacheSize = 1000

  def create(source: String, size: Int=defaultCacheSize) =
    new CachingParser(Parser.create(source), size)

}
