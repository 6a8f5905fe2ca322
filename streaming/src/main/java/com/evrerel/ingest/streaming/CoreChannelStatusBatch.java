/*
 * Jackson fills a map of per-channel statuses from the JSON field channel_statuses, and the map is
 * then turned into the public ChannelStatusBatch under the same channel keys.
 */
package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.stream.Collectors;

class CoreChannelStatusBatch {
  private Map<String, CoreChannelStatus> channelStatusBatch;

  @JsonProperty("channel_statuses")
  public void setChannelStatusBatch(Map<String, CoreChannelStatus> channelStatusBatch) {
    this.channelStatusBatch = channelStatusBatch;
  }

  @JsonProperty("channel_statuses")
  public Map<String, CoreChannelStatus> getChannelStatusBatch() {
    return channelStatusBatch;
  }

  /**
   * The map must have been set first, or this throws. Each CoreChannelStatus is converted with
   * toChannelStatus into a new map, and the keys are kept unchanged.
   */
  public ChannelStatusBatch toChannelStatusBatch() {
    return new ChannelStatusBatch(
        channelStatusBatch.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().toChannelStatus())));
  }
}
