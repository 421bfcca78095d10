/*
 * Repeatedly samples this JVM's own threads, but only when the perf.collector.enable system
 * property is true and the OS is Linux. start launches a Runner thread that joins stack traces
 * with per-thread top figures by thread id, stamps each batch with a sequence id and time, and
 * appends it to the injected Accumulator. The loop ends when its runtime elapses or stop is
 * called. The started flag and the holder's current Runner are shared between caller and runner
 * threads.
 */
package kd.bos.monitor.threadcpu;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.framework.lifecycle.Service;
import kd.bos.monitor.threadcpu.javatop.JtdaCore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerfCollectorService implements Service {
	/**
	 * 是否自动/启动的方法，从系统参数配置中获取
	 */
	private static String PERF_COLLECTOR_ENABLE = "perf.collector.enable";

	private static Logger logger = LoggerFactory
			.getLogger(PerfCollectorService.class);
	
	/**
	 * Read once at class load; Boolean.valueOf is true only for the text "true" in any case, so an
	 * absent or other value leaves collection off.
	 */
	private static boolean enable = false;

	static {
		enable = Boolean
				.valueOf(System.getProperty(PERF_COLLECTOR_ENABLE, "false"));
	}

	private volatile boolean started = false;

	private Accumulator accumulator;

	public PerfCollectorService(Accumulator accumulator) {
		this.accumulator = accumulator;
	}

	
	/**
	 * Volatile slot for the current Runner, so stop and stopwork on other threads see the latest
	 * one.
	 */
	static class TaskHolder {

		private volatile Runnable value;

		public void set(Runnable value) {
			this.value = value;
		}

		public Runnable get() {
			return this.value;
		}
	}

	private TaskHolder holder = new TaskHolder();

	static int PID = -1;

	/**
	 * Lazily takes the part of the runtime name before '@', e.g. "4321@host" gives 4321; any
	 * failure, including a name without '@', stores 0 so parsing is not retried.
	 */
	public static int getPid() {
		if (PID < 0) {
			try {
				RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
				String name = runtime.getName(); // format: "pid@hostname"
				PID = Integer.parseInt(name.substring(0, name.indexOf('@')));
			} catch (Throwable e) {
				PID = 0; // set always
			}
		}
		return PID;
	}

	private List<Collector<?>> collectors = new ArrayList<Collector<?>>();
	/**
	 * Static, so snapshot ids keep rising across Runners and service instances.
	 */
	private static AtomicInteger index = new AtomicInteger(0);


	static SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

	@Override
	public String getName() {
		return "PerfCollectorService";
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	/**
	 * runtime is in seconds; the synchronized check-and-set makes a call while already started
	 * return without a second Runner.
	 */
	public void start(int runtime) {
		if (!enable) {
			return;
		}
		if(!OSinfo.isLinux()){
			logger.warn("PerfCollectorService only support in linux OS.");
			return;
		}
		synchronized (this) {
			if (this.isStarted())
				return;

			this.started = true;
		}
		holder.set(this.new Runner(runtime));

		new Thread(holder.get()).start();

	}

	@Override
	public void start() {
		start(60);

	}

	@Override
	public void stop() {
		// Tells the current Runner to end its loop and clears the started flag.
		Runnable runner = holder.get();
		if (runner instanceof Runner) {
			((Runner) runner).stopwork();
		}
		this.started = false;
	}

	
	class Runner implements Runnable{
		int runtime=60;
		public Runner(int runtime) {
			this.runtime=runtime;
		}
		volatile boolean running = true;
		public void run() {
			logger.info("PerfCollectorService start......");
			String pid = String.valueOf(getPid());
			
			long startcollect=System.currentTimeMillis();
			 
			ThreadStackCollector threadStackCollector=new ThreadStackCollector();
			 
			ThreadCpuCollector threadCpuCollector=new ThreadCpuCollector();
			
			logger.info("collect "+pid+" cpu info");
			while (running) {
				CollectorTask task = new CollectorTask(null,pid);
				long start = System.currentTimeMillis();
				List<JtdaCore.StackTrace> stacks=threadStackCollector.collect(task);
				List<String[]> cpus=threadCpuCollector.collect(task); 
				List<ThreadCpuInfo> threadinfo=new ArrayList<ThreadCpuInfo>();
				for(JtdaCore.StackTrace stack:stacks){
					ThreadCpuInfo threadCpuInfo=new ThreadCpuInfo();
					threadCpuInfo.setId(stack.tid);
					threadCpuInfo.setName(stack.name);
					threadCpuInfo.setInfo(stack);
					threadinfo.add(threadCpuInfo);
				}
				// Each stack row is matched by thread id against top's first column; rows with no
				// match keep ThreadCpuInfo's own defaults for cpu and mem.
				for(ThreadCpuInfo info:threadinfo){
					for(String[] cpu:cpus){
						if(info.getId()==Long.parseLong(cpu[0])){
							info.setCpu(Float.parseFloat(cpu[1]));
							info.setMem(Float.parseFloat(cpu[2]));
						}
					}
				}
				String time;
				synchronized (format) {
					time = format.format(new Date());
				}
				ThreadCpuInfoArray threadCpuInfoArray=new ThreadCpuInfoArray(index.getAndIncrement(), time,threadinfo);
				
				 
				accumulator.append(threadCpuInfoArray);
				
				// Pause is chosen from the sample's duration: under 1000 ms or at least 2000 ms it
				// sleeps 1000 ms, in between it sleeps duration minus 1000, e.g. 1400 ms of work
				// gives a 400 ms sleep.
				long duration = System.currentTimeMillis() - start;
				if (duration >= 1000) {
					if (duration >= 2000) {

						try {
							Thread.currentThread().sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						try {
							Thread.currentThread().sleep(duration - 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {

					try {
						Thread.currentThread().sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
				// Checked only after each sample and pause; runtime 60 ends the loop once 60000 ms
				// have passed since run began.
				if(System.currentTimeMillis()-startcollect>=(runtime*1000)){
					stopwork();
				}
			}

			logger.info("PerfCollectorService end......");
		}
		/**
		 * Clearing running first lets this loop exit even if the Runner was replaced; shared state
		 * is reset only while holder still points at this Runner, so a stale Runner cannot mark a
		 * newer one stopped.
		 */
		public void stopwork(){
			running=false;
			synchronized (PerfCollectorService.this) {
				if (holder.get() != this) {
					return;
				}
				collectors.clear();
				holder.set(null);
				started=false;
			}
		}
	
		
	}
}
