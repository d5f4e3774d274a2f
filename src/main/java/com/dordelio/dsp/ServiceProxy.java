/*
 * Implements the IDsp Binder interface with bodies that do no DSP work: every method writes an
 * error-level log entry, which includes its arguments and the text "service is not connected", and
 * then returns a failure value. Setters and the int or double getters return -1, and boolean
 * queries and listener registrations return false. No method keeps state or touches its arguments
 * beyond printing them, so calls may come in any order, any number of times, from any thread. None
 * of the bodies throws RemoteException, so callers can detect failure only through the returned
 * value.
 */
package com.dordelio.dsp;

import android.os.RemoteException;
import android.util.Log;

/**
 * Extending IDsp.Stub makes this a Binder object that can stand wherever an IDsp is expected. Any
 * method added to IDsp must also be overridden here, or this class will not compile.
 */
class ServiceProxy extends IDsp.Stub {

    /**
     * Log tag shared by every message below, so filtering logcat on it shows every call that
     * reached this class.
     */
    private static final String TAG = "ServiceProxy";

    @Override
    public int setEQ(int channel, int number, double freq, double q, double gain) throws RemoteException {
        // String concatenation turns each double through Double.toString, so a frequency of 1000
        // prints as 1000.0. The arguments are only logged, never checked or stored.
        Log.e(TAG, "setEQ() --> channel: " + channel + ", number: " + number + ", freq: " + freq + ", q" + q + ", gain: " + gain + ", error: service is not connected");
        return -1;
    }

    @Override
    public int setPEQFilter(int channel, int type, double freq, double q, double gain, boolean enable) throws RemoteException {
        // The enable flag is logged but ignored, so disabling a filter fails in the same way as
        // enabling one.
        Log.e(TAG, "setPEQFilter() --> channel: " + channel + ", type: " + type + ", freq: " + freq + ", q" + q + ", gain: " + gain + ", enable: " + enable + ", error: service is not connected");
        return -1;
    }

    @Override
    public int setChannel(int channel, boolean enable) throws RemoteException {
        Log.e(TAG, "setChannel() --> channel: " + channel + ", enable: " + enable + ", error: service is not connected");
        return -1;
    }

    /**
     * -1 is the failure code shared by every int-returning method here, so a caller comparing
     * against it handles all of them alike.
     */
    @Override
    public int setMute(boolean mute) throws RemoteException {
        Log.e(TAG, "setMute() --> mute: " + mute + ", error: service is not connected");
        return -1;
    }

    @Override
    public boolean isMute() throws RemoteException {
        Log.e(TAG, "isMute() --> error: service is not connected");
        return false;
    }

    @Override
    public int setStreamMute(int stream, boolean mute) throws RemoteException {
        Log.e(TAG, "setStreamMute() --> stream: " + stream + ", mute: " + mute + ", error: service is not connected");
        return -1;
    }

    @Override
    public boolean isStreamMute(int stream) throws RemoteException {
        Log.e(TAG, "isStreamMute() --> stream: " + stream + ", error: service is not connected");
        return false;
    }

    @Override
    public int setDelay(int channel, int delay) throws RemoteException {
        Log.e(TAG, "setDelay() --> channel: " + channel + ", delay: " + delay + ", error: service is not connected");
        return -1;
    }

    /**
     * bypass is an int rather than a boolean, and it is logged as a number.
     */
    @Override
    public int setLoudness(int bypass, int type, double freq, double q, double gain, double offset) throws RemoteException {
        Log.e(TAG, "setLoudness() --> bypass: " + bypass + ", type: " + type + ", freq: " + freq + ", q: " + q + ", gain: " + gain + ", offset: " + offset + ", error: service is not connected");
        return -1;
    }

    @Override
    public int setMixer(double stream1Vol, double stream2Vol) throws RemoteException {
        Log.e(TAG, "setMixer() --> stream1Vol: " + stream1Vol + ", stream2Vol: " + stream2Vol + ", error: service is not connected");
        return -1;
    }

    @Override
    public int setChannelVolume(int channel, double volume) throws RemoteException {
        Log.e(TAG, "setChannelVolume() --> channel: " + channel + ", volume: " + volume + ", error: service is not connected");
        return -1;
    }

    @Override
    public int setStreamVolume(int stream, double volume) throws RemoteException {
        Log.e(TAG, "setStreamVolume() --> stream: " + stream + ", volume: " + volume + ", error: service is not connected");
        return -1;
    }

    /**
     * The int -1 is widened to the double -1.0, which keeps the same failure value as the
     * int-returning methods.
     */
    @Override
    public double getStreamVolume(int stream) throws RemoteException {
        Log.e(TAG, "getStreamVolume() --> stream: " + stream + ", error: service is not connected");
        return -1;
    }

