/*
 * Checks Parser families against uap-java's bundled regexes, and that CachingParser answers
 * repeats from its cache.
 */
import UAparser.{CachingParser, Parser}
import org.junit.Assert._
import org.junit.Test

class ParserTest {

  @Test def parsesDesktopAndPhoneAgents(): Unit = {
    val parser = Parser.create(SampleData.regexes)
    val desktop = parser.parse(SampleData.windowsChrome)
    val phone = parser.parse(SampleData.pixel)
    assertEquals(("Windows", "Other"), (desktop.os.family, desktop.device.family))
    assertEquals(("Android", "Pixel 7"), (phone.os.family, phone.device.family))
  }

  @Test def cachingParserAnswersARepeatedAgentFromItsCache(): Unit = {
    val parser = CachingParser.create(SampleData.regexes, 2)
    // assertSame needs the very same Client instance, so an equal but newly built result fails.
    assertSame(parser.parse(SampleData.iPad), parser.parse(SampleData.iPad))
  }
}
