/*
 * Marks its source for hash partitioning on the named columns, stored as positions, and keeps the
 * source layout.
 */
package kd.bos.algox.core;

import com.google.common.base.Preconditions;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;

public class PartitionByHashDataSetX extends AbstractDataSetX { 
	
	private int[] fieldIndexs;
	
	public PartitionByHashDataSetX(JobContext context, DataSetX source, String[] fields) {
		super(context, source);
		// Unlike distinct, null fields are rejected here with a NullPointerException carrying this
		// message.
		Preconditions.checkNotNull(fields, "PartitionByHash fields can't be null.");
		init(fields);
	}
	
	/**
	 * Positions are resolved at construction, so the source layout must be available then.
	 */
	private void init(String[] fields){
		
		fieldIndexs = new int[fields.length];
        
        for (int i = 0; i < fields.length; i++) {
        	fieldIndexs[i] = getSource().getRowMeta().getFieldIndex(fields[i]);
        }
	}
	
	public int[] getFieldIndexs(){
		return fieldIndexs;
	}

	@Override
	protected RowMeta createRowMeta() {	
		// Partitioning moves rows between partitions without changing their columns.
		return getSource().getRowMeta();
	}

}
