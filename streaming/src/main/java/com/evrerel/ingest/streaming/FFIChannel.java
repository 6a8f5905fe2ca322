package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.core.type.TypeReference;
import com.evrerel.shaded.jsr305.Nonnull;
import com.evrerel.shaded.jsr305.Nullable;

import org.slf4j.Logger;

/**
 * FFIChannel manages native channel operations via JNI/FFI.
 *
 * <p>This class provides static native methods for channel-level operations such as:
 *
 * <ul>
 *   <li>Appending rows to the channel
 *   <li>Managing channel lifecycle (close, invalidate, flush)
 *   <li>Retrieving channel metadata (name, database, schema, pipe)
 *   <li>Checking channel status and closure state
 * </ul>
 *
 * <p>All methods that interact with the native layer follow the pattern:
 *
 * <ol>
 *   <li>Extract pointer from RustPointer wrapper
 *   <li>Call native method
 *   <li>Parse JSON result using getFFIResult()
 * </ol>
 */
class FFIChannel {
  private static final Logger logger = Utils.getLogger(FFIChannel.class);

  // Native method names, used for error reporting
  private static final String CLOSE_CHANNEL = "closeChannel";
  private static final String INVALIDATE_CHANNEL = "invalidateChannel";
  private static final String IS_CHANNEL_CLOSED = "isChannelClosed";
  private static final String GET_CHANNEL_STATUS = "getChannelStatus";
  private static final String INSERT_ROWS = "insertRows";
  /**
   * Both append wrappers call the same native appendRows. This label and the waitForFlush flag are
   * all that tell the two apart in a parse error.
   */
  private static final String INSERT_ROWS_WITH_WAIT = "insertRowsWithWait";
  private static final String GET_CHANNEL_NAME = "getChannelName";
  private static final String GET_DB_NAME = "getDBName";
  private static final String GET_SCHEMA_NAME = "getSchemaName";
  private static final String GET_PIPE_NAME = "getPipeName";
  private static final String GET_FULLY_QUALIFIED_PIPE_NAME = "getFullyQualifiedPipeName";
  private static final String GET_FULLY_QUALIFIED_CHANNEL_NAME = "getFullyQualifiedChannelName";
  private static final String WAIT_FOR_FLUSH = "waitForFlush";
  private static final String INITIATE_FLUSH = "initiateFlush";

  // ====================================================================
  // Channel Lifecycle Methods
  // ====================================================================

