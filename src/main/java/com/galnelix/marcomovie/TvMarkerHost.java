/*
 * Ties one TV marker edit to the playback that was current when the host was built: the
 * constructor captures line, episode and search context, and valid() rejects work once any of
 * them, privacy switching or activity state has changed. open() snapshots player, screen and
 * generation, starts a TvMarkerTransaction that pauses playback, and adds a full-screen
 * TvMarkerOverlay whose listener drives preview, confirm and cancel. The marker document is read
 * once and cached, then dropped after every write so the next read sees the new value. cancel(),
 * abort() and a successful confirm all end in remove(), which detaches the overlay and clears the
 * activity's markerHost.
 */
package com.galnelix.marcomovie;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Owns one TV marker transaction and its matching overlay. */
final class TvMarkerHost {
  final MainActivity activity;
  final PlaybackControls controls;
  final TvSearchContext context;
  final Cms.Line line;
  final Cms.Episode episode;
  TvMarkerOverlay overlay;
  TvMarkerTransaction transaction;
  VideoMarkerRepository repository;
  VideoMarkerStore.Document document;
  /**
   * Once set, effective() returns 0 without retrying the read; only a successful write clears it.
   */
  boolean readFailed;
  /**
   * Set only from the manage() read-failure dialog; it makes effective() return the caller's
   * fallback and outranks readFailed.
   */
  boolean legacyFallback;
  /**
   * Down time of the key press that opened the overlay, or -1 before any open; key() uses it to
   * ignore a DPAD_UP belonging to that same press.
   */
  long openingDownTime = -1;
  TvMarkerHost(MainActivity activity,PlaybackControls controls){this.activity=activity;this.controls=controls;context=new TvSearchContext(activity.config,activity.privateMode,activity.engineEpoch);line=activity.activeLine;episode=activity.activeEpisode;}

  boolean valid(){return !VideoMarkerRepository.clearing()&&activity.playbackControls==controls&&activity.activeLine==line&&activity.activeEpisode==episode&&!activity.isFinishing()&&!activity.isDestroyed()&&!activity.switchingPrivacy&&context.matches(activity.config,activity.privateMode,activity.engineEpoch);}
  /**
   * Callers must handle IOException: it is thrown when the context is stale, and the repository is
   * opened lazily once per host.
   */
  private VideoMarkerStore.Document load() throws IOException{
    if(!valid())throw new IOException("播放上下文已改变");
    if(repository==null)repository=VideoMarkerRepository.open(activity,controls,this::valid);
    if(document==null)document=repository.read();
    return document;
  }

  /**
   * Order matters: invalid context gives 0, legacy mode gives fallback, a prior read failure gives
   * 0. A negative stored value also means fallback, so a store result of -1 with fallback 90000
   * returns 90000. The toast in the catch shows once, because readFailed short-circuits later
   * calls.
   */
  long effective(boolean intro,long duration,long fallback){
    if(!valid())return 0;
    if(legacyFallback)return fallback;
    if(readFailed)return 0;
    try{long v=VideoMarkerStore.effective(load().field(repository.identity,intro),duration);return v>=0?v:fallback;}
    catch(IOException e){readFailed=true;activity.toast("新标记无法读取，已保留原记录；片头/片尾工具可选择本次使用旧模式");return 0;}
  }

  boolean canOpen(){
    return valid()&&activity.isTvDevice()&&!activity.isLive()&&!activity.isCast()&&activity.current!=null&&activity.current.player
        &&!activity.miniMode&&activity.prepared&&activity.player!=null&&activity.foreground&&activity.hasWindowFocus()
        &&!activity.controlsVisible&&activity.playbackLoading==null&&!activity.seekGesture.active&&!controls.isUserSeeking()
        &&!controls.transitioning&&!controls.dialogOpen&&(activity.appDialog==null||!activity.appDialog.isShowing());
  }

