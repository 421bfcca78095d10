/*
 * Creates channel ids and returns the reader or writers for a given id.
 */
package kd.bos.algox.datachannel;

public interface ChannelFactory {

	ChannelInput openChannelInput(String channelId);

	String createChannelId();

	ChannelRowOutput createChannelRowOutput(String channelId);

	ChannelDataSetOutput createChannelDataSetOutput(String channelId);

	String getInnerId(String channelId);

}
