/*
 * Runs MySessionActivity end to end against Host, a daemon thread that serves one telnet client on
 * a loopback port. start builds the host, points hostary[0] at its port and sets up the activity.
 * Tests then press keys, tap the terminal view or close the host, and read both the emulated
 * screen (through screen) and the bytes the host received. waitFor bridges the two threads by
 * idling the main looper and sleeping until a condition holds. setUp reloads myconfig's static
 * configuration before each test, and tearDown stops the activity and closes the host so neither
 * outlives its test.
 */
package dk.zalnonia.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * The telnet session against a small telnet host on 127.0.0.1: it asks for the terminal type, sends
 * its greeting, echoes what it gets and sends the next prompt after each CR.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // the emulator sizes its bitmap by the font's real metrics
public class MySessionActivityTest {

	/**
	 * Set by start and closed by tearDown; null when a test builds no host.
	 */
	private Host host;
	private ActivityController<MySessionActivity> controller;

	@Before
	public void setUp() {
		// a new install's configuration, with the host on 127.0.0.1
		myconfig.load_registry(RuntimeEnvironment.getApplication(), false);
		// The port is filled in by start once the host has bound one.
		myconfig.hostary[0].ip = "127.0.0.1";
		myconfig.myhusk_user = "";
		// Empty login values keep auto-login from answering prompts unless a test sets them.
		myconfig.myhusk_password = "";
	}

	@After
	public void tearDown() throws IOException {
		// Null when a test failed before the activity was built; otherwise the activity runs
		// through the rest of its lifecycle.
		if (controller != null) controller.pause().stop().destroy();
		if (host != null) host.close();
	}

	private MySessionActivity start(String greeting, String... prompts) throws IOException {
		host = new Host(greeting, prompts);
		// The host bound port 0, so the system picked a free port, stored here as the text the
		// configuration holds.
		myconfig.hostary[0].port = String.valueOf(host.server.getLocalPort());
		controller = Robolectric.buildActivity(MySessionActivity.class).setup();
		return controller.get();
	}

	@Test
	public void connectsNegotiatesAndShowsTheHostsText() throws IOException {
		myconfig.hostary[0].termtype = "vt320";
		myconfig.hostary[0].enq_text = "term7";
		// The greeting ends in ENQ (\005), which the session answers with enq_text.
		MySessionActivity session = start("Welcome to the host\r\nF12=Exit\005");

		waitFor(() -> screen(session).contains("F12=Exit"));
		assertTrue(screen(session).startsWith("Welcome to the host"));
		// The host records the name the session sent in its terminal-type subnegotiation.
		assertEquals("vt320", host.termtype);
		// ENQ is answered with the answerback
		waitFor(() -> host.received().equals("term7"));
		assertTrue(session.online);
		assertFalse(session.vt.getdisp25(session.online).startsWith("OFFLINE"));
		// the label is a hotspot, so that a tap on it sends F12; the text after it is not
		long hotspot = session.vram.HOTSPOT;
		// "F12" fills columns 1 to 3 of row 2 and column 4 holds "=", so only the first three
		// cells carry the hotspot bit.
		for (int x = 1; x <= 3; x++)
			assertEquals(hotspot, session.vram.read(2, x) & hotspot);
		assertEquals(0, session.vram.read(2, 4) & hotspot);
	}

	@Test
	public void lineGraphicsTabAndInsertCharactersShowAsTheHostMeant() throws IOException {
		// ESC ( 0 switches to line graphics for "lqk" and ESC ( B switches back; after "abc", CR
		// returns to column 1, CSI @ shifts "abc" right by one blank, and Y fills it: "Yabc".
		MySessionActivity session = start("\033(0lqk\033(B\r\n\tX\r\nabc\r\033[@Y");
		waitFor(() -> screen(session).contains("Y"));

		// a tab from column 1 goes to the first stop, column 9; CSI @ inserts one blank
		String[] rows = screen(session).split("\n");
		// Eight blanks, then X in column 9.
		assertTrue(rows[1].startsWith("        X "));
		assertTrue(rows[2].startsWith("Yabc "));
		// the line of q across the middle of the second cell shows: it is not drawn in the background color
		session.terminal.rewrite_screen();
		// x is the middle of the second cell (1.5 cell widths) and y the middle of the first row,
		// where the line of q runs.
		int x = session.vt.charWidth * 3 / 2, y = session.vt.charHeight / 2;
		assertNotEquals(myconfig.param_color_bg, myconfig.realbmp.getPixel(x, y));
	}

