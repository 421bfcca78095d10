/*
 * Builds the merged queue configuration. get() parses the classpath resource
 * /kd/bos/mq/mqqueueconfig.xml with JAXB, then loadConifgFiles merges in each system app's
 * mqbizconfig.xml and any files named in a system property. Merging goes region by region through
 * mergeRegion on the base object, so later files only add queues, or replace same-named ones when
 * a system flag is set.
 */
package kd.bos.mq.config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

/**
 *
 * MQ使用配置
 * 
 *
 */
@XmlRootElement(name = "root")
public class UsageConfig
{

	private static Log log = LogFactory.getLog(UsageConfig.class);

	private List<RegionDef> regions;

	@XmlElements({ @XmlElement(name = "region", type = RegionDef.class) })
	public List<RegionDef> getRegions()
	{
		return regions;
	}

	public void setRegions(List<RegionDef> regions)
	{
		this.regions = regions;
	}

	/**
	 * 加载队列配置
	 * @return
	 */
	public static  UsageConfig get() {
		InputStream in = UsageConfig.class.getResourceAsStream("/kd/bos/mq/mqqueueconfig.xml");
		String xml = null;
		try {
			xml = StringUtils.fromInputStream(in, "UTF-8");
		} catch (IOException e) {
			log.error("Can't load /kd/bos/mq/mqqueueconfig.xml", e);
			// An unreadable base file terminates the JVM instead of returning partial config.
			System.exit(-1);
		}
		if (xml==null) {
			return null;
		}	
		
	    UsageConfig base  =  parse(xml);
	    // Failures while merging extra files are only logged; the base config is still returned.
	    try {
	    		loadConifgFiles(base);
	    }catch(Exception e) {
	    		log.error("load mqConfigFiles.confg error",e);
	   }
		return base;
	}

	private static void loadConifgFiles(UsageConfig base) throws Exception {
		InputStream in = null;
		String xml = null;
		try {
			// Loads and initializes this class if it is on the classpath; any Throwable, its
			// absence included, is ignored.
			Class.forName("kd.bos.login.service.DispatchServiceHelper");
		} catch (Throwable e) {

		}

		Set<String> appIds = getAppIds();
		// getAppIds passes on whatever the reflective call yields without a null check.
		if (appIds!=null) {
				for (String appid : appIds) {
					in = UsageConfig.class.getResourceAsStream("/" + appid + "/mqbizconfig.xml");
					// Each app is probed at /<appid>/mqbizconfig.xml; apps without that resource
					// are skipped.
					if (in == null)
						continue;
					try {
						xml = StringUtils.fromInputStream(in, "UTF-8");
						UsageConfig biz = parse(xml);
						if (biz.regions != null && biz.regions.size() > 0) {
							biz.regions.forEach(r -> base.mergeRegion(r));
						}

					} catch (Exception e) {
						log.error(e);
					}
				}
		}
		
		String configActionFiles =System.getProperty(ConfigKeys.MQ_CONFIGFILES_KEY);
		// The property value is read line by line; a line ending in .xml is a dotted resource
		// name, e.g. kd.bos.demo.mq.xml becomes /kd/bos/demo/mq.xml.
		if(configActionFiles!=null&&configActionFiles.trim().length()>0) {
			ByteArrayInputStream is =  new ByteArrayInputStream(configActionFiles.getBytes());
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String mqConfigFile = null;
			while((mqConfigFile=br.readLine())!=null) {
				if (mqConfigFile.trim().endsWith(".xml")) {
					mqConfigFile = mqConfigFile.trim().substring(0,mqConfigFile.trim().length()-4).replaceAll("\\.", "/") + ".xml";
					if(!mqConfigFile.startsWith("/")) {
						mqConfigFile="/"+mqConfigFile;
					}
					in = UsageConfig.class.getResourceAsStream(mqConfigFile);
					if (in == null)
						continue;
					// Only IOException is caught here, so a KDException from parse leaves
					// loadConifgFiles, skips the remaining lines and is logged by get().
					try {
						xml = StringUtils.fromInputStream(in, "UTF-8");
						UsageConfig biz = parse(xml);
						if (biz.regions != null && biz.regions.size() > 0) {
							biz.regions.forEach(r -> base.mergeRegion(r));
						}
						
					} catch (IOException e) {
						log.error("Can't load file :" + mqConfigFile, e);
					}
					
				}else {
					// Any other line, a blank one included, is logged and skipped.
					log.error("mq config error ,which not end with .xml:\u3000" +mqConfigFile);
				}
			}
		}
	}


	private static Set<String> getAppIds() {
		Set<String> idSet = new HashSet<>();
		Class<?> testClass;
		try {
			testClass = Class.forName("kd.bos.service.lookup.ServiceLookup");
			Method m = testClass.getMethod("getSystemAppIds");
			// Invoked with a null receiver, so getSystemAppIds must be static; on any failure the
			// empty set created above is returned.
			idSet = (Set<String>) m.invoke(null);
		} catch (Exception  e) {
			log.warn("getSystemAppIds exception ", e);
		}
		return idSet;
	}

	private void mergeRegion(RegionDef regionDef) {
		if (regionDef == null || regionDef.getQueues() == null)
			return;
		boolean existRegion = false;
		// Regions are matched by name; an unmatched region is appended whole.
		for (RegionDef region : this.regions) {
			if (region.getName().equals(regionDef.getName())) {
				existRegion = true;
				List<QueueDef> queuesLs = region.getQueues();
				Map<String, QueueDef> queuesMap = new HashMap<>();
				queuesLs.forEach(v -> queuesMap.put(v.getName(), v));
				regionDef.getQueues().forEach(v -> {
					if (queuesMap.containsKey(v.getName())) {
						// A duplicate queue name is kept as is unless the system property
						// mq.congig.canreplacestandard.enable is true; then the old queue is
						// removed and the new one appended at the end.
						if(Boolean.getBoolean("mq.congig.canreplacestandard.enable")){
							queuesLs.remove(queuesMap.get(v.getName()));
							queuesLs.add(v);
						}
					} else {
						queuesLs.add(v);
					}
				});
				break;
			}
		}
		if (!existRegion) {
			this.regions.add(regionDef);
		}
	}



	private static UsageConfig parse(String xml) {
		return parse(new StringReader(xml));
	}
	
	private static UsageConfig parse(Reader reader) {
		try {
			// A new JAXBContext is built on every parse; any Throwable, malformed XML included,
			// becomes a KDException with mqServerConfiguration.
			JAXBContext jaxbContext = JAXBContext.newInstance(UsageConfig.class);
			Unmarshaller un = jaxbContext.createUnmarshaller();
			return (UsageConfig) un.unmarshal(reader);
		}
		catch (Throwable t) {
			throw new KDException(BosErrorCode.mqServerConfiguration, "mq usage config parse error", t);
		}
	}

	public static void main(String[] args) throws Exception {
		InputStream in = UsageConfig.class.getResourceAsStream("/mqusage.xml");
		UsageConfig config = parse(new InputStreamReader(in));
		config.toString();
		in.close();
	}

}
