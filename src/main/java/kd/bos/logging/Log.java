/*
 * Logging facade with four levels, each offering untagged methods, tagged variants and an enabled
 * check.
 */
package kd.bos.logging;

public interface Log {
    void debug(String msg);

    /**
     * Each tagged variant forwards to the untagged method by default, so the tags go no further
     * unless an implementation overrides the variant.
     */
    default void debug(LogTags tags, String msg) { debug(msg); }

    void info(String msg);

    default void info(LogTags tags, String msg) { info(msg); }

    void warn(String msg);
    void warn(Throwable t);
    void warn(String msg, Throwable t);

    default void warn(LogTags tags, String msg) { warn(msg); }
    default void warn(LogTags tags, Throwable t) { warn(t); }
    default void warn(LogTags tags, String msg, Throwable t) { warn(msg, t); }

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    default void error(LogTags tags, String msg) { error(msg); }
    default void error(LogTags tags, Throwable t) { error(t); }
    default void error(LogTags tags, String msg, Throwable t) { error(msg, t); }

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();

}
