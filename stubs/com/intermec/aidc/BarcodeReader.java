/*
 * Stand-in for the Intermec AIDC SDK (com.intermec.aidc), which no registry serves: the members that the app calls,
 * plus deliver(), through which the device side hands a read to the listeners.
 */
package com.intermec.aidc;

import java.util.ArrayList;

public class BarcodeReader {
	private final ArrayList<BarcodeReadListener> listeners = new ArrayList<BarcodeReadListener>();

	public BarcodeReader() throws BarcodeReaderException {
	}

	public void addBarcodeReadListener(BarcodeReadListener listener) {
		listeners.add(listener);
	}

	public void removeBarcodeReadListener(BarcodeReadListener listener) {
		listeners.remove(listener);
	}

	public void close() {
		listeners.clear();
	}

	/** The device side: a read of data goes to every listener. */
	public void deliver(String data) {
		BarcodeReadEvent event = new BarcodeReadEvent(this, data);
		for (BarcodeReadListener l : new ArrayList<BarcodeReadListener>(listeners))
			l.barcodeRead(event);
	}
}
