/*
 * Per-node step for TraverResolver that binds unresolved names against one schema, or against two
 * schemas when resolving a join. Attribute references go to UnresolvedAttribute.resolve, with the
 * parameter map or the join settings depending on the constructor used. Other Unresolved nodes
 * resolve against the first schema. A PreRowValue call goes through a separate path in resolve.
 */
package kd.bos.algo.sql.resolve;

import java.util.List;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.sql.schema.Schema;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.Unresolved;
import kd.bos.algo.sql.tree.UnresolvedAttribute;
import kd.bos.algo.sql.tree.UnresolvedFuncall;

public class SchemaTraverResolver extends TraverResolver {
	private Schema schema;
	/**
	 * Set only by the join constructor; a non-null value selects the two-schema path.
	 */
	private Schema schema2;
	/**
	 * Null unless the params constructor was used, and passed to attribute resolution as is.
	 */
	private Map<String, Object> params;
	private boolean joinCheckAmbiguous;

	public SchemaTraverResolver(Schema schema) {
		this.schema = schema;
	}

	public SchemaTraverResolver(Schema schema, Schema schema2, boolean joinCheckAmbiguous) {
		this.schema = schema;
		this.schema2 = schema2;
		this.joinCheckAmbiguous = joinCheckAmbiguous;
	}

	public SchemaTraverResolver(Schema schema, Map<String, Object> params) {
		this.schema = schema;
		this.params = params;
	}

	@Override
	public Expr resolveSelf(Expr expr) {
		if (expr instanceof UnresolvedAttribute) {
			if (schema2 != null) {
				List<String> nameParts = ((UnresolvedAttribute) expr).getNameParts();
				// a qualified name is resolved against the schema owning its table
				if (nameParts.size() > 1) {
					// E.g. a.x whose table a is in the second schema resolves against that schema
					// alone, while an unknown qualifier falls through to the two-schema lookup.
					Schema schema = getMatchSchema(nameParts.get(0));
					if (schema != null) {
						return ((UnresolvedAttribute) expr).resolve(schema, params);
					}
				}
				return ((UnresolvedAttribute) expr).resolve(schema, schema2, joinCheckAmbiguous);
			}
			return ((UnresolvedAttribute) expr).resolve(schema, params);
		} else if (expr instanceof Unresolved)
			return ((Unresolved) expr).resolve(schema);
		return expr;
	}

	private Schema getMatchSchema(String tableName) {
		// The first schema wins when both hold a table with that name.
		if (schema.getTable(tableName) != null)
			return schema;
		if (schema2.getTable(tableName) != null)
			return schema2;
		return null;
	}

	@Override
	public Expr resolve(Expr expr) {
		if (expr instanceof UnresolvedFuncall && "PreRowValue".equalsIgnoreCase(((UnresolvedFuncall) expr).getName())) {
			return resolvePreRowValue(expr);
		}
		return super.resolve(expr);
	}

	private Expr resolvePreRowValue(Expr expr) {
		try {
			// If full traversal throws AlgoException, only the call node itself is resolved,
			// without traversing its children again.
			return super.resolve(expr);
		} catch(AlgoException e) {
			return resolveSelf(expr);
		}
	}
}
