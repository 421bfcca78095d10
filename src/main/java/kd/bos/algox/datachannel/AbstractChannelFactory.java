/*
 * Base for channel factories that tag each channel id with the factory's type, so the type can
 * later be read back from the id.
 */
package kd.bos.algox.datachannel;

import java.util.UUID;

public abstract class AbstractChannelFactory implements ChannelFactory{
	
	protected String type;

	public AbstractChannelFactory(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
	
	@Override
	public String createChannelId() {
		// A type of "algox.cache" gives "algox.cache:" followed by 32 hex digits, because the
		// UUID's dashes are removed.
		return type + ":" + UUID.randomUUID().toString().replace("-", "");
	}

	@Override
	public String getInnerId(String channelId) {
		// Removes the "type:" prefix, so the id must start with this factory's type.
		return channelId.substring(type.length()+1);
	}
}
