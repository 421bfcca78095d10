/*
 * Keeps registered tables by name and resolves one- or two-part names to tables or columns. Keys
 * are uppercased when the schema ignores case. By default it ignores case and uses a formula
 * function factory. A bare column name is searched across all tables and must match in at most one
 * of them.
 */
package kd.bos.algo.dataset.schema;

import com.google.common.base.Joiner;

import java.util.HashMap;

import kd.bos.algo.AlgoException;
import kd.bos.algo.sql.schema.Column;
import kd.bos.algo.sql.schema.FuncFactory;
import kd.bos.algo.sql.schema.Schema;
import kd.bos.algo.sql.schema.Table;
import kd.bos.algo.sql.tree.func.FormulaFuncFactory;

public class RegisterSchema implements Schema {
	private HashMap<String,Table> relationMap = new HashMap<String,Table>();
	private FuncFactory funcFactory;
	private boolean ignoreCase;
	
	public RegisterSchema() {
		this(new FormulaFuncFactory());
	}
	
	public RegisterSchema(FuncFactory funcFactory) {
		this(funcFactory,true);
	}
	
	public RegisterSchema(FuncFactory funcFactory, boolean ignoreCase) {
		this.funcFactory = funcFactory;
		this.ignoreCase = ignoreCase;
	}
	
	@Override
	public String getName() {
		return "default";
	}
	
	private String makeKey(String key) {
		return ignoreCase ? key.toUpperCase() : key;
	}
	
	/**
	 * A later table whose name normalizes to the same key replaces the earlier one.
	 */
	public void registerRelation(Table relation) {
		relationMap.put(makeKey(relation.getName()), relation);
	}

	public Object lookup(String[] nameParts) {
		return lookup(nameParts, null);
	}
	
	
	/**
	 * Two parts are read as table then column. Zero parts, or more than two, give null.
	 */
	public  Object lookup(String[] nameParts, Class<?> clazz) {
		switch(nameParts.length) {
		case 0 :
			return null;
		case 1:
			return lookup1(makeKey(nameParts[0]), clazz);
		case 2:
			Table rel = relationMap.get(makeKey(nameParts[0]));
            if(rel == null)
            	return null;
            else
            	return rel.lookupColumn(nameParts[1]);
		default:
			return null;
		}
	}
	
	private Object lookup1(String key, Class<?> clazz) {
		// With no class hint, a table name wins over a column of the same name. A Table hint looks
		// only at tables, and any other hint looks only at columns.
		if(clazz == null) {
			Table relation = relationMap.get(key);
			if(relation != null)
				return relation;
			else
				return lookup1Column(key);
		}
		if(Table.class.isAssignableFrom(clazz)) {
			return relationMap.get(key);
		}else {
			return lookup1Column(key);
		}
	}
	
	
	/**
	 * Scans every table. For example, "ID" found in two tables throws Ambiguous key, and found in
	 * none returns null.
	 */
	private Column lookup1Column(String key) {
		Column column = null;
		for(Table rel : relationMap.values()) {
			Column c = rel.lookupColumn(key);
			if(c == null)
				continue;
			if(column != null)
				throw new AlgoException("Ambiguous key:" + key);
			column = c;
		}
		return column;
	}

	@Override
	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	@Override
	public Table getTable(String name) {
		return relationMap.get(makeKey(name));
	}

	@Override
	public Column getColumn(String[] nameParts) {
		switch(nameParts.length) {
		case 0 :
			return null;
		case 1:
			return lookup1Column(makeKey(nameParts[0]));
		default:
			Table rel = relationMap.get(makeKey(nameParts[0]));
			Column column = null;
			if(rel != null)
            	column = rel.lookupColumn(nameParts[1]);
			// If the first part names no table, or that table lacks the column, the parts are
			// joined with dots and tried as one column name. For example, ["a","b"] becomes "a.b".
			if(column == null) {
				column = lookup1Column(Joiner.on(".").join(nameParts));
			}
			return column;
		}
	}

	@Override
	public FuncFactory getFuncFactory() {
		return funcFactory;
	}
	
	
	
	@Override
	public Table[] getTables() {
		return relationMap.values().toArray(new Table[0]);
	}


}
