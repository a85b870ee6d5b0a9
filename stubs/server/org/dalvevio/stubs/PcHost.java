// Stand-in for the PC host the app connects to (no real host exists): serves one panel folder over
// HTTP + WebSocket on TCP 32241 and, when run as a program, answers the UDP scan on 32242.
package org.dalvevio.stubs;

import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame;
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Panel folder: info.txt (properties name, description, id, version; values without spaces),
 * connect.json (optional, default {"connected":true}), tabs.json, view_N.json (N = tab index, -1 =
 * alert), rsc/ID.EXT (served as stored). Files are read on every request. The messages the app
 * sends and its resource requests ("GetRsc?cs=ID&sc=SCALE") are recorded.
 */
public class PcHost extends NanoWSD {
	public static final int TCP_PORT = 32241, UDP_PORT = 32242;

	private final File m_xDir;
	private final List<Ws> m_axWs = new CopyOnWriteArrayList<>();
	private final List<String> m_asMsgs = new ArrayList<>();
	private DatagramSocket m_xUdp;

	public PcHost(File panelDir) {
		super(TCP_PORT);
		m_xDir = panelDir;
	}

	/** Starts a host on TCP 32241, and the UDP 32242 responder when udp is true. */
	public static PcHost start(File panelDir, boolean udp) throws IOException {
		PcHost x = new PcHost(panelDir);
		x.start(0, true); // no read timeout: WebSockets stay open while idle
		if (udp) x.startUdp();
		return x;
	}

