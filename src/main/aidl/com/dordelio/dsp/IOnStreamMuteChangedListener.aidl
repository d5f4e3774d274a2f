package com.dordelio.dsp;

interface IOnStreamMuteChangedListener {
	void onStreamMuteChanged(int stream, boolean mute);
}
