/*
 * Leaf expression for a named parameter whose value is fixed at construction. sql() and getName
 * both return the name, the data type is reported as UnknownType, and compiling yields a
 * ConstantCalc that returns the stored value for every row.
 */
package kd.bos.algo.sql.tree.bind;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.ConstantCalc;

public class ParamRef extends BindRef<String>{

	private Object value;
		
	public ParamRef(Optional<NodeLocation> location,String name,Object value){
		super(location,name);
		this.value = value;
	}
	
	@Override
	public DataType getDataType() {
		return DataType.UnknownType;
	}

	@Override
	public String sql() {
		return ref;
	}
	
	public String getName() {
		return ref;
	}

	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return null;
	}

	@Override
	public Calc compile(CompileContext context) {
		// The value is taken as it was at construction, so every row sees the same parameter
		// value.
		return new ConstantCalc(value);
	}



	

	
}
