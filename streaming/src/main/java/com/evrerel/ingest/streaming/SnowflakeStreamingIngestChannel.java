package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jsr305.Nonnull;
import com.evrerel.shaded.jsr305.Nullable;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

/**
 * A channel that sends new rows into Snowflake.
 *
 * <p>Each channel is identified by a {@link
 * SnowflakeStreamingIngestChannel#getFullyQualifiedChannelName}.
 */
public interface SnowflakeStreamingIngestChannel extends AutoCloseable {

  /** Closes the streaming ingest channel. */
  @Override
  void close();

  /**
   * Closes the streaming ingest channel.
   *
   * @param waitForFlush whether wait for flush until timeout
   * @param timeout how long to wait if waitForFlush is true
   * @throws TimeoutException if the flush does not finish within the timeout
   */
  void close(boolean waitForFlush, Duration timeout) throws TimeoutException;

  /**
   * Inserts a row into the channel.
   *
   * @param row object data to send to Snowflake represented as a map of column name to value
   * @param offsetToken offset of given row, used for replay in case of failures
   * @throws SFException if the row cannot be accepted
   */
  void appendRow(@Nonnull Map<String, Object> row, @Nullable String offsetToken);

  /**
   * Inserts a batch of rows into the channel.
   *
   * @param rows object data to send to Snowflake represented as a list of maps of column name to
   *     value
   * @param startOffsetToken offset of the first row
   * @param endOffsetToken offset of the last row, used for replay in case of failures
   * @throws SFException if the rows cannot be accepted
   */
  void appendRows(
      @Nonnull Iterable<Map<String, Object>> rows,
      @Nullable String startOffsetToken,
      @Nullable String endOffsetToken);

  /** @return the latest committed offset token from Snowflake */
  @Nullable
  String getLatestCommittedOffsetToken();

  /** @return the channel status */
  ChannelStatus getChannelStatus();

  /**
   * Wait until the latest committed offset token satisfies the provided token checker.
   *
   * @param tokenChecker predicate that tests the latest committed offset token
   * @param timeout the timeout duration
   * @return A future which completes once the token checker accepts the latest committed offset
   *     token.
   */
  CompletableFuture<Void> waitForCommit(Predicate<String> tokenChecker, Duration timeout);

  /**
   * Wait for rows appended before this call to be flushed from the client buffer to Snowflake.
   *
   * <p>The returned future completes after that flush — it does not wait for Snowflake to commit
   * the data. To wait for commit, use {@link #waitForCommit(Predicate, Duration)}.
   *
   * @param timeout the timeout duration. A null value means the call will wait forever
   * @return an empty future
   */
  CompletableFuture<Void> waitForFlush(@Nullable Duration timeout);

  /** Initiates a flush of the channel. */
  void initiateFlush();

  /**
   * Whether the channel is closed or not
   *
   * @return true if the channel is closed
   */
  boolean isClosed();

  /** @return the channel name */
  String getChannelName();

  /** @return the channel's database name */
  String getDBName();

  /** @return the channel's schema name */
  String getSchemaName();

  /** @return the channel's pipe name */
  String getPipeName();

  /** @return returns the fully qualified pipe name */
  String getFullyQualifiedPipeName();

  /** @return returns the fully qualified channel name */
  String getFullyQualifiedChannelName();
}
