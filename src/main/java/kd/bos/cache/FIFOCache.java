/*
 * Contract for string queues identified by name, with single and multi-value push and pop.
 */
package kd.bos.cache;

public interface FIFOCache {
    void push(String queueName, String object);

    void push(String queueName, String... object);

    String pop(String queueName);

    String[] pop(String queueName, int count);
}
