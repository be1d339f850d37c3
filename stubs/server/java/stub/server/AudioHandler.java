package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the stations' audio servers (not a real streaming server): serves the sample files
 * of stubs/audio. /audio/<file> sends the file over HTTP once, or with ?loop=1 without end like a
 * radio (a .wma repeats its ASF data packets after one header, so it stays one ASF stream).
 * /mms/<file> sends an ASF file in the MMS-over-HTTP framing that Streamer's
 * IncrementalWmspReadThread reads: "$H" with the ASF header (and the Data Object's 50-byte header),
 * one "$D" per ASF data packet, and "$E" at the end unless looping. A looping stream goes at about
 * 16 KB/s after its first 32 KB. When the client hangs up, the stream just stops.
 */
public class AudioHandler implements HttpHandler {
	private final File _dir;
	private final AtomicInteger _open = new AtomicInteger();

	public AudioHandler(File audioDir) {
		_dir = audioDir;
	}

	/** How many requests are being answered now (a looping stream stays until the client hangs up). */
	public int openStreams() {
		return _open.get();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery();
		boolean loop = query != null && Arrays.asList(query.split("&")).contains("loop=1");
		boolean mms = path.startsWith("/mms/");
		File file = new File(_dir, new File(path).getName());
		_open.incrementAndGet();
		try {
			if (!file.isFile()) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			String name = file.getName();
			ex.getResponseHeaders().set("Content-Type", mms ? "application/x-mms-framed"
					: name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".aac") ? "audio/aac" : "audio/x-ms-wma");
			if (!loop && !mms) {
				ex.sendResponseHeaders(200, data.length);
				ex.getResponseBody().write(data);
				return;
			}
			ex.sendResponseHeaders(200, 0);
			OutputStream out = loop ? new Paced(ex.getResponseBody()) : ex.getResponseBody();
			int head = 0, end = data.length, packet = end;
			if (name.endsWith(".wma")) {
				// ASF: the Header Object, then the Data Object (50-byte header, then the packets)
				int p = 30;
				head = le32(data, 16);
				for (int i = le32(data, 24); i > 0; i--, p += le32(data, p + 16))
					if (le32(data, p) == 0x8CABDCA1)		// File Properties Object: min data packet size
						packet = le32(data, p + 92);
				end = head + le32(data, head + 16);
				head += 50;
			}
			if (mms) {
				int seq = 0;
				frame(out, 'H', seq++, 0x0C, data, 0, head);
				do {
					for (int p = head; p + packet <= end; p += packet)
						frame(out, 'D', seq++, 0, data, p, packet);
				} while (loop);
				out.write(new byte[] { '$', 'E', 4, 0, 0, 0, 0, 0 });		// end, reason 0
			} else {
				out.write(data, 0, head);
				do
					out.write(data, head, end - head);
				while (loop);
			}
		} catch (IOException e) {
			// the client hung up
		} finally {
			ex.close();
			_open.decrementAndGet();
		}
	}

	/** An MMS data packet: framing header ('$', id, length), then location id, incarnation, flags, size. */
	private static void frame(OutputStream out, char id, int location, int flags, byte[] data, int off, int len) throws IOException {
		int n = 8 + len;
		out.write(new byte[] { '$', (byte) id, (byte) n, (byte) (n >> 8),
				(byte) location, (byte) (location >> 8), (byte) (location >> 16), (byte) (location >> 24),
				0, (byte) flags, (byte) n, (byte) (n >> 8) });
		out.write(data, off, len);
	}

	private static int le32(byte[] b, int p) {
		return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16 | (b[p + 3] & 0xff) << 24;
	}

	/** Lets the first 32 KB through at once, then about 16 KB a second. */
	private static class Paced extends FilterOutputStream {
		private final long _start = System.currentTimeMillis();
		private long _sent;

		Paced(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			for (int k; len > 0; off += k, len -= k) {
				k = Math.min(len, 4096);
				out.write(b, off, k);
				_sent += k;
				long ahead = (_sent - 32768) * 1000 / 16384 - (System.currentTimeMillis() - _start);
				try {
					if (ahead > 0)
						Thread.sleep(ahead);
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
		}
	}
}
