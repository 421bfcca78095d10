package kd.bos.useragent.util;

/**
 * A version read from a user-agent string, e.g. "11.0" of a browser.
 */
public class Version {

  private final String version;

  public Version(String version) {
    this.version = version;
  }

  public String getVersion() {
    return version;
  }

  @Override
  public String toString() {
    return version;
  }
}
