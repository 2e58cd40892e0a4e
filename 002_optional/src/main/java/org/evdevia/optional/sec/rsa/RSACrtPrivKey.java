/*
 * An RSA private key that also keeps the CRT primes and exponents. It decrypts with two smaller
 * exponentiations and writes these five extra values after the base fields, which is how decode
 * tells it apart.
 */
package org.evdevia.optional.sec.rsa;

import java.io.DataOutputStream;
import java.io.IOException;

import org.evdevia.optional.lang.BigInt;

public class RSACrtPrivKey extends RSAPrivKey {

	private final BigInt p;
	private final BigInt q;
	private final BigInt dp;
	private final BigInt dq;
	private final BigInt qi;

	public RSACrtPrivKey(final BigInt modulus, final BigInt pubExponent, final BigInt privExponent, final BigInt p, final BigInt q, final BigInt dp, final BigInt dq, final BigInt qi) {
		super(modulus, pubExponent, privExponent);
		this.p = p;
		this.q = q;
		this.dp = dp;
		this.dq = dq;
		this.qi = qi;
	}

	@Override
	public BigInt decryptPlain(BigInt x) {
		final BigInt decp = x.powMod(dp, p);
		final BigInt decq = x.powMod(dq, q);
		BigInt delta = decp.sub(decq).mod(p);
		// Adding p back keeps delta in 0..p-1 if mod returns a negative result.
		if (delta.getSign() < 0)
			delta = delta.add(p);

		return delta.mulMod(qi, p).mul(q).add(decq).mod(getModulus());
	}

	@Override
	protected void encodeEncryptedParts(DataOutputStream dos) throws IOException {
		super.encodeEncryptedParts(dos);
		p.writeData(dos);
		q.writeData(dos);
		dp.writeData(dos);
		dq.writeData(dos);
		qi.writeData(dos);
	}
	
}
