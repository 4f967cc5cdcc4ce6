package dk.zalnonia.telnet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// RC4 (SSH "arcfour") for ssh.java: one stream client to server (encrypt), one server to client (decrypt)
public class rc4 {
	private Cipher cs, sc;

	public void sesskey_rc4(byte[] cs, byte[] sc) {
		this.cs = stream(cs);
		this.sc = stream(sc);
	}

	public void encrypt_rc4(byte[] data, int offset, int len) {
		aes128.run(cs, data, offset, len);
	}

	public void decrypt_rc4(byte[] data, int offset, int len) {
		aes128.run(sc, data, offset, len);
	}

	private static Cipher stream(byte[] key) {
		try {
			Cipher c = Cipher.getInstance("RC4");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "RC4"));
			return c;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
