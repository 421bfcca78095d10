/*
 * Base for string tests with two string inputs and a boolean result; subclasses supply the
 * operator, visitor call and compiled form.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;

public abstract class StringComparison extends BinaryComparison {

	public StringComparison(Optional<NodeLocation> location, Expr left, Expr right) {
		super(location, left, right, DataType.StringType, DataType.StringType);
	}

	@Override
	public DataType getDataType() {
		return DataType.BooleanType;
	}

}
