/*
 * Writes whole data sets into a channel: call open with the row layout first, then write, then
 * close.
 */
package kd.bos.algox.datachannel;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

public interface ChannelDataSetOutput {
	
	String getId();

	void open(RowMeta rowMeta);
	
	void close();

	void write(DataSet dataSet);
}
