/*
 * Stand-in for the head unit's DSP service, for the tests and the example only; it never goes into
 * the jar and drives no hardware. It keeps in memory what its getters report, logs every setter's
 * arguments, and calls the registered listeners when a value changes.
 */
package com.dordelio.service.dsp;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFocusInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import com.dordelio.dsp.IAudioPolicyFocusInterceptor;
import com.dordelio.dsp.IDsp;
import com.dordelio.dsp.IOnMuteChangedListener;
import com.dordelio.dsp.IOnStreamChannelChangedListener;
import com.dordelio.dsp.IOnStreamMuteChangedListener;
import com.dordelio.dsp.IOnStreamVolumeChangedListener;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Exposes an IDsp binder whose setters for mute, per-stream mute, stream volume and stream channel
 * store the value and notify only when it differs from what is held, while every other setter just
 * logs its arguments and returns 0. Stream indexes, including the value passed to
 * setStreamChannel, must lie in 0 to 3; outside that range a setter logs and then returns -1, and
 * a getter returns false or -1. Registration refuses null and any listener whose binder is already
 * in the list, and each list is a CopyOnWriteArrayList, so a notification loop or the snapshot
 * that dispatchAudioFocus walks is not disturbed by concurrent register or unregister calls. A
 * RemoteException from one listener is logged and the rest are still called.
 */
public class DspService extends Service {
	private static final String TAG = "DspService";
	private static final int STREAM_COUNT = 4;
	
	private boolean mute;
	private final boolean[] streamMutes = new boolean[STREAM_COUNT];
	private final double[] streamVolumes = new double[STREAM_COUNT];
	private int streamChannel;
	
	private final List<IOnMuteChangedListener> onMuteChangedListeners = new CopyOnWriteArrayList<>();
	private final List<IOnStreamChannelChangedListener> onStreamChannelChangedListeners = new CopyOnWriteArrayList<>();
	private final List<IOnStreamVolumeChangedListener> onStreamVolumeChangedListeners = new CopyOnWriteArrayList<>();
	private final List<IOnStreamMuteChangedListener> onStreamMuteChangedListeners = new CopyOnWriteArrayList<>();
	private final List<IAudioPolicyFocusInterceptor> audioPolicyFocusInterceptors = new CopyOnWriteArrayList<>();
	
