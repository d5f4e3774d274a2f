/*
 * Tests DspManager against the in-memory stub DspService under Robolectric: connection callbacks,
 * argument passing, listener and focus-interceptor dispatch, and the failure values given while
 * unbound. setUp starts a fresh service and maps the component to its binder; bind() then asks
 * DspManager to bind and idles the main looper so the connection is delivered. Recorders a and b
 * append every callback they get to the shared events list, so ordering is checked by comparing
 * that list. DspManager is one shared instance, so tearDown must unregister everything and report
 * the service gone, or one test's state leaks into the next.
 */
package com.dordelio.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.media.AudioAttributes;
import android.media.AudioFocusInfo;
import android.os.Looper;
import android.os.RemoteException;

import com.dordelio.service.dsp.DspService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DspManagerTest {
	/**
	 * The stub's binder is mapped to this name, and disconnect() reports the same name as gone.
	 */
	private static final ComponentName COMPONENT = new ComponentName("com.dordelio.service.dsp", "com.dordelio.service.dsp.DspService");
	
	/**
	 * getInstance() gives the same object in every test, which is why tearDown has to undo each
	 * registration.
	 */
	private final DspManager dsp = DspManager.getInstance();
	private final List<String> events = new ArrayList<>();
	private final Recorder a = new Recorder("a");
	private final Recorder b = new Recorder("b");
	private Application app;
	private DspService service;
	
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A new service per test, so mute, stream mutes, volumes and channel start at false and 0.
		service = startService();
	}
	
	@After
	public void tearDown() {
		// DspManager is a process-wide singleton: leave nothing registered and no service bound.
		for (Recorder recorder : new Recorder[] {a, b}) {
			// Unregistering something never registered just returns false, so this loop is
			// harmless for tests that registered nothing.
			dsp.unregisterServiceConnection(recorder);
			dsp.unregisterOnMuteChangedListener(recorder);
			dsp.unregisterOnStreamChannelChangedListener(recorder);
			dsp.unregisterOnStreamVolumeChangedListener(recorder);
			dsp.unregisterOnStreamMuteChangedListener(recorder);
			dsp.unregisterAudioPolicyFocusInterceptor(recorder);
		}
		disconnect();
	}
	
	@Test
	public void connectionCallsConnectionsNewestFirstAndReachesTheService() {
		// Before any bind the fallback proxy answers, giving -1.
		assertEquals(-1, dsp.getStreamChannel());
		assertTrue(dsp.registerServiceConnection(a));
		assertTrue(dsp.registerServiceConnection(b));
		// A second registration of b still returns true, yet the events below show b called only
		// once.
		assertTrue(dsp.registerServiceConnection(b));
		assertFalse(dsp.registerServiceConnection(null));
		assertTrue(dsp.bindService(app));
		// Nothing is called yet: the connection only arrives when the main looper runs.
		assertEquals(List.of(), events);
		idle();
		// Connection callbacks run newest first, so b, registered after a, comes first.
		assertEquals(List.of("b connected", "a connected"), events);
		// The stub accepts a channel only in 0..3 and stores it, so the getter reads RADIO back.
		assertEquals(0, dsp.setStreamChannel(DspManager.DSP_STREAM_RADIO));
		assertEquals(DspManager.DSP_STREAM_RADIO, dsp.getStreamChannel());
		assertTrue(dsp.unregisterServiceConnection(a));
		// a is already gone, so the second removal fails, as does removing null.
		assertFalse(dsp.unregisterServiceConnection(a));
		assertFalse(dsp.unregisterServiceConnection(null));
	}
	
	@Test
	public void reconnectRegistersDispatchersWithTheNewService() throws RemoteException {
		// Binding comes first because listeners are refused while unbound.
		bind();
		dsp.registerServiceConnection(a);
		assertTrue(dsp.registerOnMuteChangedListener(a));
		assertTrue(dsp.registerAudioPolicyFocusInterceptor(a));
		disconnect();
		idle();
		assertEquals(List.of("a disconnected"), events);
		// The old service no longer holds the dispatchers.
		IDsp.Stub.asInterface(service.onBind(null)).setMute(true);
		assertFalse(service.dispatchAudioFocus(focusInfo(), false, 1, false));
		idle();
		assertEquals(List.of("a disconnected"), events);
		
		// a's mute listener and interceptor were kept locally through the disconnect; on
		// reconnecting, DspManager registers its dispatchers with this new service, so the new
		// service's mute event reaches a.
		DspService newService = startService();
		bind();
		dsp.setMute(true);
		idle();
		assertEquals(List.of("a disconnected", "a connected", "a mute true"), events);
		// Only an interceptor dispatcher registered with the new service can return a's true here.
		a.answer = true;
		assertTrue(newService.dispatchAudioFocus(focusInfo(), false, 1, false));
	}
	
	@Test
	public void toneSettersHandEveryArgumentToTheService() {
		bind();
		// The stub logs each setter as name[args] under the tag DspService and returns 0, so the
		// log shows that every argument arrives unchanged and in order.
		assertEquals(0, dsp.setEQ(1, 2, 1000.0, 0.7, -3.5));
		assertEquals(0, dsp.setPEQFilter(3, 4, 80.0, 1.2, 6.0, true));
		assertEquals(0, dsp.setLoudness(0, 1, 100.0, 0.5, 8.0, 2.0));
		assertEquals(0, dsp.setDeemphasis(true));
		assertEquals(List.of("setEQ[1, 2, 1000.0, 0.7, -3.5]", "setPEQFilter[3, 4, 80.0, 1.2, 6.0, true]",
				"setLoudness[0, 1, 100.0, 0.5, 8.0, 2.0]", "setDeemphasis[true]"), serviceLog());
	}
	
	@Test
	public void outputChannelSettersHandEveryArgumentToTheService() {
		bind();
		assertEquals(0, dsp.setChannel(2, true));
		assertEquals(0, dsp.setChannelVolume(3, 0.8));
		assertEquals(0, dsp.setDelay(1, 120));
		assertEquals(0, dsp.setBalance(4, -0.5));
		assertEquals(0, dsp.setDspPhaseSwitch(5, false));
		// The same log check, for the per-channel setters.
		assertEquals(List.of("setChannel[2, true]", "setChannelVolume[3, 0.8]", "setDelay[1, 120]",
				"setBalance[4, -0.5]", "setDspPhaseSwitch[5, false]"), serviceLog());
	}
	
	@Test
	public void masterMuteIsReported() {
		bind();
		assertEquals(0, dsp.setMute(true));
		// isMute reads back the flag the stub stored on setMute.
		assertTrue(dsp.isMute());
		assertEquals(0, dsp.setMute(false));
		assertFalse(dsp.isMute());
	}
	
	@Test
	public void streamMuteIsReportedForThatStreamOnly() {
		bind();
		assertEquals(0, dsp.setStreamMute(DspManager.DSP_STREAM_MUSIC, true));
		// Only the MUSIC flag was set; the other streams keep the default false.
		assertTrue(dsp.isStreamMute(DspManager.DSP_STREAM_MUSIC));
		assertFalse(dsp.isStreamMute(DspManager.DSP_STREAM_NAVI));
		assertFalse(dsp.isStreamMute(DspManager.DSP_STREAM_RADIO));
		assertFalse(dsp.isStreamMute(DspManager.DSP_STREAM_AUX));
	}
	
	@Test
	public void streamVolumesComeBackAndMixerReachesTheService() {
		bind();
		// The stub accepts streams 0..3, NAVI to AUX. Each stream gets 0.1 * (stream + 1), for
		// example 0.30000000000000004 for stream 2; the exact check with delta 0 holds because
		// both sides compute the same double and the stub stores it unchanged.
		for (int stream = DspManager.DSP_STREAM_NAVI; stream <= DspManager.DSP_STREAM_AUX; stream++) {
			assertEquals(0, dsp.setStreamVolume(stream, 0.1 * (stream + 1)));
		}
		for (int stream = DspManager.DSP_STREAM_NAVI; stream <= DspManager.DSP_STREAM_AUX; stream++) {
			assertEquals(0.1 * (stream + 1), dsp.getStreamVolume(stream), 0);
		}
		assertEquals(0, dsp.setMixer(0.3, 0.7));
		// The four setStreamVolume calls fill log entries 0 to 3 and getStreamVolume logs nothing,
		// so setMixer is entry 4.
		assertEquals("setMixer[0.3, 0.7]", serviceLog().get(4));
	}
	
	@Test
	public void dspInitStateComesFromTheService() {
		bind();
		assertEquals(1, dsp.getDspInitState());
	}
	
	@Test
	public void changeListenersReceiveEventsOnTheMainLooperNewestFirst() {
		bind();
		for (Recorder recorder : new Recorder[] {a, b}) {
			assertTrue(dsp.registerOnMuteChangedListener(recorder));
			assertTrue(dsp.registerOnStreamChannelChangedListener(recorder));
			assertTrue(dsp.registerOnStreamVolumeChangedListener(recorder));
			assertTrue(dsp.registerOnStreamMuteChangedListener(recorder));
		}
		dsp.setMute(true);
		dsp.setStreamChannel(DspManager.DSP_STREAM_AUX);
		dsp.setStreamVolume(DspManager.DSP_STREAM_RADIO, 0.25);
		dsp.setStreamMute(DspManager.DSP_STREAM_NAVI, true);
		// Service events are posted to the main looper, so nothing has arrived before idle.
		assertEquals(List.of(), events);
		idle();
		// The stub fires only when a value changes; each of these differs from its default. Per
		// event b comes before a, in call order: AUX gives channel 3, RADIO gives stream 2, NAVI
		// gives stream 0.
		assertEquals(List.of("b mute true", "a mute true", "b channel 3", "a channel 3",
				"b volume 2 0.25", "a volume 2 0.25", "b streamMute 0 true", "a streamMute 0 true"), events);
	}
	
	@Test
	public void listenerRegistrationRules() {
		// While not bound ServiceProxy refuses the dispatcher, so the listener is not kept.
		assertFalse(dsp.registerOnMuteChangedListener(a));
		// a was never kept, so there is nothing to remove.
		assertFalse(dsp.unregisterOnMuteChangedListener(a));
		assertFalse(dsp.registerOnMuteChangedListener(null));
		bind();
		assertTrue(dsp.registerOnMuteChangedListener(a));
		// Registering a again still returns true, but a receives each event only once.
		assertTrue(dsp.registerOnMuteChangedListener(a));
		assertTrue(dsp.registerOnMuteChangedListener(b));
		// One dispatcher at the service, each local listener kept once.
		dsp.setMute(true);
		idle();
		assertEquals(List.of("b mute true", "a mute true"), events);
		assertTrue(dsp.unregisterOnMuteChangedListener(a));
		assertTrue(dsp.unregisterOnMuteChangedListener(b));
		// Both are gone after the two removals, so a third removal fails.
		assertFalse(dsp.unregisterOnMuteChangedListener(b));
		// The last removal unregistered the dispatcher, so the service takes it again.
		assertTrue(dsp.registerOnMuteChangedListener(a));
		// A listener dropped while an event is delivered still gets it, and none gets it twice.
		assertTrue(dsp.registerOnMuteChangedListener(b));
		// b, the newest, runs first and removes a in the middle of delivery.
		b.whenCalled = () -> dsp.unregisterOnMuteChangedListener(a);
		events.clear();
		dsp.setMute(false);
		idle();
		assertEquals(List.of("b mute false", "a mute false"), events);
	}
	
	@Test
	public void focusInterceptorsAreAskedNewestFirstUntilOneIntercepts() throws RemoteException {
		bind();
		// No interceptors are registered yet, so the stub returns false.
		assertFalse(service.dispatchAudioFocus(focusInfo(), false, 1, false));
		assertTrue(dsp.registerAudioPolicyFocusInterceptor(a));
		assertTrue(dsp.registerAudioPolicyFocusInterceptor(b));
		assertFalse(service.dispatchAudioFocus(focusInfo(), false, 1, false));
		// Both interceptors answer false (the default), so both are asked, b first, and the result
		// is false.
		assertEquals(List.of("b grant client 1", "a grant client 1"), events);
		events.clear();
		a.answer = true;
		b.answer = true;
		// A loss with wasNotified true: b answers true first, so a is never asked.
		assertTrue(service.dispatchAudioFocus(focusInfo(), true, 0, true));
		assertEquals(List.of("b loss client true"), events);
		assertTrue(dsp.unregisterAudioPolicyFocusInterceptor(b));
		assertFalse(dsp.unregisterAudioPolicyFocusInterceptor(b));
		// Interceptors dropped during the walk are still asked this once.
		assertTrue(dsp.registerAudioPolicyFocusInterceptor(b));
		b.answer = false;
		b.whenCalled = () -> {
			dsp.unregisterAudioPolicyFocusInterceptor(a);
			dsp.unregisterAudioPolicyFocusInterceptor(b);
		};
		events.clear();
		// b removes a and itself, then answers false, so a is still asked; a.answer is still true
		// from above, so the result is true.
		assertTrue(service.dispatchAudioFocus(focusInfo(), false, 1, false));
		assertEquals(List.of("b grant client 1", "a grant client 1"), events);
	}
	
	@Test
	public void notConnectedEveryCallGivesItsFailureValue() {
		// Unbound, every call falls to the proxy: -1 for int and double results, false for boolean
		// ones.
		assertEquals(-1, dsp.setEQ(0, 0, 0, 0, 0));
		assertEquals(-1, dsp.setPEQFilter(0, 0, 0, 0, 0, true));
		assertEquals(-1, dsp.setChannel(0, true));
		assertEquals(-1, dsp.setMute(true));
		assertFalse(dsp.isMute());
		assertEquals(-1, dsp.setStreamMute(0, true));
		assertFalse(dsp.isStreamMute(0));
		assertEquals(-1, dsp.setDelay(0, 0));
		assertEquals(-1, dsp.setLoudness(0, 0, 0, 0, 0, 0));
		assertEquals(-1, dsp.setMixer(0, 0));
		assertEquals(-1, dsp.setChannelVolume(0, 0));
		assertEquals(-1, dsp.setStreamVolume(0, 0));
		assertEquals(-1.0, dsp.getStreamVolume(0), 0);
		assertEquals(-1, dsp.setBalance(0, 0));
		assertEquals(-1, dsp.setStreamChannel(0));
		assertEquals(-1, dsp.getStreamChannel());
		assertEquals(-1, dsp.setDspPhaseSwitch(0, true));
		assertEquals(-1, dsp.getDspInitState());
		assertEquals(-1, dsp.setDeemphasis(true));
		assertFalse(dsp.registerOnMuteChangedListener(a));
		assertFalse(dsp.registerOnStreamChannelChangedListener(a));
		assertFalse(dsp.registerOnStreamVolumeChangedListener(a));
		assertFalse(dsp.registerOnStreamMuteChangedListener(a));
		assertFalse(dsp.registerAudioPolicyFocusInterceptor(a));
	}
	
	/**
	 * Called again within a test, this remaps the component to the new service's binder, so the
	 * next bind reaches the new service.
	 */
	private DspService startService() {
		DspService service = Robolectric.setupService(DspService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(COMPONENT, service.onBind(null));
		return service;
	}
	
	private void bind() {
		// The connection is delivered on the main looper, so the idle is needed before the service
		// can be used.
		dsp.bindService(app);
		idle();
	}
	
	/** Android reports the service gone. */
	private void disconnect() {
		// Calls each bound connection's onServiceDisconnected directly, as Android does when a
		// bound service goes away.
		for (android.content.ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			connection.onServiceDisconnected(COMPONENT);
		}
	}
	
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private static List<String> serviceLog() {
		return ShadowLog.getLogsForTag("DspService").stream().map(log -> log.msg).collect(Collectors.toList());
	}
	
	private static AudioFocusInfo focusInfo() {
		// The tests read only the client id "client", which the Recorder callbacks print.
		return new AudioFocusInfo(new AudioAttributes.Builder().build(), 1000, "client", "com.example", 1, 0, 0, 35);
	}
	
	/**
	 * Appends "name event args" to events for every callback. answer is what both focus callbacks
	 * return (false by default), and whenCalled lets a test act from inside onMuteChanged and
	 * onAudioFocusGrant.
	 */
	private class Recorder implements DspManager.ServiceConnection, DspManager.OnMuteChangedListener,
			DspManager.OnStreamChannelChangedListener, DspManager.OnStreamVolumeChangedListener,
			DspManager.OnStreamMuteChangedListener, DspManager.AudioPolicyFocusInterceptor {
		private final String name;
		private boolean answer;
		private Runnable whenCalled = () -> {};
		
		Recorder(String name) {
			this.name = name;
		}
		
		@Override
		public void onServiceConnected() {
			events.add(name + " connected");
		}
		
		@Override
		public void onServiceDisconnected() {
			events.add(name + " disconnected");
		}
		
		@Override
		public void onMuteChanged(boolean mute) {
			events.add(name + " mute " + mute);
			whenCalled.run();
		}
		
		@Override
		public void onStreamChannelChanged(int channel) {
			events.add(name + " channel " + channel);
		}
		
		@Override
		public void onStreamVolumeChanged(int stream, double volume) {
			events.add(name + " volume " + stream + " " + volume);
		}
		
		@Override
		public void onStreamMuteChanged(int stream, boolean mute) {
			events.add(name + " streamMute " + stream + " " + mute);
		}
		
		@Override
		public boolean onAudioFocusGrant(AudioFocusInfo audioFocusInfo, int requestResult) {
			events.add(name + " grant " + audioFocusInfo.getClientId() + " " + requestResult);
			whenCalled.run();
			return answer;
		}
		
		@Override
		public boolean onAudioFocusLoss(AudioFocusInfo audioFocusInfo, boolean wasNotified) {
			events.add(name + " loss " + audioFocusInfo.getClientId() + " " + wasNotified);
			return answer;
		}
	}
}
