package com.alnolix.pclservice;

import android.content.Context;

import com.alnolix.pclutilities.SslObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * The TLS end of a tunnel: serves TLS on m_sslPort with the SslObject's keystore (an asset) and,
 * for each connection in turn, starts an SslToIpBridgeThread to the local port and copies what the
 * TLS side sends into the bridge's m_os; the bridge copies the local side back into m_os here.
 */
public class SslServerThread extends Thread {

	private static final String TAG = "PCLSERVICELIB_2.07.00";
	public int m_sslPort;
	public DataInputStream m_is;
	public DataOutputStream m_os;
	public SSLSocket m_sslSocket;
	private final int m_port;
	private final SSLServerSocket m_serverSocket;
	private volatile boolean m_socketRunning;

	SslServerThread(Context context, SslObject sslObject, int sslPort, int port) throws Exception {
		char[] password = sslObject.getPassword().toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = context.getAssets().open(sslObject.getKeystoreName())) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);
		m_serverSocket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket(sslPort);
		m_sslPort = m_serverSocket.getLocalPort();
		m_port = port;
	}

	/** True while a TLS connection is being served. */
	public boolean getSocketRunning() {
		return m_socketRunning;
	}

	public void run() {
		while (!m_serverSocket.isClosed()) {
			SslToIpBridgeThread bridge = null;
			try {
				m_sslSocket = (SSLSocket) m_serverSocket.accept();
				m_is = new DataInputStream(m_sslSocket.getInputStream());
				m_os = new DataOutputStream(m_sslSocket.getOutputStream());
				m_socketRunning = true;
				bridge = new SslToIpBridgeThread(m_port, this);
				bridge.start();
				byte[] buffer = new byte[1024];
				int bytes;
				while ((bytes = m_is.read(buffer)) > 0) {
					// Waits for the bridge's local connection, which it retries once a second.
					while (bridge.m_os == null && bridge.isAlive()) {
						sleep(50);
					}
					if (bridge.m_os == null) {
						break;
					}
					bridge.m_os.write(buffer, 0, bytes);
				}
			} catch (IOException | InterruptedException e) {
				PclService.PclLog.d(TAG, "SslServerThread(" + m_sslPort + "): " + e);
			}
			// The TLS side has ended: closing the local side ends the bridge, which closes this
			// connection's socket.
			m_socketRunning = false;
			if (bridge != null) {
				try {
					if (bridge.m_os != null) bridge.m_os.close();
					bridge.join();
				} catch (IOException | InterruptedException e) {
					PclService.PclLog.d(TAG, "SslServerThread(" + m_sslPort + "): " + e);
				}
			}
		}
	}

	void cancel() {
		m_socketRunning = false;
		try {
			m_serverSocket.close();
			if (m_sslSocket != null) m_sslSocket.close();
		} catch (IOException e) {
			PclService.PclLog.d(TAG, "SslServerThread(" + m_sslPort + "): " + e);
		}
	}
}
