/*
 * Runs the library end to end through the public factory and the native library. Each test builds
 * clients on its own pipe name, then appends, flushes, commits and reads back rows, and checks
 * native errors by error code. client() records every client so closeClients closes them after
 * each test. assertCode and failureCode compare the ErrorCode name of a thrown exception or failed
 * future. Rows land as NDJSON files in the directory named by STANDIN_TABLE_DIR, which the
 * binary-format test reads back.
 */
package com.evrerel.ingest.streaming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the library, run as a user runs them: through the factory, the native library loaded
 * from the jar's resources, and the core stand-in behind it.
 */
class StreamingJobsTest {
  @TempDir static Path tableDir;

  private final List<SnowflakeStreamingIngestClient> clients = new ArrayList<>();

  @BeforeAll
  static void writeTables() {
    // Set for the whole run; the binary-format test later reads DB.S.P3.ndjson from this
    // directory.
    System.setProperty("STANDIN_TABLE_DIR", tableDir.toString());
  }

  @AfterEach
  void closeClients() {
    // Tests that already closed a client are fine, since close returns early once the client is
    // closed.
    clients.forEach(SnowflakeStreamingIngestClient::close);
  }

  /** A client of pipe DB.S.{pipe}; no flush happens by itself unless max_client_lag is given. */
  private SnowflakeStreamingIngestClient client(String pipe, String... properties) {
    Properties props = new Properties();
    // A lag of 600000 keeps rows from flushing on their own, so tests control flushing. Pairs
    // given in properties are set afterwards and can override it, as client("P5",
    // "max_client_lag", "100") does.
    props.setProperty("max_client_lag", "600000");
    // Reads key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < properties.length; i += 2) {
      props.setProperty(properties[i], properties[i + 1]);
    }
    SnowflakeStreamingIngestClient client =
        SnowflakeStreamingIngestClientFactory.builder("client-" + pipe, "DB", "S", pipe)
            .setProperties(props)
            .build();
    clients.add(client);
    return client;
  }

  private static Map<String, Object> row(int id) {
    // Map.of makes an immutable row without nulls; raw for id 1 holds the UTF-8 bytes of "r1".
    return Map.of("id", id, "raw", ("r" + id).getBytes(StandardCharsets.UTF_8));
  }

  private static SFException assertCode(ErrorCode code, Executable call) {
    SFException e = assertThrows(SFException.class, call);
    assertEquals(code.getErrorCodeName(), e.getErrorCodeName(), e.getMessage());
    return e;
  }

  private static Throwable failure(CompletableFuture<Void> future) {
    return assertThrows(ExecutionException.class, () -> future.get(10, TimeUnit.SECONDS))
        .getCause();
  }

  private static String failureCode(CompletableFuture<Void> future) {
    return ((SFException) failure(future)).getErrorCodeName();
  }

  // ---- client ----

  @Test
  void factoryBuildsClientsAndRejectsAnUnknownBinaryFormat() throws Exception {
    // A caller's executor is not owned by the client, so the test shuts it down after closing the
    // client.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Properties props = new Properties();
    props.setProperty("binary_input_format", "BASE64");
    SnowflakeStreamingIngestClient client =
        SnowflakeStreamingIngestClientFactory.builder("built", "DB", "S", "P1")
            .setProperties(props)
            .setParameterOverrides(Map.of("max_client_lag", 100))
            .setExecutorService(executor)
            .build();
    assertEquals("built", client.getClientName());
    assertFalse(client.isClosed());

    // parameter overrides win over properties
    assertCode(
        ErrorCode.INVALID_ARGUMENT,
        () ->
            SnowflakeStreamingIngestClientFactory.builder("bad", "DB", "S", "P1")
                .setProperties(props)
                .setParameterOverrides(Map.of("binary_input_format", "base64"))
                .build());
    // Closing leaves the given executor running, which the next line stops.
    client.close();
    executor.shutdown();
  }

  @Test
  void clientNamesAndState() {
    SnowflakeStreamingIngestClient client = client("P12");
    assertEquals("client-P12", client.getClientName());
    assertEquals("DB", client.getDBName());
    assertEquals("S", client.getSchemaName());
    assertEquals("P12", client.getPipeName());
    assertFalse(client.isClosed());
  }

  @Test
  void clientFlushesAllItsChannels() throws Exception {
    SnowflakeStreamingIngestClient client = client("P9");
    SnowflakeStreamingIngestChannel a = client.openChannel("a").getChannel();
    SnowflakeStreamingIngestChannel b = client.openChannel("b").getChannel();
    a.appendRow(row(1), "1");
    b.appendRow(row(2), "2");
    // One initiateFlush flushes both channels. The status read right after already counts a's row
    // as inserted.
    client.initiateFlush();
    assertEquals(1, a.getChannelStatus().getRowsInsertedCount());
    b.appendRow(row(3), "3");
    // The 10-second bound on get keeps a hung flush from stalling the test.
    client.waitForFlush(Duration.ofSeconds(5)).get(10, TimeUnit.SECONDS);
    assertEquals(2, b.getChannelStatus().getRowsInsertedCount());

    client.close();
    // After close, initiateFlush and waitForFlush(null) throw CLOSED_CLIENT_ERROR at the call;
    // waitForFlush checks isClosed before scheduling any work.
    assertCode(ErrorCode.CLOSED_CLIENT_ERROR, client::initiateFlush);
    assertCode(ErrorCode.CLOSED_CLIENT_ERROR, () -> client.waitForFlush(null));
  }

  @Test
  void droppedChannelIsClosedAndStartsAfreshWhenReopened() {
    SnowflakeStreamingIngestClient client = client("P10");
    // Opening with token "4" and then dropping discards it, so the reopened channel reports a null
    // committed token.
    SnowflakeStreamingIngestChannel channel = client.openChannel("d", "4").getChannel();
    client.dropChannel("d");
    // Dropping also closes the live channel object, and a status query for "d" returns an empty
    // batch.
    assertTrue(channel.isClosed());
    assertTrue(client.getChannelStatus(List.of("d")).getChannelStatusBatch().isEmpty());
    assertNull(client.openChannel("d").getChannelStatus().getLatestCommittedOffsetToken());
    // Dropping a name that was never opened is an INVALID_ARGUMENT from the native side.
    assertCode(ErrorCode.INVALID_ARGUMENT, () -> client.dropChannel("never-opened"));
  }

  @Test
  void statusesAndTokensOfSeveralChannelsKeepNullTokens() {
    SnowflakeStreamingIngestClient client = client("P11");
    client.openChannel("a", "3");
    client.openChannel("b");
    Map<String, String> tokens =
        client.getLatestCommittedOffsetTokens(Arrays.asList("a", "b", "missing"));
    assertEquals("3", tokens.get("a"));
    assertTrue(tokens.containsKey("b"));
    assertNull(tokens.get("b"));
    assertFalse(tokens.containsKey("missing"));
    Map<String, ChannelStatus> statuses =
        client.getChannelStatus(List.of("a", "b")).getChannelStatusBatch();
    assertEquals("SUCCESS", statuses.get("b").getStatusCode());
    assertEquals("a", statuses.get("a").getChannelName());
  }

  @Test
  void closingTheClientFlushesAndShutsDownOnlyItsOwnExecutor() throws Exception {
    // Built without an executor, this client owns its pool; closing it flushes the row, closes the
    // channel and shuts the pool down.
    SnowflakeStreamingIngestClient own = client("P13");
    SnowflakeStreamingIngestChannel channel = own.openChannel("c").getChannel();
    channel.appendRow(row(1), "1");
    own.close();
    assertTrue(own.isClosed());
    assertTrue(channel.isClosed());
    assertEquals("1", channel.getLatestCommittedOffsetToken());
    assertTrue(((SnowflakeStreamingIngestClientInternal) own).getExecutorService().isShutdown());
    // Closing an already-closed client returns a completed future at once, even with a zero
    // timeout.
    assertTrue(own.close(true, Duration.ZERO).isDone());

    ExecutorService executor = Executors.newSingleThreadExecutor();
    SnowflakeStreamingIngestClient given =
        SnowflakeStreamingIngestClientFactory.builder("given", "DB", "S", "P13")
            .setExecutorService(executor)
            .build();
    // close(false, ...) skips waiting for a flush and leaves the caller's executor running.
    given.close(false, Duration.ofSeconds(1)).get(10, TimeUnit.SECONDS);
    assertTrue(given.isClosed());
    assertFalse(executor.isShutdown());
    executor.shutdown();
  }

  @Test
  void coreErrorsCarryTheirCodeMessageAndHttpStatus() {
    // A blank channel name is rejected with HTTP 400 "Bad Request" and a message naming the
    // channel name.
    SFException e = assertCode(ErrorCode.INVALID_ARGUMENT, () -> client("P14").openChannel(" "));
    assertEquals(400, e.getHttpStatusCode());
    assertEquals("Bad Request", e.getHttpStatusName());
    assertTrue(e.getMessage().contains("Channel name"), e.getMessage());
  }

  @Test
  void bootstrapSettingsPreferSystemProperties() {
    // PATH is set as a system property to show it wins over the environment variable of the same
    // name. It is cleared in finally so later lookups see the environment.
    System.setProperty("PATH", "from-property");
    try {
      assertEquals("from-property", FFIBootstrap.getEnvProperty("PATH", "default"));
    } finally {
      System.clearProperty("PATH");
    }
    // Without the property the environment value is returned, and the default only when neither is
    // set.
    assertEquals(System.getenv("PATH"), FFIBootstrap.getEnvProperty("PATH", "default"));
    assertEquals("default", FFIBootstrap.getEnvProperty("SS_NOT_SET_ANYWHERE", "default"));
  }

  // ---- channel ----

  @Test
  void openChannelWithAndWithoutOffsetToken() {
    SnowflakeStreamingIngestClient client = client("P2");
    // The offset token given at open is reported as already committed in the open result's status.
    OpenChannelResult withToken = client.openChannel("c", "5");
    assertEquals("c", withToken.getChannel().getChannelName());
    assertEquals("5", withToken.getChannelStatus().getLatestCommittedOffsetToken());
    assertEquals("SUCCESS", withToken.getChannelStatus().getStatusCode());
    assertNull(client.openChannel("fresh").getChannelStatus().getLatestCommittedOffsetToken());
  }

  @Test
  void appendedRowsReachThePipeInTheClientsBinaryFormat() throws Exception {
    SnowflakeStreamingIngestChannel channel =
        client("P3", "binary_input_format", "BASE64").openChannel("c").getChannel();
    channel.appendRow(row(1), "1");
    channel.appendRows(List.of(row(2), row(3)), "2", "3");
    // Three rows were appended over two calls, so after the wait the pipe's file holds three
    // lines.
    channel.waitForFlush(Duration.ofSeconds(5)).get(10, TimeUnit.SECONDS);

    // The file is named after the fully qualified pipe name plus .ndjson.
    List<String> lines = Files.readAllLines(tableDir.resolve("DB.S.P3.ndjson"));
    assertEquals(3, lines.size());
    assertTrue(lines.get(0).contains("\"raw\":\"cjE=\""), lines.get(0));
    assertTrue(lines.get(2).contains("\"id\":3"), lines.get(2));
  }

  @Test
  void statusShowsParsedRowsBeforeAndCommittedTokenAfterFlush() {
    SnowflakeStreamingIngestChannel channel = client("P4").openChannel("c").getChannel();
    channel.appendRows(List.of(row(1), row(2)), "1", "2");
    // Before any flush, rows count as parsed but not inserted, and no token is committed.
    ChannelStatus before = channel.getChannelStatus();
    assertEquals(2, before.getRowsParsedCount());
    assertEquals(0, before.getRowsInsertedCount());
    assertNull(channel.getLatestCommittedOffsetToken());
    // A channel flush inserts both rows, commits the last appended token "2" and sets the server
    // latency.
    channel.initiateFlush();
    ChannelStatus after = channel.getChannelStatus();
    assertEquals(2, after.getRowsInsertedCount());
    assertEquals("2", after.getLatestCommittedOffsetToken());
    assertTrue(after.getServerAvgProcessingLatency() != null);
  }

  @Test
  void waitForCommitCompletesOnceTheTokenIsCommitted() throws Exception {
    SnowflakeStreamingIngestChannel channel =
        client("P5", "max_client_lag", "100").openChannel("c").getChannel();
    channel.appendRow(row(1), "1");
    channel.waitForCommit("1"::equals, Duration.ofSeconds(10)).get(20, TimeUnit.SECONDS);
    assertEquals("1", channel.getLatestCommittedOffsetToken());
  }

  @Test
  void waitForCommitFailures() {
    SnowflakeStreamingIngestClient client = client("P5b");
    SnowflakeStreamingIngestChannel channel = client.openChannel("c").getChannel();
    assertInstanceOf(
        TimeoutException.class,
        failure(channel.waitForCommit("9"::equals, Duration.ofMillis(100))));
    // A checker that throws fails the future with TOKEN_CHECKER_ERROR.
    assertEquals(
        ErrorCode.TOKEN_CHECKER_ERROR.getErrorCodeName(),
        failureCode(
            channel.waitForCommit(
                token -> {
                  throw new IllegalStateException("broken checker");
                },
                Duration.ofSeconds(1))));
    // A negative timeout or null checker throws at the call instead of failing a future.
    assertCode(
        ErrorCode.INVALID_ARGUMENT, () -> channel.waitForCommit("1"::equals, Duration.ofSeconds(-1)));
    assertCode(ErrorCode.INVALID_ARGUMENT, () -> channel.waitForCommit(null, Duration.ofSeconds(1)));

    ((SnowflakeStreamingIngestChannelInternal) channel).invalidateChannel("bad rows");
    // After invalidation the reason appears as the status's last error message; waits fail with
    // INVALID_CHANNEL_ERROR and appends are rejected.
    assertEquals("bad rows", channel.getChannelStatus().getLastErrorMessage());
    assertEquals(
        ErrorCode.INVALID_CHANNEL_ERROR.getErrorCodeName(),
        failureCode(channel.waitForCommit("1"::equals, Duration.ofSeconds(5))));
    assertCode(ErrorCode.INVALID_CHANNEL_ERROR, () -> channel.appendRow(row(1), "1"));

    SnowflakeStreamingIngestChannel closed = client.openChannel("closed").getChannel();
    closed.close();
    // Waiting on a closed channel fails the future with CLOSED_CHANNEL_ERROR instead of throwing.
    assertEquals(
        ErrorCode.CLOSED_CHANNEL_ERROR.getErrorCodeName(),
        failureCode(closed.waitForCommit("1"::equals, Duration.ofSeconds(5))));
  }

  @Test
  void channelFlushesRejectAClosedChannelAndANegativeTimeout() throws Exception {
    SnowflakeStreamingIngestChannel channel = client("P6").openChannel("c").getChannel();
    channel.appendRow(row(1), "1");
    channel.initiateFlush();
    assertEquals(1, channel.getChannelStatus().getRowsInsertedCount());
    channel.appendRow(row(2), "2");
    // A null timeout is accepted, and the wait ends with token "2" committed.
    channel.waitForFlush(null).get(10, TimeUnit.SECONDS);
    assertEquals("2", channel.getLatestCommittedOffsetToken());
    // A negative timeout throws IllegalArgumentException, not an SFException.
    assertThrows(IllegalArgumentException.class, () -> channel.waitForFlush(Duration.ofSeconds(-1)));

    channel.close();
    // Once closed, waiting, flushing and appending each throw CLOSED_CHANNEL_ERROR at the call.
    assertCode(ErrorCode.CLOSED_CHANNEL_ERROR, () -> channel.waitForFlush(null));
    assertCode(ErrorCode.CLOSED_CHANNEL_ERROR, channel::initiateFlush);
    assertCode(ErrorCode.CLOSED_CHANNEL_ERROR, () -> channel.appendRow(row(3), "3"));
  }

  @Test
  void closeWaitsForTheRowsAndToleratesASecondClose() throws Exception {
    SnowflakeStreamingIngestClient client = client("P7");
    SnowflakeStreamingIngestChannel channel = client.openChannel("c").getChannel();
    channel.appendRow(row(1), "1");
    // close() waits for the appended row, so token "1" is committed when it returns; the second
    // close throws nothing.
    channel.close();
    assertTrue(channel.isClosed());
    assertEquals("1", channel.getLatestCommittedOffsetToken());
    channel.close();

    SnowflakeStreamingIngestChannel noWait = client.openChannel("n").getChannel();
    // close(false, ...) closes without waiting; the negative-timeout check still fires on the
    // closed channel.
    noWait.close(false, Duration.ofSeconds(1));
    assertTrue(noWait.isClosed());
    assertThrows(IllegalArgumentException.class, () -> noWait.close(true, Duration.ofSeconds(-1)));
  }

  @Test
  void channelNames() {
    SnowflakeStreamingIngestChannel channel = client("P8").openChannel("c").getChannel();
    assertEquals("c", channel.getChannelName());
    assertEquals("DB", channel.getDBName());
    assertEquals("S", channel.getSchemaName());
    assertEquals("P8", channel.getPipeName());
    assertEquals("DB.S.P8", channel.getFullyQualifiedPipeName());
    // Fully qualified names join database, schema, pipe and channel with dots.
    assertEquals("DB.S.P8.c", channel.getFullyQualifiedChannelName());
    assertFalse(channel.isClosed());
  }
}
