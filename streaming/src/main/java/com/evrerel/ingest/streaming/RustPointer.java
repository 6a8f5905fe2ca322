package com.evrerel.ingest.streaming;

import org.slf4j.Logger;

/**
 * RustPointer - Wrapper for FFI (Foreign Function Interface) pointers.
 *
 * <p>This class wraps a native Rust pointer (long) to prevent parameter mixing in FFI methods.
 * Without this wrapper, it's easy to accidentally pass the wrong pointer type (e.g., client pointer
 * instead of channel pointer) or mix up the order of pointer parameters.
 *
 * <p>Usage:
 *
 * <pre>
 * RustPointer clientPtr = createResult.getClientPtr();
 * RustPointer channelPtr = openChannelResult.getChannelPtr();
 * String name = FFIChannel.getChannelNameFFI(channelPtr);
 * </pre>
 */
class RustPointer {
  private final Logger logger = Utils.getLogger(RustPointer.class);
  private final long pointer;

  /**
   * Creates a new RustPointer wrapper.
   *
   * @param pointer The native Rust pointer value
   */
  RustPointer(long pointer) {
    // Any value is accepted here, including 0. newClientFFI is where a 0 client pointer is
    // rejected. The field is final, so a wrapper always names the same native object.
    this.pointer = pointer;
  }

  /**
   * Gets the wrapped native pointer value.
   *
   * @return The native Rust pointer as a long
   */
  long getPointer() {
    return this.pointer;
  }
}
