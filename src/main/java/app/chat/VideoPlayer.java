/*
 * Plays a video in a full-screen dialog. A MediaPlayer draws into a TextureView surface, with
 * overlay controls that hide during playback. prepare() tears down any earlier player, bumps
 * generation, and hands the new player and a RangedVideoDataSource to the single background
 * executor; each listener is given that generation number. releasePlayer() abandons audio focus,
 * closes the data source and queues the old player's release on the same executor. play() asks for
 * audio focus before starting, and close() releases everything and then shuts the executor down.
 */
package app.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Matrix;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.capture.TaskDispatcher;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VideoPlayer implements AutoCloseable {
    public final NativeChatActivity activity;
    public final EncryptedFileCache cache;
    /**
     * A single thread runs setup and release tasks one at a time, in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final PlaybackTask autoHideTask = new PlaybackTask(this, 0);
    public final PeriodicUiTask resetTask = new PeriodicUiTask(5, this);
    public Dialog fullscreenDialog;
    public FrameLayout container;
    public TextureView textureView;
    public Surface surface;
    public MediaPlayer mediaPlayer;
    public RangedVideoDataSource source;
    public String videoUrl;
    public LinearLayout topBar;
    public LinearLayout bottomBar;
    public SeekBar seekBar;
    public TextView timeText;
    public TextView statusText;
    public FrameLayout pauseOverlay;
    public FrameLayout playButton;
    public AudioManager audioManager;
    public AudioFocusRequest focusRequest;
    public boolean controlsVisible = true;
    public boolean prepared;
    public boolean paused;
    public boolean released;
    /**
     * Restored on the activity when the dialog is released.
     */
    public int requestedOrientation;
    public int videoWidth;
    public int videoHeight;
    public int generation;

    public VideoPlayer(NativeChatActivity activity) {
        this.activity = activity;
        this.cache = new EncryptedFileCache(134217728L, 604800000L, new File(activity.getNoBackupFilesDir(), "native-video"));
    }

    /**
     * Example: 125400 ms is 125 s, shown as 2:05. Negative input shows 0:00, and minutes never
     * roll over into hours.
     */
    public static String formatTime(int milliseconds) {
        int seconds = Math.max(0, milliseconds / 1000);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    // Hides the controls after 3 s of playback unless touch exploration is on.
    public void scheduleAutoHide() {
        // Removing first restarts the 3 s countdown on each call instead of stacking timers.
        mainHandler.removeCallbacks(autoHideTask);
        if (prepared && mediaPlayer != null && !paused) {
            AccessibilityManager accessibility = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (!accessibility.isTouchExplorationEnabled()) {
                try {
                    // isPlaying can throw IllegalStateException in an invalid player state; then
                    // no hide is scheduled.
                    if (mediaPlayer.isPlaying()) {
                        mainHandler.postDelayed(autoHideTask, 3000L);
                    }
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }

    public void release() {
        // Does nothing when there is neither a dialog nor a player, so repeated calls change
        // nothing.
        if (fullscreenDialog != null || mediaPlayer != null) {
            // Drops every pending post on the main handler, including the auto-hide task.
            mainHandler.removeCallbacksAndMessages(null);
            releasePlayer();
            if (surface != null) {
                surface.release();
                surface = null;
            }
            Dialog dialog = fullscreenDialog;
            fullscreenDialog = null;
            if (dialog != null) {
                // The dismiss listener is cleared first, so dismissing here does not trigger it.
                dialog.setOnDismissListener(null);
                dialog.dismiss();
                activity.setRequestedOrientation(requestedOrientation);
            }
            topBar = bottomBar = null;
            textureView = null;
            playButton = null;
        }
    }

    @Override
    public void close() {
        release();
        // Shutdown comes after release, so the player release queued by releasePlayer is still
        // accepted and runs.
        released = true;
        executor.shutdown();
    }

    public int dp(int value) {
        return ChatUtils.dpToPx(activity, value);
    }

    public void showLoadError() {
        // Needs seekBar and statusText to exist, because they are dereferenced without checks.
        releasePlayer();
        prepared = false;
        seekBar.setEnabled(false);
        statusText.setText("视频加载失败，点击重试");
        statusText.setVisibility(View.VISIBLE);
        updatePlayIcon(false);
        setControlsVisible(true);
    }

    // Scales the texture so the video fits the view while keeping its aspect ratio.
    public void updateTransform() {
        if (textureView != null && videoWidth > 0 && videoHeight > 0) {
            float width = textureView.getWidth();
            float height = textureView.getHeight();
            if (!(width <= 0f) && !(height <= 0f)) {
                // Example: view 1080x1920, video 1920x1080. scale = min(0.5625, 1.78) = 0.5625,
                // giving x factor 1.0 and y factor about 0.316 around the centre. This undoes the
                // default stretch to fill the view.
                float scale = Math.min(width / (float) videoWidth, height / (float) videoHeight);
                Matrix matrix = new Matrix();
                matrix.setScale(scale * (float) videoWidth / width, scale * (float) videoHeight / height, width / 2f, height / 2f);
                textureView.setTransform(matrix);
            }
        }
    }

    public FrameLayout createButton(String icon, String description, Runnable onClick) {
        FrameLayout button = new FrameLayout(activity);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        button.setLayoutParams(buttonParams);
        button.setContentDescription(description);
        button.setFocusable(true);
        // Translucent white ripple masked by a rounded shape.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44FFFFFF), null, ChatUtils.createRoundedBackground(activity, -1, 24)));
        IconView3 iconView = new IconView3(activity, icon);
        button.addView(iconView, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        button.setOnClickListener(new ActionClickListener7(12, onClick));
        return button;
    }

    public void pause() {
        // Only a prepared player is paused, but the icon and controls update in every case.
        if (prepared && mediaPlayer != null) {
            try {
                mediaPlayer.pause();
            } catch (IllegalStateException ignored) {
            }
        }
        updatePlayIcon(false);
        setControlsVisible(true);
    }

    public void prepare() {
        // Needs both the surface and the dialog; otherwise nothing is reset or loaded.
        if (surface != null && fullscreenDialog != null) {
            releasePlayer();
            // releasePlayer already bumped generation; this second bump gives the new player its
            // own number for all its listeners.
            int value = ++generation;
            prepared = false;
            seekBar.setEnabled(false);
            statusText.setText("正在加载视频…");
            statusText.setVisibility(View.VISIBLE);
            setControlsVisible(true);
            try {
                source = new RangedVideoDataSource(videoUrl, cache);
                MediaPlayer next = new MediaPlayer();
                mediaPlayer = next;
                AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build();
                next.setAudioAttributes(attributes);
                next.setSurface(surface);
                next.setOnPreparedListener(new VideoPreparedListener(this, value));
                next.setOnVideoSizeChangedListener(new VideoSizeListener(this, value));
                next.setOnCompletionListener(new CompletionHandler(this, value));
                next.setOnInfoListener(new BufferingInfoListener(this, value));
                next.setOnErrorListener(new AudioErrorListener(this, value));
                // Runs on the executor after any release task that releasePlayer queued above.
                executor.execute(new RunnableTask(this, next, source, value, 4));
            } catch (Exception ignored) {
                showLoadError();
            }
        }
    }

    public void releasePlayer() {
        // focusRequest exists only after play() has run at least once.
        if (audioManager != null && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
        // Bumped on every release so callbacks of earlier players are ignored.
        ++generation;
        prepared = false;
        RangedVideoDataSource dataSourceToClose = source;
        source = null;
        if (dataSourceToClose != null) {
            dataSourceToClose.close();
        }
        MediaPlayer playerToRelease = mediaPlayer;
        mediaPlayer = null;
        if (playerToRelease != null) {
            // The old player is released on the executor, not the main thread.
            executor.execute(new TaskDispatcher(22, playerToRelease));
        }
    }

    public void setControlsVisible(boolean visible) {
        controlsVisible = visible;
        if (topBar != null) {
            topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            // bottomBar is used without a check because release clears both bars together.
            bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                scheduleAutoHide();
            }
        }
    }

    public void play() {
        if (audioManager == null) {
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        }
        if (focusRequest == null) {
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build();
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attributes).setOnAudioFocusChangeListener(new AudioFocusListener(1, this), mainHandler).build();
        }
        // Without granted focus, playback does not start and the play icon stays. start() assumes
        // mediaPlayer is set.
        if (audioManager.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            updatePlayIcon(false);
        } else {
            mediaPlayer.start();
            updatePlayIcon(true);
            scheduleAutoHide();
        }
    }

    public void updatePlayIcon(boolean playing) {
        if (pauseOverlay != null) {
            // The overlay shows only while paused and prepared, so it stays hidden during loading
            // and after errors.
            pauseOverlay.setVisibility(!playing && prepared ? View.VISIBLE : View.GONE);
        }
        if (playButton != null) {
            ((IconView3) playButton.getChildAt(0)).iconName = playing ? "pause" : "play";
            playButton.getChildAt(0).invalidate();
            playButton.setContentDescription(playing ? "暂停" : "播放");
        }
    }
}
