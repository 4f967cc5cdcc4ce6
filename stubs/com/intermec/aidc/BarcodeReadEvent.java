/*
 * Stand-in for the Intermec AIDC SDK (com.intermec.aidc), which no registry serves: the members that the app calls.
 */
package com.intermec.aidc;

import java.util.EventObject;

public class BarcodeReadEvent extends EventObject {
	private final String data;

	public BarcodeReadEvent(Object source, String data) {
		super(source);
		this.data = data;
	}

	public String getBarcodeData() {
		return data;
	}
}
