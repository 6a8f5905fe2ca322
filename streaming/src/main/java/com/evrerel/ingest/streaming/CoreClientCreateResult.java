/*
 * Holds the JSON result of creating a client: client_ref arrives as a long and is wrapped in a
 * RustPointer, and binary_input_format is kept as a raw string.
 */
package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.annotation.JsonProperty;

class CoreClientCreateResult {
  private RustPointer clientPtr;
  private String binaryInputFormat;

  @JsonProperty("client_ref")
  public void setClientPtr(long clientPtr) {
    this.clientPtr = new RustPointer(clientPtr);
  }

  public RustPointer getClientPtr() {
    return clientPtr;
  }

  /**
   * The wire string is stored unchecked; BinaryInputFormat.fromWireValue can map it to a known
   * format or throw.
   */
  @JsonProperty("binary_input_format")
  public void setBinaryInputFormat(String binaryInputFormat) {
    this.binaryInputFormat = binaryInputFormat;
  }

  public String getBinaryInputFormat() {
    return binaryInputFormat;
  }
}
