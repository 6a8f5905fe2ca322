package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.core.JsonProcessingException;
import com.evrerel.shaded.jackson.core.type.TypeReference;

import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * FFIUtil provides utility methods for FFI (Foreign Function Interface) operations.
 *
 * <p>This class provides static utility methods for:
 *
 * <ul>
 *   <li>Parsing JSON results from FFI native methods
 *   <li>Handling FFI errors and exceptions
 * </ul>
 */
class FFIUtil {
  private static final Logger logger = Utils.getLogger(FFIUtil.class);

  // Null pointer constant for Snowpipe Streaming
  static final long SNOWPIPE_STREAMING_NULL_PTR = 0;

  // ====================================================================
  // Result Parsing Utilities
  // ====================================================================

  /**
   * Extract result from ffi result string without additional validation.
   *
   * @param result String of JSON result.
   * @param typeReference TypeReference of T.
   * @param invokeMethod The method name to check the error.
   * @param <T> Generic result type.
   * @return The result.
   */
  static <T> T getFFIResult(
      String result, TypeReference<FFIResult<T>> typeReference, String invokeMethod) {
    FFIResult<T> ffiResult;

    try {
      // Reads the whole string into FFIResult<T>. Only JsonProcessingException is wrapped, as a
      // FATAL SFException naming invokeMethod.
      ffiResult = Utils.OBJECT_READER.forType(typeReference).readValue(result);
    } catch (JsonProcessingException e) {
      throw new SFException(
          ErrorCode.FATAL, "Error parsing FFI result from method=" + invokeMethod, e);
    }

    // Check for errors reported by the native layer
    if (ffiResult.error != null) {
      // The raw JSON is logged as origin before throwing, so the full native payload is kept even
      // though the exception carries only selected fields.
      logger.error(
          "Rust FFI call failed with error code: {}, message: {}, httpStatusCode: {}, origin: {}",
          ffiResult.error.errorCodeName,
          ffiResult.error.message,
          ffiResult.error.httpStatusCode,
          result);
      // The native code name, message and status are carried over as is; a missing
      // http_status_name becomes "Unknown".
      throw new SFException(
          ffiResult.error.errorCodeName,
          ffiResult.error.message,
          ffiResult.error.httpStatusCode,
          ffiResult.error.httpStatusName != null ? ffiResult.error.httpStatusName : "Unknown");
    }

    // Some operations return a void type.
    if (typeReference.getType().getTypeName().equals("java.lang.Void")) {
      return null;
    }

    return ffiResult.result;
  }

  /**
   * Helper method to detect if we're running from Bazel environment.
   *
   * <p>Checks the Bazel runfiles environment variables JAVA_RUNFILES, RUNFILES_DIR and
   * RUNFILES_MANIFEST_FILE, unless JAR library loading is forced via the system property
   * snowflake.ingest.forceJarLibraryLoading.
   *
   * @return true if running from Bazel environment
   */
  static boolean isRunningFromBazel() {
    // Check if JAR library loading is forced via system property
    String forceJarLibraryLoading = System.getProperty("snowflake.ingest.forceJarLibraryLoading");
    // The match ignores case, so "TRUE" also forces JAR loading and skips the environment checks.
    // Below, an empty variable counts the same as an unset one.
    if ("true".equalsIgnoreCase(forceJarLibraryLoading)) {
      return false; // Force JAR library loading
    }

    // Check for Bazel runfiles environment variables
    return Stream.of("JAVA_RUNFILES", "RUNFILES_DIR", "RUNFILES_MANIFEST_FILE")
        .map(System::getenv)
        .anyMatch(value -> value != null && !value.isEmpty());
  }
}
