/*
 * Stand-in for the Intermec AIDC SDK (com.intermec.aidc), which no registry serves: the members that the app calls.
 */
package com.intermec.aidc;

public class VirtualWedgeException extends Exception {
	public VirtualWedgeException(String message) {
		super(message);
	}
}
