/*
 * Checks BinaryInputFormat.fromWireValue, which maps the core's exact wire names to formats. Also
 * checks the channel's row serialization: JSON objects separated by newlines, with byte[] values
 * encoded in the client's format. serialize builds a channel only to call serializeRowsToBytes.
 */
package com.evrerel.ingest.streaming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The binary formats a client may get from the core, and the rows written in each. */
class RowFormatTest {

  @Test
  void wireValuesMatchExactly() {
    assertEquals(BinaryInputFormat.UTF8, BinaryInputFormat.fromWireValue("UTF-8"));
    assertEquals(BinaryInputFormat.HEX, BinaryInputFormat.fromWireValue("HEX"));
    // Matching is exact and case-sensitive: lower case, a name without the dash, and null all fail
    // with INVALID_ARGUMENT.
    for (String unknown : new String[] {"base64", "UTF8", null}) {
      SFException e =
          assertThrows(SFException.class, () -> BinaryInputFormat.fromWireValue(unknown));
      assertEquals(ErrorCode.INVALID_ARGUMENT.getErrorCodeName(), e.getErrorCodeName());
    }
  }

  @Test
  void rowsAreOneJsonObjectPerLineWithBinaryInTheClientsFormat() {
    Map<String, Object> first = new LinkedHashMap<>();
    first.put("id", 1);
    first.put("raw", "hé".getBytes(StandardCharsets.UTF_8));
    Map<String, Object> second = new LinkedHashMap<>();
    second.put("id", 2);
    // A null value is written as JSON null in every format; only byte arrays are encoded.
    second.put("raw", null);
    List<Map<String, Object>> rows = List.of(first, second);

    assertEquals(
        "{\"id\":1,\"raw\":\"aMOp\"}\n{\"id\":2,\"raw\":null}", serialize(BinaryInputFormat.BASE64, rows));
    assertEquals(
        "{\"id\":1,\"raw\":\"68c3a9\"}\n{\"id\":2,\"raw\":null}", serialize(BinaryInputFormat.HEX, rows));
    assertEquals(
        "{\"id\":1,\"raw\":\"hé\"}\n{\"id\":2,\"raw\":null}", serialize(BinaryInputFormat.UTF8, rows));
    // No rows give an empty string, with no newline.
    assertEquals("", serialize(BinaryInputFormat.HEX, List.of()));
  }

  private static String serialize(BinaryInputFormat format, List<Map<String, Object>> rows) {
    SnowflakeStreamingIngestChannelInternal channel =
        new SnowflakeStreamingIngestChannelInternal(new RustPointer(1), null, Map.of(), format);
    return new String(channel.serializeRowsToBytes(rows), StandardCharsets.UTF_8);
  }
}
