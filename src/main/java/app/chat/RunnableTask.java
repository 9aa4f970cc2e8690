/*
 * Runs one of ten jobs from a single Runnable. Each task carries a target, a payload, an extra
 * object and an int token, and run() picks the job by kind. In most jobs the token is a generation
 * or session counter; comparing it with the target's current value lets work queued for an older
 * request do nothing. Kinds 6 and 7 form a chain: kind 6 downloads a voice clip on the calling
 * thread, then posts kind 7 to the player's handler to request audio focus and prepare playback.
 * The default kind processes one encoded MediaCodec output buffer. It converts the timebase,
 * enforces ordering, applies the start-stop range and paused ranges, and gates on key frames. It
 * then either hands the buffer on or releases it.
 */
package app.chat;

import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.SystemClock;
import android.util.Range;
import android.view.View;
import android.widget.Toast;

import androidx.camera.video.internal.compat.quirk.AudioEncoderIgnoresInputTimestampQuirk;
import androidx.camera.video.internal.compat.quirk.PrematureEndOfStreamVideoQuirk;
import androidx.camera.video.internal.compat.quirk.VideoEncoderSuspendDoesNotIncludeSuspendTimeQuirk;

import camera.Timebase;
import cn.cyvenor.qingchat.NativeChatActivity;
import encoder.Callback;
import encoder.CallbackTask;
import encoder.EncoderSession;
import encoder.FrameData;
import encoder.FrameProcessor;
import encoder.PausableController;
import encoder.PauseController;
import encoder.TimeSource;
import util.Logger;
import quirk.Quirks;
import app.video.UrlBuilder;
import util.WindowUtils;
import video.TimebaseConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RunnableTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final Object extra;
    /**
     * The token's meaning depends on kind. It is a generation or session counter in most kinds,
     * the payment method in kind 5, an error code in kind 8, and the codec output buffer index in
     * the default kind.
     */
    public final int token;

    /**
     * Two constructors take the same fields in different argument orders. The int and Object
     * parameters are interchangeable to the compiler, so callers must follow the order of the
     * constructor they pick.
     */
    public RunnableTask(Object target, int token, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.token = token;
        this.payload = payload;
        this.extra = extra;
    }

    public RunnableTask(Object target, Object payload, Object extra, int token, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
        this.token = token;
    }

    /**
     * Builds the voice download task (kind 6). That task later creates its kind 7 follow-up
     * through the first constructor, passing the downloaded file as payload.
     */
    public RunnableTask(AudioPlayer audioPlayer, String audioUrl, int playToken, VoiceHeardMarker heardMarker) {
        this.kind = 6;
        this.target = audioPlayer;
        this.payload = audioUrl;
        this.token = playToken;
        this.extra = heardMarker;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                SettlementDialog dialog = (SettlementDialog) target;
                JSONObject summary = (JSONObject) payload;
                JSONObject stats = (JSONObject) extra;
                int token = this.token;
                // The dialog is marked expanded and its list emptied before showSummary, so the
                // summary is built into an empty list instead of being appended to old rows.
                dialog.expanded = true;
                dialog.listLayout.removeAllViews();
                dialog.showSummary(summary, stats, token);
                return;
            }
            case 1: {
                NativeChatActivity activity = (NativeChatActivity) target;
                String fromBase = (String) payload;
                String ownerId = (String) extra;
                int token = this.token;
                // Cached messages are read from the user's namespace under the key "chat:" plus
                // the conversation id. The parsed messages are then handed to uiHandler so the
                // view is touched only from that handler's thread.
                String records = activity.syncWorker.getString(fromBase, "chat:".concat(ownerId));
                ArrayList messages = ChatUtils.parsePendingMessages(records);
                // The token is carried into DownloadTask kind 2 together with the owner id and the
                // parsed messages, so the UI side receives the same request identity.
                activity.uiHandler.post(new DownloadTask(activity, ownerId, token, fromBase, messages, 2));
                return;
            }
            case 2: {
                NativeChatActivity activity = (NativeChatActivity) target;
                ForwardDialog holder = (ForwardDialog) payload;
                String userId = (String) extra;
                int token = this.token;
                // The request is asynchronous, and this task does nothing with the response.
                // ChatLoadCallback receives the user id, the token and the dialog it needs for
                // that.
                activity.api.get("/chat/conversations", new ChatLoadCallback(activity, userId, token, holder));
                return;
            }
            case 3: {
                NativeChatActivity activity = (NativeChatActivity) target;
                int token = this.token;
                RenderTimingSampler sourceLoader = (RenderTimingSampler) payload;
                View recyclerView = (View) extra;
                // Nothing happens unless the token still equals activity.sessionGeneration. A task
                // queued during an earlier session is silently dropped.
                if (token == activity.sessionGeneration) {
                    activity.scrollToLatest(false);
                    // Waiting for the draw is skipped when there are no messages.
                    // StateCheckSupplier is given the same token so it can check the session again
                    // later.
                    if (!activity.messages.isEmpty()) {
                        sourceLoader.awaitDraw(recyclerView, "memory", new StateCheckSupplier(activity, token, 1));
                    }
                }
                return;
            }
            case 4: {
                VideoPlayer target = (VideoPlayer) this.target;
                MediaPlayer player = (MediaPlayer) this.payload;
                RangedVideoDataSource source = (RangedVideoDataSource) this.extra;
                int currentToken = this.token;
                try {
                    // prepareAsync returns at once; readiness is reported through the player's
                    // listeners. Any exception from either call instead posts DeferredActionTask
                    // kind 4 with this token to the main handler.
                    player.setDataSource(source);
                    player.prepareAsync();
                } catch (Exception e) {
                    target.mainHandler.post(new DeferredActionTask(target, currentToken, 4));
                }
                return;
            }
            case 5: {
                FundPanel panel = (FundPanel) this.target;
                int tokenA = this.token;
                Bitmap bitmap = (Bitmap) this.payload;
                String message = (String) this.extra;
                // The pending flag is cleared even when the result is discarded below.
                panel.withdrawPending = false;
                // The bitmap is applied only if the panel is still in mode 2, still attached, and
                // the payment method it was read for is still the chosen one.
                if (panel.viewMode == 2 && panel.container.isAttachedToWindow() && tokenA == panel.paymentMethod) {
                    // Only after both the bitmap and the label are stored is fundStore run, so it
                    // sees a consistent pair.
                    panel.qrBitmap = bitmap;
                    panel.label = message;
                    panel.fundStore.run();
                }
                return;
            }
            case 6: {
                AudioPlayer audioPlayer = (AudioPlayer) this.target;
                String audioUrl = (String) this.payload;
                int token = this.token;
                VoiceHeardMarker heardMarker = (VoiceHeardMarker) this.extra;
                HttpURLConnection conn = null;
                File tempFile = null;
                try {
                    // The return value of mkdirs is ignored. If the folder cannot be made,
                    // createTempFile throws, and the catch below reports failure.
                    File cacheDir = new File(audioPlayer.activity.getCacheDir(), "voice-playback");
                    cacheDir.mkdirs();
                    tempFile = File.createTempFile("voice-", ".m4a", cacheDir);
                    // The open connection is published on the player while the download runs. The
                    // finally block clears it only if it is still this connection.
                    conn = ApiClient.openConnection3(audioUrl);
                    audioPlayer.connection = conn;
                    // Rejects any status other than 200, and any declared length above 8 MiB
                    // (8,388,608 bytes). An unknown length comes back as -1 and passes this check,
                    // so the running total in the loop enforces the same cap.
                    if (conn.getResponseCode() != 200 || conn.getContentLengthLong() > 8 * 1024 * 1024) {
                        throw new IOException();
                    }
                    try (InputStream in = conn.getInputStream();
                         OutputStream out = new FileOutputStream(tempFile)) {
                        // Reads in 16 KiB chunks. Both streams are closed by try-with-resources
                        // before the file is handed on.
                        byte[] buffer = new byte[16384];
                        int total = 0;
                        while (true) {
                            int read = in.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            // A newer playback request cancels this download.
                            if (token != audioPlayer.generation) {
                                throw new IOException();
                            }
                            total += read;
                            // Counted before writing. For example, with 8,380,000 bytes already
                            // written, a further 16,384 makes 8,396,384, which exceeds 8,388,608.
                            // The loop throws without writing that chunk, and the partial file is
                            // deleted in finally.
                            if (total > 8 * 1024 * 1024) {
                                throw new IOException();
                            }
                            out.write(buffer, 0, read);
                        }
                    }
                    // From here on the playback task owns the file, so cleanup must not delete it.
                    File downloaded = tempFile;
                    tempFile = null;
                    // Playback setup is posted to the player's handler as kind 7, with the same
                    // token and the downloaded file as payload.
                    audioPlayer.handler.post(new RunnableTask(audioPlayer, token, downloaded, heardMarker, 7));
                } catch (Exception e2) {
                    // Any failure, including cancellation by a newer generation or the size cap,
                    // posts DelayedAction kind 1 with this token.
                    audioPlayer.handler.post(new DelayedAction(audioPlayer, token, 1));
                } finally {
                    // Set only when the file was not handed off, so a partial or rejected download
                    // is removed here.
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // Compared before clearing, so a connection published by a newer download is
                    // not wiped out by this older one finishing.
                    if (audioPlayer.connection == conn) {
                        audioPlayer.connection = null;
                    }
                }
                return;
            }
            case 7: {
                AudioPlayer audioPlayer = (AudioPlayer) this.target;
                int generation = this.token;
                File tempFile = (File) this.payload;
                VoiceHeardMarker heardMarker = (VoiceHeardMarker) this.extra;
                // A stale generation, or a destroyed activity, means nobody will play the file, so
                // it is deleted instead.
                if (generation == audioPlayer.generation && !audioPlayer.activity.isDestroyed()) {
                    try {
                        // Stored on the player before anything below can throw, so the file stays
                        // recorded on the player even if focus or setup fails.
                        audioPlayer.tempFile = tempFile;
                        AudioManager audioManager = audioPlayer.activity.getSystemService(AudioManager.class);
                        AudioAttributes attributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build();
                        // Transient focus gain with speech attributes. The same attributes are
                        // later set on the MediaPlayer so focus and playback match.
                        audioPlayer.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                .setAudioAttributes(attributes)
                                .setOnAudioFocusChangeListener(new AudioFocusListener(2, audioPlayer))
                                .build();
                        int focus = audioManager.requestAudioFocus(audioPlayer.focusRequest);
                        // 1 is AUDIOFOCUS_REQUEST_GRANTED. A failed or delayed grant is routed to
                        // the catch, which stops the player and shows a toast.
                        if (focus != 1) {
                            throw new IOException();
                        }
                        audioPlayer.player = new MediaPlayer();
                        audioPlayer.player.setAudioAttributes(attributes);
                        audioPlayer.player.setDataSource(tempFile.getAbsolutePath());
                        // Preparation is asynchronous. The prepared listener receives the
                        // generation and the heard marker, while completion and error listeners
                        // are attached before prepareAsync so no event is missed.
                        audioPlayer.player.setOnPreparedListener(new PlayerPreparedListener(audioPlayer, generation, heardMarker));
                        audioPlayer.player.setOnCompletionListener(new CompletionListener(2, audioPlayer));
                        audioPlayer.player.setOnErrorListener(new PlaybackErrorListener(1, audioPlayer));
                        audioPlayer.player.prepareAsync();
                    } catch (Exception e3) {
                        audioPlayer.stop();
                        Toast.makeText(audioPlayer.activity, "语音播放失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    tempFile.delete();
                }
                return;
            }
            case 8:
                ((EncoderSession) this.target).handleError(this.token, (String) this.payload, (Throwable) this.extra);
                return;
            default: {
                FrameProcessor processor = (FrameProcessor) this.target;
                MediaCodec.BufferInfo bufferInfo = (MediaCodec.BufferInfo) this.payload;
                MediaCodec codec = (MediaCodec) this.extra;
                int outputIndex = this.token;
                // A frame that arrives after the processor is released is only logged, and the
                // method returns at once.
                if (processor.released) {
                    Logger.warn(processor.session.tag, "Receives frame after codec is reset.");
                    return;
                }
                // States 0, 7 and 8 leave the switch and do nothing with the buffer. States 1
                // through 6 process it, and any other state throws.
                switch (ChatUtils.ordinal(processor.session.state)) {
                    case 0:
                    case 7:
                    case 8:
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        Callback encoderCb;
                        Executor encoderExecutor;
                        // Listener and executor are read together under the session lock, so the
                        // pair used for every callback below comes from one consistent moment.
                        synchronized (processor.session.lock) {
                            encoderCb = processor.session.listener;
                            encoderExecutor = processor.session.callbackExecutor;
                        }
                        EncoderSession session = processor.session;
                        // The timestamp is first adjusted by the session only when it is flagged
                        // pausable and isPausable() also agrees.
                        if (session.pausable && session.isPausable()) {
                            bufferInfo.presentationTimeUs = processor.session.adjustTime(bufferInfo.presentationTimeUs);
                        }
                        // The first processed buffer fires CallbackTask kind 0 exactly once. A
                        // rejected executor is only logged, while a null listener throws from
                        // requireNonNull.
                        if (!processor.signalled) {
                            processor.signalled = true;
                            try {
                                Objects.requireNonNull(encoderCb);
                                CallbackTask task = new CallbackTask(encoderCb, 0);
                                encoderExecutor.execute(task);
                            } catch (RejectedExecutionException e4) {
                                Logger.error(processor.session.tag, "Unable to post to the supplied executor.", e4);
                            }
                        }
                        // Leaving this block early means the buffer was handed on and must not be released here.
                        frameHandled: {
                            // Drops a buffer after end of stream, one with no data, or one
                            // carrying flag 2 (BUFFER_FLAG_CODEC_CONFIG). Dropped buffers fall
                            // through to the release below.
                            if (processor.endOfStream) {
                                Logger.debug(processor.session.tag, "Drop buffer by already reach end of stream.");
                            } else if (bufferInfo.size <= 0) {
                                Logger.debug(processor.session.tag, "Drop buffer by invalid buffer size.");
                            } else if ((bufferInfo.flags & 2) != 0) {
                                Logger.debug(processor.session.tag, "Drop buffer by codec config.");
                            } else {
                                TimebaseConverter converter = processor.converter;
                                if (converter != null) {
                                    long ptsUs = bufferInfo.presentationTimeUs;
                                    TimeSource timeSource = converter.source;
                                    // The input timebase is resolved on the first converted buffer
                                    // and then cached, so detection runs only once per converter.
                                    if (converter.inputTimebase == null) {
                                        Timebase detectedTimebase = converter.reportedTimebase;
                                        boolean detect;
                                        boolean reportMismatch;
                                        // With the inconsistency quirk, detection is forced and
                                        // mismatches are not reported. Otherwise detection runs
                                        // only when realtime leads uptime by more than 3 s
                                        // (3,000,000 µs); below that the clocks are too close to
                                        // tell apart, and the reported timebase is kept.
                                        if (converter.timebaseQuirk != null) {
                                            Logger.warn("VideoTimebaseConverter", "CameraUseInconsistentTimebaseQuirk is enabled");
                                            detect = true;
                                            reportMismatch = false;
                                        } else {
                                            long uptimeUs = timeSource.uptimeUs();
                                            long realtimeUs = timeSource.realtimeUs();
                                            detect = realtimeUs - uptimeUs > 3000000;
                                            reportMismatch = true;
                                        }
                                        if (detect) {
                                            long nowUptimeUs = timeSource.uptimeUs();
                                            // Picks the clock closer to the frame time. For
                                            // example, with realtime 10,000,000, uptime 4,000,000
                                            // and pts 9,990,000, the gaps are 10,000 and
                                            // 5,990,000, so the choice is REALTIME.
                                            Timebase timebase = Math.abs(ptsUs - timeSource.realtimeUs()) < Math.abs(ptsUs - nowUptimeUs) ? Timebase.REALTIME : Timebase.UPTIME;
                                            if (reportMismatch && detectedTimebase != timebase) {
                                                String socSuffix = Build.VERSION.SDK_INT >= 31 ? ", SOC: " + Build.SOC_MODEL : "";
                                                Object[] args = new Object[]{Build.MANUFACTURER, Build.MODEL, Build.HARDWARE, Build.VERSION.SDK_INT, socSuffix, converter.reportedTimebase, timebase};
                                                String warnMsg = String.format("Detected camera timebase inconsistent. Please file an issue at https://issuetracker.google.com/issues/new?component=618491&template=1257717 with this error message [Manufacturer: %s, Model: %s, Hardware: %s, API Level: %d%s].\nCamera timebase is inconsistent. The timebase reported by the camera is %s, but the actual timebase contained in the frame is detected as %s.", args);
                                                Logger.critical("VideoTimebaseConverter", warnMsg);
                                            } else {
                                                Logger.debug("VideoTimebaseConverter", "Detect input timebase = " + timebase);
                                            }
                                            detectedTimebase = timebase;
                                        }
                                        converter.inputTimebase = detectedTimebase;
                                    }
                                    // Ordinal 0 passes the time through unchanged. Ordinal 1 is
                                    // shifted back by the realtime-minus-uptime offset.
                                    switch (converter.inputTimebase.ordinal()) {
                                        case 0:
                                            break;
                                        case 1:
                                            if (converter.offsetUs == -1) {
                                                // The offset is sampled three times, bracketing each
                                                // realtime read by two uptime reads. The sample with
                                                // the tightest bracket wins, and the offset is
                                                // realtime minus the bracket midpoint. For example,
                                                // reads of 1,000, 5,001,002 and 1,004 give midpoint
                                                // 1,002 and offset 5,000,000.
                                                long minUptimeRtDiffUs = Long.MAX_VALUE;
                                                long bestOffsetUs = 0;
                                                for (int mi = 0; mi < 3; mi++) {
                                                    long uptimeUsBefore = timeSource.uptimeUs();
                                                    long realtimeUs = timeSource.realtimeUs();
                                                    long uptimeUs = timeSource.uptimeUs();
                                                    long uptimeRtDiffUs = uptimeUs - uptimeUsBefore;
                                                    if (mi == 0 || uptimeRtDiffUs < minUptimeRtDiffUs) {
                                                        minUptimeRtDiffUs = uptimeRtDiffUs;
                                                        bestOffsetUs = realtimeUs - (uptimeUsBefore + uptimeUs >> 1);
                                                    }
                                                }
                                                // -1 marks the offset as not yet measured. A
                                                // negative measurement is clamped to 0, so the time
                                                // is never moved forward.
                                                converter.offsetUs = Math.max(0L, bestOffsetUs);
                                                Logger.debug("VideoTimebaseConverter", "mUptimeToRealtimeOffsetUs = " + converter.offsetUs);
                                            }
                                            ptsUs -= converter.offsetUs;
                                            break;
                                        default:
                                            throw new AssertionError("Unknown timebase: " + converter.inputTimebase);
                                    }
                                    bufferInfo.presentationTimeUs = ptsUs;
                                }
                                long adjustedPtsUs = bufferInfo.presentationTimeUs;
                                // Times must rise strictly, so a repeated time is dropped too.
                                // lastPtsUs advances only for buffers that pass this check.
                                if (adjustedPtsUs <= processor.lastPtsUs) {
                                    Logger.debug(processor.session.tag, "Drop buffer by out of order buffer from MediaCodec.");
                                } else {
                                    processor.lastPtsUs = adjustedPtsUs;
                                    // A buffer outside the start-stop range is dropped. If a stop
                                    // is pending and this time has reached the range's upper end,
                                    // the stop task is cancelled, this time is recorded as
                                    // lastStopUs, and the pending stop is cleared.
                                    if (!processor.session.activeRange.contains(Long.valueOf(adjustedPtsUs))) {
                                        Logger.debug(processor.session.tag, "Drop buffer by not in start-stop range.");
                                        EncoderSession sessionCheck = processor.session;
                                        if (sessionCheck.stopPending && bufferInfo.presentationTimeUs >= (Long) sessionCheck.activeRange.getUpper()) {
                                            Future<?> stopTask = processor.session.stopTask;
                                            if (stopTask != null) {
                                                stopTask.cancel(true);
                                            }
                                            processor.session.lastStopUs = bufferInfo.presentationTimeUs;
                                            processor.session.resetStop();
                                            processor.session.stopPending = false;
                                        }
                                    } else {
                                        // ---- process time range ----
                                        long ptsUs2 = bufferInfo.presentationTimeUs;
                                        // Paused ranges that ended before this frame are consumed,
                                        // and their lengths are added to pausedTotalUs. For
                                        // example, a range of 2,000,000 to 3,500,000 with pts
                                        // 4,000,000 is removed and adds 1,500,000.
                                        ArrayDeque<Range<Long>> pausedRanges = processor.session.pausedRanges;
                                        while (!pausedRanges.isEmpty()) {
                                            Range<Long> range = (Range)pausedRanges.getFirst();
                                            if (ptsUs2 > (Long)range.getUpper()) {
                                                pausedRanges.removeFirst();
                                                processor.session.pausedTotalUs += (Long)range.getUpper() - (Long)range.getLower();
                                                Logger.debug(processor.session.tag, "Total paused duration = ".concat(WindowUtils.formatMicros(processor.session.pausedTotalUs)));
                                            }
                                            else {
                                                break;
                                            }
                                        }
                                        boolean paused = false;
                                        // Checks whether the frame falls inside a remaining paused
                                        // range. Stopping at the first range that starts later
                                        // treats the deque as ordered by start.
                                        Iterator<Range<Long>> iterator = processor.session.pausedRanges.iterator();
                                        while (iterator.hasNext()) {
                                            Range<Long> range = iterator.next();
                                            if (range.contains(ptsUs2)) {
                                                paused = true;
                                                break;
                                            }
                                            else {
                                                if (ptsUs2 < (Long)range.getLower()) {
                                                    break;
                                                }
                                            }
                                        }
                                        // On entering pause, listener callback kind 1 is posted.
                                        // The session is paused only in state 3, and only when no
                                        // blocking quirk applies: a pausable session needs the
                                        // video suspend quirk absent, and any other session needs
                                        // the audio timestamp quirk absent.
                                        if (!processor.paused && paused) {
                                            Logger.debug(processor.session.tag, "Switch to pause state");
                                            processor.paused = true;
                                            Executor executor;
                                            Callback cb;
                                            synchronized (processor.session.lock) {
                                                EncoderSession lockedSession = processor.session;
                                                executor = lockedSession.callbackExecutor;
                                                cb = lockedSession.listener;
                                            }
                                            Objects.requireNonNull(cb);
                                            executor.execute(new CallbackTask(cb, 1));
                                            final EncoderSession pauseSession = processor.session;
                                            if (pauseSession.state == 3 && (pauseSession.pausable || Quirks.registry.find(AudioEncoderIgnoresInputTimestampQuirk.class) == null) && (!processor.session.pausable || Quirks.registry.find(VideoEncoderSuspendDoesNotIncludeSuspendTimeQuirk.class) == null)) {
                                                final PauseController pauseController = processor.session.pauseController;
                                                if (pauseController instanceof PausableController) {
                                                    ((PausableController) pauseController).setPaused(false);
                                                }
                                                processor.session.setPaused(true);
                                            }
                                            // Pausing records this time as lastStopUs and cancels
                                            // any pending stop, the same way the range check does.
                                            processor.session.lastStopUs = bufferInfo.presentationTimeUs;
                                            final EncoderSession session2 = processor.session;
                                            if (session2.stopPending) {
                                                final Future<?> stopTask2 = session2.stopTask;
                                                if (stopTask2 != null) {
                                                    stopTask2.cancel(true);
                                                }
                                                processor.session.resetStop();
                                                processor.session.stopPending = false;
                                            }
                                        }
                                        else if (processor.paused && !paused) {
                                            Logger.debug(processor.session.tag, "Switch to resume state");
                                            processor.paused = false;
                                            final EncoderSession session2 = processor.session;
                                            // On resume, a pausable encoder whose first buffer is
                                            // not a key frame (flag 1) must wait for one, so
                                            // output does not restart on a dependent frame.
                                            if (session2.pausable && (bufferInfo.flags & 1) == 0) {
                                                processor.waitingKeyFrame = true;
                                            }
                                        }
                                        // While paused, every buffer is dropped and then released
                                        // below.
                                        if (processor.paused) {
                                            Logger.debug(processor.session.tag, "Drop buffer by pause.");
                                        }
                                        // ---- time check ----
                                        else {
                                            long adjustTimestampUs;
                                            EncoderSession session2 = processor.session;
                                            // Paused time is removed from the frame time before
                                            // comparing it with the last sent time. For example,
                                            // pts 10,000,000 with 1,500,000 paused gives
                                            // 8,500,000, which must exceed lastSentUs.
                                            adjustTimestampUs = session2.pausedTotalUs;
                                            if (adjustTimestampUs > 0) {
                                                adjustTimestampUs = bufferInfo.presentationTimeUs - adjustTimestampUs;
                                            }
                                            else {
                                                adjustTimestampUs = bufferInfo.presentationTimeUs;
                                            }
                                            if (adjustTimestampUs <= processor.lastSentUs) {
                                                Logger.debug(session2.tag, "Drop buffer by adjusted time is less than the last sent time.");
                                                // A key frame dropped here on a pausable encoder
                                                // sets waitingKeyFrame, so the next frame sent must
                                                // also be a key frame.
                                                if (processor.session.pausable && (bufferInfo.flags & 1) != 0) {
                                                    processor.waitingKeyFrame = true;
                                                }
                                            }
                                            else {
                                                // For a pausable encoder, the very first frame sent
                                                // must be a key frame.
                                                if (!processor.firstFrameLogged && !processor.waitingKeyFrame && session2.pausable) {
                                                    processor.waitingKeyFrame = true;
                                                }
                                                // A frame is sent when no key frame is awaited, or
                                                // when it is one. Otherwise it is dropped and a key
                                                // frame is requested.
                                                if (!processor.waitingKeyFrame || (bufferInfo.flags & 1) != 0) {
                                                    if (processor.waitingKeyFrame) {
                                                        processor.waitingKeyFrame = false;
                                                    }
                                                    // ---- send frame ----
                                                    if (!processor.firstFrameLogged) {
                                                        processor.firstFrameLogged = true;
                                                        Logger.debug(session2.tag, "data timestampUs = " + bufferInfo.presentationTimeUs + ", data timebase = " + processor.session.timebase + ", current system uptimeMs = " + SystemClock.uptimeMillis() + ", current system realtimeMs = " + SystemClock.elapsedRealtime());
                                                    }
                                                    EncoderSession sessionForSend = processor.session;
                                                    // The same paused-time shift is recomputed. A new
                                                    // BufferInfo is built only when the time actually
                                                    // changes; otherwise the codec's own info object is
                                                    // passed on.
                                                    long offset = sessionForSend.pausedTotalUs;
                                                    long adjustedTs;
                                                    if (offset > 0) {
                                                        adjustedTs = bufferInfo.presentationTimeUs - offset;
                                                    } else {
                                                        adjustedTs = bufferInfo.presentationTimeUs;
                                                    }
                                                    MediaCodec.BufferInfo sendInfo;
                                                    if (bufferInfo.presentationTimeUs != adjustedTs) {
                                                        Logger.check((java.lang.String)null, adjustedTs > processor.lastSentUs);
                                                        sendInfo = new MediaCodec.BufferInfo();
                                                        sendInfo.set(bufferInfo.offset, bufferInfo.size, adjustedTs, bufferInfo.flags);
                                                    } else {
                                                        sendInfo = bufferInfo;
                                                    }
                                                    // lastSentUs stores the shifted time, which is the
                                                    // scale every later comparison uses.
                                                    processor.lastSentUs = sendInfo.presentationTimeUs;
                                                    try {
                                                        FrameData frameData = new FrameData(codec, outputIndex, sendInfo);
                                                        // After sendFrame takes the buffer, the labeled
                                                        // break skips the release below. A CodecException is
                                                        // reported with code 1, and the plain break leaves
                                                        // the state switch, skipping both the release and
                                                        // the end-of-stream checks.
                                                        processor.sendFrame(frameData, encoderCb, encoderExecutor);
                                                        break frameHandled;
                                                    } catch (MediaCodec.CodecException e12) {
                                                        processor.session.onError(1, e12.getMessage(), e12);
                                                        break;
                                                    }
                                                }
                                                else {
                                                    Logger.debug(session2.tag, "Drop buffer by not a key frame.");
                                                    processor.session.requestKeyFrame();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            try {
                                // Every dropped buffer is given back to the codec without
                                // rendering.
                                processor.session.codec.releaseOutputBuffer(outputIndex, false);
                            } catch (MediaCodec.CodecException e13) {
                                processor.session.onError(1, e13.getMessage(), e13);
                                break;
                            }
                        }

                        if (!processor.endOfStream) {
                            // End of stream is signalled by flag 4, unless this is the first
                            // buffer after a restart on a device with the premature end-of-stream
                            // quirk. It is also signalled when finalizing a finishing session once
                            // a frame passes the range's upper end.
                            if ((bufferInfo.flags & 4) != 0 && (!processor.restart || Quirks.registry.find(PrematureEndOfStreamVideoQuirk.class) == null)) {
                                processor.signalEnd();
                            } else if (processor.finalizing) {
                                EncoderSession s = processor.session;
                                if (s.finishing && bufferInfo.presentationTimeUs > ((Long)s.activeRange.getUpper()).longValue()) {
                                    processor.signalEnd();
                                }
                            }
                        }
                        // The restart flag is one-shot: it only affects the first buffer processed
                        // after it is set.
                        if (processor.restart) {
                            processor.restart = false;
                        }
                        return;
                    }
                    default:
                        // Any state ordinal outside 0 through 8 is treated as a programming error.
                        throw new IllegalStateException("Unknown state: ".concat(UrlBuilder.describe(processor.session.state)));
                }
                return;
            }
        }
    }
}
