package com.bralevio.rc.PKPWR;

import static org.junit.Assert.*;

import org.junit.Test;

/** The XML reader every server answer and stored file goes through. */
public class XmlTest {
	private static final String DOC = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<Response type=\"x\">\n <Stations order=\"sorted\">"
			+ "<Station id=\"7\"><Name>One</Name></Station>"
			+ "<Station id=\"8\"><Name>Two</Name></Station>"
			+ "<Station id=\"-9\" playable=\"\"/></Stations>"
			+ "<G><X>first</X></G><G><Y>second</Y></G>\n</Response>";

	@Test public void pathsWithIndexAndCounts() {
		XML x = new XML(DOC);
		assertTrue(x.isValid());
		assertEquals(0, x.getNode("Response"));
		assertEquals(3, x.countNodes("Response/Stations/Station"));
		assertEquals(-1, x.countNodes("Response/Nothing"));
		int second = x.getNode("Response/Stations/Station", 1);
		assertEquals(8, x.getAttributeInt(second, "id"));
		assertEquals("Two", x.getText(x.getNode(second, "Name")));
		assertEquals(-1, x.getNode("Response/Stations/Station", 3));
		assertEquals(-1, x.getNode("Response/Stations/Station", -1));
		// leading and trailing '/' are ignored; a relative path starts below its base
		int stations = x.getNode("/Response/Stations/");
		assertEquals(x.getNode("Response/Stations/Station", 2), x.getNode(stations, "Station", 2));
		assertEquals(-1, x.getNode("Other/Stations"));
		assertEquals(-1, x.getNode(-1, "Station"));
		// intermediate steps follow only the first matching child
		assertEquals("first", x.getText(x.getNode("Response/G/X")));
		assertEquals(-1, x.getNode("Response/G/Y"));
		assertEquals(-1, x.getNode("a/b/c/d/e/f/g/h"));
		int[] list = {-5, -5, -5, -5};
		x.getNodes(stations, "Station", 4, list);
		assertEquals(x.getNode(stations, "Station", 0), list[0]);
		assertEquals(x.getNode(stations, "Station", 2), list[2]);
		assertEquals(-5, list[3]);
	}

	@Test public void attributes() {
		XML x = new XML("<R a=\"1\" b=\"x &amp; y &lt;&#65;\" c=\"two words\"><S d=\"-42\"/></R>");
		assertTrue(x.isValid());
		assertEquals("x & y <&#65;", x.getAttributeText(0, "b"));
		assertEquals("two words", x.getAttributeText(0, "c"));
		assertNull(x.getAttributeText(0, "z"));
		assertNull(x.getAttributeText(0, ""));
		assertEquals(-42, x.getAttributeInt(x.getNode("R/S"), "d"));
		assertEquals(0, x.getAttributeInt(0, "z"));
		XML d = new XML(DOC);
		assertEquals("", d.getAttributeText(d.getNode("Response/Stations/Station", 2), "playable"));
		assertFalse(new XML("<R a=\"1\" b=\"2\" c=\"3\" d=\"4\" e=\"5\"/>").isValid());
	}

	@Test public void entitiesInText() {
		XML x = new XML("<R><T>&lt;a&gt; &amp; &quot;q&quot; &apos;s&apos;</T><N>&#65;&#169;&#300;</N>"
				+ "<H>a&#x9;b&#xA;c&#xD;</H><U>R&B &foo; x</U><E>AT&T</E><Z></Z></R>");
		assertTrue(x.isValid());
		assertEquals("<a> & \"q\" 's'", x.getText(x.getNode("R/T")));
		assertEquals("A\u00a9?", x.getText(x.getNode("R/N")));
		assertEquals("a\tb\nc\r", x.getText(x.getNode("R/H")));
		assertEquals("R&B &foo; x", x.getText(x.getNode("R/U")));
		// a '&' within three chars of the end empties the whole text
		assertEquals("", x.getText(x.getNode("R/E")));
		assertEquals("", x.getText(x.getNode("R/Z")));
		assertNull(x.getText(-1));
		assertNull(x.getText(99));
	}

	@Test public void intsAndBooleans() {
		XML x = new XML("<R><a>-12</a><b>1-2</b><c> 42 </c><d>123456789012</d><e></e>"
				+ "<t1>+</t1><t3>YeS</t3><f1> yes</f1><f2>1</f2></R>");
		assertEquals(-12, x.getInt(x.getNode("R/a")));
		assertEquals(12, x.getInt(x.getNode("R/b")));
		assertEquals(42, x.getInt(x.getNode("R/c")));
		assertEquals(0, x.getInt(x.getNode("R/d")));
		assertEquals(0, x.getInt(x.getNode("R/e")));
		assertEquals(0, x.getInt(-1));
		for (String t : new String[] {"t1", "t3"})
			assertTrue(t, x.getBoolean(x.getNode("R/" + t)));
		for (String f : new String[] {"f1", "f2"})
			assertFalse(f, x.getBoolean(x.getNode("R/" + f)));
		assertFalse(x.getBoolean(-1));
	}

	@Test public void invalidInput() {
		String[] bad = {
			"<a></a>", "<Root><Child></Root>",
			"<Root><Child></Child>", "<Root a = \"1\"></Root>", "<Root a='1'></Root>",
			"<Root>x<B>y</B>z</Root>", "<Root><!-- c --></Root>", "<Root a=\"x\"y\"></Root>",
			"<Root a=\"x>y\"></Root>"
		};
		for (String s : bad) {
			XML x = new XML(s);
			assertFalse(s, x.isValid());
			assertEquals(s, -1, x.getNode("Root"));
			assertNull(s, x.getText(0));
		}
		assertTrue(new XML("<Root>\n <B>y</B>\n</Root>\n").isValid());
	}

	@Test public void formatAsXMLRoundTrip() {
		String s = "<a href='x'>R&B \"hi\" AT&T\ttab\r\nend\u0001";
		String f = XML.formatAsXML(s);
		assertFalse(f.contains("<") || f.contains("'") || f.contains("\""));
		XML x = new XML("<Root a=\"" + f + "\"><T>" + f + "</T></Root>");
		assertTrue(x.isValid());
		assertEquals(s.replace('\u0001', '.'), x.getText(x.getNode("Root/T")));
		assertEquals(s.replace('\u0001', '.'), x.getAttributeText(0, "a"));
		assertEquals("", XML.formatAsXML(null));
	}
}
