/*
 * Loads the health-indicator list as JAXB-bound XML with a root element and item children. get()
 * reads the XML text from the dubbo.servicehealthindicator system property, or from the
 * servicehealthindicator.xml classpath resource if the property is unset. It returns null if
 * neither yields text or parsing fails.
 */
package kd.bos.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

@XmlRootElement(name = "root")
public class ServiceHealthIndicatorConfig {
	private List<ServiceHealthIndicatorDef> items;

	private static Log log = LogFactory.getLog(ServiceHealthIndicatorConfig.class);

	/**
	 * Each item element binds to one ServiceHealthIndicatorDef in document order, and that order
	 * is the index used for indicator values.
	 */
	@XmlElements({ @XmlElement(name = "item", type = ServiceHealthIndicatorDef.class) })
	public List<ServiceHealthIndicatorDef> getItems() {
		return items;
	}

	public void setItems(List<ServiceHealthIndicatorDef> items) {
		this.items = items;
	}

	public static ServiceHealthIndicatorConfig get() {
		String xml = System.getProperty("dubbo.servicehealthindicator");
		if (null == xml) {
			InputStream in = ServiceHealthIndicatorConfig.class.getResourceAsStream("/servicehealthindicator.xml");
			try {
				xml = StringUtils.fromInputStream(in, "UTF-8");
			} catch (IOException e) {
				log.error("Can't load servicehealthindicator.xml", e);
			}
		}
		if (null == xml) {
			return null;
		}
		return parse(xml);
	}

	private static ServiceHealthIndicatorConfig parse(String xml) {
		try {
			Reader reader = new StringReader(xml);
			// DTDs and external entities are not resolved
			XMLInputFactory xif = XMLInputFactory.newFactory();
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader xsr = xif.createXMLStreamReader(reader);
			JAXBContext jaxbContext = JAXBContext.newInstance(ServiceHealthIndicatorConfig.class);
			Unmarshaller un = jaxbContext.createUnmarshaller();
			return (ServiceHealthIndicatorConfig) un.unmarshal(xsr);
		} catch (Throwable t) {
			log.error(t);
			return null;
		}
	}
}
