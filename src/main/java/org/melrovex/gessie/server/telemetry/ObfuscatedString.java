package org.melrovex.gessie.server.telemetry;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Holds a string stored in obfuscated form.
 */
public final class ObfuscatedString {

  private static final SecureRandom SEED_GENERATOR = new SecureRandom();

  private final String value;

  /**
   * Decodes {@code obfuscated} back into the original string.
   *
   * @param obfuscated the output of {@link #obfuscate}: the seed followed by one obfuscated long per
   *     8-byte chunk of the string
   */
  public ObfuscatedString(long[] obfuscated) {
    int len = obfuscated.length; // byte length = (len - 1) * 8
    // Each long after the seed carries 8 bytes, e.g. a 3-element array yields 16 bytes.
    byte[] result = new byte[8 * (len - 1)];

    long seed = obfuscated[0];
    Random prng = new Random(seed);
    for (int i = 1; i < len; i++) {
      long key = prng.nextLong();
      toBytes(obfuscated[i] ^ key, result, 8 * (i - 1));
    }
    String fullString = new String(result, StandardCharsets.UTF_8);
    // Zero bytes pad the last chunk; the value ends at the first zero byte.
    int indexOf0 = fullString.indexOf(0);
    value = indexOf0 != -1 ? fullString.substring(0, indexOf0) : fullString;
  }


  /**
   * Writes low byte first, matching the order fromBytes reads.
   */
  private static void toBytes(long l, byte[] bytes, int off) {
    long lVal = l;
    // Keeps writes inside the array for the final chunk.
    int iLen = Math.min(bytes.length, off + 8);
    for (int i = off; i < iLen; i++) {
      bytes[i] = (byte) lVal;
      lVal >>= 8;
    }
  }

  /**
   * Encodes {@code apiKey} into the obfuscated array format accepted by the constructor
   * (against which this method is symmetric).
   * Generates {@code obfuscated[0]} (the seed) and as many obfuscated longs as necessary to hold
   * the string.
   */
  public static long[] obfuscate(String apiKey) {
    byte[] bytes = apiKey.getBytes(StandardCharsets.UTF_8);
    // Rounds up to whole 8-byte chunks, e.g. 13 bytes give 2 chunks, 16 padded bytes and a
    // 3-element result.
    int chunks = (bytes.length + 7) / 8;
    byte[] padded = new byte[chunks * 8];
    System.arraycopy(bytes, 0, padded, 0, bytes.length);

    long seed = SEED_GENERATOR.nextLong();
    Random prng = new Random(seed);
    long[] out = new long[1 + chunks];
    out[0] = seed; // seed stays in clear, not a secret
    for (int i = 1; i <= chunks; i++) {
      long key = prng.nextLong();
      out[i] = fromBytes(padded, 8 * (i - 1)) ^ key;
    }
    return out;
  }

  private static long fromBytes(byte[] bytes, int off) {
    long l = 0;
    // Byte off becomes the lowest byte of the long, the inverse of toBytes.
    for (int i = 7; i >= 0; i--) {
      l <<= 8;
      l |= (bytes[off + i] & 0xffL);
    }
    return l;
  }

  @Override
  public String toString() {
    return value;
  }
}
