/*
 * Concatenates two datasets: every row of the first input, then every row of the second, under a
 * merged row meta built at construction. Both metas need equal field counts and types the first
 * side accepts. Each result field copies the first input's field but takes the second's type when
 * the first is unknown, any or null. When both types are numeric, it takes a computed compatible
 * numeric type. Iteration reuses one NewMetaRow cursor, so each returned row is refilled by the
 * next call.
 */
package kd.bos.algo.dataset.union;

import com.google.common.collect.Lists;

import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.NewMetaRow;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.datatype.NumericType;

public class UnionDataSet extends AbstractDataSet {

    public UnionDataSet(AbstractDataSet dataSet, AbstractDataSet secondDataSet) {
        super("Union", dataSet.getEnvironment(), Lists.newArrayList(dataSet, secondDataSet));
        // The meta is built and checked in the constructor, so incompatible inputs fail before any
        // iteration.
        makeRowMeta();
    }

	private void checkRowMeta(RowMeta rowMeta, RowMeta rowMeta2) {
		if (rowMeta.getFieldCount() != rowMeta2.getFieldCount()) {
            throw new AlgoException("union dataset must have same fields count");
        }

        // 字段类型
        for (int i=0;i<rowMeta.getFieldCount();i++){
            DataType dataType1 = rowMeta.getField(i).getDataType();
            DataType dataType2 = rowMeta2.getField(i).getDataType();
            // acceptsType is asked only of the first input's type, so the check depends on input
            // order.
            if (!dataType1.acceptsType(dataType2)){
                throw new AlgoException(String.format("union dataset must have same field dataType, but %s<>%s for %s union %s",dataType1.getName(),dataType2.getName(),rowMeta.getField(i).getName(),rowMeta2.getField(i).getName()));
            }
        }
	}

	private void makeRowMeta() {
        AbstractDataSet one = getInput(0);
        AbstractDataSet two = getInput(1);
		checkRowMeta(one.getRowMeta(), two.getRowMeta());
        Field[] fields1 = one.getRowMeta().getFields();
		Field[] fields2 = two.getRowMeta().getFields();
		Field[] fields = new Field[fields1.length];
		for (int i = 0; i < fields1.length; i++) {
            fields[i] = fields1[i].copy();
			DataType dataType = fields1[i].getDataType();
			DataType dataType2 = fields2[i].getDataType();
			// An unknown or any type on the first side is replaced by the second side's type. If
			// both sides are unknown or any, no concrete type exists, so construction throws.
			if (dataType == DataType.UnknownType || dataType == AnyType.instance) {
				if (dataType2 == DataType.UnknownType || dataType2 == AnyType.instance) {
                    throw new AlgoException("Union not support both unknowtype of field:" + fields[i].getAlias());
                }
			    fields[i].setDataType(dataType2);
            }
            if (dataType == DataType.NullType) {
                fields[i].setDataType(dataType2);
            }
			// This test uses the first side's original dataType, not any type set above, and
			// overrides the copied type with the compatible type.
			if(dataType instanceof NumericType && dataType2 instanceof NumericType) {
				//both numeric
				dataType=NumericType.computeCompatibleDown((NumericType)dataType, (NumericType)dataType2);
				fields[i].setDataType(dataType);
			}
		}
		rowMeta = new RowMeta(fields);
	}

    @Override
    public RowMeta createTargetRowMeta() {
        return rowMeta;
    }

    @Override
    public InnerRowIterator createIterator() {
        checkClosed();
        AbstractDataSet one = getInput(0);
        AbstractDataSet two = getInput(1);

        // The same cursor object is returned by every _next call, so a row must be read before
        // advancing.
        NewMetaRow cursor = new NewMetaRow(this.getRowMeta());

        return new InnerRowIterator() {
            AbstractDataSet[] datasets=new AbstractDataSet[] {one,two};
            int index=0;
            // The first input's iterator opens when this iterator is created; the second opens
            // only once the first is exhausted.
            Iterator<Row> current = one.innerIterator();
            private boolean eof;

            private boolean moveDataSet() {
                index++;
                if(datasets.length>index) {
                    current = datasets[index].innerIterator();
                    return true;
                }else {
                    // Running out of inputs sets eof and clears current, so every later _hasNext
                    // returns false without touching an iterator.
                    eof=true;
                    current=null;
                    return false;
                }
            }
            @Override
            public boolean _hasNext() {
                if(eof) return false;
                if (current.hasNext()) return true;
                // Empty inputs are skipped. If the first input has no rows, the loop moves to the
                // second and reports whether it has any.
                while(moveDataSet()) {
                    if (current.hasNext()) return true;
                }
                if (current==null) return false;
                return current.hasNext();
            }

            @Override
            public Row _next() {
                // This relies on a preceding _hasNext having moved current to an input that still
                // has rows.
                Row innerRow = current.next();
                cursor.setRow(innerRow);
                return cursor;
            }

            @Override
            public void remove() {

            }
        };
    }

    @Override
    public void realClose() {

    }

}
