/*
 * Stand-in for the Intermec AIDC SDK (com.intermec.aidc), which no registry serves: the members that the app calls.
 * The wedge types scanned data into the focused view; the app only switches it off.
 */
package com.intermec.aidc;

public class VirtualWedge {
	private boolean enabled = true;

	public VirtualWedge() throws VirtualWedgeException {
	}

	public void setEnable(boolean enable) throws VirtualWedgeException {
		enabled = enable;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
