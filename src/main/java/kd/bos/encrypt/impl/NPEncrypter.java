/*
 * Hex-encodes the fixed key bytes followed by the text bytes, puts 16 random digits in front and a
 * "+" after, then pads with random characters to 128, 256 and so on up to 4096 characters. decode0
 * reads back the hex between index 16 and the first "+", and checkEncrypt recognises the format by
 * its length, the "+" and the digit prefix.
 */
package kd.bos.encrypt.impl;

import java.util.Random;
import java.util.regex.Pattern;

import kd.bos.encrypt.core.PrefixMatchableEncrypter;

public class NPEncrypter extends PrefixMatchableEncrypter
{
  private static final int NUMBERLENGTH = 128;
  private static final int MAXNUMBERLENGTH = 4096;

  public NPEncrypter()
  {
    super("N$P&E:");
  }

  protected String decode0(String str) {
    // The first "+" ends the hex payload, so the random padding after it is ignored.
    String encodeStr = str.substring(16, str.indexOf("+"));
    byte[] bytes = EncrypterUtil.hex2Bytes(encodeStr);

    byte[] keyByte = "LmMGStGtOpF4xNyvYt54EQ==".getBytes();
    // The leading key-length bytes are the key added by encode0 and are skipped.
    byte[] resultByte = new byte[bytes.length - keyByte.length];
    for (int i = 0; i < resultByte.length; i++) {
      resultByte[i] = bytes[(i + keyByte.length)];
    }

    return new String(resultByte);
  }

  protected String encode0(String str) {
    byte[] strByte = str.getBytes();
    byte[] keyByte = "LmMGStGtOpF4xNyvYt54EQ==".getBytes();
    byte[] newbyte = EncrypterUtil.byteMerge(keyByte, strByte);
    String encodeStr = EncrypterUtil.byte2hex(newbyte);
    Random random = new Random();

    // 16 random digits as prefix
    String result = "";
    for (int i = 0; i < 16; i++) {
      result = result + random.nextInt(10);
    }
    encodeStr = result + encodeStr + "+";
    int encodeStrlength = encodeStr.length();
    // The check runs before padding, so a text whose prefixed payload exceeds 4096 characters is
    // rejected rather than padded.
    if (encodeStrlength > 4096) {
      throw new RuntimeException("the encrypt string [length:" + encodeStrlength + "] is to large,please use default option");
    }
    // pad with random characters up to 128 doubled as often as needed
    int currentlength = 128;
    while (true) { if (currentlength >= encodeStrlength)
      {
        encodeStr = encodeStr + EncrypterUtil.generateString(random, currentlength - encodeStrlength);
        break;
      }

      currentlength *= 2;
    }
    return encodeStr;
  }

  protected boolean checkEncrypt(String str) {
    if ((str == null) || (str.trim().length() == 0)) {
      return false;
    }

    int strlength = str.length();
    // Every size encode0 can produce passes the length test: 128 directly, and 256 through 4096
    // because length/128 is even and the length divides 4096.
    if (((strlength == 128) || ((strlength / 128 % 2 == 0) && (4096 % strlength == 0))) && 
      (str.indexOf("+") > 0)) {
      String prefix = str.substring(0, 16);
      boolean isInt = Pattern.compile("^-?[0-9]\\d*$").matcher(prefix).find();

      if (isInt) {
        return true;
      }
    }
    return false;
  }
}
