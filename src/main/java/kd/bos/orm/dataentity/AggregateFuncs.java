/*
 * Parses aggregate expressions such as "sum(field)" into three parallel arrays (function, field
 * and alias) once, in the constructor, and later renders them as a select list. Only sum and count
 * are accepted, in any letter case. Any malformed or unsupported entry makes construction fail
 * with a KDException.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class AggregateFuncs {

	/**
	 * Accepted function names in lower case; the error text also shows them.
	 */
	private static final String[] supportFuncsArr = new String[] {"sum", "count"};

	private static final Set<String> supportFuncs = new HashSet<String>(Arrays.asList(supportFuncsArr));

	/**
	 * The three arrays share indexes: entry i of each describes the i-th input function.
	 */
	private String[] funcs;

	private String[] fields;

	private String[] aliasFields;

	public AggregateFuncs(String... functions) {
		this.analyseFuncs(functions);
	}

	public String[] getFuncs() {
		return this.funcs;
	}

	public String[] getFields() {
		return this.fields;
	}

	public String[] getAliasFields() {
		return this.aliasFields;
	}

	/**
	 * Pairs each field with its alias, e.g. "a.b sum_a_b", joins them with commas and trims the
	 * trailing comma. The HashSet drops repeats such as "sum(x)" given twice, and its iteration
	 * order need not follow input order.
	 */
	public String getSelectFields() {
		Set<String> selectFields = new HashSet<String>();
		for (int i = 0; i < this.fields.length; i++) {
			selectFields.add(this.fields[i] + " " + this.aliasFields[i]);
		}
		StringBuilder selectFieldsBuilder = new StringBuilder();
		for (String field : selectFields) {
			selectFieldsBuilder.append(field + ",");
		}
		return selectFieldsBuilder.substring(0, selectFieldsBuilder.length() - 1);
	}

	private void analyseFuncs(String[] functions) {
		try {
			List<String> fieldList = new ArrayList<String>();
			List<String> funcList = new ArrayList<String>();
			List<String> aliasFieldList = new ArrayList<String>();
			for (String func : functions) {
				// The name before the first "(" is lower-cased, so "SUM(x)" and "sum(x)" both
				// become "sum". With no "(" the substring call throws, and the catch below turns
				// that into the SQL error.
				String funcType = func.substring(0, func.indexOf('(')).toLowerCase();
				if (!supportFuncs.contains(funcType)) {
					throw new KDException("aggregate func not support func=" + func + "the support funcs is "
							+ Arrays.toString(supportFuncsArr));
				}
				// The text between the brackets is kept as is; dots become underscores only in the
				// alias, so "count(t.id)" gives the alias "count_t_id".
				String fieldName = func.substring(func.indexOf('(') + 1, func.indexOf(')'));
				funcList.add(funcType);
				fieldList.add(fieldName);
				aliasFieldList.add(funcType + "_" + fieldName.replaceAll("\\.", "_"));
			}
			this.fields = fieldList.toArray(new String[0]);
			this.funcs = funcList.toArray(new String[0]);
			this.aliasFields = aliasFieldList.toArray(new String[0]);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQL,
					new Object[] {"param funcs error funcs=" + Arrays.toString(functions)});
		}
	}
}
