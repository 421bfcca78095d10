package kd.bos.monitor.threadcpu;

import kd.bos.monitor.threadcpu.javatop.JtdaCore;

/**
 * A thread in one sample: its native id and name, %CPU and %MEM from top, and its stack.
 */
public class ThreadCpuInfo {

	private long id;
	private String name;
	private float cpu;
	private float mem;
	private JtdaCore.StackTrace info;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getCpu() {
		return cpu;
	}

	public void setCpu(float cpu) {
		this.cpu = cpu;
	}

	public float getMem() {
		return mem;
	}

	public void setMem(float mem) {
		this.mem = mem;
	}

	public JtdaCore.StackTrace getInfo() {
		return info;
	}

	public void setInfo(JtdaCore.StackTrace info) {
		this.info = info;
	}
}
