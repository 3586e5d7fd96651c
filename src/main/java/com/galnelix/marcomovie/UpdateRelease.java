/*
 * Parses one release entry from an update feed, checks it through UpdatePolicy and keeps its
 * fields together with the resolved mirror and GitHub download pair.
 */
package com.galnelix.marcomovie;

import java.io.IOException;

import org.json.JSONObject;

class UpdateRelease {
  final int code;
  final String version;
  final int minSdk;
  final long size;
  final String url;
  final String sha;
  final boolean preview;
  final String notes;
  final String[] downloads;

  /**
   * Only schema 1 is accepted. A feed with a "platform" field must name this edition and is read
   * flat. Without that field, mobile reads the nested "mobile" object and falls back to top-level
   * values for version code, name, minSdk, prerelease and notes, but size, url and sha256 must be
   * in the nested object.
   */
  UpdateRelease(JSONObject raw, String channel, boolean mobile) throws Exception {
    if (raw.getInt("schema") != 1) {
      throw new IOException("Unsupported feed");
    }
    if (raw.has("platform")
        && !UpdatePolicy.platform(mobile).equals(raw.getString("platform"))) {
      throw new IOException("更新信息与安装版本不匹配");
    }
    JSONObject release = !raw.has("platform") && mobile
        ? raw.getJSONObject("mobile")
        : raw;
    code = release.has("versionCode")
        ? release.getInt("versionCode")
        : raw.getInt("versionCode");
    version = release.has("versionName")
        ? release.getString("versionName")
        : raw.getString("versionName");
    minSdk = release.has("minSdk") ? release.getInt("minSdk") : raw.getInt("minSdk");
    size = release.getLong("size");
    url = release.getString("url");
    sha = release.getString("sha256");
    preview = release.has("prerelease")
        ? release.getBoolean("prerelease")
        : raw.getBoolean("prerelease");
    notes = release.optString("notes", raw.optString("notes", ""));
    UpdatePolicy.validate(code, version, minSdk, size, sha, url, preview, channel, mobile);
    downloads = UpdatePolicy.downloads(
        version,
        mobile,
        url,
        release.optString("githubUrl", ""));
    // Notes longer than 8000 characters reject the release even after every other check has
    // passed.
    if (notes.length() > 8000) {
      throw new IOException("Notes too long");
    }
  }
}
