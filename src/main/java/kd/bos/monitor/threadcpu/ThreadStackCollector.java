/*
 * Takes a thread dump of the process named by the task's pid through ThreadData and returns its
 * stack traces. Any exception or error is printed and null is returned in place of a list.
 */
package kd.bos.monitor.threadcpu;

import java.util.List;

import kd.bos.monitor.threadcpu.javatop.JtdaCore;
import kd.bos.monitor.threadcpu.javatop.ThreadData;

public class ThreadStackCollector implements Collector<List<JtdaCore.StackTrace>> {

	
	@Override
	public String getName() {
		return "ThreadStackCollector";
	}

	@Override
	public boolean isStarted() {
		return false;
	}

	@Override
	public void start() {

	}

	@Override
	public void stop() {

	}

	@Override
	public List<JtdaCore.StackTrace> collect(CollectorTask task) {
		ThreadData dump = new ThreadData();
		try {
			JtdaCore jtdaCore = dump.collectSamples(task.getPid(), true);
			return jtdaCore.traces;
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

}
