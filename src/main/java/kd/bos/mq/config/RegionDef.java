/*
 * JAXB-bound region of the MQ configuration: its name and appid attributes, and its queue child
 * elements read as a list of QueueDef.
 */
package kd.bos.mq.config;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * 区域配置
 * 
 *
 */
public class RegionDef
{
	private String name;

	private String appid;

	private List<QueueDef> queues;

	@XmlAttribute
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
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

	@XmlElements({ @XmlElement(name = "queue", type = QueueDef.class) })
	public List<QueueDef> getQueues()
	{
		return queues;
	}

	public void setQueues(List<QueueDef> queues)
	{
		this.queues = queues;
	}

	@Override
	public String toString()
	{
		// The name alone stands for the region wherever it is printed.
		return name;
	}

}
