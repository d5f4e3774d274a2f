package com.dordelio.dsp;

interface IOnMuteChangedListener {
	void onMuteChanged(boolean mute);
}
