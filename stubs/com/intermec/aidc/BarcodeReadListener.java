/*
 * Stand-in for the Intermec AIDC SDK (com.intermec.aidc), which no registry serves: the members that the app calls.
 */
package com.intermec.aidc;

import java.util.EventListener;

public interface BarcodeReadListener extends EventListener {
	void barcodeRead(BarcodeReadEvent event);
}
