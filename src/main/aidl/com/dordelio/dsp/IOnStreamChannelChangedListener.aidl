package com.dordelio.dsp;

interface IOnStreamChannelChangedListener {
	void onStreamChannelChanged(int channel);
}
