/*
 * Checks the app's TLV class both ways. Tags added to a request come out as FC-wrapped bytes or
 * hex, with BER lengths in short or long form. FD-wrapped response hex decodes to a JSON object
 * keyed by tag name. clear() starts each request case so that tags from an earlier case do not
 * carry over.
 */
package com.example.pcldemoapp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Request bytes from tags in the FC wrapper, and response hex to JSON. */
@RunWith(RobolectricTestRunner.class)
public class TLVTest {

	private final TLV tlv = new TLV();

	@Test
	public void requestLengthsTakeTheBerFormAndReadBack() throws Exception {
		tlv.clear();
		tlv.addTAG(tlv.REQUEST_TYPE, 10);
		assertArrayEquals(new byte[] { (byte) 0xFC, 0x03, (byte) 0xDC, 0x01, 0x0A }, tlv.getByte());

		// 200 bytes take 81 and one length byte, 300 bytes 82 and two.
		char[] name = new char[300];
		Arrays.fill(name, 'A');
		// The two sizes fall on either side of 256, where the length needs a second byte. The
		// expected prefix is chosen by size < 256.
		for (int size : new int[] { 200, 300 }) {
			tlv.clear();
			tlv.addTAG(tlv.CARDHOLDER_NAME, new String(name, 0, size));
			String hex = tlv.getHexadecimal(tlv.getXML());
			assertTrue(hex, hex.startsWith(size < 256 ? "FC81CDDFFF3081C8" : "FC820132DFFF3082012C"));
			// Decoding the encoded hex must give back the whole name, for both length forms.
			assertEquals(new String(name, 0, size), tlv.decryptHexadecimal(hex).getString(tlv.CARDHOLDER_NAME));
		}

		// A non-ASCII character gives its bytes, two hex digits each.
		tlv.clear();
		tlv.addTAG(tlv.CARDHOLDER_NAME, "Zo\u00e9");
		// The length counts bytes, not characters. The three-character name takes four bytes
		// because its last character takes two in UTF-8.
		assertEquals("FC08DFFF30045A6FC3A9", tlv.getHexadecimal(tlv.getXML()));
	}

	@Test
	public void responseTagsAreReadByTheirBerLength() throws Exception {
		// Three tags, each read by its own length byte: 7 + 5 + 4 bytes give the 16 (0x10) that
		// follows FD.
		JSONObject json = tlv.decryptHexadecimal("FD10" + "DF5A0431323334" + "DFFF020100" + "DF400142");
		assertEquals("1234", json.getString(tlv.PAN_MASKED));
		assertEquals("0", json.getString(tlv.SUCCESS_OR_FAILURE_OPERATION));
		// DF40 is read under tlv.UNKNOWN.
		assertEquals("B", json.getString(tlv.UNKNOWN));
	}
}
