/*
 * Feeds hand-written JSON to FFIUtil.getFFIResult, the reader of the native core's results, and
 * checks what each shape becomes. An Ok payload is returned. An Err becomes an SFException
 * carrying the core's error code, message and HTTP status. Unparsable text becomes a FATAL error.
 * STATUS is a shared channel-status object spliced into open-channel and status-batch results,
 * whose conversions to ChannelStatus are checked field by field.
 */
package com.evrerel.ingest.streaming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrerel.shaded.jackson.core.type.TypeReference;

import java.time.Duration;
import java.time.Instant;
import org.junit.jupiter.api.Test;

/** Reading the core's JSON: Ok and Err results, statuses, error codes. */
class CoreResultTest {
  /**
   * Left without its closing brace so each user can append further fields and then close it. The
   * open-channel result adds "}}}" to close the status, the Ok object and the outer object. The
   * batch adds two fields, then "}}}}", since channel_statuses also needs closing.
   */
  private static final String STATUS =
      "{\"database_name\":\"DB\",\"schema_name\":\"S\",\"pipe_name\":\"P\",\"channel_name\":\"C\","
          + "\"status_code\":\"SUCCESS\",\"last_committed_offset_token\":\"7\","
          + "\"created_on_ms\":1500,\"rows_inserted\":3,\"rows_parsed\":4,\"rows_error_count\":0,"
          + "\"last_error_offset_upper_bound\":null,\"last_error_message\":null,"
          + "\"last_refreshed_on_ms\":2000";

  @Test
  void okPayloadIsReturned() {
    String name =
        FFIUtil.getFFIResult(
            "{\"Ok\":\"client\"}", new TypeReference<FFIResult<String>>() {}, "getClientName");
    assertEquals("client", name);
  }

  @Test
  void errBecomesSFExceptionWithTheCoresFields() {
    SFException e =
        assertThrows(
            SFException.class,
            () ->
                FFIUtil.getFFIResult(
                    "{\"Err\":{\"error_code\":\"ClosedChannelError\",\"message\":\"closed\","
                        + "\"http_status_code\":409,\"http_status_name\":\"Conflict\"}}",
                    new TypeReference<FFIResult<Void>>() {},
                    "closeChannel"));
    assertEquals("ClosedChannelError", e.getErrorCodeName());
    assertEquals("closed", e.getMessage());
    assertEquals(409, e.getHttpStatusCode());
    assertEquals("Conflict", e.getHttpStatusName());

    // With no http_status_name in the error, the name falls back to "Unknown" while the code 500
    // is kept.
    SFException unnamed =
        assertThrows(
            SFException.class,
            () ->
                FFIUtil.getFFIResult(
                    "{\"Err\":{\"error_code\":\"X\",\"message\":\"m\",\"http_status_code\":500}}",
                    new TypeReference<FFIResult<Void>>() {},
                    "closeChannel"));
    assertEquals("Unknown", unnamed.getHttpStatusName());
  }

  @Test
  void malformedJsonIsFatalAndNamesTheMethod() {
    SFException e =
        assertThrows(
            SFException.class,
            () ->
                FFIUtil.getFFIResult(
                    "{\"Ok\":", new TypeReference<FFIResult<String>>() {}, "getPipeName"));
    assertEquals(ErrorCode.FATAL.getErrorCodeName(), e.getErrorCodeName());
    assertTrue(e.getMessage().contains("method=getPipeName"), e.getMessage());
  }

  @Test
  void openChannelResultConvertsTimesAndKeepsAbsentValuesNull() {
    CoreOpenChannelResult result =
        FFIUtil.getFFIResult(
            "{\"Ok\":{\"channel_ref\":5,\"channel_status\":" + STATUS + "}}}",
            new TypeReference<FFIResult<CoreOpenChannelResult>>() {},
            "openChannel");
    // channel_ref becomes the value held by the RustPointer that the channel will use.
    assertEquals(5, result.getChannelPtr().getPointer());
    ChannelStatus status = result.getChannelStatus().toChannelStatus();
    assertEquals("7", status.getLatestCommittedOffsetToken());
    assertEquals("SUCCESS", status.getStatusCode());
    // Millisecond fields become Instants: created_on_ms 1500 gives Instant.ofEpochMilli(1500).
    assertEquals(Instant.ofEpochMilli(1500), status.getCreatedOn());
    assertEquals(Instant.ofEpochMilli(2000), status.getLastRefreshedOn());
    assertEquals(3, status.getRowsInsertedCount());
    assertEquals(4, status.getRowsParsedCount());
    // STATUS carries no latency or last-error-timestamp field, so both stay null rather than zero.
    assertNull(status.getServerAvgProcessingLatency());
    assertNull(status.getLastErrorTimestamp());
  }

  @Test
  void statusBatchIsKeyedByChannelName() {
    CoreChannelStatusBatch batch =
        FFIUtil.getFFIResult(
            "{\"Ok\":{\"channel_statuses\":{\"C\":"
                + STATUS
                + ",\"snowflake_avg_processing_latency_ms\":250,\"last_error_timestamp_ms\":900}}}}",
            new TypeReference<FFIResult<CoreChannelStatusBatch>>() {},
            "getChannelStatusBatch");
    // The batch map is keyed by the names under channel_statuses, here "C".
    ChannelStatus status = batch.toChannelStatusBatch().getChannelStatusBatch().get("C");
    assertEquals("C", status.getChannelName());
    // snowflake_avg_processing_latency_ms 250 becomes a 250 ms Duration, and
    // last_error_timestamp_ms 900 becomes an Instant.
    assertEquals(Duration.ofMillis(250), status.getServerAvgProcessingLatency());
    assertEquals(Instant.ofEpochMilli(900), status.getLastErrorTimestamp());
  }

  @Test
  void errorCodeFromStringMatchesTheCodeNameOnly() {
    assertEquals(ErrorCode.INVALID_ARGUMENT, ErrorCode.fromString("InvalidArgument"));
    assertEquals(ErrorCode.CLOSED_CLIENT_ERROR, ErrorCode.fromString("ClosedClientError"));
    // Lookup matches the CamelCase code name, not the enum constant's name, and yields null for an
    // unknown name or null instead of throwing.
    assertNull(ErrorCode.fromString("INVALID_ARGUMENT"));
    assertNull(ErrorCode.fromString(null));
  }
}
