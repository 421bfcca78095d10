/*
 * Serializable holder for one measure's source field, aggregation function name and output alias,
 * all fixed at construction; the constructor takes them in the order field, func, alias.
 */
package kd.bos.algox.cube.a;

import java.io.Serializable;

import kd.bos.algox.cube.MeasureMeta;

public class AMeasureMeta implements MeasureMeta, Serializable {

	private static final long serialVersionUID = -1657987092122575278L;
	private String field;
	private String func;
	private String alias;

	public AMeasureMeta(String field, String func, String alias) {
		this.field = field;
		this.func = func;
		this.alias = alias;
	}

	@Override
	public String getField() {
		return field;
	}

	@Override
	public String getFunc() {
		return func;
	}

	@Override
	public String getAlias() {
		return alias;
	}
}
