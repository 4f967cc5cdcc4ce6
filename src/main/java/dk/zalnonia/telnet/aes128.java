package dk.zalnonia.telnet;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES-128-CTR (SSH "aes128-ctr") for ssh.java: one stream client to server (encrypt), one server to client
// (decrypt); each keystream runs on across calls. Keys and counters are the first 16 bytes of the key material.
public class aes128 {
	private byte[] cskey, sckey;
	private Cipher cs, sc;

	public void aes128_cskey(byte[] key) {
		cskey = first16(key);
	}

	public void aes128_sckey(byte[] key) {
		sckey = first16(key);
	}

	public void aes128_csiv(byte[] iv) {
		cs = ctr(cskey, iv);
	}

	public void aes128_sciv(byte[] iv) {
		sc = ctr(sckey, iv);
	}

	public void aes128_encrypt(byte[] data, int offset, int len) {
		run(cs, data, offset, len);
	}

	public void aes128_decrypt(byte[] data, int offset, int len) {
		run(sc, data, offset, len);
	}

	private static byte[] first16(byte[] b) {
		byte[] r = new byte[16];
		System.arraycopy(b, 0, r, 0, 16);
		return r;
	}

	private static Cipher ctr(byte[] key, byte[] iv) {
		try {
			Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(first16(iv)));
			return c;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void run(Cipher c, byte[] data, int offset, int len) {
		try {
			c.update(data, offset, len, data, offset);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
