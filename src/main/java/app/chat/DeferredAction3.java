/*
 * Applies one boolean to one target object, with kind choosing both the target's type and the
 * action. The target is held as Object and cast in each branch, so a kind paired with the wrong
 * type throws ClassCastException when run. The branches cover a save-result toast, a tab update on
 * LiveDemoActivity, local video mirroring for a call session, and state changes on several other
 * types.
 */
package app.chat;

import android.os.Handler;
import android.widget.Toast;

import cn.cyvenor.qingchat.LiveDemoActivity;

public final class DeferredAction3 implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public DeferredAction3(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                FileSaver saver = (FileSaver) target;
                boolean success = flag;
                // Toast duration 1 is LENGTH_LONG, and the flag picks between the success and
                // failure message.
                Toast.makeText(saver.activity, success ? "\u6587\u4ef6\u5df2\u4fdd\u5b58" : "\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u6216\u91cd\u65b0\u767b\u5f55\u540e\u91cd\u8bd5", 1).show();
                break;
            }
            case 1:
                ((LiveDemoActivity) target).updateTabs(flag);
                break;
            case 2: {
                CameraSwitchListener listener = (CameraSwitchListener) target;
                boolean enabled = flag;
                WebRtcCallSession callSession = listener.owner;
                // The mirror change is skipped once the call session is closed, so a late run
                // leaves the local view alone.
                if (!callSession.closed) {
                    callSession.localView.setMirror(enabled);
                }
                break;
            }
            case 3:
                ((n3.f_2) target).c.setTorch(flag);
                break;
            case 4: {
                o.a0_2 cameraImpl = (o.a0_2) target;
                // The assignment inside the condition always stores the flag in G first. J(false)
                // is then called only when the flag is true and L is 4 or 5.
                if ((cameraImpl.G = flag) && (cameraImpl.L == 4 || cameraImpl.L == 5)) {
                    cameraImpl.J(false);
                    break;
                }
                break;
            }
            case 5:
                ((q2.a_2) target).a.setTorch(flag);
                break;
            case 6: {
                q2.f_2 listener = (q2.f_2) target;
                boolean keepScreenOn = flag;
                q2.g_2 deviceStillRunnable = listener.a;
                // The flag is stored even when c is false. Pending callbacks are cleared only
                // while c is true, and the 300000 ms (five-minute) delay is re-posted only when
                // the flag is also true.
                deviceStillRunnable.f = keepScreenOn;
                if (deviceStillRunnable.c) {
                    Handler handler = deviceStillRunnable.d;
                    handler.removeCallbacksAndMessages(null);
                    if (deviceStillRunnable.f) {
                        handler.postDelayed(deviceStillRunnable.e, 300000L);
                    }
                }
                break;
            }
            case 7: {
                u.c_2 control = (u.c_2) target;
                boolean enable = flag;
                // Nothing changes when the flag already equals a. Enabling runs the deferred
                // future only when b was set, and then clears b. Disabling fails any pending
                // completer g with a CameraException and nulls g, so g is completed only once.
                if (control.a != enable) {
                    control.a = enable;
                    if (enable) {
                        if (control.b) {
                            o.k_2 camera = control.c;
                            f0.k_2.f(androidx.concurrent.futures.CallbackToFutureAdapter.getFuture(new a0.m_2(13, camera))).addListener(new DeferredTask(20, control), control.d);
                            control.b = false;
                        }
                    } else {
                        app.media.CameraException inactiveError = new app.media.CameraException("The camera control has became inactive.");
                        androidx.concurrent.futures.CallbackToFutureAdapter.Completer completer = control.g;
                        if (completer != null) {
                            completer.setException(inactiveError);
                            control.g = null;
                        }
                    }
                }
                break;
            }
            case 8: {
                p.i_2 builder = (p.i_2) target;
                boolean source = flag;
                r0.b0_2 recorder = (r0.b0_2) builder.b;
                // Only a real change stores the flag and calls I(true); repeating the same value
                // is just logged.
                if (recorder.Y != source) {
                    recorder.Y = source;
                    recorder.I(true);
                } else {
                    e0.h_2.R("Recorder", "Audio source silenced transitions to the same state " + source);
                }
                break;
            }
            default: {
                // Kind 9 and above land here. q always takes the flag, but a() runs only while g
                // equals 2.
                r0.t_2 audioCallback = (r0.t_2) target;
                boolean muted = flag;
                u0.c_2 audioSource = audioCallback.a;
                audioSource.q = muted;
                if (audioSource.g == 2) {
                    audioSource.a();
                }
                break;
            }
        }
    }
}
