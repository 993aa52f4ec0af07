/*
 * Pauses speech when a call starts ringing and resumes it when the phone goes back to idle, but
 * only if this listener did the pausing.
 */
package org.valneren.remember_me.tts;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class PhoneListener extends PhoneStateListener {

    private SpeakerService ss;

    /**
     * True only between a pause on ringing and the next idle state. Because of it, playback the
     * user paused is never resumed by a call ending.
     */
    private boolean resumeAfterCall;

    public PhoneListener(SpeakerService speakerService) {
        super();
        this.ss = speakerService;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (ss == null) return;

        switch(state) {
            case TelephonyManager.CALL_STATE_IDLE:
                if (this.resumeAfterCall) {
                    this.resumeAfterCall = false;
                    ss.resume();
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // An outgoing call goes straight to off-hook without ringing, so it does not pause
                // playback.
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                if (!this.resumeAfterCall && ss.mSession.isPlaying()) {
                    this.resumeAfterCall = true;
                    ss.pause();
                }
        }
    }

}
