package com.evrerel.ingest.streaming;

/** Open channel result which contains the newly opened channel and the channel status. */
public class OpenChannelResult {

  private SnowflakeStreamingIngestChannel channel;

  private ChannelStatus channelStatus;

  public OpenChannelResult(
      SnowflakeStreamingIngestChannel channel, ChannelStatus channelStatus) {
    // Values are stored as given, with no null checks. There are no setters, so they never change
    // after construction.
    this.channel = channel;
    this.channelStatus = channelStatus;
  }

  public SnowflakeStreamingIngestChannel getChannel() {
    return channel;
  }

  public ChannelStatus getChannelStatus() {
    return channelStatus;
  }
}
