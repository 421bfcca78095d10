/*
 * HTTP endpoint driving thread CPU sampling through its action parameter. start launches the
 * static PerfCollectorService for the given seconds, plus a consumer thread that moves snapshots
 * from the shared CpuAccumulator into accumulatorRecord. refresh pages through that record by
 * dindex and limit, stop halts both and clears the record, and any other action returns every
 * snapshot while the service runs. Replies are JSON, with code "0" for data or acknowledgement and
 * "1" when no page or no running service is available.
 */
package kd.bos.monitor.threadcpu.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.LockSupport;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.threadcpu.CpuAccumulator;
import kd.bos.monitor.threadcpu.PerfCollectorService;
import kd.bos.monitor.threadcpu.ThreadCpuInfo;
import kd.bos.monitor.threadcpu.ThreadCpuInfoArray;
import kd.bos.monitor.threadcpu.javatop.JtdaCore;
import kd.bos.util.UriQuery;
import kd.bos.monitor.util.UrlUtils;

public class ThreadCpuSnapHandler extends AbstractHttpHandler {

	private List<ThreadCpuInfoArray> leftsnaps = new ArrayList<ThreadCpuInfoArray>(); 
	private volatile boolean collecting=false;
	/**
	 * Static, so all handler instances share one accumulator and service, while collecting, the
	 * semaphore and accumulatorRecord belong to each instance.
	 */
	private static CpuAccumulator cpuAccumulator = new CpuAccumulator();
	private static PerfCollectorService service = new PerfCollectorService(cpuAccumulator);

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		UrlUtils.getContext(exchange);
		Map<String,String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());
		System.out.println("PerfCollectorService.instance().isStarted() "+service.isStarted());
		
		
		String action = params.get("action");
		if("start".equals(action)) {
			String time = params.get("time");
			startCollect(Integer.parseInt(time));
			JSONObject json = new JSONObject();
			json.put("code", "0");
			writeJson(json.toJSONString(), exchange);
		}else if("refresh".equals(action)){
			// Page cut from a copy, ending at the copy's size: dindex 10, limit 20 with 25
			// snapshots gives items 10 to 24.
			if(collecting){
				List<ThreadCpuInfoArray> snaps=new ArrayList<ThreadCpuInfoArray>(accumulatorRecord);
				
				String dindex = params.get("dindex");
				
				String limit=params.get("limit");
				
				System.out.println("request index "+dindex+" and snap size "+snaps.size());
				int index=Integer.parseInt(dindex);
				List<ThreadCpuInfoArray> copysnaps=new ArrayList<ThreadCpuInfoArray>();
				
				int end=(index+Integer.parseInt(limit))>snaps.size()?snaps.size():(index+Integer.parseInt(limit));
				for(int i=index;i<end;i++){
					copysnaps.add(snaps.get(i));
				}
			 	
				String str = outThreadCpuInfoJson(copysnaps);
				
				writeJson(str, exchange);
			}else{
				List<ThreadCpuInfoArray> snaps=new ArrayList<ThreadCpuInfoArray>(accumulatorRecord);
				
				String dindex = params.get("dindex");
				
				String limit=params.get("limit");
				
				System.out.println("request index "+dindex+" and snap size "+snaps.size());
				int index=Integer.parseInt(dindex);
				// When not collecting, a page is sent only if snapshots remain past it, e.g.
				// dindex 0 and limit 20 need at least 21; otherwise code "1" is sent.
				if((index+Integer.parseInt(limit))<snaps.size()){
					leftsnaps.clear();
					leftsnaps.addAll(snaps);
				List<ThreadCpuInfoArray> copysnaps=new ArrayList<ThreadCpuInfoArray>();
				int end=(index+Integer.parseInt(limit))>snaps.size()?snaps.size():(index+Integer.parseInt(limit));
				for(int i=index;i<end;i++){
					copysnaps.add(snaps.get(i));
				}
				
				String str = outThreadCpuInfoJson(copysnaps);
				
				writeJson(str, exchange);
				}else{
					JSONObject json = new JSONObject();
					json.put("code", "1");
					writeJson(json.toJSONString(), exchange);
				}
				
			}
		}else if("stop".equals(action)){
			stopCollect();
			JSONObject json = new JSONObject();
			json.put("code", "0");
			writeJson(json.toJSONString(), exchange);
		}else{
			// Copied first so the JSON is built from a fixed list.
			if(service.isStarted()){
				List<ThreadCpuInfoArray> snaps=accumulatorRecord;
			 
				List<ThreadCpuInfoArray> copysnaps=new ArrayList<ThreadCpuInfoArray>();
				copysnaps.addAll(snaps);
				String str = outThreadCpuInfoJson(copysnaps);
				writeJson(str, exchange);
			}else{
				JSONObject json = new JSONObject();
				json.put("code", "1");
				writeJson(json.toJSONString(), exchange);
			}
			
		}
	}
	Semaphore semaphore=new Semaphore(1);
	 
	/**
	 * The semaphore lets only one request run this block at a time; another caller gets false at
	 * once. The service ignores a start while running, but each call here still launches a new
	 * consumer thread.
	 */
	public boolean startCollect(int runtime) {
		if(semaphore.tryAcquire()){
			try{
				service.start(runtime);
				collecting=true;
				new CpuAccumulatorConsumer().start();
			} finally{
				semaphore.release();
			}
			return true;
		} 
		return false;
	}
 
	/**
	 * Clearing collecting ends the consumer loop, which then drains the accumulator and clears the
	 * record again.
	 */
	public void stopCollect() {
		if(collecting){
			service.stop();
			collecting=false;
			accumulatorRecord.clear();
		}
	}
	
	/**
	 * Synchronized wrapper, so the consumer's addAll and request threads' copies do not
	 * interleave.
	 */
	List<ThreadCpuInfoArray> accumulatorRecord=Collections.synchronizedList(new ArrayList<>());
	/**
	 * Cap in seconds (300), after which the consumer stops collection whatever runtime start
	 * received.
	 */
	private static int MAX_COLLECTTIME=5*60;
	class CpuAccumulatorConsumer  extends Thread  {
		@Override
		public void run() {
			long starttime=System.currentTimeMillis();
			while(collecting) {
				accumulatorRecord.addAll(cpuAccumulator.drain());
				// Waits about a microsecond, so drain is polled almost continuously.
				LockSupport.parkNanos(1000);
				if(System.currentTimeMillis()-starttime>=(MAX_COLLECTTIME*1000)){
					stopCollect();
				}
			}
			
			cpuAccumulator.drain();
			accumulatorRecord.clear();
		
		}
	} 

	static SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Builds {"code":"0","data":[...]} with one array per snapshot; each element has thread name,
	 * id, cpu, mem and the snapshot time as epoch milliseconds parsed back from its text.
	 */
	private String outThreadCpuInfoJson(List<ThreadCpuInfoArray> snaps) {

		JSONObject json = new JSONObject();
		json.put("code", "0");
		
		JSONArray array = new JSONArray(); 
		for (ThreadCpuInfoArray snap : snaps) {
			List<ThreadCpuInfo> infos = snap.getData();
			String timestamp = snap.getTime();

			Date time = null;
			try {
				time = format.parse(timestamp);
			} catch (Exception e) {

			}
			JSONArray onearray = new JSONArray();
		 
			for (ThreadCpuInfo info : infos) {
				JSONObject jo=new JSONObject();
				jo.put("threadName", info.getName());
				
				jo.put("threadId", info.getId());
			 
				jo.put("cpu", info.getCpu());
			 
				jo.put("mem", info.getMem());
			 
				jo.put("timestamp", time.getTime());
				

				StringBuilder onesn = new StringBuilder();
		 
				onearray.add(jo);

			}
		 
			array.add(onearray);
		}
		json.put("data", array);
		return json.toJSONString();
	}
	
	/**
	 * Formats each stack line as HTML, indented with non-breaking spaces, prefixed by "at" and
	 * ended by <br>.
	 */
	private String outThreadStackTrace(JtdaCore.StackTrace t){
		StringBuilder html=new StringBuilder();
		for(String stack:t.stack){
			html.append("&nbsp;&nbsp;&nbsp;&nbsp;at  &nbsp;"+stack+"<br>");
		}
		return html.toString();
	}

}
