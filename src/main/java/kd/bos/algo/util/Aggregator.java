/*
 * Base type for named aggregate functions, plus a static registry that maps lower-cased names to
 * one shared instance each. Callers fold element values into an accumulator with appendValue,
 * merge partial accumulators with appendAggregator, and read the final result with getValue. The
 * accumulator travels through these calls only as an argument and a return value. The class's
 * static block fills the registry with the built-ins on first use.
 */
package kd.bos.algo.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

import kd.bos.algo.AlgoException;

/** 类似sum, min, max, count, avg等的聚集函数
 * 
 * 对元素值进行累计，构建一个聚集值
 * 比如列[2,3,5]上求sum，就得到一个聚集值（10）
 * 聚集值之间还可以再次合并（appendAggregator）
 *
 */

public abstract class Aggregator implements Serializable {
	public static final long serialVersionUID = 4576365898477547547L;
	
	public static final String SUM = "sum";
	public static final String MAX = "max";
	public static final String MIN = "min";
	public static final String AVG = "avg";
	public static final String COUNT = "count";
	public static final String FIRST = "first";
	public static final String LAST = "last";
	public static final String SUMIF = "sumif";
	public static final String MAXIF = "maxif";
	public static final String MINIF = "minif";
	public static final String AVGIF = "avgif";
	public static final String COUNTIF = "countif";
	public static final String MAXP = "maxP";
	public static final String MINP = "minP";
	
	
	/**
	 * Hook for writing and reading accumulator values in a custom binary form; each direction also
	 * receives an int type argument.
	 */
	public interface ValueSerializable {
		void serialize(Object value, int type, DataOutput output) throws IOException;
		
		Object deserialize(int type, DataInput input) throws IOException, ClassNotFoundException;
	}
	
	
	public final String name;
	/**
	 * Keyed by lower-cased name; registering a second aggregator under the same name replaces the
	 * earlier one.
	 */
	private static final HashMap<String, Aggregator> aggregators = new HashMap<>();
	
	
	public static void registerAggregator(Aggregator x) {
		aggregators.put(x.name.toLowerCase(), x);
	}
	
	// 按名称（不区分大小写）查找聚集函数，找不到时抛出异常
	public static Aggregator getAggregator(String name) throws AlgoException {
		// Lookup lower-cases as well, so "MAXP", "maxP" and "maxp" all find the same entry.
		Aggregator x = aggregators.get(name.toLowerCase());
		if (x == null)
			throw new AlgoException("Aggregator '" + name + "' not found.");
		else
			return x;
	}
	
	public Aggregator(String _name) {
		this.name = _name;
	}

	/**
	 * 根据当前累计值 + elementValue
	 * @param sumValue	当前累计值
	 * @param elementValue	源值
	 * @return 新的累计值
	 * @exception AlgoException
	 */
	public abstract Object appendValue(Object sumValue, Object elementValue) throws AlgoException;

	/**
	 * 把addedValue合并入累计值sumValue
	 * @param sumValue	当前累计值
	 * @param  addedValue 要合并入的累计值
	 * @return 新的累计值
	 * @exception AlgoException
	 */
	public abstract Object appendAggregator(Object sumValue, Object addedValue) throws AlgoException;
	
	/**
	 * 返回聚集值对应的输出值
	 * @param sumValue
	 * @return getValue后的输出值
	 */
	public abstract Object getValue(Object sumValue) throws AlgoException;
	
	/** 聚集值是否为复合结构
	 *  比如AvgValue，实际上是{sum, count}的结构对象，需要经过getValue才得到结果
	 */
	public abstract boolean valueIsCompounded();
	
	
	/** 返回自定义的value的序列化方式。
	 */
	public ValueSerializable getSerialize() {
		// The default is null, meaning the aggregator supplies no custom serializer.
		return null;
	}
	
	
	static {
		// This runs after the registry map field is initialized, because static initializers
		// execute in textual order. The static block in Aggregators also registers, and the repeat
		// simply overwrites the same keys.
		Aggregators.register();
	}
	
}
