/*
 * Sends rows to a native channel reached through channelPtr, serializing them first to
 * newline-delimited JSON, and answers every status, name and lifecycle query with an FFIChannel
 * call on that same pointer. Native waits for flush or commit run as tasks on executorService, and
 * their outcome is reported through CompletableFutures built here. The pendingFutures map is the
 * instance the client keeps for this channel name, so close fails any unfinished entries and then
 * empties it for both sides. waitForCommit polls the committed token and reschedules itself until
 * the predicate matches, the channel turns invalid or closed, or the deadline passes.
 */
package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.core.util.ByteArrayBuilder;
import com.evrerel.shaded.jackson.databind.ObjectWriter;
import com.evrerel.shaded.jackson.databind.SequenceWriter;
import com.evrerel.shaded.jsr305.Nonnull;
import com.evrerel.shaded.jsr305.Nullable;

import java.io.IOException;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Internal implementation for Streaming ingest Channel that delegates to Rust SDK via FFI */
class SnowflakeStreamingIngestChannelInternal implements SnowflakeStreamingIngestChannel {

  private static final Logger log =
      LoggerFactory.getLogger(SnowflakeStreamingIngestChannelInternal.class);
  private final RustPointer channelPtr;

  private final ExecutorService executorService;
  /**
   * Keyed by a long id. The caller supplies and keeps this map, so completions and the clear done
   * in close are visible to it as well.
   */
  private final Map<Long, CompletableFuture<Void>> pendingFutures;
  private final ObjectWriter ndjsonObjectWriter;

  /**
   * Upper bound on the gap between commit polls. The last poll before the deadline waits only for
   * the time that remains.
   */
  protected static final int WAIT_FOR_COMMIT_CHECK_INTERVAL_MS = 1_000;

  SnowflakeStreamingIngestChannelInternal(
      RustPointer channelPtr,
      ExecutorService executorService,
      Map<Long, CompletableFuture<Void>> pendingFutures,
      BinaryInputFormat binaryInputFormat) {
    this.channelPtr = channelPtr;
    this.executorService = executorService;
    this.pendingFutures = pendingFutures;
    this.ndjsonObjectWriter = Utils.getNdJsonObjectWriter(binaryInputFormat);
  }

  @Override
  public void close() {
    try {
      // Duration.ZERO becomes timeoutInSeconds 0 for the native close. A TimeoutException is
      // wrapped unchecked because this overload cannot declare it.
      close(true, Duration.ZERO);
    } catch (TimeoutException e) {
      throw new RuntimeException("Close operation timed out", e);
    }
  }

  @Override
  public void close(boolean waitForFlush, Duration timeoutDuration) throws TimeoutException {
    if (timeoutDuration != null && timeoutDuration.isNegative()) {
      throw new IllegalArgumentException("Timeout duration cannot be negative");
    }

    // getSeconds truncates, so 1.9 s becomes 1 and 500 ms becomes 0, the same value a null timeout
    // gives.
    int timeoutInSeconds = (timeoutDuration == null) ? 0 : (int) timeoutDuration.getSeconds();

    // exceptions from closeChannelFFI are propagated to the caller
    try {
      FFIChannel.closeChannelFFI(channelPtr, waitForFlush, timeoutInSeconds);
    } catch (SFException e) {
      // A native flush timeout is recognised only by its error code name and surfaces as
      // TimeoutException. The pending futures below are then left untouched.
      if (e.getErrorCodeName().equals("ChannelWaitForFlushTimeout")) {
        throw new TimeoutException(e.getMessage());
      } else if (!e.getErrorCodeName().equals(ErrorCode.CLOSED_CHANNEL_ERROR.getErrorCodeName())) {
        // if this is anything but CLOSED_CHANNEL_ERROR, we want to propagate this
        // For CLOSED_CHANNEL_ERROR, we still want to complete pending futures and clean them up
        // (i.e. don't want to propagate for a channel that is into a closed state already)
        throw e;
      }
    }

    // close any pending futures for this channel
    for (CompletableFuture<Void> future : pendingFutures.values()) {
      // Futures the native callback already finished keep their result; only unfinished ones are
      // failed.
      if (!future.isDone()) {
        future.completeExceptionally(
            new SFException(ErrorCode.CLOSED_CHANNEL_ERROR, "Channel closed with pending futures"));
      }
    }
    // clear pending futures - all futures that were in this set should be completed
    pendingFutures.clear();
  }

