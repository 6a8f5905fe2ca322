/*
 * Holds one channel's status as bound from JSON and turns it into a ChannelStatus. Jackson fills
 * the fields through the annotated setters, and each getter is marked with the same key, so the
 * object writes back out under the same names. Once binding is done, toChannelStatus reads every
 * field once and builds the result. It changes millisecond counts into Instant and Duration values
 * and keeps null where the boxed fields are null. No field is checked or validated here.
 */
package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

/**
 * Jackson-bound core form of a channel status. Snake_case JSON keys map through the JsonProperty
 * on each accessor, and times arrive as epoch milliseconds.
 */
class CoreChannelStatus {
  /**
   * String fields have no default, so any key missing from the JSON leaves the field null, and
   * toChannelStatus passes that null straight into ChannelStatus.
   */
  private String databaseName;
  private String schemaName;
  private String pipeName;
  private String channelName;
  private String statusCode;
  private String latestCommittedOffsetToken;
  /**
   * Primitive millisecond fields stay 0 when their key is absent, and toChannelStatus then turns
   * them into Instant.EPOCH rather than null.
   */
  private long createdOnMs;
  /**
   * Row counters are primitive like createdOnMs, so a missing count reads as 0 and cannot be told
   * apart from a reported zero.
   */
  private long rowsInserted;
  private long rowsParsed;
  private long rowsErrorCount;
  private String lastErrorOffsetUpperBound;
  private String lastErrorMessage;
  /**
   * Boxed so an absent or JSON null value stays null instead of 0; toChannelStatus passes that
   * null through.
   */
  private Long lastErrorTimestampMs;
  /**
   * Boxed like lastErrorTimestampMs, so when the latency is absent ChannelStatus gets a null
   * Duration rather than Duration.ZERO.
   */
  private Long snowflakeAvgProcessingLatencyMs;
  /**
   * Primitive, so a missing last_refreshed_on_ms becomes Instant.EPOCH after conversion, unlike
   * the boxed error timestamp.
   */
  private long lastRefreshedOnMs;

  @JsonProperty("database_name")
  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  @JsonProperty("database_name")
  public String getDatabaseName() {
    return databaseName;
  }

  @JsonProperty("schema_name")
  public void setSchemaName(String schemaName) {
    this.schemaName = schemaName;
  }

  @JsonProperty("schema_name")
  public String getSchemaName() {
    return schemaName;
  }

  @JsonProperty("pipe_name")
  public void setPipeName(String pipeName) {
    this.pipeName = pipeName;
  }

  @JsonProperty("pipe_name")
  public String getPipeName() {
    return pipeName;
  }

  @JsonProperty("channel_name")
  public void setChannelName(String channelName) {
    this.channelName = channelName;
  }

  @JsonProperty("channel_name")
  public String getChannelName() {
    return channelName;
  }

  /**
   * The getter and setter carry the same key, so status_code is used both when reading and when
   * writing JSON, whatever order the two methods appear in.
   */
  @JsonProperty("status_code")
  public String getStatusCode() {
    return statusCode;
  }

  @JsonProperty("status_code")
  public void setStatusCode(String statusCode) {
    this.statusCode = statusCode;
  }

  /**
   * The JSON key says "last" while the Java name says "latest"; both refer to the same committed
   * token.
   */
  @JsonProperty("last_committed_offset_token")
  public void setLatestCommittedOffsetToken(String latestCommittedOffsetToken) {
    this.latestCommittedOffsetToken = latestCommittedOffsetToken;
  }

  @JsonProperty("last_committed_offset_token")
  public String getLatestCommittedOffsetToken() {
    return latestCommittedOffsetToken;
  }

  @JsonProperty("created_on_ms")
  public void setCreatedOnMs(long createdOnMs) {
    this.createdOnMs = createdOnMs;
  }

  @JsonProperty("created_on_ms")
  public long getCreatedOnMs() {
    return createdOnMs;
  }

  @JsonProperty("rows_inserted")
  public void setRowsInserted(long rowsInserted) {
    this.rowsInserted = rowsInserted;
  }

  @JsonProperty("rows_inserted")
  public long getRowsInserted() {
    return rowsInserted;
  }

