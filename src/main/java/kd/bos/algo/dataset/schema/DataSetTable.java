/*
 * Exposes a row meta as a SQL table. Each field becomes a column that keeps its position and is
 * keyed by its alias, uppercased when the schema ignores case.
 */
package kd.bos.algo.dataset.schema;

import java.util.LinkedHashMap;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.schema.Column;
import kd.bos.algo.sql.schema.Schema;
import kd.bos.algo.sql.schema.Table;

public class DataSetTable implements Table{
	private RowMeta meta;
	private String name;
	/**
	 * Insertion order keeps getColumns in field order. An alias that repeats after case folding
	 * keeps the first slot but holds the later field's column.
	 */
	private LinkedHashMap<String,CommonColumn> map = new LinkedHashMap<String,CommonColumn>();
    private Schema schema;
	
	public DataSetTable(Schema schema,RowMeta meta,String name) {
		this.meta = meta;
		this.name  = name;
		this.schema  = schema;
		initColumns();
	}
	
	private void initColumns() {
		for(int i=0;i<meta.getFields().length;i++) {
			Field field = meta.getField(i);
			add(field,new CommonColumn(this, field, i));
		}
	}
	
	private String makeKey(String key) {
		return schema.isIgnoreCase() ? key.toUpperCase() : key;
	}
	
	private void add(Field field,CommonColumn dataSetColumn) {
		map.put(makeKey(field.getAlias()),dataSetColumn);
	}
	

	@Override
	public Schema getSchema() {
		return schema;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Column[] getColumns() {
		return map.values().toArray(new Column[0]);
	}

	@Override
	public Column lookupColumn(String name) {
		// The name is normalized the same way, so "Amount" finds "AMOUNT" in a case-insensitive
		// schema.
		return map.get(makeKey(name));
	}




}
