/*
 * Stand-in for the Intermec AIDC SDK (com.intermec.aidc), which no registry serves: the members that the app calls,
 * plus deliver(), through which the device side hands a read to the listeners.
 */
package com.intermec.aidc;

public class BarcodeReader {
	public BarcodeReader() throws BarcodeReaderException {
	}
}
