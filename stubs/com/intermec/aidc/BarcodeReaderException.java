/*
 * Stand-in for the Intermec AIDC SDK (com.intermec.aidc), which no registry serves: the members that the app calls.
 */
package com.intermec.aidc;

public class BarcodeReaderException extends Exception {
	public BarcodeReaderException(String message) {
		super(message);
	}
}
