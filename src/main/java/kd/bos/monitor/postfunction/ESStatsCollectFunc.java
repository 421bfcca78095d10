/*
 * Periodically fetches node statistics from an Elasticsearch endpoint and hands the parsed JSON to
 * an ESStatsProcessor. The processor class is read from configuration and instantiated once in the
 * static initializer, so it needs an accessible no-argument constructor. start() schedules a
 * daemon timer task that rechecks the enable flag on every tick, so collection can be switched on
 * or off without rescheduling.
 */
package kd.bos.monitor.postfunction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

import kd.bos.monitor.postfunction.es.ESStatsProcessor;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.HttpClientUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PostFunction
public class ESStatsCollectFunc implements PostFunc {
	
	private Timer timer = new Timer("ESStats-collector", true);
	
	private static Logger logger = LoggerFactory.getLogger(ESStatsCollectFunc.class);
	
	private static ESStatsProcessor parse = null;
	
	static int interval = 10;
	
	static {
		String parseCls = ConfigurationUtil.getString("monitor.collectes.statsparser", "kd.bos.monitor.postfunction.es.ESStatsV5Processor");
		try {
			Class<?> cls = Class.forName(parseCls);
			parse = (ESStatsProcessor)cls.newInstance();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}		
	}
	
    @Override
    public void start(){
    	// The first run comes after interval seconds and repeats at that period, using the value
    	// of interval at the moment start() is called.
    	timer.schedule(new TimerTask() {
			@Override
		    public void run() {
				boolean enable = ConfigurationUtil.getBoolean("monitor.collectes.enable", false);
				if (enable) {
					String es_url = System.getProperty("monitor.es.url");
			    	String stat_url = es_url + "_nodes/stats?pretty";
			    	try {
			    		String result = HttpClientUtils.get(stat_url);
			    		JSONObject json = JSON.parseObject(result);
			    		parse.parse(json);
			    	}catch(Exception ex) {
			    		logger.error("schedule collect es error,", ex);
			    	}					
				}
			}}, interval*1000, interval*1000);
    }
}
