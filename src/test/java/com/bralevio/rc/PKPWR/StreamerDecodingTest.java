/*
 * Calls Streamer's private decoding helpers by reflection, on a Streamer built over a Robolectric
 * StreamingService. Covered are the MP3 and AAC frame-sync searches, the stereo-to-mono mix with
 * its channel configuration, and the MMS reader thread that unwraps $H header, $D data and $E end
 * packets. The packet and le helpers assemble a byte stream in the form the reader expects. The
 * MMS test checks a stream cut mid-packet and then resumed from the saved offset, and a stream
 * whose first byte is not '$'.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.*;

import android.media.AudioFormat;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Streamer's frame sync search, mono mix and MMS ($H/$D/$E) parsing; private, reached by reflection. */
@RunWith(RobolectricTestRunner.class)
public class StreamerDecodingTest {
	private Streamer streamer;

	@Before public void setUp() {
		streamer = new Streamer(Robolectric.buildService(StreamingService.class).create().get());
	}

	static Method method(Class<?> c, String name, Class<?>... types) throws Exception {
		Method m = c.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m;
	}

	/**
	 * Copies the ints into bytes, keeping their low eight bits, and calls the static finder over
	 * the whole buffer from start. The result is the index of the sync byte, or -1.
	 */
	static int boundary(String name, int start, int... b) throws Exception {
		byte[] buf = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			buf[i] = (byte) b[i];
		return (Integer) method(Streamer.class, name, byte[].class, int.class, int.class).invoke(null, buf, start, buf.length);
	}

	@Test public void frameSync() throws Exception {
		assertEquals(2, boundary("mp3Boundary", 0, 0x00, 0x12, 0xFF, 0xFB, 0x90));
		assertEquals(3, boundary("mp3Boundary", 1, 0xFF, 0xFB, 0x00, 0xFF, 0xFA));
		assertEquals(0, boundary("mp3Boundary", 0, 0xFF, 0xE2));
		// A 0xFF in the last byte has no second byte to test, so no sync is found.
		assertEquals(-1, boundary("mp3Boundary", 0, 0x00, 0x12, 0xFF));
		// AAC (ADTS) needs the top four bits of the second byte
		assertEquals(-1, boundary("aacBoundary", 0, 0xFF, 0xE2));
		assertEquals(1, boundary("aacBoundary", 0, 0x00, 0xFF, 0xF1));
	}

	@Test public void monoMix() throws Exception {
		Method toMono = method(Streamer.class, "toMono", byte[].class, int.class);
		// frames (1000, -2000), (32767, 32767), (-32768, -32768), (-1, 0)
		byte[] pcm = {(byte) 0xE8, 0x03, 0x30, (byte) 0xF8, (byte) 0xFF, 0x7F, (byte) 0xFF, 0x7F,
				0x00, (byte) 0x80, 0x00, (byte) 0x80, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00};
		// Each 4-byte stereo frame becomes one 2-byte sample in place, so the length halves from
		// 16 to 8. (1000 + -2000) / 2 = -500 is 0xFE0C, full-scale pairs stay as they are, and
		// (-1, 0) gives 0.
		assertEquals(8, toMono.invoke(streamer, pcm, pcm.length));
		assertArrayEquals(new byte[] {0x0C, (byte) 0xFE, (byte) 0xFF, 0x7F, 0x00, (byte) 0x80, 0x00, 0x00}, Arrays.copyOf(pcm, 8));
		Method channels = method(Streamer.class, "channelconfig", int.class);
		Field playMode = Streamer.class.getDeclaredField("_playMode");
		playMode.setAccessible(true);
		assertEquals(AudioFormat.CHANNEL_OUT_MONO, channels.invoke(streamer, 1));
		assertEquals(AudioFormat.CHANNEL_OUT_STEREO, channels.invoke(streamer, 2));
		// With _playMode set to 101, two channels are still configured as mono.
		playMode.setInt(streamer, 101);
		assertEquals(AudioFormat.CHANNEL_OUT_MONO, channels.invoke(streamer, 2));
	}

	static final int[] FPO_GUID = {0xA1, 0xDC, 0xAB, 0x8C, 0x47, 0xA9, 0xCF, 0x11, 0x8E, 0xE4, 0x00, 0xC0, 0x0C, 0x20, 0x53, 0x65};

