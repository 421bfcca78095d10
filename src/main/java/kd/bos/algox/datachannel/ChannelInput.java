/*
 * Reads a channel's rows as an iterator and exposes their row layout. Call open before reading and
 * close afterwards.
 */
package kd.bos.algox.datachannel;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public interface ChannelInput extends Iterator<Row>{
	
	String getId();
	
	RowMeta getRowMeta();
	
	boolean hasNext();
	
	Row next();
	
	void open();
	
	void close();
}
