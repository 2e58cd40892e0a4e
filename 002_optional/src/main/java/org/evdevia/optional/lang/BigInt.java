package org.evdevia.optional.lang;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.evdevia.optional.io.DataCodeable;
import org.evdevia.optional.io.DataCodingHelper;
import org.evdevia.optional.io.Serializable;

/**
 * Implements multiple precision integers.
 */
public final class BigInt implements Serializable, DataCodeable {
  private static final long serialVersionUID = 8753764488075517746L;
  private final int sign;
  private final int length;
  private final int[] v;
  private static final long INT32MASK = 0xFFFFffffL;

  private static int b2i(byte b) {
    return b & 0xFF;
  }

  private static long i2l(int i) {
    return i & INT32MASK;
  }

  private static int findLength(int[] v) {
    int _l = v.length;
    for (; (_l > 1) && (v[_l - 1] == 0); --_l) {
      ;
    }
    return _l;
  }

  /**
   * Creates an integer from an int[] containing the value in little-endian
   * order.
   * 
   * @param sign
   *        Either +- 1.
   * @param v
   *        The magnitude, each element a 32-bit word, memory layout little
   *        endian!
   */
  public BigInt(int sign, int[] v) {
    this.length = BigInt.findLength(v);
    // Zero always gets sign +1, so equals and compareTo see a single zero.
    this.sign = (this.length == 1) && (v[0] == 0) ? 1 : ((sign < 0) ? -1 : 1);
    this.v = v;
  }

  /**
   * Creates an integer from an element length'd prefix of a <code>int[]</code>
   * containing the value in little-endian order.
   * 
   * @param sign
   *        Either +- 1.
   * @param v
   *        The magnitude, each element a 32-bit word, memory layout little
   *        endian!
   * @param length
   *        The length to use of <code>v</code>, must be contained in
   *        <code>(1, v.length]</code>.
   */
  private BigInt(int sign, int[] v, int length) {
    this.length = length;
    // The length is taken as given, with no trimming; the callers pass the length that was already
    // found.
    this.sign = (this.length == 1) && (v[0] == 0) ? 1 : sign;
    this.v = v;
  }

  /**
   * Creates an integer from an int value.
   * 
   * @param i
   *        The int to store as integer.
   */
  public BigInt(int i) {
    this.sign = (i < 0) ? -1 : 1;
    // For Integer.MIN_VALUE, -i stays 0x80000000, which read as unsigned is the right magnitude.
    this.v = new int[] { (i < 0) ? -i : i };
    this.length = 1;
  }

  /**
   * Creates an integer from a long value.
   * 
   * @param i
   *        The long to store as integer.
   */
  public BigInt(long i) {
    this.sign = (i < 0) ? -1 : 1;
    if (i < 0) {
      i = -i;
    }
    this.v = new int[] { (int) i, (int) (i >> 32) };
    this.length = (v[1] == 0) ? 1 : 2;
  }

  /**
   * Creates an integer from an MSB byte[] as magnitude representation.
   * 
   * @param sign
   *        Either + or - 1.
   * @param raw
   *        The magnitude, MSB (most significant byte) first.
   */
  public BigInt(int sign, byte[] raw) {
    if (raw.length == 0) {
      this.v = new int[1];
      this.length = 1;
    } else {
      this.v = new int[(raw.length + 3) / 4];
      int j = raw.length % 4;
      int idx = v.length;
      switch (j) {
      case 1:
        v[--idx] = BigInt.b2i(raw[0]);
        break;
      case 2:
        v[--idx] = (BigInt.b2i(raw[0]) << 8) | BigInt.b2i(raw[1]);
        break;
      case 3:
        v[--idx] = (BigInt.b2i(raw[0]) << 16) | (BigInt.b2i(raw[1]) << 8) | BigInt.b2i(raw[2]);
        break;
      default:
        break;
      }
      for (int i = j; i < raw.length; i += 4) {
        v[--idx] = (BigInt.b2i(raw[i]) << 24) | (BigInt.b2i(raw[i + 1]) << 16) | (BigInt.b2i(raw[i + 2]) << 8) | BigInt.b2i(raw[i + 3]);
      }
      this.length = BigInt.findLength(v);
    }
    this.sign = (this.length == 1) && (v[0] == 0) ? 1 : ((sign < 0) ? -1 : 1);
  }

  private static int multiplyAddLong(int[] v, int length, long fac, long x) {
    long tmp = x;
    for (int i = 0; i < length; i++) {
      tmp += BigInt.i2l(v[i]) * fac;
      v[i] = (int) tmp;
      tmp >>>= 32;
    }
    if (tmp != 0) {
      // Stores the carry in a new top word; the caller has to provide an array with room for it.
      v[length] = (int) tmp;
      length++;
    }
    return length;
  }

  private static int digit2Value(char c) {
    if ((('0' <= c) && (c <= '9'))) {
      return c - '0';
    }
    throw new NumberFormatException("Invalid digit [" + c + "] in integral number.");
  }

  /**
   * Creates an integer from a string in normal western notation.
   * 
   * @param s
   *        The string, may contain an optional leading -.
   */
  public static BigInt valueOf(String s) {
    int sign = 1;
    int i = 0;
    if (s.charAt(i) == '-') {
      ++i;
      sign = -1;
    }

    // Each 9 decimal digits fit in one 32-bit word, because 10^9 < 2^32. That bounds the array
    // multiplyAddLong grows into.
    int v[] = new int[(s.length() - i + 8) / 9];
    int l = 1;
    v[0] = BigInt.digit2Value(s.charAt(i++));
    while (i < s.length()) {
      l = BigInt.multiplyAddLong(v, l, 10, BigInt.digit2Value(s.charAt(i++)));
    }
    return new BigInt(sign, v);
  }

