/*
 * Wraps a string as the encoded "Hello" marker, then the reversed encoding of the text plus a
 * fixed key with a "Y" inserted at its middle, then the encoded "kdpassword" marker. decode0
 * undoes these steps in reverse order, and checkEncrypt recognises the format by the two markers
 * alone.
 */
package kd.bos.encrypt.impl;

import kd.bos.encrypt.core.PrefixMatchableEncrypter;

public class AbcEncrypter extends PrefixMatchableEncrypter
{
  private static final String KDPASSWORD_BASE64 = new String(encoder.encode("kdpassword".getBytes()));
  private static final String HELLO_BASE64 = new String(encoder.encode("Hello".getBytes()));

  public AbcEncrypter()
  {
    super("a^b%c:");
  }

  protected String decode0(String str)
  {
    int helloLength = HELLO_BASE64.length();
    // The payload is the text between the leading marker and the first occurrence of the trailing
    // marker.
    int kdpasswordIndex = str.indexOf(KDPASSWORD_BASE64);
    String encodeStr = str.substring(helloLength, kdpasswordIndex);

    encodeStr = EncrypterUtil.reverse(encodeStr);

    // remove the filler character inserted in the middle by encode0
    StringBuilder builder = new StringBuilder(encodeStr);
    // Reversing moves the filler to the middle index: for an encoding of even length n the string
    // here has odd length n+1, e.g. "abcd" becomes "dcYba" and reverses back to "abYcd", and
    // deleting index 5/2 = 2 restores "abcd".
    if (encodeStr.length() % 2 != 0)
      builder.deleteCharAt(encodeStr.length() / 2);
    else {
      builder.deleteCharAt((encodeStr.length() - 1) / 2);
    }
    encodeStr = builder.toString();

    byte[] bytes = decoder.decode(encodeStr);
    String original = new String(bytes);

    // strip the trailing key appended by encode0
    int searchFrom = 1; int lastIndex = 0; int foundIndex = 0;
    // Cutting at the last occurrence of the key keeps any copy of it inside the plaintext, and an
    // empty plaintext leaves lastIndex at 0 and yields "".
    while ((foundIndex = original.indexOf("LmMGStGtOpF4xNyvYt54EQ==", searchFrom)) >= 0) {
      lastIndex = foundIndex;
      searchFrom = foundIndex + 1;
    }

    original = original.substring(0, lastIndex);
    return original;
  }

  protected String encode0(String str) {
    String encodeStr = new String(encoder.encode((str + "LmMGStGtOpF4xNyvYt54EQ==").getBytes()));
    String rs = EncrypterUtil.reverse(encodeStr);
    int middle = rs.length() / 2;
    rs = rs.substring(0, middle) + "Y" + rs.substring(middle, rs.length());

    return HELLO_BASE64 + rs + KDPASSWORD_BASE64;
  }

  protected boolean checkEncrypt(String str)
  {
    if ((str == null) || (str.trim().length() == 0)) {
      return false;
    }

    if ((str.startsWith(HELLO_BASE64)) && (str.endsWith(KDPASSWORD_BASE64))) {
      return true;
    }
    return false;
  }
}
