// Stand-in for the native core cyclone_shared and its server, which cannot be had. The JNI library
// built from src/main/c/cyclone.c hands every native here. All state lives in memory: clients,
// channel handles and the server's channel records, shared by every client in the process. Each
// method answers {"Ok": payload} or {"Err": {...}} as a JSON string.
package com.evrerel.cyclone;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public final class Core {
  private static final ObjectMapper JSON =
      new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
  private static final Set<String> LOG_LEVELS = Set.of("error", "warn", "info", "debug", "trace");
  private static final ScheduledExecutorService TIMER =
      Executors.newSingleThreadScheduledExecutor(
          r -> {
            Thread t = new Thread(r, "cyclone-standin-flush");
            t.setDaemon(true);
            return t;
          });

  private static long lastRef = 0;
  private static final Map<Long, Client> CLIENTS = new HashMap<>();
  private static final Map<Long, Handle> HANDLES = new HashMap<>();
  private static final Map<String, Record> RECORDS = new HashMap<>();

  private Core() {}

  /** The server's record of a channel, keyed by DB.SCHEMA.PIPE.CHANNEL. */
  private static final class Record {
    final String db;
    final String schema;
    final String pipe;
    final String name;
    final long createdOnMs = System.currentTimeMillis();
    String committedToken;
    long rowsInserted;
    long rowsParsed;
    String statusCode = "SUCCESS";
    String lastErrorMessage;
    Long lastErrorTimestampMs;
    long latencyTotalMs;
    long commits;

    Record(String db, String schema, String pipe, String name) {
      this.db = db;
      this.schema = schema;
      this.pipe = pipe;
      this.name = name;
    }

    String pipeName() {
      return db + "." + schema + "." + pipe;
    }
  }

  private static final class Client {
    final String name;
    final String db;
    final String schema;
    final String pipe;
    final List<Handle> handles = new ArrayList<>();
    boolean closed;
    ScheduledFuture<?> flushTimer;

    Client(String name, String db, String schema, String pipe) {
      this.name = name;
      this.db = db;
      this.schema = schema;
      this.pipe = pipe;
    }
  }

  private static final class Batch {
    final List<String> rows;
    final String endOffsetToken;
    final long appendedMs = System.currentTimeMillis();

    Batch(List<String> rows, String endOffsetToken) {
      this.rows = rows;
      this.endOffsetToken = endOffsetToken;
    }
  }

  /** A client's open channel; it buffers its appended batches until a flush commits them. */
  private static final class Handle {
    final Record record;
    final Object callback;
    final List<Batch> batches = new ArrayList<>();
    boolean closed;

    Handle(Record record, Object callback) {
      this.record = record;
      this.callback = callback;
    }

    void close() {
      closed = true;
      batches.clear();
    }
  }

  private static final class CoreError extends RuntimeException {
    final String code;
    final int httpStatus;
    final String httpStatusName;

    CoreError(String code, String message) {
      super(message);
      this.code = code;
      boolean badRequest = code.equals("InvalidArgument");
      this.httpStatus = badRequest ? 400 : 409;
      this.httpStatusName = badRequest ? "Bad Request" : "Conflict";
    }

    String toJson() {
      ObjectNode err = JSON.createObjectNode();
      err.put("error_code", code);
      err.put("message", getMessage());
      err.put("http_status_code", httpStatus);
      err.put("http_status_name", httpStatusName);
      return JSON.createObjectNode().set("Err", err).toString();
    }
  }

  private static CoreError invalidArgument(String message) {
    return new CoreError("InvalidArgument", message);
  }

  private static synchronized String answer(Supplier<Object> work) {
    try {
      return JSON.createObjectNode().set("Ok", JSON.valueToTree(work.get())).toString();
    } catch (CoreError e) {
      return e.toJson();
    }
  }

  private static void require(boolean condition, String message) {
    if (!condition) {
      throw invalidArgument(message);
    }
  }

  private static boolean isBlank(String value) {
    return value == null || value.isBlank();
  }

  private static Client client(long ref) {
    Client client = CLIENTS.get(ref);
    require(client != null, "Unknown client ref " + ref);
    return client;
  }

  private static Client openClient(long ref) {
    Client client = client(ref);
    if (client.closed) {
      throw new CoreError("ClosedClientError", "Client " + client.name + " is closed");
    }
    return client;
  }

  private static Handle handle(long ref) {
    Handle handle = HANDLES.get(ref);
    require(handle != null, "Unknown channel ref " + ref);
    return handle;
  }

  private static Handle openHandle(long ref) {
    Handle handle = handle(ref);
    if (handle.closed) {
      throw new CoreError("ClosedChannelError", "Channel " + handle.record.name + " is closed");
    }
    return handle;
  }

  private static ObjectNode status(Record r) {
    ObjectNode status = JSON.createObjectNode();
    status.put("database_name", r.db);
    status.put("schema_name", r.schema);
    status.put("pipe_name", r.pipe);
    status.put("channel_name", r.name);
    status.put("status_code", r.statusCode);
    status.put("last_committed_offset_token", r.committedToken);
    status.put("created_on_ms", r.createdOnMs);
    status.put("rows_inserted", r.rowsInserted);
    status.put("rows_parsed", r.rowsParsed);
    status.put("rows_error_count", 0L);
    status.putNull("last_error_offset_upper_bound");
    status.put("last_error_message", r.lastErrorMessage);
    status.put("last_error_timestamp_ms", r.lastErrorTimestampMs);
    status.put(
        "snowflake_avg_processing_latency_ms", r.commits == 0 ? null : r.latencyTotalMs / r.commits);
    status.put("last_refreshed_on_ms", System.currentTimeMillis());
    return status;
  }

  /** Commits a handle's batches in order; rows also go to STANDIN_TABLE_DIR when it is set. */
  private static void flush(Handle handle) {
    Record r = handle.record;
    for (Batch batch : handle.batches) {
      r.rowsInserted += batch.rows.size();
      if (batch.endOffsetToken != null) {
        r.committedToken = batch.endOffsetToken;
      }
      r.latencyTotalMs += System.currentTimeMillis() - batch.appendedMs;
      r.commits++;
      writeTable(r, batch.rows);
    }
    handle.batches.clear();
  }

  private static void writeTable(Record r, List<String> rows) {
    String dir = System.getProperty("STANDIN_TABLE_DIR", System.getenv("STANDIN_TABLE_DIR"));
    if (isBlank(dir) || rows.isEmpty()) {
      return;
    }
    Path table = Paths.get(dir, r.pipeName() + ".ndjson");
    try {
      Files.createDirectories(table.getParent());
      Files.write(
          table, rows, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static void flushAll(Client client) {
    for (Handle handle : client.handles) {
      if (!handle.closed) {
        flush(handle);
      }
    }
  }

  // ---- FFIBootstrap ----

  public static String bootstrap(
      String logLevel,
      String metricsIP,
      String metricsPort,
      boolean shouldUsePrometheus,
      long processInfoRefreshDurationMs,
      String runtimeVersion,
      boolean isJarShaded,
      boolean checkKubectlMemory) {
    return answer(
        () -> {
          require(LOG_LEVELS.contains(logLevel), "Unknown log level: " + logLevel);
          return null;
        });
  }

  // ---- FFIClient ----

  public static String newClient(
      String clientName,
      String dbName,
      String schemaName,
      String pipeName,
      String profileJsonPath,
      Map<String, String> properties,
      boolean isTableMode) {
    return answer(
        () -> {
          require(
              !isBlank(clientName) && !isBlank(dbName) && !isBlank(schemaName) && !isBlank(pipeName),
              "Client name, database, schema and pipe must not be blank");
          long lagMs = Long.parseLong(properties.getOrDefault("max_client_lag", "1000"));
          Client client = new Client(clientName, dbName, schemaName, pipeName);
          long ref = ++lastRef;
          CLIENTS.put(ref, client);
          client.flushTimer =
              TIMER.scheduleAtFixedRate(
                  () -> answer(() -> {
                    flushAll(client);
                    return null;
                  }),
                  lagMs,
                  lagMs,
                  TimeUnit.MILLISECONDS);
          ObjectNode result = JSON.createObjectNode();
          result.put("client_ref", ref);
          result.put("binary_input_format", properties.getOrDefault("binary_input_format", "HEX"));
          return result;
        });
  }

  public static String closeClient(long ref, boolean waitForFlush, int timeoutInSeconds) {
    return answer(
        () -> {
          Client client = openClient(ref);
          if (waitForFlush) {
            flushAll(client);
          }
          client.handles.forEach(Handle::close);
          client.closed = true;
          client.flushTimer.cancel(false);
          return null;
        });
  }

  public static String initiateFlush(long ref) {
    return answer(
        () -> {
          flushAll(openClient(ref));
          return null;
        });
  }

  public static String waitForFlush(long ref, int timeoutInSeconds) {
    return initiateFlush(ref);
  }

  public static String openChannel(
      long ref, String channelName, String offsetToken, Object callback, boolean isElastic) {
    return answer(
        () -> {
          Client client = openClient(ref);
          require(!isBlank(channelName), "Channel name must not be blank");
          Record record =
              RECORDS.computeIfAbsent(
                  key(client, channelName),
                  k -> new Record(client.db, client.schema, client.pipe, channelName));
          if (offsetToken != null) {
            record.committedToken = offsetToken;
          }
          Handle handle = new Handle(record, callback);
          long channelRef = ++lastRef;
          HANDLES.put(channelRef, handle);
          client.handles.add(handle);
          ObjectNode result = JSON.createObjectNode();
          result.put("channel_ref", channelRef);
          result.set("channel_status", status(record));
          return result;
        });
  }

  private static String key(Client client, String channelName) {
    return client.db + "." + client.schema + "." + client.pipe + "." + channelName;
  }

  public static String dropChannelByName(long ref, String channelName) {
    return answer(
        () -> {
          Client client = client(ref);
          Record record = RECORDS.remove(key(client, channelName));
          require(record != null, "Unknown channel: " + channelName);
          for (Handle handle : client.handles) {
            if (handle.record == record) {
              handle.close();
            }
          }
          return null;
        });
  }

  public static String getChannelStatusBatch(long ref, List<String> channelNames) {
    return answer(
        () -> {
          Client client = client(ref);
          ObjectNode statuses = JSON.createObjectNode();
          for (String channelName : channelNames) {
            Record record = RECORDS.get(key(client, channelName));
            if (record != null) {
              statuses.set(channelName, status(record));
            }
          }
          return JSON.createObjectNode().set("channel_statuses", statuses);
        });
  }

  public static String getClientName(long ref) {
    return answer(() -> client(ref).name);
  }

  public static String isClientClosed(long ref) {
    return answer(() -> client(ref).closed);
  }

  public static String getDBName(long ref) {
    return answer(() -> client(ref).db);
  }

  public static String getSchemaName(long ref) {
    return answer(() -> client(ref).schema);
  }

  public static String getPipeName(long ref) {
    return answer(() -> client(ref).pipe);
  }

  // ---- FFIChannel ----

  public static String appendRows(
      long ref,
      byte[] rows,
      String startOffsetToken,
      String endOffsetToken,
      long numOfRows,
      int numOfBytes,
      boolean waitForFlush) {
    return answer(
        () -> {
          Handle handle = openHandle(ref);
          Record record = handle.record;
          if (!record.statusCode.equals("SUCCESS")) {
            throw new CoreError("InvalidChannelError", "Channel " + record.name + " is invalid");
          }
          String text = new String(rows, StandardCharsets.UTF_8);
          List<String> lines = text.isEmpty() ? List.of() : List.of(text.split("\n", -1));
          require(lines.size() == numOfRows, "Expected " + numOfRows + " rows, got " + lines.size());
          for (String line : lines) {
            require(isJsonObject(line), "A row is not a JSON object: " + line);
          }
          record.rowsParsed += numOfRows;
          handle.batches.add(new Batch(lines, endOffsetToken));
          return null;
        });
  }

  private static boolean isJsonObject(String line) {
    try {
      JsonNode node = JSON.readTree(line);
      return node != null && node.isObject();
    } catch (IOException e) {
      return false;
    }
  }

  public static String closeChannel(long ref, boolean waitForFlush, int timeoutInSeconds) {
    return answer(
        () -> {
          Handle handle = openHandle(ref);
          if (waitForFlush) {
            flush(handle);
          }
          handle.close();
          return null;
        });
  }

  public static String isChannelClosed(long ref) {
    return answer(() -> handle(ref).closed);
  }

  public static String channelInitiateFlush(long ref) {
    return answer(
        () -> {
          flush(openHandle(ref));
          return null;
        });
  }

  public static String channelWaitForFlush(long ref, int timeoutInSeconds) {
    return channelInitiateFlush(ref);
  }

  public static String invalidateChannel(long ref, String errorMsg) {
    return answer(
        () -> {
          Handle handle = handle(ref);
          Record record = handle.record;
          record.statusCode = "INVALID";
          record.lastErrorMessage = errorMsg;
          record.lastErrorTimestampMs = System.currentTimeMillis();
          for (Handle other : HANDLES.values()) {
            if (other.record == record) {
              other.batches.clear();
            }
          }
          String err = new CoreError("InvalidChannelError", errorMsg).toJson();
          try {
            Method callback =
                handle.callback.getClass().getMethod("invalidateAllPendingFutures", String.class);
            callback.setAccessible(true);
            callback.invoke(handle.callback, err);
          } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("The channel's callback failed", e);
          }
          return null;
        });
  }

  public static String getChannelStatus(long ref) {
    return answer(() -> status(handle(ref).record));
  }

  public static String getChannelName(long ref) {
    return answer(() -> handle(ref).record.name);
  }

  public static String channelGetDBName(long ref) {
    return answer(() -> handle(ref).record.db);
  }

  public static String channelGetSchemaName(long ref) {
    return answer(() -> handle(ref).record.schema);
  }

  public static String channelGetPipeName(long ref) {
    return answer(() -> handle(ref).record.pipe);
  }

  public static String getFullyQualifiedPipeName(long ref) {
    return answer(() -> handle(ref).record.pipeName());
  }

  public static String getFullyQualifiedChannelName(long ref) {
    return answer(() -> handle(ref).record.pipeName() + "." + handle(ref).record.name);
  }
}
