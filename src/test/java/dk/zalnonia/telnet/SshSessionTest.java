/*
 * Drives MySessionActivity through a real SSH login against an in-process Apache MINA sshd on
 * 127.0.0.1. setUp points myconfig's session 0 at that server with SSH on and the user bob/secret,
 * then configures the server. A test may narrow the server's algorithms before start() launches
 * sshd, copies the bound port into myconfig and builds the activity, so that order must hold.
 * Shell records the negotiated key exchange and TERM in fields and appends every byte it reads to
 * shell_got. The tests poll these with waitFor, because the shell runs on its own thread.
 */
package dk.zalnonia.telnet;

import static dk.zalnonia.telnet.MySessionActivityTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.kex.KexProposalOption;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The SSH session (use_ssh) against an in-process Apache MINA sshd on 127.0.0.1: password "secret" for
 * user "bob", and a shell that greets, then echoes what it gets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // the emulator sizes its bitmap by the font's real metrics
public class SshSessionTest {

	/**
	 * Static and made only while null, so every test in one JVM shares a single 2048-bit RSA host
	 * key instead of generating one each time.
	 */
	private static KeyPair host_key;

	private SshServer sshd;
	private ActivityController<MySessionActivity> controller;
	/**
	 * The shell's thread writes this and the test thread reads it, so it is a StringBuffer, whose
	 * methods are synchronized.
	 */
	private final StringBuffer shell_got = new StringBuffer();
	/**
	 * Set on the server side in Shell.start and read by assertions on the test thread; volatile
	 * makes the written value visible there.
	 */
	private volatile String kex;
	private volatile String term;
	/**
	 * Read by Shell.start, so it must be set before start() is called.
	 */
	private boolean keepalive_first;

