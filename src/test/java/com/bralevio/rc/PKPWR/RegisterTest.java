/*
 * Checks the registration wizard. A valid email registers a user whose id, GUID and email survive
 * a relaunch, and the main screen then shows the first station's caption and a welcome popup. An
 * invalid email, a missing network and a refused address each give their own message. A server
 * that never answers ends, after the wait, in the failure text with the inputs enabled again.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Registration through the wizard. */
public class RegisterTest extends AppTest {
	@Test
	public void registerSavesUserAndShowsFirstStationAndWelcome() {
		MainActivity main = register("listener@example.com");
		User user = Engine.theEngine().user();
		// The id must parse as a positive integer and the GUID must not be empty, the same rule
		// the user applies to a registration answer.
		assertTrue(Integer.parseInt(user.id()) > 0);
		assertFalse(user.guid().isEmpty());
		assertEquals("listener@example.com", user.email());
		assertTrue(user.nStationIds() > 0);
		assertTrue(awaitRequest("GetStations Mode=1", 0));
		String first = Engine.theEngine().database().station(currentStationId()).displayName();
		assertTrue(phone.await(() -> first.equals(((TextView) main.findViewById(R.id.caption)).getText().toString()), 5000));
		assertNotNull("welcome popup", ShadowAlertDialog.getLatestAlertDialog());
		// The popup's message is the welcome text that the database took from the server's
		// answers.
		assertEquals(Engine.theEngine().database().welcomePopupText(),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		phone.closeApp();
		launch();
		assertEquals("saved", "listener@example.com", Engine.theEngine().user().email());
		assertEquals(user.id(), Engine.theEngine().user().id());
	}

	@Test
	public void registrationErrors() {
		launch();
		WizardActivity wizard = phone.awaitFront(WizardActivity.class, 5000);
		EditText email = (EditText) wizard.findViewById(R.id.email);

		email.setText("not an email");
		wizard.findViewById(R.id.go).performClick();
		assertEquals(Localization.getString("LABEL_DETAILS_VALID_EMAIL"), ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is kept so it can be put back after the offline step.
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the wizard answers at once with a connection failure toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		email.setText("offline@example.com");
		wizard.findViewById(R.id.go).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to connect"));
		shadowOf(cm).setActiveNetworkInfo(network);

		email.setText("refused@example.com");
		wizard.findViewById(R.id.go).performClick();
		TextView status = (TextView) wizard.findViewById(R.id.status);
		// The server's refusal text lands in the status line, and the email field and Go stay
		// disabled afterwards.
		assertTrue(phone.await(() -> status.getText().toString().equals("This email address is not accepted."), 5000));
		assertFalse(email.isEnabled());
		assertFalse(wizard.findViewById(R.id.go).isEnabled());
	}

	@Test
	public void noAnswerIn60SecondsGivesFailureTextAndInputsBack() {
		launch();
		WizardActivity wizard = phone.awaitFront(WizardActivity.class, 5000);
		// With the stub server stopped, the request gets no answer; the 70000 ms wait allows for
		// the sixty seconds in the test's name plus a margin.
		phone.server.stop();
		((EditText) wizard.findViewById(R.id.email)).setText("late@example.com");
		wizard.findViewById(R.id.go).performClick();
		// Go is disabled while the request is outstanding, and re-enabled only once the failure
		// text appears.
		assertFalse(wizard.findViewById(R.id.go).isEnabled());
		TextView status = (TextView) wizard.findViewById(R.id.status);
		assertTrue(phone.await(() -> status.getText().toString().equals(Localization.getString("ANDROID_FAILED_REGISTRATION")), 70000));
		assertTrue(wizard.findViewById(R.id.email).isEnabled());
		assertTrue(wizard.findViewById(R.id.go).isEnabled());
	}
}
