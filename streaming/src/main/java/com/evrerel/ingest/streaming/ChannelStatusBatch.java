package com.evrerel.ingest.streaming;

import java.util.Map;

public class ChannelStatusBatch {
  private Map<String, ChannelStatus> channelStatusBatch;

  public ChannelStatusBatch() {}

  /**
   * The map is stored as given, not copied. It is null after the no-arg constructor.
   */
  public ChannelStatusBatch(Map<String, ChannelStatus> channelStatusBatch) {
    this.channelStatusBatch = channelStatusBatch;
  }

  /** @return the status of each channel, keyed by channel */
  public Map<String, ChannelStatus> getChannelStatusBatch() {
    return channelStatusBatch;
  }
}
