package com.elrorio.copilot;

import android.media.MediaPlayer;

/**
 *  callback for sound completion
 */
public class SpeechCallback implements MediaPlayer.OnCompletionListener {

    private boolean async = false;
    
    public SpeechCallback(boolean asynch) {
        async = asynch;
    }
    
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

     // toss the media player
        mediaPlayer.release();

        if (!async) {
            // tell the code still waiting that we are done
            NativeApp.donePlaying = true;
        }
    }

    public native void onCompleteCallback(MediaPlayer mp);
}
