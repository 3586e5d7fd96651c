/*
 * Fires once per pass over the tail node: take() returns true the first time position reaches it,
 * and seeking back below it or changing the node re-arms it.
 */
package com.galnelix.marcomovie;

final class TvMarkerTailGate {
  private long node;
  private boolean triggered;

  void reset(){node=0;triggered=false;}

  void node(long tail){if(node!=tail){node=tail;triggered=false;}}

  void observe(long position) {
    if (node > 0 && position >= 0 && position < node) triggered = false;
  }

  boolean take(long position) {
    observe(position);
    if (node <= 0 || position < node || triggered) return false;
    triggered = true;
    return true;
  }
}
