package com.alnolix.pclservice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * The loopback end of the link: connects to the service's transaction engine and puts what the
 * engine sends into IpRxQueue; IpTxThread writes the terminal's bytes here.
 */
class IpThread extends Thread {

	private static final String TAG = "PCLSERVICELIB_2.07.00";
	private final BluetoothService mService;
	private Socket mSocket;

	IpThread(BluetoothService service) {
		mService = service;
		service.IpTxQueue.clear();
		service.IpRxQueue.clear();
		try {
			mSocket = new Socket(InetAddress.getLoopbackAddress(), service.mEnginePort);
		} catch (IOException e) {
			PclService.PclLog.e(TAG, "IpThread: engine connection failed " + e);
		}
	}

	public void run() {
		mService.mLatch.countDown();
		byte[] buffer = new byte[8192];
		try {
			if (mSocket == null) {
				throw new IOException("no engine connection");
			}
			int bytes;
			while ((bytes = mSocket.getInputStream().read(buffer)) > 0) {
				mService.IpRxQueue.put(Arrays.copyOf(buffer, bytes));
			}
		} catch (IOException | InterruptedException e) {
			PclService.PclLog.d(TAG, "IpThread: " + e);
		}
		PclService.PclLog.d(TAG, "IpThread: Ended");
	}

	void write(byte[] bytes) {
		try {
			if (mSocket != null) mSocket.getOutputStream().write(bytes);
		} catch (IOException e) {
			PclService.PclLog.w(TAG, "IpThread: write " + e);
		}
	}

	/** Closing the engine connection tells the engine that the link is down. */
	void cancel() {
		try {
			if (mSocket != null) mSocket.close();
		} catch (IOException e) {
			PclService.PclLog.w(TAG, "IpThread: close " + e);
		}
	}
}
