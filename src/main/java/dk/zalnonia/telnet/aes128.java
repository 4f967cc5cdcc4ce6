package dk.zalnonia.telnet;

public class aes128 {
	public void aes128_cskey(byte[] key) {
	}

	public void aes128_sckey(byte[] key) {
	}

	public void aes128_csiv(byte[] iv) {
	}

	public void aes128_sciv(byte[] iv) {
	}

	public void aes128_encrypt(byte[] data, int offset, int len) {
	}

	public void aes128_decrypt(byte[] data, int offset, int len) {
	}
}
