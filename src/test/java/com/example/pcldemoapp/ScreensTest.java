/*
 * Checks the main screen's build-date label and the two buttons that open TestActivity in its
 * standard and extended form. It also checks the add-on version shown once a link is up, and that
 * choosing another companion brings up a new PclService bound to it. The tests reuse
 * CompanionLinkTest's static helpers for the list and the link state, and each test sets host
 * before the After method stops it.
 */
package com.example.pcldemoapp;

import android.view.View;
import android.widget.TextView;

import com.alnolix.pclservice.PclService;
import com.alnolix.pclservice.TransactionIn;
import com.alnolix.pclservice.TransactionOut;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The main screen, its two buttons, the add-on version and the service restart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ServiceHost.class, TerminalUsbConnection.class })
public class ScreensTest {

	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void buttonsOpenTheStandardAndTheExtendedForm() throws Exception {
		host = new Host(0);
		MainActivity main = CompanionLinkTest.mainScreen(host, 1);
		// Only the "Build date: 20" prefix is checked, so any date with a year starting in 20
		// passes.
		assertTrue(((TextView) main.findViewById(R.id.tvBuildDate)).getText().toString().startsWith("Build date: 20"));
		main.findViewById(R.id.button_doTransaction).performClick();
		// Robolectric records the started intent instead of showing the activity, so the target
		// class is read back from the shadow.
		assertEquals(TestActivity.class.getName(), org.robolectric.Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// host launches TestActivity separately. The standard form shows the total field and hides
		// the tip field.
		TestActivity standard = host.launch(TestActivity.class).get();
		assertEquals(View.VISIBLE, standard.findViewById(R.id.etTotalAmount).getVisibility());
		assertEquals(View.GONE, standard.findViewById(R.id.etTipAmount).getVisibility());
		main.findViewById(R.id.btnDoTransactionExtended).performClick();
		// After the extended button's click, the newly launched form shows both the tip field and
		// checkBox1.
		TestActivity extended = host.launch(TestActivity.class).get();
		assertEquals(View.VISIBLE, extended.findViewById(R.id.etTipAmount).getVisibility());
		assertEquals(View.VISIBLE, extended.findViewById(R.id.checkBox1).getVisibility());
	}

	@Test
	public void mainScreenShowsTheTerminalsAddonVersion() throws Exception {
		host = new Host(0);
		host.bluetooth();
		// The controller is kept so the activity can be paused and resumed later in this test.
		ActivityController<MainActivity> controller = host.launch(MainActivity.class);
		final MainActivity main = controller.get();
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((android.widget.RadioGroup) main.findViewById(R.id.optionRadioGroup)).getChildCount() >= 2;
			}
		}, 5000));
		CompanionLinkTest.button(main, Host.BT_ADDRESS).setChecked(true);
		assertTrue(CompanionLinkTest.waitState(main, main.getString(R.string.swiper_connected)));
		controller.pause().resume();
		// The label is read only after a pause and resume with the link up. 1.4.2 is
		// Terminal.VERSION, which Terminal sends in answer to a VERSION frame.
		assertEquals(main.getString(R.string.addon_version) + "1.4.2", ((TextView) main.findViewById(R.id.tvAddonVersion)).getText().toString());
	}

	@Test
	public void choosingAnotherCompanionRestartsTheServiceLinkedToIt() throws Exception {
		host = new Host(0);
		host.bluetooth();
		host.ip();
		final MainActivity main = CompanionLinkTest.mainScreen(host, 3);
		CompanionLinkTest.button(main, Host.BT_ADDRESS).setChecked(true);
		assertTrue(CompanionLinkTest.waitState(main, main.getString(R.string.swiper_connected)));
		// Kept so the service bound over Bluetooth can be told apart from the one after the
		// switch.
		final PclService first = ServiceHost.service();
		CompanionLinkTest.button(main, "A0:B1:C2:D3:E4:F0").setChecked(true);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// All four must hold at once: a service exists, it is not the first one, the
				// activity holds that same service, and the activity reports the companion
				// connected.
				return ServiceHost.service() != null && ServiceHost.service() != first
						&& main.mPclService == ServiceHost.service() && main.isCompanionConnected();
			}
		}, 15000));
		final boolean[] done = new boolean[2];
		// doTransaction blocks until the terminal answers, so it runs on a daemon thread from
		// Terminal.background. done[0] marks that it has finished and done[1] holds its result.
		com.alnolix.terminal.Terminal.background(new Runnable() {
			public void run() {
				TransactionIn in = new TransactionIn();
				in.setAmount("300");
				done[1] = main.doTransaction(in, new TransactionOut());
				done[0] = true;
			}
		});
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		}, 15000));
		assertTrue(done[1]);
		// The amount must be the first entry in host.terminal.transactions, which shows the
		// request went over the new link.
		assertEquals("300", host.terminal.transactions.get(0));
	}
}
