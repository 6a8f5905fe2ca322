package com.evrerel.ingest.streaming;

/**
 * Exception wrapper for Snowflake exceptions that is compatible with streaming ingest.
 *
 * <p>This class can be constructed in two ways:
 *
 * <ul>
 *   <li>{@link #SFException(ErrorCode, String)} - For exceptions generated in Java
 *   <li>{@link #SFException(String, String, int, String)} - For exceptions returned from Rust FFI,
 *       which carry a human-readable error code name (e.g., "NOT_FOUND") and HTTP status name
 * </ul>
 */
public class SFException extends RuntimeException {
  private final String errorCodeName;
  private final int httpStatusCode;
  private final String httpStatusName;

  /**
   * Creates a SFException with standard error codes, this method should be used when throwing
   * exceptions from java code besides FFI calls.
   *
   * @param errorCode standard ErrorCode
   * @param message message from callers
   * @param cause another exception
   */
  public SFException(ErrorCode errorCode, String message, Throwable cause) {
    super(message, cause);
    // The code name and both HTTP fields are copied from the ErrorCode, so Java-side errors carry
    // the same fields as native ones.
    this.errorCodeName = errorCode.getErrorCodeName();
    this.httpStatusCode = errorCode.getHttpStatusCode();
    this.httpStatusName = errorCode.getHttpStatusName();
  }

  /**
   * Creates a SFException with standard error codes, this method should be used when throwing
   * exceptions from java code besides FFI calls.
   *
   * @param errorCode standard ErrorCode
   * @param message message from callers
   */
  public SFException(ErrorCode errorCode, String message) {
    super(message);
    this.errorCodeName = errorCode.getErrorCodeName();
    this.httpStatusCode = errorCode.getHttpStatusCode();
    this.httpStatusName = errorCode.getHttpStatusName();
  }

  /**
   * This method is used to create a generic exception from rust through FFI, keeping the error
   * information returned by rust as is.
   *
   * @param errorCodeName human-readable error code name returned by SDK
   * @param message from backend or rust internal error from callers
   * @param httpStatusCode based on the cause of the underlying error
   * @param httpStatusName name of the HTTP status
   */
  public SFException(
      String errorCodeName, String message, int httpStatusCode, String httpStatusName) {
    // No cause is set. The native values are stored as they arrive, without mapping onto
    // ErrorCode.
    super(message);
    this.errorCodeName = errorCodeName;
    this.httpStatusCode = httpStatusCode;
    this.httpStatusName = httpStatusName;
  }

  public String getErrorCodeName() {
    return errorCodeName;
  }

  /**
   * For native errors this is whatever http_status_code held, or 0 if it was absent.
   */
  public int getHttpStatusCode() {
    return httpStatusCode;
  }

  public String getHttpStatusName() {
    return httpStatusName;
  }
}
