package kd.bos.encrypt.core;

import java.util.Base64;

/**
 * An encrypter whose output starts with its own prefix, so that a stored value tells which
 * encrypter made it. Subclasses encode and decode the part after the prefix.
 */
public abstract class PrefixMatchableEncrypter
{
  protected static final Base64.Encoder encoder = Base64.getEncoder();
  protected static final Base64.Decoder decoder = Base64.getDecoder();

  private final String prefix;

  public PrefixMatchableEncrypter(String prefix)
  {
    this.prefix = prefix;
  }

  public String getPrefix()
  {
    return prefix;
  }

  /**
   * True when the value carries this prefix and the rest is in this encrypter's form.
   */
  public boolean isMatch(String str)
  {
    return (str != null) && str.startsWith(prefix) && checkEncrypt(str.substring(prefix.length()));
  }

  public String encode(String str)
  {
    return prefix + encode0(str);
  }

  /**
   * A value that does not match is returned unchanged.
   */
  public String decode(String str)
  {
    if (!isMatch(str)) {
      return str;
    }
    return decode0(str.substring(prefix.length()));
  }

  protected abstract String encode0(String str);

  protected abstract String decode0(String str);

  protected abstract boolean checkEncrypt(String str);
}
