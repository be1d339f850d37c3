/*
 * Compares on-screen texts with the strings in the app's raw localization XML files for a device
 * locale. table parses src/main/res/raw/localization plus a suffix from the working directory and
 * maps each String element's id attribute to its text. The first test sets each locale's
 * qualifiers, launches to the wizard, checks its texts and closes the app before the next locale;
 * the second runs under German qualifiers through registration, the More menu and About.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The texts follow the device language. */
public class LanguageTest extends AppTest {
	private static Map<String, String> table(String name) throws Exception {
		NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/res/raw/localization" + name + ".xml")).getElementsByTagName("String");
		Map<String, String> table = new HashMap<String, String>();
		for (int i = 0; i < strings.getLength(); ++i)
			table.put(((Element) strings.item(i)).getAttribute("id"), strings.item(i).getTextContent());
		return table;
	}

	@Test
	public void registrationScreenInEachLanguageElseEnglish() throws Exception {
		// Each pair is a resource qualifier and the table suffix expected for it; sv-rSE expects
		// the English table, and both in-rID and id-rID expect the same idid table.
		String[][] languages = { { "de-rDE", "dede" }, { "es-rES", "eses" }, { "fr-rCA", "frfr" }, { "id-rID", "idid" },
				{ "in-rID", "idid" }, { "it-rIT", "itit" }, { "ja-rJP", "jpjp" }, { "nl-rNL", "nlnl" }, { "pt-rBR", "ptbr" },
				{ "th-rTH", "thth" }, { "tr-rTR", "trtr" }, { "sv-rSE", "enus" }, { "en-rUS", "enus" } };
		for (String[] language : languages) {
			RuntimeEnvironment.setQualifiers(language[0]);
			launch();
			WizardActivity wizard = phone.awaitFront(WizardActivity.class, 5000);
			assertNotNull(language[0], wizard);
			Map<String, String> table = table(language[1]);
			// The welcome label is expected to be two table strings joined by a blank line.
			assertEquals(language[0], table.get("LABEL_WELCOME") + "\n\n" + table.get("ANDROID_ENTER_EMAIL"),
					((TextView) wizard.findViewById(R.id.welcome)).getText().toString());
			assertEquals(language[0], table.get("ANDROID_START"), ((Button) wizard.findViewById(R.id.go)).getText().toString());
			phone.closeApp();
		}
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void mainScreenMenuAndAboutInGerman() throws Exception {
		Map<String, String> table = table("dede");
		MainActivity main = register("sprache@example.com");
		assertEquals(table.get("BUTTON_PLAY"), ((Button) main.findViewById(R.id.play)).getText().toString());
		assertEquals(table.get("ANDROID_MORE"), ((Button) main.findViewById(R.id.more)).getText().toString());
		chooseFromContextMenu(main, main.findViewById(R.id.more), table.get("MENU_ABOUT"));
		AboutActivity about = phone.awaitFront(AboutActivity.class, 2000);
		assertNotNull("about screen", about);
		assertEquals(table.get("PRODUCT_SLOGAN"), ((TextView) about.findViewById(R.id.slogan)).getText().toString());
	}
}
