/*
 * Groups null-tolerant static wrappers over View, Window, animator and cache calls, so callers can
 * pass a view or object that may be missing without checking it first. Most helpers return at once
 * on a null target and otherwise forward to the matching platform method.
 */
package com.galnelix.marcomovie;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.widget.EditText;
import android.widget.SeekBar;

import java.util.concurrent.atomic.AtomicInteger;

final class UiCompat {
  static final boolean IS_LEGACY_ANDROID = false;
  private static final AtomicInteger NEXT_VIEW_ID = new AtomicInteger(0x00100000);
  private static volatile boolean tlsInitialized;

  private UiCompat() {}

  /**
   * Two nulls are equal and a null never equals a non-null value; otherwise the first argument's
   * equals decides.
   */
  static boolean equals(Object a, Object b) {
    return a == b || (a != null && a.equals(b));
  }

  /**
   * A null view counts as not attached instead of throwing.
   */
  static boolean isAttached(View view) {
    if (view == null) {
      return false;
    }
    return view.isAttachedToWindow();
  }

  static boolean isLaidOut(View view) {
    if (view == null) {
      return false;
    }
    return view.isLaidOut();
  }

  static void setBackground(View view, Drawable drawable) {
    if (view == null) {
      return;
    }
    view.setBackground(drawable);
  }

  static void setClipToOutline(View view, boolean clip) {
    if (view == null) {
      return;
    }
    view.setClipToOutline(clip);
  }

  /**
   * An unchanged elevation causes no setElevation call.
   */
  static void setElevation(View view, float elevation) {
    if (view == null) {
      return;
    }
    if (view.getElevation() != elevation) {
      view.setElevation(elevation);
    }
  }

  static int generateViewId() {
    return View.generateViewId();
  }

  static void setShowSoftInputOnFocus(EditText edit, boolean show) {
    if (edit == null) {
      return;
    }
    edit.setShowSoftInputOnFocus(show);
  }

  static void tintSeekBar(SeekBar bar, int progress, int thumb) {
    if (bar == null) {
      return;
    }
    bar.setProgressTintList(ColorStateList.valueOf(progress));
    bar.setThumbTintList(ColorStateList.valueOf(thumb));
  }

  /**
   * Either color may be null, which leaves that bar as it is. Any Throwable from the window calls
   * is swallowed, so a failure never reaches the caller; if the status bar call fails, the
   * navigation bar color is not set.
   */
  static void setWindowBarColors(Window window, Integer statusBar, Integer navigationBar) {
    if (window == null) {
      return;
    }
    try {
      if (statusBar != null) {
        window.setStatusBarColor(statusBar);
      }
      if (navigationBar != null) {
        window.setNavigationBarColor(navigationBar);
      }
    } catch (Throwable ignored) {
    }
  }

  static void postOnAnimation(View view, Runnable action) {
    if (view == null || action == null) {
      return;
    }
    view.postOnAnimation(action);
  }

  /**
   * The end action is registered before start(), so it runs when this animation ends; a null
   * animator does nothing.
   */
  static void startWithEndAction(
      ViewPropertyAnimator animator, View owner, long token, Runnable action) {
    if (animator == null) {
      return;
    }
    animator.withEndAction(action).start();
  }

  static void setLayerPaint(View view, Paint paint) {
    if (view == null) {
      return;
    }
    view.setLayerPaint(paint);
  }

  /**
   * Hiding uses NO_HIDE_DESCENDANTS, so the whole subtree leaves accessibility; unhiding restores
   * AUTO, not any earlier value.
   */
  static void hideFromAccessibility(View view, boolean hidden) {
    if (view == null) {
      return;
    }
    view.setImportantForAccessibility(
        hidden
            ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
  }

  /**
   * Evicts least-recently-used entries until the cache's size is at most maxSize.
   */
  static <K, V> void trimCache(LruCache<K, V> cache, int maxSize) {
    if (cache == null) {
      return;
    }
    cache.trimToSize(maxSize);
  }

  static void enableLegacyTls12() {}
}
