/*
 * Holds a constant value together with its data type. Each typed constructor picks the type from
 * the Java class of its argument, sql() turns the value back into SQL text, and compile() passes
 * the stored value to a ConstantCalc.
 */
package kd.bos.algo.sql.tree;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.ConstantCalc;

public class Literal extends LeafExpr {

	private Object value;
	private DataType dataType;

	/**
	 * General constructor storing value and type as given; among the shown constructors it is the
	 * only way to build a literal of a type without its own overload, such as NullType.
	 */
	public Literal(Optional<NodeLocation> location, Object value, DataType dataType) {
		super(location);
		this.value = value;
		this.dataType = dataType;
	}

	public Literal(Optional<NodeLocation> location, String value) {
		this(location, value, DataType.StringType);
	}

	public Literal(Optional<NodeLocation> location, Integer value) {
		this(location, value, DataType.IntegerType);
	}

	public Literal(Optional<NodeLocation> location, Long value) {
		this(location, value, DataType.LongType);
	}

	public Literal(Optional<NodeLocation> location, Double value) {
		this(location, value, DataType.DoubleType);
	}

	public Literal(Optional<NodeLocation> location, BigDecimal value) {
		this(location, value, DataType.BigDecimalType);
	}

	/**
	 * Float is widened to double and typed DoubleType, so 1.5f is stored as the Double 1.5.
	 */
	public Literal(Optional<NodeLocation> location, Float value) {
		this(location, value.doubleValue(), DataType.DoubleType);
	}

	public Literal(Optional<NodeLocation> location, Boolean value) {
		this(location, value, DataType.BooleanType);
	}

	public Literal(Optional<NodeLocation> location, Date value) {
		this(location, value, DataType.DateType);
	}

	public Literal(Optional<NodeLocation> location, Timestamp value) {
		this(location, value, DataType.TimestampType);
	}

	public Object getValue() {
		return value;
	}

	@Override
	public DataType getDataType() {
		return dataType;
	}

	@Override
	public String sql() {
		// NullType prints NULL whatever the value holds; strings are wrapped in single quotes, so
		// "abc" gives 'abc'; other values use toString, so the Integer 42 gives 42.
		if (DataType.NullType == this.dataType) {
			return "NULL";
		} else if (DataType.StringType == this.dataType) {
			return "'" + this.value + "'";
		} else {
			return this.value.toString();
		}
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitLiteral(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		return new ConstantCalc(value);
	}

}