  private static int hexDigit2Value(char c) {
    if ((('0' <= c) && (c <= '9'))) {
      return c - '0';
    }
    if ((('A' <= c) && (c <= 'F'))) {
      return 10 + (c - 'A');
    }
    if ((('a' <= c) && (c <= 'f'))) {
      return 10 + (c - 'a');
    }
    throw new NumberFormatException("Invalid hexadecimal digit [" + c + "] in integral number.");
  }

  /**
   * Creates an integer from a string in big-endian hexadecimal notation.
   * 
   * @param s
   *        The string, may contain an optional leading -.
   */
  public static BigInt hexValueOf(String s) {
    int sign = 1;
    int i = 0;
    if (s.charAt(i) == '-') {
      ++i;
      sign = -1;
    }

    int v[] = new int[(s.length() - i + 7) / 8];
    int l = v.length - 1;
    // The leading, shorter group of hex digits fills the top word; the fall-through adds one digit
    // per case.
    switch ((s.length() - i) % 8) {
    case 7:
      v[l] |= BigInt.hexDigit2Value(s.charAt(i++)) << 24;
    case 6:
      v[l] |= BigInt.hexDigit2Value(s.charAt(i++)) << 20;
    case 5:
      v[l] |= BigInt.hexDigit2Value(s.charAt(i++)) << 16;
    case 4:
      v[l] |= BigInt.hexDigit2Value(s.charAt(i++)) << 12;
    case 3:
      v[l] |= BigInt.hexDigit2Value(s.charAt(i++)) << 8;
    case 2:
      v[l] |= BigInt.hexDigit2Value(s.charAt(i++)) << 4;
    case 1:
      v[l] |= BigInt.hexDigit2Value(s.charAt(i++));
      --l;
    }
    while (i < s.length()) {
      v[l] |= BigInt.hexDigit2Value(s.charAt(i++)) << 28;
      v[l] |= BigInt.hexDigit2Value(s.charAt(i++)) << 24;
      v[l] |= BigInt.hexDigit2Value(s.charAt(i++)) << 20;
      v[l] |= BigInt.hexDigit2Value(s.charAt(i++)) << 16;
      v[l] |= BigInt.hexDigit2Value(s.charAt(i++)) << 12;
      v[l] |= BigInt.hexDigit2Value(s.charAt(i++)) << 8;
      v[l] |= BigInt.hexDigit2Value(s.charAt(i++)) << 4;
      v[l] |= BigInt.hexDigit2Value(s.charAt(i++));
      --l;
    }
    return new BigInt(sign, v);
  }

  /**
   * Creates an integer from an ASN.1 encoded byte[] representation.
   * 
   * @param asn1
   *        The ASN.1 encoded octet string, MSB (most significant byte) first.
   */
  public static BigInt valueOf(byte[] asn1) {
    // A leading byte with its top bit set marks a negative two's complement value. The top word is
    // sign extended, then the whole array is negated to get the magnitude.
    if (asn1.length > 0 && asn1[0] < 0) {
      int[] v = new int[(asn1.length + 3) / 4];
      int j = asn1.length % 4;
      int idx = v.length;
      switch (j) {
      case 1:
        v[--idx] = BigInt.b2i(asn1[0]) | 0xFFFFFF00;
        break;
      case 2:
        v[--idx] = (BigInt.b2i(asn1[0]) << 8) | BigInt.b2i(asn1[1]) | 0xFFFF0000;
        break;
      case 3:
        v[--idx] = (BigInt.b2i(asn1[0]) << 16) | (BigInt.b2i(asn1[1]) << 8) | BigInt.b2i(asn1[2]) | 0xFF000000;
        break;
      default:
        break;
      }
      for (int i = j; i < asn1.length; i += 4) {
        v[--idx] = (BigInt.b2i(asn1[i]) << 24) | (BigInt.b2i(asn1[i + 1]) << 16) | (BigInt.b2i(asn1[i + 2]) << 8) | BigInt.b2i(asn1[i + 3]);
      }
      // Two's complement negation as 0 - value, with the borrow moved along by the arithmetic
      // shift.
      long tmp = 0;
      for (idx = 0; idx < v.length; ++idx) {
        tmp -= BigInt.i2l(v[idx]);
        v[idx] = (int) tmp;
        tmp >>= 32;
      }
      return new BigInt(-1, v);
    }
    return new BigInt(1, asn1);
  }

  /**
   * Deserialize an integer from a data stream. The integer must have been
   * serialized prevously by {@link #writeData(DataOutput)}.
   * 
   * @param in
   *        The data stream to read from.
   * @return The deserialized integer or <code>null</code> on serialized
   *         <code>null</code>.
   * @throws IOException
   *         on deserialization.
   */
  public static BigInt readDataInstance(DataInput in) throws IOException {
    int length = in.readUnsignedShort();
    if (length == 0) {
      return null;
    }
    // The byte count read here is the one writeData puts out, with the top word taking only
    // length%4 bytes.
    int[] rep = new int[(length + 3) / 4];
    int j = rep.length;
    switch (length % 4) {
    case 1:
      rep[--j] = in.readUnsignedByte();
      break;
    case 2:
      rep[--j] = in.readUnsignedShort();
      break;
    case 3:
      rep[--j] = DataCodingHelper.readUInt3(in);
      break;
    }

    while (j > 0) {
      rep[--j] = in.readInt();
    }
    return new BigInt(1, rep);
  }

  public void writeData(DataOutput out) throws IOException {
    // Sends the byte count and then the magnitude with the most significant byte first. The sign
    // is not written, so readDataInstance always gives back a non-negative value.
    int i = length;
    int word = v[--i];

    // The most significant word is written with as few bytes as needed.
    if ((word >= 0) && (word <= 0xFFffFF)) {
      if (word > 0xFFff) {
        out.writeShort(4 * i + 3);
        DataCodingHelper.writeUInt3(out, word);
      } else if (word > 0xFF) {
        out.writeShort(4 * i + 2);
        out.writeShort(word);
      } else {
        out.writeShort(4 * i + 1);
        out.write(word);
      }
    } else {
      out.writeShort(4 * i + 4);
      out.writeInt(word);
    }

    while (i > 0) {
      word = v[--i];
      out.writeInt(word);
    }
  }

