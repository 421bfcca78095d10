/*
 * Preloads ESStorage clusters when the fulltext.enable system property is exactly "true". By
 * reflection it reads the configuration key held in ConstantKeys.FT_SERVER_LIST and splits that
 * setting on commas, with "base" as the default. It then constructs one ESStorage per region and
 * discards each instance. Any exception is logged and skips the remaining regions.
 */
package kd.bos.framework.preheat;

import java.lang.reflect.Field;

import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

/**
 * ES集群初始化服务。
 *
 */
public class FullTextPreheatService implements Service {

	private static Log log = LogFactory.getLog(FullTextPreheatService.class);

	@Override
	public String getName() {
		return FullTextPreheatService.class.getSimpleName();
	}

	@Override
	public void start() {
		try {
			// 如果是全文服务，启动时需要启动ES客户端 - 反射实现
			if ("true".equals(System.getProperty("fulltext.enable"))) {
				// 从配置中读取集群分组
				Class<?> clazz = Class.forName("kd.bos.fulltext.common.ConstantKeys");
				Field field = clazz.getField("FT_SERVER_LIST");
				// field.get ignores its argument for a static field. A setting of base,log, for
				// example, yields the regions base and log.
				String regionsKey = (String) field.get(clazz);
				String[] regionArr = ConfigurationUtil.getString(regionsKey, "base").split(",");
				// 加载集群配置，只需要调用构造函数即可。
				Class<?> clazzStorage = Class.forName("kd.bos.fulltext.storage.impl.ESStorage");
				for (String region : regionArr) {
					clazzStorage.getConstructor(String.class).newInstance(region);
				}
			}
		} catch (Exception e) {
			log.error("FullText preheat error:" + e.getMessage(), e);
		}
	}

	@Override
	public void stop() {
	}

	@Override
	public boolean isStarted() {
		return true;
	}
}
