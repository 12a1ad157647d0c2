package com.example.pcldemoapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;

import com.alnolix.pclutilities.PclUtilities;
import com.alnolix.terminal.Terminal;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The terminal stand-in's side of the machine under Robolectric (not the app's code): gives the
 * shadows a bonded Bluetooth device and a USB device, makes the serial port's pty with socat, puts
 * the terminal on each link kind and launches the screens. Register ServiceHost and
 * TerminalUsbConnection as shadows.
 */
public class Host {

	public static final String BT_ADDRESS = "00:11:22:33:44:55";
	public static final String SERIAL_PORT = "/dev/ttyS3";
	public final Terminal terminal;
	private final Application app = RuntimeEnvironment.getApplication();
	private final InetAddress address;
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	private ShadowBluetoothSocket bluetooth;
	private UsbDevice usbDevice;
	private Process socat;
	private RandomAccessFile ptyHold;

	public Host(int ssl) throws IOException {
		terminal = new Terminal("Terminal" + ssl, "A0:B1:C2:D3:E4:F" + ssl, ssl);
		address = InetAddress.getByName(setting("discovery_address"));
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_PHONE_STATE);
	}

	public static String setting(String key) {
		return new PclUtilities(RuntimeEnvironment.getApplication(), "com.example.pcldemoapp", "pairing_addr.txt").getSetting(key);
	}

	/** A bonded device whose RFCOMM socket's streams the terminal serves. */
	public void bluetooth() throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(BT_ADDRESS);
		shadowOf(device).setName("BT terminal");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		// Robolectric hands the app the same socket, whatever the UUID.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		bluetooth = shadowOf(socket);
		serve(bluetooth.getOutputStreamSink(), bluetooth.getInputStreamFeeder());
	}

	/** An attached USB device, VID 1 PID 1 with bulk endpoints, permission granted. */
	public void usb() {
		usb(UsbConstants.USB_ENDPOINT_XFER_BULK);
	}

	/** The same device with endpoints of the given type. */
	public void usb(int endpointType) {
		UsbInterface intf = new UsbInterface(0, 0, "serial", 0xFF, 0, 0);
		intf.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, endpointType, 64, 0),
				new UsbEndpoint(0x01, endpointType, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
		configuration.setInterfaces(new Parcelable[] { intf });
		usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 1, 0, 0, 0, "Maker", "USB terminal", "1.0",
				new UsbConfiguration[] { configuration }, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return "1";
					}
				});
		TerminalUsbConnection.fromTerminal.clear();
		TerminalUsbConnection.claimed = null;
		TerminalUsbConnection.claims.clear();
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, true);
		Terminal.background(new Runnable() {
			public void run() {
				while (TerminalUsbConnection.claimed == null) {
					SystemClock.sleep(10);
				}
				terminal.serve(TerminalUsbConnection.claimed.getOutgoingDataStream(), new OutputStream() {
					public void write(int b) {
						write(new byte[] { (byte) b }, 0, 1);
					}

					public void write(byte[] b, int off, int len) {
						TerminalUsbConnection.fromTerminal.add(Arrays.copyOfRange(b, off, off + len));
					}
				});
			}
		});
	}

	/** An IP terminal: TCP on terminal_port, answering discovery on discovery_port. */
	public void ip() throws IOException {
		terminal.listen(address, Integer.parseInt(setting("terminal_port")));
		terminal.answerDiscovery(address, Integer.parseInt(setting("discovery_port")));
	}

	/** The serial port: a pty at /dev/ttyS3 that socat joins to the IP terminal's port (call ip first). */
	public void serial() throws Exception {
		socat = new ProcessBuilder("socat", "pty,link=" + SERIAL_PORT + ",raw,echo=0",
				"tcp:" + setting("discovery_address") + ":" + setting("terminal_port")).inheritIO().start();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new java.io.File(SERIAL_PORT).exists();
			}
		}, 5000);
		// Held open so that the app closing the port does not hang the pty up.
		ptyHold = new RandomAccessFile(SERIAL_PORT, "rw");
	}

	/** Direct connect: the terminal connects to the service's link port, or to its TLS tunnel. */
	public void direct(boolean ssl) throws Exception {
		KeyStore trusted = null;
		if (ssl) {
			trusted = KeyStore.getInstance("PKCS12");
			try (InputStream in = app.getAssets().open("serverb.p12")) {
				trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
			}
		}
		terminal.connect(address, Integer.parseInt(setting(ssl ? "ssl_port" : "link_port")), trusted);
	}

	/** The terminal goes away from the Bluetooth, USB and serial links. */
	public void drop() throws IOException {
		if (bluetooth != null) bluetooth.getInputStreamFeeder().close();
		if (usbDevice != null) {
			shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(usbDevice);
			app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
		}
		if (socat != null) socat.destroy();
		terminal.close();
	}

	public <T extends Activity> ActivityController<T> launch(Class<T> screen) {
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		screens.add(controller);
		return controller;
	}

	/** Runs the main looper until the condition holds or the time is up. */
	public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (Looper.myLooper() == Looper.getMainLooper()) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			Thread.sleep(20);
		}
		return true;
	}

	/** Ends the screens, the service and the terminal's links. */
	public void stop() throws Exception {
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
		ServiceHost.destroy();
		drop();
		if (ptyHold != null) ptyHold.close();
		if (socat != null) socat.waitFor();
	}

	private void serve(final InputStream in, final OutputStream out) {
		Terminal.background(new Runnable() {
			public void run() {
				terminal.serve(in, out);
			}
		});
	}
}
