/*
 * Receipt, print and signature events for the app to implement. Each registered callback is called
 * in registration order. For the two receipt methods, the last callback's int is sent back to the
 * terminal as RECEIPT_ANSWER.
 */
package com.alnolix.pclservice;

import android.graphics.Bitmap;

/**
 * The terminal's receipt, print and signature events; PclService calls them on the main thread.
 */
public interface IPclServiceCallback {

	int shouldStartReceipt(byte receiptType);

	int shouldEndReceipt();

	void shouldPrintText(String strText, byte ucFont, byte ucAlignement, byte ucXfactor, byte ucYfactor, byte ucUnderline, byte ucBold);

	void shouldPrintRawText(byte[] strText, byte ucCharSet, byte ucFont, byte ucAlignement, byte ucXfactor, byte ucYfactor, byte ucUnderline, byte ucBold);

	void shouldPrintImage(Bitmap mBmp, byte align);

	void shouldFeedPaper(int nLines);

	void shouldCutPaper();

	void shouldDoSignatureCapture(int nPosX, int nPosY, int nWidth, int nHeight, int nTimeout);

	void signatureTimeoutExceeded();

	void shouldAddSignature();
}
