/*
 * Tests BigInt against java.math.BigInteger as the reference for text, hex and byte forms,
 * arithmetic across signs, modular reduction and powers, and stream serialisation. VALUES covers
 * zero, plus and minus one, byte and 32-bit edges, 2^71 and seeded random values of 300 and 251
 * bits, so runs can be repeated.
 */
package org.evdevia.optional.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class BigIntTest {
  private static final BigInteger[] VALUES = { BigInteger.ZERO, BigInteger.ONE, BigInteger.valueOf(-1),
      BigInteger.valueOf(127), BigInteger.valueOf(128), BigInteger.valueOf(-128), BigInteger.valueOf(-129),
      BigInteger.valueOf(0xFFFF), BigInteger.valueOf(0x80000000L), BigInteger.valueOf(-0x80000000L),
      BigInteger.ONE.shiftLeft(71), BigInteger.ONE.shiftLeft(71).negate(), new BigInteger(300, new Random(1)),
      new BigInteger(251, new Random(2)).negate() };

  /**
   * Both conversions go through decimal strings, so every test also relies on valueOf and toString
   * agreeing.
   */
  private static BigInt big(BigInteger b) {
    return BigInt.valueOf(b.toString());
  }

  private static BigInteger big(BigInt b) {
    return new BigInteger(b.toString());
  }

  @Test
  public void convertsInAndOut() {
    for (BigInteger x : VALUES) {
      BigInt b = big(x);
      assertEquals(x.toString(), b.toString());
      // toHexString is expected in uppercase with no prefix; negative values keep BigInteger's
      // leading minus.
      assertEquals(x.toString(16).toUpperCase(), BigInt.hexValueOf(x.toString(16)).toHexString());
      BigInt fromHex = BigInt.hexValueOf(x.toString(16));
      assertEquals(b, fromHex);
      // Equal values must hash alike, whether parsed from decimal or from hex.
      assertEquals(b.hashCode(), fromHex.hashCode());

      byte[] mag = x.abs().toByteArray();
      // BigInteger adds a zero sign byte, for example {0, -128} for 128. This strips it, leaving a
      // plain magnitude; zero stays {0}.
      if (mag.length > 1 && mag[0] == 0)
        mag = Arrays.copyOfRange(mag, 1, mag.length);
      assertArrayEquals(mag, b.getMsbMagnitude());
      assertEquals(b, new BigInt(x.signum(), mag));

      // getASN1 must equal the two's complement form, for example {-1, 127} for -129.
      assertArrayEquals(x.toByteArray(), b.getASN1());
      assertEquals(b, BigInt.valueOf(x.toByteArray()));

      if (x.signum() > 0) {
        // For 128, bitLength is 8, so the highest bit is 7 and the byte length is (8 + 7) / 8 = 1.
        assertEquals(x.bitLength() - 1, b.getHighestBit());
        assertEquals((x.bitLength() + 7) / 8, b.getByteLength());
      }
    }
    // Minimum values, whose magnitude does not fit the signed primitive type.
    assertEquals(BigInt.valueOf("-2147483648"), new BigInt(Integer.MIN_VALUE));
    assertEquals(BigInt.valueOf("-9223372036854775808"), new BigInt(Long.MIN_VALUE));
    // 0x100000002 is listed as the 32-bit words 0x2 and 0x1, least significant word first, after
    // the sign 1.
    assertEquals("  static final BigInt X = new BigInt(1,\n    new int[] {\n      0x2, 0x1\n    });\n",
        BigInt.hexValueOf("100000002").toJavaInitializer("X"));
  }

  @Test(expected = NumberFormatException.class)
  public void refusesBadDecimalDigits() {
    BigInt.valueOf("12a");
  }

  @Test(expected = NumberFormatException.class)
  public void refusesBadHexDigits() {
    BigInt.hexValueOf("12g");
  }

  @Test
  public void comparesAddsSubtractsAndMultipliesAcrossSigns() {
    for (BigInteger x : VALUES) {
      for (BigInteger y : VALUES) {
        BigInt a = big(x), b = big(y);
        // Only the sign of compareTo is compared, not its size.
        assertEquals(x.compareTo(y), Integer.signum(a.compareTo(b)));
        assertEquals(x.equals(y), a.equals(b));
        assertEquals(x.add(y), big(a.add(b)));
        assertEquals(x.subtract(y), big(a.sub(b)));
        assertEquals(x.multiply(y), big(a.mul(b)));
      }
    }
  }

  @Test
  public void reducesModulo() {
    Random r = new Random(3);
    // An odd 256-bit modulus with its top bit set and its even neighbour, plus 2^64 + 13 and 2^64
    // + 14, so each modulus size is tried with both parities.
    BigInteger odd = new BigInteger(256, r).setBit(255).setBit(0);
    BigInteger even = odd.add(BigInteger.ONE);
    BigInteger e = new BigInteger(200, r);
    for (BigInteger m : new BigInteger[] { odd, even, BigInteger.ONE.shiftLeft(64).add(BigInteger.valueOf(13)),
        BigInteger.ONE.shiftLeft(64).add(BigInteger.valueOf(14)) }) {
      // a base shorter than the modulus, and one more than twice as long
      for (BigInteger x : new BigInteger[] { new BigInteger(100, r), BigInteger.ONE.shiftLeft(600).add(BigInteger.ONE) }) {
        BigInt a = big(x), b = big(m);
        assertEquals(x.mod(m), big(a.mod(b)));
        // mulMod of a with itself is checked against x squared mod m.
        assertEquals(x.multiply(x).mod(m), big(a.mulMod(a, b)));
        assertEquals(x.modPow(e, m), big(a.powMod(big(e), b)));
        assertEquals(x.pow(3).mod(m), big(a.powMod(3, b)));
        // Exponent 1 in both the int and the BigInt form must give the same result as a plain mod.
        assertEquals(x.mod(m), big(a.powMod(1, b)));
        assertEquals(x.mod(m), big(a.powMod(BigInt.valueOf("1"), b)));
      }
    }
  }

  @Test
  public void writesAndReadsData() throws IOException {
    // Values of 5 to 8 bytes, each ending in 00000001.
    for (String hex : new String[] { "AB00000001", "ABCD00000001", "ABCDEF00000001", "ABCDEF0100000001" }) {
      BigInt b = BigInt.hexValueOf(hex);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      b.writeData(new DataOutputStream(bos));
      // writeData must write exactly two bytes more than getByteLength.
      assertEquals(2 + b.getByteLength(), bos.size());
      assertEquals(b, BigInt.readDataInstance(new DataInputStream(new ByteArrayInputStream(bos.toByteArray()))));
    }
  }
}
