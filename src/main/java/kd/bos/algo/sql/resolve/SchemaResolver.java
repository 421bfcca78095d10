package kd.bos.algo.sql.resolve;

import kd.bos.algo.sql.schema.Schema;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.Unresolved;

public class SchemaResolver implements Resolver {
	private Schema schema;

	public SchemaResolver(Schema schema) {
		this.schema = schema;
	}

	@Override
	public Expr resolve(Expr expr) {
		// Only Unresolved nodes are bound against the schema; others pass through unchanged.
		if (expr instanceof Unresolved)
			return ((Unresolved) expr).resolve(schema);
		return expr;
	}
}