  /**
   * Invokes native method to append rows.
   *
   * @param channelPtr Channel native pointer.
   * @param rows The rows to be inserted into channel in byte[] format.
   * @param startOffsetToken The start offset of the first row.
   * @param endOffsetToken The end offset of the last row.
   * @param numOfRows The number of logical rows.
   * @param numOfBytes Size in uncompressed bytes.
   * @throws RuntimeException if native method fails
   */
  static void appendRowsFFI(
      @Nonnull RustPointer channelPtr,
      @Nonnull byte[] rows,
      @Nullable String startOffsetToken,
      @Nullable String endOffsetToken,
      int numOfRows,
      int numOfBytes) {
    // Passes waitForFlush=false, and any Ok payload is thrown away; only an Err is acted on.
    // Reading channelPtr here means a null wrapper throws NullPointerException before native code
    // runs, as in every wrapper below.
    String result =
        appendRows(
            channelPtr.getPointer(),
            rows,
            startOffsetToken,
            endOffsetToken,
            numOfRows,
            numOfBytes,
            false);
    // An Err in the JSON becomes an SFException, and malformed JSON becomes a FATAL SFException
    // naming insertRows.
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, INSERT_ROWS);
  }

  /**
   * Invokes native method to append rows and wait for completion.
   *
   * @param channelPtr Channel native pointer.
   * @param rows The rows to be inserted into channel in byte[] format.
   * @param startOffsetToken The start offset of the first row.
   * @param endOffsetToken The end offset of the last row.
   * @param numOfRows The number of logical rows.
   * @param numOfBytes Size in uncompressed bytes.
   * @return The value returned by the native layer.
   * @throws RuntimeException if native method fails
   */
  static Long appendRowsWithWaitFFI(
      @Nonnull RustPointer channelPtr,
      @Nonnull byte[] rows,
      @Nullable String startOffsetToken,
      @Nullable String endOffsetToken,
      int numOfRows,
      int numOfBytes) {
    // This is the same native call as appendRowsFFI, differing only in waitForFlush=true.
    String result =
        appendRows(
            channelPtr.getPointer(),
            rows,
            startOffsetToken,
            endOffsetToken,
            numOfRows,
            numOfBytes,
            true);
    // The Ok payload comes back as a boxed Long, so a JSON null passes through as null.
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Long>>() {}, INSERT_ROWS_WITH_WAIT);
  }

  /**
   * numOfRows widens from int to long on the way in. The returned string is JSON with an Ok or Err
   * key, read as FFIResult by the wrapper.
   */
  private static native String appendRows(
      long channelPtr,
      byte[] rows,
      String startOffsetToken,
      String endOffsetToken,
      long numOfRows,
      int numOfBytes,
      boolean waitForFlush);

  /**
   * Invokes native method to close a channel.
   *
   * @param channelPtr Channel native pointer.
   * @param waitForFlush Whether to wait for flush completion.
   * @param timeoutInSeconds Timeout in seconds.
   * @throws RuntimeException if native method fails
   */
  static void closeChannelFFI(RustPointer channelPtr, boolean waitForFlush, int timeoutInSeconds) {
    // The timeout is passed through unchecked, so zero or negative values reach the native layer
    // as given.
    String result = closeChannel(channelPtr.getPointer(), waitForFlush, timeoutInSeconds);
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, CLOSE_CHANNEL);
  }

  private static native String closeChannel(long channelPtr, boolean waitForFlush, int timeoutInSeconds);

  /**
   * Invokes native method to check if channel is closed.
   *
   * @param channelPtr Channel native pointer.
   * @return true if channel is closed, false otherwise.
   * @throws RuntimeException if native method fails
   */
  static boolean isChannelClosedFFI(RustPointer channelPtr) {
    // The Ok payload is the closed flag.
    String result = isChannelClosed(channelPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Boolean>>() {}, IS_CHANNEL_CLOSED);
  }

  private static native String isChannelClosed(long channelPtr);

  /**
   * Invokes native method to wait for flush.
   *
   * @param channelPtr Channel native pointer.
   * @param timeoutInSeconds Timeout in seconds.
   * @throws RuntimeException if native method fails
   */
  static void waitForFlushFFI(RustPointer channelPtr, int timeoutInSeconds) {
    // timeoutInSeconds is passed through unchecked, as in closeChannelFFI.
    String result = waitForFlush(channelPtr.getPointer(), timeoutInSeconds);
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, WAIT_FOR_FLUSH);
  }

  private static native String waitForFlush(long channelPtr, int timeoutInSeconds);

  // ====================================================================
  // Channel Invalidation & Status
  // ====================================================================

  /**
   * Invokes native method to invalidate a channel.
   *
   * @param channelPtr Channel native pointer.
   * @param errorMsg Error message for invalidation.
   * @throws RuntimeException if native method fails
   */
  static void invalidateChannelFFI(RustPointer channelPtr, String errorMsg) {
    // errorMsg is passed on without a null or empty check.
    String result = invalidateChannel(channelPtr.getPointer(), errorMsg);
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, INVALIDATE_CHANNEL);
  }

  private static native String invalidateChannel(long channelPtr, String errorMsg);

  /**
   * Invokes native method to get channel status.
   *
   * @param channelPtr Channel native pointer.
   * @return CoreChannelStatus object.
   * @throws RuntimeException if native method fails
   */
  static CoreChannelStatus getChannelStatusFFI(RustPointer channelPtr) {
    // Status is read from native state on every call; nothing is cached in this class.
    String result = getChannelStatus(channelPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<CoreChannelStatus>>() {}, GET_CHANNEL_STATUS);
  }

  private static native String getChannelStatus(long channelPtr);

  // ====================================================================
  // Channel Metadata Methods
  // ====================================================================

  /**
   * Invokes native method to get channel name.
   *
   * @param channelPtr Channel native pointer.
   * @return The channel name.
   * @throws RuntimeException if native method fails
   */
  static String getChannelNameFFI(RustPointer channelPtr) {
    // Each metadata getter makes a fresh JNI call and a JSON parse.
    String result = getChannelName(channelPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_CHANNEL_NAME);
  }

  private static native String getChannelName(long channelPtr);

  /**
   * Invokes native method to get database name.
   *
   * @param channelPtr Channel native pointer.
   * @return The database name.
   * @throws RuntimeException if native method fails
   */
  static String getDBNameFFI(RustPointer channelPtr) {
    String result = getDBName(channelPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_DB_NAME);
  }

  private static native String getDBName(long channelPtr);

  /**
   * Invokes native method to get schema name.
   *
   * @param channelPtr Channel native pointer.
   * @return The schema name.
   * @throws RuntimeException if native method fails
   */
  static String getSchemaNameFFI(RustPointer channelPtr) {
    String result = getSchemaName(channelPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_SCHEMA_NAME);
  }

  private static native String getSchemaName(long channelPtr);

  /**
   * Invokes native method to get pipe name.
   *
   * @param channelPtr Channel native pointer.
   * @return The pipe name.
   * @throws RuntimeException if native method fails
   */
  static String getPipeNameFFI(RustPointer channelPtr) {
    String result = getPipeName(channelPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_PIPE_NAME);
  }

  private static native String getPipeName(long channelPtr);

  /**
   * Invokes native method to get fully qualified pipe name.
   *
   * @param channelPtr Channel native pointer.
   * @return The fully qualified pipe name.
   * @throws RuntimeException if native method fails
   */
  static String getFullyQualifiedPipeNameFFI(RustPointer channelPtr) {
    // The fully qualified name comes whole from the native layer. It is not assembled here from
    // the database, schema and pipe getters.
    String result = getFullyQualifiedPipeName(channelPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_FULLY_QUALIFIED_PIPE_NAME);
  }

  private static native String getFullyQualifiedPipeName(long channelPtr);

  /**
   * Invokes native method to get fully qualified channel name.
   *
   * @param channelPtr Channel native pointer.
   * @return The fully qualified channel name.
   * @throws RuntimeException if native method fails
   */
  static String getFullyQualifiedChannelNameFFI(RustPointer channelPtr) {
    // As with the pipe, the qualified channel name is taken as returned, not built in Java.
    String result = getFullyQualifiedChannelName(channelPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_FULLY_QUALIFIED_CHANNEL_NAME);
  }

  private static native String getFullyQualifiedChannelName(long channelPtr);

  /**
   * Invokes native method to initiate a flush operation.
   *
   * @param channelPtr Channel native pointer.
   * @throws RuntimeException if native method fails
   */
  static void initiateFlushFFI(RustPointer channelPtr) {
    // This takes no timeout; waitForFlushFFI is the call that waits.
    String result = initiateFlush(channelPtr.getPointer());
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, INITIATE_FLUSH);
  }

  private static native String initiateFlush(long channelPtr);

}
