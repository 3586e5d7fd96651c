/*
 * Runs an action on MENU release only when both down and up of the same press reach a focused,
 * shown view. Losing focus, any other key or a hidden view clears the pending press.
 */
package com.galnelix.marcomovie;

import android.view.KeyEvent;
import android.view.View;

final class TvMenuAction {
  static void bind(final View view, final Runnable action) {
    final Release release = new Release();
    final View.OnFocusChangeListener original = view.getOnFocusChangeListener();
    view.setOnFocusChangeListener((v, focused) -> {
      if (!focused) release.reset();
      if (original != null) original.onFocusChange(v, focused);
    });
    view.setOnKeyListener((v, keyCode, event) -> {
      if (keyCode != KeyEvent.KEYCODE_MENU) {
        release.reset();
        return false;
      }
      if (!v.hasFocus() || !v.isShown()) {
        release.reset();
        return true;
      }
      if (release.key(event.getAction(), event.getRepeatCount(), event.getDownTime(), event.isCanceled()))
        action.run();
      return true;
    });
  }

  static final class Release {
    long downTime = -1;

    void reset() {
      downTime = -1;
    }

    boolean key(int action, int repeatCount, long downTime, boolean canceled) {
      if (action == KeyEvent.ACTION_DOWN && repeatCount == 0) this.downTime = downTime;
      if (action != KeyEvent.ACTION_UP) return false;
      // The up must carry the down time recorded at its first ACTION_DOWN: a down at 500 followed
      // by an uncancelled up at 500 matches, while a press begun before focus arrived leaves -1
      // and fails.
      boolean matched = this.downTime >= 0 && this.downTime == downTime && !canceled;
      reset();
      return matched;
    }
  }
}
