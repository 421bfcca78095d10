/*
 * Describes one JOIN clause built from a query. The entity item and join type are fixed at
 * construction, and the table, aliases, key fields, extra AND text and filter are set afterwards.
 * toJoinSql renders with aliases mapped through the context and turns the filter into
 * parameterized SQL, storing its parameters. toString renders the raw aliases with the filter's
 * text inline. getJoinParameters reflects only the most recent toJoinSql that rendered a filter.
 */
package kd.bos.orm.query.multi;

import kd.bos.orm.ORMHint;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;

/**********************
* 功能描述： 从oql语句转换为以后一串的Join语句集合
*
*/

public class JoinTableInfo{ //join 语句相关信息
    
	private EntityItem entityItem;
	private String table;
	private String tableAlias;
	private String field;
	private ORMHint.JoinHint join;
	private JoinTableTypeEnum joinTableType;
	private String joinTableAlias;
	private String joinField;
	
	private String andExpress;
	private QFilter joinFilter;
	private Object[] joinParameters;
	
	/**
	 * Shallow copy: the filter and parameter array are shared with the original.
	 */
	public JoinTableInfo copy() {
		JoinTableInfo copy= new JoinTableInfo(this.entityItem,this.joinTableType);
		copy.table=table;
		copy.tableAlias=tableAlias;
		copy.field=field;
		copy.join=join;
		copy.joinTableAlias=joinTableAlias;
		copy.joinField=this.joinField;
		copy.andExpress=this.andExpress;
		copy.joinFilter=this.joinFilter;
		copy.joinParameters=this.joinParameters;
		return copy;
	}
	
	public JoinTableInfo(EntityItem entityItem,JoinTableTypeEnum joinTableType) {
		this.entityItem=entityItem;
		this.joinTableType=joinTableType;
	}

	public String toJoinSql(QContext ctx) {
		return toJoinString(ctx.getSimpleEntityAlias(tableAlias),
				ctx.getSimpleEntityAlias(joinTableAlias), ctx);
	}
	
	private String toJoinString(String tableAlias, String joinTableAlias, QContext ctx) {
		StringBuilder sb=new StringBuilder();
		// The leading line break places each join on its own line of the generated SQL.
		sb.append("\r\n");
		sb.append(join.getJoin());sb.append(" ");
		sb.append(table); sb.append(" "); sb.append(tableAlias);
		// For example, table t_b with alias B, field fid, join alias A and join field fentryid
		// give "t_b B ON B.fid=A.fentryid".
		sb.append(" ON "); sb.append(tableAlias+"."+field+"="+joinTableAlias+"."+joinField);
		if(andExpress!=null){
			sb.append(" AND "+andExpress);
		}
		
		if (joinFilter != null){
			// With a context, the filter becomes placeholder SQL and its parameters replace
			// joinParameters. Without one, as from toString, the filter text is inlined and the
			// parameters are left unchanged.
			if (ctx != null){
				QParameter qp=joinFilter.toQParameter(ctx);
				sb.append(" AND "+ qp.getSql());
				joinParameters=qp.getParameters();
			}
			else
				sb.append(" AND "+ joinFilter.toString());
		}
		
		return sb.toString();
	}

	@Override
	public String toString() {
		return this.toJoinString(tableAlias, joinTableAlias, null);
	}

	public JoinTableTypeEnum getJoinTableType() {
		return joinTableType;
	}

	public EntityItem getEntityItem() {
		return entityItem;
	}

	public ORMHint.JoinHint getJoin() {
		return join;
	}

	public void setJoin(ORMHint.JoinHint join) {
		this.join = join;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public void setTableAlias(String tableAlias) {
		this.tableAlias = tableAlias;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getJoinTableAlias() {
		return joinTableAlias;
	}

	public void setJoinTableAlias(String joinTableAlias) {
		this.joinTableAlias = joinTableAlias;
	}

	public String getJoinField() {
		return joinField;
	}

	public void setJoinField(String joinField) {
		this.joinField = joinField;
	}

	public String getAndExpress() {
		return andExpress;
	}

	public void setAndExpress(String andExpress) {
		this.andExpress = andExpress;
	}

	public QFilter getJoinFilters(){
		return joinFilter;
	}

	public void setJoinFilter(QFilter joinFilter) {
		this.joinFilter = joinFilter;
	}

	/**
	 * Stays null until toJoinSql has rendered a non-null filter.
	 */
	public Object[] getJoinParameters(){
		return joinParameters;
	}
}
