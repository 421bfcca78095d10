/*
 * Stands for * or prefix.* in a select list and expands into a set of columns when resolved
 * against a schema. A null prefix means every column of the schema. Otherwise the prefix must name
 * a table in the schema, or resolve throws. The node cannot be compiled directly.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.sql.schema.Schema;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.star.RelationAllColumn;
import kd.bos.algo.sql.tree.star.SchemaAllColumn;

public class UnresolvedStar extends Attribute implements Unresolved {

	private String prefix;

	public UnresolvedStar(Optional<NodeLocation> location, String prefix) {
		super(location);
		this.prefix = prefix;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitUnresolvedStar(this, context);
	}

	@Override
	public Expr resolve(Schema schema) {
		if (prefix != null) {
			// E.g. for t.* the schema is asked for table t, and a missing table raises Illegal
			// "t.*".
			kd.bos.algo.sql.schema.Table relation = schema.getTable(prefix);
			if (relation == null) {
				throw new AlgoException("Illegal \"" + prefix + ".*\"");
			}
			return new RelationAllColumn(this.getLocation(), relation);
		}
		return new SchemaAllColumn(this.getLocation(), schema);
	}

	@Override
	public DataType getDataType() {
		return null;
	}

	public String getPrefix() {
		return prefix;
	}

	@Override
	public String sql() {
		// A null prefix prints *, and prefix t prints t.*.
		return prefix == null ? "*" : prefix + ".*";
	}

	@Override
	public Calc compile(CompileContext context) {
		throw new AlgoException("Don't call me.");
	}
}
