package dk.zalnonia.telnet;

public class rc4 {
	public void sesskey_rc4(byte[] cs, byte[] sc) {
	}

	public void encrypt_rc4(byte[] data, int offset, int len) {
	}

	public void decrypt_rc4(byte[] data, int offset, int len) {
	}
}
