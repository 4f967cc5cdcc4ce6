package dk.zalnonia.telnet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

/**
 * x509 on a certificate made on this machine with keytool (x509test.der: RSA 2048, "CN=Test Host, OU=Lab,
 * O=Example, L=Aarhus, ST=Jutland, C=DK"), checked against the JDK's own reading of it.
 */
public class x509Test {

	@Test
	public void loadX509GivesTheSubjectAndTheRsaKey() throws Exception {
		byte[] der;
		try (InputStream in = getClass().getResourceAsStream("x509test.der")) {
			der = in.readAllBytes();
		}
		RSAPublicKey key = (RSAPublicKey) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der)).getPublicKey();

		x509 cert = new x509(new ssh(null));
		cert.load_x509(der, der.length);

		byte[] info = cert.get_x509_subject();
		int end = 0;
		while (info[end] != 0) end++;
		assertEquals("Organisation: Example\nUnit : Lab\nName : Test Host\nLocality : Aarhus\nState : Jutland\nCountry : DK\n",
				new String(info, 0, end, StandardCharsets.ISO_8859_1));

		// the modulus comes without the integer's leading zero byte
		assertEquals(256, cert.get_modulos_size());
		assertEquals(key.getModulus(), new BigInteger(1, Arrays.copyOf(cert.get_modulos(), cert.get_modulos_size())));
		assertEquals(key.getPublicExponent(), new BigInteger(1, Arrays.copyOf(cert.get_exp(), cert.get_exp_size())));
	}
}
