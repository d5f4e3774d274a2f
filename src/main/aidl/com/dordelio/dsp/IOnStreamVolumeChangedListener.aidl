package com.dordelio.dsp;

interface IOnStreamVolumeChangedListener {
	void onStreamVolumeChanged(int stream, double volume);
}
