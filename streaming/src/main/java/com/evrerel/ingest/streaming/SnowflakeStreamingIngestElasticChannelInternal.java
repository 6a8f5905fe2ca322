/*
 * Implements the channel contract by forwarding each operation through FFIChannel calls on one
 * RustPointer handle. An append serializes the rows to newline-delimited JSON, registers a new
 * future under the id that FFIChannel returns, and hands that future back. The future map comes
 * from the constructor's caller. Every public method except isClosed first rejects the call once
 * the handle reports closed, and destroy tears the handle down.
 */
package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.databind.ObjectWriter;
import com.evrerel.shaded.jsr305.Nonnull;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

class SnowflakeStreamingIngestElasticChannelInternal implements SnowflakeStreamingIngestElasticChannel {
  private final RustPointer channelPtr;
  /**
   * Supplied by the caller and possibly shared. Its monitor guards assigning the id and putting
   * the future in appendRows.
   */
  private final Map<Long, CompletableFuture<Void>> pendingFutures;
  /**
   * Built once from the binary input format, so every append on this channel serializes with the
   * same writer.
   */
  private final ObjectWriter ndjsonObjectWriter;
  private final String closedErrorMessage;

  SnowflakeStreamingIngestElasticChannelInternal(RustPointer channelPtr,
                                                 Map<Long, CompletableFuture<Void>> pendingFutures,
                                                 BinaryInputFormat binaryInputFormat,
                                                 String closedErrorMessage) {
    this.channelPtr = channelPtr;
    this.pendingFutures = pendingFutures;
    this.ndjsonObjectWriter = Utils.getNdJsonObjectWriter(binaryInputFormat);
    this.closedErrorMessage = closedErrorMessage;
  }

  /**
   * Consults only channelPtr and not isChannelClosedFFI, so it does not catch a closure that only
   * FFIChannel reports.
   */
  private void throwIfClosed() {
    if (this.channelPtr.isClosed()) {
      throw new SFException(ErrorCode.CLOSED_ELASTIC_CHANNEL_ERROR, closedErrorMessage);
    }
  }

  @Override
  public CompletableFuture<Void> appendRow(@Nonnull Map<String, Object> row) {
    Objects.requireNonNull(row, "row must not be null");
    // Wrapping the row in a one-element list sends single and batch appends down the same path,
    // and each produces one future.
    return appendRows(Collections.singletonList(row));
  }

  @Override
  public CompletableFuture<Void> appendRows(@Nonnull Iterable<Map<String, Object>> rows) {
    Objects.requireNonNull(rows, "rows must not be null");
    throwIfClosed();
    // Serializing runs before the lock. A slow serialize does not hold pendingFutures, and a
    // failing one registers no future.
    Utils.SerializedRows serialized = Utils.serializeRows(rows, ndjsonObjectWriter);
    CompletableFuture<Void> future = new CompletableFuture<>();
    Long futureId;
    CompletableFuture<Void> previous;
    // The core callback locks this same map, so it cannot look the id up before the put below.
    synchronized (pendingFutures) {
      // Passes the row count and payload byte length along with the bytes. The returned id is the
      // key the completion side uses to find this future.
      futureId =
   FFIChannel.appendRowsWithWaitFFI(
          this.channelPtr,
          serialized.getBytes(),
          null,
          null,
          serialized.getNumRows(),
          serialized.getBytes().length
      );
      previous = pendingFutures.put(futureId, future);
    }
    // For example, if FFIChannel returns id 7 while id 7 is still pending, the old future fails
    // with FATAL and the channel is invalidated. The new future stays in the map, and the caller
    // gets the exception instead of it.
    if (previous != null) {
      // Duplicate future id; fail fast to avoid leaking the old future.
      String errorMsg = "Duplicate future_id=" + futureId + " in pendingFutures";
      SFException error = new SFException(ErrorCode.FATAL, errorMsg);
      previous.completeExceptionally(error);
      // Invalidate the channel ourselves
      FFIChannel.invalidateChannelFFI(
          this.channelPtr,
          errorMsg
      );
      throw error;
    }
    return future;
  }

  @Override
  public void initiateFlush() {
    throwIfClosed();
    FFIChannel.initiateFlushFFI(this.channelPtr);
  }

  @Override
  public ChannelStatus getChannelStatus() {
    throwIfClosed();
    CoreChannelStatus channelStatus = FFIChannel.getChannelStatusFFI(this.channelPtr);
    return channelStatus.toChannelStatus();
  }

  @Override
  public boolean isClosed() {
    // Reports closed if either the local handle or FFIChannel says so. It never calls
    // throwIfClosed, so it can be called after close without throwing.
    return this.channelPtr.isClosed() || FFIChannel.isChannelClosedFFI(this.channelPtr);
  }

  @Override
  public String getChannelName() {
    this.throwIfClosed();
    return FFIChannel.getChannelNameFFI(this.channelPtr);
  }

  @Override
  public String getDBName() {
    this.throwIfClosed();
    return FFIChannel.getDBNameFFI(this.channelPtr);
  }

  @Override
  public String getSchemaName() {
    this.throwIfClosed();
    return FFIChannel.getSchemaNameFFI(this.channelPtr);
  }

  @Override
  public String getPipeName() {
    this.throwIfClosed();
    return FFIChannel.getPipeNameFFI(this.channelPtr);
  }

  @Override
  public String getFullyQualifiedPipeName() {
    this.throwIfClosed();
    return FFIChannel.getFullyQualifiedPipeNameFFI(this.channelPtr);
  }

  @Override
  public String getFullyQualifiedChannelName() {
    this.throwIfClosed();
    return FFIChannel.getFullyQualifiedChannelNameFFI(this.channelPtr);
  }

  void destroy() {
    // Package-private teardown that passes the closed-channel error code to FFIChannel along with
    // the handle.
    FFIChannel.destroyChannelFFI(this.channelPtr, ErrorCode.CLOSED_ELASTIC_CHANNEL_ERROR);
  }
}
