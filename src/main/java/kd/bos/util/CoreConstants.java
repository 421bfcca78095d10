/*
 * Shared string keys for request context info and APM trace id entries.
 */
package kd.bos.util;

public class CoreConstants {

    public final static String KEY_REQUESTCONTEXT_INFO = "rcinfo";
    public final static String KEY_APM_TRACEID = "apm.traceid";
    public final static String KEY_APM_TRACEID_STR = "apm.traceid.string";

}
