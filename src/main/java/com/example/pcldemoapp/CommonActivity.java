/*
 * Gives each screen one binding to PclService and a feed of the service's state broadcasts.
 * initService binds through the overridden bindService, which records the connection; once the
 * binder arrives, mPclService is set and the subclass's onPclServiceConnected runs, so transaction
 * calls made before then find no service and return false. releaseService clears both mPclService
 * and the recorded connection, letting initService bind again. State broadcasts arrive only
 * between onCreate and onDestroy.
 */
package com.example.pcldemoapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.alnolix.pclservice.PclService;
import com.alnolix.pclservice.TransactionIn;
import com.alnolix.pclservice.TransactionOut;

/**
 * The screens' common part: binds PclService, follows its link state and passes the transaction
 * calls on to it.
 */
public abstract class CommonActivity extends Activity {

	protected PclService mPclService;
	protected int mReleaseService;
	protected boolean mServiceStarted;
	private ServiceConnection mServiceConnection;

	/**
	 * Hands the EXTRA_STATE string to onStateChanged, which gets null if the broadcast carries no
	 * such extra.
	 */
	private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onStateChanged(intent.getStringExtra(PclService.EXTRA_STATE));
		}
	};

	public abstract void onStateChanged(String state);

	abstract void onPclServiceConnected();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(mStateReceiver, new IntentFilter(PclService.ACTION_STATE));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mStateReceiver);
		super.onDestroy();
	}

	public void initService() {
		// A recorded connection means a binding is already made or pending, so repeated calls do
		// nothing until releaseService clears it.
		if (mServiceConnection == null) {
			bindService(new Intent(this, PclService.class), new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder boundService) {
					mPclService = ((PclService.LocalBinder) boundService).getService();
					// Subclasses may call the service from here on, since mPclService is set
					// first.
					onPclServiceConnected();
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					mPclService = null;
				}
			}, Context.BIND_AUTO_CREATE);
		}
	}

	/** Remembers the connection of every binding, the screens' own included, for releaseService. */
	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		mServiceConnection = conn;
		return super.bindService(service, conn, flags);
	}

	/** Unbinds and tells the connection, so that the next initService binds again. */
	public void releaseService() {
		if (mServiceConnection != null) {
			unbindService(mServiceConnection);
			// unbindService does not call onServiceDisconnected itself, so it is called here to
			// clear mPclService through the same path a lost service takes.
			mServiceConnection.onServiceDisconnected(null);
			mServiceConnection = null;
		}
		// Cleared even when no binding was recorded.
		mPclService = null;
	}

	public boolean isCompanionConnected() {
		// False before onServiceConnected has set the service and after releaseService, without
		// asking the service.
		return mPclService != null && mPclService.isCompanionConnected();
	}

	public boolean doTransaction(TransactionIn transIn, TransactionOut transOut) {
		return mPclService != null && mPclService.doTransaction(transIn, transOut);
	}

	public boolean doTransactionEx(TransactionIn transIn, TransactionOut transOut, int appNumber, byte[] extDataIn,
			int extDataInLength, byte[] extDataOut, long[] extDataOutSize) {
		return mPclService != null && mPclService.doTransactionEx(transIn, transOut, appNumber, extDataIn,
				extDataInLength, extDataOut, extDataOutSize);
	}
}
