package com.evrerel.ingest.streaming;

import com.evrerel.shaded.google.devtools.build.runfiles.Runfiles;
import com.evrerel.shaded.jackson.core.type.TypeReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;

/**
 * JNI bootstrap for the Rust FFI layer. Handles loading the native library (from JAR resources or
 * Bazel runfiles) and setting up the Rust core with configuration values.
 */
class FFIBootstrap {
  private static final Logger logger = Utils.getLogger(FFIBootstrap.class);

  private static final String SETUP_CORE = "setupCore";
  /**
   * Read and lower-cased once at class load, so the contains checks below do not depend on how the
   * JVM capitalises the names.
   */
  private static final String OS_NAME = System.getProperty("os.name").toLowerCase();
  private static final String ARCH_NAME = System.getProperty("os.arch").toLowerCase();

  // Configuration keys, read from system properties or environment variables.
  private static final String LOG_LEVEL = "SS_LOG_LEVEL";
  /**
   * Passed to the core as a string; the port is never parsed here.
   */
  private static final String METRICS_PORT = "SS_METRICS_PORT";
  private static final String METRICS_IP = "SS_METRICS_IP";
  private static final String SS_ENABLE_METRICS = "SS_ENABLE_METRICS";

  private static final String PROCESS_INFO_REFRESH_DURATION_MS =
      "SS_PROCESS_INFO_REFRESH_DURATION_MS";
  private static final String CHECK_KUBECTL_MEMORY = "SS_CHECK_KUBECTL_MEMORY";

  /**
   * Enabled when either the coverage.mode property or the COVERAGE_MODE variable is "true" in any
   * case; any other value counts as false.
   */
  private static boolean isCoverageMode() {
    return Boolean.parseBoolean(System.getProperty("coverage.mode", "false"))
        || Boolean.parseBoolean(System.getenv().getOrDefault("COVERAGE_MODE", "false"));
  }

  /** Get the appropriate library filename based on the host operating system */
  private static String getLibraryFilenameForHostOS(String libraryName) {
    String platformPath;

    // The "win" check runs first, so any OS name containing "win" gets the Windows path even if a
    // later branch would also match.
    if (OS_NAME.contains("win")) {
      platformPath = "windows/%s.dll";
    } else if (OS_NAME.contains("mac")) {
      platformPath = "macOS/lib%s.dylib";
    } else if (OS_NAME.contains("nux") || OS_NAME.contains("nix") || OS_NAME.contains("aix")) {
      if (ARCH_NAME.contains("aarch64") || ARCH_NAME.contains("arm64")) {
        platformPath = "linux-arm64/lib%s.so";
      } else {
        platformPath = "linux-x86_64/lib%s.so";
      }
    } else {
      throw new UnsupportedOperationException("Unsupported operating system: " + OS_NAME);
    }

    // For example, "cyclone_shared" gives "macOS/libcyclone_shared.dylib" on macOS but
    // "windows/cyclone_shared.dll" on Windows, with no lib prefix.
    return String.format(platformPath, libraryName);
  }

  /** Load the JNI library for the current platform */
  static void loadJNI() throws Exception {
    logger.debug(
        "DEBUG: coverage.mode system property is: "
            + System.getProperty("coverage.mode", "not set")
            + ", COVERAGE_MODE flag is: "
            + isCoverageMode());

    if (isCoverageMode()) {
      try {
        String coverageLib = getLibraryFilenameForHostOS("cyclone_shared_coverage");
        logger.info("Coverage mode enabled. Attempting to load coverage library: " + coverageLib);

        loadJNIImpl(coverageLib);
        return; // Successfully loaded coverage library
      } catch (Throwable t) {
        // If coverage library fails to load, fall back to regular library
        logger.warn("Failed to load coverage library: " + t.getMessage(), t);
      }
    }

    // Fall back to regular library if not in coverage mode or if coverage library failed
    try {
      String mainLib = getLibraryFilenameForHostOS("cyclone_shared");
      logger.info("Attempting to load main library: " + mainLib);
      loadJNIImpl(mainLib);
    } catch (Throwable t) {
      logger.warn("Failed to load main library: " + t.getMessage(), t);

      // If the regular library also fails, fall back to test library
      try {
        String testLib = getLibraryFilenameForHostOS("cyclone_shared_testonly");
        logger.info("Attempting to load test library: " + testLib);
        loadJNIImpl(testLib);
      } catch (Throwable e) {
        logger.error("Failed to load test library: " + e.getMessage(), e);
        // The attached cause is the main library's failure; the test library's failure is only
        // logged.
        throw new RuntimeException("Failed to load both main and test libraries", t);
      }
    }
  }

