// Stand-in for the usb-serial driver library (no registry here serves it), written from its
// callers: a plain bulk IN/OUT port on interface 0 of the device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {

	private final UsbDevice mDevice;
	private UsbDeviceConnection mConnection;
	private UsbInterface mInterface;
	private UsbEndpoint mReadEndpoint;
	private UsbEndpoint mWriteEndpoint;
	private volatile boolean mOpen;

	public UsbSerialPort(UsbDevice device) {
		mDevice = device;
	}

	/**
	 * Claims interface 0 and finds its bulk endpoints; the caller keeps ownership of the
	 * connection and closes it itself.
	 */
	public synchronized void open(UsbDeviceConnection connection) throws IOException {
		if ( mOpen ) {
			throw new IOException("Already open");
		}
		if ( connection == null || mDevice == null || mDevice.getInterfaceCount() < 1 ) {
			throw new IOException("No device interface to open");
		}
		UsbInterface intf = mDevice.getInterface(0);
		if ( !connection.claimInterface(intf, true) ) {
			throw new IOException("Could not claim interface 0");
		}
		UsbEndpoint in = null;
		UsbEndpoint out = null;
		for ( int i = 0; i < intf.getEndpointCount(); i++ ) {
			UsbEndpoint ep = intf.getEndpoint(i);
			if ( ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK ) {
				continue;
			}
			if ( ep.getDirection() == UsbConstants.USB_DIR_IN && in == null ) {
				in = ep;
			} else if ( ep.getDirection() == UsbConstants.USB_DIR_OUT && out == null ) {
				out = ep;
			}
		}
		if ( in == null || out == null ) {
			connection.releaseInterface(intf);
			throw new IOException("Bulk endpoints not found on interface 0");
		}
		mConnection = connection;
		mInterface = intf;
		mReadEndpoint = in;
		mWriteEndpoint = out;
		mOpen = true;
	}

	/**
	 * Returns the number of bytes read, 0 when nothing came before the time-out.
	 */
	public int read(byte[] dest, int timeoutMillis) throws IOException {
		// Fields are read once, so a close from another thread gives an IOException, not a crash.
		UsbDeviceConnection connection = mConnection;
		UsbEndpoint endpoint = mReadEndpoint;
		if ( !mOpen || connection == null || endpoint == null ) {
			throw new IOException("Port not open");
		}
		int n = connection.bulkTransfer(endpoint, dest, dest.length, timeoutMillis);
		return n < 0 ? 0 : n;
	}

	/**
	 * Returns the number of bytes written, which may be fewer than src.length.
	 */
	public int write(byte[] src, int timeoutMillis) throws IOException {
		UsbDeviceConnection connection = mConnection;
		UsbEndpoint endpoint = mWriteEndpoint;
		if ( !mOpen || connection == null || endpoint == null ) {
			throw new IOException("Port not open");
		}
		int n = connection.bulkTransfer(endpoint, src, src.length, timeoutMillis);
		if ( n < 0 ) {
			throw new IOException("Write failed: " + n);
		}
		return n;
	}

	/**
	 * Releases the interface; the connection itself is left to the caller.
	 */
	public synchronized void close() throws IOException {
		if ( !mOpen ) {
			return;
		}
		mOpen = false;
		mConnection.releaseInterface(mInterface);
		mConnection = null;
		mInterface = null;
		mReadEndpoint = null;
		mWriteEndpoint = null;
	}
}
