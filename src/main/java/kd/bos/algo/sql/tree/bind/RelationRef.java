/*
 * Leaf expression bound to a table. sql() renders the table's name, visitors are dispatched to
 * visitRelationRef, and it has no value to compute per row.
 */
package kd.bos.algo.sql.tree.bind;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.schema.Table;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.NotSupportCalc;

public class RelationRef extends BindRef<Table>{
	public RelationRef(Optional<NodeLocation> location,Table ref){
		super(location,ref);
	}
	
	@Override
	public DataType getDataType() {
		return null;
	}
	
	@Override
	public String sql() {
		return ref.getName();
	}

	
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
	
		return visitor.visitRelationRef(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		// Compiling yields a NotSupportCalc carrying this class's name instead of a calc that
		// produces a value.
		return new NotSupportCalc(RelationRef.class.getName());
	}

	
}
