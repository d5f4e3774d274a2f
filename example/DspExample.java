/*
 * Example: an app drives the DSP service through DspManager. Robolectric plays the host here: it
 * answers a bind to the service's component with the binder of the stand-in stubs/ DspService.
 * Run it with: mvn -B test -Dtest=DspExample
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.dordelio.dsp.DspManager;
import com.dordelio.service.dsp.DspService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric answers a later bind to this component with the stub service's binder, so
 * DspManager's bindService below reaches the in-memory service rather than failing to resolve.
 */
@RunWith(RobolectricTestRunner.class)
public class DspExample {
	
	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.dordelio.service.dsp", "com.dordelio.service.dsp.DspService"),
				Robolectric.setupService(DspService.class).onBind(null));
		
		DspManager dsp = DspManager.getInstance();
		dsp.registerServiceConnection(new DspManager.ServiceConnection() {
			
			@Override
			public void onServiceConnected() {
				System.out.println("service connected");
			}
			
			@Override
			public void onServiceDisconnected() {
				System.out.println("service disconnected");
			}
		});
		// bindService only starts the bind; Robolectric delivers onServiceConnected on the main
		// looper, so idle() has to run before the calls below can reach the service.
		dsp.bindService(app);
		idle();
		
		// Listeners are registered after the connection because, as DspManagerTest shows,
		// registration returns false while nothing is bound.
		dsp.registerOnStreamVolumeChangedListener((stream, volume) -> System.out.println("event: stream " + stream + " volume " + volume));
		dsp.registerOnMuteChangedListener(mute -> System.out.println("event: mute " + mute));
		System.out.println("setStreamVolume(MUSIC, 0.6) = " + dsp.setStreamVolume(DspManager.DSP_STREAM_MUSIC, 0.6));
		System.out.println("setStreamVolume(NAVI, 0.3) = " + dsp.setStreamVolume(DspManager.DSP_STREAM_NAVI, 0.3));
		System.out.println("getStreamVolume(MUSIC) = " + dsp.getStreamVolume(DspManager.DSP_STREAM_MUSIC));
		System.out.println("getStreamVolume(NAVI) = " + dsp.getStreamVolume(DspManager.DSP_STREAM_NAVI));
		System.out.println("setMute(true) = " + dsp.setMute(true));
		System.out.println("isMute() = " + dsp.isMute());
		// Change events are posted to the main looper, so the "event:" lines print only at this
		// idle, after every return value above.
		idle();
	}
	
	/**
	 * Runs every task queued on the main looper until it is empty.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
