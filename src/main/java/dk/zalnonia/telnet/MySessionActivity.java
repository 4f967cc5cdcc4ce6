package dk.zalnonia.telnet;

import android.app.Activity;

import com.intermec.aidc.BarcodeReader;
import com.intermec.aidc.VirtualWedge;

/**
 * The session screen: the connection, the VT emulator (vt) and its view (terminal), key banners and keys.
 */
public class MySessionActivity extends Activity {

	public static BarcodeReader bcr = null;
	public static VirtualWedge wedge = null;

	public DotView terminal;
	public tnvt vt;
	public boolean online = false;
	public boolean ctrl_mode = false;
	public boolean mouse_active = false;
	public boolean blink_mode = false;
	public boolean bund_active = false;
	public boolean is_landscape = false;
	public boolean disp25 = false;

	public void init_bcr(BarcodeReader reader) {
	}

	public void do_function_key(int key, String name) {
	}

	public void do_a_toast(String text, int x, int y) {
	}

	public void close_keybanner() {
	}

	public void reset_bund() {
	}

	public void load_mouse_area() {
	}

	public void mybell() {
	}

	public void rightclick_menu() {
	}

	public void start_clipboard_mode(boolean flag) {
	}

	public void clipboard_newpos(int x, int y) {
	}

	public void stop_clipboard_mode() {
	}

	public void ssh_send_to_net(byte[] data, int len) {
	}

	public void ssh_onterminaldata(byte[] data, int offset, int len) {
	}

	public void ssh_we_are_online() {
	}

	public void ssh_close(String message) {
	}
}
