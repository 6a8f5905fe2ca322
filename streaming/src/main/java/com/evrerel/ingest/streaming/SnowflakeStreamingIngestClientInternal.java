package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jsr305.Nonnull;
import com.evrerel.shaded.jsr305.Nullable;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SnowflakeStreamingIngestClientInternal implements SnowflakeStreamingIngestClient {

  private static final Logger log =
      LoggerFactory.getLogger(SnowflakeStreamingIngestClientInternal.class);
  private final RustPointer clientPtr;
  private final BinaryInputFormat binaryInputFormat;

  // user-provided or default executor associated with creating the client
  private final ExecutorService executorService;

  // whether the executor was created by the client and needs to be shutdown
  // this will be true if the user does not specify the executor service
  // and false otherwise
  private final boolean ownsExecutor;

  // mapping channel names to a set of pending futures tracked by the native client
  private final Map<String, Map<Long, CompletableFuture<Void>>> channelPendingFutures;

  SnowflakeStreamingIngestClientInternal(
      String clientName,
      String dbName,
      String schemaName,
      String pipeName,
      Properties properties,
      Map<String, Object> parameterOverrides,
      ExecutorService userProvidedExecutor) {
    Map<String, String> propertiesMap = new HashMap<>();

    // disable per-process memory throttling on Windows by default
    if (System.getProperty("os.name", "").toLowerCase().contains("windows")) {
      propertiesMap.put("mem_throttle_by_process", "false");
    }

    // overwrite property map with provided properties and parameters
    if (properties != null) {
      for (Map.Entry<Object, Object> entry : properties.entrySet()) {
        // Later puts replace earlier ones: default first, then properties, then parameter
        // overrides.
        propertiesMap.put(entry.getKey().toString(), entry.getValue().toString());
      }
    }
    if (parameterOverrides != null) {
      for (Map.Entry<String, Object> entry : parameterOverrides.entrySet()) {
        propertiesMap.put(entry.getKey(), entry.getValue().toString());
      }
    }

    // create the native client
    CoreClientCreateResult createResult =
        FFIClient.newClientFFI(
            clientName, dbName, schemaName, pipeName, null, propertiesMap, false);

    this.clientPtr = createResult.getClientPtr();
    this.binaryInputFormat = BinaryInputFormat.fromWireValue(createResult.getBinaryInputFormat());

    if (userProvidedExecutor != null) {
      this.executorService = userProvidedExecutor;
      this.ownsExecutor = false;
    } else {
      // Two daemon threads, so an unclosed client does not keep the JVM alive; both polling and
      // blocking native waits share this pool.
      this.executorService =
          Executors.newFixedThreadPool(
              2,
              r -> {
                Thread t = new Thread(r, "SnowflakeIngestClient-Executor");
                t.setDaemon(true);
                return t;
              });
      this.ownsExecutor = true;
    }
    this.channelPendingFutures = new ConcurrentHashMap<>();
  }

  protected ExecutorService getExecutorService() {
    return executorService;
  }

  @Override
  public OpenChannelResult openChannel(@Nonnull String channelName) {
    return openChannel(channelName, null);
  }

  @Override
  public OpenChannelResult openChannel(@Nonnull String channelName, @Nullable String offsetToken) {
    // create the mapping used to store the pending futures at the channel level
    Map<Long, CompletableFuture<Void>> pendingFutures = new ConcurrentHashMap<>();
    MarkCompleteCallback callback = new MarkCompleteCallback(channelName, pendingFutures);

    // set the mapping before creating the channel so that we don't have the possibility of
    // notifications being delivered but the mapping being unavailable
    channelPendingFutures.put(channelName, pendingFutures);

    CoreOpenChannelResult openChannelRes =
        FFIClient.openChannelFFI(clientPtr, channelName, offsetToken, callback, false);

    // this will be initialized and owned by the internal channel impl
    RustPointer channelPtr = openChannelRes.getChannelPtr();
    SnowflakeStreamingIngestChannel channel =
        new SnowflakeStreamingIngestChannelInternal(
            channelPtr, getExecutorService(), pendingFutures, this.binaryInputFormat);

    return new OpenChannelResult(channel, openChannelRes.getChannelStatus().toChannelStatus());
  }

  @Override
  public void initiateFlush() {
    FFIClient.initiateFlushFFI(clientPtr);
  }

  @Override
  public void close() {
    try {
      // Blocks for up to 60 seconds of native flush; any failure surfaces as a FATAL SFException.
      close(true, Duration.ofSeconds(60)).get();
    } catch (InterruptedException | ExecutionException e) {
      throw new SFException(ErrorCode.FATAL, "Unexpected error while closing client", e);
    }
  }

  @Override
  public CompletableFuture<Void> close(boolean waitForFlush, @Nonnull Duration timeoutDuration) {
    // The truncation to whole seconds happens on the caller's thread, so a null duration throws
    // here instead of failing the future.
    int timeoutInSeconds = (int) timeoutDuration.getSeconds();

    CompletableFuture<Void> flushFuture = new CompletableFuture<>();

    // if the client has already been closed, short-circuit and return completed future
    if (FFIClient.isClientClosedFFI(clientPtr)) {
      flushFuture.complete(null);
      return flushFuture;
    }

    CompletableFuture.supplyAsync(
        () -> {
          try {
            // The close runs on the same executor that it then shuts down; shutdown() lets this
            // running task finish. A failed close shuts it down too once the client is closed,
            // since a later close returns early then.
            try {
              FFIClient.closeClientFFI(clientPtr, waitForFlush, timeoutInSeconds);
            } finally {
              if (ownsExecutor && executorService != null && !executorService.isShutdown()
                  && FFIClient.isClientClosedFFI(clientPtr)) {
                // only shut down the executor if it was created by the client
                try {
                  executorService.shutdown();
                } catch (Exception e) {
                  log.error(
                      "Error shutting down executor for client={}, error_message={}",
                      getClientName(),
                      e.getMessage());
                }
              }
            }
            flushFuture.complete(null);
          } catch (SFException e) {
            // A concurrent or repeated close that reports CLOSED_CLIENT_ERROR counts as success.
            if (e.getErrorCodeName().equals(ErrorCode.CLOSED_CLIENT_ERROR.getErrorCodeName())) {
              // ignore exceptions if client is already closed
              flushFuture.complete(null);
              return null;
            }
            flushFuture.completeExceptionally(e);
          } catch (Exception e) {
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
  public void dropChannel(String channelName) {
    // If the native drop throws, the pending futures are kept and still tracked.
    FFIClient.dropChannelByNameFFI(clientPtr, channelName);

    // any pending futures that we have must be completed exceptionally as they are lost to the
    // client and will therefore never be resolved otherwise
    Map<Long, CompletableFuture<Void>> futures = channelPendingFutures.remove(channelName);
    if (futures != null) {
      for (CompletableFuture<Void> future : futures.values()) {
        if (!future.isDone()) {
          future.completeExceptionally(
              new SFException(ErrorCode.CLOSED_CHANNEL_ERROR, "Channel dropped with pending futures"));
        }
      }
    }
  }

  @Override
  public Map<String, String> getLatestCommittedOffsetTokens(List<String> channelNames) {
    ChannelStatusBatch channelStatusBatch = getChannelStatus(channelNames);
    // A collector is used instead of Collectors.toMap, which rejects null values; this matters
    // because committed tokens can be null.
    return channelStatusBatch.getChannelStatusBatch().entrySet().stream()
        .collect(
            HashMap::new,
            (m, e) -> m.put(e.getKey(), e.getValue().getLatestCommittedOffsetToken()),
            HashMap::putAll);
  }

  @Override
  public ChannelStatusBatch getChannelStatus(List<String> channelNames) {
    CoreChannelStatusBatch channelStatus =
        FFIClient.getChannelStatusBatchFFI(clientPtr, channelNames);
    return channelStatus.toChannelStatusBatch();
  }

  @Override
  public boolean isClosed() {
    return FFIClient.isClientClosedFFI(clientPtr);
  }

  @Override
  public String getClientName() {
    return FFIClient.getClientNameFFI(clientPtr);
  }

  @Override
  public String getDBName() {
    return FFIClient.getDBNameFFI(clientPtr);
  }

  @Override
  public String getSchemaName() {
    return FFIClient.getSchemaNameFFI(clientPtr);
  }

  @Override
  public String getPipeName() {
    return FFIClient.getPipeNameFFI(clientPtr);
  }

  @Override
  public CompletableFuture<Void> waitForFlush(Duration timeoutDuration) {
    if (timeoutDuration != null && timeoutDuration.isNegative()) {
      throw new IllegalArgumentException("Timeout duration cannot be negative");
    }

    if (isClosed()) {
      throw new SFException(ErrorCode.CLOSED_CLIENT_ERROR, "Client closed for waitForFlush");
    }

    int timeoutInSeconds = (timeoutDuration == null) ? 0 : (int) timeoutDuration.getSeconds();
    CompletableFuture<Void> flushFuture = new CompletableFuture<>();

    CompletableFuture.supplyAsync(
        () -> {
          try {
            FFIClient.waitForFlushFFI(clientPtr, timeoutInSeconds);
            flushFuture.complete(null);
          } catch (SFException e) {
            // The client-level timeout code differs from the channel one,
            // ChannelWaitForFlushTimeout.
            if (e.getErrorCodeName().equals("ClientWaitForFlushTimeout")) {
              flushFuture.completeExceptionally(new TimeoutException(e.getMessage()));
            } else {
              flushFuture.completeExceptionally(e);
            }
          } catch (Exception e) {
            SFException exception =
                new SFException(ErrorCode.FATAL, "Unexpected error while waiting for flush", e);
            flushFuture.completeExceptionally(exception);
          }
          return null;
        },
        executorService);

    return flushFuture;
  }
}
