/*
 * Declares one conversion, toExpress, yielding a PropertySegExpress.
 */
package kd.bos.orm.query.oql.g.expr;

import kd.bos.orm.query.multi.PropertySegExpress;

/**
 * G实体转换到OQL描述
 */
public interface OQLable {
	PropertySegExpress toExpress();
}
