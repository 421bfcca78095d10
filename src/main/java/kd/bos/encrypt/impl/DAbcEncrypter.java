/*
 * Uses the same marker-and-middle-filler wrapping as AbcEncrypter, but the payload comes from
 * EncryptUtils.encrypt instead of encoding the text with a key, and the filler is "D". Any
 * exception while unwrapping or decrypting is rethrown as a RuntimeException carrying the cause.
 */
package kd.bos.encrypt.impl;

import kd.bos.encrypt.core.PrefixMatchableEncrypter;
import kd.bos.util.EncryptUtils;

public class DAbcEncrypter extends PrefixMatchableEncrypter
{
  private static final String KDPASSWORD_BASE64 = new String(encoder.encode("kdpassword".getBytes()));
  private static final String HELLO_BASE64 = new String(encoder.encode("Hello".getBytes()));

  public DAbcEncrypter()
  {
    super("d@f*g:");
  }

  public String encode0(String str)
  {
    String encodeStr = EncryptUtils.encrypt(str);
    String rs = EncrypterUtil.reverse(encodeStr);
    int middle = rs.length() / 2;
    rs = rs.substring(0, middle) + "D" + rs.substring(middle, rs.length());

    return HELLO_BASE64 + rs + KDPASSWORD_BASE64;
  }

  public String decode0(String str)
  {
    try
    {
      int helloLength = HELLO_BASE64.length();
      int kdpasswordIndex = str.indexOf(KDPASSWORD_BASE64);
      String encodeStr = str.substring(helloLength, kdpasswordIndex);

      encodeStr = EncrypterUtil.reverse(encodeStr);

      // remove the filler character inserted in the middle by encode0
      StringBuilder builder = new StringBuilder(encodeStr);
      // Reversing back places the filler at the middle index; for an odd total length such as 5 it
      // is deleted at 5/2 = 2 before the string is decrypted.
      if (encodeStr.length() % 2 != 0)
        builder.deleteCharAt(encodeStr.length() / 2);
      else {
        builder.deleteCharAt((encodeStr.length() - 1) / 2);
      }
      encodeStr = builder.toString();
      String original = EncryptUtils.decrypt(encodeStr);

      return original;
    } catch (Exception ex) {
      throw new RuntimeException("decrypt error,", ex);
    }
  }

  protected boolean checkEncrypt(String str)
  {
    if ((str == null) || (str.trim().length() == 0)) {
      return false;
    }

    // Only the two markers are checked; the text between them is not inspected.
    if ((str.startsWith(HELLO_BASE64)) && (str.endsWith(KDPASSWORD_BASE64))) {
      return true;
    }
    return false;
  }
}
