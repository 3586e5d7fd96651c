/*
 * Exposes a single cached update package through one content URI so other components can read it.
 * Each read operation first maps the URI through file(), which accepts only that one URI. Files
 * open read-only, and insert, delete and update always throw.
 */
package com.galnelix.marcomovie;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateApkProvider extends ContentProvider {
  static final String AUTHORITY = "com.galnelix.marcomovie.updates";
  static final Uri URI = Uri.parse("content://" + AUTHORITY + "/release.apk");

  @Override
  public boolean onCreate() {
    return true;
  }

  /**
   * Any other URI, even a different path under the same authority, throws
   * IllegalArgumentException. A match resolves to updates/release.apk under the cache directory,
   * whether or not that file exists.
   */
  private File file(Uri uri) {
    if (!URI.equals(uri)) {
      throw new IllegalArgumentException("Unknown update URI");
    }
    return new File(getContext().getCacheDir(), "updates/release.apk");
  }

  @Override
  public String getType(Uri uri) {
    // Called only for its URI check, so an unknown URI throws instead of returning a type.
    file(uri);
    return "application/vnd.android.package-archive";
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only the exact mode "r" is accepted; "w", "rw" or "rt" fail with FileNotFoundException.
    if (!"r".equals(mode)) {
      throw new FileNotFoundException("Read only");
    }
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(
      Uri uri,
      String[] projection,
      String selection,
      String[] args,
      String sort) {
    // A null projection defaults to display name and size. Requested columns are filled in their
    // given order, unknown ones with null, and the cursor always holds exactly one row. The size
    // comes from File.length, which is 0 when the file is absent.
    File file = file(uri);
    if (projection == null) {
      projection = new String[] {
          OpenableColumns.DISPLAY_NAME,
          OpenableColumns.SIZE
      };
    }
    MatrixCursor cursor = new MatrixCursor(projection);
    Object[] row = new Object[projection.length];
    for (int index = 0; index < projection.length; index++) {
      if (OpenableColumns.DISPLAY_NAME.equals(projection[index])) {
        row[index] = "MarcoMovie-update.apk";
      } else if (OpenableColumns.SIZE.equals(projection[index])) {
        row[index] = file.length();
      } else {
        row[index] = null;
      }
    }
    cursor.addRow(row);
    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String where, String[] args) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String where, String[] args) {
    throw new UnsupportedOperationException();
  }
}