  boolean open(KeyEvent event){
    // Only a fresh, uncancelled first ACTION_DOWN can open; returning false leaves the key to
    // other handlers.
    if(event.getAction()!=KeyEvent.ACTION_DOWN||event.getRepeatCount()!=0||event.isCanceled()||!canOpen())return false;
    final MoviePlayer player=activity.player;final MainActivity.Screen screen=activity.current;final int generation=activity.generation;
    // Stricter check than valid(): also fails if the player, screen or generation captured at open
    // time has been replaced.
    TvMarkerTransaction.Valid valid=()->valid()&&activity.player==player&&activity.current==screen&&activity.generation==generation
        &&activity.foreground&&activity.hasWindowFocus()&&activity.prepared&&!activity.miniMode&&activity.playbackLoading==null
        &&!controls.transitioning&&!controls.dialogOpen&&(activity.appDialog==null||!activity.appDialog.isShowing());
    try{
      // The revision seen at open time is passed to the later write instead of re-reading it.
      long revision=load().revision;
      transaction=new TvMarkerTransaction(new TvMarkerTransaction.Player(){
        public long position(){return player.getCurrentPosition();}
        public long duration(){return player.getDuration();}
        public boolean playing(){return player.isPlaying();}
        public void pause(){player.pause();activity.playing=false;}
        // The player takes int milliseconds, so larger positions are rejected before recording the
        // user seek.
        public void seek(long position){if(position>Integer.MAX_VALUE)throw new IllegalArgumentException("播放器时间范围不足");controls.recordUserSeek((int)position);player.seekTo((int)position);}
        public void start(){player.start();activity.playing=true;}
      },valid);
      openingDownTime=event.getDownTime();
      overlay=new TvMarkerOverlay(activity,new TvMarkerOverlay.Listener(){
        // A failed preview aborts, so playback is not resumed and stays paused.
        public void preview(long position){try{transaction.preview(position);}catch(Exception e){TvMarkerHost.this.abort();activity.toast("预览位置失败，已保持暂停");}}
        public void confirm(boolean intro,long position,long duration){
          // Drop the cached document after writing so effective() re-reads the new marker.
          try{transaction.confirm(intro,position,(replace,value,total)->{repository.write(revision,replace,new VideoMarkerStore.Field(1,value,total));document=null;readFailed=false;legacyFallback=false;controls.refreshMarkerPlaybackMode();});
            activity.toast(repository.persistent?"已保存本集本线路标记":"已记录标记，仅当前会话有效");remove();}
          catch(Exception e){if(transaction!=null&&transaction.closed){remove();activity.toast("标记已保存，播放恢复失败，请手动继续");}else if(overlay!=null)overlay.failed("保存失败："+e.getMessage());}
        }
        public void cancel(){TvMarkerHost.this.cancel();}
      });
      // Registering as markerHost before adding the overlay lets the activity route keys to key().
      activity.markerHost=this;activity.root.addView(overlay,new FrameLayout.LayoutParams(-1,-1));overlay.frozen(transaction.entry,transaction.duration);overlay.scopeLabel(repository.persistent);overlay.requestFocus();return true;
    }catch(Exception e){abort();activity.toast("暂不能标记，原记录已保留；请从片头/片尾工具查看状态");return true;}
  }

