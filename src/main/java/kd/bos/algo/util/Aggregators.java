/*
 * Registers the fourteen built-in aggregators into the registry held by Aggregator, each under its
 * own name.
 */
package kd.bos.algo.util;

/**
 * 注册内置的聚集函数
 *
 */
public class Aggregators {

	/**
	 * Each call creates fresh instances; calling it again just replaces the same keys.
	 */
	public static void register() {
		Aggregator.registerAggregator(new Aggregator_Sum());
		Aggregator.registerAggregator(new Aggregator_Max());
		Aggregator.registerAggregator(new Aggregator_Min());
		
		Aggregator.registerAggregator(new Aggregator_Avg());
		Aggregator.registerAggregator(new Aggregator_Count());
		Aggregator.registerAggregator(new Aggregator_First());
		Aggregator.registerAggregator(new Aggregator_Last());
		
		Aggregator.registerAggregator(new Aggregator_MaxP());
		Aggregator.registerAggregator(new Aggregator_MinP());
		
		Aggregator.registerAggregator(new Aggregator_SumIf());
		Aggregator.registerAggregator(new Aggregator_MaxIf());
		Aggregator.registerAggregator(new Aggregator_MinIf());
		Aggregator.registerAggregator(new Aggregator_AvgIf());
		Aggregator.registerAggregator(new Aggregator_CountIf());
	}
	
	static{
		// Loading this class registers the built-ins by itself.
		register();
	}

}
