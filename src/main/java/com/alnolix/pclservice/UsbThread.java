/*
 * Bridges a USB serial companion to the service's IP threads. A background loop polls once per
 * second until a companion is activated and plugged in with permission, then opens its serial
 * port, starts the IP threads and forwards each chunk read from the port into IpTxQueue; write()
 * sends data the other way. A broadcast receiver registered in the constructor logs permission
 * results and tracks attach and detach events, and a detach of the current companion closes the
 * port and stops the IP threads. The port reference is shared by the reader, writers and receiver,
 * guarded by a read lock and a write lock taken read-then-write when both are needed.
 */
package com.alnolix.pclservice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.alnolix.pclutilities.PclUtilities;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

class UsbThread extends Thread
{
	private static final String TAG = "PCLSERVICELIB_2.07.00";
	private UsbManager mUsbManager = null;
	private PclUtilities.UsbCompanion mUsbCompanion = null;
	private UsbDeviceConnection mUsbDeviceConnection = null;
	private boolean mUsbConnected;
	private UsbSerialPort mUsbSerialPort;
	/**
	 * Static, so both port locks are shared by every UsbThread instance: the reader holds the read
	 * lock, write() holds the write lock, and code that replaces or closes the port holds both.
	 */
	private static final Object mUsbSerialPortWriteLock = new Object();
	private static final Object mUsbSerialPortReadLock = new Object();
	/**
	 * Monitor notified by the permission handler to wake one thread waiting on it.
	 */
	private final Object mSyncObject = new Object();
	private boolean mThreadRunning;
	private static final String ACTION_USB_PERMISSION = "com.alnolix.pclservice.USB_PERMISSION";
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ( ACTION_USB_PERMISSION.equals(action) ) {
				synchronized (this) {
					UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if ( intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ) {
						PclService.PclLog.i(TAG, "UsbThread: Permission granted for device\n" + usbDevice);
					} else {
						PclService.PclLog.w(TAG, "UsbThread: Permission refused for device\n" + usbDevice);
					}
					synchronized (mSyncObject) {
						mSyncObject.notify();
					}
				}
			} else if ( "com.alnolix.pclservice.ACTION_USB_DEVICE_ATTACHED".equals(action) ) {
				synchronized (this) {
					UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if ( usbDevice != null ) {
						PclService.PclLog.i(TAG, "UsbThread: Device attached\n" + usbDevice);
						// Only the first attached device sets the companion; later attaches keep
						// it until a detach of that same device clears it.
						if ( mUsbCompanion == null ) {
							mUsbCompanion = bluetoothService.mPclUtil.getUsbCompanion(usbDevice);
						}
					}
				}
			}
			else if( UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) ) {
				synchronized (this) {
					UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if ( usbDevice != null ) {
						PclService.PclLog.i(TAG, "UsbThread: Device attached\n" + usbDevice);
						if ( mUsbCompanion == null ) {
							mUsbCompanion = bluetoothService.mPclUtil.getUsbCompanion(usbDevice);
						}
					}					
				}				
			}
			else if( UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) ) {
				synchronized (this ) {
					UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if ( usbDevice != null ) {
						PclService.PclLog.w(TAG, "UsbThread: Device detached\n" + usbDevice);
						// Only a detach of the device behind the current companion tears the link
						// down; closing the port also clears mUsbConnected, which ends run()'s
						// read loop.
						if(mUsbCompanion!=null && usbDevice.equals(mUsbCompanion.getUsbDevice())){
							closeUsbSerialPort();
							manageDisconnectedSocket(bluetoothService);
							mUsbCompanion=null;
						}
					}
				}
			}
		}
	};

	private final BluetoothService bluetoothService;

	public UsbThread(BluetoothService bluetoothService) {
		this.bluetoothService = bluetoothService;
		mUsbManager = (UsbManager) this.bluetoothService.getSystemService(Context.USB_SERVICE);
		if ( mUsbManager != null ) {
			// Register the BroadcastReceiver
			PendingIntent.getBroadcast(this.bluetoothService, 0, new Intent(ACTION_USB_PERMISSION), 0);
			// The filter takes both the system attach action and the package's own attach action,
			// handled alike; the receiver stays registered until run() finishes.
			IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			filter.addAction("com.alnolix.pclservice.ACTION_USB_DEVICE_ATTACHED");
			this.bluetoothService.registerReceiver(mUsbReceiver, filter);
		}
	}

	static void manageConnectedSocket(BluetoothService bluetoothService)
	{
		// The latch is sized for the three threads started below.
		bluetoothService.mLatch = new CountDownLatch(3);

		bluetoothService.mIpThread = new IpThread(bluetoothService);
		bluetoothService.mIpThread.start();
		bluetoothService.mIpTxThread = bluetoothService.new IpTxThread(bluetoothService.IpTxQueue);
		bluetoothService.mIpTxThread.start();
		bluetoothService.mIpRxThread = bluetoothService.new IpRxThread(bluetoothService.IpRxQueue);
		bluetoothService.mIpRxThread.start();
		try {
			// Blocks until three countDown calls made elsewhere bring the latch to zero; an
			// interrupt only prints the trace and returns without waiting further.
			bluetoothService.mLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		PclService.PclLog.d(TAG, "UsbThread: manageConnectedSocket Threads running");
	}

	static void manageDisconnectedSocket(BluetoothService bluetoothService)
	{
		// Each thread is cancelled only if it exists and is still alive, so repeated calls skip
		// threads that have already ended.
		if ( bluetoothService.mIpTxThread != null && bluetoothService.mIpTxThread.isAlive() ) {
			bluetoothService.mIpTxThread.cancel();
		}
		if ( bluetoothService.mIpRxThread != null && bluetoothService.mIpRxThread.isAlive() ) {
			bluetoothService.mIpRxThread.cancel();
		}
		if ( bluetoothService.mIpThread != null &&  bluetoothService.mIpThread.isAlive() ) {
			bluetoothService.mIpThread.cancel();
		}
	}

	private boolean connect()
	{
		UsbDevice device = null;
		mUsbConnected = false;
		Set<PclUtilities.UsbCompanion> usbComps = bluetoothService.mPclUtil.getUsbCompanions();
		// Takes the first activated companion in the set's iteration order and records it as
		// current even if connecting then fails.
		for ( PclUtilities.UsbCompanion usbComp : usbComps ) {
			if ( usbComp.isActivated() ) {
				device = usbComp.getUsbDevice();
				mUsbCompanion = usbComp;
				break;
			}
		}

		if(device != null) {
			PclService.PclLog.d(TAG, "UsbThread: connect to " + mUsbCompanion.getName());
			if ( mUsbManager.hasPermission(device) ) {
				mUsbDeviceConnection = mUsbManager.openDevice(device);
				if ( mUsbDeviceConnection != null ) {
					// Both locks are held while the port is replaced, in the same read-then-write
					// order as closeUsbSerialPort, so no read or write runs against a half-set
					// port.
					synchronized(mUsbSerialPortReadLock) {
						synchronized(mUsbSerialPortWriteLock) {
							mUsbSerialPort = bluetoothService.mPclUtil.getUsbSerialPort(device);
							if ( mUsbSerialPort != null ) {
								try {
									mUsbSerialPort.open(mUsbDeviceConnection);
									mUsbConnected = true;
									return true;
								} catch(IOException e) {
									// After openDevice succeeds, any failure closes the device
									// connection again; true is returned only once the port is
									// open and mUsbConnected is set.
									mUsbDeviceConnection.close();
									return false;
								}
							} else {
								PclService.PclLog.e(TAG, "UsbThread: connect getUsbSerialPort returns null!");
								mUsbDeviceConnection.close();
								return false;
							}
						}
					}
				} else {
					PclService.PclLog.e(TAG, "UsbThread: connect openDevice returns null!");
				}
			} else {
				PclService.PclLog.e(TAG, "UsbThread: connect hasPermission returns false!");
			}
		} else {
			PclService.PclLog.e(TAG, "UsbThread: connect device is null!");
		}
		return false;
	}

	public void run()
	{
		PclService.PclLog.d(TAG, "UsbThread: Started");
		mThreadRunning = true;

		// Each pass is one session: wait for an activated companion, wait until it is plugged in,
		// connect, relay data, then stop the IP threads and start over.
		while ( mThreadRunning ) {
			String activatedCompanion = null;
			// Polls once per second; cancel() clears the flag and interrupts the sleep, so the
			// poll ends promptly.
			do {
				activatedCompanion = bluetoothService.mPclUtil.getActivatedCompanion();
				if ( activatedCompanion == null ) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while ( mThreadRunning && activatedCompanion == null );

			if ( !mThreadRunning ) break;

			PclService.PclLog.i(TAG, "UsbThread: Activated companion = " + activatedCompanion );

			boolean bFound = false;
			do {
				PclService.PclLog.w( TAG, "UsbThread: getUsbDevices");
				// Checks only devices we hold permission for and stops polling once one maps to an
				// activated companion.
				Set<UsbDevice> usbDevices = bluetoothService.mPclUtil.getUsbDevices();
				for ( UsbDevice usbDevice : usbDevices ) {
					if ( mUsbManager.hasPermission(usbDevice) ) {
						PclService.PclLog.w(TAG, "UsbThread: getUsbCompanion");

						PclUtilities.UsbCompanion usbCompanion = bluetoothService.mPclUtil.getUsbCompanion(usbDevice);
						if(usbCompanion != null) {
							if(usbCompanion.isActivated()) {
								bFound = true;
							}
						}
					}
				}
				if ( !bFound ) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while ( mThreadRunning && !bFound );

			if ( !mThreadRunning ) break;

			PclService.PclLog.w(TAG, "UsbThread: Activated companion is plugged!");

			// A failed connect waits one second and restarts from the companion poll; an interrupt
			// during that wait ends the thread.
			if ( !connect() ) {
				PclService.PclLog.e(TAG, "UsbThread: connect failed!");
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					PclService.PclLog.d(TAG, "UsbThread: Interrupted");
					break;
				}
				continue;
			}

			// If cancel() ran meanwhile, the IP threads are not started and the read loop below is
			// skipped because the flag is false.
			if ( mThreadRunning ) {
				manageConnectedSocket(bluetoothService);
			} else {
				PclService.PclLog.d(TAG, "UsbThread: Cancelled");
			}
			int bytes;
			byte[] buffer = new byte[8192]; /* buffer store for the stream */

			while ( mThreadRunning && mUsbConnected ) {
				bytes = -1;
				Arrays.fill(buffer, (byte) 0);
				synchronized(mUsbSerialPortReadLock) {
					if ( mUsbSerialPort != null ) {
						try {
							// Reads with a 100 ms timeout while holding only the read lock, so
							// connect and closeUsbSerialPort wait roughly that long at most; an
							// IOException closes the port, which clears mUsbConnected and ends
							// this loop.
							bytes = mUsbSerialPort.read(buffer, 100);
						} catch (IOException e) {
							PclService.PclLog.d(TAG, "UsbThread: read IOException (serial port closed)");
							bytes = -1;
							closeUsbSerialPort();
							manageDisconnectedSocket(bluetoothService);
						}
					}
				}
				if ( bytes > 0 ) {
					try {
						// Only the bytes actually read are forwarded, e.g. a 20-byte read yields a
						// 20-byte array rather than the whole 8192-byte buffer.
						byte sendMsg[] = Arrays.copyOf(buffer, bytes);
						bluetoothService.IpTxQueue.put(sendMsg);
					} catch(InterruptedException intEx) {
						intEx.printStackTrace();
						closeUsbSerialPort();
						manageDisconnectedSocket(bluetoothService);
					}
				}
			}
			PclService.PclLog.w(TAG,"UsbThread: After Running && Connected");
			// The IP threads are stopped after every session so the next connection starts fresh
			// ones.
			manageDisconnectedSocket(bluetoothService);
		}
		// Final cleanup once cancelled: release the port, stop the IP threads and drop the
		// receiver registered in the constructor.
		closeUsbSerialPort();
		manageDisconnectedSocket(bluetoothService);

		bluetoothService.unregisterReceiver(mUsbReceiver);

		PclService.PclLog.d(TAG, "UsbThread: Ended");
	}

	/**
	 * Sends the whole array in a loop under the write lock; if the port is null the bytes are
	 * dropped, and an IOException abandons the rest.
	 */
	public void write(byte[] bytes) {
		synchronized(mUsbSerialPortWriteLock) {
			if ( mUsbSerialPort != null ) {
				int count = 0;
				do {
					try {
						// Send only the part not written yet
						byte[] remaining = Arrays.copyOfRange(bytes, count, bytes.length);
						int nb = mUsbSerialPort.write(remaining,100);
						count += nb;
					} catch (IOException e) {
						PclService.PclLog.w(TAG, "UsbThread: write IOException (stream closed)");
						break;
					}
				} while ( count < bytes.length );
			}
		}
	}

	/**
	 * Clearing the flag, closing the port and interrupting together end every wait in run(): the
	 * polling sleeps, the retry sleep and the read loop.
	 */
	void cancel() {
		PclService.PclLog.d(TAG, "UsbThread: Cancelling...");
		mThreadRunning = false;
		closeUsbSerialPort();
		interrupt();
	}

	void closeUsbSerialPort() {
		PclService.PclLog.w(TAG, "UsbThread: closeUsbSerialPort");
		// Takes the read lock before the write lock, matching connect, and may wait for an
		// in-progress 100 ms read or write before closing.
		synchronized(mUsbSerialPortReadLock) {
			synchronized(mUsbSerialPortWriteLock) {
				if ( mUsbSerialPort != null ) {
					try {
						mUsbSerialPort.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mUsbSerialPort = null;
				}
			}
		}
		// The device connection is closed after the port; clearing mUsbConnected ends run()'s read
		// loop.
		if (mUsbDeviceConnection != null)
			mUsbDeviceConnection.close();
		mUsbConnected = false;
	}
}
