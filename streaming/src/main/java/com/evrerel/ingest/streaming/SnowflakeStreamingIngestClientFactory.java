package com.evrerel.ingest.streaming;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;

/** A factory to build streaming ingest clients. */
public class SnowflakeStreamingIngestClientFactory {
  private static final Logger logger =
      Utils.getLogger(SnowflakeStreamingIngestClientFactory.class);

  static {
    // The version string is logged once, when the class is first loaded.
    logger.info(
        "Running Snowflake Streaming Ingest SDK v2 version: {}",
        "v1.4.0");
  }

  /**
   * Create a streaming ingest client builder.
   *
   * @param clientName the name of the client
   * @param dbName database name
   * @param schemaName schema name
   * @param pipeName pipe name
   * @return a ingest client builder instance
   */
  public static Builder builder(String clientName, String dbName, String schemaName, String pipeName) {
    return new Builder(clientName, dbName, schemaName, pipeName);
  }

  public static class Builder {
    private final String clientName;
    private final String dbName;
    private final String schemaName;
    private final String pipeName;
    private Properties prop;
    /**
     * The values are converted with toString() and are applied after the entries from
     * setProperties, so they win on a key clash.
     */
    private Map<String, Object> parameterOverrides;
    private ExecutorService executorService;

    private Builder(String name, String dbName, String schemaName, String pipeName) {
      this.clientName = name;
      this.dbName = dbName;
      this.schemaName = schemaName;
      this.pipeName = pipeName;
    }

    /**
     * Set the connection properties.
     *
     * @param prop properties
     * @return current builder instance
     */
    public Builder setProperties(Properties prop) {
      this.prop = prop;
      return this;
    }

    /**
     * Set the parameter overrides.
     *
     * @param parameterOverrides a Map of parameters to be overridden
     * @return current builder instance
     */
    public Builder setParameterOverrides(Map<String, Object> parameterOverrides) {
      this.parameterOverrides = parameterOverrides;
      return this;
    }

    /**
     * Set the executor used by the client for background blocking operations
     *
     * @param executorService blocking operations executor
     * @return current builder instance */
    public Builder
        setExecutorService(
            ExecutorService executorService) {
      // A client given an executor never shuts it down; the caller keeps ownership of it.
      this.executorService = executorService;
      return this;
    }

    /**
     * Build Snowflake streaming ingest client.
     *
     * <p>Note: a SnowflakeStreamingIngestClientInternal instance
     *
     * @return targeting streaming ingest client
     */
    public SnowflakeStreamingIngestClient build() {
      return new SnowflakeStreamingIngestClientInternal(
          clientName, dbName, schemaName, pipeName, prop, parameterOverrides, executorService);
    }
  }
}
