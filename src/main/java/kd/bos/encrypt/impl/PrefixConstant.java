/*
 * Holds the prefixes of the encrypters, the fixed key string and the two marker words used by the
 * encoders.
 */
package kd.bos.encrypt.impl;

public class PrefixConstant
{
  public static final String Prefix_DAbcEncrypter = "d@f*g:";
  public static final String Prefix_AbcEncrypter = "a^b%c:";
  public static final String Prefix_NPEncrypter = "N$P&E:";
  public static final String key = "LmMGStGtOpF4xNyvYt54EQ==";
  public static final String KDPASSWORD = "kdpassword";
  public static final String HELLO = "Hello";
  public static final String Prefix_RSAKeyEncrypter = "p@p$r:";
}
