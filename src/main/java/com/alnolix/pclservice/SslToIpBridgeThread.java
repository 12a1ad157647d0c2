/*
 * Bridges a TCP server on the local host at m_port to a tunnel run by an SslServerThread. Once
 * that thread reports its socket running, this thread connects to the local port and copies every
 * byte it reads there into the SSL thread's output stream. The two threads share state through
 * public fields: m_os, m_is, m_sslSocket, m_sslPort and getSocketRunning(). However the copy ends,
 * the finally block closes this thread's streams, the SSL thread's input stream and SSL socket,
 * and the local socket.
 */
package com.alnolix.pclservice;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class SslToIpBridgeThread extends Thread {

	private static final String TAG = "PCLSERVICELIB_2.07.00";
	/**
	 * Local TCP port to connect to; the constructor only stores it, and the connection is made in
	 * run.
	 */
	private int m_port;
	public SslServerThread m_sslServerThread;
	public DataInputStream m_is;
	public DataOutputStream m_os;

	public SslToIpBridgeThread(int port, SslServerThread sslServerThread) {
		this.m_port = port;
		this.m_sslServerThread = sslServerThread;
	}

	public void run() {
		Socket sock = null;
		PclService.PclLog.d(TAG,
				this.getClass().getName() + String.format("(%d<->%d) START THREAD",
						m_sslServerThread.m_sslPort, m_port));
		try {
			// While the SSL tunnel reports running, retry the local connection once per second;
			// the loop ends once it connects or the tunnel stops, which ends the bridge unconnected.
			while (true) {
				// test si le canal SSL tunnel est actif
				if (m_sslServerThread.getSocketRunning()) {
					try {
						// connexion au socket serveur
						sock = new Socket(InetAddress.getLocalHost(), m_port);
						PclService.PclLog.d(TAG,
								this.getClass().getName() + String.format("(%d<->%d) CONNECTED",
										m_sslServerThread.m_sslPort, m_port));
					} catch (IOException e) {
						PclService.PclLog.e(TAG, this.getClass().getName() + String.format("(%d<->%d) IOException: ",
								m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e));
						try {
							sleep(1000);
						} catch (InterruptedException e1) {
							// interruption ignored, the connection is retried
						}
						continue;
					}
				}
				break;
			}
			// If the tunnel was not running before a connection succeeded, sock is still null.
			// Throwing sends that case through the catch and finally, so the SSL side is closed as
			// well.
			if (sock == null)
				throw new IOException("SSL tunnel not running");

			m_is = new DataInputStream(sock.getInputStream());
			m_os = new DataOutputStream(sock.getOutputStream());

			PclService.PclLog.d(TAG, this.getClass().getName() + String.format("(%d<->%d) START BRIDGE",
					m_sslServerThread.m_sslPort, m_port));

			// The running flag is checked again before each chunk, but read blocks, so a stop is
			// only seen after the next read returns.
			while (m_sslServerThread.getSocketRunning() && (sock != null)) {
				byte[] line = new byte[1024];
				// With a 1024-byte buffer, read blocks until it gets at least one byte and returns
				// -1 at end of stream. The check below treats -1 as the local peer closing.
				int ret = m_is.read(line);

				// si le flux est ferme cote serveur SSL, on sort
				if ((m_sslServerThread.m_os == null) || (ret <= 0)) {
					if (m_sslServerThread.m_os == null) {
						PclService.PclLog.d(TAG,
								this.getClass().getName() + String.format("(%d<->%d) BRIDGE EXCEPTION os == null",
										m_sslServerThread.m_sslPort, m_port));
					} else {
						PclService.PclLog.d(TAG,
								this.getClass().getName() + String.format("(%d<->%d) BRIDGE EXCEPTION len=%d",
										m_sslServerThread.m_sslPort, m_port, ret));
					}
					// An empty IOException makes this exit use the same logging and cleanup path
					// as a real I/O failure.
					throw new IOException();
				}

				// Only the bytes actually read are forwarded. For example, if read returns 300,
				// bytes 0 to 299 are written.
				m_sslServerThread.m_os.write(line, 0, ret);
			}
			PclService.PclLog.d(TAG, this.getClass().getName() + String.format("(%d<->%d) STOP BRIDGE",
					m_sslServerThread.m_sslPort, m_port));

		} catch (IOException e) {
			PclService.PclLog.e(TAG, this.getClass().getName() + String.format("(%d<->%d) IOException: ",
					m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e));
		} finally {
			// m_is and m_os are still null when no connection was made, so their close calls are
			// skipped.
			if (m_is != null)
				try {
					m_is.close();
				} catch (IOException e) {
					PclService.PclLog.e(TAG, this.getClass().getName() + String.format("(%d<->%d) IOException: ",
							m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e));
				}
			if (m_os != null)
				try {
					m_os.close();
				} catch (IOException e1) {
					PclService.PclLog.e(TAG, this.getClass().getName() + String.format("(%d<->%d) Exception: ",
							m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e1));
				}

			// Closing the SSL thread's input stream and socket here also ends that thread's side
			// of the tunnel.
			try {
				if (m_sslServerThread.m_is != null)
					m_sslServerThread.m_is.close();
				if (m_sslServerThread.m_sslSocket != null)
					m_sslServerThread.m_sslSocket.close();
			} catch (Exception e) {
				PclService.PclLog.e(TAG, this.getClass().getName() + String.format("(%d<->%d) Exception: ",
						m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e));
			}
			try {
				if (sock != null)
					sock.close();
				PclService.PclLog.d(TAG, this.getClass().getName() + String.format("(%d<->%d) Socket closed", m_sslServerThread.m_sslPort, m_port));
			} catch (IOException e1) {
				PclService.PclLog.e(TAG, this.getClass().getName() + String.format("(%d<->%d) Exception:", m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e1));
			}
		}
		PclService.PclLog.d(TAG, this.getClass().getName() + String.format("(%d<->%d) STOP THREAD", m_sslServerThread.m_sslPort, m_port));
	}
}
