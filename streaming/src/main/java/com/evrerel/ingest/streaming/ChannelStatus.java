package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jsr305.Nullable;

import java.time.Duration;
import java.time.Instant;

/**
 * Public snapshot of one channel's state. The no-arg constructor leaves every reference field null
 * and every count at zero.
 */
public class ChannelStatus {
  private String databaseName;
  private String schemaName;
  private String pipeName;
  private String channelName;
  private String statusCode;
  private String latestCommittedOffsetToken;
  /** @deprecated Use {@link #latestCommittedOffsetToken} instead. */
  @Deprecated private String latestOffsetToken;
  private Instant createdOn;
  private long rowsInsertedCount;
  private long rowsParsedCount;
  private long rowsErrorCount;
  private String lastErrorOffsetTokenUpperBound;
  private String lastErrorMessage;
  private Instant lastErrorTimestamp;
  private Duration serverAvgProcessingLatency;
  private Instant lastRefreshedOn;

  public ChannelStatus() {}

  public ChannelStatus(
      String databaseName,
      String schemaName,
      String pipeName,
      String channelName,
      String statusCode,
      @Nullable String latestCommittedOffsetToken,
      Instant createdOn,
      long rowsInsertedCount,
      long rowsParsedCount,
      long rowsErrorCount,
      @Nullable String lastErrorOffsetTokenUpperBound,
      @Nullable String lastErrorMessage,
      @Nullable Instant lastErrorTimestamp,
      @Nullable Duration snowflakeAvgProcessingLatency,
      Instant lastRefreshedOn) {
    this.databaseName = databaseName;
    this.schemaName = schemaName;
    this.pipeName = pipeName;
    this.channelName = channelName;
    this.statusCode = statusCode;
    this.latestCommittedOffsetToken = latestCommittedOffsetToken;
    this.createdOn = createdOn;
    this.rowsInsertedCount = rowsInsertedCount;
    this.rowsParsedCount = rowsParsedCount;
    this.rowsErrorCount = rowsErrorCount;
    this.lastErrorOffsetTokenUpperBound = lastErrorOffsetTokenUpperBound;
    this.lastErrorMessage = lastErrorMessage;
    this.lastErrorTimestamp = lastErrorTimestamp;
    // The parameter and field names differ, but both hold the server-reported average processing
    // latency.
    this.serverAvgProcessingLatency = snowflakeAvgProcessingLatency;
    this.lastRefreshedOn = lastRefreshedOn;
  }

  /** @return database name */
  public String getDatabaseName() {
    return databaseName;
  }

  /** @return schema name */
  public String getSchemaName() {
    return schemaName;
  }

  /** @return pipe name */
  public String getPipeName() {
    return pipeName;
  }

  /** @return channel name */
  public String getChannelName() {
    return channelName;
  }

  /** @return status code of channel */
  public String getStatusCode() {
    return statusCode;
  }

  /** @return last committed offset token */
  public String getLatestCommittedOffsetToken() {
    return latestCommittedOffsetToken;
  }

  /**
   * @return last committed offset token
   * @deprecated Use {@link #getLatestCommittedOffsetToken()} instead.
   */
  @Deprecated
  public String getLatestOffsetToken() {
    // This reads latestCommittedOffsetToken, not the deprecated field, so old and new getters
    // return the same value.
    return latestCommittedOffsetToken;
  }

  /** @return created timestamp */
  public Instant getCreatedOn() {
    return createdOn;
  }

  /** @return total number of rows inserted so far */
  public long getRowsInsertedCount() {
    return rowsInsertedCount;
  }

  /** @return total number of rows parsed so far */
  public long getRowsParsedCount() {
    return rowsParsedCount;
  }

  /** @return total number of rows with error so far */
  public long getRowsErrorCount() {
    return rowsErrorCount;
  }

  /** @return last offset token upper bound of rows with error */
  public String getLastErrorOffsetTokenUpperBound() {
    return lastErrorOffsetTokenUpperBound;
  }

  /** @return last error message */
  public String getLastErrorMessage() {
    return lastErrorMessage;
  }

  /** @return last error timestamp */
  public Instant getLastErrorTimestamp() {
    // Null when the core reported no error timestamp.
    return lastErrorTimestamp;
  }

  /** @return average server-side processing latency */
  public Duration getServerAvgProcessingLatency() {
    // Null when the core reported no latency figure.
    return serverAvgProcessingLatency;
  }

  /** @return last time channel status refreshed */
  public Instant getLastRefreshedOn() {
    return lastRefreshedOn;
  }
}
