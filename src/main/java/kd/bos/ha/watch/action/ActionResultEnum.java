/*
 * The three outcomes of one action run: Success, Error or Ignore.
 */
package kd.bos.ha.watch.action;

/**
 * spi执行结果类型
 */
public enum ActionResultEnum {
    Success, Error, Ignore
}
