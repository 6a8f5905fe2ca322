package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.core.type.TypeReference;
import com.evrerel.shaded.jsr305.Nonnull;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * FFIClient manages native client operations via JNI/FFI.
 *
 * <p>This class provides static native methods for client-level operations such as:
 *
 * <ul>
 *   <li>Creating and closing clients
 *   <li>Managing channels (open, drop)
 *   <li>Initiating and waiting for flush operations
 *   <li>Retrieving client metadata (name, database, schema, pipe)
 * </ul>
 *
 * <p>All methods that interact with the native layer follow the pattern:
 *
 * <ol>
 *   <li>Call native method with necessary parameters
 *   <li>Parse JSON result using getFFIResult()
 * </ol>
 */
class FFIClient {
  private static final Logger logger = Utils.getLogger(FFIClient.class);

  // Native method names, used for error reporting
  private static final String OPEN_CLIENT = "openClient";
  /**
   * Several labels (getDBName, getSchemaName, getPipeName, initiateFlush, waitForFlush) match
   * FFIChannel's. A parse error message alone therefore doesn't show whether the client call or
   * the channel call failed.
   */
  private static final String DROP_CHANNEL_BY_NAME = "dropChannelByName";
  private static final String OPEN_CHANNEL = "openChannel";
  private static final String GET_CHANNEL_STATUS_BATCH = "getChannelStatusBatch";
  private static final String GET_CLIENT_NAME = "getClientName";
  private static final String GET_DB_NAME = "getDBName";
  private static final String GET_SCHEMA_NAME = "getSchemaName";
  private static final String GET_PIPE_NAME = "getPipeName";
  private static final String INITIATE_FLUSH = "initiateFlush";
  private static final String WAIT_FOR_FLUSH = "waitForFlush";
  private static final String CLOSE_CLIENT = "closeClient";
  private static final String IS_CLIENT_CLOSED = "isClientClosed";
  // ====================================================================
  // Initialization & Bootstrap
  // ====================================================================

  /**
   * Static initializer - ensures JNI library loaded and Rust bootstrapped before any method call.
   */
  static {
    // Load JNI library (throws if fails)
    try {
      // Loading comes first, and if it fails bootstrap is never attempted.
      FFIBootstrap.loadJNI();
      logger.info("JNI library loaded successfully");
    } catch (Exception e) {
      logger.error(
          "Failed to load JNI library. This error typically indicates that the native library"
              + " could not be found or loaded from the JAR or environment.",
          e);
      // A throw from a static initializer surfaces as ExceptionInInitializerError on first use of
      // FFIClient. Later uses in the same JVM get NoClassDefFoundError, so a failed load is not
      // retried.
      throw new RuntimeException("Failed to load JNI library: " + e.getMessage(), e);
    }

    // Bootstrap Rust core (throws if fails)
    try {
      // This runs only after a successful load. The separate catch lets the log say which stage
      // failed.
      FFIBootstrap.bootstrap();
      logger.info("Rust core bootstrap completed successfully");
    } catch (Exception e) {
      logger.error(
          "Failed to bootstrap Rust core. The JNI library was loaded successfully, but core"
              + " initialization failed. This might be due to configuration issues or environment"
              + " setup problems.",
          e);
      throw new RuntimeException("Failed to bootstrap Rust core: " + e.getMessage(), e);
    }
  }

  // ====================================================================
  // Client Lifecycle Methods
  // ====================================================================

  /**
   * Invokes native method to create a new client.
   *
   * @param clientName The name of the client.
   * @param dbName The name of the database.
   * @param schemaName The name of the schema.
   * @param pipeName The name of the pipe.
   * @param profileJsonPath The path to the profile JSON file.
   * @param properties The configs for the client.
   * @param isTableMode Whether the client is in table mode.
   * @return CoreClientCreateResult
   * @throws RuntimeException if native method fails or returns null
   */
  static CoreClientCreateResult newClientFFI(
      String clientName,
      String dbName,
      String schemaName,
      String pipeName,
      String profileJsonPath,
      Map<String, String> properties,
      boolean isTableMode) {
    // Arguments go to native code unchanged, and properties crosses JNI as a Java Map object.
    String result =
        newClient(
            clientName, dbName, schemaName, pipeName, profileJsonPath, properties, isTableMode);
    // Err JSON throws here, before the pointer checks below.
    CoreClientCreateResult createResult =
        FFIUtil.getFFIResult(result, new TypeReference<FFIResult<CoreClientCreateResult>>() {}, OPEN_CLIENT);

    // Validate result and pointer
    if (createResult == null
        || createResult.getClientPtr() == null
        || FFIUtil.SNOWPIPE_STREAMING_NULL_PTR == createResult.getClientPtr().getPointer()) {
      // A null result, a null pointer wrapper, or a pointer equal to SNOWPIPE_STREAMING_NULL_PTR
      // (0) are all treated as failure. A returned result therefore always holds a non-zero client
      // pointer.
      String message =
          "Unable to create a Snowpipe Streaming Client, get null result or pointer from Rust";
      logger.error(message);
      throw new RuntimeException(message);
    }

    return createResult;
  }

  private static native String newClient(
      String clientName,
      String dbName,
      String schemaName,
      String pipeName,
      String profileJsonPath,
      Map<String, String> properties,
      boolean isTableMode);

