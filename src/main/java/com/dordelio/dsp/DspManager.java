/*
 * Client-side singleton that sends DSP audio commands (EQ, filters, delay, loudness, mixer,
 * balance, volume, mute, stream channel) to a remote service through the base class's
 * getService(). A RemoteException from the service is caught, and the method returns -1 or false
 * instead. Four event kinds and the audio focus interceptor each keep a local list of app
 * listeners plus one Binder stub, the dispatcher, which is registered with the service only while
 * its list is non-empty. Dispatchers post events to the main looper. Focus calls run on the
 * calling thread because their boolean result goes back to the service. On each connection, active
 * dispatchers are registered again before connection listeners hear of it.
 */
package com.dordelio.dsp;

import android.content.ComponentName;
import android.media.AudioFocusInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.dordelio.comm.base.BaseServiceClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Binds to the IDsp service through BaseServiceClient and is reached only through getInstance().
 * All register and unregister methods are synchronized on this instance, and postCallback uses the
 * same lock, so list creation, dispatcher creation and dispatcher registration never interleave.
 */
public class DspManager extends BaseServiceClient<IDsp> {
	private static final String TAG = "DspClient";
	private static final String SERVICE_PACKAGE_NAME = "com.dordelio.service.dsp";
	private static final String SERVICE_NAME = SERVICE_PACKAGE_NAME + ".DspService";
	
	/**
	 * Stream identifiers that the javadoc below gives for the stream argument of setStreamVolume,
	 * getStreamVolume and setStreamChannel. They are passed to the service unchanged and not
	 * checked here.
	 */
	public static final int DSP_STREAM_NAVI = 0;
	public static final int DSP_STREAM_MUSIC = 1;
	public static final int DSP_STREAM_RADIO = 2;
	public static final int DSP_STREAM_AUX = 3;
	
	/**
	 * Callback for connection state, delivered on the main looper after the base class reports a
	 * connect or disconnect. It is not the Android ServiceConnection, although it shares the name.
	 */
	public interface ServiceConnection {
    
		
		public void onServiceConnected();
		public void onServiceDisconnected();
	}
	
	public interface OnMuteChangedListener {
		
		public void onMuteChanged(boolean mute);
	}
	
	public interface OnStreamChannelChangedListener {
		
		public void onStreamChannelChanged(int channel);
	}
	
	public interface OnStreamVolumeChangedListener {
		
		public void onStreamVolumeChanged(int stream, double volume);
	}
	
	public interface OnStreamMuteChangedListener {
		
		public void onStreamMuteChanged(int stream, boolean mute);
	}
	
	/**
	 * Each method returns true to claim a focus event. DspManager asks interceptors newest first
	 * and stops at the first one that returns true, so later-registered interceptors take
	 * precedence.
	 */
	public interface AudioPolicyFocusInterceptor {
		
		public boolean onAudioFocusGrant(AudioFocusInfo audioFocusInfo, int requestResult);
		public boolean onAudioFocusLoss(AudioFocusInfo audioFocusInfo, boolean wasNotified);
	}
	
	/**
	 * Initialization-on-demand holder: the JVM builds the instance once, thread-safely, when
	 * getInstance() first touches Holder, with no locking on later calls.
	 */
	private static class Holder {
		static DspManager instance = new DspManager();
	}
	
	public static DspManager getInstance() {
		return Holder.instance;
	}
	
	@Override
	protected ComponentName getServiceComponent() {
		return new ComponentName(SERVICE_PACKAGE_NAME, SERVICE_NAME);
	}
	
	@Override
	protected IDsp createServiceProxy() {
		return new ServiceProxy();
	}

	@Override
	protected IDsp asInterface(IBinder binder) {
		return IDsp.Stub.asInterface(binder);
	}

