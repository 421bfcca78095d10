/*
 * Makes the parent appender class available under this package name, with no added behaviour.
 */
package kd.bos.logging.console.slf4j.logback;

public class KafkaAppender extends kd.bos.logging.logback.kafka.KafkaAppender {

}
