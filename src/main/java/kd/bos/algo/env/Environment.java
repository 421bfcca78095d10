/*
 * Abstract base for an algo execution environment: constructing one registers it in the calling
 * thread's ThreadContext under its config key. Subclasses track their data sets and hash tables
 * and release them in close, and listeners added here are notified when fireClosed runs.
 */
package kd.bos.algo.env;

import java.io.Closeable;
import java.util.ArrayList;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoConfig;
import kd.bos.algo.DataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.dataset.AbstractDataSet;

public abstract class Environment extends Algo implements Closeable {
	
	private AlgoConfig config;
	
	public Environment(AlgoConfig config) {
		this.config = config;
		ThreadContext.addEnvironment(this);
	}
	
	public AlgoConfig getConfig() {
		return config;
	}
	
	public abstract HashTable toHashTable(AbstractDataSet dataSet, String name);
	
	public abstract void registerDataSet(DataSet dataSet);
	public abstract void unregisterDataSet(DataSet dataSet);
	
	@Override
	public abstract void close();
	
	private ArrayList<Listener> listeners = new ArrayList<>();
	
	public void addListener(Listener l) {
		listeners.add(l);
	}
	
	/**
	 * Calls listeners in the order they were added; JvmEnvironment calls this near the end of its
	 * release.
	 */
	public void fireClosed() {
		for (Listener l : listeners) {
			l.closed();
		}
	}
	
	public static interface Listener {

		void closed();
		
	}

}
