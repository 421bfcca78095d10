/*
 * JAXB-bound settings of one queue consumer, read from the class, concurrency and autoAck
 * attributes of its XML element.
 */
package kd.bos.mq.config;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 消费者配置
 * 
 *
 */
public class ConsumerDef
{
	private String className;

	private int concurrency = -1; // -1 使用 mq.consumer.concurrency

	/**
	 * Stays false when the autoAck attribute is absent.
	 */
	private boolean autoAck;

	@XmlAttribute(name = "class")
	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	@XmlAttribute
	public int getConcurrency()
	{
		return concurrency;
	}

	public void setConcurrency(int concurrency)
	{
		this.concurrency = concurrency;
	}

	@XmlAttribute
	public boolean isAutoAck()
	{
		return autoAck;
	}

	public void setAutoAck(boolean autoAck)
	{
		this.autoAck = autoAck;
	}

}
