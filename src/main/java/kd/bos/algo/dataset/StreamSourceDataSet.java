/*
 * Exposes a StreamSource as a dataset with no input datasets. The dataset is named after the
 * source's type, takes its row metadata and rows straight from the source, and closes the source
 * when the dataset itself is closed.
 */
package kd.bos.algo.dataset;

import java.util.Collections;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowMeta;
import kd.bos.algo.env.Environment;
import kd.bos.algo.streamsource.StreamSource;

public class StreamSourceDataSet extends AbstractDataSet {
	private StreamSource streamSource;

	public StreamSourceDataSet(Environment environment, StreamSource streamSource) {
		super(streamSource.getType(), environment, Collections.emptyList());
		this.streamSource = streamSource;
		// The source must be stored before this call, because createTargetRowMeta reads it.
		this.rowMeta = createTargetRowMeta();
	}

	@Override
	public RowMeta createTargetRowMeta() {
		return this.streamSource.getRowMeta();
	}

	@Override
	public InnerRowIterator createIterator() {
		checkClosed();
		try {
			// A failure from the source is rethrown with this dataset's description added, and
			// only the original message is carried over.
			return streamSource.rowIterator();
		} catch (AlgoException e) {
			throw new AlgoException("Can't iterator Dataset %s, because %s", toString(), e.getMessage());
		}

	}

	@Override
	public void realClose() {
		streamSource.close();
	}
}
