/*
 * Expands '*' over all tables of a schema into one ColumnRef per column, in table order and then
 * column order. These references become this node's children, and the columns' data types become
 * its input types. Column names must be unique across the tables; a repeated name aborts
 * construction. The node only carries the expansion: getAll hands the references out, and compile
 * yields a NotSupportCalc naming this class.
 */
package kd.bos.algo.sql.tree.star;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.sql.schema.Column;
import kd.bos.algo.sql.schema.Schema;
import kd.bos.algo.sql.schema.Table;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.bind.ColumnRef;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.NotSupportCalc;

/**
 * SchemaAllColumn. <br>
 */
public class SchemaAllColumn extends Expr implements AllColumn {

	public SchemaAllColumn(Optional<NodeLocation> location,Schema schema){
		// Arguments are evaluated left to right, so the duplicate-name check in extractExprs runs
		// before any types are gathered. Both passes walk tables and columns in the same order, so
		// expression i and type i describe the same column.
		super(location,extractExprs(schema),extractTypes(schema));
	}

	private static Expr[] extractExprs(Schema schema) {
		ArrayList<Expr> result = new ArrayList<>();
		HashSet<String> duplication = new HashSet<>();
		for (Table rel : schema.getTables()) {
			extractExprs(rel, result, duplication);
		}
		// Built as ColumnRef[], the type that getAll casts children to.
		return result.toArray(new ColumnRef[result.size()]);
	}

	private static DataType[] extractTypes(Schema schema) {
		ArrayList<DataType> result = new ArrayList<>();
		HashSet<String> duplication = new HashSet<>();
		for (Table rel : schema.getTables()) {
			extractTypes(rel, result, duplication);
		}
		return result.toArray(new DataType[result.size()]);
	}

	private static void extractExprs(Table relation, List<Expr> result, HashSet<String> duplication) {
		Column[] columns = relation.getColumns();
		for (int i = 0; i < columns.length; i++) {
			// HashSet.add returns false for a name already seen, such as an id column present in
			// two tables, and '*' is then rejected with AlgoException.
			if (!duplication.add(columns[i].getName())) {
				throw AlgoException.create("'*' is not allowed, because duplication field name %s in two dataset.",columns[i].getName());
			}
			result.add(new ColumnRef(Optional.empty(), columns[i], null));
		}
	}

	private static void extractTypes(Table relation, List<DataType> result, HashSet<String> duplication) {
		Column[] columns = relation.getColumns();
		// Adds each column's type without a name check; extractExprs has already rejected
		// duplicates.
		for (int i = 0; i < columns.length; i++) {
			result.add(columns[i].getDataType());
		}
	}

	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return null;
	}

	public DataType getDataType() {
		return null;
	}

	public String sql() {
		return null;
	}

	public ColumnRef[] getAll() {
		return (ColumnRef[])children;
	}

	public Calc compile(final CompileContext context) {
		return new NotSupportCalc(getClass().getName());
	}
}
