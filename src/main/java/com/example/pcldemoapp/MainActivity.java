/*
 * Lets the user choose which terminal companion to use (direct connect, paired Bluetooth, USB,
 * serial port or IP) and keeps a PclService started and bound for it. onCreate and onResume start
 * and bind the service, then rebuild a radio list of terminals through refreshTerminalsList. That
 * method adds the local buttons at once and then lets GetIpTerminalsTask add IP terminals from a
 * background thread. Picking a button in onCheckedChanged activates that companion through
 * PclUtilities and, after the first pick, restarts the service off the UI thread. A USB broadcast
 * receiver refreshes the list on attach, detach and permission results, and the service reference,
 * bound flag and transactionType sit in public static fields.
 */
package com.example.pcldemoapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alnolix.pclservice.PclService;
import com.alnolix.pclutilities.PclUtilities;
import com.alnolix.pclutilities.PclUtilities.BluetoothCompanion;
import com.alnolix.pclutilities.PclUtilities.IpTerminal;
import com.alnolix.pclutilities.PclUtilities.SerialPortCompanion;
import com.alnolix.pclutilities.PclUtilities.UsbCompanion;
import com.alnolix.pclutilities.SslObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MainActivity extends CommonActivity implements OnClickListener,OnCheckedChangeListener {
	/**
	 * Action of the PendingIntent built in onCreate; the receiver matches it to get the user's
	 * answer to a USB permission request.
	 */
	private static final String ACTION_USB_PERMISSION = "com.example.pcldemoapp.USB_PERMISSION";
	private static final String TAG = "PCLTESTAPP";
	/**
	 * Most recently created instance, set in onCreate and returned by getInstance; every error
	 * toast uses it as its context.
	 */
	private static MainActivity mainActivity;
	/**
	 * Static so the connection outlives a single activity instance; initService replaces it only
	 * when not already bound.
	 */
	public static PclServiceConnection pclServiceConnection;
	private PclUtilities mPclUtil;
	/**
	 * Stays 0 until a transaction button is pressed, then holds 1 for the plain button or 2 for
	 * the extended one, set just before TestActivity is started.
	 */
	public static int transactionType = 0;
	/**
	 * Identifies the selected companion, either as a button label or as the raw
	 * activated-companion string. It is restored across configuration changes and compared in
	 * onCheckedChanged so the same choice is not activated twice.
	 */
	private CharSequence mCurrentDevice;
	/**
	 * Written from bindService's result and from the connection callbacks; initService binds only
	 * while it is false.
	 */
	static public boolean isPclServiceBound = false;
	static public PclService pclService = null;
	private UsbManager mUsbManager = null;
	private boolean sslActivated = false;
	private RadioGroup mRadioGroup;
	/**
	 * True when a selection change should restart the service; a resume with nothing checked
	 * leaves it false, so the first pick only activates.
	 */
	private boolean mRestart;
	private TextView tvSwiperState;
	private TextView tvSerialNumber;
	private TextView tvPclAddonVersion;
	/**
	 * Next id for a new radio button. It is reset to 0 whenever the list is cleared, so each id
	 * equals the button's child index, which getChildAt(id) in onCheckedChanged and
	 * onRetainNonConfigurationInstance depends on.
	 */
	private int terminalCounter = 0;
	/**
	 * IP terminals shown in the list, deduplicated by MAC; a copy-on-write set, so the discovery
	 * thread can iterate it while the UI thread clears or adds entries.
	 */
	private Set<IpTerminal> terminals =  new CopyOnWriteArraySet<IpTerminal>();

	/**
	 * Binds to PclService only when not already bound; the binder arrives later in
	 * PclServiceConnection.onServiceConnected, and any exception is shown as a long toast instead
	 * of propagating.
	 */
	@SuppressLint("NewApi")
	@Override
	public void initService() {
        try
        {
            if(!isPclServiceBound) {
                pclServiceConnection = new PclServiceConnection();
                Intent i = new Intent(this, PclService.class);
                i.putExtra("PACKAGE_NAME", "com.example.pcldemoapp");
				i.putExtra("FILE_NAME","pairing_addr.txt");
                i.putExtra("ENABLE_LOG", false);
				i.putExtra("SSL_OBJECT", false);
                // When bindService returns false the flag stays false, so the next initService
                // call tries again.
                isPclServiceBound = bindService(i, pclServiceConnection, Context.BIND_AUTO_CREATE);
				Toast.makeText(MainActivity.this, "Service Initialzed", Toast.LENGTH_SHORT ).show();
            }
        }
        catch (Exception e)
        {
            String exception ="[Exception in MainActivity:initService] \n[" +
                    e.getLocalizedMessage() + "]";
            showToast(mainActivity, exception, Toast.LENGTH_LONG);
        }
		
	}



	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        try
        {
            super.onCreate(savedInstanceState);
            Log.d(TAG, "WelcomeActivity start");

            setContentView(R.layout.activity_main);
            // Holds the label returned by onRetainNonConfigurationInstance before a configuration
            // change, or null on a fresh start.
            mCurrentDevice = (CharSequence) getLastNonConfigurationInstance();
            Log.d(TAG, "mCurrentDevice = "+mCurrentDevice);

            findViewById(R.id.button_doTransaction).setOnClickListener(this);
            findViewById(R.id.btnDoTransactionExtended).setOnClickListener(this);
            // The plain transaction button starts disabled; onResume and every selection change
            // enable it again.
            findViewById(R.id.button_doTransaction).setEnabled(false);
            findViewById(R.id.btnDoTransactionExtended).setEnabled(true);
            mRadioGroup = (RadioGroup) findViewById(R.id.optionRadioGroup);
            tvSwiperState = (TextView) findViewById(R.id.tvState);
            tvSerialNumber = (TextView) findViewById(R.id.tvSerialNumber);

            TextView tvBuildDate = (TextView) findViewById(R.id.tvBuildDate);
            tvPclAddonVersion = (TextView) findViewById(R.id.tvAddonVersion);
            tvBuildDate.setText(getString(R.string.build_date) + " " + BuildConfig.BUILD_TIME);

            mainActivity = this;

            mPclUtil = new PclUtilities(this, "com.example.pcldemoapp", "pairing_addr.txt");
            mPclUtil.AddAuthorizedVidPid(1,1);
			// Starts and binds early only when a companion is already activated; otherwise the
			// calls in onResume do it.
			if(!mPclUtil.getActivatedCompanion().isEmpty()) {
				startPclService();
				initService();
			}

            mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            // The receiver is registered only when the USB service exists, while onDestroy
            // unregisters it in every case.
            if(mUsbManager != null)
            {
                mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                registerReceiver(mUsbReceiver, filter);
            }


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // only for Android 6 / API 23 or later
                List<String> permissions = new ArrayList<String>();

                List<String> permissionsList = new ArrayList<String>();

                permissionsList.add(Manifest.permission.READ_PHONE_STATE);

                // Collects only the permissions not yet granted, so nothing is requested when all
                // are held.
                for (String permission : permissionsList) {
                    int result = ActivityCompat.checkSelfPermission(this, permission);

                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(permission);
                    }
                }

                if (!permissions.isEmpty()) {
                    String[] params = permissions.toArray(new String[permissions.size()]);
                    int requestCode = 111;  // any arbitrary random number
                    ActivityCompat.requestPermissions(this, params, requestCode);
                }
            }

        }
        catch (Exception e)
        {
            String exception ="[Exception in MainActivity:onCreate] \n[" +
                    e.getLocalizedMessage() + "]";
            showToast(mainActivity, exception, Toast.LENGTH_LONG);
        }
	}
	
	@Override
	protected void onResume() {
        try
        {
            // The list is rebuilt before the listener is attached, and mRestart is read from the
            // rebuilt group.
            refreshTerminalsList("onResume");

            // -1 means nothing is checked. After a rotation that restored a checked device,
            // mRestart is true and the next pick restarts the service.
            mRestart = mRadioGroup.getCheckedRadioButtonId() != -1;
            mRadioGroup.setOnCheckedChangeListener(this);
            findViewById(R.id.button_doTransaction).setEnabled(true);
            findViewById(R.id.btnDoTransactionExtended).setEnabled(true);
            startPclService();
			initService();
            // Restores the flag that onRetainNonConfigurationInstance may have cleared, so a later
            // onDestroy stops the service.
            mReleaseService = 1;
            checkPclSwiperState();
            super.onResume();
        }
        catch (Exception e)
        {
            String exception ="[Exception in MainActivity:onResume] \n[" +
                    e.getLocalizedMessage() + "]";
            showToast(mainActivity, exception, Toast.LENGTH_LONG);
        }
	}

	private void checkPclSwiperState() {
        try
        {
            // Green label when isCompanionConnected reports true, red otherwise; the addon version
            // is shown only once the connection callback has set mPclService.
            if(isCompanionConnected())
            {
                tvSwiperState.setText(R.string.swiper_connected);
                tvSwiperState.setTextColor(Color.GREEN);
            }
            else
            {
                tvSwiperState.setText(R.string.swiper_not_connected);
                tvSwiperState.setTextColor(Color.RED);
            }

            if(mPclService != null) {
                tvPclAddonVersion.setText(getString(R.string.addon_version)+mPclService.getAddonVersion());
            }
        }
        catch (Exception e)
        {
            String exception ="[Exception in MainActivity:checkPclSwiperState] \n[" +
                    e.getLocalizedMessage() + "]";
            showToast(mainActivity, exception, Toast.LENGTH_LONG);
        }

	}

	public static MainActivity getInstance(){
		return mainActivity;
	}

	@Override
	protected void onDestroy() {
        // Unbinds first, then stops the service only when mReleaseService is 1; a configuration
        // change sets it to 0 beforehand so the service keeps running.
        try
        {
            Log.d(TAG, "WelcomeActivity: " + "onDestroy");
            super.onDestroy();
            releaseService();
            if (mReleaseService == 1) {
                stopPclService();
            }
            unregisterReceiver(mUsbReceiver);
        }
        catch (Exception e)
        {
            String exception ="[Exception in MainActivity:onDestroy] \n[" +
                    e.getLocalizedMessage() + "]";
            showToast(mainActivity, exception, Toast.LENGTH_LONG);
        }
	}


	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks this destruction as a configuration change for onDestroy.
		mReleaseService = 0;
		int id = mRadioGroup.getCheckedRadioButtonId();
		CharSequence cs;
		// Returns the checked button's text, or an empty string when nothing is checked; onCreate
		// reads it back into mCurrentDevice.
		if (id == -1)
			cs = "";
		else {
			RadioButton rb = (RadioButton) mRadioGroup.getChildAt(id);
			cs = rb.getText();
		}
		return cs;
	}

	

	@Override
	public void onClick(View v) {
        try
        {
            int id = v.getId();
            Intent i;
            // Both buttons open TestActivity and differ only in the transactionType set first;
            // clicks on any other view are ignored.
            if (id == R.id.btnDoTransactionExtended || id == R.id.button_doTransaction) {
                if (v.getId() == R.id.button_doTransaction)
                    transactionType = 1;

                else if (v.getId() == R.id.btnDoTransactionExtended)
                    transactionType = 2;

                i = new Intent(this, TestActivity.class);
                startActivity(i);
            }
        }
        catch (Exception e)
        {
            String exception ="[Exception in MainActivity:onClick] \n[" +
                    e.getLocalizedMessage() + "]";
            showToast(mainActivity, exception, Toast.LENGTH_LONG);
        }


	}

    @Override
    public void onStateChanged(String state) {
        try
        {
            // Only the exact string CONNECTED counts as connected; any other state shows not
            // connected and clears the serial number text.
            if (state.equals("CONNECTED")) {
                tvSwiperState.setText(R.string.swiper_connected);
                tvSwiperState.setTextColor(Color.GREEN);
            }
            else {
                tvSwiperState.setText(R.string.swiper_not_connected);
                tvSwiperState.setTextColor(Color.RED);
                tvSerialNumber.setText("");
            }
        }
        catch (Exception e)
        {
            String exception ="[Exception in MainActivity:onStateChanged] \n[" +
                    e.getLocalizedMessage() + "]";
            showToast(mainActivity, exception, Toast.LENGTH_LONG);
        }

    }

    @Override
    void onPclServiceConnected() {
        // Reached from PclServiceConnection after mPclService is set. It calls
        // addDynamicBridgeLocal on the service, then refreshes the state label; the null check
        // skips the refresh when the views were never looked up.
        try
        {
            Log.d(TAG, "onPclServiceConnected");
            if (mPclService != null) {
                mPclService.addDynamicBridgeLocal(6000,0);
            }
            if (tvSwiperState != null)
                checkPclSwiperState();
        }
        catch (Exception e)
        {
            String exception ="[Exception in MainActivity:onPclServiceConnected] \n[" +
                    e.getLocalizedMessage() + "]";
            showToast(mainActivity, exception, Toast.LENGTH_LONG);
        }
    }
	
	
    private void startPclService() {
        try
        {
            // Starts the service once per mServiceStarted cycle with the package, pairing file
            // name, the saved logging preference (true when never saved) and an SslObject; the
            // flag is set only when startService returns a component.
            if (!mServiceStarted) {
                SslObject sslObject = new SslObject("serverb.p12", "KEYSTORE_PASSWORD");
                SharedPreferences settings = getSharedPreferences("PCLSERVICE", MODE_PRIVATE);
                boolean enable_log = settings.getBoolean("ENABLE_LOG", true);
                Intent i = new Intent(this, PclService.class);
                i.putExtra("PACKAGE_NAME", "com.example.pcldemoapp");
                i.putExtra("FILE_NAME", "pairing_addr.txt");
                i.putExtra("ENABLE_LOG", enable_log);
                i.putExtra("SSL_OBJECT", sslObject);
                if (getApplicationContext().startService(i) != null) {
                    mServiceStarted = true;
                }
            }
        }
        catch (Exception e)
        {
            String exception ="[Exception in MainActivity:startPclService] \n[" +
                    e.getLocalizedMessage() + "]";
            showToast(mainActivity, exception, Toast.LENGTH_LONG);
        }
    }
	
	
    private void stopPclService() {
        try
        {
            // Stops only what this activity recorded as started, and clears the flag only when
            // stopService reports that it stopped a running service, so a failed stop keeps
            // startPclService skipping.
            if (mServiceStarted) {
                Log.d(TAG, "WelcomeActivity: " + "stopPclService");
                Intent i = new Intent(this, PclService.class);
                if (getApplicationContext().stopService(i)) {
                    mServiceStarted = false;
                }
            }
        }
        catch (Exception e)
        {
            String exception ="[Exception in MainActivity:stopPclService] \n[" +
                    e.getLocalizedMessage() + "]";
            showToast(mainActivity, exception, Toast.LENGTH_LONG);
        }
    }

	/**
	 * Releases, stops, starts and rebinds on a pool thread so a fresh service runs after the
	 * selection changed; stopping must come before starting, since startPclService does nothing
	 * while mServiceStarted is true.
	 */
	class RestartServiceTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... tmp) {
			releaseService();
			stopPclService();
			startPclService();
			 initService();
			return true;
		}
	}
	

	private class PclServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService) {
            try
            {
                PclService.LocalBinder binder = (PclService.LocalBinder) boundService;
                // Sets both the inherited mPclService and the static pclService before marking the
                // binding and notifying onPclServiceConnected.
                mPclService = pclService = binder.getService();
                isPclServiceBound = true;
                onPclServiceConnected();
            }
            catch (Exception e)
            {
                String exception ="[Exception in MainActivity:PclServiceConnection:onServiceConnected] \n[" +
                        e.getLocalizedMessage() + "]";
                showToast(mainActivity, exception, Toast.LENGTH_LONG);
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears the static reference and flag so the next initService call binds again.
			pclService = null;
			isPclServiceBound = false;
		}
	}


	/**
	 * Polls for IP terminals on a pool thread and publishes each new one; onProgressUpdate then
	 * runs on the UI thread and turns it into a radio button.
	 */
	private class GetIpTerminalsTask extends AsyncTask<Object, IpTerminal, String> {
	    Context context;
	    public GetIpTerminalsTask(Context context)
        {
            this.context = context;
        }
	    
		@Override
		protected String doInBackground(Object... params) {
			// Four rounds of discovery; a terminal found in several rounds is published only once
			// because of the MAC check below.
			for (int i = 0; i < 4; i++) {
				Set<IpTerminal> terminalsRetrived = mPclUtil.getIPTerminals();

				for(IpTerminal term1 : terminalsRetrived) {
					boolean bExist=false;
					for(IpTerminal term2 : terminals) {
						// Also skips the fallback IP terminal that refreshTerminalsList put in
						// terminals before this task started.
						if(term1.getMac().equals(term2.getMac())) {
							bExist=true;
							break;
						}
					}
				
					if(!bExist) {
						terminals.add(term1);
						publishProgress(term1);
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(IpTerminal... values) {
            try
            {

                String activated="";
                IpTerminal term = values[0];



                // When mCurrentDevice is a raw activated string with at least three underscore
                // fields, fields 2 and 0 are rebuilt into the "mac - name" label form, e.g.
                // A_B_C_1 becomes "C - A". A discovered terminal with that label already has a
                // button and is skipped.
                if(mCurrentDevice != null) {
                String activatedtab[] = mCurrentDevice.toString().split("_");
                    if(activatedtab.length>2){
                        activated = activatedtab[2] + " - " + activatedtab[0];
                    }
                }

                Log.d(TAG,"GetIpTerminals: activated="+activated);
                Log.d(TAG,"GetIpTerminals: term="+term.getMac()+" - "+term.getName());
                if(!activated.equals(term.getMac()+" - "+term.getName())) {

                    RadioButton radioButton = new RadioButton(context);
                    radioButton.setText(term.getMac()+" - "+term.getName());
                    // Ids continue from terminalCounter, keeping each id equal to the button's
                    // child index.
                    radioButton.setId(terminalCounter);
                    // The "ip" tag routes a pick of this button to the IP branch of
                    // onCheckedChanged.
                    radioButton.setTag("ip");

                    if (term.isActivated()) {
                        radioButton.setChecked(true);
                        mCurrentDevice = term.getMac() + " - " + term.getName();

                        // Field 3 of the activated-companion string is the SSL flag, where "1"
                        // means enabled.
                        String terminalIp[] = mPclUtil.getActivatedCompanion().split("_");
                        sslActivated = terminalIp[3].equals("1");
                    }
                    mRadioGroup.addView(radioButton);
                    terminalCounter++;
                }
            }
            catch (Exception e)
            {
                String exception ="[Exception in MainActivity:mUsbReceiver] \n[" +
                        e.getLocalizedMessage() + "]";
                showToast(mainActivity, exception, Toast.LENGTH_LONG);
            }
		}
	}
	
	
    /**
     * Clear the current list of displayed terminals.
     * List all the possible terminals (BT, USB, serial port or IP) found and paired.
     */
    @SuppressLint("NewApi")
	void refreshTerminalsList(String reason) {
        try
        {
            // The whole rebuild runs under this lock. bFound records whether any companion
            // reported itself activated; when none did, the fallback at the end picks the button
            // to check.
            synchronized (mRadioGroup) {
                Log.d(TAG, "refreshTerminalsList: " + reason);
                boolean bFound = false;

                // Clearing the views and resetting terminalCounter together keep ids equal to
                // indexes; the direct-connect button is always index 0, which the
                // broadcast-address branch below depends on.
                mRadioGroup.removeAllViewsInLayout();
				terminalCounter = 0;
				
				RadioButton radioButton = new RadioButton(this);
				radioButton.setText(getString(R.string.use_direct_connect));
				radioButton.setId(terminalCounter);
				if (mCurrentDevice != null && mCurrentDevice.toString().equals(getString(R.string.use_direct_connect))) {
					bFound = true;
					radioButton.setChecked(true);
				}
				mRadioGroup.addView(radioButton); terminalCounter++;

				// Bluetooth labels take the form "address - name"; onCheckedChanged recognizes
				// them by the ':' at index 2.
				Set<BluetoothCompanion> btComps = mPclUtil.GetPairedCompanions();
				if ((btComps != null) && btComps.size() > 0) {
					for (BluetoothCompanion comp : btComps) {
						Log.d(TAG, comp.getBluetoothDevice().getAddress());

						RadioButton radioButton1 = new RadioButton(this);
						radioButton1.setText(comp.getBluetoothDevice().getAddress() + " - " + comp.getBluetoothDevice().getName());
						radioButton1.setId(terminalCounter);
						if (comp.isActivated()) {
							bFound = true;
							radioButton1.setChecked(true);
							mCurrentDevice = comp.getBluetoothDevice().getAddress() + " - " + comp.getBluetoothDevice().getName();
							showToast(mainActivity, "Bluetooth devices: "+mCurrentDevice.toString(), Toast.LENGTH_SHORT);
						} else
							radioButton1.setChecked(false);
						mRadioGroup.addView(radioButton1); terminalCounter++;
					}
				}

				Set<UsbDevice> usbDevs = mPclUtil.getUsbDevices();
				if ((usbDevs != null) && usbDevs.size() > 0) {
					for (UsbDevice dev : usbDevs) {
						Log.d(TAG, "refreshTerminalsList:" + dev.toString());
						// A device lacking permission triggers a request only while none is
						// pending and none has ever been granted, and it gets no button this pass;
						// the receiver refreshes the list after a grant. In every other case the
						// device is looked up as a companion.
						if (!mUsbManager.hasPermission(dev) &&
								!mPermissionRequested &&
								!mPermissionGranted) {
							Log.d(TAG, "refreshTerminalsList: requestPermission");
							showToast(mainActivity, "refreshTerminalsList: requestPermission", Toast.LENGTH_SHORT);
							mPermissionRequested = true;
							mUsbManager.requestPermission(dev, mPermissionIntent);
						} else {
							UsbCompanion comp = mPclUtil.getUsbCompanion(dev);
							if (comp != null) {
								RadioButton radioButton1 = new RadioButton(this);
								radioButton1.setText(comp.getName());
								radioButton1.setId(terminalCounter);
								if (comp.isActivated()) {
									bFound = true;
									radioButton1.setChecked(true);
									mCurrentDevice = comp.getName();
									showToast(mainActivity, "refreshTerminalsList: "+mCurrentDevice.toString(), Toast.LENGTH_SHORT);
								} else
									radioButton1.setChecked(false);
								mRadioGroup.addView(radioButton1);
								terminalCounter++;
							} else {
								Log.d(TAG, "refreshTerminalsList: getUsbCompanion returns null");
							}
						}
					}
				}


				Set<String> serialDevices = mPclUtil.getSerialPortDevices();
				if ((serialDevices != null) && (serialDevices.size() > 0)) {
					// Only these three device paths are listed; every other serial device is
					// ignored.
					String[] serialPortAutho = {"/dev/ttyMT0", "/dev/ttyHSL1", "/dev/ttyS3"};
					for (String fileDev : serialDevices) {
						for (String serialPort : serialPortAutho) {
							if (fileDev.equals(serialPort)) {
								String tmpStr;
								// Falls back to the activated-companion string when no selection
								// is known yet.
								if(mCurrentDevice == null){
									tmpStr = mPclUtil.getActivatedCompanion();
								}
								else {
									tmpStr = mCurrentDevice.toString();
								}

								// When the stored selection begins with this port, its text is
								// shown checked as it is and no companion lookup happens; the
								// break moves on to the next device.
								if(tmpStr.startsWith(serialPort)) {
									RadioButton radioButton1 = new RadioButton(this);
									radioButton1.setText(tmpStr);
									radioButton1.setId(terminalCounter);
									bFound = true;
									radioButton1.setChecked(true);
									mRadioGroup.addView(radioButton1);
									terminalCounter++;
									break;
								}

								SerialPortCompanion comp = mPclUtil.getSerialPortCompanion(fileDev);
								if (comp != null) {

									RadioButton radioButton1 = new RadioButton(this);
									radioButton1.setText(comp.toString());
									radioButton1.setId(terminalCounter);
									if (comp.isActivated()) {
										bFound = true;
										radioButton1.setChecked(true);
										mCurrentDevice = comp.toString();
									} else
										radioButton1.setChecked(false);
									mRadioGroup.addView(radioButton1);
									terminalCounter++;
									// The companion's serial device is closed once its label and
									// activation state have been read.
									comp.getSerialPortDevice().close();
								}
								break;
							}
						}
					}
				}
				else {
					Log.d(TAG, "refreshTerminalsList: getSerialPortCompanions returns null or empty list");

				}
				
				// Emptied so discovery fills it again; only the fallback IP terminal below is
				// added before the task starts.
				terminals.clear();
				
				// Fallback when no button came out checked: the activated-companion string
				// decides. A value with no underscore and no ':' at index 2 is shown as it is, and
				// a value with underscores is an IP terminal laid out as name_ip_mac_ssl.
				if(!bFound) {
					String act = mPclUtil.getActivatedCompanion();
					if(act != null && !act.isEmpty() && act.charAt(2) != ':' && ! act.contains("_")) {
						RadioButton radioButton1 = new RadioButton(this);
						radioButton1.setText(act);
						radioButton1.setId(terminalCounter);
						radioButton1.setChecked(true);
						mCurrentDevice = act;
						mRadioGroup.addView(radioButton1);
						terminalCounter++;
					}
					else if(act != null && !act.isEmpty() && act.contains("_")) {
						String terminalIp[] = act.split("_");
						// The all-ones broadcast address is what onCheckedChanged activates for
						// direct connect, so that case checks button 0 instead of adding an IP
						// button.
						if(!terminalIp[1].equals("255.255.255.255")) {
							RadioButton radioButton1 = new RadioButton(this);
							// Uses the "mac - name" form that onProgressUpdate rebuilds from
							// mCurrentDevice, so discovery won't add a second button for this
							// terminal.
							radioButton1.setText(terminalIp[2] + " - " + terminalIp[0]);
							radioButton1.setId(terminalCounter);
							radioButton1.setTag("ip");
							radioButton1.setChecked(true);
							sslActivated = terminalIp[3].equals("1");
							mCurrentDevice = act;
							mRadioGroup.addView(radioButton1);

							// Added to terminals already activated, so onCheckedChanged can find
							// it by name and discovery skips its MAC.
							IpTerminal term = mPclUtil.new IpTerminal(terminalIp[0], terminalIp[2], terminalIp[1], (sslActivated ? 1 : 0));
							term.activate();
							terminals.add(term);
							terminalCounter++;
						}
						else {
							RadioButton rb = (RadioButton) mRadioGroup.getChildAt(0);
							rb.setChecked(true);
							mCurrentDevice = getString(R.string.use_direct_connect);
						}
					}

				}
				
				// Discovery adds its buttons after this method has returned.
				GetIpTerminalsTask task= new GetIpTerminalsTask(this);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
				
				  Log.d(TAG, "END refreshTerminalsList: " + reason);
            }
        }
        catch (Exception e)
        {
            String exception ="[Exception in MainActivity:refreshTerminalsList] \n[" +
                    e.getLocalizedMessage() + "]";
            showToast(mainActivity, exception, Toast.LENGTH_LONG);
        }
    }

	/**
	 * Small tool to show a Toast on the screen.
	 * 
	 * @param context
	 *            context used to create the {@link Toast}.
	 * @param message
	 *            the string to show.
	 * @param length
	 *            duration of the {@link Toast}.
	 */

	public void showToast(final Context context, final String message, final int length) {
		try {
			// Posting to the UI thread lets background tasks and binder callbacks show toasts too.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context, message, length).show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * True from a permission request until the receiver gets the answer for a recognized device.
	 */
	private boolean mPermissionRequested = false;
	/**
	 * Set after any grant and never cleared here, so later refreshes request no further
	 * permissions.
	 */
	private boolean mPermissionGranted = false;
	private PendingIntent mPermissionIntent = null;
	/**
	 * Handles the three actions registered in onCreate; attach and detach refresh the list only
	 * for devices that PclUtilities recognizes.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            try
            {
                String action = intent.getAction();

                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (device != null) {
                            if (PclUtilities.isIngenicoUsbDevice(device)) {
                                refreshTerminalsList("deviceAttached");
                            }
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (device != null) {
                            if (PclUtilities.isIngenicoUsbDevice(device)) {
                                refreshTerminalsList("deviceDetached");
                            }
                        }
                    }
                } else if (ACTION_USB_PERMISSION.equals(action)) {
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (PclUtilities.isIngenicoUsbDevice(device)) {
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                Log.i(TAG, "Permission granted for device\n" + device);
                                refreshTerminalsList("deviceGranted");
                                mPermissionGranted = true;
                            } else
                                Log.w(TAG, "Permission refused for device\n" + device);

                            // Reset after either a grant or a refusal, so a later refresh may ask
                            // again.
                            mPermissionRequested = false;
                        }
                    }

                }
            }
            catch (Exception e)
            {
                String exception ="[Exception in MainActivity:mUsbReceiver] \n[" +
                        e.getLocalizedMessage() + "]";
                showToast(mainActivity, exception, Toast.LENGTH_LONG);
            }
		}
	};
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
        try
        {
            findViewById(R.id.button_doTransaction).setEnabled(true);
            findViewById(R.id.btnDoTransactionExtended).setEnabled(true);
            Log.d(TAG, String.format("onCheckedChanged id=%d", checkedId));
            if (checkedId != -1) {
                RadioButton rb = (RadioButton) group.getChildAt(checkedId);
                if (rb != null) {
                    Log.d(TAG, String.format(
                            "onCheckedChanged id=%d text=%s tmpName=%s",
                            checkedId, rb.getText(), mCurrentDevice));
                    if(!rb.getText().equals(mCurrentDevice)) {
                        Log.d(TAG, String.format("current:%s saved:%s", rb.getText(), mCurrentDevice));
                        mCurrentDevice = rb.getText();
                        if (mCurrentDevice.toString().equals(getString(R.string.use_direct_connect))) {
                            // An IP terminal with empty fields and the broadcast address stands
                            // for direct connect; refreshTerminalsList maps that back to button 0.
                            IpTerminal terminal = mPclUtil.new IpTerminal("", "", "255.255.255.255", 0);
                            mPclUtil.activateIpTerminal(terminal);
                        }
                        else if(rb.getTag() != null && rb.getTag().toString().equalsIgnoreCase("ip")) {
                            // Splits the "mac - name" label and matches the name part
                            // case-insensitively, e.g. "C - A" activates the terminal named A;
                            // every other known terminal is marked not activated.
                            String terminalNameTab[] = mCurrentDevice.toString().split(" - ");
                            if (terminalNameTab.length > 0) {
                                for (IpTerminal terminal : terminals) {
                                    if (terminal.getName().equalsIgnoreCase(terminalNameTab[1].trim()))
                                        mPclUtil.activateIpTerminal(terminal);
                                    else
                                        terminal.setActivated(false);
                                }
                            }
                        }
                        else if (mCurrentDevice.charAt(2) == ':') {

                            // The first 17 characters are the Bluetooth address; the name after it
                            // is dropped.
                            mPclUtil.ActivateCompanion(((String) mCurrentDevice).substring(0, 17));
                            showToast(mainActivity,"onCheckedChanged ActivateCompanion  substring(0, 17));", Toast.LENGTH_SHORT);
                        }
                        else if (((String) mCurrentDevice).startsWith("/dev/")) {
                                String terminalNameTab[] = mCurrentDevice.toString().split(" ");
                                // Requires exactly two space-separated parts, passed as the port
                                // and the second argument; any other shape activates nothing.
                                if (terminalNameTab.length == 2) {
                                    Log.d(TAG, "Activate SerialPortCompanion" + mCurrentDevice);
                                    mPclUtil.activateSerialPortCompanion(terminalNameTab[0], terminalNameTab[1]);
                                    showToast(mainActivity,"onCheckedChanged Activate SerialPortCompanion", Toast.LENGTH_SHORT);
                                }
                        }
                           else {
                                 // Any remaining label is taken as a USB companion name.
                                 mPclUtil.activateUsbCompanion((String) mCurrentDevice);
                                showToast(mainActivity,"onCheckedChanged activateUsbCompanion: "+mCurrentDevice.toString(), Toast.LENGTH_SHORT);
                                }


                        if (mRestart) {
                            Log.d(TAG, "Restart PCL Service");
                            showToast(mainActivity,"Restart PCL Service", Toast.LENGTH_SHORT);
                            RestartServiceTask restartTask = new RestartServiceTask();
                            restartTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                    else{
                        showToast(mainActivity,"onCheckedChanged Already selected", Toast.LENGTH_SHORT);
                        Log.d(TAG, "onCheckedChanged Already selected");

                    }
                }
                // Set after any checked event, even one matching the current device, so every
                // later pick restarts the service.
                mRestart = true;
            }
            Log.d(TAG, "onCheckedChanged EXIT");

        }
        catch (Exception e)
        {
            String exception ="[Exception in MainActivity:onCheckedChanged] \n[" +
                    e.getLocalizedMessage() + "]";
            showToast(mainActivity, exception, Toast.LENGTH_LONG);
        }
	}

}
