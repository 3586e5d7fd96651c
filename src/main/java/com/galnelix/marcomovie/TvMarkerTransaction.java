/*
 * Pauses playback on construction, recording entry position, duration and whether it was playing,
 * then lets the overlay seek for previews and run a save on confirm. finish() resumes only if
 * playback was running and the context is still valid; abort() closes without resuming.
 */
package com.galnelix.marcomovie;

final class TvMarkerTransaction {
  interface Player {long position();long duration();boolean playing();void pause();void seek(long position);void start();}
  interface Valid{boolean get();}
  interface Save{void write(boolean tail,long position,long duration)throws Exception;}
  private final Player player;
  private final Valid valid;
  final long entry;
  final long duration;
  final boolean wasPlaying;
  boolean closed;

  TvMarkerTransaction(Player player,Valid valid){
    // A stale context throws here, before the player is paused.
    this.player=player;this.valid=valid;if(!valid.get())throw new IllegalStateException("stale playback");
    entry=Math.max(0,player.position());duration=Math.max(0,player.duration());wasPlaying=player.playing();
    player.pause();
  }

  void preview(long position){
    if(closed||!valid.get()){abort();return;}
    player.pause();player.seek(position);
  }

  void confirm(boolean tail,long position,Save save)throws Exception{
    if(closed||!valid.get())throw new IllegalStateException("播放已更改，请重新打开标记");
    player.pause();save.write(tail,position,duration);finish();
  }

  void cancel(){if(!closed)finish();}

  private void finish(){
    boolean resume=wasPlaying&&valid.get();
    // closed is set before start() so that a throwing start still leaves the transaction closed.
    closed=true;
    if(resume)player.start();
  }

  void abort(){closed=true;}
}
