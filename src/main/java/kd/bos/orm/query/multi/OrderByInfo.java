/*
 * Holds one ORDER BY item: the full name of the object whose property is sorted, a segment
 * expression over its properties, and an optional direction. getOrderByList gives a non-blank
 * string to OrderBys to build the list. toOrderByString takes the root object name from the full
 * name and lets the expression resolve each property segment under it.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QContext;
import kd.bos.orm.query.oql.g.expr.OrderBys;

public class OrderByInfo {
	//order by为字段的实体的全名
	private String fullObjectName;
	private String ordering;
	//order by数据表已知的物理字段及其表达式，如 a.f1 + b.2 * mod(c.f2, 100)
	private PropertySegExpress propertySegExpress;
	
	
	static List<OrderByInfo> getOrderByList(String orderBys, String rootObjName){
		if(orderBys == null || orderBys.trim().length() == 0) {
			return new ArrayList<OrderByInfo>();
		}
		
		OrderBys oes = OrderBys.parseFrom(orderBys);
		
		return oes.createOrderInfos(rootObjName);
	}
	
	
	public OrderByInfo(
			String fullObjectName,
			PropertySegExpress fieldSegExpress,
			String ordering)
	{
		this.fullObjectName = fullObjectName;
		this.propertySegExpress = fieldSegExpress;
		// Trimmed so that an all-blank direction becomes empty, and both render methods then leave
		// it out.
		this.ordering = ordering == null ? null : ordering.trim();
	}
	
	public String getFullObjectName() {
		return fullObjectName;
	}
	public String getOrdering() {
		return ordering;
	}
	public PropertySegExpress getPropertySegExpress() {
		return propertySegExpress;
	}
	
	
	public void replaceWhenOneProperty(PropertyField pf) {
		this.fullObjectName = pf.getFullObjectName();
		this.propertySegExpress.replaceWhenOneProperty(pf);
	}
	
	public String toOrderByString(QContext ctx) {
		StringBuilder sb = new StringBuilder();
		// The root is the text before the first dot, so "bill.entry" gives "bill"; a name with no
		// dot is its own root.
		int dot = this.fullObjectName.indexOf(".");
		String rootObjName;
		if(dot == -1) {
			rootObjName = this.fullObjectName;
		} else {
			rootObjName = this.fullObjectName.substring(0, dot);
		}
		sb.append(this.propertySegExpress.toString(rootObjName, ctx));
		if(this.ordering != null && this.ordering.length() > 0) {
			sb.append(" ").append(this.ordering);
		}
		return sb.toString();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.propertySegExpress.toString());
		if(this.ordering != null && this.ordering.length() > 0) {
			sb.append(" ").append(this.ordering);
		}
		return sb.toString();
	}
}