	static void le(byte[] b, int at, int v, int n) {
		for (int i = 0; i < n; i++)
			b[at + i] = (byte) (v >> (8 * i));
	}

	/** "$" packet: framing header, then an 8-byte data packet header and payload, or a 4-byte reason */
	static void packet(ByteArrayOutputStream o, char id, int afFlags, byte[] payload, int reason) {
		// A data packet needs the 4-byte framing header plus its 8-byte header; an end packet
		// carries only its reason, in bytes 4 to 7.
		byte[] h = new byte[payload == null ? 8 : 12];
		h[0] = '$';
		h[1] = (byte) id;
		if (payload == null) {
			le(h, 4, reason, 4);
		} else {
			h[9] = (byte) afFlags;
			// The two-byte length counts the 8-byte data header plus the payload.
			le(h, 10, 8 + payload.length, 2);
		}
		o.write(h, 0, h.length);
		if (payload != null)
			o.write(payload, 0, payload.length);
	}

	@Test public void mmsPackets() throws Exception {
		// ASF header: one other object, then the File Properties Object, whose min/max packet
		// sizes sit at 146 and 150
		byte[] asf = new byte[160];
		// Bytes 24 to 27 hold 2. The first object has size 24 written at 46, and the File
		// Properties Object has its 16-byte id at 54 and size 106 at 70, reaching the buffer's end
		// at 160.
		le(asf, 24, 2, 4);
		le(asf, 46, 24, 4);
		for (int i = 0; i < 16; i++)
			asf[54 + i] = (byte) FPO_GUID[i];
		le(asf, 70, 106, 4);
		byte[] d1 = new byte[50], d2 = new byte[30];
		Arrays.fill(d1, (byte) 0x11);
		Arrays.fill(d2, (byte) 0x22);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// The 160-byte header arrives split across two H packets with different flag bytes.
		packet(o, 'H', 0x04, Arrays.copyOfRange(asf, 0, 100), 0);
		packet(o, 'H', 0x08, Arrays.copyOfRange(asf, 100, 160), 0);
		int d1At = o.size();
		packet(o, 'D', 0, d1, 0);
		packet(o, 'E', 0, null, 1);   // reason 1: playlist goes on
		packet(o, 'D', 0, d2, 0);
		packet(o, 'E', 0, null, 0);
		int end = o.size();
		o.write(new byte[] {'j', 'u', 'n', 'k'}, 0, 4);
		byte[] all = o.toByteArray();

		Class<?> c = Class.forName("com.bralevio.rc.PKPWR.Streamer$IncrementalWmspReadThread");
		Constructor<?> k = c.getDeclaredConstructor(Streamer.class, String.class, int.class);
		k.setAccessible(true);
		Object t = k.newInstance(streamer, "mms://x", 1);
		Method init = method(c, "initMms"), doMms = method(c, "doMms", byte[].class, int.class, byte[].class, int.class);
		Field offset = c.getDeclaredField("_offset");
		offset.setAccessible(true);
		init.invoke(t);
		byte[] out = new byte[1000];
		// cut inside the first data packet: nothing out, resume point just after its framing header
		assertEquals(0, doMms.invoke(t, all, d1At + 30, out, 0));
		assertEquals(d1At + 4, offset.getInt(t));
		byte[] rest = Arrays.copyOfRange(all, d1At + 4, all.length);
		// From that point the reader yields 160 header bytes, 50 from d1 and 30 from d2, 240 in
		// all. The reason-0 end packet stops reading, so _offset ends before the junk.
		assertEquals(240, doMms.invoke(t, rest, rest.length, out, 0));
		assertEquals(end - d1At - 4, offset.getInt(t));
		// The expected header has both packet-size fields rewritten to 50, the length of d1's
		// payload.
		le(asf, 146, 50, 4);
		le(asf, 150, 50, 4);
		assertArrayEquals(asf, Arrays.copyOfRange(out, 0, 160));
		assertArrayEquals(d1, Arrays.copyOfRange(out, 160, 210));
		assertArrayEquals(d2, Arrays.copyOfRange(out, 210, 240));

		all[0] = '#';
		init.invoke(t);
		// With '#' in place of the first '$', nothing is written, and the call returns the output
		// position it was given, 7, with _offset at 0.
		assertEquals(7, doMms.invoke(t, all, all.length, out, 7));
		assertEquals(0, offset.getInt(t));
	}
}