  @JsonProperty("rows_parsed")
  public void setRowsParsed(long rowsParsed) {
    this.rowsParsed = rowsParsed;
  }

  @JsonProperty("rows_parsed")
  public long getRowsParsed() {
    return rowsParsed;
  }

  @JsonProperty("rows_error_count")
  public void setRowsErrorCount(long rowsErrorCount) {
    this.rowsErrorCount = rowsErrorCount;
  }

  @JsonProperty("rows_error_count")
  public long getRowsErrorCount() {
    return rowsErrorCount;
  }

  /**
   * In ChannelStatus this becomes lastErrorOffsetTokenUpperBound.
   */
  @JsonProperty("last_error_offset_upper_bound")
  public void setLastErrorOffsetUpperBound(String lastErrorOffsetUpperBound) {
    this.lastErrorOffsetUpperBound = lastErrorOffsetUpperBound;
  }

  @JsonProperty("last_error_offset_upper_bound")
  public String getLastErrorOffsetUpperBound() {
    return lastErrorOffsetUpperBound;
  }

  @JsonProperty("last_error_message")
  public void setLastErrorMessage(String lastErrorMessage) {
    this.lastErrorMessage = lastErrorMessage;
  }

  @JsonProperty("last_error_message")
  public String getLastErrorMessage() {
    return lastErrorMessage;
  }

  /**
   * Takes a boxed Long so that a JSON null keeps the field null, which toChannelStatus needs to
   * tell a missing error time from epoch 0.
   */
  @JsonProperty("last_error_timestamp_ms")
  public void setLastErrorTimestampMs(Long lastErrorTimestampMs) {
    this.lastErrorTimestampMs = lastErrorTimestampMs;
  }

  @JsonProperty("last_error_timestamp_ms")
  public Long getLastErrorTimestampMs() {
    return lastErrorTimestampMs;
  }

  /**
   * The value is in milliseconds and is turned into a Duration only when it is not null, for
   * example 1200 becomes PT1.2S.
   */
  @JsonProperty("snowflake_avg_processing_latency_ms")
  public void setSnowflakeAvgProcessingLatencyMs(Long snowflakeAvgProcessingLatencyMs) {
    this.snowflakeAvgProcessingLatencyMs = snowflakeAvgProcessingLatencyMs;
  }

  @JsonProperty("snowflake_avg_processing_latency_ms")
  public Long getSnowflakeAvgProcessingLatencyMs() {
    return snowflakeAvgProcessingLatencyMs;
  }

  /**
   * Keeps the raw millisecond count; the conversion to an Instant happens only in toChannelStatus.
   */
  @JsonProperty("last_refreshed_on_ms")
  public void setLastRefreshedOnMs(long lastRefreshedOnMs) {
    this.lastRefreshedOnMs = lastRefreshedOnMs;
  }

  @JsonProperty("last_refreshed_on_ms")
  public long getLastRefreshedOnMs() {
    return lastRefreshedOnMs;
  }

  /**
   * Epoch-millisecond fields become Instants and the latency becomes a Duration. For example,
   * created_on_ms 1500 gives an Instant 1.5 s after the epoch, and latency 250 gives PT0.25S.
   */
  public ChannelStatus toChannelStatus() {
    // Arguments are positional and several share a type: six Strings, three row counts and two
    // millisecond Instants. Swapping two of the same type, such as rowsInserted and rowsParsed,
    // would still compile but put values in the wrong ChannelStatus fields, so this order must
    // follow the constructor.
    return new ChannelStatus(
        databaseName,
        schemaName,
        pipeName,
        channelName,
        statusCode,
        latestCommittedOffsetToken,
        Instant.ofEpochMilli(createdOnMs),
        rowsInserted,
        rowsParsed,
        rowsErrorCount,
        lastErrorOffsetUpperBound,
        lastErrorMessage,
        Optional.ofNullable(lastErrorTimestampMs).map(Instant::ofEpochMilli).orElse(null),
        Optional.ofNullable(snowflakeAvgProcessingLatencyMs).map(Duration::ofMillis).orElse(null),
        Instant.ofEpochMilli(lastRefreshedOnMs));
  }
}
