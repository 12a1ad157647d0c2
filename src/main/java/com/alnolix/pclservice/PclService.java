/*
 * Setup happens on the first onStartCommand that carries an intent: it reads the settings, opens a
 * loopback engine server, and starts runEngine and CompanionThread. runEngine accepts IpThread's
 * connection, greets it with VERSION, and routes each Frame. Transaction answers go to mAnswers
 * for the blocked exchange call, while receipt, print and signature frames go to the callbacks on
 * the main thread through dispatch. Frames sent from any thread pass through send, which locks on
 * the current socket. When a link ends, the state is broadcast and a waiting transaction is
 * released.
 */
package com.alnolix.pclservice;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.alnolix.pclutilities.PclUtilities;
import com.alnolix.pclutilities.SslObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The payment-terminal service: links to the activated companion (BluetoothService) and runs the
 * transaction engine, which speaks Frame messages to the terminal over the link's loopback end.
 */
public class PclService extends BluetoothService {

	private static final String TAG = "PCLSERVICELIB_2.07.00";
	public static final String ACTION_STATE = "com.alnolix.pclservice.STATE";
	public static final String EXTRA_STATE = "STATE";

	private final IBinder mBinder = new LocalBinder();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * A copy-on-write list lets dispatch iterate on the main thread while other threads register
	 * or unregister.
	 */
	private final List<IPclServiceCallback> mCallbacks = new CopyOnWriteArrayList<IPclServiceCallback>();
	private final List<SslServerThread> mTunnels = new CopyOnWriteArrayList<SslServerThread>();
	/**
	 * Carries transaction answers from the engine thread to the caller blocked in exchange.
	 */
	private final BlockingQueue<Frame> mAnswers = new LinkedBlockingQueue<Frame>();
	/**
	 * Allows one transaction at a time; concurrent callers wait here.
	 */
	private final Object mTransactionLock = new Object();
	private ServerSocket mEngineServer;
	/**
	 * Read by send on any thread; null between links.
	 */
	private volatile Socket mEngine;
	private volatile boolean mConnected;
	/**
	 * Stays "" until the terminal answers VERSION, and is reset when the link ends.
	 */
	private volatile String mAddonVersion = "";
	private SslObject mSslObject;

	public class LocalBinder extends Binder {
		public PclService getService() {
			return PclService.this;
		}
	}

	/** The library's log, written only while the ENABLE_LOG extra is on. */
	public static class PclLog {
		/**
		 * Set once, in onStartCommand.
		 */
		static volatile boolean sEnabled;

		public static void d(String tag, String msg) { if (sEnabled) Log.d(tag, msg); }
		public static void e(String tag, String msg) { if (sEnabled) Log.e(tag, msg); }
		public static void i(String tag, String msg) { if (sEnabled) Log.i(tag, msg); }
		public static void w(String tag, String msg) { if (sEnabled) Log.w(tag, msg); }
	}

	private interface Event {
		int on(IPclServiceCallback callback);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The null check makes setup run only once; later start commands only return.
		if (mPclUtil == null && intent != null) {
			PclLog.sEnabled = intent.getBooleanExtra("ENABLE_LOG", false);
			mPclUtil = new PclUtilities(this, intent.getStringExtra("PACKAGE_NAME"), intent.getStringExtra("FILE_NAME"));
			Serializable sslObject = intent.getSerializableExtra("SSL_OBJECT");
			// A missing or different extra leaves mSslObject null, so SslServerThread's
			// constructor throws and addDynamicBridgeLocal returns null.
			if (sslObject instanceof SslObject) {
				mSslObject = (SslObject) sslObject;
			}
			try {
				// Backlog 1 on loopback only. A setting of 0 lets the system choose a port, which
				// is why mEnginePort reads the bound port for IpThread.
				mEngineServer = new ServerSocket(getSetting("engine_port"), 1, InetAddress.getLoopbackAddress());
				mEnginePort = mEngineServer.getLocalPort();
				// accept blocks, so the engine loop runs on its own thread.
				new Thread(new Runnable() {
					public void run() {
						runEngine();
					}
				}).start();
			} catch (IOException e) {
				PclLog.e(TAG, "PclService: engine " + e);
			}
			mCompanionThread = new CompanionThread(this);
			mCompanionThread.start();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The companion and USB links stop first. Closing mEngineServer then ends runEngine's
		// accept, and closing mEngine ends its read loop.
		if (mCompanionThread != null) mCompanionThread.cancel();
		if (mUsbThread != null) mUsbThread.cancel();
		for (SslServerThread tunnel : mTunnels) {
			tunnel.cancel();
		}
		try {
			if (mEngineServer != null) mEngineServer.close();
			if (mEngine != null) mEngine.close();
		} catch (IOException e) {
			PclLog.w(TAG, "PclService: close " + e);
		}
		super.onDestroy();
	}

