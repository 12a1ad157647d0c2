package com.alnolix.pclservice;

import android.app.Service;

import com.alnolix.pclutilities.PclUtilities;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Owns the link to the companion: the terminal's bytes go to IpTxQueue and on to the engine's
 * loopback connection (IpThread); the engine's bytes come back through IpRxQueue to the link.
 */
public abstract class BluetoothService extends Service {

	PclUtilities mPclUtil;
	final BlockingQueue<byte[]> IpTxQueue = new LinkedBlockingQueue<byte[]>();
	final BlockingQueue<byte[]> IpRxQueue = new LinkedBlockingQueue<byte[]>();
	CountDownLatch mLatch;
	IpThread mIpThread;
	IpTxThread mIpTxThread;
	IpRxThread mIpRxThread;
	UsbThread mUsbThread;
	CompanionThread mCompanionThread;
	int mEnginePort;

	int getSetting(String key) {
		return Integer.parseInt(mPclUtil.getSetting(key));
	}

	/**
	 * Counts the latch down as it starts, then hands each queued message on until cancelled.
	 */
	abstract class QueueThread extends Thread {
		private final BlockingQueue<byte[]> mQueue;
		private volatile boolean mRunning = true;

		QueueThread(BlockingQueue<byte[]> queue) {
			mQueue = queue;
		}

		abstract void deliver(byte[] bytes);

		public void run() {
			mLatch.countDown();
			try {
				while (mRunning) {
					deliver(mQueue.take());
				}
			} catch (InterruptedException e) {
				PclService.PclLog.d("PCLSERVICELIB_2.07.00", getClass().getSimpleName() + ": Ended");
			}
		}

		void cancel() {
			mRunning = false;
			interrupt();
		}
	}

	/** The terminal's bytes to the engine. */
	class IpTxThread extends QueueThread {
		IpTxThread(BlockingQueue<byte[]> queue) {
			super(queue);
		}

		void deliver(byte[] bytes) {
			mIpThread.write(bytes);
		}
	}

	/** The engine's bytes to the terminal, over the link in use. */
	class IpRxThread extends QueueThread {
		IpRxThread(BlockingQueue<byte[]> queue) {
			super(queue);
		}

		void deliver(byte[] bytes) {
			if (mUsbThread != null) {
				mUsbThread.write(bytes);
			} else if (mCompanionThread != null) {
				mCompanionThread.write(bytes);
			}
		}
	}
}
