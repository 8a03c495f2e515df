// Stand-in for the maker's SDK: the short warning beep of the scanning screens.
package com.elderen.android.sdk.shared.helpers;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class ToneHelper {

    private static ToneGenerator toneGenerator;

    public static synchronized void beep() {
        if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
    }
}
