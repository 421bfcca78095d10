/*
 * Routes channel work to a factory chosen by the type prefix of the channel id. New ids come from
 * the cache factory, or from the memory factory when the memory variants are used. The write
 * helpers create or take an id, then open, write and close an output in that order. The read
 * helper opens the input before it wraps the input as a data set.
 */
package kd.bos.algox.datachannel;

import java.util.HashMap;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algox.datachannel.cacheadapter.CacheAdapterChannelFactory;
import kd.bos.algox.datachannel.mem.MemChannelFactory;

/**
 * 
 * @ClassName: DataChannels
 * 
 * @Description: DataChannels 管理所有的channelFactory, 可以通过channelId的类型，确定channelfactory，这要求所有Algox上层应用inputChannel/OutputChannel 通过 DataChannels 创建.
 * 
 */
public class DataChannels {	
	
	/**
	 * Maps each factory type to its factory. Only the cache factory and the memory factory are
	 * registered, so ids of any other type fail the lookup.
	 */
	private static  HashMap<String,ChannelFactory> factors = new HashMap<>();
	
	private static void registerChannelFactory(AbstractChannelFactory factory) {
		factors.put(factory.getType(),factory);
	}
	
	private static AbstractChannelFactory defaultChannelFactory = new CacheAdapterChannelFactory();	
	private static MemChannelFactory memChannelFactory;
	
	static {
		// This block must stay below the field initializers it uses, because static initializers
		// run in the order they appear in the source.
		registerChannelFactory(defaultChannelFactory);
		memChannelFactory = new MemChannelFactory();
		registerChannelFactory(memChannelFactory);
	}
	
	/**
	 * Ids made here always use the cache type; outputs use the factory named by the id's prefix.
	 */
	private static ChannelFactory getChannelFactory() {
		return defaultChannelFactory;
	}
	
	private static ChannelFactory getChannelFactory(String type) {
		// A null type falls back to the cache factory.
		if ( type == null ) {
			return defaultChannelFactory;
		}
		ChannelFactory factory = factors.get(type);
		if (factory == null ) {
			throw new AlgoException("Unknow channel factory type:" + type);
		}
		return factory;
	}
	
	
	public static ChannelFactory getMemChannelFactory() {
		return memChannelFactory;
	}
	
	public static String createMemChannelId() {
		return memChannelFactory.createChannelId();
	}
	
	public static String createChannelId() {
		return getChannelFactory().createChannelId();
	}
	
	public static ChannelDataSetOutput createChannelDataSetOutput(String channelId) {
		// The id's prefix picks the factory, so an id without a colon throws in decodeType.
		return getChannelFactory(TypedIdSerde.decodeType(channelId)).createChannelDataSetOutput(channelId);
	}
	
	public static ChannelRowOutput createChannelRowOutput(String channelId) {
		return getChannelFactory(TypedIdSerde.decodeType(channelId)).createChannelRowOutput(channelId);
	}
	
	public static ChannelInput openChannelInput(String channelId) {
		String type = TypedIdSerde.decodeType(channelId);
		return getChannelFactory(type).openChannelInput(channelId);
	}
	
	public static String writeDataSet(DataSet dataSet) {
		String channelId = createChannelId();
		// The output's open must come before write, and close completes the data. The method
		// returns the id it created.
		ChannelDataSetOutput output = createChannelDataSetOutput(channelId);
		output.open(dataSet.getRowMeta());
		output.write(dataSet);
		output.close();
		return channelId;
	}

	public static String writeDataSetToMem(DataSet dataSet) {
		String channelId = createMemChannelId();
		// Skips the prefix lookup and writes straight through the memory factory.
		ChannelDataSetOutput output = memChannelFactory.createChannelDataSetOutput(channelId);
		output.open(dataSet.getRowMeta());
		output.write(dataSet);
		output.close();
		return channelId;
	}

	public static String writeDataSet(String channelId, DataSet dataSet) {
		ChannelDataSetOutput output = createChannelDataSetOutput(channelId);
		output.open(dataSet.getRowMeta());
		output.write(dataSet);
		output.close();
		return channelId;
	}

	public static DataSet readDataSet(String algoKey,String channelId) {
		ChannelInput input = openChannelInput(channelId);
		// The input is opened here, so the returned data set can be iterated right away. Closing
		// the data set closes the input.
		input.open();
		return new ChannelInputDataSet(Algo.create(algoKey),input);
	}

	public static String toDataSetCacheId(String channelId) {
		String type = TypedIdSerde.decodeType(channelId);
		// For a cache id such as "algox.cache:ab12", this returns "ab12".
		return getChannelFactory(type).getInnerId(channelId);
	}
}