	@Test
	public void typedTextEnterAndBannerKeysReachTheHostAsKeyArraySays() throws IOException {
		// With cr_to_crlf, Enter sends CR LF instead of a lone CR.
		myconfig.hostary[0].cr_to_crlf = true;
		myconfig.key_array[tnvt.KEY_F1] = "\\033OP";
		// Only entries marked with a leading "x" become buttons, shown without the "x": F1, CTRL
		// and INSERT, but not F2.
		myconfig.knap_a = new String[] {"xF1", "F2", "xCTRL", "xINSERT"};
		myconfig.param_color_button = 0xFFFF0000;
		MySessionActivity session = start("$ ");
		waitFor(() -> session.online && screen(session).startsWith("$ "));

		// L, S and Enter, each pressed and released, send "ls\r\n".
		for (int key : new int[] {KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_ENTER}) {
			session.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			session.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		ViewGroup banner = session.findViewById(R.id.keybanner);
		assertEquals(3, banner.getChildCount());
		Button f1 = (Button) banner.getChildAt(0);
		assertEquals("F1", f1.getText().toString());
		// the buttons' text in the Button Color setting
		assertEquals(0xFFFF0000, f1.getCurrentTextColor());
		f1.performClick();
		// CTRL makes the next letter a control character
		banner.getChildAt(1).performClick();
		session.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C));
		// INSERT sends its definition, by default ESC [ 2 ~
		banner.getChildAt(2).performClick();