  /**
   * Invokes native method to close a client.
   *
   * @param client Client native pointer.
   * @param waitForChannelFlush Whether to wait for channel flush completion.
   * @param timeoutInSeconds Timeout in seconds.
   * @throws RuntimeException if native method fails
   */
  static void closeClientFFI(
      RustPointer client, boolean waitForChannelFlush, int timeoutInSeconds) {
    // timeoutInSeconds is passed through unchecked.
    String result =
        closeClient(client.getPointer(), waitForChannelFlush, timeoutInSeconds);
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, CLOSE_CLIENT);
  }

  private static native String closeClient(
      long clientPtr, boolean waitForChannelFlush, int timeoutInSeconds);

  /**
   * Invokes native method to initiate a flush operation.
   *
   * @param client Client native pointer.
   * @throws RuntimeException if native method fails
   */
  static void initiateFlushFFI(RustPointer client) {
    // This takes no timeout; pair it with waitForFlushFFI to block.
    String result = initiateFlush(client.getPointer());
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, INITIATE_FLUSH);
  }

  private static native String initiateFlush(long clientPtr);

  /**
   * Invokes native method to wait for flush.
   *
   * @param client Client native pointer.
   * @param timeoutInSeconds Timeout in seconds.
   * @throws RuntimeException if native method fails
   */
  static void waitForFlushFFI(RustPointer client, int timeoutInSeconds) {
    String result = waitForFlush(client.getPointer(), timeoutInSeconds);
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, WAIT_FOR_FLUSH);
  }

  private static native String waitForFlush(long clientPtr, int timeoutInSeconds);

  /**
   * Drops a channel by name from the client.
   *
   * @param clientPtr Client native pointer.
   * @param channelName Name of channel to drop.
   * @throws RuntimeException if native method fails
   */
  static void dropChannelByNameFFI(RustPointer clientPtr, String channelName) {
    // channelName is not checked here before the native call.
    String result = dropChannelByName(clientPtr.getPointer(), channelName);
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, DROP_CHANNEL_BY_NAME);
  }

  private static native String dropChannelByName(long clientPtr, String channelName);

  /**
   * Invokes native method to open (create or fetch) a channel.
   *
   * @param clientPtr Client native pointer.
   * @param channelName Name of channel to open.
   * @param offsetToken Initial offset token.
   * @param callback Callback object handed to the native layer.
   * @param isElastic Whether this is an elastic channel.
   * @return CoreOpenChannelResult
   * @throws RuntimeException if native method fails or parsing fails
   */
  static CoreOpenChannelResult openChannelFFI(
      @Nonnull RustPointer clientPtr,
      String channelName,
      String offsetToken,
      Object callback,
      boolean isElastic) {
    // callback goes to native code as a plain Object with no type check here. channelName and
    // offsetToken are passed on without null checks.
    String result = openChannel(clientPtr.getPointer(), channelName, offsetToken, callback, isElastic);
    // Parse and return result
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<CoreOpenChannelResult>>() {}, OPEN_CHANNEL);
  }

  private static native String openChannel(
      long clientPtr,
      String channelName,
      String offsetToken,
      Object callback,
      boolean isElastic);

  /**
   * Get the status of multiple channels.
   *
   * @param clientPtr Client native pointer.
   * @param channelNames List of channel names to query.
   * @return Batch of channel statuses.
   * @throws RuntimeException if native method fails
   */
  static CoreChannelStatusBatch getChannelStatusBatchFFI(
      RustPointer clientPtr, List<String> channelNames) {
    // channelNames crosses JNI as a Java List and is passed as is, empty or not.
    String result = getChannelStatusBatch(clientPtr.getPointer(), channelNames);
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<CoreChannelStatusBatch>>() {}, GET_CHANNEL_STATUS_BATCH);
  }

  private static native String getChannelStatusBatch(long clientPtr, List<String> channelNames);

  // ====================================================================
  // Client Metadata Methods
  // ====================================================================

  /**
   * Invokes native method to get client name.
   *
   * @param clientPtr Client native pointer.
   * @return The client name.
   * @throws RuntimeException if native method fails
   */
  static String getClientNameFFI(RustPointer clientPtr) {
    // Each call makes a fresh JNI call and JSON parse; nothing is cached.
    String result = getClientName(clientPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_CLIENT_NAME);
  }

  private static native String getClientName(long clientPtr);


  /**
   * Invokes native method to check if client is closed.
   *
   * @param clientPtr Client native pointer.
   * @return true if client is closed, false otherwise.
   * @throws RuntimeException if native method fails
   */
  static boolean isClientClosedFFI(RustPointer clientPtr) {
    // The Ok payload is the closed flag.
    String result = isClientClosed(clientPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Boolean>>() {}, IS_CLIENT_CLOSED);
  }

  private static native String isClientClosed(long clientPtr);

  /**
   * Invokes native method to get database name.
   *
   * @param clientPtr Client native pointer.
   * @return The database name.
   * @throws RuntimeException if native method fails
   */
  static String getDBNameFFI(RustPointer clientPtr) {
    // This shares its label with FFIChannel.getDBNameFFI, but JNI binds it to a separate native
    // method on this class.
    String result = getDBName(clientPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_DB_NAME);
  }

  private static native String getDBName(long clientPtr);

  /**
   * Invokes native method to get schema name.
   *
   * @param clientPtr Client native pointer.
   * @return The schema name.
   * @throws RuntimeException if native method fails
   */
  static String getSchemaNameFFI(RustPointer clientPtr) {
    String result = getSchemaName(clientPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_SCHEMA_NAME);
  }

  private static native String getSchemaName(long clientPtr);

  /**
   * Invokes native method to get pipe name.
   *
   * @param clientPtr Client native pointer.
   * @return The pipe name.
   * @throws RuntimeException if native method fails
   */
  static String getPipeNameFFI(RustPointer clientPtr) {
    String result = getPipeName(clientPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_PIPE_NAME);
  }

  private static native String getPipeName(long clientPtr);
}
