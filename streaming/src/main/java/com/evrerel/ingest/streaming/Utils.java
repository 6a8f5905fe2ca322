package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.core.JsonGenerator;
import com.evrerel.shaded.jackson.databind.ObjectMapper;
import com.evrerel.shaded.jackson.databind.ObjectReader;
import com.evrerel.shaded.jackson.databind.ObjectWriter;
import com.evrerel.shaded.jackson.databind.SerializerProvider;
import com.evrerel.shaded.jackson.databind.module.SimpleModule;
import com.evrerel.shaded.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Shared helpers: loggers and the JSON reader and writers of the FFI layer. */
class Utils {
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  /** Reads the JSON that the native core returns. */
  static final ObjectReader OBJECT_READER = OBJECT_MAPPER.reader();

  static Logger getLogger(Class<?> clazz) {
    return LoggerFactory.getLogger(clazz);
  }

  /**
   * A writer of newline-delimited JSON: one object per row, rows separated by a newline, byte[]
   * values written as text in the given binary format.
   */
  static ObjectWriter getNdJsonObjectWriter(BinaryInputFormat binaryInputFormat) {
    SimpleModule module = new SimpleModule();
    module.addSerializer(byte[].class, new BinarySerializer(binaryInputFormat));
    return new ObjectMapper().registerModule(module).writer().withRootValueSeparator("\n");
  }

  private static class BinarySerializer extends StdSerializer<byte[]> {
    private final BinaryInputFormat format;

    BinarySerializer(BinaryInputFormat format) {
      super(byte[].class);
      this.format = format;
    }

    @Override
    public void serialize(byte[] value, JsonGenerator gen, SerializerProvider provider)
        throws IOException {
      switch (format) {
        case BASE64:
          gen.writeBinary(value);
          break;
        case HEX:
          gen.writeString(HexFormat.of().formatHex(value));
          break;
        default:
          gen.writeString(new String(value, StandardCharsets.UTF_8));
      }
    }
  }
}
