package dk.zalnonia.telnet;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// incremental hash for ssh.java: a SHA-1 state and a SHA-256 digest (sha256, used directly by ssh.java)
public class sha1 {
	private MessageDigest sha;
	public MessageDigest sha256;

	public sha1() {
		try {
			sha = MessageDigest.getInstance("SHA-1");
			sha256 = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// raw bytes into the SHA-1 state
	public void bytes(byte[] data, int offset, int len) {
		sha.update(data, offset, len);
	}

	// an SSH string (4 byte length, then the bytes); it goes into sha256 as well, which
	// the exchange hash of diffie-hellman-group14-sha256 reads
	public void sha_string(byte[] data, int offset, int len) {
		byte[] l = length(len);
		sha.update(l);
		sha.update(data, offset, len);
		sha256.update(l);
		sha256.update(data, offset, len);
	}

	// an SSH string into sha256 only
	public void sha_string_256(byte[] data, int offset, int len) {
		sha256.update(length(len));
		sha256.update(data, offset, len);
	}

	// the SHA-1 digest; the state starts over
	public byte[] shafinal() {
		return sha.digest();
	}

	// takes over the SHA-1 state of other (a copy: other keeps its own)
	public void Copy(sha1 other) {
		try {
			sha = (MessageDigest) other.sha.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] length(int len) {
		return new byte[] { (byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len };
	}
}
