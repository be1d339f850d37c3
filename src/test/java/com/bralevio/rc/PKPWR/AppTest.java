package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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
}
