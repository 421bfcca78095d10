/*
 * Adjusts equality filters on encrypted properties: a filter that is not an expression value and
 * uses "=" has its property wrapped in to_char(...) and its value passed through the converter
 * FieldEncrypt gives for that property. The filter object is changed in place and returned, and
 * any other filter comes back untouched.
 */
package kd.bos.orm.query.multi;

import java.util.function.Function;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.QueryMeta;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;

public class QFilterDecryptTransFunction implements Function<QFilter, QFilter>
{
	
	private String rootObjName;
	private QContext ctx;
	
	public QFilterDecryptTransFunction(String rootObjName, QContext ctx){
		this.ctx = ctx;
		this.rootObjName  = rootObjName;
	}

	@Override
	public QFilter apply(QFilter filter) {
		if(!filter.isExpressValue() && filter.getCP().equals("=")){
			String p = filter.getProperty();
			int dot = p.lastIndexOf('.');
			String obj;
            // "entry.name" resolves to object rootObjName + ".entry" and property "name"; a name
            // with no dot belongs to the root object.
            if (dot == -1) {
                obj = rootObjName;
            } else {
                obj = rootObjName + '.' + p.substring(0, dot);
                p = p.substring(dot + 1);
            }
            
            EntityItem ei = ctx.getEntityItem(obj);
            if(ei != null){
            	IDataEntityProperty dp = ei.entityType.getProperties().get(p);
            	if(dp instanceof ISimpleProperty && ((ISimpleProperty)dp).isEncrypt()){
            		filter.__setProperty("to_char(" + filter.getProperty() + ")");
            		QueryMeta.Converter cc = FieldEncrypt.get((ISimpleProperty)dp);
            		Object value = cc.convert(filter.getValue());
            		filter.__setValue(value);
            	}
            }
		}
		
		return filter;
	}

}
