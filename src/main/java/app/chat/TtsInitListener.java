/*
 * Forwards the TextToSpeech init status to a TtsPostRunnable in mode 0, posted on the panel's
 * handler along with the same index.
 */
package app.chat;

import android.speech.tts.TextToSpeech;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final TradePanel host;
    public final int index;

    public TtsInitListener(TradePanel panel, int index) {
        this.host = panel;
        this.index = index;
    }

    @Override
    public final void onInit(int status) {
        TradePanel panel = host;
        panel.handler.post(new TtsPostRunnable(panel, index, status, 0));
    }
}
