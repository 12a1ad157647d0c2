/*
 * Checks PclUtilities against the app's pairing file under Robolectric. The first test activates a
 * serial port, an IP terminal and a Bluetooth address in turn and reads back the record each
 * writes, showing that each activation replaces the last. The second authorizes VID 1 PID 1 and
 * checks that only a device with that pair is accepted and gives a companion that can be
 * activated.
 */
package com.alnolix.pclutilities;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The pairing file's records, one activated companion at a time, and the USB companion check. */
@RunWith(RobolectricTestRunner.class)
public class PclUtilitiesTest {

	private final PclUtilities util = new PclUtilities(RuntimeEnvironment.getApplication(), "com.example.pcldemoapp", "pairing_addr.txt");

	@Test
	public void eachChoiceIsSavedInItsFormAndReplacesTheOthers() {
		// No companion is activated at the start, read as the empty string.
		assertEquals("", util.getActivatedCompanion());
		util.activateSerialPortCompanion("/dev/ttyS3", "115200");
		assertEquals("/dev/ttyS3 115200", util.getActivatedCompanion());
		PclUtilities.IpTerminal terminal = util.new IpTerminal("T1", "A0:B1", "127.0.0.1", 1);
		assertFalse(terminal.isActivated());
		util.activateIpTerminal(terminal);
		assertEquals("T1_127.0.0.1_A0:B1_1", util.getActivatedCompanion());
		assertTrue(terminal.isActivated());
		util.activateIpTerminal(util.new IpTerminal("", "", "255.255.255.255", 0));
		// Empty fields stay as empty slots between the underscores.
		assertEquals("_255.255.255.255__0", util.getActivatedCompanion());
		util.ActivateCompanion("00:11:22:33:44:55");
		assertEquals("00:11:22:33:44:55", util.getActivatedCompanion());
		// A new terminal with the same fields is no longer activated once a Bluetooth address has
		// replaced its record.
		assertFalse(util.new IpTerminal("T1", "A0:B1", "127.0.0.1", 1).isActivated());
	}

	@Test
	public void onlyAuthorizedUsbDevicesAreCompanions() {
		PclUtilities.AddAuthorizedVidPid(1, 1);
		UsbDevice companion = device(1, 1);
		// Differs from the authorized device only in its vendor id.
		UsbDevice other = device(2, 1);
		assertTrue(PclUtilities.isIngenicoUsbDevice(companion));
		assertFalse(PclUtilities.isIngenicoUsbDevice(other));
		assertNull(util.getUsbCompanion(other));
		PclUtilities.UsbCompanion usb = util.getUsbCompanion(companion);
		util.activateUsbCompanion(usb.getName());
		assertTrue(usb.isActivated());
		// The USB name must not look like the other record forms above: a Bluetooth address, an
		// underscored IP record or a serial port path.
		assertTrue(usb.getName().charAt(2) != ':' && !usb.getName().contains("_") && !usb.getName().startsWith("/dev/"));
	}

	private static UsbDevice device(int vid, int pid) {
		// The bus path ends in the vendor id, so the two devices get different paths.
		return new UsbDevice.Builder("/dev/bus/usb/001/00" + vid, vid, pid, 0, 0, 0, "Maker", "Device", "1.0",
				new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return "1";
					}
				});
	}
}
