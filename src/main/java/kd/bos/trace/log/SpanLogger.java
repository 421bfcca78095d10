package kd.bos.trace.log;

import kd.bos.trace.core.InnerSpan;

/**
 * The span logger encapsulates the logic required to log span information.
 *
 */
public interface SpanLogger {

  /**
   * Logs when a new span is started.
   *
   * @param parent Parent span.
   * @param span The span that was started.
   */
  void logStartedSpan(InnerSpan parent, InnerSpan span);

  /**
   * Logs when a span is continued.
   *
   * @param span The span that was continued.
   */
  void logContinuedSpan(InnerSpan span);

  /**
   * Logs when a span is stopped.
   *
   * @param parent Parent span.
   * @param span The span that was stopped.
   */
  void logStoppedSpan(InnerSpan parent, InnerSpan span);
}
