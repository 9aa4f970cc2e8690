/*
 * Kind 0 drives a LiveDemoActivity by setting speakerOn during the drag and seeking its video on
 * release once the video is prepared. Other kinds pause a VideoPlayer and cancel auto-hide while
 * dragging. On release the player seeks to the closest frame and reschedules auto-hide.
 */
package app.chat;

import android.media.MediaPlayer;
import android.widget.SeekBar;

import cn.cyvenor.qingchat.LiveDemoActivity;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
  public final int kind;
  public final Object target;
  public SeekBarListener(int kind,Object target){this.kind=kind;this.target=target;}
  /**
   * Only user drags update the label, shown as position / duration, so progress set from code
   * leaves the label alone.
   */
  @Override public void onProgressChanged(SeekBar s,int p,boolean u){if(kind==0||!u)return;VideoPlayer v=(VideoPlayer)target;if(v.mediaPlayer!=null)v.timeText.setText(VideoPlayer.formatTime(p)+" / "+VideoPlayer.formatTime(s.getMax()));}
  @Override public void onStartTrackingTouch(SeekBar s){if(kind==0){LiveDemoActivity a=(LiveDemoActivity)target;a.speakerOn=true;return;}VideoPlayer v=(VideoPlayer)target;v.paused=true;v.mainHandler.removeCallbacks(v.autoHideTask);}
  @Override public void onStopTrackingTouch(SeekBar s){if(kind==0){LiveDemoActivity a=(LiveDemoActivity)target;a.speakerOn=false;if(a.videoPrepared)a.videoView.seekTo(s.getProgress()); return;}VideoPlayer v=(VideoPlayer)target;v.paused=false;if(v.prepared&&v.mediaPlayer!=null){v.mediaPlayer.seekTo(s.getProgress(),MediaPlayer.SEEK_CLOSEST);v.scheduleAutoHide();}}
}
