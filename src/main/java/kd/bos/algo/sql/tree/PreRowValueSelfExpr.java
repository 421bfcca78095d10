/*
 * Argument-less form PreRowValue(): its type is AnyType and compile() returns a RightColumnCalc
 * over the field index stored earlier through setFieldIndex.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.RightColumnCalc;

public class PreRowValueSelfExpr extends LeafExpr {
	
	private String field;

	public static final String KEY = "$PreRowValue$";

	private int fieldIndex;

	public PreRowValueSelfExpr() {
		super(Optional.empty());
	}

	@Override
	public DataType getDataType() {
		return AnyType.instance;
	}

	@Override
	public String sql() {
		return "PreRowValue()";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return null;
	}

	public void setFieldName(String field) {
		this.field = field;
	}

	@Override
	public Calc compile(CompileContext context) {
		// setFieldIndex has to be called before compiling; until then the int field holds 0, so
		// the calc reads index 0.
		return new RightColumnCalc(fieldIndex);
	}

	public void setFieldIndex(int fieldIndex) {
		this.fieldIndex = fieldIndex;
	}
	
}
