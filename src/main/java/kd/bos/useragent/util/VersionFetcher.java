/*
 * Declares the mapping from a ua string to a Version.
 */
package kd.bos.useragent.util;

interface VersionFetcher {
  Version version(String ua);
}
