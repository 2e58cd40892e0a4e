package org.evdevia.optional.sec;

import java.security.SecureRandom;

/**
 * A {@link RandomGenerator} that internally just delegates to {@link SecureRandom}.
 */
public class NativeRandomGenerator implements RandomGenerator {

	/**
	 * Created once per generator and reused for every nextBytes call.
	 */
	private SecureRandom secureRandom = new SecureRandom();
	
	@Override
	public void nextBytes(final byte[] bytes) {
		secureRandom.nextBytes(bytes);
	}

}
