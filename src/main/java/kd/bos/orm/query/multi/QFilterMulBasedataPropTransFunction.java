/*
 * Passes every filter through unchanged: apply returns its argument as is, and the constructor
 * only keeps the root object name and context.
 */
package kd.bos.orm.query.multi;

import java.sql.ResultSet;
import java.util.List;
import java.util.function.Function;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;

@Deprecated
public class QFilterMulBasedataPropTransFunction implements Function<QFilter, QFilter>
{
	
	private String rootObjName;
	private QContext ctx;
	private ORM orm;
	
	public QFilterMulBasedataPropTransFunction(String rootObjName, QContext ctx){
		this.ctx = ctx;
		this.rootObjName  = rootObjName;
	}

	@Override
	public QFilter apply(QFilter filter) {
		return filter;
	}

	/**
	 * Adds the first column of each remaining row to ids as a long, then returns null.
	 */
	private static Object collectIds1(List ids, ResultSet rs) throws Exception {
		while(rs.next()){
			ids.add(rs.getLong(1));
		}
		return null;
	}

	private static Object collectIds0(List ids, ResultSet rs) throws Exception {
		while(rs.next()){
			ids.add(rs.getLong(1));
		}
		return null;
	}
	
}
