/*
 * Configures Logback from the "log.config" global property and hands out cached logger wrappers.
 * The constructor first maps the caller line, method and message pattern words to custom
 * converters. It then resets the logger context, applies the configuration text and re-applies it
 * whenever the property changes. Loggers are kept in a map by name, so repeated lookups return the
 * same wrapper.
 */
package kd.bos.logging.logback;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.ByteArrayInputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.config.client.ConfigurationFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logging.logback.output.KDLineOfCallerConverter;
import kd.bos.logging.logback.output.KDMessageConverter;
import kd.bos.logging.logback.output.KDMethodOfCallerConverter;
import kd.bos.logging.slf4j.Slf4JLoggerImpl;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

import org.slf4j.LoggerFactory;

public class LogbackFactory extends LogFactory {

	private static String CONFIG_KEY = "log.config";

	public LogbackFactory() {
		initPattern();
		
		initConfig();
		initListener();
	}

	private void initConfig() {
        String config = ConfigurationFactory.getGlobalConfiguration().getProperty(CONFIG_KEY);
		if (config == null) {
			// A missing property stops construction with an Error instead of falling back to a
			// default setup.
			throw new Error(CONFIG_KEY + " not configured.");
		}

		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		JoranConfigurator jc = new JoranConfigurator();
		jc.setContext(loggerContext);
		// The reset clears the previous setup, so a reload replaces it instead of adding to it; a
		// configuration that fails to parse only prints its stack trace, and its bytes use the
		// platform default charset.
		loggerContext.reset();
		try {
			jc.doConfigure(new ByteArrayInputStream(config.getBytes()));
		} catch (JoranException ex) {
			ex.printStackTrace();
		}
	}

	private void initListener() {
		ConfigurationUtil.observeChange(CONFIG_KEY, new ConfigurationChangeListener() {

			@Override
			public void onChange(Object key, Object newValue) {
				initConfig();
			}
			
		});
	}
	
	private void initPattern() {
		// Registered before initConfig so that the layouts built from the configuration resolve
		// these words to the custom converters.
		PatternLayout.defaultConverterMap.put("L", KDLineOfCallerConverter.class.getName());
        PatternLayout.defaultConverterMap.put("line", KDLineOfCallerConverter.class.getName());
        PatternLayout.defaultConverterMap.put("M", KDMethodOfCallerConverter.class.getName());
        PatternLayout.defaultConverterMap.put("method", KDMethodOfCallerConverter.class.getName());

        PatternLayout.defaultConverterMap.put("m", KDMessageConverter.class.getName());
        PatternLayout.defaultConverterMap.put("message", KDMessageConverter.class.getName());
        PatternLayout.defaultConverterMap.put("msg", KDMessageConverter.class.getName());
	}
	
	private static final ConcurrentMap<String, Slf4JLoggerImpl> logMap = new ConcurrentHashMap<>();

	@Override
	protected Log _getLog(Class<?> clazz) {
		return _getLog(clazz.getName());
	}

	@Override
	protected Log _getLog(String name) {
		// Check, then putIfAbsent: when two threads race on a new name, the one that loses drops
		// its wrapper and returns the wrapper stored first.
		Slf4JLoggerImpl log = logMap.get(name);
		if (log == null) {
			log = new Slf4JLoggerImpl(name);
			Slf4JLoggerImpl oldLog =logMap.putIfAbsent(name, log);
			if(oldLog!=null){
				return oldLog;
			}
		}
		return log;
	}
	
}
