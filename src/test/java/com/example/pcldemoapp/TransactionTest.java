/*
 * Runs payments from TestActivity over a Bluetooth link that the Before method brings to connected
 * before every test. host.terminal records, in its transactions and signatures, what reaches it.
 * payment clicks a main-screen button and launches TestActivity. submit types an amount, clicks a
 * button, waits for the status to show a duration and returns the result field. The tests check
 * the result text, the receipt lines passed to the service callback, the permission request and
 * share after a paper cut, the extended TLV data, signature capture and the result with no link.
 */
package com.example.pcldemoapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolix.pclservice.TransactionIn;
import com.alnolix.pclservice.TransactionOut;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Transactions over a Bluetooth link, with the terminal's receipt and signature events. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ServiceHost.class, TerminalUsbConnection.class })
public class TransactionTest {

	private Host host;
	// The main screen linked in the Before method. Tests open payment screens from it and read its
	// link state.
	private MainActivity main;

	@Before
	public void link() throws Exception {
		host = new Host(0);
		host.bluetooth();
		main = CompanionLinkTest.mainScreen(host, 2);
		CompanionLinkTest.button(main, Host.BT_ADDRESS).setChecked(true);
		assertTrue(CompanionLinkTest.waitState(main, main.getString(R.string.swiper_connected)));
	}

	@After
	public void stop() throws Exception {
		host.stop();
	}

	// The click only records an intent, so host then launches TestActivity for the test to drive.
	private TestActivity payment(int button) {
		main.findViewById(button).performClick();
		return host.launch(TestActivity.class).get();
	}

	// Waits, with a limit of 15000, until tvStatus contains Duration, which marks the request as
	// finished, then returns tvResult. An empty amount is typed as it is.
	private String submit(final TestActivity screen, String amount, int button) throws Exception {
		((EditText) screen.findViewById(R.id.etTotalAmount)).setText(amount);
		screen.findViewById(button).performClick();
		final TextView status = screen.findViewById(R.id.tvStatus);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return status.getText().toString().contains("Duration");
			}
		}, 15000));
		return ((EditText) screen.findViewById(R.id.tvResult)).getText().toString();
	}

	@Test
	public void standardTransactionIsAcceptedWithItsReceiptAndRefusedWithoutAmount() throws Exception {
		TestActivity screen = payment(R.id.button_doTransaction);
		String result = submit(screen, "1250", R.id.buttonSubmit);
		// Terminal echoes amount, currency and termNum exactly as it received them, so 978 and 58
		// are the values the app sent.
		assertTrue(result, result.startsWith("Transaction OK\nAmount:1250\nCurrency:978\nC3Error:SUCCESS\nTermNum:58"));
		assertEquals("1250", host.terminal.transactions.get(0));
		// With an empty amount Terminal refuses, because it accepts a standard transaction only
		// when the amount is not empty.
		assertTrue(submit(screen, "", R.id.buttonSubmit).startsWith("Transaction KO\nAmount:\n"));
	}

	@Test
	public void receiptEventsAreShownOnThePaymentScreen() throws Exception {
		final TestActivity screen = payment(R.id.button_doTransaction);
		final TransactionOut out = new TransactionOut();
		final boolean[] done = new boolean[2];
		// doTransaction blocks until the answer arrives, so it runs on a daemon thread while the
		// test registers the callback.
		com.alnolix.terminal.Terminal.background(new Runnable() {
			public void run() {
				TransactionIn in = new TransactionIn();
				in.setAmount("700");
				done[1] = screen.doTransaction(in, out);
				done[0] = true;
			}
		});
		((EditText) screen.findViewById(R.id.tvResult)).setText("");
		// The screen's private mCallback, fetched by reflection, is registered by hand so that
		// receipt events reach the screen during this transaction.
		screen.mPclService.registerCallback(callbackOf(screen));
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		}, 15000));
		assertTrue(done[1]);
		String receipt = ((EditText) screen.findViewById(R.id.tvResult)).getText().toString();
		// The text must hold the start and end markers and the lines that Terminal's receipt
		// prints, including the raw Cp1251 line turned back into text.
		assertTrue(receipt, receipt.contains("START RECEIPT") && receipt.contains("CUSTOMER") && receipt.contains("AMOUNT 700")
				&& receipt.contains("\u0421\u043f\u0430\u0441\u0438\u0431\u043e") && receipt.contains("END RECEIPT"));
		// The paper cut asks for the storage permission; once granted, the receipt's image is shared.
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
		// The permission is granted in the shadow and the result is then delivered by hand,
		// because Robolectric shows no permission dialog.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The receipt image is shared as a content URI, not as a file path.
		assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
	}

	// Reads the private mCallback field by reflection. It throws if TestActivity has no field with
	// that name.
	private static com.alnolix.pclservice.IPclServiceCallback callbackOf(TestActivity screen) throws Exception {
		java.lang.reflect.Field field = TestActivity.class.getDeclaredField("mCallback");
		field.setAccessible(true);
		return (com.alnolix.pclservice.IPclServiceCallback) field.get(screen);
	}

	@Test
	public void extendedSaleAndInitShowExtDataAndDecodedTlv() throws Exception {
		TestActivity screen = payment(R.id.btnDoTransactionExtended);
		((CheckBox) screen.findViewById(R.id.checkBox1)).setChecked(true);
		String result = submit(screen, "1250", R.id.buttonSubmit);
		assertTrue(result, result.startsWith("Transaction OK") && result.contains("ExtData:fd"));
		// tlvAnswer appends DFFF09 with APPROVED, and the toast shows it decoded as JSON.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("\"DFFF09\":\"APPROVED\""));
		// As text, ExtData is the answer's bytes alone, and the decoded TLV is still shown.
		((CheckBox) screen.findViewById(R.id.checkBox1)).setChecked(false);
		Button init = screen.findViewById(R.id.buttonInitialization);
		// Initialization is submitted with no amount. Its answer echoes the request's DC tag,
		// which the toast shows as 38.
		result = submit(screen, "", R.id.buttonInitialization);
		assertTrue(result, result.endsWith("APPROVED"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("\"DC\":\"38\""));
		// The initialization button stays disabled after its request completes.
		assertFalse(init.isEnabled());
	}

	@Test
	public void capturedSignatureReachesTheTerminal() throws Exception {
		TestActivity screen = payment(R.id.button_doTransaction);
		((EditText) screen.findViewById(R.id.etTotalAmount)).setText("20000");
		screen.findViewById(R.id.buttonSubmit).performClick();
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// This toast text is how the screen shows that the capture request arrived.
				return "shouldDoSignatureCapture".equals(ShadowToast.getTextOfLatestToast());
			}
		}, 15000));
		Bitmap signature = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		// The capture result is delivered by hand, with request code 1 and the bitmap under the
		// signature extra.
		screen.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("signature", signature));
		// Waits up to 10 seconds. A null here means no signature reached the terminal.
		byte[] received = host.terminal.signatures.poll(10, TimeUnit.SECONDS);
		assertNotNull(received);
		assertTrue(received.length > 0);
	}

	@Test
	public void noLinkFailsAtOnce() throws Exception {
		TestActivity screen = payment(R.id.button_doTransaction);
		// The payment screen stays open while the link drops.
		host.drop();
		assertTrue(CompanionLinkTest.waitState(main, main.getString(R.string.swiper_not_connected)));
		// With no link, the result field reads N/A.
		assertEquals("N/A", submit(screen, "1250", R.id.buttonSubmit));
	}
}
