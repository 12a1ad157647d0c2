package com.example.pcldemoapp;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/**
 * The app's start under Robolectric (not a test): the terminal stand-in on every link kind,
 * MainActivity launched, and what the main screen shows printed. With an argument (bt, usb,
 * serial, ip, direct), that companion is then chosen and the screen printed again once linked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ServiceHost.class, TerminalUsbConnection.class })
public class Start {

	public static void main(String[] args) {
		// The test class runs in Robolectric's own class loader: the argument goes by a property.
		System.setProperty("start.companion", args.length > 0 ? args[0] : "");
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		String companion = System.getProperty("start.companion", "");
		final Host host = new Host(0);
		host.bluetooth();
		host.usb();
		host.ip();
		host.serial();
		if (companion.equals("direct")) {
			host.direct(false);
		}
		ActivityController<MainActivity> controller = host.launch(MainActivity.class);
		final MainActivity screen = controller.get();
		final RadioGroup list = screen.findViewById(R.id.optionRadioGroup);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() >= 5;
			}
		}, 5000);
		print(screen);
		if (!companion.isEmpty()) {
			String[] texts = { "direct", "Use direct connect", "bt", Host.BT_ADDRESS, "usb", "USB ", "serial", Host.SERIAL_PORT, "ip", "Terminal0" };
			for (int i = 0; i < list.getChildCount(); i++) {
				String text = ((RadioButton) list.getChildAt(i)).getText().toString();
				for (int k = 0; k < texts.length; k += 2) {
					if (companion.equals(texts[k]) && text.contains(texts[k + 1])) {
						((RadioButton) list.getChildAt(i)).setChecked(true);
					}
				}
			}
			Host.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return screen.isCompanionConnected();
				}
			}, 15000);
			// The screen reads the add-on version when it resumes.
			controller.pause().resume();
			print(screen);
		}
		host.stop();
	}

	private static void print(MainActivity screen) {
		System.out.println("---- main screen ----");
		for (int id : new int[] { R.id.tvBuildDate, R.id.tvAddonVersion, R.id.tvState }) {
			System.out.println(((TextView) screen.findViewById(id)).getText());
		}
		RadioGroup list = screen.findViewById(R.id.optionRadioGroup);
		for (int i = 0; i < list.getChildCount(); i++) {
			RadioButton button = (RadioButton) list.getChildAt(i);
			System.out.println((button.isChecked() ? "(x) " : "( ) ") + button.getText());
		}
		System.out.println(screen.findViewById(R.id.button_doTransaction).getVisibility() == View.VISIBLE
				? "[Do Transaction] [Do Transaction Extended]" : "");
	}
}