	@Override
	protected void onServiceConnected(ComponentName name, IBinder binder) {
		if(onMuteChangedListenerDispatcher != null && onMuteChangedListeners != null && onMuteChangedListeners.size() > 0) {
			try {
				getService().registerOnMuteChangedListener(onMuteChangedListenerDispatcher);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if(onStreamChannelChangedListenerDispatcher != null && onStreamChannelChangedListeners != null && onStreamChannelChangedListeners.size() > 0) {
			try {
				getService().registerOnStreamChannelChangedListener(onStreamChannelChangedListenerDispatcher);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if(onStreamVolumeChangedListenerDispatcher != null && onStreamVolumeChangedListeners != null && onStreamVolumeChangedListeners.size() > 0) {
			try {
				getService().registerOnStreamVolumeChangedListener(onStreamVolumeChangedListenerDispatcher);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if(onStreamMuteChangedListenerDispatcher != null && onStreamMuteChangedListeners != null && onStreamMuteChangedListeners.size() > 0) {
			try {
				getService().registerOnStreamMuteChangedListener(onStreamMuteChangedListenerDispatcher);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if(audioPolicyFocusInterceptorDispatcher != null && audioPolicyFocusInterceptors != null && audioPolicyFocusInterceptors.size() > 0) {
			try {
				getService().registerAudioPolicyFocusInterceptor(audioPolicyFocusInterceptorDispatcher);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		notifyOnServiceConnected();
	}

	@Override
	protected void onServiceDisconnected(ComponentName name) {
		if(onMuteChangedListenerDispatcher != null && onMuteChangedListeners != null && onMuteChangedListeners.size() > 0) {
			try {
				getService().unregisterOnMuteChangedListener(onMuteChangedListenerDispatcher);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if(onStreamChannelChangedListenerDispatcher != null && onStreamChannelChangedListeners != null && onStreamChannelChangedListeners.size() > 0) {
			try {
				getService().unregisterOnStreamChannelChangedListener(onStreamChannelChangedListenerDispatcher);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if(onStreamVolumeChangedListenerDispatcher != null && onStreamVolumeChangedListeners != null && onStreamVolumeChangedListeners.size() > 0) {
			try {
				getService().unregisterOnStreamVolumeChangedListener(onStreamVolumeChangedListenerDispatcher);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if(onStreamMuteChangedListenerDispatcher != null && onStreamMuteChangedListeners != null && onStreamMuteChangedListeners.size() > 0) {
			try {
				getService().unregisterOnStreamMuteChangedListener(onStreamMuteChangedListenerDispatcher);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if(audioPolicyFocusInterceptorDispatcher != null && audioPolicyFocusInterceptors != null && audioPolicyFocusInterceptors.size() > 0) {
			try {
				getService().unregisterAudioPolicyFocusInterceptor(audioPolicyFocusInterceptorDispatcher);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		notifyOnServiceDisconnected();
	}
	
	/**
	 * Every command method below follows this pattern: log the arguments, forward them unchanged
	 * to getService(), and return the service's result. -1 is returned only when the remote call
	 * throws RemoteException, so any other value is whatever the service reports.
	 */
	public int setEQ(int channel, int number, double freq, double q, double gain) {
		Log.i(TAG, "setEQ() --> channel: " + channel + ", number: " + number + ", freq: " + freq + ", q" + q + ", gain: " + gain);
		try {
			return getService().setEQ(channel, number, freq, q, gain);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Forwards one PEQ filter's type, frequency, Q, gain and enable flag for a channel. The return
	 * value is the service's, or -1 if the remote call fails.
	 */
	public int setPEQFilter(int channel, int type, double freq, double q, double gain, boolean enable){
		Log.i(TAG, "setPEQFilter() --> channel: " + channel + ", type: " + type + ", freq: " + freq + ", q" + q + ", gain: " + gain + ", enable: " + enable);
		try {
			return getService().setPEQFilter(channel, type, freq, q, gain, enable);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Switches a whole channel on or off. Returns the service result, or -1 if the remote call
	 * fails.
	 */
	public int setChannel(int channel, boolean enable){
		Log.i(TAG, "setChannel() --> channel: " + channel + ", enable: " + enable);
		try {
			return getService().setChannel(channel, enable);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Sets the global mute. Listeners registered through registerOnMuteChangedListener hear of the
	 * change only if the service reports it back through the mute dispatcher.
	 */
	public int setMute(boolean mute){
		Log.i(TAG, "setMute() --> mute: "+ mute);
		try {
			return getService().setMute(mute);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Returns false on RemoteException, which cannot be told apart from a real "not muted" answer.
	 */
	public boolean isMute(){
		Log.i(TAG, ">>> isMute() <<<");
		try {
			return getService().isMute();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * @param stream 指定音轨
	 * @param mute 是否静音
	 * @return 失败时返回-1
	 */
	public int setStreamMute(int stream, boolean mute) {
		// Returns the service result, or -1 when the remote call throws.
		Log.i(TAG, "setStreamMute() --> stream: " + stream + ", mute: "+ mute);
		try {
			return getService().setStreamMute(stream, mute);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * 检查指定音轨是否静音.
	 *
	 * @param stream 指定音轨
	 * @return 失败时返回false
	 */
	public boolean isStreamMute(int stream){
		// Returns false on failure, the same value as a stream that is not muted.
		Log.i(TAG, "isStreamMute() --> stream: " + stream);
		try {
			return getService().isStreamMute(stream);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * The delay value is passed through in whatever unit the service expects; no conversion
	 * happens here.
	 */
	public int setDelay(int channel, int delay){
		Log.i(TAG, "setDelay() --> channel: " + channel + ", delay: "+ delay);
		try {
			return getService().setDelay(channel, delay);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Unlike the EQ methods, the bypass flag here is an int, and an extra offset follows the gain.
	 * All six values are forwarded as given.
	 */
	public int setLoudness(int bypass, int type, double freq, double q, double gain, double offset){
		Log.i(TAG, "setLoudness() --> bypass: " + bypass + ", type: " + type + ", freq: " + freq + ", q: " + q + ", gain: " + gain + ", offset: " + offset);
		try {
			return getService().setLoudness(bypass, type, freq, q, gain, offset);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Sends two mix volumes in argument order, stream1Vol first, without clamping.
	 */
	public int setMixer(double stream1Vol, double stream2Vol){
		Log.i(TAG, "setMixer() --> stream1Vol: " + stream1Vol + ", stream2Vol: " + stream2Vol);
		try {
			return getService().setMixer(stream1Vol, stream2Vol);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Sets volume for a channel index, as opposed to setStreamVolume below, which addresses one of
	 * the DSP_STREAM_* streams.
	 */
	public int setChannelVolume(int channel, double volume) {
		Log.i(TAG, "setChannelVolume() --> channel: "+ channel + ", volume: " + volume);
		try {
			return getService().setChannelVolume(channel, volume);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * 设置指定音轨的音量
	 * 
	 * @param stream 指定音轨号：DspManager.DSP_STREAM_NAVI，
	 * 					     DspManager.DSP_STREAM_MUSIC,
	 * 					     DspManager.DSP_STREAM_RADIO,
	 *                       DspManager.DSP_STREAM_AUX;
	 * @param volume 音量
	 * @return 失败时返回-1
	 */
	public int setStreamVolume(int stream, double volume) {
		// Returns the service result, or -1 if the remote call fails.
		Log.i(TAG, "setStreamVolume() --> stream: " + stream + ", volume: "+ volume);
		try {
			return getService().setStreamVolume(stream, volume);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * 获取指定音轨的音量.
	 *
	 * @param stream 指定音轨： DspManager.DSP_STREAM_NAVI，
	 * 					     DspManager.DSP_STREAM_MUSIC,
	 * 					     DspManager.DSP_STREAM_RADIO,
	 *                       DspManager.DSP_STREAM_AUX;
	 * @return 指定音轨的音量，失败时返回-1
	 */
	public double getStreamVolume(int stream) {
		// Returns the double -1 when the remote call throws; otherwise the service's value is
		// returned as is.
		Log.i(TAG, "getStreamVolumel() --> stream: " + stream);
		try {
			return getService().getStreamVolume(stream);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Forwards a balance value for a channel. Returns the service result, or -1 if the remote call
	 * fails.
	 */
	public int setBalance(int channel, double value){
		Log.i(TAG, "setBalance() --> channel: " + channel + ", value: "+ value);
		try {
			return getService().setBalance(channel, value);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * 设置当前音轨
	 * 
	 * @param channel 0：DspManager.DSP_STREAM_NAVI
	 *                1：DspManager.DSP_STREAM_MUSIC
	 * 				  2：DspManager.DSP_STREAM_RADIO
	 * 			 	  3：DspManager.DSP_STREAM_AUX
	 * @return 失败时返回-1
	 */
	public int setStreamChannel(int channel) {
		// Returns the service result, or -1 if the remote call fails.
		Log.i(TAG, "setStreamChannel() --> channel: " + channel);
		try {
			return getService().setStreamChannel(channel);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * 返回当前音轨。
	 * 
	 * @return 	0：DspManager.DSP_STREAM_NAVI
	 *          1：DspManager.DSP_STREAM_MUSIC
	 * 				2：DspManager.DSP_STREAM_RADIO
	 * 				3：DspManager.DSP_STREAM_AUX
	 * 				失败时返回-1
	 */
	public int getStreamChannel() {
		// Returns the service result, or -1 if the remote call fails.
		Log.i(TAG, ">>> getStreamChannel() <<<");
		try {
			return getService().getStreamChannel();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Toggles phase for one channel. Returns the service result, or -1 if the remote call fails.
	 */
	public int setDspPhaseSwitch(int channel, boolean phaseSwitch){
		Log.i(TAG, "setDspPhaseSwitch() --> channel: " + channel + ", switch: "+ phaseSwitch);
		try {
			return getService().setDspPhaseSwitch(channel, phaseSwitch);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * The meaning of the state value comes from the service. Only -1 is produced locally, on
	 * RemoteException.
	 */
	public int getDspInitState() {
		Log.i(TAG, ">>> getDspInitState() <<<");
		try {
			return getService().getDspInitState();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Forwards the flag as given. Returns the service result, or -1 if the remote call fails.
	 */
	public int setDeemphasis(boolean open){
		Log.i(TAG, "setDeemphasis() --> open: "+ open);
		try {
			return getService().setDeemphasis(open);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	
	/**
	 * The list is created on first use, under the method's lock. A connection already present
	 * makes contains() true, so the method returns true without adding a duplicate. A null
	 * connection returns false. No service call is made here: the connection is only remembered
	 * for later notifications.
	 */
	public synchronized boolean registerServiceConnection(ServiceConnection connection) {
		Log.i(TAG, "registerServiceConnection() --> connection: " + connection);
		if(connection != null) {
			if(this.serviceConnections == null) {
				this.serviceConnections = new CopyOnWriteArrayList<>();
			}
			if(this.serviceConnections.contains(connection) || this.serviceConnections.add(connection)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true only when the connection was actually in the list.
	 */
	public synchronized boolean unregisterServiceConnection(ServiceConnection connection) {
		Log.i(TAG, "unregisterServiceConnection() --> connection: " + connection);
		if(connection != null && this.serviceConnections != null && this.serviceConnections.remove(connection)) {
			return true;
		}
		return false;
	}
	
	/**
	 * For the first listener, while the list is empty, the dispatcher is created (once, then
	 * reused) and registered with the service. If the service returns false or throws, the method
	 * returns false and the listener is not stored. Later listeners only join the local list.
	 * Example: register A, and the dispatcher is registered and A is added. Register B, and B is
	 * only added. Register A again, and contains() returns true with no duplicate.
	 */
	public synchronized boolean registerOnMuteChangedListener(OnMuteChangedListener listener) {
		Log.i(TAG, "registerOnMuteChangedListener() --> listener: " + listener);
		if(listener != null) {
			if(this.onMuteChangedListeners == null) {
				this.onMuteChangedListeners = new CopyOnWriteArrayList<>();
			}
			if(this.onMuteChangedListeners.size() == 0) {
				if(this.onMuteChangedListenerDispatcher == null) {
					// Binder callback from the service. It hands the value to notifyMuteChanged,
					// which moves delivery onto the main looper.
					this.onMuteChangedListenerDispatcher = new IOnMuteChangedListener.Stub() {
						
						@Override
						public void onMuteChanged(boolean mute) throws RemoteException {
							notifyMuteChanged(mute);
						}
					};
				}
				try {
					if(!getService().registerOnMuteChangedListener(this.onMuteChangedListenerDispatcher)) {
						return false;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					return false;
				}
			}
			if(this.onMuteChangedListeners.contains(listener) || this.onMuteChangedListeners.add(listener)) {
				return true;
			} else if(this.onMuteChangedListeners.size() == 0) {
				try {
					getService().unregisterOnMuteChangedListener(this.onMuteChangedListenerDispatcher);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	/**
	 * When the last listener leaves, the dispatcher is withdrawn from the service but the object
	 * is kept for the next first registration. The method returns true once local removal
	 * succeeds, even if the service call throws.
	 */
	public synchronized boolean unregisterOnMuteChangedListener(OnMuteChangedListener listener) {
		Log.i(TAG, "unregisterOnMuteChangedListener() --> listener: " + listener);
		if(listener != null && this.onMuteChangedListeners != null && this.onMuteChangedListeners.remove(listener)) {
			if(this.onMuteChangedListeners.size() == 0) {
				try {
					getService().unregisterOnMuteChangedListener(this.onMuteChangedListenerDispatcher);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Uses the same first-listener registration scheme as registerOnMuteChangedListener, with the
	 * stream-channel dispatcher and list.
	 */
	public synchronized boolean registerOnStreamChannelChangedListener(OnStreamChannelChangedListener listener) {
		Log.i(TAG, "registerOnStreamChannelChangedListener() --> listener: " + listener);
		if(listener != null) {
			if(this.onStreamChannelChangedListeners == null) {
				this.onStreamChannelChangedListeners = new CopyOnWriteArrayList<>();
			}
			if(this.onStreamChannelChangedListeners.size() == 0) {
				if(this.onStreamChannelChangedListenerDispatcher == null) {
					// Forwards the channel reported by the service to notifyStreamChannelChanged.
					this.onStreamChannelChangedListenerDispatcher = new IOnStreamChannelChangedListener.Stub() {
						
						@Override
						public void onStreamChannelChanged(int channel) throws RemoteException {
							notifyStreamChannelChanged(channel);
						}
					};
				}
				try {
					if(!getService().registerOnStreamChannelChangedListener(this.onStreamChannelChangedListenerDispatcher)) {
						return false;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					return false;
				}
			}
			if(this.onStreamChannelChangedListeners.contains(listener) || this.onStreamChannelChangedListeners.add(listener)) {
				return true;
			} else if(this.onStreamChannelChangedListeners.size() == 0) {
				try {
					getService().unregisterOnStreamChannelChangedListener(this.onStreamChannelChangedListenerDispatcher);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	/**
	 * When the last listener is removed, the stream-channel dispatcher is withdrawn. The method
	 * returns true whenever the listener was in the list.
	 */
	public synchronized boolean unregisterOnStreamChannelChangedListener(OnStreamChannelChangedListener listener) {
		Log.i(TAG, "unregisterOnStreamChannelChangedListener() --> listener: " + listener);
		if(listener != null && this.onStreamChannelChangedListeners != null && this.onStreamChannelChangedListeners.remove(listener)) {
			if(this.onStreamChannelChangedListeners.size() == 0) {
				try {
					getService().unregisterOnStreamChannelChangedListener(this.onStreamChannelChangedListenerDispatcher);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Uses the same first-listener scheme as the other register methods: the volume dispatcher is
	 * registered with the service only while this list goes from empty to one entry.
	 */
	public synchronized boolean registerOnStreamVolumeChangedListener(OnStreamVolumeChangedListener listener) {
		Log.i(TAG, "registerOnStreamVolumeChangedListener() --> listener: " + listener);
		if(listener != null) {
			if(this.onStreamVolumeChangedListeners == null) {
				this.onStreamVolumeChangedListeners = new CopyOnWriteArrayList<>();
			}
			if(this.onStreamVolumeChangedListeners.size() == 0) {
				if(this.onStreamVolumeChangedListenerDispatcher == null) {
					// Carries the stream and volume pair from the service into
					// notifyStreamVolumeChanged unchanged.
					this.onStreamVolumeChangedListenerDispatcher = new IOnStreamVolumeChangedListener.Stub() {
						
						@Override
						public void onStreamVolumeChanged(int stream, double volume) throws RemoteException {
							notifyStreamVolumeChanged(stream, volume);
						}
					};
				}
				try {
					if(!getService().registerOnStreamVolumeChangedListener(this.onStreamVolumeChangedListenerDispatcher)) {
						return false;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					return false;
				}
			}
			if(this.onStreamVolumeChangedListeners.contains(listener) || this.onStreamVolumeChangedListeners.add(listener)) {
				return true;
			} else if(this.onStreamVolumeChangedListeners.size() == 0) {
				try {
					getService().unregisterOnStreamVolumeChangedListener(this.onStreamVolumeChangedListenerDispatcher);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	/**
	 * Removing the last volume listener withdraws the dispatcher. A failing remote call does not
	 * undo the local removal.
	 */
	public synchronized boolean unregisterOnStreamVolumeChangedListener(OnStreamVolumeChangedListener listener) {
		Log.i(TAG, "unregisterOnStreamVolumeChangedListener() --> listener: " + listener);
		if(listener != null && this.onStreamVolumeChangedListeners != null && this.onStreamVolumeChangedListeners.remove(listener)) {
			if(this.onStreamVolumeChangedListeners.size() == 0) {
				try {
					getService().unregisterOnStreamVolumeChangedListener(this.onStreamVolumeChangedListenerDispatcher);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Uses the same first-listener scheme, for per-stream mute events.
	 */
	public synchronized boolean registerOnStreamMuteChangedListener(OnStreamMuteChangedListener listener) {
		Log.i(TAG, "registerOnStreamMuteChangedListener() --> listener: " + listener);
		if(listener != null) {
			if(this.onStreamMuteChangedListeners == null) {
				this.onStreamMuteChangedListeners = new CopyOnWriteArrayList<>();
			}
			if(this.onStreamMuteChangedListeners.size() == 0) {
				if(this.onStreamMuteChangedListenerDispatcher == null) {
					// The stream and mute flag reported by the service are forwarded unchanged to
					// notifyStreamMuteChanged.
					this.onStreamMuteChangedListenerDispatcher = new IOnStreamMuteChangedListener.Stub() {
						
						@Override
						public void onStreamMuteChanged(int stream, boolean isMute) throws RemoteException {
							notifyStreamMuteChanged(stream, isMute);
						}
					};
				}
				try {
					if(!getService().registerOnStreamMuteChangedListener(this.onStreamMuteChangedListenerDispatcher)) {
						return false;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					return false;
				}
			}
			if(this.onStreamMuteChangedListeners.contains(listener) || this.onStreamMuteChangedListeners.add(listener)) {
				return true;
			} else if(this.onStreamMuteChangedListeners.size() == 0) {
				try {
					getService().unregisterOnStreamMuteChangedListener(this.onStreamMuteChangedListenerDispatcher);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	/**
	 * Withdraws the per-stream mute dispatcher when the list becomes empty.
	 */
	public synchronized boolean unregisterOnStreamMuteChangedListener(OnStreamMuteChangedListener listener) {
		Log.i(TAG, "unregisterOnStreamMuteChangedListener() --> listener: " + listener);
		if(listener != null && this.onStreamMuteChangedListeners != null && this.onStreamMuteChangedListeners.remove(listener)) {
			if(this.onStreamMuteChangedListeners.size() == 0) {
				try {
					getService().unregisterOnStreamMuteChangedListener(this.onStreamMuteChangedListenerDispatcher);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Registers the interceptor dispatcher with the service on the first interceptor, the same way
	 * listeners are registered. Unlike listeners, interceptors are consulted synchronously, and
	 * their answer is returned to the service.
	 */
	public synchronized boolean registerAudioPolicyFocusInterceptor(AudioPolicyFocusInterceptor interceptor) {
		Log.i(TAG, "registerAudioPolicyFocusInterceptor() --> interceptor: " + interceptor);
		if(interceptor != null) {
			if(this.audioPolicyFocusInterceptors == null) {
				this.audioPolicyFocusInterceptors = new CopyOnWriteArrayList<>();
			}
			if(this.audioPolicyFocusInterceptors.size() == 0) {
				if(this.audioPolicyFocusInterceptorDispatcher == null) {
					// Both methods run on the thread delivering the Binder call and return the
					// combined interceptor decision directly, because a posted callback could not
					// supply a return value.
					this.audioPolicyFocusInterceptorDispatcher = new IAudioPolicyFocusInterceptor.Stub() {
						
						@Override
						public boolean onAudioFocusGrant(AudioFocusInfo audioFocusInfo, int requestResult) throws RemoteException {
							return DspManager.this.onAudioFocusGrant(audioFocusInfo, requestResult);
						}
						
						@Override
						public boolean onAudioFocusLoss(AudioFocusInfo audioFocusInfo, boolean wasNotified) throws RemoteException {
							return DspManager.this.onAudioFocusLoss(audioFocusInfo, wasNotified);
						}
					};
				}
				try {
					if(!getService().registerAudioPolicyFocusInterceptor(this.audioPolicyFocusInterceptorDispatcher)) {
						return false;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					return false;
				}
			}
			if(this.audioPolicyFocusInterceptors.contains(interceptor) || this.audioPolicyFocusInterceptors.add(interceptor)) {
				return true;
			} else if(this.audioPolicyFocusInterceptors.size() == 0) {
				try {
					getService().unregisterAudioPolicyFocusInterceptor(this.audioPolicyFocusInterceptorDispatcher);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	/**
	 * When the last interceptor is removed, the dispatcher is withdrawn, and
	 * onAudioFocusGrant/onAudioFocusLoss are no longer called by the service.
	 */
	public synchronized boolean unregisterAudioPolicyFocusInterceptor(AudioPolicyFocusInterceptor interceptor) {
		Log.i(TAG, "unregisterAudioPolicyFocusInterceptor() --> interceptor: " + interceptor);
		if(interceptor != null && this.audioPolicyFocusInterceptors != null && this.audioPolicyFocusInterceptors.remove(interceptor)) {
			if(this.audioPolicyFocusInterceptors.size() == 0) {
				try {
					getService().unregisterAudioPolicyFocusInterceptor(this.audioPolicyFocusInterceptorDispatcher);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Volatile so the double-checked creation in postCallback publishes a fully constructed
	 * Handler to threads that skip the lock.
	 */
	private volatile Handler callbackHandler;
	
	/**
	 * Listener lists stay null until their first registration. They are CopyOnWriteArrayList, so
	 * the main-looper runnables can snapshot them while Binder or app threads change them.
	 */
	private List<ServiceConnection> serviceConnections;
	
	private List<OnMuteChangedListener> onMuteChangedListeners;
	/**
	 * Each dispatcher pairs with the list above it. It is created once, on the first registration,
	 * and it is registered with the service only while that list is non-empty.
	 */
	private IOnMuteChangedListener onMuteChangedListenerDispatcher;
	
	private List<OnStreamChannelChangedListener> onStreamChannelChangedListeners;
	private IOnStreamChannelChangedListener onStreamChannelChangedListenerDispatcher;
	
	private List<OnStreamVolumeChangedListener> onStreamVolumeChangedListeners;
	private IOnStreamVolumeChangedListener onStreamVolumeChangedListenerDispatcher;
	
	private List<OnStreamMuteChangedListener> onStreamMuteChangedListeners;
	private IOnStreamMuteChangedListener onStreamMuteChangedListenerDispatcher;
	
	private List<AudioPolicyFocusInterceptor> audioPolicyFocusInterceptors;
	private IAudioPolicyFocusInterceptor audioPolicyFocusInterceptorDispatcher;
	
	/**
	 * The emptiness check happens on the calling thread, but the list is read again when the
	 * runnable runs. Listeners added or removed in between are therefore included or skipped.
	 * Delivery goes newest first: with A then B registered, B is called before A.
	 */
	private void notifyOnServiceConnected() {
		Log.i(TAG, ">>> onServiceConnected() <<<");
		if(serviceConnections != null && serviceConnections.size() > 0) {
			postCallback(new Runnable() {
				
				@Override
				public void run() {
					ServiceConnection[] connections = serviceConnections.toArray(new ServiceConnection[0]);
					for (int i = connections.length - 1; i >= 0; i--) {
						connections[i].onServiceConnected();
					}
				}
			});
		}
	}
	
	/**
	 * Delivered on the main looper, newest first, like the connect notification. It runs after the
	 * dispatchers have been withdrawn.
	 */
	private void notifyOnServiceDisconnected() {
		Log.i(TAG, ">>> onServiceDisconnected() <<<");
		if(serviceConnections != null && serviceConnections.size() > 0) {
			postCallback(new Runnable() {
				
				@Override
				public void run() {
					ServiceConnection[] connections = serviceConnections.toArray(new ServiceConnection[0]);
					for (int i = connections.length - 1; i >= 0; i--) {
						connections[i].onServiceDisconnected();
					}
				}
			});
		}
	}
	
	/**
	 * If no listener is present when the event arrives, the event is dropped and not queued.
	 * Otherwise the captured value is delivered later on the main looper.
	 */
	private void notifyMuteChanged(final boolean mute) {
		Log.i(TAG, "onMuteChanged() --> mute: " + mute);
		if(onMuteChangedListeners != null && onMuteChangedListeners.size() > 0) {
			postCallback(new Runnable() {
				
				@Override
				public void run() {
					OnMuteChangedListener[] listeners = onMuteChangedListeners.toArray(new OnMuteChangedListener[0]);
					for (int i = listeners.length - 1; i >= 0; i--) {
						listeners[i].onMuteChanged(mute);
					}
				}
			});
		}
	}
	
	/**
	 * The channel value is captured final, so every listener in the snapshot taken at run time
	 * sees the same value.
	 */
	private void notifyStreamChannelChanged(final int channel) {
		Log.i(TAG, "onStreamChannelChanged() --> channel: " + channel);
		if(onStreamChannelChangedListeners != null && onStreamChannelChangedListeners.size() > 0) {
			postCallback(new Runnable() {
				
				@Override
				public void run() {
					OnStreamChannelChangedListener[] listeners = onStreamChannelChangedListeners.toArray(new OnStreamChannelChangedListener[0]);
					for (int i = listeners.length - 1; i >= 0; i--) {
						listeners[i].onStreamChannelChanged(channel);
					}
				}
			});
		}
	}
	
	/**
	 * Stream and volume are captured together, so one event is never split across two runs.
	 */
	private void notifyStreamVolumeChanged(final int stream, final double volume) {
		Log.i(TAG, "onStreamVolumeChanged() --> stream: " + stream + ", volume: " + volume);
		if(onStreamVolumeChangedListeners != null && onStreamVolumeChangedListeners.size() > 0) {
			postCallback(new Runnable() {
				
				@Override
				public void run() {
					OnStreamVolumeChangedListener[] listeners = onStreamVolumeChangedListeners.toArray(new OnStreamVolumeChangedListener[0]);
					for (int i = listeners.length - 1; i >= 0; i--) {
						listeners[i].onStreamVolumeChanged(stream, volume);
					}
				}
			});
		}
	}
	
	/**
	 * Delivers the per-stream mute flag to a snapshot of listeners, newest first, on the main
	 * looper.
	 */
	private void notifyStreamMuteChanged(final int stream, final boolean mute) {
		Log.i(TAG, "onStreamMuteChanged() --> stream: " + stream + ", mute: " + mute);
		if(onStreamMuteChangedListeners != null && onStreamMuteChangedListeners.size() > 0) {
			postCallback(new Runnable() {
				
				@Override
				public void run() {
					OnStreamMuteChangedListener[] listeners = onStreamMuteChangedListeners.toArray(new OnStreamMuteChangedListener[0]);
					for (int i = listeners.length - 1; i >= 0; i--) {
						listeners[i].onStreamMuteChanged(stream, mute);
					}
				}
			});
		}
	}
	
	/**
	 * Runs on the calling thread, not the main looper. With interceptors A, B, C registered in
	 * that order, C is asked first. If C returns false and B returns true, A is never asked and
	 * the result is true. With no interceptors, the result is false.
	 */
	private boolean onAudioFocusGrant(AudioFocusInfo audioFocusInfo, int requestResult) {
		Log.i(TAG, "onAudioFocusGrant() --> audioFocusInfo: " + audioFocusInfo + ", requestResult: " + requestResult);
		if(audioPolicyFocusInterceptors != null && audioPolicyFocusInterceptors.size() > 0) {
			AudioPolicyFocusInterceptor[] interceptors = audioPolicyFocusInterceptors.toArray(new AudioPolicyFocusInterceptor[0]);
			for (int i = interceptors.length - 1; i >= 0; i--) {
				if(interceptors[i].onAudioFocusGrant(audioFocusInfo, requestResult)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Uses the same newest-first, first-true-wins rule as onAudioFocusGrant, for focus loss
	 * events.
	 */
	private boolean onAudioFocusLoss(AudioFocusInfo audioFocusInfo, boolean wasNotified) {
		Log.i(TAG, "onAudioFocusLoss() --> audioFocusInfo: " + audioFocusInfo + ", wasNotified: " + wasNotified);
		if(audioPolicyFocusInterceptors != null && audioPolicyFocusInterceptors.size() > 0) {
			AudioPolicyFocusInterceptor[] interceptors = audioPolicyFocusInterceptors.toArray(new AudioPolicyFocusInterceptor[0]);
			for (int i = interceptors.length - 1; i >= 0; i--) {
				if(interceptors[i].onAudioFocusLoss(audioFocusInfo, wasNotified)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * A null runnable is ignored. The Handler is bound to the main looper and created lazily under
	 * the instance lock, with a second null check so only one Handler is ever built.
	 */
	private void postCallback(Runnable runnable) {
		if(runnable != null) {
			if(this.callbackHandler == null) {
				synchronized (this) {
					if(this.callbackHandler == null) {
						this.callbackHandler = new Handler(Looper.getMainLooper());
					}
				}
			}
			this.callbackHandler.post(runnable);
		}
	}
}