		waitFor(() -> host.received().length() >= 12);
		// Twelve bytes in order: "ls\r\n" (4), F1's ESC O P (3), CTRL C as \003 (1), INSERT's ESC
		// [ 2 ~ (4); the F1 definition is sent with its escape turned into ESC.
		assertEquals("ls\r\n\033OP\003\033[2~", host.received());
		// The host echoes what it gets, so the typed "ls" appears after the prompt.
		waitFor(() -> screen(session).startsWith("$ ls"));
	}

	@Test
	public void aTapOnAnFnnLabelSendsThatKey() throws IOException {
		myconfig.key_array[tnvt.KEY_F1] = "\\033OP";
		MySessionActivity session = start("F1=Help");
		waitFor(() -> session.online && screen(session).startsWith("F1=Help"));

		long time = SystemClock.uptimeMillis();
		// Pixel (1, 1) lies in the first cell, inside the "F1" label, so the tap sends F1 and
		// shows its name in a toast.
		session.terminal.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
		session.terminal.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 1, 1, 0));

		waitFor(() -> host.received().length() >= 3);
		assertEquals("\033OP", host.received());
		assertEquals("F1", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theHostsEightBitAndLocalEchoSettingsTakeEffect() throws IOException {
		// Eight bit: the host sees 0x9b instead of ESC [, so "a" plus F6's definition is five
		// bytes.
		myconfig.hostary[0].param_8bit = true;
		myconfig.hostary[0].param_local_echo = true;
		myconfig.key_array[tnvt.KEY_F6] = "\\033[17~";
		MySessionActivity session = start("$ ");
		waitFor(() -> session.online && screen(session).startsWith("$ "));

		session.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		session.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F6));

		// 8 bit: ESC [ goes as CSI (0x9b)
		waitFor(() -> host.received().length() >= 5);
		assertEquals("a\u009b17~", host.received());
		// the local echo and then the host's echo
		waitFor(() -> screen(session).startsWith("$ aa"));
	}

	@Test
	public void aHostThatRefusesTheConnectionShowsOfflineAndTellsTheUser() throws IOException {
		// Binding a port and closing it at once leaves nothing listening there, so the connection
		// is refused.
		ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		myconfig.hostary[0].port = String.valueOf(gone.getLocalPort());
		gone.close();
		controller = Robolectric.buildActivity(MySessionActivity.class).setup();

		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Could not connect to 127.0.0.1 port " + myconfig.hostary[0].port, ShadowToast.getTextOfLatestToast());
		// The status line reads "OFFLINE " with its trailing blank.
		assertEquals("OFFLINE ", controller.get().vt.getdisp25(controller.get().online));
	}

	@Test
	public void autoLoginAnswersEachPromptOnce() throws IOException {
		myconfig.hostary[0].enable_auto_login = true;
		myconfig.hostary[0].s_user = "login:";
		myconfig.hostary[0].s_password = "Password:";
		myconfig.myhusk_user = "alice";
		myconfig.myhusk_password = "secret";
		// The greeting is the login prompt; each CR the host receives brings the next prompt, so
		// "alice\r" brings "Password: " and "secret\r" brings "$ ". A third answer would bring the
		// second "$ " and show up in received.
		MySessionActivity session = start("login: ", "Password: ", "$ ", "$ ");

		waitFor(() -> screen(session).contains("$ "));
		assertEquals("alice\rsecret\r", host.received());
	}

	@Test
	public void aClosedConnectionShowsOfflineAndTellsTheUser() throws IOException {
		MySessionActivity session = start("Bye\r\n");
		waitFor(() -> session.online && screen(session).startsWith("Bye"));

		// Closing the host's sockets ends the session's read, which takes the session offline.
		host.close();
		waitFor(() -> !session.online);
		assertEquals("OFFLINE ", session.vt.getdisp25(session.online));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("closed"));
	}

	static String screen(MySessionActivity session) {
		// All 24 rows of 80 columns, rows separated by "\n" as the split in another test relies
		// on.
		return session.cells_text(1, 1, 80, 24);
	}

	static void waitFor(BooleanSupplier condition) {
		// 500 tries of at least 10 ms each: about five seconds or more before the test fails.
		waitFor(condition, 500);
	}

	static void waitFor(BooleanSupplier condition, int tries) {
		// Each round idles the main looper first, so work posted by the socket thread is done
		// before the condition is checked again.
		for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A last idle and check after the loop lets a condition that became true during the final
		// sleep still pass.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The telnet host: IAC DO TERMINAL-TYPE, SB SEND, then the greeting; echoes data. */
	static class Host {
		final ServerSocket server;
		/**
		 * Set on the serving thread and closed from the test thread by close.
		 */
		private Socket client;
		private final ByteArrayOutputStream received = new ByteArrayOutputStream();
		/**
		 * Written by the serving thread and read by the test, hence volatile.
		 */
		volatile String termtype;

		Host(final String greeting, final String... prompts) throws IOException {
			server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			// A daemon thread, so one blocked in accept or read cannot keep the test JVM alive.
			Thread t = new Thread(() -> serve(greeting, prompts));
			t.setDaemon(true);
			t.start();
		}

		private void serve(String greeting, String[] prompts) {
			try {
				client = server.accept();
				InputStream in = client.getInputStream();
				OutputStream out = client.getOutputStream();
				// IAC DO TERMINAL-TYPE opens the negotiation as soon as the session connects.
				out.write(new byte[] {(byte) 255, (byte) 253, 24});
				out.flush();
				int next = 0;
				int b;
				while ((b = in.read()) >= 0) {
					if (b == 255) {
						int command = in.read();
						// Only WILL, WONT, DO and DONT (251 to 254) carry an option byte; any
						// other command is read alone.
						int option = command >= 251 && command <= 254 ? in.read() : -1;
						// WILL TERMINAL-TYPE is answered with IAC SB TERMINAL-TYPE SEND IAC SE.
						if (command == 251 && option == 24)
							out.write(new byte[] {(byte) 255, (byte) 250, 24, 1, (byte) 255, (byte) 240});
						// The subnegotiation is read up to IAC, SE is dropped, and the first two
						// bytes (option and IS) are skipped: for "vt320" the seven bytes 24, 0, v,
						// t, 3, 2, 0 give offset 2 and length 5.
						if (command == 250) {
							ByteArrayOutputStream sub = new ByteArrayOutputStream();
							while ((b = in.read()) != 255) sub.write(b);
							in.read();
							byte[] s = sub.toByteArray();
							termtype = new String(s, 2, s.length - 2, StandardCharsets.ISO_8859_1);
							// The greeting goes out only after the terminal type arrives, so the
							// screen text follows the negotiation.
							out.write(greeting.getBytes(StandardCharsets.ISO_8859_1));
						}
						out.flush();
						// Telnet commands are neither recorded nor echoed, so received holds only
						// data bytes.
						continue;
					}
					// received is shared with the test thread, which reads it through received().
					synchronized (received) {
						received.write(b);
					}
					out.write(b);
					// Each data byte is echoed; after a CR the next prompt follows on a new line
					// while any prompts remain.
					if (b == '\r' && next < prompts.length)
						out.write(("\r\n" + prompts[next++]).getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				}
			} catch (IOException e) {
				// closed by the test
			}
		}

		String received() {
			synchronized (received) {
				return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
			}
		}

		void close() throws IOException {
			// The server is closed first so a pending accept ends; client is null when no session
			// connected.
			server.close();
			if (client != null) client.close();
		}
	}
}