	/** True when something accepts connections on TCP 32241 (e.g. a host already running). */
	public static boolean isRunning() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", TCP_PORT), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void stop() {
		if (m_xUdp != null) m_xUdp.close();
		super.stop();
	}

	/**
	 * As a console line: "close" closes normally (1000); else the first space becomes the NUL and
	 * the line goes out as one binary frame ("View?t=-1 @view_-1.json" sends that panel file).
	 */
	public void push(String line) {
		int i = line.indexOf(' ');
		String sHead = i < 0 ? line : line.substring(0, i), sData = i < 0 ? null : line.substring(i + 1);
		if (sData != null && sData.startsWith("@")) sData = file(sData.substring(1));
		for (Ws w : m_axWs) {
			try {
				if (line.trim().equals("close")) w.close(CloseCode.NormalClosure, "Host closed", false);
				else w.send(frame(sHead, sData));
			} catch (IOException e) {
				System.err.println("PcHost: push failed: " + e);
			}
		}
	}

	/** Every text message received so far, oldest first. */
	public List<String> messages() {
		synchronized (m_asMsgs) {
			return new ArrayList<>(m_asMsgs);
		}
	}

	/** The first recorded message starting with prefix, waiting up to timeoutMs for one; null if none. */
	public String await(String prefix, long timeoutMs) throws InterruptedException {
		long iEnd = System.currentTimeMillis() + timeoutMs;
		synchronized (m_asMsgs) {
			while (true) {
				for (String s : m_asMsgs) if (s.startsWith(prefix)) return s;
				long iLeft = iEnd - System.currentTimeMillis();
				if (iLeft <= 0) return null;
				m_asMsgs.wait(iLeft);
			}
		}
	}

	public void clear() {
		synchronized (m_asMsgs) {
			m_asMsgs.clear();
		}
	}

	private void record(String s) {
		synchronized (m_asMsgs) {
			m_asMsgs.add(s);
			m_asMsgs.notifyAll();
		}
	}

	/** Number of open WebSocket connections. */
	public int connections() {
		return m_axWs.size();
	}

	private Properties info() {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(new File(m_xDir, "info.txt").toPath())) {
			p.load(r);
		} catch (IOException e) {
			System.err.println("PcHost: no info.txt: " + e);
		}
		return p;
	}

	private String file(String name) {
		try {
			return new String(Files.readAllBytes(new File(m_xDir, name).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] frame(String head, String json) {
		return (json == null ? head : head + "\0" + json.trim()).getBytes(StandardCharsets.UTF_8);
	}

	private static String decode(String s) {
		try {
			s = URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			// not URL-encoded: printed as it came
		}
		return s.replace("\r", "\\r").replace("\n", "\\n");
	}

	@Override
	protected Response serveHttp(IHTTPSession session) {
		String sUri = session.getUri();
		if (sUri.equals("/GetInfo")) {
			Properties p = info();
			return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "OK " + p.getProperty("version", "1.0") + "\n"
					+ p.getProperty("name", "PcHost") + " " + p.getProperty("description", "-") + " " + p.getProperty("id", "0") + "\n");
		}
		if (sUri.equals("/GetRsc")) {
			record("GetRsc?" + session.getQueryParameterString());
			List<String> asId = session.getParameters().get("cs");
			String sId = asId == null || asId.isEmpty() ? null : asId.get(0);
			File[] ax = new File(m_xDir, "rsc").listFiles();
			if (sId != null && ax != null) for (File f : ax) {
				if (f.getName().startsWith(sId + ".")) try {
					byte[] a = Files.readAllBytes(f.toPath());
					return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(a), a.length);
				} catch (IOException e) {
					break;
				}
			}
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "unknown resource " + sId);
		}
		return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
	}

	@Override
	protected WebSocket openWebSocket(IHTTPSession handshake) {
		return new Ws(handshake);
	}

	private class Ws extends WebSocket {
		Ws(IHTTPSession h) {
			super(h);
		}

		@Override
		protected void onOpen() {
			m_axWs.add(this);
		}

		@Override
		protected void onClose(CloseCode code, String reason, boolean byRemote) {
			m_axWs.remove(this);
			System.out.println("-- closed " + code + " " + reason + (byRemote ? " by app" : ""));
		}

		@Override
		protected void onPong(WebSocketFrame f) {
		}

		@Override
		protected void onException(IOException e) {
			m_axWs.remove(this);
		}

		@Override
		protected void onMessage(WebSocketFrame f) {
			if (f.getOpCode() != WebSocketFrame.OpCode.Text) return;
			String s = f.getTextPayload();
			System.out.println(decode(s));
			record(s);
			try {
				if (s.startsWith("Connect?")) {
					String sCon = file("connect.json");
					if (sCon == null) sCon = "{\"connected\":true}";
					send(frame("Connect", sCon));
					if (sCon.replaceAll("\\s", "").contains("\"connected\":true")) send(frame("Tabs", file("tabs.json")));
				} else if (s.startsWith("View?")) {
					String sT = s.replaceAll("^View\\?(?:.*&)?t=(-?\\d+).*$", "$1");
					String sView = file("view_" + sT + ".json");
					if (sView != null) send(frame("View?t=" + sT, sView));
				}
			} catch (IOException e) {
				System.err.println("PcHost: send failed: " + e);
			}
		}
	}

	private void startUdp() {
		try {
			m_xUdp = new DatagramSocket(UDP_PORT);
		} catch (IOException e) {
			System.err.println("PcHost: UDP " + UDP_PORT + " not bound, scan replies off: " + e.getMessage());
			return;
		}
		Thread t = new Thread(() -> {
			byte[] a = new byte[1024];
			while (!m_xUdp.isClosed()) try {
				DatagramPacket p = new DatagramPacket(a, a.length);
				m_xUdp.receive(p);
				if (!new String(a, 0, p.getLength(), StandardCharsets.UTF_8).startsWith("RSP")) continue;
				Properties i = info();
				byte[] r = ("RCP " + i.getProperty("name", "PcHost") + " " + i.getProperty("version", "1.0") + " " + i.getProperty("id", "0")).getBytes(StandardCharsets.UTF_8);
				m_xUdp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
			} catch (IOException e) {
				// closed or a failed reply
			}
		}, "PcHost-udp");
		t.setDaemon(true);
		t.start();
	}

	/** java -cp ... org.dalvevio.stubs.PcHost panelFolder; stdin lines are pushed, see push(). */
	public static void main(String[] args) throws Exception {
		if (args.length != 1 || !new File(args[0], "tabs.json").isFile()) {
			System.err.println("usage: PcHost <panelFolder>   (folder with info.txt, tabs.json, view_N.json, rsc/)");
			System.exit(2);
		}
		PcHost x = start(new File(args[0]), true);
		System.out.println("PcHost: serving " + args[0] + " on TCP " + TCP_PORT + " (HTTP+WebSocket)");
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String s; (s = r.readLine()) != null; ) if (!s.isEmpty()) x.push(s);
		Thread.currentThread().join(); // stdin closed: keep serving until killed
	}
}
