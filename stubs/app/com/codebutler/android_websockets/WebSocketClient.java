// Stand-in for the android-websockets WebSocketClient (no such library is available): written from
// its only caller, PowerGridApp, and handing on to org.java-websocket:Java-WebSocket 1.6.0.
package com.codebutler.android_websockets;

import android.os.Looper;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

/**
 * WebSocket client whose Handler callbacks arrive on the Looper of the thread that created it.
 * An "http://host:port" URI is spoken to as "ws://host:port". OnDisconnect gets 0 for a normal
 * close by the host (remote code 1000) and the close code otherwise (-1: never connected, 1006:
 * lost without a close frame). A refused connection, or a socket failure while connected, reaches
 * OnError with its exception first. After Shutdown no callback is delivered.
 */
public class WebSocketClient {

	public interface Handler {
		void OnConnect();
		void OnMessage(String message);
		void OnMessage(byte[] data);
		void OnDisconnect(int code, String reason);
		void OnError(Exception error);
	}

	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final int SHUTDOWN_WAIT_MS = 1000;

	private final Handler m_xHandler;
	private final android.os.Handler m_xPoster;
	private final Client m_xClient;
	private final CountDownLatch m_xClosed = new CountDownLatch(1);
	private volatile boolean m_bStarted;
	private volatile boolean m_bShut;
	/** a socket failure seen by the socket's streams; the library itself only reports EOF */
	private volatile SocketException m_xBroken;

	/** extraHeaders is accepted for the caller's signature and not used (the caller passes null) */
	public WebSocketClient(URI uri, Handler handler, List<?> extraHeaders) {
		m_xHandler = handler;
		Looper xLooper = Looper.myLooper();
		m_xPoster = new android.os.Handler(xLooper != null ? xLooper : Looper.getMainLooper());
		URI xWs = toWs(uri);
		m_xClient = xWs != null ? new Client(xWs) : null;
		if (m_xClient != null) {
			m_xClient.setDaemon(true);
			m_xClient.setSocket(new WatchedSocket());
		}
	}

	/** Starts connecting on a background thread and returns at once. */
	public void connect() {
		if (m_xClient == null) {
			post(() -> m_xHandler.OnError(new IllegalArgumentException("invalid host URI")));
			return;
		}
		m_bStarted = true;
		m_xClient.connect();
	}

	/** Sends a text frame; dropped while not connected. */
	public void send(String message) {
		if (m_xClient != null && m_xClient.isOpen()) {
			try {
				m_xClient.send(message);
			} catch (WebsocketNotConnectedException e) {
				// closed in between: dropped
			}
		}
	}

	/** Starts a normal close (code 1000). */
	public void disconnect() {
		if (m_xClient != null && m_bStarted) m_xClient.close();
	}

	/** Ends the connection and its threads (waiting up to a second); no callbacks after this. */
	public void Shutdown() {
		m_bShut = true;
		m_xPoster.removeCallbacksAndMessages(null);
		if (m_xClient == null || !m_bStarted) return;
		if (m_xClient.isOpen()) m_xClient.close();
		try {
			if (!m_xClosed.await(SHUTDOWN_WAIT_MS, TimeUnit.MILLISECONDS))
				m_xClient.closeConnection(CloseFrame.ABNORMAL_CLOSE, "shutdown");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		try {
			Socket xS = m_xClient.getSocket();
			if (xS != null) xS.close(); // unblocks the reading thread
		} catch (IOException e) {
			// already closed
		}
	}

	private void post(Runnable p_xR) {
		if (m_bShut) return;
		m_xPoster.post(() -> {
			if (!m_bShut) p_xR.run();
		});
	}

	private static URI toWs(URI p_xUri) {
		if (p_xUri == null || p_xUri.getHost() == null) return null;
		String sScheme = "https".equalsIgnoreCase(p_xUri.getScheme()) || "wss".equalsIgnoreCase(p_xUri.getScheme()) ? "wss" : "ws";
		try {
			return new URI(sScheme, p_xUri.getUserInfo(), p_xUri.getHost(), p_xUri.getPort(), p_xUri.getPath(), p_xUri.getQuery(), null);
		} catch (Exception e) {
			return null;
		}
	}

	private void watch(IOException p_xE) {
		if (p_xE instanceof SocketException && m_xBroken == null) m_xBroken = (SocketException) p_xE;
	}

	private final class Client extends org.java_websocket.client.WebSocketClient {
		Client(URI p_xUri) {
			super(p_xUri, new Draft_6455(), null, CONNECT_TIMEOUT_MS);
		}

		@Override
		public void onOpen(ServerHandshake p_xHandshake) {
			post(m_xHandler::OnConnect);
		}

		@Override
		public void onMessage(String p_sMessage) {
			post(() -> m_xHandler.OnMessage(p_sMessage));
		}

		@Override
		public void onMessage(ByteBuffer p_xBytes) {
			byte[] aData = new byte[p_xBytes.remaining()];
			p_xBytes.get(aData);
			post(() -> m_xHandler.OnMessage(aData));
		}

		@Override
		public void onClose(int p_iCode, String p_sReason, boolean p_bRemote) {
			SocketException xBroken = m_xBroken;
			if (xBroken != null && p_iCode != CloseFrame.NORMAL) post(() -> m_xHandler.OnError(xBroken));
			int iCode = (p_bRemote && p_iCode == CloseFrame.NORMAL) ? 0 : p_iCode;
			post(() -> m_xHandler.OnDisconnect(iCode, p_sReason));
			m_xClosed.countDown();
		}

		@Override
		public void onError(Exception p_xE) {
			post(() -> m_xHandler.OnError(p_xE));
		}
	}

	/** A plain socket whose streams remember the first SocketException they throw. */
	private final class WatchedSocket extends Socket {
		@Override
		public InputStream getInputStream() throws IOException {
			return new FilterInputStream(super.getInputStream()) {
				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					try {
						return super.read(b, off, len);
					} catch (IOException e) {
						watch(e);
						throw e;
					}
				}
			};
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return new FilterOutputStream(super.getOutputStream()) {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					try {
						out.write(b, off, len);
					} catch (IOException e) {
						watch(e);
						throw e;
					}
				}
			};
		}
	}
}
