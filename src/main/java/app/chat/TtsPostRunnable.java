package app.chat;

import android.speech.tts.TextToSpeech;

import java.util.Locale;
import java.util.UUID;

import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;

// Runnable posted with a target and two int values; kind selects the target.
public final class TtsPostRunnable implements Runnable {
    public final int kind; public final Object target; public final int value, code;
    public TtsPostRunnable(Object target, int value, int code, int kind) {
        this.kind = kind; this.target = target; this.value = value; this.code = code; }
    @Override public void run() {
        switch (kind) {
        case 0: {
        TradePanel panel = (TradePanel) target;
        // The task does nothing if the TTS object is gone or panel.ttsInitSeq changed after
        // posting.
        if (panel.tts != null && value == panel.ttsInitSeq) {
            // code 0 is TextToSpeech.SUCCESS, and a negative setLanguage result means the language
            // is not usable. Either failure stops speech.
            if (code == 0 && panel.tts.setLanguage(Locale.SIMPLIFIED_CHINESE) >= 0) {
              panel.ttsReady = true;
              if (panel.pendingSpeech != null) panel.tts.speak(panel.pendingSpeech, TextToSpeech.QUEUE_ADD, null, UUID.randomUUID().toString());
              // The pending text is spoken at most once and then cleared.
              panel.pendingSpeech = null;
            } else panel.stopSpeech();
        }
        break;
        }
        case 1: {
        l0.o_2 cs = (l0.o_2) target;
        // cs.f() runs once, and only if either stored value changed.
        boolean c = cs.i != value; cs.i = value;
        if (cs.h != code) { c = true; cs.h = code; }
        if (c) cs.f();
        break;
        }
        case 2: SurfaceTextureHelper.e(((SurfaceTextureHelper) target), value, code); break;
        default: SurfaceViewRenderer.a(((SurfaceViewRenderer) target), value, code); break;
        }
    }
}
