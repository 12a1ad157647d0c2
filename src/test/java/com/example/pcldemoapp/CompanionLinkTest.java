/*
 * Drives the main screen's companion list under Robolectric, with the ServiceHost and
 * TerminalUsbConnection shadows in place. Each test builds a Host, adds the kinds of companion it
 * offers, then checks the listed buttons, the link state text and the saved choice. The static
 * helpers mainScreen, button and waitState poll the views through Host.waitFor, and the other test
 * classes in the package share them. The After method always calls host.stop(), so each test must
 * set host first.
 */
package com.example.pcldemoapp;

import android.hardware.usb.UsbConstants;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The list, the choice saved, the service linked over each kind, the link dropped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ServiceHost.class, TerminalUsbConnection.class })
public class CompanionLinkTest {

	// Created anew by each test, because stop calls host.stop() after every test.
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	// Launches MainActivity through host and polls, with a limit of 5000, until the radio group
	// holds at least buttons children, because the list can still be filling when launch returns.
	// A poll that never succeeds fails the assertion instead of returning a half-built screen.
	static MainActivity mainScreen(Host host, final int buttons) throws Exception {
		final MainActivity screen = host.launch(MainActivity.class).get();
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((RadioGroup) screen.findViewById(R.id.optionRadioGroup)).getChildCount() >= buttons;
			}
		}, 5000));
		return screen;
	}

	static RadioButton button(MainActivity screen, String text) {
		RadioGroup list = screen.findViewById(R.id.optionRadioGroup);
		for (int i = 0; i < list.getChildCount(); i++) {
			RadioButton button = (RadioButton) list.getChildAt(i);
			// Matches by prefix, so a caller can pass only the address, as Host.BT_ADDRESS, and
			// still find a button whose text goes on with a name. The first match in list order
			// wins.
			if (button.getText().toString().startsWith(text)) {
				return button;
			}
		}
		// An AssertionError makes a missing companion a test failure, not a test error.
		throw new AssertionError("no companion " + text);
	}

	// True once the tvState text equals state exactly, within a limit of 15000. Callers wrap the
	// result in assertTrue.
	static boolean waitState(final MainActivity screen, final String state) throws Exception {
		return Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) screen.findViewById(R.id.tvState)).getText().toString().equals(state);
			}
		}, 15000);
	}

	/** Chooses the companion, waits for the link, and checks that a new screen shows it chosen. */
	private void link(String text, int buttons) throws Exception {
		MainActivity screen = mainScreen(host, buttons);
		button(screen, text).setChecked(true);
		assertTrue(waitState(screen, screen.getString(R.string.swiper_connected)));
		// The second mainScreen call launches a fresh activity, so the checked state it shows can
		// only come from the saved choice.
		assertTrue(button(mainScreen(host, buttons), text).isChecked());
	}

	@Test
	public void listsEveryKindAndLinksOverBluetoothUntilDropped() throws Exception {
		host = new Host(0);
		host.bluetooth();
		host.usb();
		host.ip();
		host.serial();
		// Five buttons: the direct-connect entry plus one for each of the four kinds added above.
		MainActivity screen = mainScreen(host, 5);
		RadioGroup list = screen.findViewById(R.id.optionRadioGroup);
		// The direct-connect entry is expected at index 0, ahead of every discovered companion.
		assertEquals(screen.getString(R.string.use_direct_connect), ((RadioButton) list.getChildAt(0)).getText().toString());
		// These lookups check presence only. button throws if any of these texts is absent.
		button(screen, Host.BT_ADDRESS + " - BT terminal");
		button(screen, "USB 0001:0001");
		button(screen, Host.SERIAL_PORT + " 115200");
		button(screen, "A0:B1:C2:D3:E4:F0 - Terminal0");
		// Four discovery passes find the same terminal: it is listed once.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Never true, so the wait only pauses for 1500 while later discovery passes run.
				return false;
			}
		}, 1500);
		// Still five after the pause, so repeated discovery of the same terminal added no second
		// button.
		assertEquals(5, list.getChildCount());
		button(screen, Host.BT_ADDRESS).setChecked(true);
		assertTrue(waitState(screen, screen.getString(R.string.swiper_connected)));
		// host.drop() cuts the link from the host side. The state text must fall back to not
		// connected.
		host.drop();
		assertTrue(waitState(screen, screen.getString(R.string.swiper_not_connected)));
	}

	@Test
	public void linksOverUsbUntilDetached() throws Exception {
		host = new Host(0);
		host.usb();
		link("USB 0001:0001", 2);
		host.drop();
		// link returns no screen, so the state is read from the activity that
		// MainActivity.getInstance() returns.
		assertTrue(waitState(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.swiper_not_connected)));
	}

	@Test
	public void usbPortThatDoesNotOpenHasItsConnectionClosedBeforeTheRetry() throws Exception {
		host = new Host(0);
		// The USB device is offered with an interrupt-type endpoint, so the port does not open and
		// the app retries.
		host.usb(UsbConstants.USB_ENDPOINT_XFER_INT);
		button(mainScreen(host, 2), "USB 0001:0001").setChecked(true);
		// A second claim shows that a retry took place.
		assertTrue(Host.waitFor(() -> TerminalUsbConnection.claims.size() >= 2, 10000));
		assertTrue(Host.waitFor(() -> TerminalUsbConnection.claims.get(0).closed, 2000));
	}

	@Test
	public void linksOverTheSerialPort() throws Exception {
		host = new Host(0);
		host.ip();
		host.serial();
		// The serial button is matched by its port prefix alone, because its text goes on with the
		// baud rate, as with 115200 in the first test.
		link(Host.SERIAL_PORT, 2);
	}

	@Test
	public void linksToADiscoveredIpTerminal() throws Exception {
		host = new Host(0);
		host.ip();
		// An IP companion is listed as its discovered MAC followed by the terminal name.
		link("A0:B1:C2:D3:E4:F0 - Terminal0", 2);
	}

	@Test
	public void linksToATerminalThatConnectsDirectly() throws Exception {
		host = new Host(0);
		host.direct(false);
		// With only direct connect offered, the list needs just its single entry.
		link("Use direct connect", 1);
	}
}
