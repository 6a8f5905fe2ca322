package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callback for batch completion when running inside a Rust-driven loop (FFI path).
 *
 * <p>Holds a reference to the shared pending-futures map and locks that map. Each call to {@link
 * #markComplete} reads the batch's {@code future_id_ranges} and result JSON, looks up each future
 * ID in the map, and completes or exceptionally completes the corresponding future.
 */
class MarkCompleteCallback {

  private static final Logger logger = LoggerFactory.getLogger(MarkCompleteCallback.class);

  private final String channelName;
  /**
   * This is the caller's map, held by reference. Entries are removed from it here as their futures
   * complete.
   */
  private final Map<Long, CompletableFuture<Void>> pendingFutures;
  /** The map itself, so a caller that registers a future under it is never overtaken. */
  private final Object lock;
  /**
   * Never reset: once set, IDs missing from the map no longer raise an error.
   */
  private boolean invalidated = false;

  MarkCompleteCallback(
      String channelName, Map<Long, CompletableFuture<Void>> pendingFutures) {
    this.channelName = channelName;
    this.pendingFutures = pendingFutures;
    this.lock = pendingFutures;
  }

  /**
   * Called by Rust when a batch completes. Receives flattened future ID range pairs and the FFI
   * result JSON; an {@code "Err"} result completes the futures exceptionally.
   *
   * <p>The {@code futureIdRanges} array contains pairs of {@code [min, max]} IDs flattened into
   * a single {@code long[]}. For a single contiguous batch the array has one pair (length 2).
   *
   * @param futureIdRanges flattened pairs of (min, max) future IDs
   * @param resultJson FFI result JSON of the batch
   */
  public void markComplete(long[] futureIdRanges, String resultJson) {
    synchronized (lock) {
      // The check runs before any future is touched, so a malformed array completes nothing.
      if (futureIdRanges.length % 2 != 0) {
        throw new SFException(
            ErrorCode.FATAL,
            String.format(
                "future_id_ranges has odd length %d, expected even (flattened [min, max]"
                    + " pairs) for channel=%s.",
                futureIdRanges.length, channelName));
      }

      // Parsed once per batch, so every future in it fails with the same exception instance.
      SFException completionException = parseErrorJson(resultJson, "markComplete");
      List<Long> missingIds = new ArrayList<>();

      for (int i = 0; i < futureIdRanges.length; i += 2) {
        // Ranges are inclusive: {5, 7, 10, 10} completes IDs 5, 6, 7 and 10. A pair whose min is
        // above its max covers no IDs.
        for (long id = futureIdRanges[i]; id <= futureIdRanges[i + 1]; id++) {
          // Removing rather than reading means an ID completes at most once here; a repeat in a
          // later call shows up as missing.
          CompletableFuture<Void> future = pendingFutures.remove(id);
          if (future != null) {
            if (completionException != null) {
              future.completeExceptionally(completionException);
            } else {
              future.complete(null);
            }
          } else {
            missingIds.add(id);
          }
        }
      }

      // This throws only after every future that was found has completed, so one missing ID
      // doesn't leave the others pending.
      if (!missingIds.isEmpty() && !invalidated) {
        throw new SFException(
            ErrorCode.FATAL,
            String.format(
                "Future ids %s not found in pending futures for channel=%s.",
                missingIds, channelName));
      }
    }
  }

  /**
   * Called by Rust when a fatal error occurs. Invalidates all pending futures — every future in
   * the map is completed exceptionally and the map is cleared. After this, future IDs missing
   * from the map in subsequent {@link #markComplete} calls are ignored.
   */
  public void invalidateAllPendingFutures(String resultJson) {
    synchronized (lock) {
      // Set first, so a later markComplete naming futures cleared below is tolerated.
      invalidated = true;
      SFException completionException = parseErrorJson(resultJson, "invalidateAllPendingFutures");
      // An Ok result still fails the futures, with a FATAL exception of its own.
      if (completionException == null) {
        completionException = new SFException(
            ErrorCode.FATAL,
            String.format(
                "invalidateAllPendingFutures called without error for channel=%s",
                channelName));
      }
      for (CompletableFuture<Void> future : pendingFutures.values()) {
        future.completeExceptionally(completionException);
      }
      pendingFutures.clear();
    }
  }

  /**
   * Parse the JSON returned by Rust. If it contains a {@code "Err"} key, extract and return the
   * {@link SFException}. If it contains an {@code "Ok"} key, return null. If the JSON is
   * malformed, return a FATAL SFException. This never throws — callers don't need try/catch.
   */
  private SFException parseErrorJson(String resultJson, String callerName) {
    // Catching Exception as well keeps any failure from escaping into the native caller; the
    // result is always returned.
    try {
      FFIUtil.<Void>getFFIResult(
          resultJson, new TypeReference<FFIResult<Void>>() {}, callerName);
      return null;
    } catch (SFException e) {
      return e;
    } catch (Exception e) {
      return new SFException(
          ErrorCode.FATAL,
          String.format(
              "Unexpected error in %s callback for channel=%s", callerName, channelName),
          e);
    }
  }
}