  public int getByteLength() {
    int i = length;
    int word = v[--i];
    if ((word >= 0) && (word <= 0xFFffFF)) {
      if (word > 0xFFff) {
        return 4 * i + 3;
      }
      if (word > 0xFF) {
        return 4 * i + 2;
      }
      return 4 * i + 1;
    }
    return 4 * i + 4;
  }

  /**
   * Returns this integer's magnitude represented as MSB (most significant byte)
   * first integer.
   */
  public byte[] getMsbMagnitude() {
    return getMsbMagnitude1(false);
  }

  private byte[] getMsbMagnitude1(boolean asn1) {
    int i = 0;
    int idx = length - 1;
    int j;
    // j is minus the number of unused leading bytes in the top word. For ASN.1 a zero byte goes in
    // front when the top bit would read as a negative sign.
    if (v[idx] < 0) {
      j = 0;
      if (asn1)
        ++i;
    } else if (v[idx] <= 0xFF) {
      j = -3;
      if (asn1 && (v[idx] > 0x7F))
        ++i;
    } else if (v[idx] <= 0xFFFF) {
      j = -2;
      if (asn1 && (v[idx] > 0x7FFF))
        ++i;
    } else if (v[idx] <= 0xFFffFF) {
      j = -1;
      if (asn1 && (v[idx] > 0x7FffFF))
        ++i;
    } else {
      j = 0;
    }
    byte[] ret = new byte[4 * length + j + i];
    switch (j) {
    case -1:
      ret[i++] = (byte) (v[idx] >>> 16);
    case -2:
      ret[i++] = (byte) (v[idx] >>> 8);
    case -3:
      ret[i++] = (byte) v[idx];
      --idx;
    }
    while (idx >= 0) {
      ret[i++] = (byte) (v[idx] >>> 24);
      ret[i++] = (byte) (v[idx] >>> 16);
      ret[i++] = (byte) (v[idx] >>> 8);
      ret[i++] = (byte) v[idx];
      --idx;
    }
    return ret;
  }

  /**
   * Returns this integer as ASN.1 encoded MSB (most significant byte) first
   * two-complement integral value octet string.
   */
  public byte[] getASN1() {
    if (sign >= 0) {
      return getMsbMagnitude1(true);
    }
    int i = 0;
    int idx = length - 1;
    int j;
    if (v[idx] < 0) {
      j = 0;
      // A magnitude of exactly 0x80 followed by all-zero lower words is the most negative value of
      // that width and needs no extra sign byte. Any other magnitude with the top bit set needs
      // one.
      if (v[idx] == Integer.MIN_VALUE) {
        int ii;
        for (ii = 0; (ii < idx) && (v[ii] == 0); ++ii) {
          ;
        }
        if (ii < idx) {
          ++i;
        }
      } else {
        ++i;
      }
    } else if (v[idx] <= 0xFF) {
      j = -3;
      if (v[idx] > 0x80) {
        ++i;
      } else if (v[idx] == 0x80) {
        int ii;
        for (ii = 0; (ii < idx) && (v[ii] == 0); ++ii) {
          ;
        }
        if (ii < idx) {
          ++i;
        }
      }
    } else if (v[idx] <= 0xFFFF) {
      j = -2;
      if (v[idx] > 0x8000) {
        ++i;
      } else if (v[idx] == 0x8000) {
        int ii;
        for (ii = 0; (ii < idx) && (v[ii] == 0); ++ii) {
          ;
        }
        if (ii < idx) {
          ++i;
        }
      }
    } else if (v[idx] <= 0xFFffFF) {
      j = -1;
      if (v[idx] > 0x800000) {
        ++i;
      } else if (v[idx] == 0x800000) {
        int ii;
        for (ii = 0; (ii < idx) && (v[ii] == 0); ++ii) {
          ;
        }
        if (ii < idx) {
          ++i;
        }
      }
    } else {
      j = 0;
    }
    byte[] ret = new byte[4 * length + j + i];
    long tmp = 0;
    i = ret.length;
    // Writes the two's complement of the magnitude from the lowest word upward, with the borrow
    // moved along in tmp.
    for (int ii = 0; ii < idx; ++ii) {
      tmp -= BigInt.i2l(v[ii]);
      ret[--i] = (byte) tmp;
      ret[--i] = (byte) (tmp >>> 8);
      ret[--i] = (byte) (tmp >>> 16);
      ret[--i] = (byte) (tmp >>> 24);
      tmp >>= 32;
    }

    tmp -= BigInt.i2l(v[idx]);
    ret[--i] = (byte) tmp;
    if (j >= -2) {
      ret[--i] = (byte) (tmp >>> 8);
      if (j >= -1) {
        ret[--i] = (byte) (tmp >>> 16);
        if (j >= 0) {
          ret[--i] = (byte) (tmp >>> 24);
        }
      }
    }

    // The extra leading byte of a negative value is 0xFF.
    if (i > 0) {
      ret[--i] = -1;
    }

    return ret;
  }

