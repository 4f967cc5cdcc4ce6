package dk.zalnonia.telnet;

import java.security.MessageDigest;

public class sha1 {
	public MessageDigest sha256;

	public void bytes(byte[] data, int offset, int len) {
	}

	public void sha_string(byte[] data, int offset, int len) {
	}

	public void sha_string_256(byte[] data, int offset, int len) {
	}

	public byte[] shafinal() {
		return null;
	}

	public void Copy(sha1 other) {
	}
}
