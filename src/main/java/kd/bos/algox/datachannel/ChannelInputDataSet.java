/*
 * Wraps a channel reader as a data set, so channel rows can be used wherever a DataSet is
 * expected. The row layout comes from the reader, and closing the data set closes the reader.
 */
package kd.bos.algox.datachannel;

import java.util.Collections;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.env.Environment;

public class ChannelInputDataSet extends AbstractDataSet{
	
	private ChannelInput input;
	
	public ChannelInputDataSet(Algo algo,ChannelInput input) {
		// The data set has no parent data sets. The Algo passed in is cast to Environment, so it
		// must implement that type as well.
		super("ChannelInput", (Environment)algo, Collections.emptyList());
		this.input = input;
	}

	@Override
	public RowMeta createTargetRowMeta() {
		return input.getRowMeta();
	}

	@Override
	public InnerRowIterator createIterator() {
        checkClosed();
        try {
            return InnerRowIterator.wrapper(input);
        }catch(AlgoException e) {
        	// Rethrows the error with this data set's description added to the message.
        	throw new AlgoException("Can't iterator Dataset %s, because %s", toString(), e.getMessage());
        }
	}
	
    @Override
    public void realClose(){
    	input.close();
    }

}
