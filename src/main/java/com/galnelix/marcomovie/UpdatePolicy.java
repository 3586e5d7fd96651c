/*
 * Decides which update feeds to fetch and whether a release's metadata and download links are
 * acceptable. Feed lists put the mirror ahead of the GitHub raw feed and try platform-specific
 * names before the older channel-only names. validate checks a release's fields and URL through
 * apkUrl and editionUrl. downloads then pairs a mirror URL with a matching GitHub release URL, and
 * resumeOffset checks an HTTP response before a partial download continues.
 */
package com.galnelix.marcomovie;

import java.io.IOException;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UpdatePolicy {
  /**
   * 128 MiB, the largest accepted package size.
   */
  static final long MAX_APK = 128L << 20;
  static final String FEED = "https://raw.githubusercontent.com/"
      + "example-owner/mtv/main/movie/updates/";
  static final String MIRROR = "https://mirror.example/movie/";

  /**
   * Only "stable" and "preview" are accepted; the result is the mirror feed followed by the GitHub
   * raw feed, each named after the channel.
   */
  static String[] feeds(String channel) {
    if (!"stable".equals(channel) && !"preview".equals(channel)) {
      throw new IllegalArgumentException("channel");
    }
    return new String[] {
        MIRROR + "updates/" + channel + ".json",
        FEED + channel + ".json"
    };
  }

  static String platform(boolean mobile) {
    return mobile ? "android-mobile" : "android-tv";
  }

  static boolean mobileEdition(String edition) {
    if ("mobile".equals(edition)) {
      return true;
    }
    if ("tv".equals(edition)) {
      return false;
    }
    throw new IllegalArgumentException("Unknown application edition");
  }

  /**
   * Example: preview on mobile gives android-mobile-preview.json on the mirror and then on the
   * feed, followed by preview.json on both; stable on TV gives android-tv.json, then stable.json.
   */
  static String[] feeds(String channel, boolean mobile) {
    String[] legacy = feeds(channel);
    String name = platform(mobile) + ("preview".equals(channel) ? "-preview" : "");
    return new String[] {
        MIRROR + "updates/" + name + ".json",
        FEED + name + ".json",
        legacy[0],
        legacy[1]
    };
  }

  /**
   * Passes only if apkUrl accepts the URL and it equals one of two file names for this version and
   * edition, either directly under the mirror base or under one of four GitHub release tags. The
   * second name is the older form: -mobile.apk for mobile, -preview.apk for TV. For example, TV
   * version 1.2.3 matches MarcoMovie-1.2.3-android-tv.apk under tag v1.2.3 or
   * android-tv-v1.2.3-preview.
   */
  static boolean editionUrl(String url, String version, boolean mobile) {
    if (!apkUrl(url)) {
      return false;
    }
    String platform = platform(mobile);
    for (String file : new String[] {
        "MarcoMovie-" + version + "-" + platform + ".apk",
        "MarcoMovie-" + version + (mobile ? "-mobile.apk" : "-preview.apk")
    }) {
      if (url.equals(MIRROR + file)) {
        return true;
      }
      for (String tag : new String[] {
          "v" + version + "-preview",
          "v" + version,
          platform + "-v" + version,
          platform + "-v" + version + "-preview"
      }) {
        if (url.equals("https://github.com/example-owner/MarcoMovie/releases/download/"
            + tag + "/" + file)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns the mirror URL rebuilt from the source URL's file name, followed by a GitHub URL for
   * the same file. An empty GitHub URL is taken from the source when the source is already on
   * GitHub. It is rejected when the file uses the platform-specific name, and otherwise falls back
   * to the older preview-tag URL.
   */
  static String[] downloads(String version, boolean mobile, String mirror, String github) {
    if (!editionUrl(mirror, version, mobile)) {
      throw new IllegalArgumentException("APK edition");
    }
    String file = mirror.substring(mirror.lastIndexOf('/') + 1);
    if (github == null || github.isEmpty()) {
      if (mirror.startsWith("https://github.com/")) {
        github = mirror;
      } else if (file.equals("MarcoMovie-" + version + "-"
          + platform(mobile) + ".apk")) {
        throw new IllegalArgumentException("Missing release download URL");
      } else {
        github = downloads(version, mobile)[1];
      }
    }
    // Because && binds tighter than ||, the last two conditions together reject only a GitHub
    // source paired with a different GitHub URL.
    if (!github.startsWith("https://github.com/")
        || !editionUrl(github, version, mobile)
        || !github.endsWith("/" + file)
        || mirror.startsWith("https://github.com/")
        && !mirror.equals(github)) {
      throw new IllegalArgumentException("Invalid release download URL");
    }
    return new String[] { MIRROR + file, github };
  }

  static String[] downloads(String version) {
    return downloads(version, false);
  }

  /**
   * The version must be three dot-separated numbers with at most one suffix such as -beta.1, up to
   * 48 characters. Both editions use the v<version>-preview tag.
   */
  static String[] downloads(String version, boolean mobile) {
    if (version == null || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+"
        + "(?:-[a-zA-Z0-9.]+)?") || version.length() > 48) {
      throw new IllegalArgumentException("version");
    }
    String file = "MarcoMovie-" + version + (mobile ? "-mobile.apk" : "-preview.apk");
    return new String[] {
        MIRROR + file,
        "https://github.com/example-owner/MarcoMovie/releases/download/"
            + "v" + version + "-preview/" + file
    };
  }

  /**
   * Rejects user info, explicit ports, queries, fragments, any ".." and any percent-encoding,
   * because the raw path must equal the decoded path. GitHub paths need only the release-download
   * prefix and an .apk ending; mirror paths must name a versioned file directly under /movie/.
   * Null or unparsable input returns false.
   */
  static boolean apkUrl(String url) {
    try {
      URI uri = new URI(url);
      return "https".equals(uri.getScheme())
          && uri.getUserInfo() == null
          && uri.getPort() == -1
          && uri.getQuery() == null
          && uri.getFragment() == null
          && (("github.com".equals(uri.getHost())
              && uri.getPath().startsWith(
                  "/example-owner/MarcoMovie/releases/download/")
              && uri.getPath().endsWith(".apk"))
              || ("mirror.example".equals(uri.getHost())
                  && uri.getPath().matches("/movie/MarcoMovie-"
                      + "[0-9]+\\.[0-9]+\\.[0-9]+(?:-[a-zA-Z0-9.]+)*\\.apk")))
          && !uri.getPath().contains("..")
          && uri.getRawPath().equals(uri.getPath());
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Only requires https, no user info, no explicit port and one of the listed hosts; paths and
   * queries are not inspected.
   */
  static boolean transferUrl(String url) {
    try {
      URI uri = new URI(url);
      if (!"https".equals(uri.getScheme())
          || uri.getUserInfo() != null
          || uri.getPort() != -1) {
        return false;
      }
      String host = uri.getHost();
      return "mirror.example".equals(host)
          || "raw.githubusercontent.com".equals(host)
          || "github.com".equals(host)
          || "release-assets.githubusercontent.com".equals(host)
          || "objects.githubusercontent.com".equals(host);
    } catch (Exception error) {
      return false;
    }
  }

  static void validate(
      int code,
      String version,
      int minSdk,
      long size,
      String sha256,
      String url,
      boolean prerelease,
      String channel) {
    validate(code, version, minSdk, size, sha256, url, prerelease, channel, false);
  }

  /**
   * The final flag selects the edition, and the shorter overload checks as TV. Every failed check
   * throws the same generic IllegalArgumentException. The stable channel rejects prerelease
   * entries, while preview accepts both kinds.
   */
  static void validate(
      int code,
      String version,
      int minSdk,
      long size,
      String sha256,
      String url,
      boolean prerelease,
      String channel,
      boolean mobile) {
    if (code <= 0
        || version == null
        || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:-[a-zA-Z0-9.]+)?")
        || version.length() > 48
        || minSdk < 23
        || minSdk > 100
        || size < 1L
        || size > MAX_APK
        || sha256 == null
        || !sha256.matches("[a-f0-9]{64}")
        || !apkUrl(url)
        || !editionUrl(url, version, mobile)
        || !"stable".equals(channel) && !"preview".equals(channel)
        || "stable".equals(channel) && prerelease) {
      throw new IllegalArgumentException("Invalid update metadata");
    }
  }

  /**
   * Strictly greater, so an equal version code is not an update.
   */
  static boolean newer(int current, int installed) {
    return current > installed;
  }

  /**
   * A 200 means the server sent the whole file, so writing restarts at 0. A 206 must echo exactly
   * bytes current-(total-1)/total: with 1000 of 5000 bytes held, "bytes 1000-4999/5000" returns
   * 1000. An offset outside 0 to total-1, a 404, a 206 at offset 0 or without a range header, and
   * numbers too large for a long all throw IOException.
   */
  static long resumeOffset(
      long current,
      int code,
      String range,
      long total) throws IOException {
    if (current < 0L || current >= total) {
      throw new IOException("invalid offset");
    }
    if (code == 200) {
      return 0L;
    }
    if (code == 404) {
      throw new IOException("http 404");
    }
    if (code != 206 || current == 0L || range == null) {
      throw new IOException("invalid range response");
    }
    Matcher matcher = Pattern
        .compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)")
        .matcher(range);
    try {
      if (!matcher.matches()
          || Long.parseLong(matcher.group(1)) != current
          || Long.parseLong(matcher.group(2)) != total - 1L
          || Long.parseLong(matcher.group(3)) != total) {
        throw new IOException("range mismatch");
      }
      return current;
    } catch (NumberFormatException error) {
      throw new IOException("range number", error);
    }
  }
}
