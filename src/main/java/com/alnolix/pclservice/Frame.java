package com.alnolix.pclservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One message between the service's transaction engine and the terminal: a type byte, the
 * payload's length on four bytes, then the payload. The terminal stand-in speaks it too.
 */
public class Frame {

	public static final int VERSION = 1;           // asked by the engine, answered with the version
	public static final int TRANSACTION = 2;       // TransactionIn fields / TransactionOut fields
	public static final int TRANSACTION_EX = 3;    // the same plus application number and ext data
	public static final int START_RECEIPT = 4;     // receipt type; answered with RECEIPT_ANSWER
	public static final int END_RECEIPT = 5;       // answered with RECEIPT_ANSWER
	public static final int RECEIPT_ANSWER = 6;
	public static final int PRINT_TEXT = 7;
	public static final int PRINT_RAW_TEXT = 8;
	public static final int PRINT_IMAGE = 9;       // PNG bytes and alignment
	public static final int FEED_PAPER = 10;
	public static final int CUT_PAPER = 11;
	public static final int SIGNATURE_CAPTURE = 12;
	public static final int SIGNATURE_TIMEOUT = 13;
	public static final int ADD_SIGNATURE = 14;
	public static final int SIGNATURE = 15;        // PNG bytes of the signature, none when cancelled

	public final int type;
	public final byte[] payload;

	public Frame(int type, byte[] payload) {
		this.type = type;
		this.payload = payload;
	}

	public DataInputStream data() {
		return new DataInputStream(new ByteArrayInputStream(payload));
	}

	/**
	 * Builds a payload: a String is written as UTF (null as ""), a Byte as one byte, an Integer as
	 * four, a byte[] as its length and its bytes.
	 */
	public static byte[] payload(Object... values) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (Object value : values) {
				if (value instanceof Byte) {
					out.writeByte((Byte) value);
				} else if (value instanceof Integer) {
					out.writeInt((Integer) value);
				} else if (value instanceof byte[]) {
					out.writeInt(((byte[]) value).length);
					out.write((byte[]) value);
				} else {
					out.writeUTF(value == null ? "" : value.toString());
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	public static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return bytes;
	}

	public static void write(OutputStream out, int type, byte[] payload) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		data.writeByte(type);
		data.writeInt(payload.length);
		data.write(payload);
		data.flush();
	}

	/**
	 * Returns null at the end of the stream.
	 */
	public static Frame read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		int type = data.read();
		if (type < 0) {
			return null;
		}
		try {
			return new Frame(type, readBytes(data));
		} catch (EOFException e) {
			return null;
		}
	}
}