  boolean key(KeyEvent event){
    // A stale context closes the overlay and consumes the key instead of passing it on.
    if(overlay==null)return false;if(!valid()){abort();return true;}
    if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_UP&&event.getDownTime()==openingDownTime)return true;
    // Volume and Home pass through to the system; every other key goes to the overlay.
    if(event.getKeyCode()==KeyEvent.KEYCODE_VOLUME_UP||event.getKeyCode()==KeyEvent.KEYCODE_VOLUME_DOWN||event.getKeyCode()==KeyEvent.KEYCODE_VOLUME_MUTE||event.getKeyCode()==KeyEvent.KEYCODE_HOME)return false;
    overlay.handleKey(event);return true;
  }

  /**
   * remove() runs in finally so the overlay is detached even if resuming playback throws.
   */
  void cancel(){try{if(transaction!=null)transaction.cancel();}catch(Exception e){activity.toast("已取消标记，播放恢复失败，请手动继续");}finally{remove();}}
  void abort(){if(transaction!=null)transaction.abort();remove();}
  /**
   * Root focus is restored only when the host is still valid and a player screen has window focus.
   */
  private void remove(){if(overlay!=null&&overlay.getParent() instanceof ViewGroup)((ViewGroup)overlay.getParent()).removeView(overlay);overlay=null;transaction=null;if(activity.markerHost==this)activity.markerHost=null;if(valid()&&activity.foreground&&activity.hasWindowFocus()&&activity.current!=null&&activity.current.player)activity.root.requestFocus();}

  void manage(final boolean intro){
    if(!valid())return;
    final VideoMarkerStore.Document snapshot;
    // On a failed read nothing is written; the dialog can only switch this host to legacy mode.
    try{snapshot=load();}catch(IOException e){new AppDialog.Builder(activity).setTitle("标记记录无法读取").setMessage("原文件保留，未用空数据覆盖。可仅在本次播放使用旧的剩余秒数记录。").setPositiveButton("本次使用旧模式",(d,i)->{if(valid()){legacyFallback=true;controls.refreshMarkerPlaybackMode();}}).setNegativeButton("关闭",null).show();return;}
    final VideoMarkerStore.Field current=snapshot.field(repository.identity,intro);
    final long snapshotDuration=activity.player==null?0:activity.player.getDuration();
    String state=current.mode==1?"绝对节点 "+current.position+" 毫秒":
        current.mode==2?"已禁用，不使用旧值":"旧来源记录，待确认 · "+(intro?"片头 "+PlaybackControls.getVideoIntro(activity,controls.site,controls.video):"结束前 "+PlaybackControls.getVideoOutro(activity,controls.site,controls.video))+" 秒";
    // Shows an extra confirm option when an absolute node lies inside the current duration but
    // automaticPosition() yields 0 for it.
    boolean warn=current.mode==1&&snapshotDuration>current.position&&current.automaticPosition(snapshotDuration)==0;
    List<String> options=new ArrayList<String>();
    // The confirm option added last has no index variable; any index other than the first three
    // reaches the final branch below.
    final int legacyIndex=options.size();options.add("旧"+(intro?"片头持续秒数":"片尾剩余秒数")+"微调…");
    final int disableIndex=options.size();options.add("禁用此字段（旧记录不回流）");
    final int inheritIndex=options.size();options.add("恢复使用旧字段（旧数据不改）");
    if(warn)options.add("确认此节点适用于当前时长");
    new AppDialog.Builder(activity).setTitle((intro?"片头":"片尾")+" · "+state+(repository.persistent?" · 仅存本机":" · 当前会话")).setItems(options.toArray(new String[0]),(d,index)->{
      if(!valid())return;
      // This adjuster edits the legacy seconds value only and never writes the marker store.
      if(index==legacyIndex){activity.toast("旧记录仍为秒；如需生效，请选择恢复使用旧字段");PlaybackControls.showSkipAdjuster(activity,controls.site,controls.video,intro,activity.player==null?0:activity.player.getCurrentPosition(),activity.player==null?0:activity.player.getDuration(),controls::updateLabels);return;}
      // Mode 2 disables the field, inherit() restores the legacy field, and the confirm option
      // rewrites the same node stamped with the current duration.
      try{VideoMarkerStore.Field value=index==disableIndex?new VideoMarkerStore.Field(2,0,0):
          index==inheritIndex?VideoMarkerStore.Field.inherit():
          new VideoMarkerStore.Field(1,current.position,snapshotDuration);
        repository.write(snapshot.revision,intro,value);document=null;readFailed=false;legacyFallback=false;controls.refreshMarkerPlaybackMode();controls.updateLabels();}
      catch(Exception e){activity.notice("未更改标记："+e.getMessage());}
    }).setNegativeButton("关闭",null).show();
  }
}
