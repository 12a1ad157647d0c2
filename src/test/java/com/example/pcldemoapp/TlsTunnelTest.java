/*
 * Exercises the service's bridge from TLS to plain TCP. A test client that trusts the serverb.p12
 * asset connects over TLS to the tunnel's port, and the service relays its bytes to a local TCP
 * server and back. When either side closes, the other side's connection ends too. A second test
 * links the main screen through the tunnel to a discovered IP terminal with SSL on. The Before
 * method creates the Host for each test and the After method stops it.
 */
package com.example.pcldemoapp;

import com.alnolix.pclservice.SslServerThread;
import com.alnolix.pclservice.SslToIpBridgeThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The TLS tunnel to a local TCP server, and an IP terminal with SSL on linked through it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ServiceHost.class, TerminalUsbConnection.class })
public class TlsTunnelTest {

	private Host host;

	@Before
	public void start() throws Exception {
		host = new Host(1);
	}

	@After
	public void stop() throws Exception {
		host.stop();
	}

	// Builds a TLS socket that trusts only the certificates in the serverb.p12 asset. The 10000 ms
	// read timeout makes a stalled tunnel fail the read instead of hanging the test.
	private static Socket tlsClient(int port) throws Exception {
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("serverb.p12")) {
			trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		Socket socket = context.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), port);
		socket.setSoTimeout(10000);
		return socket;
	}

	private static String read(InputStream in, int count) throws Exception {
		byte[] bytes = new byte[count];
		int done = 0;
		// Loops because one read can return fewer bytes than asked. At end of stream it keeps only
		// what arrived, so a short string fails the caller's equality check.
		while (done < count) {
			int n = in.read(bytes, done, count - done);
			if (n < 0) break;
			done += n;
		}
		return new String(bytes, 0, done, "US-ASCII");
	}

	@Test
	public void tunnelJoinsTlsClientsToTheLocalServerBothWays() throws Exception {
		CompanionLinkTest.mainScreen(host, 1);
		// The tunnel can only be added once ServiceHost reports a service, which starts after the
		// screen launches.
		assertTrue(Host.waitFor(() -> ServiceHost.service() != null, 5000));
		// Binding port 0 and closing the socket again yields a free port number for the local
		// server, which opens only later.
		ServerSocket probe = new ServerSocket(0);
		int localPort = probe.getLocalPort();
		probe.close();
		SslServerThread tunnel = ServiceHost.service().addDynamicBridgeLocal(localPort, 0);
		// m_sslPort is already set when the call returns, so the tunnel is listening before any
		// client connects.
		assertTrue(tunnel.m_sslPort > 0);
		// A bridge whose tunnel serves no connection ends without connecting.
		new SslToIpBridgeThread(localPort, tunnel).run();

		// The local server is absent at first: what the client sends waits for it.
		Socket client = tlsClient(tunnel.m_sslPort);
		client.getOutputStream().write("ping".getBytes("US-ASCII"));
		// try-with-resources closes the local listener even when an assertion fails.
		try (ServerSocket local = new ServerSocket(localPort)) {
			// accept returns only once the tunnel connects onward, which happens after the client
			// has already written.
			Socket server = local.accept();
			server.setSoTimeout(10000);
			assertEquals("ping", read(server.getInputStream(), 4));
			server.getOutputStream().write("pong".getBytes("US-ASCII"));
			assertEquals("pong", read(client.getInputStream(), 4));
			// The client closing ends the local connection.
			client.close();
			assertEquals(-1, server.getInputStream().read());
			server.close();

			// A next client; the local server closing ends it.
			Socket second = tlsClient(tunnel.m_sslPort);
			second.getOutputStream().write("next".getBytes("US-ASCII"));
			// The same listener accepts the tunnel's second onward connection: one connection for
			// each TLS client.
			Socket server2 = local.accept();
			server2.setSoTimeout(10000);
			assertEquals("next", read(server2.getInputStream(), 4));
			server2.close();
			assertEquals(-1, second.getInputStream().read());
		}
	}

	@Test
	public void ipTerminalWithSslLinksThroughTheTunnel() throws Exception {
		host.ip();
		host.direct(true);
		MainActivity main = CompanionLinkTest.mainScreen(host, 2);
		// Terminal1 is the companion this test expects to be listed with SSL on. The link must
		// still reach connected.
		CompanionLinkTest.button(main, "A0:B1:C2:D3:E4:F1 - Terminal1").setChecked(true);
		assertTrue(CompanionLinkTest.waitState(main, main.getString(R.string.swiper_connected)));
	}
}
