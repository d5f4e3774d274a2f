package com.dordelio.dsp;

import com.dordelio.dsp.IAudioPolicyFocusInterceptor;
import com.dordelio.dsp.IOnMuteChangedListener;
import com.dordelio.dsp.IOnStreamChannelChangedListener;
import com.dordelio.dsp.IOnStreamMuteChangedListener;
import com.dordelio.dsp.IOnStreamVolumeChangedListener;

interface IDsp {
	int setEQ(int channel, int number, double freq, double q, double gain);
	int setPEQFilter(int channel, int type, double freq, double q, double gain, boolean enable);
	int setChannel(int channel, boolean enable);
	int setMute(boolean mute);
	boolean isMute();
	int setStreamMute(int stream, boolean mute);
	boolean isStreamMute(int stream);
	int setDelay(int channel, int delay);
	int setLoudness(int bypass, int type, double freq, double q, double gain, double offset);
	int setMixer(double stream1Vol, double stream2Vol);
	int setChannelVolume(int channel, double volume);
	int setStreamVolume(int stream, double volume);
	double getStreamVolume(int stream);
	int setBalance(int channel, double value);
	int setStreamChannel(int channel);
	int getStreamChannel();
	int setDspPhaseSwitch(int channel, boolean phaseSwitch);
	int getDspInitState();
	int setDeemphasis(boolean open);
	boolean registerOnMuteChangedListener(IOnMuteChangedListener listener);
	boolean unregisterOnMuteChangedListener(IOnMuteChangedListener listener);
	boolean registerOnStreamChannelChangedListener(IOnStreamChannelChangedListener listener);
	boolean unregisterOnStreamChannelChangedListener(IOnStreamChannelChangedListener listener);
	boolean registerOnStreamVolumeChangedListener(IOnStreamVolumeChangedListener listener);
	boolean unregisterOnStreamVolumeChangedListener(IOnStreamVolumeChangedListener listener);
	boolean registerOnStreamMuteChangedListener(IOnStreamMuteChangedListener listener);
	boolean unregisterOnStreamMuteChangedListener(IOnStreamMuteChangedListener listener);
	boolean registerAudioPolicyFocusInterceptor(IAudioPolicyFocusInterceptor interceptor);
	boolean unregisterAudioPolicyFocusInterceptor(IAudioPolicyFocusInterceptor interceptor);
}
