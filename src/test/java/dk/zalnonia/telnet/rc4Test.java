package dk.zalnonia.telnet;

import static org.junit.Assert.assertArrayEquals;

import java.math.BigInteger;

import org.junit.Test;

// ssh.java's "arcfour" against the RC4 test vectors of RFC 6229 (no SSH server here offers plain arcfour)
public class rc4Test {

	@Test
	public void bothStreamsGiveThePublishedKeystreamsAndRunOnAcrossCalls() {
		rc4 r = new rc4();
		// client to server: the 128 bit key (as SSH uses), server to client: the 40 bit key
		r.sesskey_rc4(hex("0102030405060708090a0b0c0d0e0f10"), hex("0102030405"));

		// zeros in, so the keystream comes out; in pieces and interleaved, as ssh.java calls them
		byte[] out = new byte[32];
		byte[] in = new byte[32];
		r.encrypt_rc4(out, 0, 5);
		r.decrypt_rc4(in, 0, 8);
		r.encrypt_rc4(out, 5, 27);
		r.decrypt_rc4(in, 8, 24);

		// RFC 6229, offsets 0 and 16
		assertArrayEquals(hex("9ac7cc9a609d1ef7b2932899cde41b97" + "5248c4959014126a6e8a84f11d1a9e1c"), out);
		assertArrayEquals(hex("b2396305f03dc027ccc3524a0a1118a8" + "6982944f18fc82d589c403a47a0d0919"), in);
	}

	private static byte[] hex(String s) {
		byte[] b = new BigInteger("01" + s, 16).toByteArray();
		byte[] r = new byte[s.length() / 2];
		System.arraycopy(b, 1, r, 0, r.length);
		return r;
	}
}
