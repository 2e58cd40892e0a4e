/*
 * Generates a 2048-bit RSA key with the JDK and copies its CRT parts into the library's key type.
 * It writes that key into an in-memory stream under the UTF-8 pass phrase, then reads it back from
 * those bytes. The message is encrypted with RSA-OAEP (SHA-256 with MGF1) against the original
 * key's public part and decrypted with the key read back. One random generator serves both the key
 * storage and the OAEP encryption.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evdevia.optional.lang.BigInt;
import org.evdevia.optional.sec.NativeRandomGenerator;
import org.evdevia.optional.sec.SHA256Digest;
import org.evdevia.optional.sec.rsa.MGF1;
import org.evdevia.optional.sec.rsa.OAEP;
import org.evdevia.optional.sec.rsa.RSACrtPrivKey;
import org.evdevia.optional.sec.rsa.RSAPrivKey;
import org.evdevia.util.lang.Util;

/**
 * Stores an RSA key under a pass phrase, reads it back and sends a message
 * through RSA-OAEP with it: <code>java -cp ... example/Example.java MESSAGE PASSPHRASE</code>.
 */
public class Example {

	private static final Log LOG = LogFactory.getLog(Example.class);

	/**
	 * Passes the value through its decimal string, so BigInt is built from base-10 text.
	 */
	private static BigInt big(final BigInteger b) {
		return BigInt.valueOf(b.toString());
	}

	public static void main(final String[] args) throws Exception {
		// Exits with status 2 unless exactly a message and a pass phrase are given.
		if (args.length != 2) {
			System.out.println("usage: Example MESSAGE PASSPHRASE");
			System.exit(2);
		}
		final NativeRandomGenerator random = new NativeRandomGenerator();

		LOG.info("generating a 2048-bit RSA key");
		final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		// The cast throws ClassCastException if the provider returns a private key without CRT
		// parts.
		final RSAPrivateCrtKey k = (RSAPrivateCrtKey) kpg.generateKeyPair().getPrivate();
		final RSACrtPrivKey key = new RSACrtPrivKey(big(k.getModulus()), big(k.getPublicExponent()),
				big(k.getPrivateExponent()), big(k.getPrimeP()), big(k.getPrimeQ()), big(k.getPrimeExponentP()),
				big(k.getPrimeExponentQ()), big(k.getCrtCoefficient()));

		LOG.info("storing the key under the pass phrase");
		// decode must get these same bytes that encode used.
		final byte[] passPhrase = args[1].getBytes("UTF-8");
		final ByteArrayOutputStream stored = new ByteArrayOutputStream();
		try {
			key.encode(stored, passPhrase, random);
		} catch (SecurityException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}
		System.out.println("stored key: " + stored.size() + " bytes");

		LOG.info("reading the key back");
		final RSAPrivKey readBack = RSAPrivKey.decode(new ByteArrayInputStream(stored.toByteArray()), passPhrase);

		LOG.info("encrypting the message with RSA-OAEP");
		final OAEP oaep = new OAEP(new SHA256Digest(), new MGF1(new SHA256Digest()), random);
		final byte[] message = args[0].getBytes("UTF-8");
		final byte[] encrypted = oaep.encryptRSA(message, 0, message.length, key.getPubKey(), null);
		System.out.println("ciphertext: " + Util.asHex(encrypted, ""));

		LOG.info("decrypting with the key read back");
		// Sized to the ciphertext length; only the first n bytes returned by decryptRSA hold the
		// message.
		final byte[] decrypted = new byte[encrypted.length];
		final int n = oaep.decryptRSA(encrypted, readBack, null, decrypted, 0);
		System.out.println("recovered: " + new String(decrypted, 0, n, "UTF-8"));
	}
}
