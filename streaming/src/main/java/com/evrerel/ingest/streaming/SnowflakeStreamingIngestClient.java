package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jsr305.Nonnull;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * AutoCloseable, so it can be used in try-with-resources, where the no-arg close() runs.
 */
public interface SnowflakeStreamingIngestClient extends AutoCloseable {
  /** Close the client, which will flush first and then release all the resources */
  @Override
  void close();

  /**
   * Close the client
   *
   * @param waitForFlush whether to wait for flush
   * @param timeoutDuration maximum timeout to wait
   * @return a CompletableFuture which will complete exceptionally if the close is not successful.
   */
  CompletableFuture<Void> close(boolean waitForFlush, @Nonnull Duration timeoutDuration);

  /** Initiates a flush for all channels but does not wait for them to complete. */
  void initiateFlush();

  /**
   * Open a channel against a specified target table
   *
   * @param channelName name of the channel to be created
   * @return an open channel result object containing the channel (if creation is successful) and
   *     the channel status
   * @throws SFException if validation fails or error from server (e.g. pipe doesn't exist)
   */
  OpenChannelResult openChannel(String channelName);

  /**
   * Open a channel against a specified target table
   *
   * @param channelName name of the channel to be created
   * @param offsetToken starting offset token
   * @return an open channel result object containing the channel (if creation is successful) and
   *     the channel status
   * @throws SFException if validation fails or error from server (e.g. pipe doesn't exist)
   */
  OpenChannelResult openChannel(String channelName, String offsetToken);

  /**
   * Drop a channel
   *
   * @param channelName name of the channel to be dropped
   */
  void dropChannel(String channelName);

  /**
   * Returns the latest committed offset token for a list of channels.
   *
   * @param channelNames list of channel names to fetch
   * @return A map from channel name to the latest committed offset token of the channel
   */
  Map<String, String> getLatestCommittedOffsetTokens(List<String> channelNames);

  /**
   * Returns the status for a list of channels.
   *
   * @param channelNames list of channel names to fetch
   * @return the statuses of the channels, keyed by channel name
   */
  ChannelStatusBatch getChannelStatus(List<String> channelNames);

  /** Is the client closed */
  boolean isClosed();

  /**
   * Returns a CompletableFuture that completes when all the data in the channels are committed or
   * errors out.
   *
   * @param timeoutDuration maximum timeout to wait
   */
  CompletableFuture<Void> waitForFlush(Duration timeoutDuration);

  /** Get the target database associated with the client. */
  String getDBName();

  /** Get the target schema associated with the client. */
  String getSchemaName();

  /** Get the target pipe associated with the client. */
  String getPipeName();

  /** Get the name of the client. */
  String getClientName();
}
