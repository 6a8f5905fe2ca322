/*
 * Deserializes a native call's JSON reply into an "Ok" payload of type T and an "Err" description;
 * getFFIResult throws when the error is set and otherwise returns the payload.
 */
package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.annotation.JsonIgnoreProperties;
import com.evrerel.shaded.jackson.annotation.JsonProperty;

/** Typed container for JSON responses returned by the Rust native layer. */
@JsonIgnoreProperties(ignoreUnknown = true)
class FFIResult<T> {
  @JsonProperty("Ok")
  public T result;

  @JsonProperty("Err")
  public FFIError error;

  public static class FFIError {
    @JsonProperty("error_code")
    public String errorCodeName;

    public String message;

    /**
     * Primitive int, so it reads as 0 when the key is absent.
     */
    @JsonProperty("http_status_code")
    public int httpStatusCode;

    /**
     * getFFIResult substitutes "Unknown" when this is null.
     */
    @JsonProperty("http_status_name")
    public String httpStatusName;

  }
}
