/*
 * Declares a channel that accepts rows as column-to-value maps, one at a time or in batches, and
 * returns a future for each append, along with flush, status, closed-state and name lookups.
 */
package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jsr305.Nonnull;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

public interface SnowflakeStreamingIngestElasticChannel {
  CompletableFuture<Void> appendRow(@Nonnull Map<String, Object> row);
  CompletableFuture<Void> appendRows(@Nonnull Iterable<Map<String, Object>> rows);
  void initiateFlush();
  ChannelStatus getChannelStatus();
  boolean isClosed();
  String getChannelName();
  String getDBName();
  String getSchemaName();
  String getPipeName();
  String getFullyQualifiedPipeName();
  String getFullyQualifiedChannelName();
}
