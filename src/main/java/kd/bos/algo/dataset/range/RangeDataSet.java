/*
 * Passes on a window of its input: it skips the first start rows, then yields at most length rows.
 * The row layout is the input's unchanged.
 */
package kd.bos.algo.dataset.range;

import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;

public class RangeDataSet extends AbstractDataSet{
	private int start;
	private int length;

	public RangeDataSet(AbstractDataSet dataSet,int start, int length) {
		this("Range",dataSet,start,length);
	}
	
	protected RangeDataSet(String name,AbstractDataSet dataSet,int start, int length) {
		super(name,dataSet);
		this.start = start;
		if(start<0)start=0;
		this.length = length;
		// A length of zero is allowed, but a negative length is rejected.
		if(length<0)
			throw new AlgoException("Illegal length %d",length);
		
		this.rowMeta = createTargetRowMeta();
	}
	
	@Override
	public InnerRowIterator createIterator() {
		checkClosed();
		// A zero length returns the empty iterator without opening the input.
		if(length == 0) return InnerRowIterator.EMPTY;
		
		AbstractDataSet inner = getInput(0);
		Iterator<Row> iter  = inner.innerIterator();
		
		// The loop consumes up to start rows and simply leaves a shorter input exhausted. For
		// example, start=2 and length=3 over 10 rows yields the third, fourth and fifth rows.
		int index = 0;
		while(index++<start){
			if(iter.hasNext())
				iter.next();
		}
		
		return new InnerRowIterator() {
			int index = 0;
			@Override
			public boolean _hasNext() {
				// Stops once length rows have been returned or the input runs out, whichever comes
				// first.
				return index < length && iter.hasNext();
			}
			
			@Override
			public Row _next() {
				Row result = iter.next();
				index++;
				return result;
			}
			
			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public RowMeta createTargetRowMeta() {
		return getInput(0).getRowMeta();
	}

	@Override
	public void realClose() {
	}
	
	
}
