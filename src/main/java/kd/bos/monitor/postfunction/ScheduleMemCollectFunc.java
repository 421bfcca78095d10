/*
 * Watches this JVM's heap on a daemon timer and, when usage reaches a configured percentage, runs
 * OSMemInfoCollector against its own process id and logs the top class rows. Each tick first calls
 * fillProperties, which rereads configuration into the static fields that checkTrigger and
 * filterClass then read, so those settings change without a restart. getPid parses and caches the
 * pid once. Collection only runs on Linux and needs JAVA_HOME set in configuration.
 */
package kd.bos.monitor.postfunction;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.util.Timer;
import java.util.TimerTask;

import kd.bos.monitor.objmem.CollectResult;
import kd.bos.monitor.objmem.CollectTask;
import kd.bos.monitor.objmem.Meminfo;
import kd.bos.monitor.objmem.collector.OSMemInfoCollector;
import kd.bos.monitor.threadcpu.OSinfo;
import kd.bos.util.ConfigurationUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PostFunction
public class ScheduleMemCollectFunc implements PostFunc {
	
	private static Logger logger = LoggerFactory.getLogger(ScheduleMemCollectFunc.class);
	
	static int PID = -1;
	
	/**
	 * The runtime name is split at '@', so "4321@node1" gives 4321; any failure caches 0, which is
	 * not negative and is therefore never retried.
	 */
	public static int getPid() {
		if (PID < 0) {
			try {
				RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
				String name = runtime.getName(); // format: "pid@hostname"
				PID = Integer.parseInt(name.substring(0, name.indexOf('@')));
			}catch(Throwable e) {
				PID = 0;
			}
		}
		return PID;
	}

	static boolean enable = false;
	static int interval = 30;
	static int triggerPercent = 60;
	static int topcount = 20;
	static String orderby = "bytes";
	static String classpackage = "";
	
	OSMemInfoCollector collector = null;
	
	public ScheduleMemCollectFunc() {
		collector = new OSMemInfoCollector();
	}
	
	private void fillProperties() {
		interval = ConfigurationUtil.getInteger("monitor.collectmem.interval", 30);
		triggerPercent = ConfigurationUtil.getInteger("monitor.collectmem.triggerPercent", 60);
		topcount = ConfigurationUtil.getInteger("monitor.collectmem.topcount", 20);
		orderby = ConfigurationUtil.getString("monitor.collectmem.orderby", "bytes");
		classpackage = ConfigurationUtil.getString("monitor.collectmem.classpackage", "");
		enable = ConfigurationUtil.getBoolean("monitor.collectmem.enable", true);
	}
	
	private Timer timer = new Timer("JVMsnapshot-collector", true);
	
    @Override
    public void start(){
    	// Delay and period use interval as it stands when start() runs; later reloads change the
    	// field but do not reschedule the timer.
    	timer.schedule(new TimerTask() {
			@Override
		    public void run() {
				try {
					fillProperties();
					if (enable && OSinfo.isLinux() && checkTrigger()) {
						CollectTask task = new CollectTask();
						task.cmdPath = ConfigurationUtil.getString("JAVA_HOME");
						task.clsName = "";
						task.pid = getPid();
						CollectResult result = collector.getMemInfo(task);
						if (result.list != null) {
							StringBuilder databuilder = new StringBuilder();
							int index = 0;
							databuilder.append("JVMsnapshot with top " + topcount + " class").append("\r\n");
							for (Meminfo info : result.list) {
								// topcount limits how many matching rows are written, in the order
								// the collector returned them; the loop still visits every row.
								if (index < topcount && filterClass(info.clsName)) {
									databuilder.append(info.clsName).append("    ")
										.append(info.instances).append("    ")
										.append(info.bytes).append("\r\n");
									index++;
								}
							}
							if (databuilder.length() > 0)
								logger.info(databuilder.toString());
						}
					}  	
				}catch(Exception ex) {
					logger.error("schedule collect meminfo error,", ex);
				}			
			}}, interval*1000, interval*1000);
    }
    
    public static boolean filterClass(String clsName) {
    	// An empty prefix accepts every class; otherwise a plain prefix match is used, so "kd.bos"
    	// accepts "kd.bos.Foo".
    	if ("".equals(classpackage))
    		return true;
    	if (clsName.startsWith(classpackage))
    		return true;
    	return false;
    }
    
    public static boolean checkTrigger() {
    	int kb = 1024;  
    	int sumTotal = 0;
    	int sumFree = 0;
    	int sumUsed = 0;
        // Three samples are taken ten seconds apart, so a check holds the timer thread about
        // thirty seconds; values are summed in whole megabytes.
        for (int i = 0; i < 3; i++) {  
            MemoryMXBean memory = ManagementFactory.getMemoryMXBean();    
            MemoryUsage headMemory = memory.getHeapMemoryUsage();
            long max = headMemory.getMax() / kb / kb;
            long used = headMemory.getUsed() / kb / kb;
            sumUsed += used;
            sumTotal += max;
            try {  
                Thread.currentThread().sleep(10 * 1000);  
            } catch (InterruptedException e) {  
            }  
        }  
        // Integer division of the sums, e.g. used 600, 700 and 800 MB against a 2048 MB max each
        // gives 2100*100/6144 = 34, below the default 60.
        int totalPercent = sumUsed * 100 / sumTotal;
        if (totalPercent >= triggerPercent)
        	return true;
        return false;
    }  
}
