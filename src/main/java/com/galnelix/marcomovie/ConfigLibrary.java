/*
 * Keeps saved subscription texts on disk as one content file per entry, named from its id and
 * SHA-256 digest, plus an index.json array of entry records. Every read-modify-write of the index
 * runs under one static lock, content is written before the index naming it, and replaced content
 * is deleted only after the new index is saved. Files are replaced by renaming a synced temporary
 * file, with a .bak copy kept during a retried rename, which index falls back to when index.json
 * is missing.
 */
package com.galnelix.marcomovie;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConfigLibrary {
  /**
   * Static, so instances with different roots still serialize against each other.
   */
  private static final Object LOCK = new Object();
  final File directory;

  ConfigLibrary(File root) { directory = new File(root, "subscriptions"); }

  static String hash(String value) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder output = new StringBuilder(64);
    // Each byte is masked to 0–255 and printed as two lowercase hex digits, giving the 64
    // characters Entry checks for.
    for (byte item : digest) output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    return output.toString();
  }

  static boolean isLocalFileOrigin(String value) {
    // Leading whitespace and letter case are ignored, so " FILE:/x" counts as local.
    return value != null && value.trim().toLowerCase(java.util.Locale.ROOT).startsWith("file:");
  }

  static String identity(String origin, String raw) throws Exception {
    // A blank origin keys the entry on its text, so identical pasted text maps to one id;
    // otherwise only the trimmed origin counts, so new text from the same origin replaces the old
    // entry.
    return hash(origin == null || origin.trim().isEmpty() ? "local:" + raw : "url:" + origin.trim());
  }

  private JSONArray index() throws Exception {
    File file = new File(directory, "index.json");
    // The backup is read only when index.json is absent, as write leaves it between moving the old
    // file aside and renaming the new one in.
    if (!file.exists() && new File(directory, "index.json.bak").exists()) file = new File(directory, "index.json.bak");
    if (!file.exists()) return new JSONArray();
    return new JSONArray(read(file, 1024 * 1024));
  }

  List<Entry> entries() throws Exception {
    synchronized (LOCK) {
      JSONArray items = index();
      List<Entry> result = new ArrayList<>();
      for (int index = 0; index < items.length(); index++) result.add(new Entry(items.getJSONObject(index)));
      return result;
    }
  }

  Entry remember(String raw, String origin, String name, String selected) throws Exception {
    return remember(raw, origin, name, selected, System.currentTimeMillis());
  }

  Entry remember(String raw, String origin, String name, String selected, long timestamp) throws Exception {
    synchronized (LOCK) {
      String cleanOrigin = origin == null ? "" : origin.trim();
      String id = identity(cleanOrigin, raw);
      String digest = hash(raw);
      long updated = Math.max(1, timestamp);
      JSONArray items = index();
      JSONObject wanted = new JSONObject().put("id", id).put("origin", cleanOrigin)
          .put("name", name).put("selected", selected == null ? "" : selected)
          .put("digest", digest).put("updated", updated);
      Entry entry = new Entry(wanted);
      File destination = content(entry);
      // The name embeds the digest, so an existing file already holds this text and is not
      // rewritten; writing it before the index means the saved index names a file already on disk.
      if (!destination.exists()) write(destination, raw);
      // Appends by default; a record with the same id is replaced in place, keeping its position.
      int position = items.length();
      Entry previous = null;
      for (int index = 0; index < items.length(); index++) {
        Entry existing = new Entry(items.getJSONObject(index));
        if (id.equals(existing.id)) {
          position = index;
          previous = existing;
          break;
        }
      }
      items.put(position, wanted);
      write(new File(directory, "index.json"), items.toString());
      // The index no longer names the replaced content, so its file is removed after the write.
      if (previous != null && !previous.digest.equals(digest)) content(previous).delete();
      return entry;
    }
  }

  /**
   * Drops every record with the id and returns false for a null or empty id or when none match;
   * the index is saved before content files are deleted, and a file still named by a kept record
   * stays.
   */
  boolean remove(String id) throws Exception {
    if (id == null || id.isEmpty()) return false;
    synchronized (LOCK) {
      JSONArray source = index();
      JSONArray kept = new JSONArray();
      List<Entry> removed = new ArrayList<>();
      Set<String> retained = new HashSet<>();
      for (int index = 0; index < source.length(); index++) {
        Entry entry = new Entry(source.getJSONObject(index));
        if (id.equals(entry.id)) removed.add(entry);
        else {
          kept.put(source.getJSONObject(index));
          retained.add(content(entry).getName());
        }
      }
      if (removed.isEmpty()) return false;
      write(new File(directory, "index.json"), kept.toString());
      for (Entry entry : removed) {
        File content = content(entry);
        if (!retained.contains(content.getName())) content.delete();
      }
      return true;
    }
  }

  void rememberIfAbsent(String raw, String origin, String name, String selected) throws Exception {
    synchronized (LOCK) {
      String id = identity(origin, raw);
      // A matching entry is left untouched even if name or selected differ; the lock is reentrant,
      // so entries and remember take it again without blocking.
      for (Entry entry : entries()) if (entry.id.equals(id)) return;
      remember(raw, origin, name, selected);
    }
  }

  String raw(Entry entry) throws Exception {
    String value = read(content(entry), 4 * 1024 * 1024);
    // A digest mismatch throws instead of returning altered text and leaves the file where it is.
    if (!hash(value).equals(entry.digest)) throw new IOException("保存的订阅内容损坏，原文件已保留");
    return value;
  }

  private File content(Entry entry) { return new File(directory, entry.id + "-" + entry.digest + ".json"); }

  private static String read(File file, int limit) throws Exception {
    // Size is checked before reading and again per chunk, so a file that grows after the length
    // check still cannot pass limit.
    if (file.length() > limit) throw new IOException("保存的订阅文件过大");
    try (FileInputStream input = new FileInputStream(file);
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      while (true) {
        int count = input.read(buffer);
        if (count < 0) break;
        if (output.size() + count > limit) throw new IOException("保存的订阅文件过大");
        output.write(buffer, 0, count);
      }
      return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  private void write(File target, String value) throws Exception {
    if (!directory.exists() && !directory.mkdirs()) throw new IOException("无法创建订阅目录");
    File temporary = File.createTempFile("subscription-", ".tmp", directory);
    try {
      try (FileOutputStream output = new FileOutputStream(temporary)) {
        output.write(value.getBytes(StandardCharsets.UTF_8));
        output.getFD().sync();
      }
      // On a failed rename the current target moves to .bak and the rename is retried; a second
      // failure renames the backup back, and a target that is not an existing file ends with an
      // error.
      if (!temporary.renameTo(target)) {
        File backup = new File(directory, target.getName() + ".bak");
        if (!target.isFile() || (backup.exists() && !backup.delete()) || !target.renameTo(backup))
          throw new IOException("无法保存订阅，原文件已保留");
        if (!temporary.renameTo(target)) {
          backup.renameTo(target);
          throw new IOException("无法保存订阅，原文件已保留");
        }
        backup.delete();
      }
    } finally {
      // After a successful rename the temporary path no longer exists, so this only clears what a
      // failed attempt left.
      temporary.delete();
    }
  }

  static final class Entry {
    final String id;
    final String origin;
    final String name;
    final String selected;
    final String digest;
    final long updated;

    Entry(JSONObject value) throws Exception {
      id = value.getString("id");
      origin = value.getString("origin");
      name = value.getString("name");
      selected = value.optString("selected");
      digest = value.getString("digest");
      updated = Math.max(1, value.optLong("updated", 1));
      // Requiring 64 lowercase hex digits for id and digest keeps content file names to hex and
      // rejects a corrupted index; updated defaults to 1 and is floored there.
      if (!id.matches("[0-9a-f]{64}") || !digest.matches("[0-9a-f]{64}"))
        throw new IOException("保存的订阅索引损坏，原文件已保留");
    }
  }
}
