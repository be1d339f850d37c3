package stub.server;

import com.bralevio.rc.PKPWR.Engine;
import com.bralevio.rc.PKPWR.XML;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the app's content server (not the real service): answers the app's requests
 * (POST /Server.ashx, XML scrambled with Engine.scramble both ways) from the catalogue file
 * (stubs/server/catalogue.xml), and serves the stub audio (/audio/, /mms/) and plain web pages
 * (/web/). Every request is logged to stdout as "Type Param=value ..." and kept for requests().
 * Clock: detections follow the real time plus setClockOffsetSeconds(s), so a test moves the
 * stations' playlists on by setting an offset (one item every Clock/@seconds of the catalogue).
 * Start: main(catalogue path, port); port 0 takes any free port. Listens on 127.0.0.1 only.
 */
public class StubServer {
	private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

	private final Element _catalogue;
	private final int _wantedPort;
	private final File _audioDir;
	private HttpServer _server;
	private ExecutorService _executor;
	private AudioHandler _audio;
	private final List<String> _requests = new ArrayList<String>();
	private volatile long _clockOffset = 0;
	private int _nextClientId;

	public StubServer(File catalogue, int port) throws Exception {
		_catalogue = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(catalogue).getDocumentElement();
		_wantedPort = port;
		_audioDir = new File(catalogue.getAbsoluteFile().getParentFile().getParentFile(), "audio");
		_nextClientId = Integer.parseInt(kid(_catalogue, "Registration").getAttribute("firstClientId"));
	}

