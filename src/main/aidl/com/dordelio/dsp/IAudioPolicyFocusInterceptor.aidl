package com.dordelio.dsp;

import android.media.AudioFocusInfo;

interface IAudioPolicyFocusInterceptor {
	boolean onAudioFocusGrant(in AudioFocusInfo audioFocusInfo, int requestResult);
	boolean onAudioFocusLoss(in AudioFocusInfo audioFocusInfo, boolean wasNotified);
}
