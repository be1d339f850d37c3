/*
 * Tests the Share item of the More context menu against the stub server's Social feature. The
 * helpers edit that feature in the server's catalogue before a user registers, and each test then
 * checks the toast, the browser page, the stored texts or the menu. With Status 1 the browser
 * opens after the toast, with 0 only the toast shows, and with -1 the item is gone.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** More > the social item. */
public class SocialTest extends AppTest {
	@Test
	public void socialShowsMessageAndOpensSocialPageWithClientIds() {
		MainActivity main = register("social@example.com");
		User user = Engine.theEngine().user();
		// Registration returns before the features arrive, so the menu is used only once
		// socialAllowed reads 1.
		assertTrue("social feature arrived", phone.await(() -> user.socialAllowed() == 1, 5000));
		chooseFromContextMenu(main, main.findViewById(R.id.more), "Share");
		assertEquals("Tell your friends what you hear.", ShadowToast.getTextOfLatestToast());
		BrowserActivity browser = phone.awaitFront(BrowserActivity.class, 2000);
		assertNotNull("browser", browser);
		// The expected page is on the stub server's own address, with the user's id and guid as
		// query parameters.
		assertEquals("http://127.0.0.1:" + phone.server.port() + "/web/social?clientid=" + user.id() + "&clientguid=" + user.guid(),
				browser.getIntent().getStringExtra("Url"));
	}

	private void socialStatus(String status) {
		social("Status", status);
	}

	/**
	 * Sets the text of the first field element under every Feature named Social in the stub
	 * server's catalogue. Later answers carry the new text, so this must run before register for
	 * the first user to see it.
	 */
	private void social(String field, String text) {
		NodeList features = phone.server.catalogue().getElementsByTagName("Feature");
		for (int i = 0; i < features.getLength(); ++i)
			if (((Element) features.item(i)).getAttribute("name").equals("Social"))
				((Element) features.item(i)).getElementsByTagName(field).item(0).setTextContent(text);
	}

	@Test
	public void socialTextsWithAmpersandsAndBracketsKeepTheStoredUser() {
		social("MessageOnUse", "Tell friends & family <now>");
		social("URL", "http://{HOST}/web/social?a=1&b=2");
		register("amp@example.com");
		assertTrue(phone.await(() -> Engine.theEngine().user().socialMessage().startsWith("Tell friends"), 5000));
		// Closing and relaunching makes the app read the user back from storage, so the last check
		// shows that the ampersand and brackets survived being stored.
		phone.closeApp();
		launch();
		assertNotNull("stored user: main screen", phone.awaitFront(MainActivity.class, 5000));
		assertEquals("Tell friends & family <now>", Engine.theEngine().user().socialMessage());
	}

	@Test
	public void socialNotAllowedShowsMessageOnlyAndOffHidesTheItem() {
		socialStatus("0");
		MainActivity main = register("nosocial@example.com");
		assertTrue(phone.await(() -> Engine.theEngine().user().socialAllowed() == 0, 5000));
		chooseFromContextMenu(main, main.findViewById(R.id.more), "Share");
		assertEquals("Tell your friends what you hear.", ShadowToast.getTextOfLatestToast());
		// A short run gives a browser time to come up if one had been started; the front must
		// still be the main screen.
		phone.pump(300);
		assertEquals("no browser", main, phone.front());

		phone.closeApp();
		socialStatus("-1");
		MainActivity again = (MainActivity) launch();
		assertTrue(phone.await(() -> Engine.theEngine().user().socialAllowed() == -1, 5000));
		again.openContextMenu(again.findViewById(R.id.more));
		phone.pump(50);
		ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		for (int i = 0; i < items.getCount(); ++i)
			assertNotEquals("Share", items.getItem(i).toString());
	}
}
