/*
 * Exposes the library's release version as one public string constant.
 */
package com.evrerel.ingest.streaming;

public class Version {

  public static final String VERSION = "v1.6.2";
}
