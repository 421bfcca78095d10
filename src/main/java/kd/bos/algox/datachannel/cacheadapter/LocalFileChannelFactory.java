/*
 * Channel factory of type "algox.localfile" that writes cached data sets with the "local" storage
 * type and reads them through the plain cache input.
 */
package kd.bos.algox.datachannel.cacheadapter;

import java.util.UUID;

import kd.bos.algox.datachannel.AbstractChannelFactory;
import kd.bos.algox.datachannel.ChannelDataSetOutput;
import kd.bos.algox.datachannel.ChannelInput;
import kd.bos.algox.datachannel.ChannelRowOutput;

public class LocalFileChannelFactory extends AbstractChannelFactory {
	
	public LocalFileChannelFactory() {
		super("algox.localfile");
	}
	
	public ChannelInput openChannelInput(String channelId) {
		return new CacheAdapaterInput(channelId);
	}

	@Override
	public ChannelDataSetOutput createChannelDataSetOutput(String channelId) {
		// Sets the "local" storage type, which CacheAdapterOutput puts on the cache hint.
		return new CacheAdapterOutput(channelId,"local");
	}

	@Override
	public ChannelRowOutput createChannelRowOutput(String channelId) {
		return new CacheAdapterOutput(channelId,"local");
	}

	@Override
	public String createChannelId() {
		// Builds the id the same way the base class does: the type, a colon, and a UUID with its
		// dashes removed.
		return type + ":" + UUID.randomUUID().toString().replace("-", "");
	}
}
