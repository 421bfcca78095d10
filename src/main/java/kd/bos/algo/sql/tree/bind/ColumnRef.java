/*
 * Leaf expression bound to a schema column. It keeps an alias that sql() renders, takes its data
 * type and name from the column, and compiles to a calc that reads the column at a fixed index
 * from either the first or the second row.
 */
package kd.bos.algo.sql.tree.bind;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.schema.Column;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.LeftColumnCalc;
import kd.bos.algo.sql.tree.calc.RightColumnCalc;

public class ColumnRef extends BindRef<Column>{

	private String alias;
	private boolean right;
	private int index ; 
	
	public ColumnRef(Optional<NodeLocation> location,Column ref,String alias){
		super(location,ref);
		// A null alias falls back to the column's full name.
		this.alias = (alias == null ? ref.getFullName():alias);
		// The column is treated as right-side only when its table is named exactly "right"; any
		// other table name picks the left side.
		right = "right".equals(ref.getTable().getName());
		index = ref.getIndex();
	}
	
	@Override
	public DataType getDataType() {
		return ref.getDataType();
	}
	
	@Override
	public String sql() {
	    return alias;
	}

	
	public String getAlias() {
		return alias;
	}

	
	public String getName() {
		return ref.getName();
	}

	
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		
		return visitor.visitColumnRef(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		// Right-side columns compile to RightColumnCalc and others to LeftColumnCalc, each given
		// the index captured at construction.
		if(right) {
			return new RightColumnCalc(index);
		}else {
			return new LeftColumnCalc(index);
		}
	}


}