  /** Loads the JNI library by extracting from JAR resources or Bazel runfiles */
  private static void loadJNIImpl(String libName) throws Exception {
    Exception jarLoadingException = null;

    // Try loading from JAR resources first
    try {
      loadFromJarResources(libName);
      logger.info("Successfully loaded library from JAR resources");
      return; // Successfully loaded, exit the method
    } catch (Exception e) {
      jarLoadingException = e;
      logger.error("Failed to load from JAR resources: " + e.getMessage(), e);
    }

    // Try loading from Bazel runfiles as fallback
    try {
      loadFromBazelRunfiles(libName);
      logger.info("Successfully loaded library from Bazel runfiles");
      return; // Successfully loaded, exit the method
    } catch (Exception e) {
      logger.error("Failed to load from Bazel runfiles: " + e.getMessage(), e);

      // If we get here, both methods failed
      throw new RuntimeException(
          "Failed to load library from both JAR resources and Bazel runfiles. "
              + "JAR error: "
              + (jarLoadingException != null ? jarLoadingException.getMessage() : "unknown")
              + ", "
              + "Runfiles error: "
              + e.getMessage(),
          jarLoadingException);
    }
  }

  /** Loads the JNI library from JAR resources */
  private static void loadFromJarResources(String libName) throws Exception {
    // platformPath keeps the OS subdirectory, as in "rust/linux-x86_64/libcyclone_shared.so".
    // basePath drops it, giving "rust/libcyclone_shared.so" for jars that store the library flat.
    String platformPath = "rust/" + libName;
    String baseFilename = libName;

    // If libName contains a path segment, extract just the filename
    if (libName.contains("/")) {
      baseFilename = libName.substring(libName.lastIndexOf('/') + 1);
    }

    String basePath = "rust/" + baseFilename;

    InputStream is = FFIChannel.class.getClassLoader().getResourceAsStream(platformPath);
    String successfulPath = platformPath;

    // If not found at platform path, try at base path
    if (is == null) {
      logger.info("Library not found at " + platformPath + ", trying " + basePath);
      is = FFIChannel.class.getClassLoader().getResourceAsStream(basePath);
      successfulPath = basePath;
    }

    if (is == null) {
      throw new RuntimeException(
          "Library not found inside the JAR at either " + platformPath + " or " + basePath);
    }

    try (InputStream stream = is) {
      // Both candidate paths end in the same suffix, so the temp file keeps the library's .so,
      // .dll or .dylib extension.
      String extension = successfulPath.substring(successfulPath.lastIndexOf('.'));
      // System.load needs a filesystem path, not a stream inside the jar, so the library is copied
      // to a temp file that is deleted on JVM exit.
      File tempLib = File.createTempFile("cyclone_shared", extension);
      tempLib.deleteOnExit();
      // REPLACE_EXISTING is required because createTempFile has already created the empty file.
      Files.copy(stream, tempLib.toPath(), StandardCopyOption.REPLACE_EXISTING);

      logger.info("Loading JNI from JAR resource: " + tempLib.getAbsolutePath());
      loadLibrary(tempLib.getAbsolutePath());
    } catch (IOException e) {
      throw new RuntimeException("Failed to extract or load the shared library from JAR", e);
    }
  }

