package com.draralio.atlas.storage.utility;

public class PathUtilityService {

  /**
   * Joins prefix and key with exactly one "/", e.g. ("a.png", "assets/") gives "assets/a.png".
   * A null or empty prefix gives the key unchanged; an empty key gives "prefix/".
   */
  public static String appendPrefix(String key, String prefix) {
    if (prefix == null || prefix.isEmpty()) {
      return key;
    }
    String base = prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix;
    String relativeKey = key.startsWith("/") ? key.substring(1) : key;
    return base + "/" + relativeKey;
  }
}