	/** Serves one link at a time: each connection of IpThread is the companion's link. */
	private void runEngine() {
		// The loop stops only once onDestroy has closed the server.
		while (!mEngineServer.isClosed()) {
			// try-with-resources closes the link's socket however the inner loop ends.
			try (Socket socket = mEngineServer.accept()) {
				mEngine = socket;
				// The terminal answers with its version string, which onFrame takes as the sign
				// that the link is connected.
				send(Frame.VERSION, new byte[0]);
				Frame frame;
				// Frame.read returns null at the end of the stream or on a truncated frame, and
				// either ends this link.
				while ((frame = Frame.read(socket.getInputStream())) != null) {
					onFrame(frame);
				}
			} catch (IOException e) {
				PclLog.d(TAG, "PclService: engine " + e);
			}
			mEngine = null;
			// DISCONNECTED is broadcast only if CONNECTED was broadcast for this link.
			if (mConnected) {
				mConnected = false;
				mAddonVersion = "";
				broadcastState("DISCONNECTED");
			}
			// A transaction still waiting gets an answer of no type: it fails at once.
			mAnswers.offer(new Frame(0, new byte[0]));
		}
	}

	private void onFrame(Frame frame) throws IOException {
		final DataInputStream data = frame.data();
		switch (frame.type) {
			case Frame.VERSION:
				mAddonVersion = data.readUTF();
				mConnected = true;
				broadcastState("CONNECTED");
				break;
			case Frame.TRANSACTION:
			case Frame.TRANSACTION_EX:
				// exchange checks that the answer's type matches its request.
				mAnswers.offer(frame);
				break;
			case Frame.START_RECEIPT:
				final byte receiptType = data.readByte();
				// Blocks the engine thread until the main thread has run the callbacks; the answer
				// is a four-byte int.
				send(Frame.RECEIPT_ANSWER, Frame.payload(dispatch(true, new Event() {
					public int on(IPclServiceCallback callback) { return callback.shouldStartReceipt(receiptType); }
				})));
				break;
			case Frame.END_RECEIPT:
				send(Frame.RECEIPT_ANSWER, Frame.payload(dispatch(true, new Event() {
					public int on(IPclServiceCallback callback) { return callback.shouldEndReceipt(); }
				})));
				break;
			case Frame.PRINT_TEXT:
				final String text = data.readUTF();
				// Six style bytes, in the order font, alignment, x factor, y factor, underline,
				// bold.
				final byte[] textStyle = new byte[6];
				data.readFully(textStyle);
				dispatch(false, new Event() {
					public int on(IPclServiceCallback callback) {
						callback.shouldPrintText(text, textStyle[0], textStyle[1], textStyle[2], textStyle[3], textStyle[4], textStyle[5]);
						return 0;
					}
				});
				break;
			case Frame.PRINT_RAW_TEXT:
				final byte[] rawText = Frame.readBytes(data);
				// Seven bytes: the charset first, then the same six as PRINT_TEXT.
				final byte[] rawStyle = new byte[7];
				data.readFully(rawStyle);
				dispatch(false, new Event() {
					public int on(IPclServiceCallback callback) {
						callback.shouldPrintRawText(rawText, rawStyle[0], rawStyle[1], rawStyle[2], rawStyle[3], rawStyle[4], rawStyle[5], rawStyle[6]);
						return 0;
					}
				});
				break;
			case Frame.PRINT_IMAGE:
				byte[] png = Frame.readBytes(data);
				// decodeByteArray returns null for bytes it cannot decode, and callbacks then
				// receive a null image. The alignment byte comes after the PNG, so the read order
				// matters.
				final Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
				final byte align = data.readByte();
				dispatch(false, new Event() {
					public int on(IPclServiceCallback callback) { callback.shouldPrintImage(image, align); return 0; }
				});
				break;
			case Frame.FEED_PAPER:
				final int lines = data.readInt();
				dispatch(false, new Event() {
					public int on(IPclServiceCallback callback) { callback.shouldFeedPaper(lines); return 0; }
				});
				break;
			case Frame.CUT_PAPER:
				dispatch(false, new Event() {
					public int on(IPclServiceCallback callback) { callback.shouldCutPaper(); return 0; }
				});
				break;
			case Frame.SIGNATURE_CAPTURE:
				// Java evaluates an array initializer left to right, so the five ints keep the
				// frame's order: x, y, width, height, timeout.
				final int[] area = { data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt() };
				dispatch(false, new Event() {
					public int on(IPclServiceCallback callback) {
						callback.shouldDoSignatureCapture(area[0], area[1], area[2], area[3], area[4]);
						return 0;
					}
				});
				break;
			case Frame.SIGNATURE_TIMEOUT:
				dispatch(false, new Event() {
					public int on(IPclServiceCallback callback) { callback.signatureTimeoutExceeded(); return 0; }
				});
				break;
			case Frame.ADD_SIGNATURE:
				dispatch(false, new Event() {
					public int on(IPclServiceCallback callback) { callback.shouldAddSignature(); return 0; }
				});
				break;
			default:
				// The frame is skipped and the read loop goes on.
				PclLog.w(TAG, "PclService: unknown frame " + frame.type);
		}
	}

