/*
 * Watches for critical advisory messages fetched over the connection and halts a sink task when
 * any appear, if the config enables it. checkOnStart throws at once to refuse startup.
 * startPolling schedules poll on a daemon thread, which records a stop message and cause and then
 * shuts the poller down. An exception on the poller thread cannot reach the task thread, so the
 * task must call throwIfCritical to raise the recorded failure. stop ends polling.
 */
package com.evrerel.kafka.connector;

import com.evrerel.kafka.connector.internal.KCLogger;
import com.evrerel.kafka.connector.internal.SnowflakeConnectionService;
import com.evrerel.kafka.connector.internal.SnowflakeErrors;
import com.evrerel.kafka.connector.internal.SnowflakeKafkaConnectorException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.connect.errors.ConnectException;

class SinkTaskAdvisoryMonitor {
  private static final KCLogger LOGGER =
      new KCLogger(SinkTaskAdvisoryMonitor.class.getName());
  private final SnowflakeConnectionService conn;
  private final String taskId;
  private final boolean enabled;
  private final long intervalSeconds;
  private ScheduledExecutorService poller;
  /**
   * poll writes these on the poller thread and throwIfCritical reads them on the task thread.
   * stopMessage is written before stopCause, so a non-null cause means the message is already set.
   */
  private volatile String stopMessage;
  private volatile SnowflakeKafkaConnectorException stopCause;

  SinkTaskAdvisoryMonitor(
      SnowflakeConnectionService conn, Map<String, String> config, String taskId) {
    this.conn = conn;
    this.taskId = taskId;
    this.enabled = SnowflakeStreamingSinkConnector.failOnCriticalAdvisory(config);
    this.intervalSeconds = SnowflakeStreamingSinkConnector.advisoryPollIntervalSeconds(config);
  }

  void checkOnStart() {
    if (!enabled) {
      return;
    }
    List<String> criticalTexts = fetchCriticalTexts();
    if (!criticalTexts.isEmpty()) {
      String message =
          SnowflakeStreamingSinkConnector.criticalStopMessage(
              "Refusing to start task " + taskId, criticalTexts);
      LOGGER.error("{}", message);
      throw new ConnectException(message, reportCritical(message));
    }
  }

  void startPolling() {
    // A zero or negative interval turns off only periodic polling; checkOnStart still runs when
    // enabled.
    if (!enabled || intervalSeconds <= 0) {
      return;
    }
    poller =
        Executors.newSingleThreadScheduledExecutor(
            r -> {
              Thread t = new Thread(r, "kc-advisory-poller-task-" + taskId);
              t.setDaemon(true);
              return t;
            });
    // With 30 seconds this gives 30000 ms, and the first poll starts after a delay between 0 and
    // 29999 ms.
    long intervalMs = TimeUnit.SECONDS.toMillis(intervalSeconds);
    // random initial delay within one interval so tasks do not poll in lockstep
    poller.scheduleAtFixedRate(
        this::poll,
        ThreadLocalRandom.current().nextLong(intervalMs),
        intervalMs,
        TimeUnit.MILLISECONDS);
  }

  void poll() {
    List<String> criticalTexts = fetchCriticalTexts();
    // Checking stopCause means only the first critical result is recorded and turned into an
    // exception.
    if (!criticalTexts.isEmpty() && stopCause == null) {
      String message =
          SnowflakeStreamingSinkConnector.criticalStopMessage("Stopping task " + taskId, criticalTexts);
      LOGGER.error("{}", message);
      stopMessage = message;
      stopCause = reportCritical(message);
      // poller is null when poll is called without startPolling. shutdown lets the current run
      // finish and cancels later runs.
      if (poller != null) {
        poller.shutdown();
      }
    }
  }

  void throwIfCritical() {
    // Reading the volatile field once into a local keeps the null check and the thrown cause
    // consistent.
    SnowflakeKafkaConnectorException cause = stopCause;
    if (cause != null) {
      throw new ConnectException(stopMessage, cause);
    }
  }

  void stop() {
    if (poller != null) {
      poller.shutdownNow();
    }
  }

  ScheduledExecutorService pollerForTest() {
    return poller;
  }

  private List<String> fetchCriticalTexts() {
    try {
      return SnowflakeStreamingSinkConnector.criticalTexts(
          conn.getKcAdvisoryMessages(SnowflakeStreamingSinkConnector.advisoryRequestJson()));
    } catch (Exception e) {
      LOGGER.debug("Task {}: advisory check failed: {}", taskId, e.getMessage());
      return Collections.emptyList();
    }
  }

  private SnowflakeKafkaConnectorException reportCritical(String message) {
    return SnowflakeErrors.ERROR_5031.getException(message, conn.getTelemetryClient());
  }
}