  @Override
  public CompletableFuture<Void> waitForFlush(Duration timeoutDuration) {
    if (timeoutDuration != null && timeoutDuration.isNegative()) {
      throw new IllegalArgumentException("Timeout duration cannot be negative");
    }

    // This check runs on the caller thread, so a closed channel throws at the call instead of
    // failing the returned future.
    if (isClosed()) {
      throw new SFException(ErrorCode.CLOSED_CHANNEL_ERROR, "Channel closed for waitForFlush");
    }

    int timeoutInSeconds = (timeoutDuration == null) ? 0 : (int) timeoutDuration.getSeconds();
    // The task completes this future by hand, so the future that supplyAsync returns always holds
    // null and is dropped.
    CompletableFuture<Void> flushFuture = new CompletableFuture<>();

    CompletableFuture.supplyAsync(
        () -> {
          try {
            FFIChannel.waitForFlushFFI(channelPtr, timeoutInSeconds);
            flushFuture.complete(null);
          } catch (SFException e) {
            if (e.getErrorCodeName().equals("ChannelWaitForFlushTimeout")) {
              flushFuture.completeExceptionally(new TimeoutException(e.getMessage()));
            } else {
              flushFuture.completeExceptionally(e);
            }
          } catch (Exception e) {
            // Wrapping other exceptions as FATAL means the future fails only with SFException or
            // TimeoutException.
            SFException exception =
                new SFException(ErrorCode.FATAL, "Unexpected error while waiting for flush", e);
            flushFuture.completeExceptionally(exception);
          }
          return null;
        },
        executorService);

    return flushFuture;
  }

  @Override
  public void appendRow(@Nonnull Map<String, Object> row, @Nullable String offsetToken) {
    // A single row uses the same token as both the start and the end of its range.
    appendRows(Collections.singletonList(row), offsetToken, offsetToken);
  }

  @Override
  public void appendRows(
      @Nonnull Iterable<Map<String, Object>> rows,
      @Nullable String startOffsetToken,
      @Nullable String endOffsetToken) {
    // The row count comes from getIterableSize, which walks rows a second time when they are not a
    // Collection.
    byte[] serializedRows = serializeRowsToBytes(rows);
    FFIChannel.appendRowsFFI(
        channelPtr,
        serializedRows,
        startOffsetToken,
        endOffsetToken,
        getIterableSize(rows),
        serializedRows.length);
  }

  byte[] serializeRowsToBytes(Iterable<Map<String, Object>> rows) {
    try {
      try (ByteArrayBuilder byteBuf = new ByteArrayBuilder()) {
        SequenceWriter writer = ndjsonObjectWriter.writeValues(byteBuf);
        // Each map is written as one JSON value on its own line; two rows give two
        // newline-separated objects.
        writer.writeAll(rows);
        // The writer is closed before toByteArray so that its buffered output reaches byteBuf.
        writer.close();
        byte[] result = byteBuf.toByteArray();
        byteBuf.release();
        return result;
      }
    } catch (IOException e) {
      throw new SFException(
          ErrorCode.SERIALIZATION_ERROR, "Error when serializing rows to new line delimited json", e);
    }
  }

  @Override
  public String getLatestCommittedOffsetToken() {
    // Fetches the whole native status to read this one field.
    return getChannelStatus().getLatestCommittedOffsetToken();
  }

  @Override
  public ChannelStatus getChannelStatus() {
    CoreChannelStatus channelStatus = FFIChannel.getChannelStatusFFI(channelPtr);
    return channelStatus.toChannelStatus();
  }

  @Override
  public CompletableFuture<Void> waitForCommit(
      Predicate<String> tokenChecker, Duration timeoutDuration) {
    // The duration must be non-null here, unlike waitForFlush, and bad arguments raise SFException
    // INVALID_ARGUMENT.
    if (timeoutDuration.isNegative()) {
      throw new SFException(ErrorCode.INVALID_ARGUMENT, "timeoutDuration cannot be negative");
    }
    if (tokenChecker == null) {
      throw new SFException(ErrorCode.INVALID_ARGUMENT, "tokenChecker cannot be null");
    }

    // The start time is taken on the caller thread, so time the first task spends queued on the
    // executor counts against the timeout.
    long startTimeMillis = System.currentTimeMillis();
    long timeoutMillis = timeoutDuration.toMillis();
    CompletableFuture<Void> commitFuture = new CompletableFuture<>();

    CompletableFuture.supplyAsync(
        () -> {
          checkForCommitWithDelay(
              tokenChecker, startTimeMillis, timeoutMillis, executorService, commitFuture);
          return null;
        },
        executorService);

    return commitFuture;
  }

