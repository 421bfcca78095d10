/*
 * Holds one region element of the XML cache configuration, read by JAXB through the annotated
 * getters. Each getter marked XmlAttribute maps the attribute of the same name, and getQueues
 * gathers the nested type elements as TypeDef objects. The limits are plain ints, so an attribute
 * missing from the XML leaves its value at 0.
 */
package kd.bos.cache.ehcache.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * One <region> of the cache config: its own limits, used by types that have none of their own,
 * and its <type> children.
 */
public class RegionDef {
    private String name;
    private int timeout;
    private int maxHeapSize;
    private int maxItemSize;
    /**
     * Starts as an empty list, so getQueues returns a list rather than null unless setQueues is
     * given null.
     */
    private List<TypeDef> queues = new ArrayList<>();

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @XmlAttribute
    public int getMaxHeapSize() {
        return maxHeapSize;
    }

    public void setMaxHeapSize(int maxHeapSize) {
        this.maxHeapSize = maxHeapSize;
    }

    @XmlAttribute
    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    @XmlElements({
          @XmlElement(name = "type", type = TypeDef.class),
    })
    public List<TypeDef> getQueues() {
        return queues;
    }

    public void setQueues(List<TypeDef> queues) {
        this.queues = queues;
    }
}