	private final IDsp.Stub binder = new IDsp.Stub() {
		
		@Override
		public int setEQ(int channel, int number, double freq, double q, double gain) {
			return applied("setEQ", channel, number, freq, q, gain);
		}
		
		@Override
		public int setPEQFilter(int channel, int type, double freq, double q, double gain, boolean enable) {
			return applied("setPEQFilter", channel, type, freq, q, gain, enable);
		}
		
		@Override
		public int setChannel(int channel, boolean enable) {
			return applied("setChannel", channel, enable);
		}
		
		@Override
		public int setMute(boolean mute) {
			applied("setMute", mute);
			if(DspService.this.mute != mute) {
				DspService.this.mute = mute;
				callListeners(onMuteChangedListeners, listener -> listener.onMuteChanged(mute));
			}
			return 0;
		}
		
		@Override
		public boolean isMute() {
			return mute;
		}
		
		@Override
		public int setStreamMute(int stream, boolean mute) {
			applied("setStreamMute", stream, mute);
			if(!isStream(stream)) {
				return -1;
			}
			if(streamMutes[stream] != mute) {
				streamMutes[stream] = mute;
				callListeners(onStreamMuteChangedListeners, listener -> listener.onStreamMuteChanged(stream, mute));
			}
			return 0;
		}
		
		@Override
		public boolean isStreamMute(int stream) {
			return isStream(stream) && streamMutes[stream];
		}
		
		@Override
		public int setDelay(int channel, int delay) {
			return applied("setDelay", channel, delay);
		}
		
		@Override
		public int setLoudness(int bypass, int type, double freq, double q, double gain, double offset) {
			return applied("setLoudness", bypass, type, freq, q, gain, offset);
		}
		
		@Override
		public int setMixer(double stream1Vol, double stream2Vol) {
			return applied("setMixer", stream1Vol, stream2Vol);
		}
		
		@Override
		public int setChannelVolume(int channel, double volume) {
			return applied("setChannelVolume", channel, volume);
		}
		
		@Override
		public int setStreamVolume(int stream, double volume) {
			applied("setStreamVolume", stream, volume);
			if(!isStream(stream)) {
				return -1;
			}
			if(streamVolumes[stream] != volume) {
				streamVolumes[stream] = volume;
				callListeners(onStreamVolumeChangedListeners, listener -> listener.onStreamVolumeChanged(stream, volume));
			}
			return 0;
		}
		
		@Override
		public double getStreamVolume(int stream) {
			return isStream(stream) ? streamVolumes[stream] : -1;
		}
		
		@Override
		public int setBalance(int channel, double value) {
			return applied("setBalance", channel, value);
		}
		
		@Override
		public int setStreamChannel(int channel) {
			applied("setStreamChannel", channel);
			if(!isStream(channel)) {
				return -1;
			}
			if(streamChannel != channel) {
				streamChannel = channel;
				callListeners(onStreamChannelChangedListeners, listener -> listener.onStreamChannelChanged(channel));
			}
			return 0;
		}
		
		@Override
		public int getStreamChannel() {
			return streamChannel;
		}
		
		@Override
		public int setDspPhaseSwitch(int channel, boolean phaseSwitch) {
			return applied("setDspPhaseSwitch", channel, phaseSwitch);
		}
		
		@Override
		public int getDspInitState() {
			// The stand-in is ready as soon as it is bound.
			return 1;
		}
		
		@Override
		public int setDeemphasis(boolean open) {
			return applied("setDeemphasis", open);
		}
		
		@Override
		public boolean registerOnMuteChangedListener(IOnMuteChangedListener listener) {
			return add(onMuteChangedListeners, listener);
		}
		
		@Override
		public boolean unregisterOnMuteChangedListener(IOnMuteChangedListener listener) {
			return remove(onMuteChangedListeners, listener);
		}
		
		@Override
		public boolean registerOnStreamChannelChangedListener(IOnStreamChannelChangedListener listener) {
			return add(onStreamChannelChangedListeners, listener);
		}
		
		@Override
		public boolean unregisterOnStreamChannelChangedListener(IOnStreamChannelChangedListener listener) {
			return remove(onStreamChannelChangedListeners, listener);
		}
		
		@Override
		public boolean registerOnStreamVolumeChangedListener(IOnStreamVolumeChangedListener listener) {
			return add(onStreamVolumeChangedListeners, listener);
		}
		
		@Override
		public boolean unregisterOnStreamVolumeChangedListener(IOnStreamVolumeChangedListener listener) {
			return remove(onStreamVolumeChangedListeners, listener);
		}
		
		@Override
		public boolean registerOnStreamMuteChangedListener(IOnStreamMuteChangedListener listener) {
			return add(onStreamMuteChangedListeners, listener);
		}
		
		@Override
		public boolean unregisterOnStreamMuteChangedListener(IOnStreamMuteChangedListener listener) {
			return remove(onStreamMuteChangedListeners, listener);
		}
		
		@Override
		public boolean registerAudioPolicyFocusInterceptor(IAudioPolicyFocusInterceptor interceptor) {
			return add(audioPolicyFocusInterceptors, interceptor);
		}
		
		@Override
		public boolean unregisterAudioPolicyFocusInterceptor(IAudioPolicyFocusInterceptor interceptor) {
			return remove(audioPolicyFocusInterceptors, interceptor);
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * Plays the part of Android's audio policy: hands a focus loss (loss true, with wasNotified) or
	 * grant (with requestResult) to the registered interceptors, newest first, and returns the
	 * first true.
	 */
	public boolean dispatchAudioFocus(AudioFocusInfo audioFocusInfo, boolean loss, int requestResult, boolean wasNotified) throws RemoteException {
		IAudioPolicyFocusInterceptor[] interceptors = audioPolicyFocusInterceptors.toArray(new IAudioPolicyFocusInterceptor[0]);
		for (int i = interceptors.length - 1; i >= 0; i--) {
			IAudioPolicyFocusInterceptor interceptor = interceptors[i];
			if(loss ? interceptor.onAudioFocusLoss(audioFocusInfo, wasNotified) : interceptor.onAudioFocusGrant(audioFocusInfo, requestResult)) {
				return true;
			}
		}
		return false;
	}
	
	private static int applied(String method, Object... args) {
		Log.i(TAG, method + Arrays.toString(args));
		return 0;
	}
	
	private static boolean isStream(int stream) {
		return stream >= 0 && stream < STREAM_COUNT;
	}
	
	private interface Call<T> {
		void call(T listener) throws RemoteException;
	}
	
	private static <T> void callListeners(List<T> listeners, Call<T> call) {
		for (T listener : listeners) {
			try {
				call.call(listener);
			} catch (RemoteException e) {
				Log.w(TAG, "listener " + listener + " failed", e);
			}
		}
	}
	
	/**
	 * A listener is known by its binder, as a remote caller hands a new proxy object each time.
	 */
	private static <T extends IInterface> int indexOf(List<T> list, T item) {
		for (int i = 0; i < list.size(); i++) {
			if(list.get(i).asBinder() == item.asBinder()) {
				return i;
			}
		}
		return -1;
	}
	
	private static <T extends IInterface> boolean add(List<T> list, T item) {
		return item != null && indexOf(list, item) < 0 && list.add(item);
	}
	
	private static <T extends IInterface> boolean remove(List<T> list, T item) {
		int i = item != null ? indexOf(list, item) : -1;
		return i >= 0 && list.remove(i) != null;
	}
}
