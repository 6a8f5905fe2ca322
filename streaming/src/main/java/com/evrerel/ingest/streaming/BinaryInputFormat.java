package com.evrerel.ingest.streaming;

/**
 * Binary input format for binary columns. The wire value is the protocol string sent between the
 * SDK and core. If the server returns a value this SDK does not know, {@link
 * #fromWireValue(String)} throws.
 */
enum BinaryInputFormat {
  BASE64("BASE64"),
  HEX("HEX"),
  /**
   * UTF8's wire value has a hyphen, so the constant name differs from the protocol string. Lookups
   * must compare wireValue, not name().
   */
  UTF8("UTF-8");

  private final String wireValue;

  BinaryInputFormat(String wireValue) {
    this.wireValue = wireValue;
  }

  public String getWireValue() {
    return wireValue;
  }

  /**
   * Matching is exact and case-sensitive, so "base64" is not accepted. A null or unknown string
   * reaches the SFException below.
   */
  static BinaryInputFormat fromWireValue(String binaryInputFormat) {
    for (final BinaryInputFormat f : values()) {
      if (f.wireValue.equals(binaryInputFormat)) {
        return f;
      }
    }
    throw new SFException(
        ErrorCode.INVALID_ARGUMENT,
        String.format(
            "The server returned binary_input_format='%s' which is not supported by this SDK"
                + " version. Supported formats: BASE64, HEX, UTF-8. Please upgrade the SDK to a"
                + " version that supports '%s', or change the pipe's binary encoding to a"
                + " supported format.",
            binaryInputFormat, binaryInputFormat));
  }
}
