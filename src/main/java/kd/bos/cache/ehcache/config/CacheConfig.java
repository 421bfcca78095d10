/*
 * Loads the JVM cache region settings by unmarshalling XML with JAXB into a CacheConfig whose root
 * element holds a list of region definitions. get first tries XML text placed directly in the
 * bos.jvmcache.config system property; if that is absent, empty or fails to parse, it reads the
 * bundled CacheConfig.xml from the classpath instead. Both sources go through the same parse
 * methods.
 */
package kd.bos.cache.ehcache.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

@XmlRootElement(name = "root")
public class CacheConfig {

    private static Log log = LogFactory.getLog(CacheConfig.class);
    public static final String CACHE_CONFIG_IN_JVM = "bos.jvmcache.config";

    /**
     * Starts as an empty list, so a root element with no region children gives an empty list
     * rather than null.
     */
    private List<RegionDef> regions = new ArrayList<>();

    @XmlElements({
          @XmlElement(name = "region", type = RegionDef.class),
    })
    public List<RegionDef> getRegions() {
        return regions;
    }

    public void setRegions(List<RegionDef> regions) {
        this.regions = regions;
    }

    public static CacheConfig get() {
        String xml = System.getProperty(CACHE_CONFIG_IN_JVM);
        // A property value that does not parse is only logged at warn level, without the cause,
        // and control falls through to the bundled file.
        if (xml != null && xml.length() > 0) {
            try {
                return parse(xml);
            } catch (Throwable t) {
                log.warn("parse jvmcache config error from System.getProperty");
            }
        }
        try (InputStream in = CacheConfig.class.getResourceAsStream("/kd/bos/cache/ehcache/CacheConfig.xml")) {
            xml = StringUtils.fromInputStream(in, "UTF-8");
        } catch (IOException e) {
            log.error("Can't load /kd/bos/cache/ehcache/CacheConfig.xml", e);
            // A read failure on the bundled file stops the whole JVM with status -1 rather than
            // returning.
            System.exit(-1);
        }
        if (xml != null) {
            return parse(xml);
        } else {
            return null;
        }
    }

    private static CacheConfig parse(String xml) {
        Reader reader = new StringReader(xml);
        return parse(reader);
    }

    private static CacheConfig parse(Reader reader) {
        try {
            // A new JAXBContext is built on every call. Any failure, including a malformed
            // document, is rethrown as a KDException carrying the cause, and the bundled-file path
            // in get lets it propagate.
            JAXBContext jaxbContext = JAXBContext.newInstance(CacheConfig.class);
            Unmarshaller un = jaxbContext.createUnmarshaller();
            return (CacheConfig) un.unmarshal(reader);
        } catch (Throwable t) {
            throw new KDException(BosErrorCode.mqServerConfiguration, new Object[] { "cache usage config parse error", t });
        }
    }
}
