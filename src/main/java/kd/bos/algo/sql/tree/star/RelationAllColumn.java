/*
 * Builds an expression node for a star over one table, whose children are column references taken
 * from that table. It passes a parallel array of column types to Expr. Visitors reach it through
 * visitRelationAllColumn, and getAll returns the children as typed references.
 */
package kd.bos.algo.sql.tree.star;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.schema.Column;
import kd.bos.algo.sql.schema.Table;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.bind.ColumnRef;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.NotSupportCalc;

/**
 * RelationAllColumn. <br>
 */
public class RelationAllColumn extends Expr implements AllColumn {

	/**
	 * Expands relation.* into one ColumnRef per column, in column order, with types at matching
	 * indexes.
	 */
	public RelationAllColumn(Optional<NodeLocation> location,Table relation){
		super(location,extractExprs(relation),extractTypes(relation));
	}

	private static Expr[] extractExprs(Table relation) {
		Column[] columns = relation.getColumns();
		// The array is allocated as ColumnRef[] rather than Expr[], so the downcast in getAll can
		// succeed on it.
		Expr[] result = new ColumnRef[columns.length];
		for (int i = 0; i < columns.length; i++) {
			result[i] = new ColumnRef(Optional.empty(), columns[i], null);
		}
		return result;
	}

	private static DataType[] extractTypes(Table relation) {
		// getColumns is called again here, apart from extractExprs, so types match references by
		// index only if both calls return columns in the same order.
		Column[] columns = relation.getColumns();
		DataType[] result = new DataType[columns.length];
		for (int i = 0; i < columns.length; i++) {
			result[i] = columns[i].getDataType();
		}
		return result;
	}

	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitRelationAllColumn(this, context);
	}

	public DataType getDataType() {
		return null;
	}

	public String sql() {
		return null;
	}

	public ColumnRef[] getAll() {
		// The cast throws ClassCastException unless children's runtime type is ColumnRef[].
		return (ColumnRef[])children;
	}

	/**
	 * A star column is not evaluable here; compile returns a NotSupportCalc naming this class.
	 */
	public Calc compile(final CompileContext context) {
		return new NotSupportCalc(getClass().getName());
	}
}
