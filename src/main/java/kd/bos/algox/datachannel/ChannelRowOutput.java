/*
 * Writes a channel one row at a time, between open with the row layout and close.
 */
package kd.bos.algox.datachannel;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public interface ChannelRowOutput {
	
	String getId();

	void open(RowMeta rowMeta);

	void write(Row row);

	void close();

}
