/*
 * Feeds the app's USB reads from the terminal. The host's serving thread waits for claimed, then
 * puts each chunk the terminal writes into fromTerminal, and IN bulk transfers drain that queue in
 * order. Both the queue and the claim list are static, so every connection shares one incoming
 * stream.
 */
package com.example.pcldemoapp;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host's missing part of the USB shadow: bulk IN transfers are served from the bytes that the
 * terminal sends (-1 on a time-out); OUT transfers go to the stock shadow's outgoing stream.
 * Each claiming connection is listed, and marked when it is closed.
 */
@Implements(UsbDeviceConnection.class)
public class TerminalUsbConnection extends ShadowUsbDeviceConnection {

	/**
	 * Host clears this before each new device so no bytes of an earlier run are read.
	 */
	static final BlockingQueue<byte[]> fromTerminal = new LinkedBlockingQueue<byte[]>();
	/**
	 * The last connection to claim an interface; a later claim replaces it.
	 */
	static volatile TerminalUsbConnection claimed;
	static final List<TerminalUsbConnection> claims = new CopyOnWriteArrayList<TerminalUsbConnection>();
	volatile boolean closed;
	/**
	 * What is left of the chunk last taken from the queue; empty means the next IN transfer takes
	 * a new chunk.
	 */
	private byte[] pending = new byte[0];

	@Implementation
	@Override
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		boolean done = super.claimInterface(intf, force);
		claimed = this;
		claims.add(this);
		return done;
	}

	@Implementation
	protected void close() {
		closed = true;
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		// OUT transfers go to the stock shadow unchanged.
		if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
			return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
		}
		try {
			if (pending.length == 0) {
				// Waits up to the transfer's timeout; a timeout of zero or less returns at once
				// when the queue is empty.
				byte[] next = fromTerminal.poll(timeout, TimeUnit.MILLISECONDS);
				if (next == null) {
					return -1;
				}
				pending = next;
			}
		} catch (InterruptedException e) {
			return -1;
		}
		// Example: a 100-byte chunk read with length 64 returns 64 and keeps 36 bytes, which the
		// next call returns without polling.
		int count = Math.min(length, pending.length);
		System.arraycopy(pending, 0, buffer, offset, count);
		pending = Arrays.copyOfRange(pending, count, pending.length);
		return count;
	}
}
