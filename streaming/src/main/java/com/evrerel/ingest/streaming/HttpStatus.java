package com.evrerel.ingest.streaming;

/** The HTTP statuses that ErrorCode pairs with its constants. */
enum HttpStatus {
  BAD_REQUEST(400, "Bad Request"),
  CONFLICT(409, "Conflict"),
  INTERNAL_SERVER_ERROR(500, "Internal Server Error");

  private final int code;
  private final String name;

  HttpStatus(int code, String name) {
    this.code = code;
    this.name = name;
  }

  public int getCode() {
    return code;
  }

  public String getName() {
    return name;
  }
}
