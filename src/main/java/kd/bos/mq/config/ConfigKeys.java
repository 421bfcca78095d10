/*
 * Names of the properties the MQ code reads; UsageConfig reads MQ_CONFIGFILES_KEY as a system
 * property listing extra queue config files, one per line.
 */
package kd.bos.mq.config;

public class ConfigKeys {
	public final static String MQ_QUEUE_CONFIG_KEY = "mq.queue.config";
	
	public final static String MQ_SERVER_KEY = "mq.server";
	
	/**
	 * 配合需要加载的class
	 */
	public final static String MQ_CONFIGFILES_KEY = "mqConfigFiles.config";
	/**
	 * 默认为0，不做进一步的锁定；如果想要有序（天然有序，并发为1）的消费方式, 并发不能超过并行消息个数，相当于控制热点key的个数 如采用默认消费方式，建议配置这里来控制消费端的并发数，
	 * 注意的是，应为仅仅只是consumer唯一的线程锁，并发时多个服务都存在，需增加配置中心特性依赖
	 */
	public final static String MQ_CONSUMER_CONCURRENCY_KEY = "mq.consumer.concurrency";

	public final static String CONFIG_DEBUG_QUEUETAG = "mq.debug.queue.tag";

}
