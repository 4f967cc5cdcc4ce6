package dk.zalnonia.telnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

import com.google.android.gms.vision.barcode.Barcode;
import com.intermec.aidc.AidcManager;
import com.intermec.aidc.BarcodeReadEvent;
import com.intermec.aidc.BarcodeReadListener;
import com.intermec.aidc.BarcodeReader;
import com.intermec.aidc.VirtualWedge;

import dk.zalnonia.telnet.barcode.BarcodeCaptureActivity;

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

	public tnvid vram;                 // the screen memory that vt writes and terminal draws

	private layoutwrap keybanner;
	private layoutwrap2 keybanner2;
	private View keybanner_area;
	private final Handler handler = new Handler();

	// telnet connection: one socket, one reader thread, one writer for everything that goes out
	private volatile Socket sock = null;
	private volatile OutputStream net_out = null;
	private final ExecutorService net_writer = Executors.newSingleThreadExecutor();
	private volatile boolean closing = false;

	// auto login answers each prompt once
	private boolean user_sent = false;
	private boolean password_sent = false;

	// telnet commands and options
	private static final int IAC = 255;
	private static final int DONT = 254;
	private static final int DO = 253;
	private static final int WONT = 252;
	private static final int WILL = 251;
	private static final int SB = 250;
	private static final int SE = 240;
	private static final int OPT_ECHO = 1;
	private static final int OPT_SGA = 3;
	private static final int OPT_TTYPE = 24;
	private static final int TTYPE_IS = 0;
	private static final int TTYPE_SEND = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.session);

		is_landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		myconfig.host_list host = myconfig.hostary[myconfig.param_my_session];

		// the screen: video memory, the emulator over it and the view that draws both
		vram = new tnvid();
		vram.init(this);
		vt = new tnvt();
		vt.default_bitmode8_flag = host.param_8bit;
		vt.init(this, vram);
		vt.set_local_echo(host.param_local_echo);
		vt.set_new_line_mode(host.cr_to_crlf);
		if (host.enq_text != null && host.enq_text.length() > 0)
			vt.enq_name = host.enq_text;

		terminal = new DotView(this, vram, vt, this);
		terminal.setFocusable(true);
		terminal.setFocusableInTouchMode(true);
		((FrameLayout) findViewById(R.id.terminal_frame)).addView(terminal,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		terminal.requestFocus();

		// the key banners: knap_a in the first row, knap_b in the second when param_key2 is on
		keybanner_area = findViewById(R.id.keybanner_area);
		keybanner = (layoutwrap) findViewById(R.id.keybanner);
		keybanner2 = (layoutwrap2) findViewById(R.id.keybanner2);
		keybanner.set_mother(this);
		keybanner2.set_mother(this);
		for (String knap : myconfig.knap_a)
			if (knap != null && knap.startsWith("x"))
				keybanner.addView(make_key_button(knap.substring(1)), keybanner.new LayoutParams(2, 2));
		if (myconfig.param_key2) {
			for (String knap : myconfig.knap_b)
				if (knap != null && knap.startsWith("x"))
					keybanner2.addView(make_key_button(knap.substring(1)), keybanner2.new LayoutParams(2, 2));
		} else
			findViewById(R.id.keybanner2_frame).setVisibility(View.GONE);
		bund_active = !is_landscape && myconfig.param_portrait_keys;

		start_connection();
		start_session_extras();
	}

	@Override
	protected void onResume() {
		super.onResume();
		keybanner.startRepeatingTask();
		keybanner2.startRepeatingTask();
		handler.postDelayed(blinker, 500);
	}

	@Override
	protected void onPause() {
		super.onPause();
		keybanner.stopRepeatingTask();
		keybanner2.stopRepeatingTask();
		handler.removeCallbacks(blinker);
	}

	@Override
	protected void onDestroy() {
		closing = true;
		close_connection();
		if (bcr != null) bcr.close();
		AidcManager.disconnectService();
		if (bell_tone != null) bell_tone.release();
		net_writer.shutdown();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		is_landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		bund_active = !is_landscape && myconfig.param_portrait_keys && keybanner_area.getVisibility() == View.VISIBLE;
		if (!bund_active) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) keybanner_area.getLayoutParams();
			lp.gravity = Gravity.BOTTOM;
			lp.topMargin = 0;
			keybanner_area.setLayoutParams(lp);
		}
		terminal.rewrite_screen();
	}

	/**
	 * Blinking text: while the screen holds a blinking cell, blink_mode turns on and off every
	 * half second and the screen is drawn again.
	 */
	private final Runnable blinker = new Runnable() {
		@Override
		public void run() {
			if (terminal.blink_in_use()) {
				blink_mode = !blink_mode;
				terminal.rewrite_screen();
			} else
				blink_mode = false;
			handler.postDelayed(this, 500);
		}
	};

	private Button make_key_button(final String name) {
		Button b = new Button(this);
		b.setText(name);
		b.setAllCaps(false);
		b.setTextColor(myconfig.param_color_button);
		// keys stay with the terminal, so the banner never takes the focus from it
		b.setFocusable(false);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				do_function_key(get_key_code(name), name);
			}
		});
		return b;
	}

	/**
	 * The tnvt KEY_* code of a key banner name (the names of the key settings: F1..F20, PF1..PF4,
	 * UP, DOWN, ...), or 0 for a name that is no key of the terminal (CTRL).
	 */
	static int get_key_code(String name) {
		String n = name.trim().toUpperCase();
		if (n.startsWith("PF") && n.length() == 3 && n.charAt(2) >= '1' && n.charAt(2) <= '4')
			return tnvt.KEY_PF1 + n.charAt(2) - '1';
		if (n.startsWith("F") && n.length() > 1) {
			try {
				int f = Integer.parseInt(n.substring(1));
				if (f >= 1 && f <= 20) return tnvt.KEY_F1 + f - 1;
			} catch (NumberFormatException e) {
			}
			return 0;
		}
		if (n.equals("ENTER")) return tnvt.KEY_ENTER;
		if (n.equals("UP")) return tnvt.KEY_UP;
		if (n.equals("DOWN")) return tnvt.KEY_DOWN;
		if (n.equals("LEFT")) return tnvt.KEY_LEFT;
		if (n.equals("RIGHT")) return tnvt.KEY_RIGHT;
		if (n.equals("PGUP")) return tnvt.KEY_PGUP;
		if (n.equals("PGDN")) return tnvt.KEY_PGDN;
		if (n.equals("HOME")) return tnvt.KEY_HOME;
		if (n.equals("END")) return tnvt.KEY_END;
		if (n.equals("INSERT")) return tnvt.KEY_INSERT;
		if (n.equals("DELETE")) return tnvt.KEY_DELETE;
		if (n.equals("DEL")) return tnvt.KEY_DEL;
		if (n.equals("TAB")) return tnvt.KEY_TAB;
		if (n.equals("ESC")) return tnvt.KEY_ESC;
		return 0;
	}

	/**
	 * Hardware keys: editing, cursor and function keys go through vt.keypressed, so key_array
	 * decides what they send; every other key sends its character.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int code = 0;
		switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER: code = tnvt.KEY_ENTER; break;
			case KeyEvent.KEYCODE_DPAD_UP: code = tnvt.KEY_UP; break;
			case KeyEvent.KEYCODE_DPAD_DOWN: code = tnvt.KEY_DOWN; break;
			case KeyEvent.KEYCODE_DPAD_LEFT: code = tnvt.KEY_LEFT; break;
			case KeyEvent.KEYCODE_DPAD_RIGHT: code = tnvt.KEY_RIGHT; break;
			case KeyEvent.KEYCODE_PAGE_UP: code = tnvt.KEY_PGUP; break;
			case KeyEvent.KEYCODE_PAGE_DOWN: code = tnvt.KEY_PGDN; break;
			case KeyEvent.KEYCODE_MOVE_HOME: code = tnvt.KEY_HOME; break;
			case KeyEvent.KEYCODE_MOVE_END: code = tnvt.KEY_END; break;
			case KeyEvent.KEYCODE_INSERT: code = tnvt.KEY_INSERT; break;
			case KeyEvent.KEYCODE_FORWARD_DEL: code = tnvt.KEY_DELETE; break;
			case KeyEvent.KEYCODE_DEL: code = tnvt.KEY_DEL; break;
			case KeyEvent.KEYCODE_TAB: code = tnvt.KEY_TAB; break;
			case KeyEvent.KEYCODE_ESCAPE: code = tnvt.KEY_ESC; break;
			default:
				if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12)
					code = tnvt.KEY_F1 + keyCode - KeyEvent.KEYCODE_F1;
		}
		if (code != 0) {
			send_key(code);
			return true;
		}

		int c = event.getUnicodeChar(event.getMetaState() & ~KeyEvent.META_CTRL_MASK);
		if (c == 0 || (c & KeyCharacterMap.COMBINING_ACCENT) != 0)
			return super.onKeyDown(keyCode, event);
		if (event.isCtrlPressed())
			ctrl_mode = true;
		send_text(String.valueOf((char) c));
		return true;
	}

	/**
	 * The soft keyboard hands over whole words as one ACTION_MULTIPLE event with its characters.
	 */
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_UNKNOWN && event.getCharacters() != null) {
			send_text(event.getCharacters());
			return true;
		}
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	/**
	 * Typed text: ctrl_mode makes the next letter a control character, local echo shows the text,
	 * and a new line is the Enter key.
	 */
	public void send_text(String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n' || c == '\r') {
				send_key(tnvt.KEY_ENTER);
				continue;
			}
			if (ctrl_mode) {
				ctrl_mode = false;
				if ((c >= 'a' && c <= 'z') || (c >= '@' && c <= '_'))
					c = (char) (c & 0x1f);
				disp25 = true;
			}
			send_string(String.valueOf(c));
			if (vt.get_local_echo())
				vt.write(String.valueOf(c));
		}
		terminal.rewrite_screen();
	}

	/**
	 * A special or function key: vt.keypressed puts what key_array (or the emulator's mode) says
	 * into vt's answer, which then goes to the host.
	 */
	public void send_key(int code) {
		vt.keypressed(code);
		send_answer();
		if (code == tnvt.KEY_ENTER && vt.get_local_echo()) {
			vt.write("\r\n");
			terminal.rewrite_screen();
		}
	}

	/**
	 * Sends what the emulator has to answer: key codes, reports and the answerback.
	 */
	private void send_answer() {
		byte[] answer = vt.read();
		if (answer.length > 0)
			send_to_net(answer);
	}

	/**
	 * Text in the host's codepage (Windows 1250 or ISO 8859-1).
	 */
	private void send_string(String s) {
		String charset = myconfig.hostary[myconfig.param_my_session].param_1250 == 1 ? "windows-1250" : "ISO-8859-1";
		send_to_net(s.getBytes(Charset.forName(charset)));
	}

	/**
	 * The AIDC service has connected (MySessionActivityAidcListener): each read of the scanner
	 * goes to the host.
	 */
	public void init_bcr(BarcodeReader reader) {
		reader.addBarcodeReadListener(new BarcodeReadListener() {
			@Override
			public void barcodeRead(final BarcodeReadEvent event) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						send_scan(event.getBarcodeData());
					}
				});
			}
		});
	}

	/**
	 * A barcode read, from the scanner or the camera: its text goes to the host as typed, then
	 * Enter when param_barcode_enter is on and Tab when param_barcode_tab is on.
	 */
	void send_scan(String data) {
		send_text(data);
		if (myconfig.param_barcode_enter) send_key(tnvt.KEY_ENTER);
		if (myconfig.param_barcode_tab) send_key(tnvt.KEY_TAB);
	}

	/**
	 * A key banner key or a tapped "Fnn" label: key is the tnvt KEY_* code, name the key's name.
	 */
	public void do_function_key(int key, String name) {
		if (key > 0) {
			send_key(key);
			return;
		}
		if (name.trim().equalsIgnoreCase("CTRL")) {
			ctrl_mode = !ctrl_mode;
			disp25 = true;
			terminal.rewrite_screen();
		}
	}

	public void do_a_toast(String text, int x, int y) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
		toast.show();
	}

	public void close_keybanner() {
		keybanner_area.setVisibility(View.GONE);
		bund_active = false;
	}

	/**
	 * Portrait keys: the key banner sits right below the drawn screen, husk_height down.
	 */
	public void reset_bund() {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) keybanner_area.getLayoutParams();
		lp.gravity = Gravity.TOP;
		lp.topMargin = myconfig.husk_height;
		keybanner_area.setLayoutParams(lp);
	}

	/**
	 * Marks every "F1".."F20" label on the screen as HOTSPOT, so that DotView sends the key when
	 * the label is tapped. Marks from earlier screens are cleared first.
	 */
	public void load_mouse_area() {
		for (int y = 1; y <= vram.HEIGHT; y++) {
			long[] line = vram.read_line(y);
			for (int x = 1; x <= vram.WIDTH; x++)
				line[x] &= ~vram.HOTSPOT;
			for (int x = 1; x < vram.WIDTH; x++) {
				if ((line[x] & 0xff) != 'F')
					continue;
				if (x > 1 && Character.isLetterOrDigit((char) (line[x - 1] & 0xff)))
					continue;
				int end = x + 1;
				int fkey = 0;
				while (end <= vram.WIDTH && end <= x + 2 && is_digit(line[end])) {
					fkey = fkey * 10 + (int) (line[end] & 0xff) - '0';
					end++;
				}
				if (fkey < 1 || fkey > 20 || (end <= vram.WIDTH && is_digit(line[end])))
					continue;
				for (int i = x; i < end; i++)
					line[i] |= vram.HOTSPOT;
			}
		}
	}

	private static boolean is_digit(long cell) {
		long c = cell & 0xff;
		return c >= '0' && c <= '9';
	}

	/**
	 * Opens the connection to hostary[param_my_session] in the background.
	 */
	private void start_connection() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				run_telnet();
			}
		}).start();
	}

	/**
	 * The telnet connection, on its own thread: connects, answers the option negotiation and
	 * hands the host's text to the screen until the connection closes.
	 */
	private void run_telnet() {
		myconfig.host_list host = myconfig.hostary[myconfig.param_my_session];
		String message = "The connection to " + host.ip + " has been closed";
		boolean connected = false;
		try {
			Socket s = new Socket();
			sock = s;
			s.connect(new InetSocketAddress(host.ip.trim(), Integer.parseInt(host.port.trim())), 15000);
			s.setKeepAlive(host.keepalive);
			net_out = s.getOutputStream();
			InputStream in = s.getInputStream();
			connected = true;
			if (host.use_ssh) {
				run_ssh(in);
				return;
			}
			went_online();

			ByteArrayOutputStream data = new ByteArrayOutputStream();
			ByteArrayOutputStream sub = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int state = 0;    // 0 data, 1 after IAC, 2 option of a command, 3 in SB, 4 IAC in SB
			int command = 0;
			int n;
			while ((n = in.read(buf)) > 0) {
				for (int i = 0; i < n; i++) {
					int b = buf[i] & 0xff;
					switch (state) {
						case 0:
							if (b == IAC) state = 1;
							else data.write(b);
							break;
						case 1:
							if (b == IAC) {
								data.write(b);
								state = 0;
							} else if (b == WILL || b == WONT || b == DO || b == DONT) {
								command = b;
								state = 2;
							} else if (b == SB) {
								sub.reset();
								state = 3;
							} else
								state = 0;
							break;
						case 2:
							telnet_option(command, b);
							state = 0;
							break;
						case 3:
							if (b == IAC) state = 4;
							else sub.write(b);
							break;
						case 4:
							if (b == SE) {
								telnet_subnegotiation(sub.toByteArray());
								state = 0;
							} else {
								sub.write(b);
								state = 3;
							}
							break;
					}
				}
				if (data.size() > 0) {
					byte[] d = data.toByteArray();
					data.reset();
					to_screen(d, 0, d.length);
				}
			}
		} catch (IOException | NumberFormatException e) {
			if (!connected)
				message = "Could not connect to " + host.ip + " port " + host.port;
		}
		connection_closed(message);
	}

	/**
	 * The connection is up: the status line shows it.
	 */
	void went_online() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				online = true;
				disp25 = true;
				hold_wifi(true);
				terminal.rewrite_screen();
			}
		});
	}

	/**
	 * Option negotiation: the terminal type is offered, the host may echo and suppress go ahead,
	 * everything else is refused.
	 */
	private void telnet_option(int command, int option) {
		if (myconfig.negotiate_display) show_negotiation(command, option);
		if (command == DO)
			write_net(new byte[] {(byte) IAC, (byte) (option == OPT_TTYPE ? WILL : WONT), (byte) option});
		else if (command == WILL)
			write_net(new byte[] {(byte) IAC, (byte) (option == OPT_ECHO || option == OPT_SGA ? DO : DONT), (byte) option});
	}

	/**
	 * SB TERMINAL-TYPE SEND is answered with the host's termtype.
	 */
	private void telnet_subnegotiation(byte[] sub) {
		if (sub.length >= 2 && (sub[0] & 0xff) == OPT_TTYPE && sub[1] == TTYPE_SEND) {
			byte[] name = myconfig.hostary[myconfig.param_my_session].termtype.getBytes(Charset.forName("ISO-8859-1"));
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			answer.write(IAC);
			answer.write(SB);
			answer.write(OPT_TTYPE);
			answer.write(TTYPE_IS);
			answer.write(name, 0, name.length);
			answer.write(IAC);
			answer.write(SE);
			write_net(answer.toByteArray());
		}
	}

	/**
	 * The host's text, from any thread: the emulator takes it on the UI thread, its answers go
	 * back to the host, auto login looks at the screen and the screen is drawn again.
	 */
	void to_screen(byte[] data, int offset, int len) {
		final String text = new String(data, offset, len, Charset.forName("ISO-8859-1"));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				vt.write(text);
				send_answer();
				auto_login();
				terminal.rewrite_screen();
			}
		});
	}

	/**
	 * With enable_auto_login on, the user is sent the first time the s_user prompt is on the
	 * screen and the password the first time the s_password prompt is.
	 */
	private void auto_login() {
		myconfig.host_list host = myconfig.hostary[myconfig.param_my_session];
		if (!host.enable_auto_login || (user_sent && password_sent))
			return;
		String screen = cells_text(1, 1, vram.WIDTH, vram.HEIGHT);
		if (!user_sent && host.s_user.length() > 0 && screen.indexOf(host.s_user) >= 0) {
			user_sent = true;
			if (myconfig.myhusk_user != null) send_string(myconfig.myhusk_user);
			send_key(tnvt.KEY_ENTER);
		}
		if (!password_sent && host.s_password.length() > 0 && screen.indexOf(host.s_password) >= 0) {
			password_sent = true;
			if (myconfig.myhusk_password != null) send_string(myconfig.myhusk_password);
			send_key(tnvt.KEY_ENTER);
		}
	}

	/**
	 * Everything that goes to the host (typed text, keys, the emulator's answers, auto login)
	 * passes here. Telnet doubles a data byte 255 (IAC).
	 */
	public void send_to_net(byte[] data) {
		if (myconfig.hostary[myconfig.param_my_session].use_ssh) {
			ssh_send_keys(data);
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte b : data) {
			out.write(b);
			if ((b & 0xff) == IAC) out.write(b);
		}
		write_net(out.toByteArray());
	}

	/**
	 * Writes bytes to the socket on the writer thread, in the order they were given.
	 */
	private void write_net(final byte[] bytes) {
		try {
			net_writer.execute(new Runnable() {
				@Override
				public void run() {
					try {
						if (net_out != null) {
							net_out.write(bytes);
							net_out.flush();
						}
					} catch (IOException e) {
						close_connection();
					}
				}
			});
		} catch (RejectedExecutionException e) {
			// the session has ended
		}
	}

	private void close_connection() {
		try {
			if (sock != null) sock.close();
		} catch (IOException e) {
		}
	}

	/**
	 * The connection has ended: the status line shows OFFLINE and the user is told.
	 */
	void connection_closed(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				online = false;
				disp25 = true;
				hold_wifi(false);
				terminal.rewrite_screen();
				if (!closing)
					Toast.makeText(MySessionActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	// session extras: bell, clipboard selection, menu, print, camera scan and the session settings
	private ToneGenerator bell_tone = null;
	private WifiManager.WifiLock wifi_lock = null;
	private boolean own_screen = false;    // the session started the camera or the print dialog
	private int clip_x0, clip_y0, clip_x1, clip_y1;    // the selection's first and current corner
	private boolean clip_has_pos = false;
	static final int SCAN_REQUEST = 28;

	/**
	 * BEL from the host.
	 */
	public void mybell() {
		if (!myconfig.param_bell) return;
		if (bell_tone == null)
			bell_tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
		bell_tone.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
	}

	/**
	 * The right mouse button opens the session's menu.
	 */
	public void rightclick_menu() {
		openOptionsMenu();
	}

	/**
	 * The menu holds the entries of myconfig.menu_a; each entry's name is its action.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		for (int i = 0; i < myconfig.menu_a.length; i++)
			menu.add(Menu.NONE, i, i, myconfig.menu_a[i]);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i < 0 || i >= myconfig.menu_a.length)
			return super.onOptionsItemSelected(item);
		String n = myconfig.menu_a[i].trim().toUpperCase();
		if (n.equals("KEYBOARD")) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} else if (n.equals("CTRL"))
			do_function_key(0, n);
		else if (n.equals("COPY")) {
			if (mouse_active) stop_clipboard_mode();
			else start_clipboard_mode(true);
		} else if (n.equals("PASTE"))
			paste_clipboard();
		else if (n.equals("PRINT"))
			print_screen();
		else if (n.equals("SCAN"))
			scan_camera();
		else if (n.equals("DISCONNECT"))
			confirm_exit();
		return true;
	}

	/**
	 * Clipboard mode: touches and mouse moves pick a rectangle of cells (clipboard_newpos), and
	 * stop_clipboard_mode copies it. show_hint is set when the menu started it: a toast says how.
	 */
	public void start_clipboard_mode(boolean show_hint) {
		mouse_active = true;
		clip_has_pos = false;
		if (show_hint)
			Toast.makeText(this, R.string.clipboard_select, Toast.LENGTH_LONG).show();
	}

	/**
	 * A cell of the selection: the first after start_clipboard_mode is its fixed corner, each
	 * later one its other corner. The chosen cells are shown in the selection colour.
	 */
	public void clipboard_newpos(int x, int y) {
		x = Math.min(x, vram.WIDTH);
		y = Math.min(y, vram.HEIGHT);
		if (!clip_has_pos) {
			clip_x0 = x;
			clip_y0 = y;
			clip_has_pos = true;
		}
		clip_x1 = x;
		clip_y1 = y;
		mark_selection();
		terminal.rewrite_screen();
	}

	/**
	 * Ends clipboard mode: the selected cells go to the Android clipboard, row by row.
	 */
	public void stop_clipboard_mode() {
		mouse_active = false;
		if (clip_has_pos) {
			String text = cells_text(Math.min(clip_x0, clip_x1), Math.min(clip_y0, clip_y1),
					Math.max(clip_x0, clip_x1), Math.max(clip_y0, clip_y1));
			ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText("telnet", text));
		}
		clip_has_pos = false;
		mark_selection();
		terminal.rewrite_screen();
	}

	/**
	 * The text of the screen cells from (x0, y0) to (x1, y1), one line a row.
	 */
	String cells_text(int x0, int y0, int x1, int y1) {
		StringBuilder text = new StringBuilder();
		for (int y = y0; y <= y1; y++) {
			if (y > y0) text.append('\n');
			for (int x = x0; x <= x1; x++)
				text.append((char) (vram.read(y, x) & 0xff));
		}
		return text.toString();
	}

	/**
	 * Sets DISPLAY_MOUSE_REVERSE on the selected cells and clears it everywhere else.
	 */
	private void mark_selection() {
		for (int y = 1; y <= vram.HEIGHT; y++) {
			long[] line = vram.read_line(y);
			for (int x = 1; x <= vram.WIDTH; x++) {
				if (clip_has_pos && x >= Math.min(clip_x0, clip_x1) && x <= Math.max(clip_x0, clip_x1)
						&& y >= Math.min(clip_y0, clip_y1) && y <= Math.max(clip_y0, clip_y1))
					line[x] |= vram.DISPLAY_MOUSE_REVERSE;
				else
					line[x] &= ~vram.DISPLAY_MOUSE_REVERSE;
			}
		}
	}

	/**
	 * Paste: the clipboard's text goes to the host as typed.
	 */
	void paste_clipboard() {
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = cm.getPrimaryClip();
		if (clip != null && clip.getItemCount() > 0)
			send_text(clip.getItemAt(0).coerceToText(this).toString());
	}

	/**
	 * Print: the print manager prints the screen through MyPrintDocumentAdapter.
	 */
	void print_screen() {
		PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
		own_screen = true;
		pm.print(getString(R.string.print_job), new MyPrintDocumentAdapter(this, vram), null);
	}

	/**
	 * Scan with the camera (param_zxing); the result comes back in onActivityResult.
	 */
	void scan_camera() {
		if (!myconfig.param_zxing) return;
		own_screen = true;
		startActivityForResult(new Intent(this, BarcodeCaptureActivity.class), SCAN_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == SCAN_REQUEST && resultCode == 0 && intent != null) {
			Barcode barcode = intent.getParcelableExtra(BarcodeCaptureActivity.BarcodeObject);
			if (barcode != null) send_scan(barcode.displayValue);
		}
	}

	/**
	 * Back and the menu's Disconnect leave the session, asking first when param_confirmexit is on.
	 */
	@Override
	public void onBackPressed() {
		confirm_exit();
	}

	void confirm_exit() {
		if (!myconfig.param_confirmexit) {
			finish();
			return;
		}
		new AlertDialog.Builder(this)
				.setMessage(R.string.confirm_exit)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
	}

	/**
	 * The session settings that act on the window, and the scanner service: param_screenon keeps
	 * the screen on, lockscreen holds the orientation the session started in, param_autokeyboard
	 * shows the soft keyboard.
	 */
	private void start_session_extras() {
		if (myconfig.param_screenon)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (myconfig.lockscreen)
			setRequestedOrientation(is_landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (myconfig.param_autokeyboard)
			handler.post(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(terminal, InputMethodManager.SHOW_FORCED);
				}
			});
		AidcManager.connectService(this, new MySessionActivityAidcListener(this));
	}

	/**
	 * param_wifilock: a Wi-Fi lock is held while the session is connected.
	 */
	void hold_wifi(boolean on) {
		if (on && myconfig.param_wifilock && wifi_lock == null) {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifi_lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "telnet");
			wifi_lock.acquire();
		} else if (!on && wifi_lock != null) {
			wifi_lock.release();
			wifi_lock = null;
		}
	}

	/**
	 * negotiate_display: each option command of the host is shown on the screen.
	 */
	private void show_negotiation(int command, int option) {
		String name = command == DO ? "DO" : command == DONT ? "DONT" : command == WILL ? "WILL" : "WONT";
		byte[] line = ("RCVD " + name + " " + option + "\r\n").getBytes(Charset.forName("ISO-8859-1"));
		to_screen(line, 0, line.length);
	}

	@Override
	protected void onStart() {
		super.onStart();
		own_screen = false;
	}

	/**
	 * Without param_backgroundrun the connection ends when the session goes to the background,
	 * unless it went there for its own camera scan or print.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (!myconfig.param_backgroundrun && !own_screen)
			close_connection();
	}

	// SSH (use_ssh): ssh.java runs the protocol over the same socket and writer. All its calls run on
	// the UI thread, since it writes to vt and the screen itself.
	private ssh ssh_session = null;
	private volatile boolean ssh_closed = false;
	private static final int SSH_KEEPALIVE_MS = 60000;

	/**
	 * The SSH connection on the reader thread: version lines, then one packet at a time to
	 * ssh_gotdata_ssh2. Returns when ssh.java has closed the session.
	 */
	private void run_ssh(InputStream in) throws IOException {
		ssh_session = new ssh(this);
		ssh_session.ssh_user = myconfig.myhusk_user;
		ssh_session.ssh_password = myconfig.myhusk_password;
		byte[] mine = "SSH-2.0-Client\r\n".getBytes(Charset.forName("ISO-8859-1"));
		ssh_send_to_net(mine, mine.length);
		// the server's version line; lines before it are skipped
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		while (!line.toString("ISO-8859-1").startsWith("SSH-")) {
			line.reset();
			int b;
			while ((b = in.read()) != '\n') {
				if (b < 0) throw new EOFException();
				line.write(b);
			}
		}
		line.write('\n');
		final byte[] theirs = line.toByteArray();
		on_ui_thread(new Runnable() {
			@Override
			public void run() {
				ssh_session.init_ssh2(mine, theirs, theirs.length);
			}
		});
		try {
			while (!ssh_closed) {
				// the first 8 bytes hold the length; the MAC follows once the cipher is on
				byte[] first = new byte[8];
				read_fully(in, first, 0, 8);
				ssh_session.get_first_8_bytes_with_cipher(first);
				int mac = ssh_session.cipher2 ? (ssh_session.has_hmac_sha256 ? 32 : 20) : 0;
				final byte[] packet = new byte[4 + ssh_session.get32(first, 0) + mac];
				System.arraycopy(first, 0, packet, 0, 8);
				read_fully(in, packet, 8, packet.length - 8);
				on_ui_thread(new Runnable() {
					@Override
					public void run() {
						ssh_session.ssh_gotdata_ssh2(packet, packet.length);
					}
				});
			}
		} catch (IOException e) {
			if (!ssh_closed) throw e;
		}
	}

	private static void read_fully(InputStream in, byte[] b, int offset, int len) throws IOException {
		while (len > 0) {
			int n = in.read(b, offset, len);
			if (n < 0) throw new EOFException();
			offset += n;
			len -= n;
		}
	}

	/**
	 * Runs r on the UI thread and waits for it, so that the next packet is read with the
	 * cipher state r has left.
	 */
	private void on_ui_thread(Runnable r) throws IOException {
		FutureTask<Void> task = new FutureTask<Void>(r, null);
		runOnUiThread(task);
		try {
			task.get();
		} catch (InterruptedException | ExecutionException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Keys and answers go out as channel data once the shell is online.
	 */
	private void ssh_send_keys(final byte[] data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (online && ssh_session != null)
					ssh_session.ssh2_send_it(data, data.length);
			}
		});
	}

	private final Runnable ssh_keepalive = new Runnable() {
		@Override
		public void run() {
			if (online && !closing && ssh_session != null) {
				ssh_session.send_keepalive();
				handler.postDelayed(this, SSH_KEEPALIVE_MS);
			}
		}
	};

	public void ssh_send_to_net(byte[] data, int len) {
		write_net(Arrays.copyOf(data, len));
	}

	public void ssh_onterminaldata(byte[] data, int offset, int len) {
		to_screen(data, offset, len);
	}

	/**
	 * The shell is open: the status line shows it, and with the host's keepalive on a keepalive
	 * request goes out every minute.
	 */
	public void ssh_we_are_online() {
		went_online();
		if (myconfig.hostary[myconfig.param_my_session].keepalive)
			handler.postDelayed(ssh_keepalive, SSH_KEEPALIVE_MS);
	}

	/**
	 * ssh.java ends the session: the connection closes, the user is told and OFFLINE shows.
	 */
	public void ssh_close(String message) {
		ssh_closed = true;
		close_connection();
		connection_closed(message);
	}
}