  private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  public String toHexString() {
    int idx = length - 1;
    int j;
    if ((v[idx] < 0) || (v[idx] > 0x0FFffFFF)) {
      j = 0;
    } else {
      if (v[idx] > 0xFFffFF) {
        j = -1;
      } else if (v[idx] > 0xFFFFf) {
        j = -2;
      } else if (v[idx] > 0xFFFF) {
        j = -3;
      } else if (v[idx] > 0xFFF) {
        j = -4;
      } else if (v[idx] > 0xFF) {
        j = -5;
      } else if (v[idx] > 0xF) {
        j = -6;
      } else {
        j = -7;
      }
    }
    char[] ret = new char[8 * length + j + (sign < 0 ? 1 : 0)];
    int i = 0;
    if (sign < 0)
      ret[i++] = '-';
    switch (j) {
    case 0:
      ret[i++] = HEX_DIGITS[v[idx] >>> 28];
    case -1:
      ret[i++] = HEX_DIGITS[(v[idx] >>> 24) & 0xF];
    case -2:
      ret[i++] = HEX_DIGITS[(v[idx] >>> 20) & 0xF];
    case -3:
      ret[i++] = HEX_DIGITS[(v[idx] >>> 16) & 0xF];
    case -4:
      ret[i++] = HEX_DIGITS[(v[idx] >>> 12) & 0xF];
    case -5:
      ret[i++] = HEX_DIGITS[(v[idx] >>> 8) & 0xF];
    case -6:
      ret[i++] = HEX_DIGITS[(v[idx] >>> 4) & 0xF];
    case -7:
      ret[i++] = HEX_DIGITS[v[idx] & 0xF];
    }
    --idx;
    while (idx >= 0) {
      ret[i++] = HEX_DIGITS[v[idx] >>> 28];
      ret[i++] = HEX_DIGITS[(v[idx] >>> 24) & 0xF];
      ret[i++] = HEX_DIGITS[(v[idx] >>> 20) & 0xF];
      ret[i++] = HEX_DIGITS[(v[idx] >>> 16) & 0xF];
      ret[i++] = HEX_DIGITS[(v[idx] >>> 12) & 0xF];
      ret[i++] = HEX_DIGITS[(v[idx] >>> 8) & 0xF];
      ret[i++] = HEX_DIGITS[(v[idx] >>> 4) & 0xF];
      ret[i++] = HEX_DIGITS[v[idx] & 0xF];
      --idx;
    }

    return new String(ret);
  }

  /**
   * Returns the integer's sign.
   * 
   * @return The sign, either -1 or +1
   */
  public int getSign() {
    return sign;
  }

  /**
   * Compare two integers.
   * 
   * @param a
   *        The entity to compare to.
   * @return -1, 0, 1, if <code>this</code> is smaller than/equal/greater than
   *         <code>a</code>.
   */
  public int compareTo(BigInt a) {
    if (sign != a.sign) {
      return sign < 0 ? -1 : 1;
    }
    if (length < a.length) {
      return sign < 0 ? 1 : -1;
    }
    if (length > a.length) {
      return sign < 0 ? -1 : 1;
    }
    int i = length;
    while (--i >= 0) {
      if (BigInt.i2l(v[i]) < BigInt.i2l(a.v[i])) {
        return sign < 0 ? 1 : -1;
      }
      if (BigInt.i2l(v[i]) > BigInt.i2l(a.v[i])) {
        return sign < 0 ? -1 : 1;
      }
    }
    return 0;
  }

  /**
   * Compare the integer to an integer.
   * 
   * @param a
   *        The integer to compare to.
   * @return A negative value, 0 or a positive value, if <code>this</code> is
   *         smaller than/equal/greater than <code>a</code>
   */
  public int compareTo(int a) {
    if ((a > 0) && (sign < 0))
      return -1;
    if ((a < 0) && (sign > 0))
      return 1;
    // Magnitudes above Integer.MAX_VALUE cannot equal any int, so only the sign decides.
    if ((length > 1) || (v[0] < 0)) {
      return sign > 0 ? 1 : -1;
    }
    if (sign > 0) {
      // The difference can overflow for large operands of opposite size; only its sign is
      // meaningful.
      return v[0] - a;
    }
    return -(a + v[0]);
  }

