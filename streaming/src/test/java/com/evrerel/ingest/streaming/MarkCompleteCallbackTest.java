/*
 * Drives MarkCompleteCallback, which the native core calls with ranges of future ids and a JSON
 * result, against a map of pending futures shared with the test. pending(id) registers a fresh
 * future as a channel would before the core reports it. failure unwraps the SFException a future
 * failed with. Tests cover inclusive ranges, Err results, malformed range arrays, ids absent from
 * the map, a registration racing a callback under the map's lock, and invalidating every pending
 * future.
 */
package com.evrerel.ingest.streaming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import org.junit.jupiter.api.Test;

/** How the core's callback completes the futures of a channel. */
class MarkCompleteCallbackTest {
  /**
   * Ok with a null payload is the success result for Void futures.
   */
  private static final String OK = "{\"Ok\":null}";
  private static final String ERR =
      "{\"Err\":{\"error_code\":\"InvalidChannelError\",\"message\":\"gone\","
          + "\"http_status_code\":409,\"http_status_name\":\"Conflict\"}}";

  private final Map<Long, CompletableFuture<Void>> pending = new ConcurrentHashMap<>();
  /**
   * The callback is built on the same map object the test fills, so futures put there are the ones
   * it completes.
   */
  private final MarkCompleteCallback callback = new MarkCompleteCallback("C", pending);

  private CompletableFuture<Void> pending(long id) {
    CompletableFuture<Void> future = new CompletableFuture<>();
    pending.put(id, future);
    return future;
  }

  private static SFException failure(CompletableFuture<Void> future) {
    ExecutionException e = assertThrows(ExecutionException.class, future::get);
    return (SFException) e.getCause();
  }

  @Test
  void inclusiveRangesCompleteTheirFutures() {
    CompletableFuture<Void> five = pending(5);
    CompletableFuture<Void> six = pending(6);
    CompletableFuture<Void> seven = pending(7);
    CompletableFuture<Void> ten = pending(10);
    // The array holds pairs of inclusive bounds: {5, 6, 10, 10} covers ids 5, 6 and 10, so 7 stays
    // pending.
    callback.markComplete(new long[] {5, 6, 10, 10}, OK);
    assertTrue(five.isDone() && six.isDone() && ten.isDone());
    assertFalse(five.isCompletedExceptionally() || ten.isCompletedExceptionally());
    assertFalse(seven.isDone());
  }

  @Test
  void errResultCompletesThemExceptionally() {
    CompletableFuture<Void> one = pending(1);
    callback.markComplete(new long[] {1, 1}, ERR);
    SFException e = failure(one);
    assertEquals("InvalidChannelError", e.getErrorCodeName());
    assertEquals("gone", e.getMessage());
  }

  @Test
  void oddLengthIsFatalAndCompletesNothing() {
    CompletableFuture<Void> one = pending(1);
    SFException e =
        assertThrows(SFException.class, () -> callback.markComplete(new long[] {1, 1, 2}, OK));
    assertEquals("Fatal", e.getErrorCodeName());
    assertFalse(one.isDone());
  }

  @Test
  void missingIdsAreFatalAfterTheFoundOnesComplete() {
    CompletableFuture<Void> two = pending(2);
    SFException e =
        assertThrows(SFException.class, () -> callback.markComplete(new long[] {1, 3}, OK));
    assertEquals("Fatal", e.getErrorCodeName());
    assertTrue(e.getMessage().contains("[1, 3]"), e.getMessage());
    assertTrue(two.isDone() && !two.isCompletedExceptionally());
  }

  @Test
  void aFutureRegisteredUnderTheMapLockIsFoundByACallbackThatFiredMeanwhile() throws Exception {
    CompletableFuture<Void> four = new CompletableFuture<>();
    Thread core = new Thread(() -> callback.markComplete(new long[] {4, 4}, OK));
    // The test holds the map's monitor while starting the core thread and spins until that thread
    // is BLOCKED, which shows the callback locks the same map. The future put afterwards, still
    // under the lock, is therefore found once the callback gets in.
    synchronized (pending) {
      // As the elastic channel does: the core has handed out id 4 and calls back at once.
      core.start();
      while (core.isAlive() && core.getState() != Thread.State.BLOCKED) {
        Thread.onSpinWait();
      }
      pending.put(4L, four);
    }
    core.join();
    assertTrue(four.isDone() && !four.isCompletedExceptionally());
  }

  @Test
  void invalidationFailsEveryPendingFutureAndThenIgnoresMissingIds() {
    CompletableFuture<Void> one = pending(1);
    CompletableFuture<Void> two = pending(2);
    callback.invalidateAllPendingFutures(ERR);
    // Every pending future fails with the very same exception instance, and the map is emptied.
    assertSame(failure(one), failure(two));
    assertEquals("InvalidChannelError", failure(one).getErrorCodeName());
    assertTrue(pending.isEmpty());
    // After invalidation, ids missing from the map are ignored, not Fatal as in the missing-ids
    // test.
    callback.markComplete(new long[] {1, 2}, OK);

    MarkCompleteCallback okCallback = new MarkCompleteCallback("D", pending);
    CompletableFuture<Void> three = pending(3);
    // Invalidating with an Ok result still fails the futures, with a Fatal error.
    okCallback.invalidateAllPendingFutures(OK);
    assertEquals("Fatal", failure(three).getErrorCodeName());
  }
}
