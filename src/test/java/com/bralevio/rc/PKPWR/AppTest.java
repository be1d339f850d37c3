package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListAdapter;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Instant;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import org.w3c.dom.Element;

import stub.host.Phone;

/** Base of the job tests: the app on the Phone host against the stub server started in-process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Phone phone;

	@Before
	public void startPhone() throws Exception {
		phone = new Phone();
	}

	@After
	public void stopPhone() {
		phone.shutDown();
	}

	/** Opens the app from the launcher. */
	protected Activity launch() {
		return phone.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	/** Opens the app and registers through its wizard; returns the main screen showing the first station. */
	protected MainActivity register(String email) {
		launch();
		WizardActivity wizard = phone.awaitFront(WizardActivity.class, 5000);
		assertNotNull("registration screen", wizard);
		((EditText) wizard.findViewById(R.id.email)).setText(email);
		wizard.findViewById(R.id.go).performClick();
		MainActivity main = phone.awaitFront(MainActivity.class, 10000);
		assertNotNull("main screen", main);
		assertTrue("first station shown", phone.await(() -> Engine.theEngine().database().station(currentStationId()) != null, 10000));
		return main;
	}

	protected int currentStationId() {
		User user = Engine.theEngine().user();
		return user.stationIds()[user.currentStationIndex()];
	}

	/** True once the server has logged a request whose log line starts with the text. */
	protected boolean awaitRequest(String start, long timeoutMillis) {
		return phone.await(() -> phone.server.requests().stream().anyMatch(r -> r.startsWith(start)), timeoutMillis);
	}

	/** Opens the context menu of the view, as a long press does, and chooses the item with the text. */
	protected void chooseFromContextMenu(Activity activity, View view, String text) {
		activity.openContextMenu(view);
		phone.pump(50);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("context menu shown", menu);
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); ++i)
			if (items.getItem(i).toString().equals(text)) {
				menu.getListView().performItemClick(null, i, i);
				phone.pump(50);
				return;
			}
		throw new AssertionError("no menu item " + text);
	}

	/**
	 * Makes the stub server's detection slots an hour long and sets its clock to the start of the slot in which
	 * station 1's newest detection is song 1 (before it: song 3, ad 101, song 2); one more hour brings song 2.
	 */
	protected long holdClockAtSong1() {
		Element clock = (Element) phone.server.catalogue().getElementsByTagName("Clock").item(0);
		clock.setAttribute("seconds", "3600");
		long since = Instant.now().getEpochSecond() - Instant.parse(clock.getAttribute("epoch")).getEpochSecond();
		long offset = -Math.floorMod(since - 3 * 3600, 4 * 3600);
		phone.server.setClockOffsetSeconds(offset);
		return offset;
	}

	/** Selects the newest cover in the main screen's gallery whose title reads so, as a swipe to it does. */
	protected void selectCover(MainActivity main, String title) {
		Gallery gallery = (Gallery) main.findViewById(R.id.gallery);
		assertTrue("detections shown", phone.await(() -> gallery.getCount() > 1, 10000));
		for (int i = gallery.getCount() - 1; i >= 0; --i) {
			gallery.setSelection(i);
			phone.pump(100);
			if (((TextView) main.findViewById(R.id.title)).getText().toString().equals(title))
				return;
		}
		throw new AssertionError("no cover " + title);
	}

	/** Taps the selected cover in the main screen's gallery and chooses the item with the text from its menu. */
	protected void chooseFromDetectionMenu(MainActivity main, String text) {
		Gallery gallery = (Gallery) main.findViewById(R.id.gallery);
		View cover = gallery.getSelectedView();
		float x = (cover.getLeft() + cover.getRight()) / 2f, y = (cover.getTop() + cover.getBottom()) / 2f;
		long now = SystemClock.uptimeMillis();
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		phone.pump(50);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("detection menu shown", menu != null && menu.isShowing());
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); ++i)
			if (((TextView) items.getAdapter().getView(i, null, items)).getText().toString().equals(text)) {
				items.performItemClick(null, i, i);
				phone.pump(50);
				return;
			}
		throw new AssertionError("no detection menu item " + text);
	}

	/** Puts the device on a connected network of the type (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE). */
	protected static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	protected static void wifi() {
		network(ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * Waits until the server has had no request for the given time (at most 10 s): the app drops
	 * its low-priority posts, such as the streaming events, while 8 of them are under way.
	 */
	protected void quiet(long millis) {
		int[] count = { -1 };
		long[] since = { 0 };
		phone.await(() -> {
			if (phone.server.requests().size() != count[0]) {
				count[0] = phone.server.requests().size();
				since[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - since[0] >= millis;
		}, 10000);
	}

	/** Taps the row of the list screen. */
	protected void tap(ListActivity list, int position) {
		phone.pump(50);
		shadowOf(list.getListView()).performItemClick(position);
		phone.pump(50);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
