package kd.bos.cache.ehcache.config;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One <type> of a <region>: the limits of the local cache named region-type. The timeout is the
 * idle expiry in seconds.
 */
public class TypeDef {
    private String name;
    private int timeout;
    private int maxHeapSize;
    private int maxItemSize;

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
}
