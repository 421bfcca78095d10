/*
 * Static helpers for the encrypters: string reversal, hex conversion both ways, joining byte
 * arrays and random letter-and-digit strings.
 */
package kd.bos.encrypt.impl;

import java.util.Random;

/**
 * Byte and string helpers of the encrypters.
 */
class EncrypterUtil
{
  private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  static String reverse(String str)
  {
    return new StringBuilder(str).reverse().toString();
  }

  static String byte2hex(byte[] bytes)
  {
    char[] out = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      // Upper nibble first, in upper-case hex: byte -1 gives "FF"; the mask drops the sign bits
      // the shift keeps.
      out[(i * 2)] = HEX[((bytes[i] >> 4) & 0xF)];
      out[(i * 2 + 1)] = HEX[(bytes[i] & 0xF)];
    }
    return new String(out);
  }

  static byte[] hex2Bytes(String hex)
  {
    // Two hex digits per byte, so an odd last digit is dropped; parseInt reads each pair as 0 to
    // 255 and the cast wraps values over 127, "FF" giving -1.
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = ((byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16));
    }
    return bytes;
  }

  static byte[] byteMerge(byte[] first, byte[] second)
  {
    byte[] merged = new byte[first.length + second.length];
    System.arraycopy(first, 0, merged, 0, first.length);
    System.arraycopy(second, 0, merged, first.length, second.length);
    return merged;
  }

  /**
   * Random letters and digits.
   */
  static String generateString(Random random, int length)
  {
    char[] out = new char[length];
    for (int i = 0; i < length; i++) {
      // Draws each character from the 62 in CHARS.
      out[i] = CHARS.charAt(random.nextInt(CHARS.length()));
    }
    return new String(out);
  }
}
