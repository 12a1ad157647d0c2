/*
 * Stand-in for the payment terminal, a device that is not rebuilt here. It speaks the service's
 * Frame messages over whatever link it is given (TCP, TLS, a pty through socat, or the streams of
 * Robolectric's Bluetooth and USB shadows) and computes its answers from the requests.
 */
package com.alnolix.terminal;

import com.alnolix.pclservice.Frame;
import com.alnolix.pclservice.TransactionOut;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Terminal {

	public static final String VERSION = "1.4.2";
	/** Amounts from this one on (in cents) ask for the cardholder's signature. */
	public static final long SIGNATURE_FLOOR = 10000;
	public static final int SIGNATURE_TIMEOUT_S = 3;

	public final String name;
	public final String mac;
	public final int ssl;
	/** The amount of each transaction seen. */
	public final List<String> transactions = new CopyOnWriteArrayList<String>();
	/** Each signature received, empty for a cancelled capture. */
	public final BlockingQueue<byte[]> signatures = new LinkedBlockingQueue<byte[]>();
	private final List<Closeable> links = new CopyOnWriteArrayList<Closeable>();

	public Terminal(String name, String mac, int ssl) {
		this.name = name;
		this.mac = mac;
		this.ssl = ssl;
	}

	/** Serves one link until its input ends. */
	public void serve(InputStream in, final OutputStream out) {
		final BlockingQueue<Frame> inbox = new LinkedBlockingQueue<Frame>();
		Thread handler = background(new Runnable() {
			public void run() {
				try {
					Frame frame;
					while ((frame = inbox.take()).type != 0) {
						handle(frame, inbox, out);
					}
				} catch (IOException | InterruptedException e) {
					System.err.println("Terminal: " + e);
				}
			}
		});
		try {
			Frame frame;
			while ((frame = Frame.read(in)) != null) {
				inbox.add(frame);
			}
		} catch (IOException e) {
			System.err.println("Terminal: link " + e);
		}
		inbox.add(new Frame(0, new byte[0]));
		handler.interrupt();
	}

	private void handle(Frame frame, BlockingQueue<Frame> inbox, OutputStream out) throws IOException, InterruptedException {
		DataInputStream data = frame.data();
		if (frame.type == Frame.VERSION) {
			Frame.write(out, Frame.VERSION, Frame.payload(VERSION));
		} else if (frame.type == Frame.SIGNATURE) {
			signatures.add(Frame.readBytes(data));
		} else if (frame.type == Frame.TRANSACTION || frame.type == Frame.TRANSACTION_EX) {
			String amount = data.readUTF();
			String currency = data.readUTF();
			data.readUTF();
			String termNum = data.readUTF();
			data.readUTF();
			data.readUTF();
			String userData = data.readUTF();
			transactions.add(amount);
			byte[] ext = new byte[0];
			boolean accepted = !amount.isEmpty();
			if (frame.type == Frame.TRANSACTION_EX) {
				data.readInt();
				ext = tlvAnswer(Frame.readBytes(data));
				accepted = ext.length > 0;
			}
			receipt(inbox, out, amount, currency);
			if (amount.matches("\\d+") && Long.parseLong(amount) >= SIGNATURE_FLOOR) {
				signature(inbox, out);
			}
			String c3Error = (accepted ? TransactionOut.ErrorCode.SUCCESS : TransactionOut.ErrorCode.REFUSED).toString();
			Frame.write(out, frame.type, Frame.payload(amount, currency, c3Error, termNum, userData, "", ext));
		}
	}

	private void receipt(BlockingQueue<Frame> inbox, OutputStream out, String amount, String currency)
			throws IOException, InterruptedException {
		Frame.write(out, Frame.START_RECEIPT, Frame.payload((byte) 1));
		awaitFrame(inbox, Frame.RECEIPT_ANSWER, 10);
		Frame.write(out, Frame.PRINT_TEXT, Frame.payload(name + "\n", (byte) 0, (byte) 0, (byte) 1, (byte) 1, (byte) 0, (byte) 1));
		Frame.write(out, Frame.PRINT_TEXT, Frame.payload("AMOUNT " + amount + " " + currency + "\n",
				(byte) 2, (byte) 1, (byte) 2, (byte) 2, (byte) 1, (byte) 0));
		Frame.write(out, Frame.PRINT_RAW_TEXT, Frame.payload("\u0421\u043f\u0430\u0441\u0438\u0431\u043e\n".getBytes("Cp1251"),
				(byte) 0x7F, (byte) 1, (byte) 2, (byte) 1, (byte) 1, (byte) 0, (byte) 0));
		BufferedImage logo = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(logo, "png", png);
		Frame.write(out, Frame.PRINT_IMAGE, Frame.payload(png.toByteArray(), (byte) 0));
		Frame.write(out, Frame.FEED_PAPER, Frame.payload(2));
		Frame.write(out, Frame.CUT_PAPER, new byte[0]);
		Frame.write(out, Frame.END_RECEIPT, new byte[0]);
		awaitFrame(inbox, Frame.RECEIPT_ANSWER, 10);
	}

	/** Asks for a signature; with one back it is added to the receipt, else the capture timed out. */
	private void signature(BlockingQueue<Frame> inbox, OutputStream out) throws IOException, InterruptedException {
		Frame.write(out, Frame.SIGNATURE_CAPTURE, Frame.payload(0, 0, 384, 128, SIGNATURE_TIMEOUT_S));
		Frame answer = awaitFrame(inbox, Frame.SIGNATURE, SIGNATURE_TIMEOUT_S);
		byte[] image = answer == null ? new byte[0] : Frame.readBytes(answer.data());
		if (answer != null) {
			signatures.add(image);
		}
		Frame.write(out, image.length > 0 ? Frame.ADD_SIGNATURE : Frame.SIGNATURE_TIMEOUT, new byte[0]);
	}

	private static Frame awaitFrame(BlockingQueue<Frame> inbox, int type, int seconds) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		Frame frame;
		while ((frame = inbox.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null && frame.type != type) {
			if (frame.type == 0) {
				inbox.add(frame);
				return null;
			}
		}
		return frame;
	}

	/**
	 * Answers a BER-TLV request in an FC container with an FD container: the request type (DC),
	 * transaction id (DFFE53) and fare amount (DFFE40) echoed, status DFFF02 0 and message DFFF09.
	 * A request it can't read gets none.
	 */
	static byte[] tlvAnswer(byte[] request) {
		ByteArrayOutputStream tags = new ByteArrayOutputStream();
		try {
			if ((request[0] & 0xFF) != 0xFC) {
				return new byte[0];
			}
			int i = berLength(request, 1)[0];
			while (i < request.length) {
				int start = i;
				if ((request[i++] & 0x1F) == 0x1F) {
					while ((request[i++] & 0x80) != 0) {
						// the tag goes on
					}
				}
				StringBuilder tag = new StringBuilder();
				for (int t = start; t < i; t++) {
					tag.append(String.format("%02X", request[t]));
				}
				int[] length = berLength(request, i);
				int end = length[0] + length[1];
				if (end > request.length) {
					return new byte[0];
				}
				if (tag.toString().matches("DC|DFFE53|DFFE40")) {
					tags.write(request, start, end - start);
				}
				i = end;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return new byte[0];
		}
		tags.write(new byte[] { (byte) 0xDF, (byte) 0xFF, 0x02, 0x01, 0x00 }, 0, 5);
		tags.write(new byte[] { (byte) 0xDF, (byte) 0xFF, 0x09, 0x08 }, 0, 4);
		tags.write("APPROVED".getBytes(), 0, 8);
		byte[] body = tags.toByteArray();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write(0xFD);
		answer.write(body.length);
		answer.write(body, 0, body.length);
		return answer.toByteArray();
	}

	/** Reads the BER length at i (one byte below 0x80, else 0x8n and n bytes): {end of it, length}. */
	private static int[] berLength(byte[] bytes, int i) {
		int first = bytes[i] & 0xFF;
		if (first < 0x80) {
			return new int[] { i + 1, first };
		}
		int length = 0;
		for (int k = 1; k <= (first & 0x7F); k++) {
			length = (length << 8) | (bytes[i + k] & 0xFF);
		}
		return new int[] { i + 1 + (first & 0x7F), length };
	}

	/**
	 * An IP terminal: serves each TCP connection to port on its own thread (socat joins the serial
	 * pty here), closing it when its link ends.
	 */
	public ServerSocket listen(InetAddress address, int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, address);
		links.add(server);
		background(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						links.add(socket);
						background(new Runnable() {
							public void run() {
								try (Socket link = socket) {
									serve(link.getInputStream(), link.getOutputStream());
								} catch (IOException e) {
									System.err.println("Terminal: " + e);
								}
							}
						});
					} catch (IOException e) {
						System.err.println("Terminal: " + e);
					}
				}
			}
		});
		return server;
	}

	/**
	 * Direct connect: connects to the service's port, over TLS trusting the given keystore's
	 * certificate when there is one, retrying for up to 30 s, then serves the link in the background.
	 */
	public void connect(final InetAddress address, final int port, final KeyStore trusted) {
		background(new Runnable() {
			public void run() {
				for (int i = 0; i < 300; i++) {
					try (Socket socket = open(address, port, trusted)) {
						links.add(socket);
						serve(socket.getInputStream(), socket.getOutputStream());
						return;
					} catch (Exception e) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException stop) {
							return;
						}
					}
				}
			}
		});
	}

	private static Socket open(InetAddress address, int port, KeyStore trusted) throws Exception {
		if (trusted == null) {
			return new Socket(address, port);
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		return context.getSocketFactory().createSocket(address, port);
	}

	/** Answers each discovery request on address:port with "name\nmac\nssl". */
	public DatagramSocket answerDiscovery(InetAddress address, int port) throws IOException {
		final DatagramSocket socket = new DatagramSocket(port, address);
		links.add(socket);
		background(new Runnable() {
			public void run() {
				byte[] buffer = new byte[256];
				while (!socket.isClosed()) {
					try {
						DatagramPacket request = new DatagramPacket(buffer, buffer.length);
						socket.receive(request);
						byte[] answer = (name + "\n" + mac + "\n" + ssl).getBytes("US-ASCII");
						socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
					} catch (IOException e) {
						System.err.println("Terminal: discovery " + e);
					}
				}
			}
		});
		return socket;
	}

	/** Drops every link and stops listening. */
	public void close() {
		for (Closeable link : links) {
			try {
				link.close();
			} catch (IOException e) {
				System.err.println("Terminal: " + e);
			}
		}
		links.clear();
	}

	public static Thread background(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
