/*
 * Applied to each filter, this rewrites join-SQL filters in place and returns the same instance;
 * other filters pass through untouched.
 */
package kd.bos.orm.query.multi;

import java.util.function.Function;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;

/**
 * 将以SQL片段作为join条件的QFilter（QFilter.joinSQL）转换为普通的join条件：SQL片段和参数
 * 成为自定义参数，连接实体路径去掉SQL前缀。
 */
public class QFilterJoinSQLTransFunction implements Function<QFilter, QFilter> {

	@Override
	public QFilter apply(QFilter filter) {
		if (filter.isJoinSQLFilter()) {
			// The property holds the SQL fragment and the value holds its parameter array, so the
			// cast requires that value to be an Object[].
			filter.__setSelfDefinedQParameter(new QParameter(filter.getProperty(), (Object[]) filter.getValue()));
			filter.setJoinEntityPath(filter.getJoinEntityPath());
		}
		return filter;
	}
}
