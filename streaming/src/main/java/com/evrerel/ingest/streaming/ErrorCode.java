package com.evrerel.ingest.streaming;

/**
 * Each constant pairs a string name, matched by fromString, with the HTTP status exposed through
 * the getters.
 */
public enum ErrorCode {
  // Error related to invalid arguments
  INVALID_ARGUMENT("InvalidArgument", HttpStatus.BAD_REQUEST),

  // Error related to a channel that is closed
  CLOSED_CHANNEL_ERROR("ClosedChannelError", HttpStatus.CONFLICT),

  // Error related to a client that is already closed
  CLOSED_CLIENT_ERROR("ClosedClientError", HttpStatus.CONFLICT),

  // Error related to a channel that was invalidated
  INVALID_CHANNEL_ERROR("InvalidChannelError", HttpStatus.CONFLICT),

  // Error related to an error on serialization
  SERIALIZATION_ERROR("SerializationError", HttpStatus.INTERNAL_SERVER_ERROR),

  // Error related to an error in the token checker
  TOKEN_CHECKER_ERROR("TokenCheckerError", HttpStatus.INTERNAL_SERVER_ERROR),

  // Fatal error
  FATAL("Fatal", HttpStatus.INTERNAL_SERVER_ERROR),
  /**
   * Keeping the semicolon on its own line lets constants be added or reordered without editing the
   * previous line.
   */
  ;

  private final String errorCodeName;
  private final HttpStatus httpStatus;

  ErrorCode(String errorCodeName, HttpStatus httpStatus) {
    this.errorCodeName = errorCodeName;
    this.httpStatus = httpStatus;
  }

  public String getErrorCodeName() {
    return errorCodeName;
  }

  public int getHttpStatusCode() {
    return this.httpStatus.getCode();
  }

  public String getHttpStatusName() {
    return this.httpStatus.getName();
  }

  // Looks up the error code by its name, returning null if no constant matches
  public static ErrorCode fromString(String errorCodeName) {
    // Matches errorCodeName, not the constant name, so "INVALID_ARGUMENT" returns null while
    // "InvalidArgument" matches.
    for (ErrorCode errorCode : ErrorCode.values()) {
      if (errorCode.errorCodeName.equals(errorCodeName)) {
        return errorCode;
      }
    }
    return null;
  }
}