  private int compareToUnsigned(BigInt a) {
    if (length < a.length) {
      return -1;
    }
    if (length > a.length) {
      return 1;
    }
    int i = length;
    while (--i >= 0) {
      if (BigInt.i2l(v[i]) < BigInt.i2l(a.v[i])) {
        return -1;
      }
      if (BigInt.i2l(v[i]) > BigInt.i2l(a.v[i])) {
        return 1;
      }
    }
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof BigInt)) {
      return false;
    }
    BigInt a = (BigInt) o;
    if (sign != a.sign) {
      return false;
    }
    if (length != a.length) {
      return false;
    }
    int i = length;
    while (--i >= 0) {
      if (v[i] != a.v[i]) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    int h = sign;
    for (int i = 0; i < length; ++i) {
      h = 31 * h + v[i];
    }
    return h;
  }

  /**
   * Returns the integer in decimal notation.
   */
  @Override
  public String toString() {
    char[] ch = new char[length * 10 + 1];
    int[] vv = new int[length];

    System.arraycopy(v, 0, vv, 0, length);

    int l = length;
    int nc = ch.length;
    do {
      // 2^32 is congruent to 6 modulo 10
      long digit = BigInt.i2l(vv[0]) % 10;
      for (int i = 1; i < l; ++i) {
        digit += 6 * (BigInt.i2l(vv[i]) % 10);
      }
      ch[--nc] = (char) ('0' + (digit % 10));

      // Divides the number by 10 in place from the top word down so the next digit can be taken
      // off.
      long rem = 0;
      int i = l;
      while (--i >= 0) {
        long tmp = BigInt.i2l(vv[i]) + (rem << 32);
        rem = tmp % 10;
        vv[i] = (int) (tmp / 10);
      }

      while ((l > 0) && (vv[l - 1] == 0)) {
        --l;
      }
    } while (l > 0);
    if (sign < 0) {
      ch[--nc] = '-';
    }
    return new String(ch, nc, ch.length - nc);
  }

  /**
   * Dumps this integer as Java code declaring a <code>static final BigInt</code>
   * initialized with this value.
   * 
   * @param identifier
   *        The identifier to use.
   * @return The Java code snipplet defining the Java variable.
   */
  @SuppressWarnings("nls")
  public String toJavaInitializer(String identifier) {
    StringBuffer sb = new StringBuffer();
    sb.append("  static final BigInt ");
    sb.append(identifier);
    sb.append(" = new BigInt(");
    sb.append(sign);
    sb.append(",\n");
    sb.append("    new int[] {");
    for (int i = 0; i < length; ++i) {
      if (i == 0) {
        sb.append("\n      ");
      } else if ((i % 8) == 0) {
        sb.append(",\n      ");
      } else {
        sb.append(", ");
      }
      sb.append("0x");
      sb.append(Integer.toHexString(v[i]));
    }
    sb.append("\n    });\n");
    return sb.toString();
  }

  /**
   * Return <code>this + a</code>.
   */
  public BigInt add(BigInt a) {
    if (a.sign == sign) {
      return new BigInt(sign, BigInt.addUnsigned(this, a));
    }

    // Signs are different => Account for magnitude.
    int r = compareToUnsigned(a);
    if (r == 0) {
      return new BigInt(0);
    }
    if (r > 0) {
      return new BigInt(sign, BigInt.subUnsigned(this, a));
    }
    return new BigInt(a.sign, BigInt.subUnsigned(a, this));
  }

  /**
   * Return <code>this - a</code>.
   */
  public BigInt sub(BigInt a) {
    if (a.sign != sign) {
      return new BigInt(sign, BigInt.addUnsigned(this, a));
    }

    // Signs are the same => Account for magnitude.
    int r = compareToUnsigned(a);
    if (r == 0) {
      return new BigInt(0);
    }
    if (r > 0) {
      return new BigInt(sign, BigInt.subUnsigned(this, a));
    }
    return new BigInt(-sign, BigInt.subUnsigned(a, this));
  }

  private static int[] addUnsigned(BigInt a, BigInt b) {
    int l = b.length > a.length ? b.length : a.length;

    /* Would there be an Overflow? */
    if (((b.length >= a.length) && (b.v[b.length - 1] < 0)) || (a.length >= b.length) && (a.v[a.length - 1] < 0)) {
      ++l;
    }

    int[] v = new int[l];
    long tmp = 0;
    int i;
    for (i = 0; (i < b.length) && (i < a.length); ++i) {
      tmp += BigInt.i2l(b.v[i]) + BigInt.i2l(a.v[i]);
      v[i] = (int) tmp;
      tmp >>>= 32;
    }
    for (; i < b.length; ++i) {
      tmp += BigInt.i2l(b.v[i]);
      v[i] = (int) tmp;
      tmp >>>= 32;
    }
    for (; i < a.length; ++i) {
      tmp += BigInt.i2l(a.v[i]);
      v[i] = (int) tmp;
      tmp >>>= 32;
    }

    if (i < l) {
      v[i] = (int) tmp;
    }
    return v;
  }

  private static int[] subUnsigned(BigInt a, BigInt b) {
    int[] v = new int[a.length];
    long tmp = 0;
    int i;
    for (i = 0; i < b.length; ++i) {
      tmp += BigInt.i2l(a.v[i]);
      tmp -= BigInt.i2l(b.v[i]);
      v[i] = (int) tmp;
      // The arithmetic shift keeps a borrow as -1 for the next word. The caller makes sure a is at
      // least b in magnitude.
      tmp >>= 32;
    }
    for (; i < a.length; ++i) {
      tmp += BigInt.i2l(a.v[i]);
      v[i] = (int) tmp;
      tmp >>= 32;
    }
    return v;
  }

  /**
   * Return <code>this * a</code>.
   */
  public BigInt mul(BigInt a) {
    int[] val = new int[length + a.length];
    int v_l = BigInt.mul0(val, this.v, this.length, a.v, a.length);
    return new BigInt(sign * a.sign, val, v_l);
  }

  /**
   * Dangerous, low-level multiplication.
   * 
   * @param v
   *        Result value-array, must at least provide space for
   *        <code>a_l + b_l</code> integers.
   * @param a
   *        First source value array.
   * @param a_l
   *        First value array's used length.
   * @param b
   *        Second source value array.
   * @param b_l
   *        Second value array's used length.
   * @return The resulting value-array's used length.
   */
  private static int mul0(int[] v, int[] a, int a_l, int[] b, int b_l) {
    int ret = 1;
    long tmp = 0;

    for (int i = 0; i < a_l + b_l; ++i) {
      int j, k;
      if (i < b_l) {
        j = 0;
        k = i;
      } else {
        k = b_l - 1;
        j = i - k;
      }
      long vi;
      // tmp holds the carry of the previous column; its low 32 bits start this column and the rest
      // moves on to the next one.
      if (tmp != 0) {
        vi = tmp & INT32MASK;
        tmp >>>= 32;
      } else {
        vi = 0;
      }

      // Adds up every a[j]*b[k] with j+k == i. Low halves go into vi, high halves go into tmp for
      // the next column.
      for (; (j < a_l) && (k >= 0); ++j, --k) {
        long t = BigInt.i2l(a[j]) * BigInt.i2l(b[k]);
        vi += t & INT32MASK;
        tmp += t >>> 32;
      }
      tmp += vi >>> 32;

      v[i] = (int) vi;
      // The length is at least 1, so a zero product still has one word.
      if ((i > 0) && (v[i] != 0)) {
        ret = i + 1;
      }
    }

    return ret;
  }

  public int getHighestBit() {
    return (length - 1) * 32 + highestBit(v[length - 1]);
  }

  /**
   * Finds the highest one-bits set for an integer (0<=ret<=31, -1 for zero).
   */
  private static int highestBit(int i) {
    if (i < 0) {
      return 31;
    }
    int n0 = 0;
    int n1 = 31;
    while (n1 > n0) {
      int n = n0 + (n1 - n0) / 2;
      int mask = 1 << n;
      if (mask <= i) {
        n0 = n + 1;
      } else {
        n1 = n;
      }
    }
    return n0 - 1;
  }

  /**
   * Subtracts b shifted <code>nshift</code> bits to the left from a without
   * checking bounds.
   * 
   * @param a
   *        The minuend.
   * @param al
   *        The minuend's length.
   * @param b
   *        The subtrahend.
   * @param bl
   *        The subtrahend's length.
   * @param nshift
   *        The number of bits to shift b to the left.
   * @return The result's length.
   */
  private static int sub0shifted(int[] a, int al, int[] b, int bl, int nshift) {
    int bshift = nshift >>> 5;
    int i = 0;
    nshift &= 31;
    long tmp = 0;
    int ret = 0;

    // The words below the shift are left as they are; only the highest nonzero index is tracked so
    // the length returned is exact.
    for (; i < bshift; ++i) {
      if (a[i] != 0)
        ret = i;
    }

    for (; i < bl + bshift; ++i) {
      tmp += BigInt.i2l(a[i]);
      // A shift of up to 31 bits fits in the long, and the signed tmp >>= 32 below carries the
      // borrow into the next word.
      tmp -= BigInt.i2l(b[i - bshift]) << nshift;

      a[i] = (int) tmp;
      if (a[i] != 0)
        ret = i;
      tmp >>= 32;
    }

    for (; i < al; ++i) {
      tmp += BigInt.i2l(a[i]);
      a[i] = (int) tmp;
      if (a[i] != 0)
        ret = i;
      tmp >>= 32;
    }

    return ret + 1;
  }

  /**
   * Compares a to b shifted nshift bits to the left.
   * 
   * @param a
   *        The minuend.
   * @param al
   *        The minuend's length.
   * @param b
   *        The subtrahend.
   * @param bl
   *        The subtrahend's length.
   * @param nshift
   *        The number of bits to shift b to the left.
   */
  private static int compare0shifted(int[] a, int al, int[] b, int bl, int nshift) {
    int bshift = nshift >>> 5;
    nshift &= 31;

    if (nshift == 0) {
      if (al < bl + bshift) {
        return -1;
      }
      if (al > bl + bshift) {
        return 1;
      }
      for (; --al >= bshift;) {
        if (BigInt.i2l(a[al]) < BigInt.i2l(b[al - bshift])) {
          return -1;
        }
        if (BigInt.i2l(a[al]) > BigInt.i2l(b[al - bshift])) {
          return 1;
        }
      }
    } else {
      if (al < bl + bshift) {
        return -1;
      }
      if (al > bl + bshift + 1) {
        return 1;
      }

      // With a bit shift, the top word of b spills into one extra word, so a may be one word
      // longer than b+bshift and still equal or smaller. tmp carries the bits that cross word
      // boundaries.
      long tmp = BigInt.i2l(b[bl - 1]) << nshift;
      if (al == bl + bshift + 1) {
        --al;
        if (BigInt.i2l(a[al]) < tmp >>> 32) {
          return -1;
        }
        if (BigInt.i2l(a[al]) > tmp >>> 32) {
          return 1;
        }
      } else {
        if ((tmp >>> 32) != 0) {
          return -1;
        }
      }
      tmp <<= 32;

      for (; --al > bshift;) {
        tmp += BigInt.i2l(b[al - bshift - 1]) << nshift;
        if (BigInt.i2l(a[al]) < tmp >>> 32) {
          return -1;
        }
        if (BigInt.i2l(a[al]) > tmp >>> 32) {
          return 1;
        }
        tmp <<= 32;
      }

      if (al >= 0) {
        if (BigInt.i2l(a[al]) < tmp >>> 32) {
          return -1;
        }
        if (BigInt.i2l(a[al]) > tmp >>> 32) {
          return 1;
        }
        --al;
      }
    }

    // Any nonzero word of a below the shifted b's lowest word makes a larger.
    for (; al >= 0; --al) {
      if (a[al] != 0) {
        return 1;
      }
    }
    return 0;
  }

  /**
   * Dangerous, low-level modulo-operation. Operates destructively on a[].
   * 
   * @param a
   *        The value to reduce, the resulting value is returned in that array.
   * @param l
   *        The logical length of the a[] array.
   * @param b
   *        The modulus for reduction.
   * @return The result value's logical length in a[].
   */
  private static int mod0(int[] a, int l, BigInt b) {
    /* Nothing to reduce if a < b. */
    if (BigInt.compare0shifted(a, l, b.v, b.length, 0) < 0) {
      return l;
    }

    int a_l = l;
    int b_hb = BigInt.highestBit(b.v[b.length - 1]);
    int a_hb = BigInt.highestBit(a[l - 1]);

    int bs_l;
    if (a_hb > b_hb) {
      // When a's top word has a higher bit than b's, one extra word of shift room is counted so
      // the loop start covers that gap. For example, a with 2 words and top bit 5, and b with 1
      // word and top bit 3, gives a first shift of 32*3-(35-5)=66.
      bs_l = l + 1;
      b_hb += 32;
    } else {
      bs_l = l;
    }

    // Tries each bit shift of b from the largest one that can still fit under a down to 0 and
    // subtracts wherever the shifted b is not larger: binary long division that keeps only the
    // remainder.
    for (int i = 32 * (bs_l - b.length) - (b_hb - a_hb); i >= 0; --i) {
      if (BigInt.compare0shifted(a, a_l, b.v, b.length, i) >= 0) {
        a_l = BigInt.sub0shifted(a, a_l, b.v, b.length, i);
        // sub0shifted returns at least 1, so this branch never runs with the code as it is.
        if (a_l < 0)
          return 1;
      }
    }
    return a_l;
  }

  /**
   * Calculates <code>this % b</code>.
   * 
   * @param b
   *        The modulus.
   * @return The modulo-reduced result.
   */
  public BigInt mod(BigInt b) {
    int[] a = new int[length];
    System.arraycopy(v, 0, a, 0, length);

    int a_l = mod0(a, length, b);
    return new BigInt(sign, a, a_l);
  }

  /**
   * Calculates <code>(this * a) % b</code>.
   * 
   * @param a
   *        The factor.
   * @param b
   *        The modulus.
   * @return The (modulo-reduced) result.
   */
  public BigInt mulMod(BigInt a, BigInt b) {
    int[] val = new int[length + a.length];
    int v_l = BigInt.mul0(val, this.v, this.length, a.v, a.length);

    v_l = mod0(val, v_l, b);
    return new BigInt(sign * a.sign, val, v_l);
  }

  /**
   * Raises this integer to the power <code>n</code> modulo <code>b</code>.
   * Odd moduli are handled by Montgomery multiplication.
   * 
   * @param n
   *        The exponent, must be greater than or equal to zero.
   * @param b
   *        The modulus, may not have leading zero limbs.
   * @return <code>this ** n % b</code>.
   */
  public BigInt powMod(int n, BigInt b) {
    if (n < 0) {
      throw new IllegalArgumentException("Negative exponent.");
    }
    if (n == 0) {
      return new BigInt(1);
    }
    if (n == 1) {
      return mod(b);
    }

    int[] e = new int[] { n };
    return ((b.v[0] & 0x1) == 0) ? powmod0(e, e.length, b) : powmodmont0(e, e.length, b);
  }

  /**
   * The same as {@link #powMod(int, BigInt)}, just accepting <code>n</code>
   * as a {@link BigInt}.
   */
  public BigInt powMod(BigInt n, BigInt b) {
    if (n.getSign() < 0) {
      throw new IllegalArgumentException("Negative exponent.");
    }
    if (n.compareTo(0) == 0) {
      return new BigInt(1);
    }
    if (n.compareTo(1) == 0) {
      return mod(b);
    }

    return ((b.v[0] & 0x1) == 0) ? powmod0(n.v, n.length, b) : powmodmont0(n.v, n.length, b);
  }

  /**
   * A low-level power-modulus calculation. We calculate starting with the
   * lowest exponent's bit.
   * 
   * @param e
   *        The exponent, little-endian.
   * @param el
   *        The exponent's length.
   * @param b
   *        The modulus, may not have leading zero limbs.
   */
  private BigInt powmod0(int[] e, int el, BigInt b) {
    /* Reduce base if greater than modulus. */
    int[] ai = new int[Math.max(length, 2 * b.length)];
    System.arraycopy(v, 0, ai, 0, length);
    int ai_l = BigInt.mod0(ai, length, b);

    int[] val = new int[2 * b.length];
    int v_l = -1;

    int[] tmp = new int[2 * b.length];
    for (int i = 0; i < el; ++i) {
      // On the top exponent word the squaring stops after its highest set bit, which saves work
      // that would be thrown away.
      int nbits = i < el - 1 ? 32 : BigInt.highestBit(e[i]);
      int ibit = 0;
      for (int mask = 1; ibit < 32; mask <<= 1) {
        if ((e[i] & mask) != 0) {
          // The first set bit copies the current power of the base instead of multiplying by 1.
          if (v_l < 1) {
            System.arraycopy(ai, 0, val, 0, ai_l);
            v_l = ai_l;
          } else {
            v_l = BigInt.mul0(tmp, val, v_l, ai, ai_l);
            int[] swap = tmp;
            tmp = val;
            val = swap;

            v_l = BigInt.mod0(val, v_l, b);
          }
        }
        if (ibit >= nbits)
          break;

        ai_l = BigInt.mul0(tmp, ai, ai_l, ai, ai_l);
        int[] swap = tmp;
        tmp = ai;
        ai = swap;
        ai_l = BigInt.mod0(ai, ai_l, b);

        ++ibit;
      }
    }
    // An even exponent gives a positive result.
    return new BigInt((e[0] & 1) == 0 ? 1 : sign, val, v_l);
  }

  /* Some things for the montgomery multiplication */

  private static boolean isEven(long x) {
    return (x & 1) == 0;
  }

  /**
   * Returns the inverse of x modulo 2^32.
   * 
   * @param x
   *        The operand.
   * @return The result r, when fullfilling <code>x * r % 2^32 ==1</code>.
   */
  private static long inverse32(long x) {
    long y = 1L << 32;
    if (BigInt.isEven(x)) {
      throw new ArithmeticException("Even Numbers have no inverse modulo 2^32.");
    }

    long u = x;
    long A = 1L;
    long B = 0L;
    long C = 0L;
    long D = 1L;

    // Starts (C, D) as the halving of (0, 1) done 32 times modulo y, so that C*x + D*y stays
    // consistent with u while the main loop runs; it only needs to hold modulo 2^32.
    for (int i = 0; i < 32; ++i) {
      if (!BigInt.isEven(C) || !BigInt.isEven(D)) {
        C += y;
        D -= x;
      }
      C /= 2L;
      D /= 2L;
    }
    while (true) {
      if (BigInt.isEven(u)) {
        u >>>= 1;
        if (!BigInt.isEven(A) || !BigInt.isEven(B)) {
          A += y;
          B -= x;
        }
        A /= 2L;
        B /= 2L;
      } else {
        // With u odd, subtracting 1 makes it even again. The loop ends when u reaches 0, and C is
        // then the inverse of x modulo 2^32.
        u -= 1;
        A -= C;
        B -= D;
        if (u == 0L) {
          return C;
        }
      }
    }
  }

  private static long calculateMM(BigInt m) {
    // mm = -m^-1 mod 2^32. Adding ui*m with ui = low*mm clears the low word of each partial sum.
    return -BigInt.inverse32(m.v[0]) & INT32MASK;
  }

  /**
   * Calculates Montgomery's x, where x = A * B * r^-1 (mod m). m's least
   * significant bit must be 1, an invariant given from {@link #powMod(int,
   * BigInt)}.
   * 
   * @param a
   *        Montgomery's x will be stored here (at least m.length + 1 limbs).
   * @param x
   *        Factor A.
   * @param y
   *        Factor B.
   * @param mm
   *        m's Montgomery constant, computed by {@link #calculateMM(BigInt)}.
   * @param m
   *        The modulus defining the finite ring.
   * @return The length of the result (without leading zeroes).
   */
  private int montmult0(int[] a, int[] x, int[] y, int yl, BigInt m, long mm) {
    // First Montgomery round: ui is chosen so that (x[0]*y[0] + ui*m[0]) is 0 modulo 2^32, which
    // lets the low word be dropped and every later word shift down by one.
    long ui = ((BigInt.i2l(x[0]) * BigInt.i2l(y[0])) & INT32MASK) * mm & INT32MASK;

    long tmp = 0;
    long ttmp = 0;
    for (int j = 0; j < m.length; ++j) {
      if (j < yl) {
        ttmp += BigInt.i2l(x[0]) * BigInt.i2l(y[j]);
      }

      tmp += ttmp >>> 32;
      ttmp &= INT32MASK;

      ttmp += ui * BigInt.i2l(m.v[j]);
      tmp += ttmp >>> 32;

      // The low word of round j == 0 is zero by the choice of ui and is discarded; each later word
      // lands one slot lower, which is the division by 2^32.
      if (j > 0)
        a[j - 1] = (int) ttmp;
      ttmp = tmp & INT32MASK;
      tmp >>>= 32;
    }

    a[m.length - 1] = (int) ttmp;
    a[m.length] = (int) tmp;

    for (int i = 1; i < m.length; ++i) {
      // Later rounds: ui makes (a[0] + x[i]*y[0] + ui*m[0]) vanish modulo 2^32, so the running sum
      // can be divided by 2^32 by moving each word one place down.
      ui = (BigInt.i2l(a[0]) + (BigInt.i2l(x[i]) * BigInt.i2l(y[0]) & INT32MASK)) * mm & INT32MASK;

      tmp = 0;
      ttmp = 0;
      for (int j = 0; j < m.length; ++j) {
        ttmp += BigInt.i2l(a[j]);

        if (j < yl) {
          ttmp += BigInt.i2l(x[i]) * BigInt.i2l(y[j]);
        }

        tmp += ttmp >>> 32;
        ttmp &= INT32MASK;

        ttmp += ui * BigInt.i2l(m.v[j]);
        tmp += ttmp >>> 32;

        if (j > 0)
          a[j - 1] = (int) ttmp;
        ttmp = tmp & INT32MASK;
        tmp >>>= 32;
      }

      ttmp += BigInt.i2l(a[m.length]);
      a[m.length - 1] = (int) ttmp;
      tmp += ttmp >>> 32;

      a[m.length] = (int) tmp;
    }

    int al = BigInt.findLength(a);

    // One conditional subtraction of m brings the result into the range [0, m).
    if (BigInt.compare0shifted(a, al, m.v, m.length, 0) >= 0) {
      al = BigInt.sub0shifted(a, al, m.v, m.length, 0);
    }
    return al;
  }

  /**
   * Power-modulus calculation for odd moduli using Montgomery multiplication,
   * starting with the highest exponent's bit.
   */
  private BigInt powmodmont0(int[] e, int el, BigInt m) {
    long mm = BigInt.calculateMM(m);

    int[] tmp = new int[m.length + 1];

    int[] x = new int[m.length + 1];
    // word must hold both the 2*m.length+1 limbs of R^2 and, in the else branch, a copy of this.v
    // that can be longer.
    int rl = 2 * m.length + 1;
    if (length > rl)
      rl = length;
    int[] word = new int[rl];

    // Sets word to 2^(64*m.length); reduced modulo m it is R^2 mod m with R = 2^(32*m.length), so
    // montmult0 with it maps a value into Montgomery form.
    word[m.length * 2] = 1;
    BigInt.mod0(word, 2 * m.length + 1, m);

    // x becomes this*R mod m; a base not below m is first reduced so montmult0 only ever sees
    // operands smaller than the modulus.
    if (BigInt.compare0shifted(this.v, this.length, m.v, m.length, 0) < 0) {
      montmult0(x, word, this.v, this.length, m, mm);
    } else {
      System.arraycopy(word, 0, tmp, 0, m.length);
      System.arraycopy(this.v, 0, word, 0, length);

      BigInt.mod0(word, length, m);

      montmult0(x, word, tmp, m.length, m, mm);
    }

    int[] a = new int[m.length + 1];
    // a starts as R mod m, which is the Montgomery form of 1.
    a[m.length] = 1;
    BigInt.mod0(a, a.length, m);

    for (int i = el - 1; i >= 0; --i) {
      int nbits = i < el - 1 ? 31 : BigInt.highestBit(e[i]);

      for (int ibit = nbits; ibit >= 0; --ibit) {
        // Square and multiply from the highest exponent bit downward: each step squares, and a one
        // bit also multiplies by x. On a zero bit the square is swapped into a instead of copied.
        montmult0(tmp, a, a, m.length, m, mm);

        if ((e[i] & (1 << ibit)) != 0) {
          montmult0(a, tmp, x, m.length, m, mm);
        } else {
          int[] swap = tmp;
          tmp = a;
          a = swap;
        }
      }
    }
    // Multiplying by the plain value 1 leaves Montgomery form, because montmult0 divides by R once
    // more.
    x[0] = 1;
    montmult0(tmp, a, x, 1, m, mm);
    // The sign is negative only when the base is negative and the exponent is odd.
    return new BigInt((e[0] & 1) == 0 ? 1 : sign, tmp);
  }
}
