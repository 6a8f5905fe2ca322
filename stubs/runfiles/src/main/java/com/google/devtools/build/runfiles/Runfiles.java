// Stand-in for Bazel's Java runfiles library, which no package registry serves. It holds only what
// FFIBootstrap calls: create() and rlocation(String).
package com.google.devtools.build.runfiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/** Resolves runfiles paths from a runfiles directory or a runfiles manifest. */
public final class Runfiles {
  private final String directory;
  private final Map<String, String> manifest;

  private Runfiles(String directory, Map<String, String> manifest) {
    this.directory = directory;
    this.manifest = manifest;
  }

  /**
   * Uses RUNFILES_DIR or JAVA_RUNFILES as a directory, else the manifest named by
   * RUNFILES_MANIFEST_FILE, whose lines map a runfiles path to a real path after one space.
   *
   * @throws IOException when none of them is set or the manifest cannot be read
   */
  public static Runfiles create() throws IOException {
    for (String name : new String[] {"RUNFILES_DIR", "JAVA_RUNFILES"}) {
      String dir = System.getenv(name);
      if (dir != null && !dir.isEmpty()) {
        return new Runfiles(dir, null);
      }
    }
    String manifestFile = System.getenv("RUNFILES_MANIFEST_FILE");
    if (manifestFile == null || manifestFile.isEmpty()) {
      throw new IOException(
          "Cannot find runfiles: none of RUNFILES_DIR, JAVA_RUNFILES, RUNFILES_MANIFEST_FILE is set");
    }
    Map<String, String> entries = new HashMap<>();
    for (String line : Files.readAllLines(Paths.get(manifestFile), StandardCharsets.UTF_8)) {
      int space = line.indexOf(' ');
      if (space > 0) {
        entries.put(line.substring(0, space), line.substring(space + 1));
      }
    }
    return new Runfiles(null, entries);
  }

  /**
   * Returns the real path of a runfiles path, or null when a manifest does not list it. An
   * absolute path is returned as given.
   */
  public String rlocation(String path) {
    if (Paths.get(path).isAbsolute()) {
      return path;
    }
    if (directory != null) {
      return Paths.get(directory, path).toString();
    }
    return manifest.get(path);
  }
}
