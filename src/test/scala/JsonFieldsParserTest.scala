/*
 * Checks that JsonFieldsParser takes OS and device families from a JSON text's UserAgent field,
 * using uap-java's bundled regexes.
 */
import UAparser.Parser
import org.junit.Assert._
import org.junit.Test

class JsonFieldsParserTest {
  val parser = Parser.create(SampleData.regexes)

  @Test def givesOsAndDeviceFamilyOfTheUserAgent(): Unit = {
    val fields = new JsonFieldsParser("{\"EventType\":\"PageView\",\"UserAgent\":\"" + SampleData.iPhone + "\"}", parser)
    assertEquals("iOS", fields.getOsType)
    assertEquals("iPhone", fields.getDeviceType)
  }

  @Test def unknownWithoutAReadableUserAgent(): Unit = {
    // The inputs have no UserAgent, are not JSON, or put a numeric DeviceId first, and each must
    // give "Unknown".
    for (json <- Seq("{\"EventType\":\"PageView\"}", "not json", "{\"DeviceId\":5,\"UserAgent\":\"" + SampleData.iPhone + "\"}")) {
      assertEquals("Unknown", new JsonFieldsParser(json, parser).getOsType)
      assertEquals("Unknown", new JsonFieldsParser(json, parser).getDeviceType)
    }
  }
}
