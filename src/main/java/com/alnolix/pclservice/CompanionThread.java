/*
 * Each pass of run reads the pairing record, connects according to the record's form, and calls
 * UsbThread's connected hook. It then copies the companion's bytes into IpTxQueue until the stream
 * ends, closes the link, calls the disconnected hook and retries one second later. Bytes in the
 * other direction arrive through write, which IpRxThread calls with the engine's bytes while no
 * UsbThread is set. cancel stops the loop and closes the link so that a blocked read or accept
 * returns.
 */
package com.alnolix.pclservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.UUID;

/**
 * Links the service to the activated companion: waits for one to be activated, hands a USB
 * companion to UsbThread, and itself links Bluetooth (RFCOMM), serial port (the device file), IP
 * terminal (TCP) and direct connect (the terminal connects to the service), reconnecting after
 * the companion goes away.
 */
class CompanionThread extends Thread {

	private static final String TAG = "PCLSERVICELIB_2.07.00";
	private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private final PclService mService;
	private volatile boolean mRunning = true;
	/**
	 * Volatile because cancel closes it from another thread, and closing it is what ends the
	 * blocked read in run.
	 */
	private volatile Closeable mLink;
	private volatile ServerSocket mServer;
	private SslServerThread mTunnel;
	private InputStream mIn;
	private OutputStream mOut;

	CompanionThread(PclService service) {
		mService = service;
	}

	public void run() {
		while (mRunning) {
			String companion = mService.mPclUtil.getActivatedCompanion();
			// A record with no underscore, no ':' at index 2 and no /dev/ prefix is treated as a
			// USB name; for "USB 1234:5678", index 2 is 'B'.
			if (companion != null && !companion.isEmpty() && !companion.contains("_")
					&& companion.charAt(2) != ':' && !companion.startsWith("/dev/")) {
				PclService.PclLog.i(TAG, "CompanionThread: USB companion " + companion);
				mService.mUsbThread = new UsbThread(mService);
				mService.mUsbThread.start();
				// The thread ends here, and the loop never retries once UsbThread owns the link.
				return;
			}
			try {
				if (companion == null || companion.isEmpty()) {
					throw new IOException("no companion activated");
				}
				connect(companion);
				UsbThread.manageConnectedSocket(mService);
				byte[] buffer = new byte[8192];
				int bytes;
				while ((bytes = mIn.read(buffer)) > 0) {
					// The copy is needed because the next read reuses buffer.
					mService.IpTxQueue.put(Arrays.copyOf(buffer, bytes));
				}
			} catch (IOException | InterruptedException e) {
				PclService.PclLog.d(TAG, "CompanionThread: " + e);
			}
			// Reached the same way after a clean end, a failed connect or no record.
			close();
			UsbThread.manageDisconnectedSocket(mService);
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	/**
	 * The record's form tells the kind: IP record "name_ip_mac_ssl", Bluetooth address, serial
	 * "path field".
	 */
	private void connect(String companion) throws IOException {
		if (companion.contains("_")) {
			String[] terminal = companion.split("_");
			if (terminal[1].equals("255.255.255.255") || terminal[3].equals("1")) {
				// The terminal connects to the service; with SSL on, through the TLS tunnel.
				mServer = new ServerSocket(mService.getSetting("link_port"));
				if (terminal[3].equals("1")) {
					// The terminal reaches the TLS port and the tunnel forwards to mServer's port;
					// if the tunnel is null, mServer still listens without TLS.
					mTunnel = mService.addDynamicBridgeLocal(mServer.getLocalPort(), mService.getSetting("ssl_port"));
				}
				Socket socket = mServer.accept();
				// Closing after one accept limits the link to a single terminal.
				mServer.close();
				attach(socket, socket.getInputStream(), socket.getOutputStream());
			} else {
				Socket socket = new Socket(terminal[1], mService.getSetting("terminal_port"));
				attach(socket, socket.getInputStream(), socket.getOutputStream());
			}
		} else if (companion.charAt(2) == ':') {
			BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(companion)
					.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
			socket.connect();
			attach(socket, socket.getInputStream(), socket.getOutputStream());
		} else {
			RandomAccessFile device = new RandomAccessFile(companion.split(" ")[0], "rw");
			// Both streams share the file's descriptor, so closing the file as the link ends them.
			attach(device, new FileInputStream(device.getFD()), new FileOutputStream(device.getFD()));
		}
		PclService.PclLog.i(TAG, "CompanionThread: connected to " + companion);
	}

	private void attach(Closeable link, InputStream in, OutputStream out) {
		mIn = in;
		mOut = out;
		mLink = link;
	}

	void write(byte[] bytes) {
		try {
			mOut.write(bytes);
		} catch (IOException e) {
			PclService.PclLog.w(TAG, "CompanionThread: write " + e);
		}
	}

	private void close() {
		try {
			if (mServer != null) mServer.close();
			if (mLink != null) mLink.close();
		} catch (IOException e) {
			PclService.PclLog.w(TAG, "CompanionThread: close " + e);
		}
		// The tunnel is cancelled and the fields are cleared even when a close throws.
		if (mTunnel != null) mTunnel.cancel();
		mServer = null;
		mLink = null;
		mTunnel = null;
	}

	void cancel() {
		// Setting the flag first stops a retry, close unblocks the I/O, and interrupt wakes the
		// one-second sleep.
		mRunning = false;
		close();
		interrupt();
	}
}
