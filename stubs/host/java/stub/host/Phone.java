package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.bralevio.rc.PKPWR.StreamingService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;

import stub.server.StubServer;

/**
 * Stand-in for the phone around the app, under Robolectric: Robolectric records startService and
 * startActivity but creates neither, so this creates StreamingService and each activity the app
 * asks for, keeps them in a back stack with their lifecycles, and hands results back to the
 * activity that asked (a singleTop activity in front gets a new intent through onNewIntent). It
 * runs the main looper against real time so that the app's threads, timers and delayed posts go
 * on as on a device. It also starts the stub content server and points the
 * app at it (system property rc.server.url).
 */
public class Phone {
	private static class Entry {
		ActivityController<? extends Activity> controller;
		Activity requester;
		Intent intent;
		int requestCode;
	}

	public final StubServer server;
	private final List<Entry> _stack = new ArrayList<Entry>();
	private ServiceController<StreamingService> _service = null;
	private int _startId = 0;
	private long _clock = System.currentTimeMillis();
	private final AtomicLong _pcmBytes = new AtomicLong();
	private final ShadowAudioTrack.OnAudioDataWrittenListener _audioListener = (track, data, format) -> {
		_pcmBytes.addAndGet(data.length);
		long bytesPerSecond = (long) format.getSampleRate() * format.getChannelCount() * 2;
		try { Thread.sleep(data.length * 1000L / bytesPerSecond); } catch (InterruptedException e) { }
	};

	public Phone() throws Exception {
		server = new StubServer(new File("stubs/server/catalogue.xml"), 0);
		server.start();
		System.setProperty("rc.server.url", server.url());
		// A device's AudioTrack blocks while its buffer plays; Robolectric's returns at once, so
		// the writes are paced to real time here.
		ShadowAudioTrack.addAudioDataListener(_audioListener);
	}

	/** PCM bytes the app has written to its AudioTrack so far. */
	public long pcmBytes() {
		return _pcmBytes.get();
	}

	/** Starts an activity as the launcher (or a widget) would, and runs the phone a moment. */
	public Activity launch(Intent intent) {
		if (!toSingleTop(intent))
			push(intent, null, -1);
		pump(300);
		return front();
	}

	public Activity front() {
		return _stack.isEmpty() ? null : _stack.get(_stack.size() - 1).controller.get();
	}

	public StreamingService service() {
		return _service == null ? null : _service.get();
	}

	/** Runs the phone for the given real time. */
	public void pump(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			step();
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the phone until the condition holds; false if it did not within the time. */
	public boolean await(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			step();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
	}

	/** Waits until an activity of that class is in front, and returns it. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T awaitFront(Class<T> cls, long timeoutMillis) {
		await(() -> cls.isInstance(front()), timeoutMillis);
		return cls.isInstance(front()) ? (T) front() : null;
	}

	/** The Back key on the activity in front. */
	public void back() {
		front().onBackPressed();
		step();
	}

	/** Closes every activity and the service, as when the app's process ends. */
	public void closeApp() {
		for (int i = _stack.size() - 1; i >= 0; --i) {
			try { _stack.get(i).controller.pause().stop().destroy(); } catch (Exception e) { }
		}
		_stack.clear();
		if (_service != null)
			try { _service.destroy(); } catch (Exception e) { }
		_service = null;
	}

	/** Closes the app and stops the server. */
	public void shutDown() {
		closeApp();
		ShadowAudioTrack.removeAudioDataListener(_audioListener);
		server.stop();
	}

	private void step() {
		Looper looper = Looper.getMainLooper();
		long now = System.currentTimeMillis();
		shadowOf(looper).idleFor(Duration.ofMillis(Math.max(0, now - _clock)));
		_clock = now;
		Application app = RuntimeEnvironment.getApplication();

		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (_service == null)
				_service = Robolectric.buildService(StreamingService.class, started).create();
			_service.withIntent(started).startCommand(0, ++_startId);
		}

		boolean topGone = false;
		for (int i = _stack.size() - 1; i >= 0; --i) {
			Entry entry = _stack.get(i);
			Activity activity = entry.controller.get();
			if (!activity.isFinishing())
				continue;
			boolean wasTop = i == _stack.size() - 1;
			_stack.remove(i);
			entry.controller.pause().stop().destroy();
			if (entry.requester != null && entry.requestCode >= 0 && !entry.requester.isFinishing()) {
				ShadowActivity shadow = shadowOf(activity);
				shadowOf(entry.requester).receiveResult(entry.intent, shadow.getResultCode(), shadow.getResultIntent());
			}
			topGone |= wasTop;
		}
		if (topGone && !_stack.isEmpty())
			_stack.get(_stack.size() - 1).controller.restart().resume();

		ShadowActivity.IntentForResult next;
		while (!_stack.isEmpty() && (next = shadowOf(front()).getNextStartedActivityForResult()) != null) {
			if (next.intent.getComponent() == null || !next.intent.getComponent().getPackageName().equals(app.getPackageName()))
				continue;
			if (toSingleTop(next.intent))
				continue;
			Entry top = _stack.get(_stack.size() - 1);
			top.controller.pause().stop();
			push(next.intent, top.controller.get(), next.requestCode);
		}
	}

	/** A singleTop activity already in front gets the intent through onNewIntent, as on a device. */
	private boolean toSingleTop(Intent intent) {
		Activity top = front();
		try {
			if (top == null || !top.getClass().getName().equals(intent.getComponent().getClassName())
					|| top.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode != ActivityInfo.LAUNCH_SINGLE_TOP)
				return false;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		_stack.get(_stack.size() - 1).controller.pause().newIntent(intent).resume();
		return true;
	}

	@SuppressWarnings("unchecked")
	private void push(Intent intent, Activity requester, int requestCode) {
		Entry entry = new Entry();
		entry.intent = intent;
		entry.requester = requester;
		entry.requestCode = requestCode;
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			entry.controller = Robolectric.buildActivity(cls, intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		_stack.add(entry);
		entry.controller.setup();
	}
}
