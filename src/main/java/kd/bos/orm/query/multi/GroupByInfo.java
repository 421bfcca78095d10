/*
 * Holds one group-by term: the dotted object path it belongs to and its property expression.
 * getGroupByList parses a group-by string into these terms, and toGroupByString renders one term
 * as SQL relative to its root object.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QContext;
import kd.bos.orm.query.oql.g.expr.GroupBys;

/*************************
* 功能描述：从alias分组表达式提取成一个过的 GroupByInfo 的集合..
*/

public class GroupByInfo {
	private String fullObjectName;
	private PropertySegExpress propertySegExpress;
	
	static List<GroupByInfo> getGroupByList(String groupBys,String rootObjName){
		// Null or blank input returns a new empty list without parsing.
		if(groupBys==null||groupBys.trim().length()==0) {
			return new ArrayList();
		}
		GroupBys gbs=GroupBys.parseFrom(groupBys);
		return gbs.createGroupByInfos(rootObjName);
	}
	public GroupByInfo(String fullObjectName,PropertySegExpress propertySegExpress) {
		this.fullObjectName=fullObjectName;
		this.propertySegExpress=propertySegExpress;
	}
	
	public String getFullObjectName() {
		return fullObjectName;
	}
	public PropertySegExpress getPropertySegExpress() {
		return propertySegExpress;
	}
	
	public String toGroupByString(QContext ctx){
		StringBuilder sb=new StringBuilder();
		// The root is the text before the first dot, so "bill.entry" gives "bill"; a name with no
		// dot is its own root.
		int dot=fullObjectName.indexOf(".");
		String rootObjName;
		if(dot==-1) {
			rootObjName=fullObjectName;
		}else {
			rootObjName=fullObjectName.substring(0, dot);
		}
		sb.append(propertySegExpress.toString(rootObjName,ctx));
		return sb.toString();
	}
	
	@Override
	public String toString() {
		// Raw expression text, without the context-based rendering toGroupByString applies.
		return propertySegExpress.toString();
	}

}