	@Before
	public void setUp() throws Exception {
		// Host slot 0 gets a fresh host_list and the arrays are replaced, so values left by
		// earlier tests do not carry over.
		myconfig.param_my_session = 0;
		myconfig.hostary[0] = new myconfig.host_list();
		myconfig.hostary[0].ip = "127.0.0.1";
		myconfig.hostary[0].use_ssh = true;
		myconfig.key_array = new String[66];
		myconfig.knap_a = new String[0];
		myconfig.myhusk_user = "bob";
		myconfig.myhusk_password = "secret";

		if (host_key == null) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			host_key = g.generateKeyPair();
		}
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the OS pick a free port; start() reads the real one once the server is
		// bound.
		sshd.setPort(0);
		sshd.setKeyPairProvider(KeyPairProvider.wrap(host_key));
		// Only bob with the password secret passes; the wrong-password test depends on this
		// refusal.
		sshd.setPasswordAuthenticator((user, password, session) -> user.equals("bob") && password.equals("secret"));
		// Each shell channel gets a new Shell, and every Shell writes into this test's fields.
		sshd.setShellFactory(channel -> new Shell());
	}

	@After
	public void tearDown() throws IOException {
		// controller is still null when a test fails before start(); the activity is taken down
		// first, then the server.
		if (controller != null) controller.pause().stop().destroy();
		sshd.stop(true);
	}

	private MySessionActivity start() throws IOException {
		sshd.start();
		// This must follow sshd.start(), because only then is the bound port known, and it must
		// precede building the activity.
		myconfig.hostary[0].port = String.valueOf(sshd.getPort());
		controller = Robolectric.buildActivity(MySessionActivity.class).setup();
		return controller.get();
	}

	@Test
	public void logsInShowsTheShellAndTypedTextReachesIt() throws IOException {
		MySessionActivity session = start();

		// Both conditions are needed: the greeting arrives over the channel some time after the
		// session is online.
		waitFor(() -> session.online && screen(session).contains("$ "));
		assertTrue(screen(session).startsWith("SSH negotiation"));
		assertTrue(screen(session).contains("Welcome bob"));
		// With the server's default algorithms, the two sides settle on the hybrid ML-KEM/X25519
		// exchange.
		assertEquals("mlkem768x25519-sha256", kex);
		assertEquals("vt220", term);
		assertTrue(session.vt.getdisp25(session.online).startsWith("SSH 127.0.0.1"));

		type(session, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_ENTER);
		waitFor(() -> shell_got.length() >= 3);
		// Enter reaches the shell as a carriage return alone, so exactly three bytes arrive: l, s
		// and \r.
		assertEquals("ls\r", shell_got.toString());
		// The shell echoes every byte, so the typed command appears after the prompt.
		waitFor(() -> screen(session).contains("$ ls"));
	}

	@Test
	public void theSha1PathLogsInAndKeepsTheSessionAlive() throws IOException {
		// The server offers only group14 with SHA-1, hmac-sha1 and aes128-ctr, so the client has
		// to use that path.
		sshd.setKeyExchangeFactories(Collections.singletonList(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg14)));
		sshd.setMacFactories(Collections.singletonList(BuiltinMacs.hmacsha1));
		sshd.setCipherFactories(Collections.singletonList(BuiltinCiphers.aes128ctr));
		MySessionActivity session = start();

		waitFor(() -> session.online && screen(session).contains("$ "));
		assertEquals("diffie-hellman-group14-sha1", kex);

		// a minute on, the keepalive request goes out and the server answers it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// idleFor moves only the looper's clock 60 seconds on; the reply is then awaited in the
		// log under the tag alex.
		waitFor(() -> ShadowLog.getLogsForTag("alex").stream().anyMatch(l -> l.msg.startsWith("keep alive reply")));

		type(session, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_ENTER);
		waitFor(() -> shell_got.length() >= 3);
		assertEquals("ls\r", shell_got.toString());
	}

	@Test
	public void group14WithSha256LogsIn() throws IOException {
		// the exchange hash takes its SSH strings from sha_string, into the SHA-256 digest here
		sshd.setKeyExchangeFactories(Collections.singletonList(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg14_256)));
		// hmac-sha2-256 is the only MAC offered.
		sshd.setMacFactories(Collections.singletonList(BuiltinMacs.hmacsha256));
		MySessionActivity session = start();

		waitFor(() -> session.online && screen(session).contains("$ "));
		assertEquals("diffie-hellman-group14-sha256", kex);
	}

	@Test
	public void aKeepaliveRequestFromTheServerIsAnsweredAndTheSessionGoesOn() throws IOException {
		keepalive_first = true;
		MySessionActivity session = start();

		waitFor(() -> session.online && screen(session).contains("$ "));
		type(session, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_ENTER);
		waitFor(() -> shell_got.length() >= 3);
		assertEquals("ls\r", shell_got.toString());
	}

	@Test
	public void aWrongPasswordIsRefusedAndTheSessionCloses() throws IOException {
		// This differs from secret, so password authentication fails.
		myconfig.myhusk_password = "guess";
		MySessionActivity session = start();

		waitFor(() -> screen(session).contains("User name and/or password is not valid"));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("SSH session has been closed", ShadowToast.getTextOfLatestToast());
		// Once the session is closed, the status text is OFFLINE followed by a space.
		assertEquals("OFFLINE ", session.vt.getdisp25(session.online));
		// No shell ever started, so nothing was received.
		assertEquals("", shell_got.toString());
	}

	/**
	 * Sends each key as a down event then an up event through dispatchKeyEvent, in argument order.
	 */
	private static void type(MySessionActivity session, int... keys) {
		for (int key : keys) {
			session.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			session.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
	}

	/**
	 * Every wait in this class goes through MySessionActivityTest.waitFor with the limit 1500.
	 */
	private static void waitFor(BooleanSupplier condition) {
		MySessionActivityTest.waitFor(condition, 1500);
	}

	/**
	 * The shell: greets the user, then echoes and keeps what it gets. With keepalive_first it sends a keepalive
	 * request that wants a reply first, as OpenSSH's ClientAliveInterval does.
	 */
	private class Shell implements Command {
		private InputStream in;
		private OutputStream out;

		@Override
		public void start(ChannelSession channel, Environment env) throws IOException {
			if (keepalive_first) {
				Buffer request = channel.getSession().createBuffer(SshConstants.SSH_MSG_CHANNEL_REQUEST);
				// The request must name the client's channel id, which is the recipient.
				request.putUInt(channel.getRecipient());
				request.putString("keepalive@openssh.com");
				// want-reply is true, so the client has to answer the request.
				request.putBoolean(true);
				channel.writePacket(request);
			}
			kex = channel.getSession().getNegotiatedKexParameter(KexProposalOption.ALGORITHMS);
			term = env.getEnv().get(Environment.ENV_TERM);
			String greeting = "Welcome " + channel.getSession().getUsername() + "\r\n$ ";
			Thread t = new Thread(() -> {
				try {
					out.write(greeting.getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					int b;
					// Reads one byte at a time until end of stream. Each byte is recorded, then
					// echoed with a flush, so the client sees each keystroke as soon as it is
					// sent.
					while ((b = in.read()) >= 0) {
						shell_got.append((char) b);
						out.write(b);
						out.flush();
					}
				} catch (IOException e) {
					// the session has ended
				}
			});
			// A daemon thread still blocked in read cannot keep the JVM alive once the tests end.
			t.setDaemon(true);
			t.start();
		}

		@Override
		public void setInputStream(InputStream in) {
			this.in = in;
		}

		@Override
		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		@Override
		public void setErrorStream(OutputStream err) {
		}

		@Override
		public void setExitCallback(ExitCallback callback) {
		}

		@Override
		public void destroy(ChannelSession channel) {
		}
	}
}
