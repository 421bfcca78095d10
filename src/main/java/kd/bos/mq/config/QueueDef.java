/*
 * JAXB-bound definition of one queue inside a region, filled from the XML that UsageConfig parses.
 * Name, appid, duration and maxQueueLength come from attributes, and consumers come from repeated
 * consumer child elements. UsageConfig matches queues across files by name.
 */
package kd.bos.mq.config;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * 队列配置
 * 
 *
 */
public class QueueDef
{
	private String name;

	
	private boolean transactional;
	
	/**
	 * Stays true when the XML omits the attribute.
	 */
	private boolean duration = true;

	/**
	 * Left at 0 when the attribute is absent.
	 */
	private int maxQueueLength ; // 队列最大长度

	private String appid;

	private List<ConsumerDef> consumers;

	@XmlAttribute
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isTransactional()
	{
		return transactional;
	}
	
	public void setTransactional(boolean transactional)
	{
		this.transactional = transactional;
	}

	@XmlAttribute
	public int getMaxQueueLength()
	{
		return maxQueueLength;
	}

	public void setMaxQueueLength(int maxQueueLength)
	{
		this.maxQueueLength = maxQueueLength;
	}

	@XmlAttribute
	public String getAppid()
	{
		return appid;
	}

	public void setAppid(String appid)
	{
		this.appid = appid;
	}

	@XmlAttribute
	public boolean isDuration()
	{
		return duration;
	}

	public void setDuration(boolean duration)
	{
		this.duration = duration;
	}

	@XmlElements({ @XmlElement(name = "consumer", type = ConsumerDef.class) })
	public List<ConsumerDef> getConsumers()
	{
		return consumers;
	}

	public void setConsumers(List<ConsumerDef> consumers)
	{
		this.consumers = consumers;
	}

}
