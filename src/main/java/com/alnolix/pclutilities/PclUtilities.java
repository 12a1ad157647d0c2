package com.alnolix.pclutilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Finds the companions (Bluetooth, USB, serial port, IP terminal) and keeps the activated one as
 * the single line of the pairing file, so activating one kind deactivates the others.
 */
public class PclUtilities {

	private static final String SETTINGS_ASSET = "pclservice.properties";
	private static final String DISCOVER_REQUEST = "PCL_DISCOVER";
	private static final String DEFAULT_SERIAL_FIELD = "115200";
	private static final Charset ASCII = Charset.forName("US-ASCII");
	private static final Charset UTF8 = Charset.forName("UTF-8");
	// One lock for every instance: the app and the service each have their own PclUtilities.
	private static final Object mFileLock = new Object();
	// Authorized USB devices, as (vendorId << 16) | productId.
	private static final Set<Integer> mAuthorizedVidPids = Collections.synchronizedSet(new HashSet<Integer>());

	private final Context mContext;
	private final String mFileName;

	public PclUtilities(Context context, String packageName, String fileName) {
		this.mContext = context;
		this.mFileName = fileName;
	}

	private File getPairingFile() {
		return new File(mContext.getFilesDir(), mFileName);
	}

	/**
	 * Returns the saved record of the activated companion, "" when none was saved and null only
	 * when the pairing file cannot be read.
	 */
	public String getActivatedCompanion() {
		synchronized (mFileLock) {
			File file = getPairingFile();
			if ( !file.exists() ) {
				return "";
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF8))) {
				String line = reader.readLine();
				return line == null ? "" : line;
			} catch (IOException e) {
				return null;
			}
		}
	}

	/** The saved record, with a read failure taken as nothing saved. */
	private String getSavedRecord() {
		String record = getActivatedCompanion();
		return record == null ? "" : record;
	}

	/**
	 * Overwrites the pairing file with record as its only line (no line end is written).
	 */
	private boolean saveRecord(String record) {
		synchronized (mFileLock) {
			try (OutputStream os = new FileOutputStream(getPairingFile(), false)) {
				os.write(record.getBytes(UTF8));
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}

	public boolean ActivateCompanion(String btAddress) {
		return saveRecord(btAddress);
	}

	public boolean activateUsbCompanion(String name) {
		return saveRecord(name);
	}

	public boolean activateSerialPortCompanion(String path, String field) {
		return saveRecord(path + " " + field);
	}

	public boolean activateIpTerminal(IpTerminal terminal) {
		boolean saved = saveRecord(terminal.getRecord());
		if ( saved ) {
			terminal.setActivated(true);
		}
		return saved;
	}

	/**
	 * Returns the value of key in the asset pclservice.properties, or null when the key or the
	 * file is missing.
	 */
	public String getSetting(String key) {
		Properties properties = new Properties();
		try (InputStream is = mContext.getAssets().open(SETTINGS_ASSET)) {
			properties.load(is);
		} catch (IOException e) {
			return null;
		}
		String value = properties.getProperty(key);
		return value == null ? null : value.trim();
	}

	// ---------------------------------------------------------------- Bluetooth

	/**
	 * Returns the bonded Bluetooth devices, empty when there is no adapter, it is off, or the
	 * permission is missing.
	 */
	public Set<BluetoothCompanion> GetPairedCompanions() {
		Set<BluetoothCompanion> companions = new LinkedHashSet<BluetoothCompanion>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if ( adapter == null ) {
			return companions;
		}
		try {
			if ( !adapter.isEnabled() ) {
				return companions;
			}
			Set<BluetoothDevice> devices = adapter.getBondedDevices();
			if ( devices != null ) {
				for ( BluetoothDevice device : devices ) {
					companions.add(new BluetoothCompanion(device));
				}
			}
		} catch (SecurityException e) {
			// BLUETOOTH_CONNECT not granted: no companion can be listed
		}
		return companions;
	}

	public class BluetoothCompanion {
		private final BluetoothDevice mDevice;

		BluetoothCompanion(BluetoothDevice device) {
			this.mDevice = device;
		}

		public BluetoothDevice getBluetoothDevice() {
			return mDevice;
		}

		public boolean isActivated() {
			return mDevice.getAddress().equalsIgnoreCase(getSavedRecord());
		}
	}

	// ---------------------------------------------------------------- USB

	private static int vidPidKey(int vid, int pid) {
		return ((vid & 0xFFFF) << 16) | (pid & 0xFFFF);
	}

	/** Adds a (vendorId, productId) pair to the devices listed, for every instance. */
	public static void AddAuthorizedVidPid(int vid, int pid) {
		mAuthorizedVidPids.add(vidPidKey(vid, pid));
	}

	public static boolean isIngenicoUsbDevice(UsbDevice device) {
		return device != null
				&& mAuthorizedVidPids.contains(vidPidKey(device.getVendorId(), device.getProductId()));
	}

	/** Returns the attached USB devices whose (vendorId, productId) pair is authorized. */
	public Set<UsbDevice> getUsbDevices() {
		Set<UsbDevice> devices = new LinkedHashSet<UsbDevice>();
		UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		if ( usbManager == null ) {
			return devices;
		}
		for ( UsbDevice device : usbManager.getDeviceList().values() ) {
			if ( isIngenicoUsbDevice(device) ) {
				devices.add(device);
			}
		}
		return devices;
	}

	/** Returns null for a device that is not authorized. */
	public UsbCompanion getUsbCompanion(UsbDevice device) {
		if ( !isIngenicoUsbDevice(device) ) {
			return null;
		}
		return new UsbCompanion(device);
	}

	public Set<UsbCompanion> getUsbCompanions() {
		Set<UsbCompanion> companions = new LinkedHashSet<UsbCompanion>();
		for ( UsbDevice device : getUsbDevices() ) {
			companions.add(new UsbCompanion(device));
		}
		return companions;
	}

	public UsbSerialPort getUsbSerialPort(UsbDevice device) {
		return new UsbSerialPort(device);
	}

	public class UsbCompanion {
		private final UsbDevice mDevice;

		UsbCompanion(UsbDevice device) {
			this.mDevice = device;
		}

		/** "USB VVVV:PPPP" in hex, the record saved when it is activated. */
		public String getName() {
			return String.format("USB %04X:%04X", mDevice.getVendorId(), mDevice.getProductId());
		}

		public boolean isActivated() {
			return getName().equals(getSavedRecord());
		}

		public UsbDevice getUsbDevice() {
			return mDevice;
		}
	}

	// ---------------------------------------------------------------- Serial port

	/** Returns the paths of the /dev entries whose name starts with "tty". */
	public Set<String> getSerialPortDevices() {
		Set<String> paths = new TreeSet<String>();
		String[] names = new File("/dev").list();
		if ( names != null ) {
			for ( String name : names ) {
				if ( name.startsWith("tty") ) {
					paths.add("/dev/" + name);
				}
			}
		}
		return paths;
	}

	/**
	 * Opens path for reading and writing; null when it cannot be opened. The caller closes the
	 * companion's file.
	 */
	public SerialPortCompanion getSerialPortCompanion(String path) {
		try {
			return new SerialPortCompanion(path, new RandomAccessFile(path, "rw"));
		} catch (IOException e) {
			return null;
		}
	}

	public class SerialPortCompanion {
		private final String mPath;
		private final RandomAccessFile mFile;

		SerialPortCompanion(String path, RandomAccessFile file) {
			this.mPath = path;
			this.mFile = file;
		}

		public RandomAccessFile getSerialPortDevice() {
			return mFile;
		}

		/**
		 * "path field": the field saved for this path, or the default speed 115200 when another
		 * companion is saved.
		 */
		@Override
		public String toString() {
			String record = getSavedRecord();
			String field = DEFAULT_SERIAL_FIELD;
			if ( record.startsWith(mPath + " ") ) {
				String[] parts = record.split(" ");
				if ( parts.length > 1 && !parts[1].isEmpty() ) {
					field = parts[1];
				}
			}
			return mPath + " " + field;
		}

		public boolean isActivated() {
			return toString().equals(getSavedRecord());
		}
	}

	// ---------------------------------------------------------------- IP terminals

	/**
	 * One discovery pass: sends "PCL_DISCOVER" to the configured discovery address and port, then
	 * collects "name\nmac\nssl" answers until discovery_timeout_ms has passed. Malformed answers
	 * are skipped; an I/O error gives what was collected so far.
	 */
	public Set<IpTerminal> getIPTerminals() {
		Set<IpTerminal> terminals = new LinkedHashSet<IpTerminal>();
		int timeout = Integer.parseInt(getSetting("discovery_timeout_ms"));
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			byte[] request = DISCOVER_REQUEST.getBytes(ASCII);
			socket.send(new DatagramPacket(request, request.length,
					InetAddress.getByName(getSetting("discovery_address")), Integer.parseInt(getSetting("discovery_port"))));
			long deadline = System.currentTimeMillis() + timeout;
			byte[] buffer = new byte[1024];
			while ( true ) {
				long left = deadline - System.currentTimeMillis();
				if ( left <= 0 ) {
					break;
				}
				socket.setSoTimeout((int) left);
				DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
				socket.receive(answer);
				String[] fields = new String(answer.getData(), answer.getOffset(), answer.getLength(), ASCII).split("\n", -1);
				if ( fields.length != 3 || !("1".equals(fields[2]) || "0".equals(fields[2])) ) {
					continue;
				}
				String ip = answer.getAddress().getHostAddress();
				terminals.add(new IpTerminal(fields[0], fields[1], ip, Integer.parseInt(fields[2])));
			}
		} catch (IOException e) {
			// time-out or network error: keep what was collected
		}
		return terminals;
	}

	public class IpTerminal {
		private final String mName;
		private final String mMac;
		private final String mIp;
		private final int mSsl;
		private boolean mActivated;

		public IpTerminal(String name, String mac, String ip, int ssl) {
			this.mName = name;
			this.mMac = mac;
			this.mIp = ip;
			this.mSsl = ssl;
			this.mActivated = getRecord().equals(getSavedRecord());
		}

		/** The saved record: name_ip_mac_ssl, ssl "1" or "0". */
		String getRecord() {
			return mName + "_" + mIp + "_" + mMac + "_" + (mSsl != 0 ? "1" : "0");
		}

		public String getName() {
			return mName;
		}

		public String getMac() {
			return mMac;
		}

		public boolean isActivated() {
			return mActivated;
		}

		public void setActivated(boolean activated) {
			this.mActivated = activated;
		}

		public boolean activate() {
			return activateIpTerminal(this);
		}
	}
}
