/*
 * Builds a client for pipe DEMO_DB.PUBLIC.EVENTS and opens the channel named by the first
 * argument. It appends one row per further argument, using the argument's position as both its id
 * and its offset token. It then blocks until the last token is committed, prints the channel's
 * status and the client's committed tokens, and closes the channel before try-with-resources
 * closes the client.
 */
package com.evrerel.ingest.streaming.example;

import com.evrerel.ingest.streaming.ChannelStatus;
import com.evrerel.ingest.streaming.SnowflakeStreamingIngestChannel;
import com.evrerel.ingest.streaming.SnowflakeStreamingIngestClient;
import com.evrerel.ingest.streaming.SnowflakeStreamingIngestClientFactory;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Streams one row per argument into a channel, waits for the last one to be committed and prints
 * what the channel and the client report.
 */
public class StreamingExample {
  public static void main(String[] args) throws Exception {
    // With only a channel name the loop appends nothing, lastToken stays null and
    // lastToken::equals would throw NullPointerException.
    if (args.length < 2) {
      System.err.println("usage: StreamingExample CHANNEL VALUE [VALUE ...]");
      System.exit(1);
    }
    String channelName = args[0];
    Properties properties = new Properties();
    // A short lag lets rows flush by themselves, so the wait below ends without an explicit flush.
    properties.setProperty("max_client_lag", "200");
    try (SnowflakeStreamingIngestClient client =
        SnowflakeStreamingIngestClientFactory.builder("example-client", "DEMO_DB", "PUBLIC", "EVENTS")
            .setProperties(properties)
            .build()) {
      SnowflakeStreamingIngestChannel channel = client.openChannel(channelName).getChannel();
      String lastToken = null;
      for (int i = 1; i < args.length; i++) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", i);
        row.put("value", args[i]);
        row.put("raw", args[i].getBytes(StandardCharsets.UTF_8));
        // Tokens run "1", "2", and so on; for args {C, x, y} the tokens are "1" and "2", and the
        // wait is for "2".
        lastToken = String.valueOf(i);
        channel.appendRow(row, lastToken);
      }
      // get() turns a timeout or failed commit into an ExecutionException that escapes main.
      channel.waitForCommit(lastToken::equals, Duration.ofSeconds(30)).get();

      ChannelStatus status = channel.getChannelStatus();
      System.out.println("channel " + channel.getFullyQualifiedChannelName());
      System.out.println("rows inserted: " + status.getRowsInsertedCount());
      System.out.println("committed offset token: " + status.getLatestCommittedOffsetToken());
      System.out.println(
          "client's latest committed offset tokens: "
              + client.getLatestCommittedOffsetTokens(List.of(channelName)));
      channel.close();
    }
  }
}