  /** Loads the JNI library from Bazel runfiles */
  private static void loadFromBazelRunfiles(String libName) throws Exception {
    String baseFilename = libName;
    if (libName.contains("/")) {
      baseFilename = libName.substring(libName.lastIndexOf('/') + 1);
    }

    // Looks only under _main/rust/ using the bare filename, without the OS subdirectory.
    Runfiles runfiles = Runfiles.create();
    String libpath = runfiles.rlocation("_main/rust/" + baseFilename);
    File libFile = new File(libpath);

    if (!libFile.exists()) {
      throw new RuntimeException("Library not found in Bazel runfiles at: " + libpath);
    }

    logger.info("Loading JNI from Bazel runfiles: " + libpath);
    loadLibrary(libpath);
  }

  // Loads the native library at the given absolute path
  protected static void loadLibrary(String path) {
    // Requires an absolute path. A library already loaded by the same class loader is not loaded
    // again.
    System.load(path);
  }

  /** Initialize the Rust core with runtime configuration */
  static void bootstrap() {
    String logLevel = getEnvProperty(LOG_LEVEL, "info").toLowerCase();
    String metricsIP = getEnvProperty(METRICS_IP, "127.0.0.1");
    String metricsPort = getEnvProperty(METRICS_PORT, "50000");
    boolean shouldUsePrometheus = Boolean.parseBoolean(getEnvProperty(SS_ENABLE_METRICS, "false"));
    // A non-numeric value throws NumberFormatException before the core is called.
    long processInfoRefreshDurationMs =
        Long.parseLong(getEnvProperty(PROCESS_INFO_REFRESH_DURATION_MS, "50"));
    boolean checkKubectlMemory =
        Boolean.parseBoolean(getEnvProperty(CHECK_KUBECTL_MEMORY, "true"));

    String runtimeVersion = getJavaRuntimeVersion();
    boolean isJarShaded = isJarShaded();

    String result =
        bootstrap(
            logLevel,
            metricsIP,
            metricsPort,
            shouldUsePrometheus,
            processInfoRefreshDurationMs,
            runtimeVersion,
            isJarShaded,
            checkKubectlMemory);

    // The native result comes back as a string and is checked by FFIUtil.getFFIResult under the
    // setupCore label.
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, SETUP_CORE);
  }

  /**
   * A system property takes precedence over an environment variable. An empty string counts as set
   * and is returned as is.
   */
  static String getEnvProperty(String propertyName, String defaultValue) {
    // First check system properties
    String value = System.getProperty(propertyName);
    if (value != null) {
      return value;
    }

    // Then check environment variables
    value = System.getenv(propertyName);
    if (value != null) {
      return value;
    }

    // Return default if not found
    return defaultValue;
  }

  private static String getJavaRuntimeVersion() {
    // Try java.runtime.version first, fall back to java.version if not available
    String version = System.getProperty("java.runtime.version");
    if (version == null || version.isEmpty()) {
      version = System.getProperty("java.version");
    }
    // java.version is used only when java.runtime.version is missing or empty; "unknown" is used
    // if both are absent.
    return version != null ? version : "unknown";
  }

  private static boolean isJarShaded() {
    try {
      Class.forName("com.evrerel.ingest.streaming.BuildInfoUnshaded");
      return false; // BuildInfoUnshaded exists, so JAR is unshaded
    } catch (ClassNotFoundException e) {
      return true; // BuildInfoUnshaded not found, so JAR is shaded
    }
  }

  /**
   * Argument order and types must match the native implementation exactly, or the JNI call fails
   * to link.
   */
  private static native String bootstrap(
      String logLevel,
      String metricsIP,
      String metricsPort,
      boolean shouldUsePrometheus,
      long processInfoRefreshDurationMs,
      String runtimeVersion,
      boolean isJarShaded,
      boolean checkKubectlMemory);
}