	public void start() throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", _wantedPort), 0);
		_executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		_server.setExecutor(_executor);
		_server.createContext("/Server.ashx", this::handle);
		_audio = new AudioHandler(_audioDir);
		_server.createContext("/audio/", _audio);
		_server.createContext("/mms/", _audio);
		_server.createContext("/web/", ex -> reply(ex, "text/html",
				("<html><body><h1>" + ex.getRequestURI().getPath().substring(5) + "</h1></body></html>").getBytes(StandardCharsets.UTF_8)));
		_server.start();
	}

	public void stop() {
		_server.stop(0);
		_executor.shutdownNow();
	}

	public int port() {
		return _server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port() + "/Server.ashx";
	}

	/** Audio streams the server is sending now. */
	public int openAudioStreams() {
		return _audio.openStreams();
	}

	public List<String> requests() {
		synchronized (_requests) {
			return new ArrayList<String>(_requests);
		}
	}

	/** The catalogue as read; the answers follow changes made to it while the server runs. */
	public Element catalogue() {
		return _catalogue;
	}

	public void setClockOffsetSeconds(long s) {
		_clockOffset = s;
	}

	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		server.start();
		System.out.println("Stub server listening at " + server.url());
		Thread.currentThread().join();
	}

	// -------------------------------------------------------------------------------------------

	private void handle(HttpExchange ex) throws IOException {
		byte[] answer;
		synchronized (this) {
			answer = answer(Engine.scramble(ex.getRequestBody().readAllBytes()));
		}
		reply(ex, "application/octet-stream", Engine.scramble(answer));
	}

	private static void reply(HttpExchange ex, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private byte[] answer(byte[] request) {
		Element req, params;
		String type;
		try {
				req = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
				type = req.getAttribute("type");
				params = kid(req, "Params");
			} catch (Exception e) {
				log("? " + new String(request, StandardCharsets.UTF_8));
				return response("Error", "<Message>Bad request</Message>");
			}
			StringBuilder line = new StringBuilder(type);
			if (params != null)
				describe(params, line);
			log(line.toString());

			StringBuilder sb = new StringBuilder();
			try {
				switch (type) {
			case "RegisterClient":
				register(params, sb);
				break;
			case "GetStatus":
				status(req, params, sb);
				break;
			case "GetClientFeatures":
				features(sb);
				break;
			case "GetLocations":
				locations(sb);
				break;
			case "GetGenres":
				sb.append("<Genres>");
				for (Element g : kids(kid(_catalogue, "Genres"), "Genre"))
					sb.append("<Genre id=\"").append(g.getAttribute("id")).append("\">").append(esc(g.getTextContent())).append("</Genre>");
				sb.append("</Genres>");
				break;
			case "GetStations":
				stations(params, sb);
				break;
			case "GetGenericList":
				genericList(param(params, "ListID"), sb);
				break;
			case "GetLastStationItems":
				lastStationItems(params, sb);
				break;
			case "GetItemImages":
				return image(params);
			case "GetStreams":
				streams(param(params, "StationID"), sb);
				break;
			case "GetLyrics":
				lyrics(item("S" + param(params, "SongID")), sb);
				break;
			case "GetSongInfo":
				songInfo(item("S" + param(params, "SongID")), sb);
				break;
			case "AddItemFulfillmentTask":
				Element aux = kid(params, "AuxID");
				boolean known = aux != null && item(("Song".equals(aux.getAttribute("type")) ? "S" : "A") + aux.getTextContent()) != null;
				el(sb, "Results", known ? "OK" : "ERROR");
				break;
			case "ReportClientEvent":
			case "ReportClientAdImpression":
			case "ReportLocation":
			case "ReportCellInfo":
			case "ReportClientPreRollEvent":
				el(sb, "Results", "OK");
				break;
			default:
				return response("Error", "<Message>Unknown request type</Message>");
			}
		} catch (RuntimeException e) {
			return response("Error", "<Message>" + esc(e.toString()) + "</Message>");
		}
		return response(type, sb.toString());
	}

	private byte[] response(String type, String body) {
		return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><Response type=\"" + type + "\">" + body + "</Response>")
				.getBytes(StandardCharsets.UTF_8);
	}

	private void register(Element params, StringBuilder sb) {
		Element reg = kid(_catalogue, "Registration");
		if (param(params, "EmailAddress").equalsIgnoreCase(reg.getAttribute("refusedEmail"))) {
			el(sb, "Message", reg.getAttribute("refusal"));
			return;
		}
		el(sb, "ClientID", Integer.toString(_nextClientId++));
		el(sb, "ClientGUID", UUID.randomUUID().toString());
		el(sb, "Message", reg.getAttribute("message"));
		el(sb, "AboutNote", reg.getAttribute("aboutNote"));
	}

	private void status(Element req, Element params, StringBuilder sb) {
		if ("1".equals(param(params, "UpgradeCheckType"))) {
			Element newest = kid(_catalogue, "NewestVersion");
			String version = req.getAttribute("clientversion");
			if (version.substring(version.indexOf(':') + 1).equals(newest.getTextContent().trim())) {
				el(sb, "Status", "OK");
			} else {
				el(sb, "Status", "INFO");
				el(sb, "Message", "Version " + newest.getTextContent().trim() + " is available.");
				command(sb, "Download", newest.getAttribute("url"));
			}
			return;
		}
		String status = text(_catalogue, "Status");
		el(sb, "Status", status);
		if (!status.equals("OK")) {
			el(sb, "Message", text(_catalogue, "StatusMessage"));
			Element command = kid(_catalogue, "StatusCommand");
			command(sb, command.getAttribute("caption"), command.getAttribute("action"));
		}
	}

	private void command(StringBuilder sb, String caption, String action) {
		sb.append("<Commands><Command>");
		el(sb, "Caption", caption);
		el(sb, "Action", fill(action));
		sb.append("</Command></Commands>");
	}

	private void features(StringBuilder sb) {
		sb.append("<Features>");
		for (Element f : kids(kid(_catalogue, "Features"), "Feature")) {
			sb.append("<Feature name=\"").append(esc(f.getAttribute("name"))).append("\">");
			for (Element field : kids(f, null))
				el(sb, field.getTagName(), fill(field.getTextContent()));
			sb.append("</Feature>");
		}
		sb.append("</Features>");
	}

	private void locations(StringBuilder sb) {
		sb.append("<Locations>");
		for (Element l : kids(kid(_catalogue, "Locations"), "Location")) {
			String id = l.getAttribute("id");
			boolean playable = false;
			for (Element s : stations())
				playable |= ids(s, "locations").contains(id) && streamable(s);
			sb.append("<Location id=\"").append(id).append("\" playable=\"").append(playable ? 1 : 0).append("\">")
					.append(esc(l.getTextContent())).append("</Location>");
		}
		sb.append("</Locations>");
	}

	private void stations(Element params, StringBuilder sb) {
		String mode = param(params, "Mode"), location = param(params, "LocationID"), genre = param(params, "GenreID");
		String id = param(params, "StationID");
		boolean streamableOnly = "1".equals(param(params, "Streamable"));
		sb.append("<Stations>");
		for (Element s : stations()) {
			boolean wanted = mode.equals("1") ? "1".equals(s.getAttribute("preset"))
					: location.length() > 0 ? ids(s, "locations").contains(location)
					: genre.length() > 0 ? ids(s, "genres").contains(genre)
					: s.getAttribute("id").equals(id);
			if (wanted && (!streamableOnly || streamable(s))) {
				sb.append("<Station id=\"").append(s.getAttribute("id")).append("\">");
				stationFields(s, sb);
				sb.append("<Locations>");
				for (String l : ids(s, "locations"))
					el(sb, "LocationID", l);
				sb.append("</Locations></Station>");
			}
		}
		sb.append("</Stations>");
		if (mode.equals("1"))
			el(sb, "Note", kid(_catalogue, "Presets").getAttribute("note"));
	}

	private void stationFields(Element s, StringBuilder sb) {
		for (String field : new String[] { "Frequency", "Name", "DisplayName", "Description", "Streamable" })
			el(sb, field, text(s, field));
	}

	private void genericList(String id, StringBuilder sb) {
		sb.append("<GenericList><Items>");
		String search = "$FreeTextSearch$Text=";
		if (id.startsWith(search) && id.endsWith("$")) {
			String text = id.substring(search.length(), id.length() - 1).replace("$$", "$").toLowerCase();
			for (Element s : stations()) {
				String all = text(s, "Frequency") + " " + text(s, "Name") + " " + text(s, "DisplayName") + " " + text(s, "Description");
				if (all.toLowerCase().contains(text))
					stationItem(s, sb);
			}
		}
		NodeList lists = kid(_catalogue, "Lists").getElementsByTagName("List");
		for (int i = 0; i < lists.getLength(); ++i) {
			Element list = (Element) lists.item(i);
			if (!list.getAttribute("id").equals(id))
				continue;
			for (Element sub : kids(list, "List")) {
				sb.append("<Item type=\"list\">");
				el(sb, "ID", sub.getAttribute("id"));
				el(sb, "Text", sub.getAttribute("text"));
				el(sb, "FindEnabled", "1".equals(sub.getAttribute("find")) ? "1" : "0");
				el(sb, "Filterable", "1".equals(sub.getAttribute("filter")) ? "1" : "0");
				sb.append("</Item>");
			}
			for (String sid : ids(list, "stations"))
				stationItem(station(sid), sb);
			break;
		}
		sb.append("</Items></GenericList>");
	}

	private void stationItem(Element s, StringBuilder sb) {
		sb.append("<Item type=\"station\">");
		el(sb, "ID", s.getAttribute("id"));
		stationFields(s, sb);
		sb.append("</Item>");
	}

	private void lastStationItems(Element params, StringBuilder sb) {
		Element clock = kid(_catalogue, "Clock");
		long epoch = Instant.parse(clock.getAttribute("epoch")).getEpochSecond();
		int seconds = Integer.parseInt(clock.getAttribute("seconds"));
		long slot = (Instant.now().getEpochSecond() + _clockOffset - epoch) / seconds;
		int max = Integer.parseInt(param(params, "MaxCount"));
		sb.append("<Stations>");
		for (Element id : kids(kid(params, "Stations"), "StationID")) {
			Element s = station(id.getTextContent().trim());
			if (s == null)
				continue;
			int sid = Integer.parseInt(s.getAttribute("id"));
			sb.append("<Station id=\"").append(sid).append("\">");
			el(sb, "RefreshTime", clock.getAttribute("refreshTime"));
			sb.append("<Items>");
			List<String> playlist = ids(s, "playlist");
			for (int j = 0; j < max && !playlist.isEmpty(); ++j) {
				long k = slot - j;
				String entry = playlist.get((int) Math.floorMod(k + sid, (long) playlist.size()));
				Element item = item(entry);
				boolean song = entry.startsWith("S");
				sb.append("<Item>");
				el(sb, "DetectionID", Long.toString(k * 100 + sid));
				el(sb, "Type", song ? "Song" : "Advertisement");
				el(sb, "AuxID", item.getAttribute("id"));
				el(sb, "Title", item.getAttribute("title"));
				el(sb, "Subtitle", item.getAttribute(song ? "artist" : "subtitle"));
				el(sb, "WhenPlayed", WHEN.format(Instant.ofEpochSecond(epoch + k * seconds)));
				if (kid(item, "GetIt") != null)
					el(sb, "GetItMenuItemText", text(item, "GetIt"));
				sb.append("<WebIts>");
				for (Element w : kids(item, "WebIt")) {
					sb.append("<WebIt>");
					el(sb, "MenuItemText", w.getAttribute("text"));
					el(sb, "Icon", w.getAttribute("icon"));
					el(sb, "URL", fill(w.getAttribute("url")));
					el(sb, "URLType", w.getAttribute("urlType"));
					sb.append("</WebIt>");
				}
				sb.append("</WebIts>");
				Element hearIt = kid(item, "HearIt");
				if (hearIt != null) {
					el(sb, "HearItMenuItemText", hearIt.getAttribute("text"));
					url(sb, "HearItURL", hearIt, hearIt.getTextContent());
					el(sb, "HearItPlayMode", "0");
				}
				sb.append("</Item>");
			}
			sb.append("</Items></Station>");
		}
		sb.append("</Stations>");
	}

	private byte[] image(Element params) {
		Element aux = kid(kid(params, "Items"), "AuxID");
		String type = aux.getAttribute("type"), id = aux.getTextContent().trim();
		Element item = item((type.equals("Song") ? "S" : type.equals("Advertisement") ? "A" : "?") + id);
		byte[] png = new byte[0];
		if (item != null) {
			int width = Integer.parseInt(param(params, "Width")), height = Integer.parseInt(param(params, "Height"));
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			int[] pixels = new int[width * height];
			Arrays.fill(pixels, Integer.parseInt(item.getAttribute("color"), 16));
			image.setRGB(0, 0, width, height, pixels, 0, width);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(image, "png", out);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			png = out.toByteArray();
		}
		StringBuilder sb = new StringBuilder("<Items><Item>");
		el(sb, "Type", type);
		el(sb, "AuxID", id);
		el(sb, "ImageStatus", item != null ? "1" : "0");
		el(sb, "ImageLength", Integer.toString(png.length));
		sb.append("</Item></Items>");
		byte[] xml = response("GetItemImages", sb.toString());
		byte[] all = Arrays.copyOf(xml, xml.length + 1 + png.length);
		System.arraycopy(png, 0, all, xml.length + 1, png.length);
		return all;
	}

	private void streams(String stationId, StringBuilder sb) {
		Element s = station(stationId);
		if (s == null) {
			el(sb, "Message", "Unknown station.");
			return;
		}
		if (kid(s, "Message") != null)
			el(sb, "Message", text(s, "Message"));
		el(sb, "PlayMode", "0");
		List<Element> prerolls = kids(s, "PreRoll");
		if (!prerolls.isEmpty()) {
			sb.append("<PreRolls>");
			for (Element p : prerolls) {
				sb.append("<PreRoll id=\"").append(p.getAttribute("id")).append("\">");
				url(sb, "AudioURL", p, p.getAttribute("audio"));
				el(sb, "VisualURL", fill(p.getAttribute("visual")));
				for (Element m : kids(p, "MenuItem")) {
					sb.append("<MenuItem>");
					el(sb, "Text", m.getAttribute("text"));
					el(sb, "URL", fill(m.getAttribute("url")));
					el(sb, "URLType", m.getAttribute("urlType"));
					el(sb, "What", m.getAttribute("what"));
					sb.append("</MenuItem>");
				}
				sb.append("</PreRoll>");
			}
			sb.append("</PreRolls>");
		}
		List<Element> streams = kids(s, "Stream");
		if (!streams.isEmpty()) {
			sb.append("<Streams>");
			for (Element stream : streams)
				url(sb, "URL", stream, stream.getTextContent());
			sb.append("</Streams>");
		}
	}

	private void lyrics(Element song, StringBuilder sb) {
		if (song == null) {
			el(sb, "Message", "Unknown song.");
			return;
		}
		Element lyrics = kid(song, "Lyrics");
		sb.append("<Lines>");
		for (Element line : lyrics != null ? kids(lyrics, "Line") : new ArrayList<Element>())
			sb.append("<Line time=\"").append(line.getAttribute("time")).append("\">").append(esc(line.getTextContent())).append("</Line>");
		sb.append("</Lines>");
		if (lyrics != null)
			el(sb, "Note", lyrics.getAttribute("note"));
	}

	private void songInfo(Element song, StringBuilder sb) {
		if (song == null) {
			el(sb, "Message", "Unknown song.");
			return;
		}
		for (String name : new String[] { "SongInfo", "ArtistInfo" }) {
			Element info = kid(song, name);
			if (info != null)
				sb.append("<").append(name).append(" type=\"").append(info.getAttribute("type")).append("\">")
						.append(esc(fill(info.getTextContent()))).append("</").append(name).append(">");
		}
	}

	// -------------------------------------------------------------------------------------------

	/** Streams/URL, AudioURL, HearItURL: the URL with type, protocol and (MMS) sn attributes. */
	private void url(StringBuilder sb, String name, Element from, String url) {
		sb.append("<").append(name).append(" type=\"").append(from.getAttribute("type")).append("\" protocol=\"")
				.append(from.getAttribute("protocol"));
		if (from.hasAttribute("sn"))
			sb.append("\" sn=\"").append(from.getAttribute("sn"));
		sb.append("\">").append(esc(fill(url.trim()))).append("</").append(name).append(">");
	}

	private String fill(String s) {
		return s.replace("{HOST}", "127.0.0.1:" + port());
	}

	private static String esc(String s) {
		return XML.formatAsXML(s.trim());
	}

	private static void el(StringBuilder sb, String name, String text) {
		sb.append("<").append(name).append(">").append(esc(text)).append("</").append(name).append(">");
	}

	private List<Element> stations() {
		return kids(kid(_catalogue, "Stations"), "Station");
	}

	private Element station(String id) {
		for (Element s : stations())
			if (s.getAttribute("id").equals(id.trim()))
				return s;
		return null;
	}

	private static boolean streamable(Element s) {
		return Integer.parseInt(text(s, "Streamable")) > 0;
	}

	/** A song ("S1") or an ad ("A101") of the catalogue, or null. */
	private Element item(String ref) {
		String id = ref.substring(1).trim();
		for (Element i : kids(kid(_catalogue, ref.startsWith("S") ? "Songs" : ref.startsWith("A") ? "Ads" : "-"), null))
			if (i.getAttribute("id").equals(id))
				return i;
		return null;
	}

	private static List<String> ids(Element e, String attribute) {
		String value = e.getAttribute(attribute).trim();
		return value.isEmpty() ? new ArrayList<String>() : Arrays.asList(value.split("\\s+"));
	}

	private static List<Element> kids(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || n.getNodeName().equals(name)))
				list.add((Element) n);
		return list;
	}

	private static Element kid(Element parent, String name) {
		List<Element> list = kids(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static String text(Element parent, String name) {
		Element e = kid(parent, name);
		return e == null ? "" : e.getTextContent().trim();
	}

	/** The first element of that name anywhere under Params, or "". */
	private static String param(Element params, String name) {
		NodeList list = params == null ? null : params.getElementsByTagName(name);
		return list == null || list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
	}

	/** Appends " Name=value" for each leaf under Params (attributes as " Name.attr=value"). */
	private static void describe(Element e, StringBuilder line) {
		List<Element> children = kids(e, null);
		if (children.isEmpty() && !e.getTagName().equals("Params")) {
			for (int i = 0; i < e.getAttributes().getLength(); ++i)
				line.append(' ').append(e.getTagName()).append('.').append(e.getAttributes().item(i).getNodeName()).append('=')
						.append(e.getAttributes().item(i).getNodeValue());
			line.append(' ').append(e.getTagName()).append('=').append(e.getTextContent().trim());
		}
		for (Element child : children)
			describe(child, line);
	}

	private void log(String line) {
		System.out.println("stub server: " + line);
		synchronized (_requests) {
			_requests.add(line);
		}
	}
}
