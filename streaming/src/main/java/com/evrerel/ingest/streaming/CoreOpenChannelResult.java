/*
 * Holds the JSON result of opening a channel: channel_ref arrives as a long and is wrapped in a
 * RustPointer, and channel_status is bound to a CoreChannelStatus.
 */
package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.annotation.JsonProperty;

class CoreOpenChannelResult {
  private RustPointer channelPtr;
  private CoreChannelStatus channelStatus;

  @JsonProperty("channel_ref")
  public void setChannelPtr(long channelPtr) {
    this.channelPtr = new RustPointer(channelPtr);
  }

  public RustPointer getChannelPtr() {
    return channelPtr;
  }

  /**
   * Jackson builds the nested channel_status object into a CoreChannelStatus, and the getter
   * returns it without converting it to ChannelStatus.
   */
  @JsonProperty("channel_status")
  public void setChannelStatus(CoreChannelStatus channelStatus) {
    this.channelStatus = channelStatus;
  }

  public CoreChannelStatus getChannelStatus() {
    return channelStatus;
  }
}