  void invalidateChannel(String errorMsg) {
    FFIChannel.invalidateChannelFFI(channelPtr, errorMsg);
  }

  private void checkForCommitWithDelay(
      Predicate<String> tokenChecker,
      long startTimeMillis,
      long timeoutMillis,
      ExecutorService executor,
      CompletableFuture<Void> commitFuture) {
    try {
      // Ends the polling chain if the future was already completed elsewhere, for example by the
      // caller.
      if (commitFuture.isDone()) {
        return;
      }

      if (isClosed()) {
        commitFuture.completeExceptionally(
            new SFException(ErrorCode.CLOSED_CHANNEL_ERROR, "Channel closed for waitForCommit"));
        return;
      }

      ChannelStatus channelStatus = getChannelStatus();
      String currentChannelCommittedToken = channelStatus.getLatestCommittedOffsetToken();

      boolean reachTargetToken = false;
      try {
        // The predicate is tested before the status code, so a matching committed token succeeds
        // even when the status is no longer SUCCESS.
        if (tokenChecker.test(currentChannelCommittedToken)) {
          reachTargetToken = true;
        }
      } catch (Exception e) {
        // A predicate that throws ends the wait at once instead of being retried.
        SFException sfException =
            new SFException(
                ErrorCode.TOKEN_CHECKER_ERROR,
                "Unexpected error when comparing lastCommittedOffsetToken with tokenChecker",
                e);
        commitFuture.completeExceptionally(sfException);
        return;
      }

      if (reachTargetToken) {
        commitFuture.complete(null);
        return;
      }

      if (!channelStatus.getStatusCode().equals("SUCCESS")) {
        commitFuture.completeExceptionally(
            new SFException(
                ErrorCode.INVALID_CHANNEL_ERROR,
                "Channel is invalid in the remote with status: " + channelStatus.getStatusCode()));
        return;
      }

      // Example with a 2500 ms timeout: polls run at about 0, 1000 and 2000 ms; at 2000 the
      // remaining 500 ms becomes the delay, and a poll near 2500 ms with the token still unmet
      // fails with TimeoutException.
      long elapsedTimeMillis = System.currentTimeMillis() - startTimeMillis;
      if (elapsedTimeMillis >= timeoutMillis) {
        commitFuture.completeExceptionally(new TimeoutException("Wait for commit timed out"));
        return;
      }

      long remainingTimeMillis = Math.max(0, timeoutMillis - elapsedTimeMillis);
      long delayMs = Math.min(WAIT_FOR_COMMIT_CHECK_INTERVAL_MS, remainingTimeMillis);

      // The next poll is a new task that delayedExecutor hands to the same executor after delayMs,
      // so no thread sleeps between polls.
      CompletableFuture.supplyAsync(
          () -> {
            checkForCommitWithDelay(
                tokenChecker, startTimeMillis, timeoutMillis, executor, commitFuture);
            return null;
          },
          CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS, executor));
    } catch (SFException e) {
      // Failures such as a status fetch error complete commitFuture; without this they would be
      // lost in the discarded supplyAsync future.
      commitFuture.completeExceptionally(e);
    } catch (Exception e) {
      SFException sfException =
          new SFException(ErrorCode.FATAL, "Unexpected error while waiting for commit", e);
      commitFuture.completeExceptionally(sfException);
    }
  }

  @Override
  public void initiateFlush() {
    FFIChannel.initiateFlushFFI(channelPtr);
  }

  @Override
  public boolean isClosed() {
    return FFIChannel.isChannelClosedFFI(channelPtr);
  }

  @Override
  public String getChannelName() {
    return FFIChannel.getChannelNameFFI(channelPtr);
  }

  @Override
  public String getDBName() {
    return FFIChannel.getDBNameFFI(channelPtr);
  }

  @Override
  public String getSchemaName() {
    return FFIChannel.getSchemaNameFFI(channelPtr);
  }

  @Override
  public String getPipeName() {
    return FFIChannel.getPipeNameFFI(channelPtr);
  }

  @Override
  public String getFullyQualifiedPipeName() {
    return FFIChannel.getFullyQualifiedPipeNameFFI(channelPtr);
  }

  @Override
  public String getFullyQualifiedChannelName() {
    return FFIChannel.getFullyQualifiedChannelNameFFI(channelPtr);
  }

  private static int getIterableSize(Iterable<?> iterable) {
    // A Collection reports its size directly; any other Iterable is counted by a full pass.
    if (iterable instanceof Collection<?>) {
      return ((Collection<?>) iterable).size();
    }
    int count = 0;
    for (Object o : iterable) {
      count++;
    }
    return count;
  }
}