    @Override
    public int setBalance(int channel, double value) throws RemoteException {
        Log.e(TAG, "setBalance() --> channel: " + channel + ", value: " + value + ", error: service is not connected");
        return -1;
    }

    @Override
    public int setStreamChannel(int channel) throws RemoteException {
        Log.e(TAG, "setStreamChannel() --> channel: " + channel + ", error: service is not connected");
        return -1;
    }

    /**
     * Returns -1 instead of a channel number, so a caller that indexes with this result must check
     * for -1 first.
     */
    @Override
    public int getStreamChannel() throws RemoteException {
        Log.e(TAG, "getStreamChannel() --> error: service is not connected");
        return -1;
    }

    @Override
    public int setDspPhaseSwitch(int channel, boolean phaseSwitch) throws RemoteException {
        Log.e(TAG, "setDspPhaseSwitch() --> channel: " + channel + ", switch: " + phaseSwitch + ", error: service is not connected");
        return -1;
    }

    /**
     * Returns -1 here as well, so a caller polling the init state gets the same value on every
     * call and never sees a change.
     */
    @Override
    public int getDspInitState() throws RemoteException {
        Log.e(TAG, "getDspInitState() --> error: service is not connected");
        return -1;
    }

    @Override
    public int setDeemphasis(boolean open) throws RemoteException {
        Log.e(TAG, "setDeemphasis() --> open: " + open + ", error: service is not connected");
        return -1;
    }

    /**
     * The listener is neither stored nor called back; false tells the caller the registration did
     * not take. A null listener prints as "null" and causes no exception.
     */
    @Override
    public boolean registerOnMuteChangedListener(IOnMuteChangedListener listener) throws RemoteException {
        Log.e(TAG, "registerOnMuteChangedListener() --> listener: " + listener + ", error: service is not connected");
        return false;
    }

    /**
     * Unregistering always fails here because no listener was ever held, even one just passed to
     * the register method.
     */
    @Override
    public boolean unregisterOnMuteChangedListener(IOnMuteChangedListener listener) throws RemoteException {
       Log.e(TAG, "unregisterOnMuteChangedListener() --> listener: " + listener + ", error: service is not connected");
        return false;
    }

    /**
     * Stream channel changes are never reported through this class, so a UI that waits for this
     * callback must not rely on it.
     */
    @Override
    public boolean registerOnStreamChannelChangedListener(IOnStreamChannelChangedListener listener) throws RemoteException {
        Log.e(TAG, "registerOnStreamChannelChangedListener() --> listener: " + listener + ", error: service is not connected");
        return false;
    }

    @Override
    public boolean unregisterOnStreamChannelChangedListener(IOnStreamChannelChangedListener listener) throws RemoteException {
        Log.e(TAG, "unregisterOnStreamChannelChangedListener() --> listener: " + listener + ", error: service is not connected");
        return false;
    }

    /**
     * Same pattern as the other listener methods: the listener is only printed through its
     * toString, and false is returned.
     */
    @Override
    public boolean registerOnStreamVolumeChangedListener(IOnStreamVolumeChangedListener listener) throws RemoteException{
        Log.e(TAG, "registerOnStreamVolumeChangedListener() --> listener: " + listener + ", error: service is not connected");
        return false;
    }

    @Override
    public boolean unregisterOnStreamVolumeChangedListener(IOnStreamVolumeChangedListener listener) throws RemoteException {
        Log.e(TAG, "unregisterOnStreamVolumeChangedListener() --> listener: " + listener + ", error: service is not connected");
        return false;
    }

    @Override
    public boolean registerOnStreamMuteChangedListener(IOnStreamMuteChangedListener listener) throws RemoteException {
        Log.e(TAG, "registerOnStreamMuteChangedListener() --> listener: " + listener + ", error: service is not connected");
        return false;
    }

    @Override
    public boolean unregisterOnStreamMuteChangedListener(IOnStreamMuteChangedListener listener) throws RemoteException {
        Log.e(TAG, "unregisterOnStreamMuteChangedListener() --> listener: " + listener + ", error: service is not connected");
        return false;
    }

    /**
     * The interceptor is not installed, so no focus decision goes through it; the false result is
     * the caller's only signal of that.
     */
    @Override
    public boolean registerAudioPolicyFocusInterceptor(IAudioPolicyFocusInterceptor interceptor) throws RemoteException {
        Log.e(TAG, "registerAudioPolicyFocusInterceptor() --> interceptor: " + interceptor + ", error: service is not connected");
        return false;
    }

    /**
     * Returns false even for an interceptor the caller never registered, so this result cannot
     * tell that case apart from the failure.
     */
    @Override
    public boolean unregisterAudioPolicyFocusInterceptor(IAudioPolicyFocusInterceptor interceptor) throws RemoteException {
        Log.e(TAG, "unregisterAudioPolicyFocusInterceptor() --> interceptor: " + interceptor + ", error: service is not connected");
        return false;
    }
}
