package kd.bos.db;

/**
 * Callback receiving a transaction key string, set through DBImplBase.setSqlLogger.
 */
public interface SqlLogger {

    void log(String transactionKey);
}
