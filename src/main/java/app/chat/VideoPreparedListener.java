/*
 * A prepare callback is ignored unless its generation still matches the player's, so a stale
 * source never starts. Otherwise it enables seeking up to the duration, records the video size for
 * updateTransform, hides the status text and plays.
 */
package app.chat;

import android.media.MediaPlayer;
import android.view.View;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
  public final VideoPlayer view;
  public final int generation;
  public VideoPreparedListener(VideoPlayer view,int generation){this.view=view;this.generation=generation;}
  @Override public void onPrepared(MediaPlayer mp){if(generation!=view.generation)return;view.prepared=true;view.seekBar.setEnabled(true);view.seekBar.setMax(mp.getDuration());view.videoWidth=mp.getVideoWidth();view.videoHeight=mp.getVideoHeight();view.updateTransform();view.statusText.setVisibility(View.GONE);view.play();}
}
