package com.example.pcldemoapp;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import com.alnolix.pclservice.PclService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android's part for the app's service under Robolectric: startService creates PclService from
 * the started intent (or hands it the intent again), stopService destroys it, and bindService gets
 * its binder; each on the main thread.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHost extends ShadowContextImpl {

	private static ServiceController<PclService> sService;
	private static volatile boolean sStarted;

	public static PclService service() {
		return sService == null ? null : sService.get();
	}

	@Implementation
	@Override
	protected ComponentName startService(Intent intent) {
		final Intent started = new Intent(intent);
		sStarted = true;
		onMain(new Runnable() {
			public void run() {
				if (sService == null) {
					// Set before create, which runs the calls posted after this one.
					sService = Robolectric.buildService(PclService.class, started);
					sService.create();
				}
				sService.withIntent(started).startCommand(0, 1);
			}
		});
		return super.startService(intent);
	}

	@Implementation
	@Override
	protected boolean stopService(Intent intent) {
		super.stopService(intent);
		boolean started = sStarted;
		sStarted = false;
		onMain(new Runnable() {
			public void run() {
				destroy();
			}
		});
		return started;
	}

	@Implementation
	@Override
	protected boolean bindService(final Intent intent, final ServiceConnection conn, int flags) {
		// The connection is told later, as on a device: after the caller's onCreate.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (sService != null) {
					conn.onServiceConnected(intent.getComponent(), sService.get().onBind(intent));
				}
			}
		});
		return true;
	}

	static void destroy() {
		// Cleared before destroy, which runs the calls posted after this one.
		ServiceController<PclService> service = sService;
		sService = null;
		if (service != null) {
			service.destroy();
		}
	}

	private static void onMain(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}
}