	/**
	 * Calls the event on every registered callback on the main thread; when asked to wait, returns
	 * the last callback's answer (0 with none).
	 */
	private int dispatch(boolean wait, final Event event) {
		// A FutureTask lets the posting thread wait for the result that the main thread computes.
		FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
			public Integer call() {
				int answer = 0;
				for (IPclServiceCallback callback : mCallbacks) {
					answer = event.on(callback);
				}
				return answer;
			}
		});
		mMainHandler.post(task);
		try {
			// With wait false this returns 0 at once. A callback's exception comes back from get
			// as an ExecutionException and also gives 0.
			return wait ? task.get() : 0;
		} catch (Exception e) {
			PclLog.e(TAG, "PclService: callback " + e);
			return 0;
		}
	}

	private void send(int type, byte[] payload) throws IOException {
		// A local copy, because runEngine may set mEngine to null in the meantime.
		Socket engine = mEngine;
		if (engine == null) {
			throw new IOException("no link");
		}
		// The engine thread, transaction callers and the signature thread all write here; locking
		// keeps each frame whole.
		synchronized (engine) {
			Frame.write(engine.getOutputStream(), type, payload);
		}
	}

	private void broadcastState(String state) {
		// setPackage limits delivery to this app's own package.
		sendBroadcast(new Intent(ACTION_STATE).setPackage(getPackageName()).putExtra(EXTRA_STATE, state));
	}

	public boolean isCompanionConnected() {
		return mConnected;
	}

	public String getAddonVersion() {
		return mAddonVersion;
	}

	public void registerCallback(IPclServiceCallback callback) {
		// Registering the same callback twice has no effect.
		if (!mCallbacks.contains(callback)) mCallbacks.add(callback);
	}

	public void unregisterCallback(IPclServiceCallback callback) {
		mCallbacks.remove(callback);
	}

	public boolean doTransaction(TransactionIn transIn, TransactionOut transOut) {
		return exchange(Frame.TRANSACTION, request(transIn), transOut, null, null);
	}

	/**
	 * Sends extDataIn's first extDataInLength bytes with the request; the answer's ext data goes to
	 * extDataOut, at most extDataOutSize[0] bytes, and their count to extDataOutSize[0].
	 */
	public boolean doTransactionEx(TransactionIn transIn, TransactionOut transOut, int appNumber, byte[] extDataIn,
			int extDataInLength, byte[] extDataOut, long[] extDataOutSize) {
		byte[] request = request(transIn);
		// Appends appNumber as four bytes, then the length and the bytes. With extDataInLength 2,
		// that adds 4 + 4 + 2 = 10 bytes. copyOf pads with zeros if the length exceeds the array.
		byte[] ext = Frame.payload(appNumber, Arrays.copyOf(extDataIn, extDataInLength));
		byte[] both = Arrays.copyOf(request, request.length + ext.length);
		System.arraycopy(ext, 0, both, request.length, ext.length);
		return exchange(Frame.TRANSACTION_EX, both, transOut, extDataOut, extDataOutSize);
	}

	/**
	 * Seven UTF strings; any null field is written as "".
	 */
	private static byte[] request(TransactionIn transIn) {
		return Frame.payload(transIn.getAmount(), transIn.getCurrencyCode(), transIn.getOperation(), transIn.getTermNum(),
				transIn.getAuthorizationType(), transIn.getCtrlCheque(), transIn.getUserData1());
	}

	/** Blocks until the terminal answers; false without a link, on a time-out or a lost link. */
	private boolean exchange(int type, byte[] request, TransactionOut transOut, byte[] extDataOut, long[] extDataOutSize) {
		synchronized (mTransactionLock) {
			try {
				// Clearing first stops an answer left over from a timed-out transaction from being
				// taken as this one's.
				mAnswers.clear();
				send(type, request);
				// poll returns null once transaction_timeout_ms has passed.
				Frame answer = mAnswers.poll(getSetting("transaction_timeout_ms"), TimeUnit.MILLISECONDS);
				// The type-0 frame offered when a link ends fails here, and so does an answer of
				// the other transaction type.
				if (answer == null || answer.type != type) {
					return false;
				}
				DataInputStream data = answer.data();
				transOut.setAmount(data.readUTF());
				transOut.setCurrencyCode(data.readUTF());
				transOut.setC3Error(data.readUTF());
				transOut.setTerminalNumber(data.readUTF());
				transOut.setUserData(data.readUTF());
				transOut.setFFU(data.readUTF());
				if (extDataOut != null) {
					byte[] ext = Frame.readBytes(data);
					// Example: a 300-byte ext, a 256-byte extDataOut and extDataOutSize[0] of 200
					// give 200 bytes copied and a size of 200.
					int size = (int) Math.min(ext.length, Math.min(extDataOut.length, extDataOutSize[0]));
					System.arraycopy(ext, 0, extDataOut, 0, size);
					extDataOutSize[0] = size;
				}
				return true;
			} catch (IOException | InterruptedException e) {
				PclLog.w(TAG, "PclService: transaction " + e);
				return false;
			}
		}
	}

	/** Sends the captured signature to the terminal; none for a cancelled capture. */
	public void submitSignatureWithImage(Bitmap signature) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// With a null signature the payload holds only a length of 0.
		if (signature != null) {
			signature.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		final byte[] payload = Frame.payload(png.toByteArray());
		// Keeps the socket write off the caller's thread, which may be the main thread, where
		// Android disallows network I/O.
		new Thread(new Runnable() {
			public void run() {
				try {
					send(Frame.SIGNATURE, payload);
				} catch (IOException e) {
					PclLog.w(TAG, "PclService: signature " + e);
				}
			}
		}).start();
	}

	/**
	 * Opens a TLS tunnel on sslPort (0: a free one) to the local TCP server on port, with the
	 * SSL_OBJECT keystore; null when it cannot be opened.
	 */
	public SslServerThread addDynamicBridgeLocal(int port, int sslPort) {
		try {
			// The constructor loads the keystore and binds the TLS port before the thread starts,
			// so any failure there returns null.
			SslServerThread tunnel = new SslServerThread(this, mSslObject, sslPort, port);
			// Kept in the list so that onDestroy cancels every tunnel opened.
			mTunnels.add(tunnel);
			tunnel.start();
			return tunnel;
		} catch (Exception e) {
			PclLog.e(TAG, "PclService: addDynamicBridgeLocal " + e);
			return null;
		}
	}
}
