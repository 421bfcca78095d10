/*
 * Starts and stops the recycle tasks listed as JSON in the bos.resource.recycle system property.
 * start parses that list and builds one ResourceRecycleImpl per entry from its runableClass,
 * interval_second and taskName values. It keeps each task that started in a static list, and stop
 * shuts all of those down. A failing entry is logged and skipped, so the other entries still
 * start.
 */
package kd.bos.framework.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.util.JSONUtils;
import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ResourceRecycleService implements Service {

	private static Log log = LogFactory.getLog("kd.bos.framework.resource.ResourceRecycleService");
	private boolean started = false;
	private static List<ResourceRecycleImpl> taskList = new ArrayList<>();
	
	@Override
	public String getName() {
		return "ResourceRecycleService";
	}

	@SuppressWarnings("unchecked")
	@Override
	public void start() {
		List<Map<String,String>> ls=getRunableConfig();
		for(Map<String,String> m:ls) {
			String runableClassName=m.get("runableClass");
			String interval=m.get("interval_second");		
			String taskName=m.get("taskName");		
			try {
				// Integer.valueOf throws on a missing or non-numeric interval_second, and the
				// catch below logs that and skips the entry.
				ResourceRecycleImpl impl=new ResourceRecycleImpl(runableClassName,taskName,Integer.valueOf(interval));
				impl.start();
				taskList.add(impl);
			}catch(Exception e) {
				log.error("start recycle task exception,class "+runableClassName,e);
			}
		}
		started = true;
	}

	private List<Map<String,String>> getRunableConfig() {
		List<Map<String,String>> ls=new ArrayList<>();
		String json=System.getProperty("bos.resource.recycle");		
		try {
			@SuppressWarnings("unchecked")
			List<Map<String,String>> l=(List<Map<String,String>>)JSONUtils.cast(json, List.class);
			return l;
		}catch(Exception e) {
			log.error("start recycle task config exception,json: "+json,e);
		}
		return ls;
	}

	@Override
	public void stop() {
		for(ResourceRecycleImpl task:taskList) {
			task.stop();
		}
		started = false;
	}

	@Override
	public boolean isStarted() {
		return started;
	}

}
