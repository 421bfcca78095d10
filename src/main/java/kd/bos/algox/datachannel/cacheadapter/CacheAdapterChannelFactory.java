/*
 * Channel factory of type "algox.cache" that keeps each channel in a cached data set keyed by the
 * full channel id. One output class handles both whole-data-set writes and row-by-row writes.
 */
package kd.bos.algox.datachannel.cacheadapter;

import kd.bos.algox.datachannel.AbstractChannelFactory;
import kd.bos.algox.datachannel.ChannelDataSetOutput;
import kd.bos.algox.datachannel.ChannelInput;
import kd.bos.algox.datachannel.ChannelRowOutput;

public class CacheAdapterChannelFactory extends AbstractChannelFactory {
	
	public CacheAdapterChannelFactory() {
		super("algox.cache");
	}
	
	public ChannelInput openChannelInput(String channelId) {
		// Reads with the default storage, matching the outputs made below, which set no storage
		// type.
		return new CacheAdapaterInput(channelId);
	}

	@Override
	public ChannelDataSetOutput createChannelDataSetOutput(String channelId) {
		return new CacheAdapterOutput(channelId);
	}

	@Override
	public ChannelRowOutput createChannelRowOutput(String channelId) {
		return new CacheAdapterOutput(channelId);
	}

}
